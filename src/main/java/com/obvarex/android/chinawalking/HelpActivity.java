/*
 * Shows a help screen as an expandable list of headings, each opening to its help paragraphs, all
 * read from string resources. onCreate runs once: it sets up the status bar colour, toolbar,
 * analytics and list view, and decides whether the banner ad is shown. onResume runs each time the
 * screen returns: it logs an analytics event, then rebuilds the list data and adapter through
 * loadHelpData and fillExpandableList. The banner ad follows the activity's resume, pause and
 * destroy calls.
 */
package com.obvarex.android.chinawalking;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obvarex.android.chinarouteslibrary.ToolsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HelpActivity extends AppCompatActivity implements View.OnClickListener {
	private ExpandableListView elvHelp;
	/**
	 * Each group map holds a single entry under the key "helphead", which is the only key the
	 * adapter reads for a heading row.
	 */
	private List<Map<String, String>> groups;
	/**
	 * Child list i belongs to group i, so this list and groups must stay the same length and in
	 * the same order.
	 */
	private List<List<Map<String, String>>> childs;

	private Resources mResources;

	private FirebaseAnalytics mFirebaseAnalytics;
	private AdView mAdView;
	/**
	 * Set once in onCreate from the paid no-ads check; onResume and onPause consult it so an ad
	 * that was never loaded is not resumed or paused.
	 */
	private boolean isBannerAdPermitable;

	/**
	 * The lint check is silenced because the only newer-API calls below sit behind the Lollipop
	 * version check.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		Log.d("ChinaWalking", "help:onCreate---");
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			// Translucent status must be cleared and system-bar background drawing enabled,
			// otherwise setStatusBarColor has no visible effect.
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
		}
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

		// Kept for loadHelpData, which reads every help string through it on each resume.
		mResources=this.getResources();

		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		
		elvHelp = (ExpandableListView) findViewById(R.id.elvHelp);
		// 指示标记偏移
		ToolsUtil.setIndicatorBounds(this, elvHelp, 35, 10);


		mAdView = (AdView) findViewById(R.id.ad);
		isBannerAdPermitable=!GP.isPaidForNoAdsService(this);
		if(isBannerAdPermitable) {
			mAdView.setVisibility(View.VISIBLE);
			mAdView.setAdListener(new ToastAdListener(this));
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
		}else{
            // GONE rather than INVISIBLE, so the hidden ad view takes no space in the layout.
            mAdView.setVisibility(View.GONE);
        }
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(isBannerAdPermitable) {
			// Resumed after super.onResume, and paused in onPause before super.onPause, so the
			// ad's running period sits inside the activity's foreground period.
			mAdView.resume();
		}

		logFirebaseAnalytics("resume_help");
		Log.d("ChinaWalking", "help: onResume---");
		// The list data and a new adapter are built again on every resume, not only on first
		// creation.
		loadHelpData();
	}

	@Override
	public void onPause() {
		if(isBannerAdPermitable) {
			mAdView.pause();
		}
		super.onPause();
		Log.d("ChinaWalking", "help: onPause()---");
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d("ChinaWalking", "help:onStart---");
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Destroyed before super.onDestroy, whether or not an ad was loaded.
		mAdView.destroy();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true lets the options menu be shown even though no items are inflated into it.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// The toolbar's home button goes to the parent activity declared for this screen in
			// the manifest, within the same task.
			NavUtils.navigateUpFromSameTask(this);
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		v.getId();
	}

	/**
	 * Logs the named event with the device's Android id under "aid" and the current epoch time in
	 * milliseconds under "time". It depends on mFirebaseAnalytics, which onCreate sets.
	 */
	public void logFirebaseAnalytics(String event) {
		Bundle params = new Bundle();
		params.putString("aid", GP.getAndroidId(this));
		params.putLong("time", System.currentTimeMillis());
		mFirebaseAnalytics.logEvent(event, params);
	}

	/**
	 * Headings are added in the order hh1, hh3, hh6, hh2, hh4, hh5, and the six child blocks below
	 * follow that same order (ht1x, ht3x, ht6x, ht2x, ht4x, ht5x). Adding or moving a heading
	 * therefore requires its child block at the same position.
	 */
	private void loadHelpData() {
		// Fresh lists are created on each call, so repeated resumes do not append duplicate
		// entries.
		groups = new ArrayList<Map<String, String>>();
		childs = new ArrayList<List<Map<String, String>>>();

		// 添加顶级节点数据
		groups.add(getHashMap("helphead", mResources.getString(R.string.hh1)));
		groups.add(getHashMap("helphead", mResources.getString(R.string.hh3)));
		groups.add(getHashMap("helphead", mResources.getString(R.string.hh6)));
		groups.add(getHashMap("helphead", mResources.getString(R.string.hh2)));
		groups.add(getHashMap("helphead", mResources.getString(R.string.hh4)));
		groups.add(getHashMap("helphead", mResources.getString(R.string.hh5)));

		// 1
		List<Map<String, String>> aChild = new ArrayList<Map<String, String>>();
		aChild.add(getHashMap("helptext", mResources.getString(R.string.ht11)));
		aChild.add(getHashMap("helptext", mResources.getString(R.string.ht12)));
		aChild.add(getHashMap("helptext", mResources.getString(R.string.ht13)));
		childs.add(aChild);

		// 2
		aChild = new ArrayList<Map<String, String>>();;
		aChild.add(getHashMap("helptext", mResources.getString(R.string.ht31)));
		aChild.add(getHashMap("helptext", mResources.getString(R.string.ht32)));
		aChild.add(getHashMap("helptext", mResources.getString(R.string.ht33)));
		aChild.add(getHashMap("helptext", mResources.getString(R.string.ht34)));
		childs.add(aChild);

		// 3
		aChild = new ArrayList<Map<String, String>>();;
		aChild.add(getHashMap("helptext", mResources.getString(R.string.ht61)));
		aChild.add(getHashMap("helptext", mResources.getString(R.string.ht62)));
		aChild.add(getHashMap("helptext", mResources.getString(R.string.ht63)));
		aChild.add(getHashMap("helptext", mResources.getString(R.string.ht64)));
		aChild.add(getHashMap("helptext", mResources.getString(R.string.ht65)));
		childs.add(aChild);

		// 4
		aChild = new ArrayList<Map<String, String>>();;
		aChild.add(getHashMap("helptext", mResources.getString(R.string.ht21)));
		aChild.add(getHashMap("helptext", mResources.getString(R.string.ht22)));
		aChild.add(getHashMap("helptext", mResources.getString(R.string.ht23)));
		aChild.add(getHashMap("helptext", mResources.getString(R.string.ht24)));
		aChild.add(getHashMap("helptext", mResources.getString(R.string.ht25)));
		aChild.add(getHashMap("helptext", mResources.getString(R.string.ht26)));
		aChild.add(getHashMap("helptext", mResources.getString(R.string.ht27)));
		aChild.add(getHashMap("helptext", mResources.getString(R.string.ht28)));
		aChild.add(getHashMap("helptext", mResources.getString(R.string.ht29)));
		aChild.add(getHashMap("helptext", mResources.getString(R.string.ht210)));
		childs.add(aChild);

		// 5
		aChild = new ArrayList<Map<String, String>>();;
		aChild.add(getHashMap("helptext", mResources.getString(R.string.ht41)));
		aChild.add(getHashMap("helptext", mResources.getString(R.string.ht42)));
		aChild.add(getHashMap("helptext", mResources.getString(R.string.ht43)));
		childs.add(aChild);

		// 6
		aChild = new ArrayList<Map<String, String>>();;
		aChild.add(getHashMap("helptext", mResources.getString(R.string.ht51)));
		childs.add(aChild);

		// The adapter is built only after both lists are complete.
		fillExpandableList();
	}

	private void fillExpandableList() {
		// Group rows use the helpgroup layout, with the "helphead" value shown in R.id.helphead;
		// child rows use helpchild, with "helptext" shown in R.id.helptext.
		SimpleExpandableListAdapter mAdapter = new SimpleExpandableListAdapter(
				this, 
				groups, 
				// 本层父项的布局定义
				R.layout.helpgroup, 
				// 本层父项布局定义中的内容项
				new String[] { "helphead" },
				// 内容项用于显示的控件变量号
				new int[] { R.id.helphead },
				// 次层子项的数据
				childs, 
				// 次层子项的布局定义
				R.layout.helpchild, 
				// 次层子项布局定义中的内容项
				new String[] { "helptext" },
				// 内容项用于显示的控件变量号
				new int[] { R.id.helptext });

		// 链接适配器
		elvHelp.setAdapter(mAdapter);

		elvHelp
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {           
				   @Override  
				   public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,  
				     int childPosition, long id) {  
				    // Returning false leaves the click unhandled, so the list's default
				    // child-click behaviour applies.
				    return false;      
				   }           
				});

	}

	/**
	 * 简化元素
	 */
	private HashMap<String, String> getHashMap(String key, String data) {
		// Each row map carries one key/value pair, matching the single key given to the adapter
		// for that row type.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put(key, data);
		return hashMap;
	}

}
