/*
 * Screen with two tabs over one container: tab 0 shows the build-group fragment and tab 1 the
 * join-group fragment. Both fragments stay added, and a tab switch only shows one and hides the
 * other. onCreate opens the database adapter and creates the network service and connectivity
 * manager, all kept in public fields; onDestroy closes the adapter. showSnackBar and
 * logFirebaseAnalytics need onCreate to have run first.
 */
package com.obvarex.android.chinawalking.group;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obvarex.android.chinawalking.GP;
import com.obvarex.android.chinawalking.MyDatabaseAdapter;
import com.obvarex.android.chinawalking.NetworkService;
import com.obvarex.android.chinawalking.R;

/**
 * Builds a group or joins one, in two tabs. The fragments reply to the server through their own
 * handlers and use the members below.
 */
public class GroupActivity extends AppCompatActivity {

    /**
     * Index i is both the tab position and the slot in fragments, so this order must match the
     * order in which the tabs are added.
     */
    private static final String[] FRAGMENT_TAGS = {"buildGroup", "joinGroup"};

    public MyDatabaseAdapter myDB;
    public NetworkService networkService;
    public ConnectivityManager connectivityManager;

    private FirebaseAnalytics mFirebaseAnalytics;
    private CoordinatorLayout coordinatorLayout;
    private Fragment[] fragments = new Fragment[2];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_host);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.title_group);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.container);

        // Opened before the fragments resume, where they list the groups.
        myDB = new MyDatabaseAdapter(this);
        myDB.open();
        networkService = new NetworkService(this);
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        FragmentManager fm = getSupportFragmentManager();
        // Only a fresh start adds the fragments; on recreation the FragmentManager has already
        // restored them, and adding them again would put two copies of each in flContent.
        if (savedInstanceState == null) {
            fragments[0] = BuildGroupFragment.newInstance();
            fragments[1] = JoinGroupFragment.newInstance();
            // Tab 1 starts hidden, so only the build view shows at first.
            fm.beginTransaction()
                    .add(R.id.flContent, fragments[0], FRAGMENT_TAGS[0])
                    .add(R.id.flContent, fragments[1], FRAGMENT_TAGS[1])
                    .hide(fragments[1])
                    .commit();
        } else {
            fragments[0] = fm.findFragmentByTag(FRAGMENT_TAGS[0]);
            fragments[1] = fm.findFragmentByTag(FRAGMENT_TAGS[1]);
        }

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_build_group));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_join_group));
        // Because fragments are never replaced, each keeps its view and state. Selecting tab 1
        // runs onTabUnselected for tab 0, which hides fragments[0], and onTabSelected for tab 1,
        // which shows fragments[1].
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                getSupportFragmentManager().beginTransaction().show(fragments[tab.getPosition()]).commit();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                getSupportFragmentManager().beginTransaction().hide(fragments[tab.getPosition()]).commit();
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // The rebuilt tabs start on tab 0, but the restored fragments keep their hidden state. A
        // hidden fragments[0] means the join tab was showing, so tab 1 is selected to match; the
        // listener is already set, so this also runs the show and hide.
        if (savedInstanceState != null && fragments[0].isHidden()) {
            tabLayout.getTabAt(1).select();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with myDB.open() in onCreate; myDB is unusable after this.
        if (myDB != null) {
            myDB.close();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Back to the route list below, which then shows the groups anew.
        finish();
        return true;
    }

    public void showSnackBar(int resId) {
        showSnackBar(getString(resId));
    }

    public void showSnackBar(String strMessage) {
        // Anchored to coordinatorLayout, which is null until onCreate looks it up.
        Snackbar.make(coordinatorLayout, strMessage, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Logs an event named strItemId with two parameters: aid, from GP.getAndroidId, and time, the
     * current time in milliseconds since the epoch.
     */
    public void logFirebaseAnalytics(String strItemId) {
        Bundle bundle = new Bundle();
        bundle.putString("aid", GP.getAndroidId(this));
        bundle.putLong("time", System.currentTimeMillis());
        mFirebaseAnalytics.logEvent(strItemId, bundle);
    }
}
