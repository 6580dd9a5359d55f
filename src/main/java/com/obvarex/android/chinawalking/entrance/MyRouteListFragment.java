/*
 * Shows the user's saved routes from the host RouteListActivity's database, with an optional
 * native ad row, and turns taps into route actions. After the view is created, a handler checks
 * every 150 ms until the activity's database is open, then displayMyRouteList loads the routes
 * into a new MyRouteListAdapter. A tap, long press or overflow icon maps the list position to a
 * route index that skips the ad row, stores that route in MyApplication.currentMyRoute and starts
 * another activity for a result. onActivityResult then deletes, renames, shares, charts, exports,
 * adjusts or follows the route, reloading the list where the database changed.
 */
package com.obvarex.android.chinawalking.entrance;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.obvarex.android.chinarouteslibrary.bean.MyRouteBean;
import com.obvarex.android.chinawalking.GP;
import com.obvarex.android.chinawalking.LongPressRouteListActivity;
import com.obvarex.android.chinawalking.MyApplication;
import com.obvarex.android.chinawalking.MyDatabaseAdapter;
import com.obvarex.android.chinawalking.R;
import com.obvarex.android.chinawalking.RoutePhotoActivity2;
import com.obvarex.android.chinawalking.RouteShareActivity;
import com.obvarex.android.chinawalking.SpeedAltitudeChartActivity;
import com.obvarex.android.chinawalking.io.gpx.GpxOutput;
import com.obvarex.android.chinawalking.io.kml.KmlWriter;
import com.obvarex.android.chinawalking.io.kmz.KmzWriter;
import com.obvarex.android.chinawalking.io.sync2.WriteToGoogleDrive2;
import com.obvarex.android.chinawalking.record.MainActivity3;
import com.obvarex.android.chinawalking.record.TypesOfFollowedTrack;

import java.util.List;

/**
 * Fragment showing the list of the user's own routes.
 */
public class MyRouteListFragment extends ListFragment
        implements AdapterView.OnItemLongClickListener{

    private static final String MY_TAG = "ChinaWalking";
    /**
     * What codes for mHandler; MSG_READ_DATABASE drives the loop that waits for the activity's
     * database to open.
     */
    private static final int MSG_STOP_PROGRESS_DIALOG = 58;
    private static final int MSG_READ_DATABASE = 67;

    // the fragment initialization parameters, i.e. ARG_PARAM1
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;

    private Resources mResources;

    /**
     * Routes read from the database, plus one blank MyRouteBean at the end when the ad index is in
     * range; the same object is published as MyApplication.listMyRoutesSearched.
     */
    private List<MyRouteBean> listMyRoute;
    protected MyRouteListAdapter myRouteListAdapter=null;
    private InputMethodManager imm;
    private MyDatabaseAdapter myDB;
    /**
     * Route picked by the last tap, long press or overflow click; every branch of onActivityResult
     * for the long-press request acts on this bean.
     */
    private MyRouteBean myRouteClicked;
    /**
     * Index into MyApplication.listMyRoutesSearched with the ad row taken out, not the raw list
     * position; -1 until a row is picked, and used by displayMyRouteList to scroll back near that
     * route.
     */
    private int currentRouteIndex=-1;//which route was clicked recently
    /**
     * List position of the native ad row, where a negative value means no ad; taken from the
     * activity on attach and in reDisplayMyRouteList, and from the adapter on each click.
     */
    private int iNativeAdIndex=-1;//index of Native Ad

    private RouteListActivity mActivity;
    /**
     * Built once in onCreate and reused for every launch; putExtra overwrites the same keys each
     * time, so the extras always describe the latest route.
     */
    private Intent intentRoutePhoto, intentLongpressRoutelist, intentSpeedChart;

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String test);
    }

    private OnFragmentInteractionListener mListener;

    public MyRouteListFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment MyRouteListFragment.
     */
    public static MyRouteListFragment newInstance(String param1, String param2) {
        MyRouteListFragment fragment = new MyRouteListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast ties this fragment to RouteListActivity, and any other host throws
        // ClassCastException here; onCreate's intents and the handler's database check both rely
        // on mActivity being set first.
        mActivity=(RouteListActivity)getActivity();
        imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);//hide soft keyboard if needed.
        iNativeAdIndex=mActivity.iAdPositionInMyTracksList;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(MY_TAG,"MRLF:onCreate()---");

        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        // These intents need mActivity, which onAttach sets earlier in the fragment lifecycle.
        intentLongpressRoutelist = new Intent(mActivity, LongPressRouteListActivity.class);
        intentRoutePhoto = new Intent(mActivity, RoutePhotoActivity2.class);
        intentSpeedChart = new Intent(mActivity, SpeedAltitudeChartActivity.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(MY_TAG,"MRLF:onCreateView---");

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_myroute_list, container, false);
        ListView list = (ListView) view.findViewById(android.R.id.list);
        list.setOnItemLongClickListener(this);
        mResources = getResources();

        FloatingActionButton fab1 = (FloatingActionButton) view.findViewById(R.id.fab1);
        fab1.setBackgroundTintList(ColorStateList.valueOf(mResources.getColor(R.color.pink)));
        fab1.setRippleColor(mResources.getColor(R.color.pink_pressed));

        // The floating button opens MainActivity3 with no extras and no result code.
        fab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mActivity, MainActivity3.class);
                startActivity(intent);
            }
        });

        //When you swipe list view up or down, hide the soft keyboard
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(absListView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);//Hide the keyboard when the ListView scrolls.
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(MY_TAG,"MRLF:onViewCreated---");

        view.setBackgroundColor(Color.WHITE);
        // Posts the first database check to the handler's queue rather than running it now; it
        // repeats until the activity's database is open.
        mHandler.sendEmptyMessage(MSG_READ_DATABASE);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(MY_TAG,"MRLF:onResume---");
        // A poll that onStop dropped before the database opened starts again.
        if(myDB==null && !mHandler.hasMessages(MSG_READ_DATABASE)) mHandler.sendEmptyMessage(MSG_READ_DATABASE);

        // The flag is cleared even when displayMyRouteList skips loading because myDB is still
        // null; in that case the check posted above loads the list later.
        if(MyApplication.needToRefreshMyRouteList){
            displayMyRouteList();
            MyApplication.needToRefreshMyRouteList=false;
        }
    }

    @Override
    public void onPause() {

        // Disconnects the host activity's GoogleApiClient each time this fragment pauses.
        if(mActivity.mGoogleApiClient!=null) {
            mActivity.mGoogleApiClient.disconnect();
        }

        Log.d(MY_TAG,"MRLF:onPause---");
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(MY_TAG,"MRLF:onStop---");
        // Drops any pending database check while stopped; onResume posts a new one if myDB was
        // never set.
        mHandler.removeMessages(MSG_READ_DATABASE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Built with the no-argument constructor, so it is bound to the Looper of the thread that
     * creates the fragment and handles messages one at a time there.
     */
    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_STOP_PROGRESS_DIALOG:
                    break;
                case MSG_READ_DATABASE:
                    // wait until the activity's database is open, then show the routes
                    if(mActivity.myDB != null && mActivity.myDB.isOpen()) {
                        myDB=mActivity.myDB;
                        displayMyRouteList();
                    }else{
                        // Not open yet: check again in 150 ms. The loop ends only when the
                        // database opens or onStop removes the pending message.
                        mHandler.sendEmptyMessageDelayed(MSG_READ_DATABASE, 150);
                    }
                    break;
                default:
                    Log.v(MY_TAG, "Unhandled message: " + msg.what);
                    break;
            }
        }
    };

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Maps list position to route index around the ad row. Example: with the ad at position 3,
        // a tap on 2 gives route 2, a tap on 5 gives route 4, and a tap on 3 is ignored. With a
        // negative ad index the position is used as is.
        iNativeAdIndex = myRouteListAdapter.getNativeAdIndex();
        if(MyApplication.listMyRoutesSearched != null && MyApplication.listMyRoutesSearched.size()>0 && position != iNativeAdIndex) {
            if(iNativeAdIndex<0) currentRouteIndex=position;
            else if(position < iNativeAdIndex) currentRouteIndex=position;
            else currentRouteIndex=position-1;
            myRouteClicked = MyApplication.listMyRoutesSearched.get(currentRouteIndex);
            MyApplication.currentMyRoute = myRouteClicked;

            // The result returns with GP.requestCode_myRouteList and reaches the else branch of
            // onActivityResult, which reloads only for resultCode_refresh_route_list.
            startActivityForResult(intentRoutePhoto, GP.requestCode_myRouteList);
            if(mListener!=null){
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Logged for every long press, including one on the ad row or on an empty list.
        mActivity.logFirebaseAnalytics("LongClickMyTracksList");
        switch (parent.getId()) {
            case android.R.id.list:
                iNativeAdIndex = myRouteListAdapter.getNativeAdIndex();
                // Same position-to-route mapping as onListItemClick.
                if(MyApplication.listMyRoutesSearched != null && MyApplication.listMyRoutesSearched.size()>0 && position != iNativeAdIndex) {
                    if(iNativeAdIndex<0) currentRouteIndex=position;
                    else if(position < iNativeAdIndex) currentRouteIndex=position;
                    else currentRouteIndex=position-1;
                    myRouteClicked = MyApplication.listMyRoutesSearched.get(currentRouteIndex);
                    MyApplication.currentMyRoute = myRouteClicked;

                    // Passes the picked route's name, description and type; the result code
                    // returned under GP.requestCode_longpressRoutelist selects the action in
                    // onActivityResult.
                    intentLongpressRoutelist.putExtra("com.obvarex.android.chinawalking.intentExtraName_action", "action_longpress_routelist");
                    intentLongpressRoutelist.putExtra("com.obvarex.android.chinawalking.intentExtraName_routeName", myRouteClicked.getRouteName());
                    intentLongpressRoutelist.putExtra("com.obvarex.android.chinawalking.intentExtraName_routeDesc", myRouteClicked.getRouteDesc());
                    intentLongpressRoutelist.putExtra("com.obvarex.android.chinawalking.intentExtraName_routeType", myRouteClicked.getRouteType());
                    startActivityForResult(intentLongpressRoutelist, GP.requestCode_longpressRoutelist);
                }
                break;
            default:
                break;
        }
        // Returning true consumes the long press, so the list does not also deliver it to
        // onListItemClick.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(MY_TAG,"MRLF:onActivityResult---");
        // Set on every return, whatever the request or result code.
        MyApplication.activityOfProgressDialog=GP.ROUTELIST_ACTIVITY;
        // Any request code other than the long-press one is treated as a return from
        // RoutePhotoActivity2.
        if(GP.requestCode_longpressRoutelist == requestCode) {
            Log.d(MY_TAG, "MRLF:onActivityResult---longpressRoutelist");
            String strName;
            String strDesc;

            long lStart;
            long lEnd;

            switch(resultCode) {
                case GP.resultCode_confirm_delete://delete route
                    // Deletes by the route's local id; the snackbar and log then use the name
                    // still held in myRouteClicked.
                    myDB.deleteRoute(myRouteClicked.getLid());
                    strName=myRouteClicked.getRouteName();
                    mActivity.showSnackBar(getString(R.string.routeDeleted) + strName);
                    Log.d(MY_TAG, "route name:" + strName + " is deleted!");
                    displayMyRouteList();
                    break;
                case GP.resultCode_confirm_save://rename route
                    Bundle bundle1 = data.getExtras();
                    strName = bundle1.getString("com.obvarex.android.chinawalking.intentExtraName_routeName");
                    strDesc = bundle1.getString("com.obvarex.android.chinawalking.intentExtraName_routeDesc");
                    int iNewType = bundle1.getInt("com.obvarex.android.chinawalking.intentExtraName_routeType");
                    lStart = bundle1.getLong("com.obvarex.android.chinawalking.intentExtraName_routeBegin");
                    lEnd = bundle1.getLong("com.obvarex.android.chinawalking.intentExtraName_routeEnd");

                    // Only an exact empty string is rejected; the database is left untouched and a
                    // hint is shown.
                    if ("".equals(strName)) {//alert if route name is empty and do nothing
                        Log.d(MY_TAG, "route name is empty, No need to rename:");
                        mActivity.showSnackBar(R.string.giveRouteNameHint);
                    } else {
                        long lClickedRouteId = myRouteClicked.getLid();
                        // editRouteInfo also takes the speed threshold, so the route's current
                        // value is passed back unchanged.
                        int iSpeedThreshold = myRouteClicked.getSpeedThreshold();

                        myDB.editRouteInfo(lClickedRouteId, strName, strDesc, iNewType, lStart, lEnd, iSpeedThreshold);
                        // Re-reads the edited route by id, so MyApplication.currentMyRoute holds
                        // the stored values rather than the old bean.
                        MyApplication.currentMyRoute = myDB.getMyRouteById(lClickedRouteId);
                        displayMyRouteList();
                        Log.d(MY_TAG, "route is renamed:" + strName);

                        //if the route is shared by me, let's rename online.
                        long srid=myRouteClicked.getSrid();
                        // Only routes whose srid is above 1000 are also renamed through the
                        // network service, together with the device's Android id.
                        if (srid > 1000L) {
                            mActivity.networkService.renameSharedRoute(srid, GP.getAndroidId(mActivity), strName, strDesc, iNewType);
                        }
                    }
                    break;
                case GP.resultCode_share://share route
                    Intent intentRouteShare = new Intent(mActivity, RouteShareActivity.class);
                    // The share screen receives the route's srid and name.
                    intentRouteShare.putExtra("com.obvarex.android.chinawalking.routeSrid", myRouteClicked.getSrid());
                    intentRouteShare.putExtra("com.obvarex.android.chinawalking.intentExtraName_routeName", myRouteClicked.getRouteName());
                    startActivity(intentRouteShare);
                    break;
                case GP.resultCode_speedChart://speed chart
                    long lTimes[] = new long[2];
                    lTimes[0] = myRouteClicked.getBeginTime();
                    lTimes[1] = myRouteClicked.getEndTime();
                    float fAverageSpeed = myRouteClicked.getAverageSpeed();
                    float fMaxSpeed = myRouteClicked.getMaxSpeed();
                    // No chart when the route's distance is 10 or less or its max speed is under
                    // 0.1; for example, a distance of 8 shows the no_speed snackbar. Max speed is
                    // used only for this check and is not passed on.
                    if(myRouteClicked.getDistance()<=10 || fMaxSpeed<0.1){
                        mActivity.showSnackBar(R.string.no_speed);
                    }else {
                        intentSpeedChart.putExtra("com.obvarex.android.chinawalking.intentExtraName_routeName", myRouteClicked.getRouteName());
                        intentSpeedChart.putExtra("com.obvarex.android.chinawalking.intentExtraName_routeSpeed", fAverageSpeed);
                        // The time extra is a two-element array holding the begin time, then the
                        // end time.
                        intentSpeedChart.putExtra("com.obvarex.android.chinawalking.intentExtraName_routeTime", lTimes);
                        startActivity(intentSpeedChart);
                    }
                    break;
                case GP.resultCode_export://export route
                    String strExportType = data.getExtras().getString("com.obvarex.android.chinawalking.exportType");
                    String strExportTo = data.getExtras().getString("com.obvarex.android.chinawalking.exportTo");
                    Log.d(MY_TAG, "export type:" + strExportType + ", to:" + strExportTo);

                    // For PHONE, GPX and KML show the written path in the progress dialog before
                    // closing it, KMZ writes without a dialog, and any other type does nothing.
                    if (strExportTo.equals("PHONE")) {
                        if("GPX".equals(strExportType)){
                            mActivity.logFirebaseAnalytics("ExportGpxToLocal");
                            mActivity.showProgress("Exporting...");
                            GpxOutput.write(mActivity, myDB);
                            mActivity.showProgress(GpxOutput.getPath());
                            mActivity.closeProgress();
                        }else if("KML".equals(strExportType)) {
                            mActivity.logFirebaseAnalytics("ExportKmlToLocal");
                            mActivity.showProgress("Exporting...");
                            KmlWriter kmlWriter = new KmlWriter(mActivity, myDB);
                            kmlWriter.write();
                            kmlWriter.closeWriter();
                            mActivity.showProgress(kmlWriter.getPath());
                            mActivity.closeProgress();
                        }else if("KMZ".equals(strExportType)){
                            mActivity.logFirebaseAnalytics("ExportKmzToLocal");
                            KmzWriter kmzWriter = new KmzWriter(mActivity, myDB);
                            kmzWriter.write();
                        }

                    } else if (strExportTo.equals("GOOGLEDRIVE")) {
                        // Drive export starts from gpx; only KML and KMZ change the extension, so
                        // any other type is sent with gpx.
                        String extension = "gpx";

                        if("KML".equals(strExportType)){
                            extension="kml";
                            mActivity.logFirebaseAnalytics("ExportKmlToDrive");
                        }
                        else if("KMZ".equals(strExportType)) {
                            mActivity.logFirebaseAnalytics("ExportKmzToDrive");
                            extension="kmz";
                        }
                        WriteToGoogleDrive2 writeToGoogleDrive = new WriteToGoogleDrive2(mActivity, myDB, extension);
                        writeToGoogleDrive.connectAndWrite();
                    }
                    break;
                case GP.resultCode_adjust://speed threshold and arrow frequency
                    // The value stored under arrowFrequency is an index into
                    // arrow_display_frequency2_arrays; for example, index 2 picks the array's
                    // third value as the frequency, and an index outside the array throws.
                    int speedThresholdIndex = data.getExtras().getInt("com.obvarex.android.chinawalking.arrowFrequency");
                    int speedThreshold = data.getExtras().getInt("com.obvarex.android.chinawalking.speedThreshold");
                    int frequency = getResources().getIntArray(R.array.arrow_display_frequency2_arrays)[speedThresholdIndex];
                    Log.d(MY_TAG,"speed threshold:"+speedThreshold+", frequency:"+frequency);

                    // Updates the bean in memory as well as the database row; the list is not
                    // reloaded here.
                    myRouteClicked.setArrowFrequency(frequency);
                    myRouteClicked.setSpeedThreshold(speedThreshold);

                    long lClickedRouteId = myRouteClicked.getLid();
                    myDB.editRoute(lClickedRouteId, frequency, speedThreshold);
                    break;
                case GP.resultCode_follow://follow route
                    // Marks the followed track as local before MainActivity3 starts; the picked
                    // route is still in MyApplication.currentMyRoute from the click.
                    MyApplication.followedTrackType = TypesOfFollowedTrack.LOCAL;
                    startActivity(new Intent(mActivity, MainActivity3.class));
                    break;

                default:
                    break;
            }
        }else {//return from RoutePhotoActivity
            Log.d(MY_TAG,"return from RoutePhoto---");
            // Only resultCode_refresh_route_list reloads; any other result leaves the list as it
            // is.
            if (resultCode == GP.resultCode_refresh_route_list) {
                Log.d(MY_TAG, "route list should be refreshed");
                displayMyRouteList();
            }
        }
    }

    public void displayMyRouteList(){
        Log.d(MY_TAG, "MRLF:display myRouteList.");
        // Does nothing until myDB is set and open; the database check in mHandler calls this once
        // that holds.
        if(myDB != null && myDB.isOpen()) {
            listMyRoute = myDB.getRoutesAndPhotos(GP.getRouteReviewNumber(mActivity));
            Log.d(MY_TAG, "MRLF:Route number="+listMyRoute.size());
            MyApplication.listMyRoutesSearched=listMyRoute;
            if (listMyRoute.size()==0) {
                Log.d(MY_TAG, "MRLF:No Route.");
            }

            //below is for Native Ad
            if(iNativeAdIndex>=0 && iNativeAdIndex<=listMyRoute.size()) {
                listMyRoute.add(new MyRouteBean());
            }

            // A new adapter is built on each call, which resets the scroll position; the selection
            // below moves back near the last picked route.
            myRouteListAdapter=new MyRouteListAdapter(mActivity, listMyRoute, iNativeAdIndex, overflowClickListener);
            setListAdapter(myRouteListAdapter);

            if(mActivity.blMenuItemSearchExpanded) mActivity.doQuery();
            // Selects the row just above the last picked route, so for example route 7 selects row
            // 6. An index of 0 or -1, or one at or past the end, falls back to the top.
            if(currentRouteIndex>=1 && currentRouteIndex < listMyRoute.size())
                setSelection(currentRouteIndex-1);
            else setSelection(0);
            Log.d(MY_TAG, "MRLF:finished to display my routes.");
        }
    }

    //Reloads the routes into the existing adapter, keeping the scrolling position.
    protected void reDisplayMyRouteList(){
        if(myDB != null && myDB.isOpen()) {
            // Takes the ad position from the activity again instead of keeping the value from
            // attach or the last click.
            iNativeAdIndex=mActivity.iAdPositionInMyTracksList;
            listMyRoute = myDB.getRoutesAndPhotos(GP.getRouteReviewNumber(mActivity));
            //below is for Native Ad
            if(iNativeAdIndex>=0 && iNativeAdIndex<=listMyRoute.size()) {
                listMyRoute.add(new MyRouteBean());
            }
            MyApplication.listMyRoutesSearched=listMyRoute;
            if(myRouteListAdapter == null){
                myRouteListAdapter=new MyRouteListAdapter(mActivity, listMyRoute, iNativeAdIndex, overflowClickListener);
                setListAdapter(myRouteListAdapter);
            }else {
                myRouteListAdapter.setRouteList(listMyRoute);
                ((MyRouteFilter) myRouteListAdapter.getFilter()).setList(listMyRoute);
                myRouteListAdapter.setNativeAdIndex(iNativeAdIndex);
                myRouteListAdapter.notifyDataSetChanged();
            }
        }
    }

    private View.OnClickListener overflowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ImageView imageView=(ImageView)view;
            // Reads the row position from the icon's tag, which must hold an Integer for this cast
            // to unbox.
            int position=(int)imageView.getTag();

            // From here it follows the same mapping and launch as onItemLongClick, so an overflow
            // tap leads to the same actions as a long press.
            iNativeAdIndex = myRouteListAdapter.getNativeAdIndex();
            if (MyApplication.listMyRoutesSearched != null && MyApplication.listMyRoutesSearched.size() > 0 && position != iNativeAdIndex) {
                if (iNativeAdIndex < 0) currentRouteIndex = position;
                else if (position < iNativeAdIndex) currentRouteIndex = position;
                else currentRouteIndex = position - 1;
                myRouteClicked = MyApplication.listMyRoutesSearched.get(currentRouteIndex);
                MyApplication.currentMyRoute = myRouteClicked;

                intentLongpressRoutelist.putExtra("com.obvarex.android.chinawalking.intentExtraName_action", "action_longpress_routelist");
                intentLongpressRoutelist.putExtra("com.obvarex.android.chinawalking.intentExtraName_routeName", myRouteClicked.getRouteName());
                intentLongpressRoutelist.putExtra("com.obvarex.android.chinawalking.intentExtraName_routeDesc", myRouteClicked.getRouteDesc());
                intentLongpressRoutelist.putExtra("com.obvarex.android.chinawalking.intentExtraName_routeType", myRouteClicked.getRouteType());
                startActivityForResult(intentLongpressRoutelist, GP.requestCode_longpressRoutelist);
            }
        }
    };


}
