/*
 * Shows a fixed list of six app cards, each an included layout with an icon, a name, four intro
 * lines, a collapsible body and a download link. onCreate reads the factory arguments, records
 * whether the locale is exactly simplified Chinese, and prepares one shared VIEW intent.
 * onCreateView inflates the layout, finds each card and its body, makes this fragment the click
 * listener for every card, and fills the cards through setLayout. Tapping a card shows or hides
 * its body, and tapping a download link opens a direct APK address for simplified Chinese or a
 * store page otherwise. Outside simplified Chinese the driving recorder card is hidden.
 */
package com.obvarex.android.chinarouteslibrary;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

public class AllAppsFragment extends Fragment implements View.OnClickListener {
    /**
     * Bundle keys that newInstance writes and onCreate reads back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Copied from the arguments in onCreate; they stay null if the fragment has no arguments.
     */
    private String mParam1;
    private String mParam2;

    private View mView;

    /**
     * Root view of each included card; onClick compares these ids to tell which card was tapped.
     */
    private View incGpsTracker;
    private View incPasswordSafer;
    private View incDrivingRecorder;
    private View incWqb;
    private View incFamilyTracker;
    private View incMyTrack;

    /**
     * Collapsible llMain body of each card, in the same order as the cards above: main1 belongs to
     * incGpsTracker and main6 to incMyTrack.
     */
    private View main1;
    private View main2;
    private View main3;
    private View main4;
    private View main5;
    private View main6;

    /**
     * One intent shared by every download link; each tap overwrites its data before starting it,
     * so it must exist before any link can be tapped.
     */
    private Intent intentDownload;

    /**
     * Locale.equals compares language, country and variant, so only zh_CN matches; zh_TW or plain
     * zh, for example, give false.
     */
    private boolean isSimplifiedChinese;

    /**
     * The values go into the argument bundle, so they are restored when the system re-creates the
     * fragment with the empty constructor.
     */
    public static AllAppsFragment newInstance(String param1, String param2) {
        AllAppsFragment fragment = new AllAppsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public AllAppsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        // Read once per onCreate and then used both to hide a card and to choose download
        // addresses.
        isSimplifiedChinese = getResources().getConfiguration().locale.equals(Locale.SIMPLIFIED_CHINESE);

        intentDownload = new Intent();
        // This is the value of Intent.ACTION_VIEW; the URI set on each tap decides which app
        // handles it.
        intentDownload.setAction("android.intent.action.VIEW");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With attachToRoot false, the container only supplies layout parameters, and the fragment
        // system adds the returned view itself.
        mView = inflater.inflate(R.layout.fragment_allapps, container, false);

        incGpsTracker = mView.findViewById(R.id.incGpsTracker);
        incPasswordSafer = mView.findViewById(R.id.incPasswordSafer);
        incDrivingRecorder = mView.findViewById(R.id.incDrivingRecorder);
        incWqb = mView.findViewById(R.id.incWqb);
        incFamilyTracker = mView.findViewById(R.id.incFamilyTracker);
        incMyTrack = mView.findViewById(R.id.incMyTrack);

        // Every card has its own llMain, so the lookup must start from the card; a lookup from
        // mView would find only the first match.
        main1 = incGpsTracker.findViewById(R.id.llMain);
        main2 = incPasswordSafer.findViewById(R.id.llMain);
        main3 = incDrivingRecorder.findViewById(R.id.llMain);
        main4 = incWqb.findViewById(R.id.llMain);
        main5 = incFamilyTracker.findViewById(R.id.llMain);
        main6 = incMyTrack.findViewById(R.id.llMain);

        // Only the card roots get this listener; the download links get their own listeners in
        // setLayout.
        incGpsTracker.setOnClickListener(this);
        incPasswordSafer.setOnClickListener(this);
        incDrivingRecorder.setOnClickListener(this);
        incWqb.setOnClickListener(this);
        incFamilyTracker.setOnClickListener(this);
        incMyTrack.setOnClickListener(this);

        // Must run after the card fields are assigned, because it finds its children through them.
        setLayout();

        // The card is only hidden, so setLayout has already filled it and wired its link.
        if (!isSimplifiedChinese) {
            incDrivingRecorder.setVisibility(View.GONE);
        }

        return mView;
    }

    /**
     * Each branch flips its body, so VISIBLE becomes GONE and GONE or INVISIBLE becomes VISIBLE; a
     * visible body hides on one tap and returns on the next. Ids not listed are ignored.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.incGpsTracker) {
            main1.setVisibility(main1.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        } else if (view.getId() == R.id.incPasswordSafer) {
            main2.setVisibility(main2.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        } else if (view.getId() == R.id.incDrivingRecorder) {
            main3.setVisibility(main3.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        } else if (view.getId() == R.id.incWqb) {
            main4.setVisibility(main4.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        } else if (view.getId() == R.id.incFamilyTracker) {
            main5.setVisibility(main5.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        } else if (view.getId() == R.id.incMyTrack) {
            main6.setVisibility(main6.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Every card follows one pattern: an image on ivApp, the name in tvAppName, and four intro
     * strings in tvIntro0 to tvIntro3. Each lookup starts from its card because all cards reuse
     * these ids.
     */
    private void setLayout() {
        ImageView ivApp = incGpsTracker.findViewById(R.id.ivApp);
        ivApp.setBackgroundResource(R.drawable.gps_tracker);
        TextView tvAppName = incGpsTracker.findViewById(R.id.tvAppName);
        tvAppName.setText(R.string.gpsTracker);
        // tvAppName is reused here as a scratch variable for the intro views.
        tvAppName = incGpsTracker.findViewById(R.id.tvIntro0);
        tvAppName.setText(R.string.gpsTracker_intro0);
        tvAppName = incGpsTracker.findViewById(R.id.tvIntro1);
        tvAppName.setText(R.string.gpsTracker_intro1);
        tvAppName = incGpsTracker.findViewById(R.id.tvIntro2);
        tvAppName.setText(R.string.gpsTracker_intro2);
        tvAppName = incGpsTracker.findViewById(R.id.tvIntro3);
        tvAppName.setText(R.string.gpsTracker_intro3);

        ivApp = incPasswordSafer.findViewById(R.id.ivApp);
        ivApp.setBackgroundResource(R.drawable.password_safer);
        tvAppName = incPasswordSafer.findViewById(R.id.tvAppName);
        tvAppName.setText(R.string.passwordSafer);
        tvAppName = incPasswordSafer.findViewById(R.id.tvIntro0);
        tvAppName.setText(R.string.passwordSafer_intro0);
        tvAppName = incPasswordSafer.findViewById(R.id.tvIntro1);
        tvAppName.setText(R.string.passwordSafer_intro1);
        tvAppName = incPasswordSafer.findViewById(R.id.tvIntro2);
        tvAppName.setText(R.string.passwordSafer_intro2);
        tvAppName = incPasswordSafer.findViewById(R.id.tvIntro3);
        tvAppName.setText(R.string.passwordSafer_intro3);

        // This card is filled even when it will be hidden, so showing it later needs no extra
        // setup.
        ivApp = incDrivingRecorder.findViewById(R.id.ivApp);
        ivApp.setBackgroundResource(R.drawable.driving_recorder);
        tvAppName = incDrivingRecorder.findViewById(R.id.tvAppName);
        tvAppName.setText(R.string.drivingRecorder);
        tvAppName = incDrivingRecorder.findViewById(R.id.tvIntro0);
        tvAppName.setText(R.string.drivingRecorder_intro0);
        tvAppName = incDrivingRecorder.findViewById(R.id.tvIntro1);
        tvAppName.setText(R.string.drivingRecorder_intro1);
        tvAppName = incDrivingRecorder.findViewById(R.id.tvIntro2);
        tvAppName.setText(R.string.drivingRecorder_intro2);
        tvAppName = incDrivingRecorder.findViewById(R.id.tvIntro3);
        tvAppName.setText(R.string.drivingRecorder_intro3);

        ivApp = incWqb.findViewById(R.id.ivApp);
        ivApp.setBackgroundResource(R.drawable.wqb);
        tvAppName = incWqb.findViewById(R.id.tvAppName);
        tvAppName.setText(R.string.wqb);
        tvAppName = incWqb.findViewById(R.id.tvIntro0);
        tvAppName.setText(R.string.wqb_intro0);
        tvAppName = incWqb.findViewById(R.id.tvIntro1);
        tvAppName.setText(R.string.wqb_intro1);
        tvAppName = incWqb.findViewById(R.id.tvIntro2);
        tvAppName.setText(R.string.wqb_intro2);
        tvAppName = incWqb.findViewById(R.id.tvIntro3);
        tvAppName.setText(R.string.wqb_intro3);

        ivApp = incFamilyTracker.findViewById(R.id.ivApp);
        ivApp.setBackgroundResource(R.drawable.family_tracker);
        tvAppName = incFamilyTracker.findViewById(R.id.tvAppName);
        tvAppName.setText(R.string.familyTracker);
        tvAppName = incFamilyTracker.findViewById(R.id.tvIntro0);
        tvAppName.setText(R.string.familyTracker_intro0);
        tvAppName = incFamilyTracker.findViewById(R.id.tvIntro1);
        tvAppName.setText(R.string.familyTracker_intro1);
        tvAppName = incFamilyTracker.findViewById(R.id.tvIntro2);
        tvAppName.setText(R.string.familyTracker_intro2);
        tvAppName = incFamilyTracker.findViewById(R.id.tvIntro3);
        tvAppName.setText(R.string.familyTracker_intro3);

        ivApp = incMyTrack.findViewById(R.id.ivApp);
        ivApp.setBackgroundResource(R.drawable.mytrack);
        tvAppName = incMyTrack.findViewById(R.id.tvAppName);
        tvAppName.setText(R.string.myTrack);
        tvAppName = incMyTrack.findViewById(R.id.tvIntro0);
        tvAppName.setText(R.string.myTrack_intro0);
        tvAppName = incMyTrack.findViewById(R.id.tvIntro1);
        tvAppName.setText(R.string.myTrack_intro1);
        tvAppName = incMyTrack.findViewById(R.id.tvIntro2);
        tvAppName.setText(R.string.myTrack_intro2);
        tvAppName = incMyTrack.findViewById(R.id.tvIntro3);
        tvAppName.setText(R.string.myTrack_intro3);

        // Each link chooses its address when tapped, from isSimplifiedChinese: an APK on the
        // download site for simplified Chinese, a store page otherwise.
        final View tvDownload1 = incGpsTracker.findViewById(R.id.tvDownload);
        tvDownload1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSimplifiedChinese){
                    intentDownload.setData(Uri.parse("http://www.apps.example/downloads/gpsTrackerBd.apk"));
                    // startActivity throws ActivityNotFoundException when no installed app can
                    // open the URI.
                    startActivity(intentDownload);
                }else {
                    intentDownload.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.obvarex.android.gpsTracker"));
                    startActivity(intentDownload);
                }
            }
        });

        // Same choice of address as the first link.
        final View tvDownload2 = incPasswordSafer.findViewById(R.id.tvDownload);
        tvDownload2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSimplifiedChinese){
                    intentDownload.setData(Uri.parse("http://www.apps.example/downloads/passwordSafer.apk"));
                    startActivity(intentDownload);
                }else {
                    intentDownload.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.obvarex.android.passwordSafer"));
                    startActivity(intentDownload);
                }
            }
        });

        // The else branch runs only if the card is made visible again, because onCreateView hides
        // it when the locale is not simplified Chinese.
        final View tvDownload3 = incDrivingRecorder.findViewById(R.id.tvDownload);
        tvDownload3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSimplifiedChinese){
                    intentDownload.setData(Uri.parse("http://www.apps.example/downloads/DrivingRecorder.apk"));
                    startActivity(intentDownload);
                }else {
                    intentDownload.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.obvarex.android.chinawalking"));
                    startActivity(intentDownload);
                }
            }
        });

        // Same choice of address as the first link.
        final View tvDownload4 = incWqb.findViewById(R.id.tvDownload);
        tvDownload4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSimplifiedChinese){
                    intentDownload.setData(Uri.parse("http://www.apps.example/downloads/wqb.apk"));
                    startActivity(intentDownload);
                }else {
                    intentDownload.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.obvarex.android.wqb"));
                    startActivity(intentDownload);
                }
            }
        });

        // Same choice of address as the first link.
        final View tvDownload5 = incFamilyTracker.findViewById(R.id.tvDownload);
        tvDownload5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSimplifiedChinese){
                    intentDownload.setData(Uri.parse("http://www.apps.example/downloads/FamilyTrackerBD.apk"));
                    startActivity(intentDownload);
                }else {
                    intentDownload.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.obvarex.android.familytrackergg"));
                    startActivity(intentDownload);
                }
            }
        });

        // Same choice of address as the first link.
        final View tvDownload6 = incMyTrack.findViewById(R.id.tvDownload);
        tvDownload6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSimplifiedChinese){
                    intentDownload.setData(Uri.parse("http://www.apps.example/downloads/ChinaWalking.apk"));
                    startActivity(intentDownload);
                }else {
                    intentDownload.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.obvarex.android.mytracks"));
                    startActivity(intentDownload);
                }
            }
        });
    }
}
