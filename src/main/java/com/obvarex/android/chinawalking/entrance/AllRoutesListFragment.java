/*
 * Shows the shared walking routes stored in the host activity's local database as a list, with
 * tabs for all routes, photo routes and routes of one province. It fetches new routes and star,
 * review and share counts through the activity's network service. onViewCreated posts
 * MSG_CHECK_IS_DB_READY, and mHandler polls until the database is open, shows the cached rows,
 * then downloads counts (when rows exist) and after that new routes. Every network result comes
 * back as a message on mHandler, is written to the database and redisplayed. The chosen route
 * reaches other screens through MyApplication.currentSharedRoute, and list rows are mapped back to
 * route indices around an optional ad row.
 */
package com.obvarex.android.chinawalking.entrance;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.obvarex.android.chinarouteslibrary.bean.ResponseBean;
import com.obvarex.android.chinarouteslibrary.bean.SharedRouteBean;
import com.obvarex.android.chinarouteslibrary.bean.StarsReviewsBean;
import com.obvarex.android.chinawalking.GP;
import com.obvarex.android.chinawalking.LongPressRouteListActivity;
import com.obvarex.android.chinawalking.MyApplication;
import com.obvarex.android.chinawalking.MyDatabaseAdapter;
import com.obvarex.android.chinawalking.R;
import com.obvarex.android.chinawalking.RoutePhotoActivity3;
import com.obvarex.android.chinawalking.RouteShareActivity;
import com.obvarex.android.chinawalking.ToastAdListener;
import com.obvarex.android.chinawalking.record.MainActivity3;
import com.obvarex.android.chinawalking.record.TypesOfFollowedTrack;

import java.sql.Timestamp;
import java.util.List;

/**
 * Can only be attached to a RouteListActivity, because onAttach casts getActivity() to that type;
 * any other host makes that cast throw ClassCastException.
 */
public class AllRoutesListFragment extends Fragment implements View.OnClickListener{
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    /**
     * Host activity, set in onAttach; supplies the database, network service, connectivity
     * manager, snackbar, search state and ad position used throughout.
     */
    private RouteListActivity mActivity;
    private ListView lvAllRoutes;

    private AdView mAdView;
    /**
     * Decided once per onCreateView; resume, pause and destroy are forwarded to the AdView only
     * when it is true, so only a banner that was loaded receives them.
     */
    private boolean isBannerAdPermitable;
    /**
     * Chance that a permitted banner is shown: Math.random() is below 0.8 in about 80% of view
     * creations.
     */
    private final float AD_POSSIBILITY_BANNER = 0.8f;

    protected GroupRouteListAdapter allRoutesListAdapter = null;
    private List<SharedRouteBean> listAllRoutes;
    private List<Long> listShareRouteIdOfStars;
    /**
     * Row index of the ad placeholder in the adapter; taken from the activity at attach time and
     * re-read from the adapter on every click so that row-to-route mapping follows the adapter.
     */
    private int iAdPosition = -1; //-1 means no ad
    /**
     * Index into MyApplication.listAllRoutesSearched with the ad row removed; any scroll resets it
     * to -1, and displayGlobalRouteList uses it to restore the scroll position after a refresh.
     */
    private int iClickedRoutePosition;
    private Intent intentRoutePhoto, intentLongpressRoutelist;
    private String[] saRouteCountry, saRouteType;
    private InputMethodManager imm;
    private int iClickedTimesOfRouteType=0;
    /**
     * Counts taps on the province tab: the first tap only filters, and every later tap opens the
     * province picker; nothing shown resets it.
     */
    private int iClickedTimesOfRouteCountry=0;

    private View totalView;
    protected LinearLayout llRoutesChoose;
    protected TextView tvAllRoutes, tvTypeRoutes, tvCountryRoutes;
    private SwipeRefreshLayout srAllRoutes;

    private MyDatabaseAdapter myDB;

    /**
     * All asynchronous work comes back here: the database-ready poll, network responses (the
     * network service gets this handler through setHandler) and the redisplay posted by the
     * star/review thread. Because it is built without an explicit Looper, it binds to the looper
     * of the thread that constructs the fragment.
     */
    private final Handler mHandler=new Handler(){
        @Override
        public void handleMessage(Message msg){
            switch (msg.what){
                case GP.MSG_CHECK_IS_DB_READY://检查数据库是否就绪
                    Log.d("ChinaWalking","MSG_CHECK_IS_DB_READY");
                    // Polls every 150 ms until the activity has opened its database; onStop
                    // removes the pending poll and onResume starts it again if myDB is still null.
                    if(null==mActivity.myDB || !mActivity.myDB.isOpen()){
                        mHandler.sendEmptyMessageDelayed(GP.MSG_CHECK_IS_DB_READY,150);
                    }else{
                        myDB=mActivity.myDB;
                        // Province names for the picker are first read here, replacing the single
                        // default entry set in onCreateView.
                        saRouteCountry = myDB.getProvinceArray();
                        // Cached rows are shown at once, before any network request.
                        displayGlobalRouteList(1,iSelectedTabPosition,iSelectedTrackType);
                        // iNumberOfAllRoutes counts only real routes, not the ad placeholder. With
                        // cached rows, counts are refreshed first and their response triggers the
                        // route download; with none, routes are fetched straight away.
                        if(listAllRoutes!=null && iNumberOfAllRoutes>0) {//有数据啊
                            downloadStarsReviews();
                        }else{
                            downloadGlobalRoutes();//从空开始下载
                        } //if 有数据
                    }
                    break;

/*******************关注的Reviews下载***********************/
                case GP.MSG_PROCESS_STARS_REVIEWS_RESPONSE:
                    // The route download follows even when the counts response carried a server
                    // error, because processStarsReviewsResponse only reports the error and
                    // returns.
                    processStarsReviewsResponse(msg);
                    downloadGlobalRoutes();
                    break;

    /******************服务器返回数据的处理*********************/
                case GP.MSG_PROCESS_GROUP_ROUTES_RESPONSE:
                    // The spinner stops before parsing, so it stops even if parsing fails and
                    // returns early.
                    setRefreshingFalse();
                    processGlobalRoutesResponse(msg);
                    break;
    /*********结束下拉刷新********************/
                case GP.MSG_REMOVE_REFRESHING:
                    setRefreshingFalse();
                    break;
    /**********************解析响应的数据失败*************************/
                case GP.MSG_PARSE_RESPONSE_ERROR://JSON解析失败
                    setRefreshingFalse();
                    mActivity.showSnackBar(R.string.error_parsing_response);
                    break;
    /**********************网络故障*************************/
                case GP.MSG_NETWORK_ERROR://网络故障
                    mActivity.showSnackBar(R.string.network_error);
                    setRefreshingFalse();
                    break;
                // Posted by the background thread in processStarsReviewsResponse once counts are
                // stored; the redisplay itself then runs on this handler's thread.
                case GP.MSG_DISPLAY_SHARED_ROUTES://显示全局路线
                    if (iSelectedTabPosition<0){
                        setViewSelected(R.id.tvAllRoutes);
                        iSelectedTabPosition=0;
                    }
                    displayGlobalRouteList(5,iSelectedTabPosition,iSelectedTrackType);
                    break;
                default:Log.v("ChinaWalking","Unhandled message: "+msg.what);
            }
        }
    };

    /**
     * Id of the highlighted tab view, or -1 when none is highlighted yet; setViewSelected keeps it
     * in step with the UI.
     */
    private int iSelectedViewId=-1;
    /**
     * Route type filter, set to 501 in onCreateView; the tab handlers pass 0 instead, and only the
     * province picker and the redisplay paths use this value.
     */
    private int iSelectedTrackType;
    /**
     * 0 is all routes, 1 photo routes, 2 province routes, -1 none chosen; every display path first
     * forces the all-routes tab when it is negative.
     */
    private int iSelectedTabPosition=-1;
    private int iNumberOfAllRoutes =0;
    /**
     * Share time sent with downloadGroupRoutes; it is taken from the first row of each database
     * read and is 0 when the list is empty.
     */
    private long lLatestShareTime =0;
    /**
     * Province filter passed to every database query, including the all-routes and photo tabs.
     */
    private String strCountry;

    public AllRoutesListFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment AllRoutesListFragment.
     */
    public static AllRoutesListFragment newInstance(String param1, String param2) {
        AllRoutesListFragment fragment = new AllRoutesListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Cached here because onCreate builds intents from mActivity, and every later callback
        // uses it.
        mActivity=(RouteListActivity)getActivity();
        imm=(InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Initial ad row; displayGlobalRouteList uses it to decide whether a placeholder bean is
        // appended.
        iAdPosition=mActivity.iAdPositionInGlobalTracksList;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ChinaWalking","ARLF:onCreate()---");
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        saRouteType = getResources().getStringArray(R.array.route_type_arrays);

        // Both intents are built once and reused; the long-press intent gets the same extra keys
        // on each use, so older values are overwritten.
        intentRoutePhoto =new Intent(mActivity,RoutePhotoActivity3.class);
        intentLongpressRoutelist =new Intent(mActivity,LongPressRouteListActivity.class);

        // Resetting the tab state makes onCreateView highlight the all-routes tab for a new
        // fragment.
        iClickedRoutePosition =-1;
        iSelectedTabPosition=-1;
        iSelectedViewId =-1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("ChinaWalking","ARLF: onCreateView---");
        View view=inflater.inflate(R.layout.fragment_allroutes_list, container, false);
        totalView=view;
        llRoutesChoose = (LinearLayout)view.findViewById(R.id.llRoutesChoose);
        tvAllRoutes = (TextView)view.findViewById(R.id.tvAllRoutes);
        tvTypeRoutes = (TextView)view.findViewById(R.id.tvTypeRoutes);
        tvCountryRoutes = (TextView)view.findViewById(R.id.tvCountryRoutes);

        //初始数据：
        iSelectedTrackType=501;
        strCountry="上海市";
        saRouteCountry = new String[]{"上海市"};
        tvCountryRoutes.setText(strCountry);

        tvAllRoutes.setOnClickListener(this);
        tvTypeRoutes.setOnClickListener(this);
        tvCountryRoutes.setOnClickListener(this);
        view.findViewById(R.id.tvPhotoRoutes).setOnClickListener(this);
        srAllRoutes=(SwipeRefreshLayout)view.findViewById(R.id.srAllRoutes);
        lvAllRoutes=(ListView)view.findViewById(R.id.lvAllRoutes);
        // A new view needs a new adapter, and displayGlobalRouteList builds one only when this is
        // null.
        allRoutesListAdapter = null;
        Log.d("ChinaWalking","ARLF:iSelectedTabPosition="+iSelectedTabPosition);
        // The fragment instance can outlive its view, so a tab chosen earlier is kept and its
        // saved view id is highlighted again in the new layout.
        if (iSelectedTabPosition<0){
            setViewSelected(R.id.tvAllRoutes);
            iSelectedTabPosition=0;
        }else{
            totalView.findViewById(iSelectedViewId).setSelected(true);
        }
        //下拉显示新路线:
        srAllRoutes.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light,
                android.R.color.holo_orange_light, android.R.color.holo_green_light);
        srAllRoutes.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Starts a download and, 4000 ms later, a fallback message that hides the spinner
                // if no response has stopped it by then.
                srAllRoutes.setRefreshing(true);
                downloadGlobalRoutes();
                mHandler.sendEmptyMessageDelayed(GP.MSG_REMOVE_REFRESHING,4000);
            }
        });

        lvAllRoutes.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Any scroll state change hides the soft keyboard opened from the search field, if
                // a focused view exists.
                if(imm.isActive()){
                    View v=mActivity.getCurrentFocus();
                    if (null!=v){
                        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            }
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh works only when the first row is visible and the search menu
                // item is collapsed, so it does not compete with scrolling or searching.
                if (mActivity.blMenuItemSearchExpanded) {
                    srAllRoutes.setEnabled(false);
                }else {
                    srAllRoutes.setEnabled(0 == firstVisibleItem);
                }
                iClickedRoutePosition =-1;//滚动后重置点击的路线Index
            }
        });
        lvAllRoutes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Maps a list row to a route index around the ad row. Example: with the ad at row
                // 3, rows 0 to 2 map to indices 0 to 2, row 3 is ignored, and row 5 maps to index
                // 4.
                iAdPosition = allRoutesListAdapter.getAdPosition();
                if(position==iAdPosition){
                    return;//跳过广告项
                }else{
                    if(iAdPosition<0){//无广告
                        iClickedRoutePosition =position;
                    }else if(position<iAdPosition){//未到广告项前
                        iClickedRoutePosition =position;
                    }else{
                        iClickedRoutePosition =position-1;
                    }
                }

                // displayGlobalRouteList sets listAllRoutesSearched to the same list the adapter
                // shows, so the mapped index points into the displayed routes.
                MyApplication.currentSharedRoute =MyApplication.listAllRoutesSearched.get(iClickedRoutePosition);//通过currentSharedRoute传递参数
                // Tells the detail screen whether this route's srid is among the user's starred
                // routes, as last read in displayGlobalRouteList.
                MyApplication.isMyStar=listShareRouteIdOfStars.contains(MyApplication.currentSharedRoute.getSrid());
                // onActivityResult redisplays from the database when this request code returns, so
                // changes made in the detail screen show up.
                startActivityForResult(intentRoutePhoto, GP.requestCode_allRouteList);
                if (null!=mListener){
                }
            }
        });
        lvAllRoutes.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                mActivity.logFirebaseAnalytics("LongClickAllTracksList");
                iAdPosition = allRoutesListAdapter.getAdPosition();
                if(position==iAdPosition){
                    return true;
                }else{
                    if(iAdPosition<0){
                        iClickedRoutePosition =position;
                    }else if(position<iAdPosition){
                        iClickedRoutePosition =position;
                    }else{
                        iClickedRoutePosition =position-1;
                    }
                }
                // The route's points are read from the database and attached to the shared bean;
                // the Follow action is offered only when the points string is non-empty.
                MyApplication.currentSharedRoute =MyApplication.listAllRoutesSearched.get(iClickedRoutePosition);
                String points = myDB.getPointsOfGroupRoute(MyApplication.currentSharedRoute.getSrid());
                MyApplication.currentSharedRoute.setPoints(points);
                boolean showFollow=points.length() > 0;
                Log.d("ChinaWalking","points:" + points.length() + ", show Follow menu:" + showFollow);
                intentLongpressRoutelist.putExtra("com.obvarex.android.chinawalking.intentExtraName_action","action_longpress_routelist");
                intentLongpressRoutelist.putExtra("com.obvarex.android.chinawalking.intentExtraName_action_type",
                        showFollow ?
                                "shareAndFollowAndDelete" :
                                "shareAndDelete");
                intentLongpressRoutelist.putExtra("com.obvarex.android.chinawalking.intentExtraName_routeName",MyApplication.currentSharedRoute.getRouteName());
                // onActivityResult handles the returned delete, share or follow result using
                // MyApplication.currentSharedRoute set just above.
                startActivityForResult(intentLongpressRoutelist, GP.requestCode_longpressRoutelist);
                return true;
            }
        });

        mAdView = (AdView) view.findViewById(R.id.ad);
        // A banner is loaded only when GP allows ads and the random draw passes; otherwise the
        // view is hidden and never loaded.
        isBannerAdPermitable= GP.isAdPermitable(mActivity) && Math.random()<AD_POSSIBILITY_BANNER;
        if (isBannerAdPermitable) {
            mAdView.setVisibility(View.VISIBLE);
            mAdView.setAdListener(new ToastAdListener(mActivity));
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            mAdView.loadAd(adRequest);
        }else{
            mAdView.setVisibility(View.GONE);
        }

        Log.d("ChinaWalking","ARL:onCreateView finished--");
        return view;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundColor(Color.WHITE);
        // Starts the database-ready poll that leads to the first display and the downloads.
        mHandler.sendEmptyMessage(GP.MSG_CHECK_IS_DB_READY);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("ChinaWalking","ARLF: onResume---");
        // A poll that onStop dropped before the database opened starts again.
        if(myDB==null && !mHandler.hasMessages(GP.MSG_CHECK_IS_DB_READY)) mHandler.sendEmptyMessage(GP.MSG_CHECK_IS_DB_READY);
        if (isBannerAdPermitable) {
            mAdView.resume();
        }
    }

    @Override
    public void onPause() {
        if (isBannerAdPermitable) {
            mAdView.pause();
        }
        Log.d("ChinaWalking","ARLF: onPause---");
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("ChinaWalking","ARLF: onStop---");

        // Pending handler work is dropped while stopped, so no response processing or redisplay
        // runs against a stopped fragment; onResume restarts only the database poll.
        mHandler.removeMessages(GP.MSG_PROCESS_GROUP_ROUTES_RESPONSE);
        mHandler.removeMessages(GP.MSG_PROCESS_STARS_REVIEWS_RESPONSE);
        mHandler.removeMessages(GP.MSG_DISPLAY_SHARED_ROUTES);
        mHandler.removeMessages(GP.MSG_REMOVE_REFRESHING);
        mHandler.removeMessages(GP.MSG_CHECK_IS_DB_READY);
        mHandler.removeMessages(GP.MSG_NETWORK_ERROR);
    }


    @Override
    public void onDestroy() {
        if (isBannerAdPermitable) {
            mAdView.destroy();
        }
        super.onDestroy();
    }
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("ChinaWalking","ARLF:onActivityResult---");
        // Marks the route list as the activity that owns the progress dialog before handling the
        // result.
        MyApplication.activityOfProgressDialog=GP.ROUTELIST_ACTIVITY;
        if (requestCode == GP.requestCode_allRouteList) { //light weight update when coming back from RoutePhotoActivity3
            if (iSelectedTabPosition<0){
                setViewSelected(R.id.tvAllRoutes);
                iSelectedTabPosition=0;
            }
            displayGlobalRouteList(2,iSelectedTabPosition,iSelectedTrackType);
        } else if(requestCode==GP.requestCode_longpressRoutelist){
            Log.d("ChinaWalking","ARLF:onActivityResult---longpressRoutelist");

            // Both values come from the bean set by the long-click or overflow listener before the
            // action screen was launched.
            String strRouteName = MyApplication.currentSharedRoute.getRouteName();
            long srid = MyApplication.currentSharedRoute.getSrid();
            switch (resultCode){
                case GP.resultCode_confirm_delete:
                    //删除srid所指的路线记录
                    if(myDB.deleteGroupRouteRelation(0,srid)>0){
                        mActivity.showSnackBar(getString(R.string.routeDeleted)+strRouteName);
                        Log.d("ChinaWalking","route name:"+strRouteName+","+String.valueOf(srid)+" is deleted!");
                        if (iSelectedTabPosition<0){
                            setViewSelected(R.id.tvAllRoutes);
                            iSelectedTabPosition=0;
                        }
                        displayGlobalRouteList(3,iSelectedTabPosition,iSelectedTrackType);
                    }else{
                        mActivity.showSnackBar(getString(R.string.routeNotDeleted)+strRouteName);
                        Log.d("ChinaWalking","route name:"+strRouteName+","+String.valueOf(srid)+" is NOT deleted!");
                    }
                    break;
                case GP.resultCode_share:
                    //分享srid所指的路线
                    Intent intent2=new Intent(mActivity, RouteShareActivity.class);
                    intent2.putExtra("com.obvarex.android.chinawalking.routeSrid", srid);
                    intent2.putExtra("com.obvarex.android.chinawalking.intentExtraName_routeName", strRouteName);
                    startActivity(intent2);
                    break;
                case GP.resultCode_follow:
                    // Follow relies on the points attached to currentSharedRoute before launch;
                    // the followed-track type tells the recording screen to use that shared route.
                    MyApplication.followedTrackType = TypesOfFollowedTrack.SHARED;
                    startActivity(new Intent(mActivity, MainActivity3.class));
                    break;
            }
        }
    }


    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String string);
    }

    @Override
    public void onClick(View v) {
        // The all-routes and photo tabs pass route type 0, while choosing from the province picker
        // passes iSelectedTrackType.
        switch(v.getId()){
            case R.id.tvAllRoutes:
                Log.d("ChinaWalking","all routes is clicked----");
                setViewSelected(R.id.tvAllRoutes);
                iSelectedTabPosition=0;
                displayGlobalRouteList(10,iSelectedTabPosition,0);
                break;
            case R.id.tvCountryRoutes:
                setViewSelected(R.id.tvCountryRoutes);
                iSelectedTabPosition=2;
                // First tap: the province tab filters by the current strCountry. Later taps open a
                // picker; the choice is saved as a preference, shown on the tab and applied.
                if(++iClickedTimesOfRouteCountry==1){
                    displayGlobalRouteList(10,iSelectedTabPosition,0);
                }else{
                    if(saRouteCountry.length>0){
                        AlertDialog lastRouteDialog = new AlertDialog.Builder(mActivity)
                                .setTitle(R.string.province_routes)
                                .setItems(saRouteCountry, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        strCountry=saRouteCountry[which];
                                        tvCountryRoutes.setText(strCountry);
                                        GP.setPref(mActivity,"PREFS_COUNTRY_OF_SELECTED_ROUTE",strCountry);
                                        displayGlobalRouteList(10, iSelectedTabPosition,iSelectedTrackType);
                                    }
                                })
                                .create();
                        lastRouteDialog.show();
                        // The window attributes are set after show(); width is 70% of the display,
                        // for example 756 px on a 1080 px wide screen.
                        setDialogWindowAttr(lastRouteDialog, 0.7f);
                    }else{
                        Log.e("ChinaWalking","No Provinces---");
                    }
                }
                break;
            case R.id.tvPhotoRoutes:
                setViewSelected(R.id.tvPhotoRoutes);
                iSelectedTabPosition=1;
                displayGlobalRouteList(10,iSelectedTabPosition,0);
                break;
        }
    }

    private void setDialogWindowAttr(Dialog dlg, float f) {
        Display d = mActivity.getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
        Window window = dlg.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity= Gravity.CENTER;
        // Width is the display width times f, truncated to an int; the height wraps its content.
        lp.width = (int) (d.getWidth() * f); // 宽度为屏幕宽度的f倍
        lp.height=ViewGroup.LayoutParams.WRAP_CONTENT;
        dlg.getWindow().setAttributes(lp);
    }

    protected void setViewSelected(int iThisId){
        // Repeated selection of the same tab does nothing; otherwise the new tab is highlighted
        // and the previous one, if any, is cleared.
        if (iSelectedViewId !=iThisId){
            totalView.findViewById(iThisId).setSelected(true);
            if (iSelectedViewId>=0){
                totalView.findViewById(iSelectedViewId).setSelected(false);
            }
            iSelectedViewId =iThisId;
        }
    }

    private void setRefreshingFalse(){
        // The view may not exist yet when a handler message arrives, so the null check avoids
        // touching a missing layout.
        if (null!=srAllRoutes) {
            srAllRoutes.setRefreshing(false);
        }
    }
    //把数据库中的数据显示出来
    private void displayGlobalRouteList(int whichstep,int iSelectedIndex,int iRouteType) {
        Log.d("ChinaWalking","---display sharedRouteList."+whichstep);
        if (null!=myDB && myDB.isOpen()){
            listAllRoutes = myDB.getGlobalRoutes(GP.getRouteReviewNumber(mActivity),iSelectedIndex,iRouteType, strCountry);
            iNumberOfAllRoutes=listAllRoutes.size();
            if (iNumberOfAllRoutes>0) {
                // The first row's share time becomes the value sent with the next route download.
                lLatestShareTime=listAllRoutes.get(0).getShareTime();
            }else{
                lLatestShareTime=0;
            }
            Log.d("ChinaWalking","---shared routes number:"+iNumberOfAllRoutes);

            MyApplication.listAllRoutesSearched=listAllRoutes;

            // A blank bean is appended only when the ad row lies within 0 to the route count.
            // Example: 10 routes with the ad at 3 give 11 items, while an ad at 12 adds nothing.
            if(iAdPosition>=0 && iAdPosition<=iNumberOfAllRoutes){
                listAllRoutes.add(new SharedRouteBean());
            }
            // Starred srids are re-read on each display so star marks and the isMyStar flag follow
            // the database.
            listShareRouteIdOfStars =myDB.getSridOfMyStars();
            Log.d("ChinaWalking","---StarReview number:"+listShareRouteIdOfStars.size());
            // The first call builds the adapter and attaches it; later calls swap the new list
            // into the adapter and its filter, then notify.
            if (null==allRoutesListAdapter){
                allRoutesListAdapter=new GroupRouteListAdapter(mActivity,
                        listAllRoutes, listShareRouteIdOfStars,iAdPosition,2,overflowClickListener);
                lvAllRoutes.setAdapter(allRoutesListAdapter);
            }else{
                allRoutesListAdapter.setList(listAllRoutes, listShareRouteIdOfStars);
                ((SharedRouteFilter) allRoutesListAdapter.getFilter()).setList(listAllRoutes);
                allRoutesListAdapter.notifyDataSetChanged();
                //如果正在查询，显示符合条件的路线：
                if (mActivity.blMenuItemSearchExpanded){
                    mActivity.doQuery();
                }
                // Scrolls to the row before the last clicked route. Example: index 5 selects row
                // 4, while -1 (after a scroll) or 0 returns to the top.
                if (iClickedRoutePosition>=1 && iClickedRoutePosition<iNumberOfAllRoutes){
                    lvAllRoutes.setSelection(iClickedRoutePosition-1);
                }else{
                    lvAllRoutes.setSelection(0);
                }
            }
            Log.d("ChinaWalking","---finished to display shared routes.");
        }else{
            Log.d("ChinaWalking","---null == myDB || !myDB.isOpen() = ");
        }
    }

    //重新显示全部列表
    protected void reDisplayAllRouteList(){
        // Reloads with the all-routes tab and type 0 but keeps strCountry. It takes the ad
        // position again from the activity and passes it to the adapter, so the placeholder
        // follows the activity's current value. Needs myDB set and an existing view, because myDB
        // and lvAllRoutes are used without checks.
        iAdPosition=mActivity.iAdPositionInGlobalTracksList;
        listAllRoutes = myDB.getGlobalRoutes(GP.getRouteReviewNumber(mActivity),0,0, strCountry);
        iNumberOfAllRoutes=listAllRoutes.size();
        if (iNumberOfAllRoutes>0) {
            lLatestShareTime=listAllRoutes.get(0).getShareTime();
        }else{
            lLatestShareTime=0;
        }
        if(iAdPosition>=0 && iAdPosition<=iNumberOfAllRoutes){
            listAllRoutes.add(new SharedRouteBean());
        }
        MyApplication.listAllRoutesSearched=listAllRoutes;
        listShareRouteIdOfStars =myDB.getSridOfMyStars();
        if (null==allRoutesListAdapter){
            allRoutesListAdapter=new GroupRouteListAdapter(mActivity,
                    listAllRoutes, listShareRouteIdOfStars,iAdPosition,2,overflowClickListener);
            lvAllRoutes.setAdapter(allRoutesListAdapter);
        }else{
            allRoutesListAdapter.setRouteList(listAllRoutes);
            ((SharedRouteFilter) allRoutesListAdapter.getFilter()).setList(listAllRoutes);
            allRoutesListAdapter.setAdPosition(iAdPosition);
            allRoutesListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The network service is shared through the activity, so this fragment's handler is installed
     * before each request; without a connection the call only logs, and the response arrives as
     * MSG_PROCESS_GROUP_ROUTES_RESPONSE.
     */
    private void downloadGlobalRoutes() {
        if (GP.isInternetConnected(mActivity.connectivityManager)) {
            mActivity.networkService.setHandler(mHandler);
            Log.d("ChinaWalking","The latest share time: "+new Timestamp(lLatestShareTime).toString());
            mActivity.networkService.downloadGroupRoutes(0L, lLatestShareTime);
        } else {//没有网络，就甭下载了
            Log.e("ChinaWalking","No Internet connection.");
        }
    }

    /**
     * Same handler swap as downloadGlobalRoutes; the response arrives as
     * MSG_PROCESS_STARS_REVIEWS_RESPONSE, whose handling then starts the route download.
     */
    private void downloadStarsReviews() {
        if (GP.isInternetConnected(mActivity.connectivityManager)) {
            mActivity.networkService.setHandler(mHandler);
            mActivity.networkService.downloadStarsReviews(0L);
        } else {//没有网络，就甭下载了
            Log.e("ChinaWalking","No Internet connection.");
        }
    }
    //处理服务器返回的全局路线数据
    private void processGlobalRoutesResponse(Message msg) {
        ResponseBean responseBean = (ResponseBean) msg.obj;
        // Error code 0 means success; any other code shows the server message instead.
        if (0==responseBean.getErrorCode()) {
            if(responseBean.getRecordsNumber()>0){//表示服务器返回的JSON至少有一条数据
                List<SharedRouteBean> listRoute;
                try {
                    // A parse failure shows a snackbar and returns without touching the database.
                    listRoute = JSON.parseArray(responseBean.getMessage(), SharedRouteBean.class);
                } catch (JSONException e) {
                    Log.e("ChinaWalking","JSONException",e);
                    mActivity.showSnackBar("Error of parsing response of routes.");
                    return;
                }
                // Parsed routes are stored only when the database is open; otherwise they are
                // dropped.
                if(null!=myDB && myDB.isOpen()){
                    if (lLatestShareTime>1000) {
                        lLatestShareTime=listRoute.get(listRoute.size()-1).getShareTime();
                    }else{
                        lLatestShareTime=listRoute.get(0).getShareTime();
                    }
                    // Each route is saved, and every non-blank province is recorded so the picker
                    // list grows with the downloaded data.
                    for(SharedRouteBean route:listRoute){
                        myDB.saveGroupRouteInfo(route);
                        if (null!=route.getProvince() && !"".equals(route.getProvince())) {
                            myDB.saveProvince(route.getProvince());
                        }
                    }
                    //将省份列表保存下来，方便下拉列表中显示
                    saRouteCountry = myDB.getProvinceArray();
                    // Re-reading from the database shows the saved routes with the current tab,
                    // type and province.
                    displayGlobalRouteList(4,iSelectedTabPosition,iSelectedTrackType);
                }
            }
        } else {//服务器返回错误!
            Log.e("ChinaWalking","Download Error:"+responseBean.getMessage());
            mActivity.showSnackBar(responseBean.getMessage());
        }
    }
    private void processStarsReviewsResponse(Message msg) {
        // Hides the pull-to-refresh spinner before the counts are handled.
        if (null!=srAllRoutes) {
            Log.d("ChinaWalking","ARLF-StarReview: set refreshing false---5");
            srAllRoutes.setRefreshing(false);
        }
        final ResponseBean responseBean = (ResponseBean) msg.obj;
        if (0==responseBean.getErrorCode()) {
            // Parsing and the batch update run on a new thread, and the redisplay is handed back
            // through MSG_DISPLAY_SHARED_ROUTES instead of touching views here.
            new Thread(new Runnable() {//复杂逻辑在子线程进行
                @Override
                public void run() {
                    if(responseBean.getRecordsNumber()>0){//表示服务器返回的JSON至少有一条数据
                        List<StarsReviewsBean> listBean;
                        try {
                            listBean = JSON.parseArray(responseBean.getMessage(), StarsReviewsBean.class);
                        } catch (JSONException e) {
                            Log.e("ChinaWalking","JSONException",e);
                            mActivity.showSnackBar("Error of parsing response of reviews.");
                            return;
                        }

                        if(listBean.size()>0 && null!=myDB && myDB.isOpen()){
                            // All count updates run in one transaction; each sets stars, reviews
                            // and shares for the row with the matching srid.
                            myDB.beginTransaction();
                            for(StarsReviewsBean starReview:listBean){
                                myDB.execSQL("update tSharedRoute set stars="+starReview.getStars()+",reviews="+starReview.getReviews()+",shares="+starReview.getShares()+
                                        " where srid="+starReview.getSrid());
                            }
                            myDB.setTransactionSuccessful();
                            myDB.endTransaction();
                            // Posted only when at least one update ran; an empty or unparsable
                            // response leaves the list as it is.
                            mHandler.sendEmptyMessage(GP.MSG_DISPLAY_SHARED_ROUTES);
                        }
                    }//if recordsNumber>0
                }
            }).start();
        } else {//服务器返回错误!
            Log.e("ChinaWalking","Download Error:"+responseBean.getMessage());
            mActivity.showSnackBar(responseBean.getMessage());
        }
    }
    /**
     * Handles the overflow icon on a row: the row position comes from the view's tag, goes through
     * the same ad mapping as a click, and opens the same action screen as a long press.
     */
    private View.OnClickListener overflowClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) { // 点击MoreVert后的弹出菜单
            ImageView imageViewLongClick=(ImageView) v;
            // The adapter is expected to store the row position as an Integer tag on this
            // ImageView; the cast fails for any other view or tag.
            int position=(int)imageViewLongClick.getTag();
            iAdPosition = allRoutesListAdapter.getAdPosition();
            if(position==iAdPosition){
                return;
            }else{
                if(iAdPosition<0){
                    iClickedRoutePosition =position;
                }else if(position<iAdPosition){
                    iClickedRoutePosition =position;
                }else{
                    iClickedRoutePosition =position-1;
                }
            }

            MyApplication.currentSharedRoute =MyApplication.listAllRoutesSearched.get(iClickedRoutePosition);//通过currentSharedRoute传递参数
            String points = myDB.getPointsOfGroupRoute(MyApplication.currentSharedRoute.getSrid());
            MyApplication.currentSharedRoute.setPoints(points);
            boolean showFollow= points.length() > 0;
            Log.d("ChinaWalking","points:" + points.length() + ", show Follow menu:" + showFollow);
            intentLongpressRoutelist.putExtra("com.obvarex.android.chinawalking.intentExtraName_action","action_longpress_routelist");
            intentLongpressRoutelist.putExtra("com.obvarex.android.chinawalking.intentExtraName_action_type",
                    showFollow ?
                            "shareAndFollowAndDelete" :
                            "shareAndDelete");
            intentLongpressRoutelist.putExtra("com.obvarex.android.chinawalking.intentExtraName_routeName",MyApplication.currentSharedRoute.getRouteName());
            startActivityForResult(intentLongpressRoutelist, GP.requestCode_longpressRoutelist);
        }
    };
}
