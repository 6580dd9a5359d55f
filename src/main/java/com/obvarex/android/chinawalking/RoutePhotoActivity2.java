/*
 * Shows one saved route on a Baidu map with the photos taken between its begin and end times, and
 * lets the user edit, export, adjust, delete, follow, chart or share it. onCreate reads the route
 * from MyApplication.currentMyRoute, sizes the map and a thumbnail strip, and loads photos with
 * their positions. The first onResume draws markers, the route line and the photo adapters.
 * Drawing is staged through mHandler: the points are set, then the line and arrows are drawn after
 * a delay, then the resulting zoom is recorded for the zoom button. onActivityResult applies menu
 * results to the database and redraws.
 */
package com.obvarex.android.chinawalking;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;
import com.obvarex.android.chinarouteslibrary.bean.MarkerBean;
import com.obvarex.android.chinarouteslibrary.bean.MyRouteBean;
import com.obvarex.android.chinarouteslibrary.bean.PhotoBean;
import com.obvarex.android.chinawalking.io.gpx.GpxOutput;
import com.obvarex.android.chinawalking.io.kml.KmlWriter;
import com.obvarex.android.chinawalking.io.kmz.KmzWriter;
import com.obvarex.android.chinawalking.io.sync2.WriteToGoogleDrive2;
import com.obvarex.android.chinawalking.record.MainActivity3;
import com.obvarex.android.chinawalking.record.TypesOfFollowedTrack;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Serves as the click listener for the route info panel and the satellite, zoom and switch
 * buttons, and as the checked-change listener for the photo share checkbox.
 */
public class RoutePhotoActivity2 extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private Activity mActivity;
    private Context mContext;
    private FirebaseAnalytics mFirebaseAnalytics;
    private Resources mResources;
    private ContentResolver mContentResolver;
    private LayoutInflater mInflater;
    private DecimalFormat decimalFormat0, decimalFormat1, decimalFormat2, decimalFormat5;
    private  NetworkService networkService;
    /**
     * Vertical padding of the thumbnail strip in dp; onCreate doubles it to get the strip's total
     * top plus bottom padding.
     */
    private final int PADDING_TOPBOTTOM_GRIDVIEW = 6; // dip
    /**
     * A banner is requested only when Math.random() falls below this, so about 95 of every 100
     * otherwise eligible openings show one.
     */
    private final float AD_POSSIBILITY_BANNER = 0.95f;

    /**
     * Set by onActivityResult and onConfigurationChanged; the next onResume clears it and skips
     * its drawing pass.
     */
    private boolean isReturnedFromActivityResultOrConfigChanged; //是否从其他Activity返回或者横竖屏切换过
    /**
     * Chooses the result sent back on back or home: resultCode_refresh_route_list when true,
     * resultCode_back otherwise.
     */
    private boolean needToRefreshAfterReturned; //是否需要更新信息,若没有更改,则无需更新屏幕信息
    private LinearLayout llRouteInfo;
    private TextView tvRouteName;
    private TextView tvRouteDesc;
    private TextView tvRouteSpeed;
    private TextView tvRouteAltitude;
    private HorizontalScrollView hsvSmallPhoto;
    private GridView gvPhoto;
    private int smallPhotoWidth; //每个缩小的照片宽度, 用于GridView
    private int smallPhotoHeight;
    private int eachGridViewWidth; //用于ScrollView中
    private RelativeLayout rlPhotos;
    private TextView tvPhotoTime;
    private ViewPager vpPhoto;
    private String currentPhotoPath = "";
    private long currentPhotoTimeTaken;
    /**
     * Share flags kept parallel to listPhotos by index; filled from the database in
     * getAllPhotosAndLocations and updated when the share checkbox is tapped.
     */
    private boolean[] photoSharedArray;

    private ArrayList<PhotoBean> listPhotos; //有照片时, 才不为null
    /**
     * Stays 0 when the photo query returns null, which keeps the thumbnail strip hidden.
     */
    private int iPhotoNumber;

    /**
     * One marker reused for every photo: created on first use, then only moved.
     */
    private Marker photoMarker = null;
    private double photoLat;
    private double photoLng;
    private long photoTime;
    private PhotoBean photo;

    /*百度地图控件变量*/
    private MapView bMapView;  //使用百度地图的MapView
    private BaiduMap bMap;
    /**
     * Its parity picks the ibZoom target: odd counts zoom out to ZOOM_LEVEL_LARGE_SCOPE, even
     * counts return to the recorded route view.
     */
    private int iClickZoomCount = 0;
    /**
     * Used until the MSG_GET_ZOOM_LEVEL message stores the zoom reached after the route was drawn.
     */
    private float fZoomLevelOfRouteFullScreen = 15f;
    /**
     * Stays null until that message arrives; until then ibZoom centers on the map's current
     * target.
     */
    private LatLng latlngOfRouteFullScreen;

    private MyDatabaseAdapter myDB;
    private boolean bYardsAndMiles; //是否为 码和mile

    private long lRouteId; //轨迹的ID
    private MyRouteBean myRoute;
    private long[] laRouteTime; //轨迹的起止时间, 仅限本地轨迹
    private String strRouteName;
    private String strRouteDesc;
    private float fAvgSpeed;// km/h
    private float fMaxSpeed;// km/h
    private float fDistance;//in meter
    private long lDuration;
    private String strDistanceUnitValue; //"1","2","3"
    private String strSpeedUnitValue; //"1","2"
    private String strDistanceUnit;
    private String strSpeedUnit;
    private int mapWidth, mapHeight;
    private int photoWidth, photoHeight;
    private boolean isLatitudeLongitudeAllowed;
    private String strYesterday;

    private int currentPhotoIndex; //当前显示照片的index, 从0开始
    private float fDistanceUnitRatio; //1为km, 0.621371为mile, 0.5399568为海里
    private float fAltitudeUnitRatio; //1为m, 3.28084为ft

    private Intent intentLongPressRouteList;
    private Intent intentSpeedChart;

    private float mDensity; //屏幕逻辑密度
    private boolean isBannerAdPermitable; //是否可以显示广告

    private AdView mAdView;//用于底部显示的BannerView;

    /**
     * Runs the delayed drawing steps on the main thread. MSG_DRAW_ROUTE_ARROWS draws the route and
     * its arrows, MSG_GET_ZOOM_LEVEL stores the zoom and center reached after that, and
     * MSG_RENAMEROUTE2SERVER, which can arrive because networkService is given this handler, is
     * accepted without action.
     */
    private final Handler mHandler = new Handler(){//当runnable完毕, 调用此Handler
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case GP.MSG_RENAMEROUTE2SERVER:
                    break;
                case GP.MSG_DRAW_ROUTE_ARROWS:
                    drawRouteAndArrows();
                    break;
                case GP.MSG_GET_ZOOM_LEVEL:
                    if(bMap != null){
                        // Stores the view produced by drawWithBounds so ibZoom can return to it
                        // later.
                        fZoomLevelOfRouteFullScreen = bMap.getMapStatus().zoom;
                        latlngOfRouteFullScreen = bMap.getMapStatus().target;
                    }
                    break;
                default:
                    Log.v("ChinaWalking", "Unhandled message: " + msg.what);
                    break;
            }
        }
    };

    /**
     * Null until the first onResume draws; later redraws clear and reuse it instead of creating
     * another.
     */
    private Route myRouteOnMap = null;
    /**
     * Grows with every marker drawn; its remainder picks the icon.
     */
    private int iMarkerIndex = 0;
    private final int ZOOM_LEVEL_LARGE_SCOPE = 6; //View a larger area to display other markers such as photos!

    /**
     * Holds the open info window so a map tap knows whether there is one to hide; buildInfoWindow
     * replaces it.
     */
    private InfoWindow onlyOneInfoWindow = null; //只能显示一个infowindow

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ChinaWalking","RPA2: onCreate---");

        mContext = this;
        mActivity = this;
        setContentView(R.layout.activity_route_photo2);
        // Colors the status bar on API 21 and later; the translucent flag is cleared because a
        // translucent status bar does not use the color set here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
        }
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this); //Firebase
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mResources = getResources();
        mContentResolver = getContentResolver();
        mInflater = getLayoutInflater();
        // Replies from the network service are delivered to mHandler.
        networkService = new NetworkService(this);
        networkService.setHandler(mHandler);
        myDB = new MyDatabaseAdapter(this);
        // Opened here and closed in onDestroy; every database call in this activity needs it open.
        myDB.open();
        // Swiping the pager makes the new page current, refreshes its time and share state, and
        // moves the photo marker to where it was taken.
        pagechangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                currentPhotoIndex = position;
                showCurrentPhotoInfo();
                showMarkerOfCurrentPhoto();
            }
        };

        hsvSmallPhoto = (HorizontalScrollView) findViewById(R.id.hsvSmallPhoto);
        llRouteInfo = (LinearLayout) findViewById(R.id.llRouteInfo);
        rlPhotos = (RelativeLayout) findViewById(R.id.rlPhotos);
        // The full-size photo pager stays hidden until a thumbnail is tapped.
        rlPhotos.setVisibility(View.GONE);
        tvPhotoTime = (TextView) findViewById(R.id.tvPhotoTime);
        vpPhoto = (ViewPager) findViewById(R.id.vpPhoto);
        vpPhoto.addOnPageChangeListener(pagechangeListener);
        gvPhoto = (GridView) findViewById(R.id.gvPhoto);

        tvRouteSpeed = (TextView) findViewById(R.id.tvRouteSpeed);
        tvRouteAltitude = (TextView) findViewById(R.id.tvRouteAltitude);
        tvRouteName = (TextView) findViewById(R.id.tvRouteName);
        tvRouteDesc = (TextView) findViewById(R.id.tvRouteDesc);

        llRouteInfo.setOnClickListener(this);
        findViewById(R.id.ibSatellite).setOnClickListener(this);
        findViewById(R.id.ibZoom).setOnClickListener(this);
        findViewById(R.id.btnSwitch).setOnClickListener(this);
        CheckBox cbxShare = (CheckBox) findViewById(R.id.cbxShare);
        cbxShare.setOnCheckedChangeListener(this);

        //Init the BaiduMapView
        bMapView = (MapView) findViewById(R.id.bmapView);
        bMapView.showZoomControls(false); //取消显示缩放按钮
        bMap = bMapView.getMap();
        bMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        // Starts at a fixed wide view; drawing the route later moves the map to the route.
        bMap.setMapStatus(MapStatusUpdateFactory
                .newLatLngZoom(new LatLng(33, 105), 5));
        bMap.setMyLocationEnabled(false);
        // A tap anywhere on the map closes the open info window, if there is one.
        bMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
            @Override
            public boolean onMapPoiClick(MapPoi arg0) {
                return false;
            }
            @Override
            public void onMapClick(LatLng arg0) {
                Log.d("ChinaWalking","onMapClick()---");
                if(onlyOneInfoWindow != null){
                    bMap.hideInfoWindow();
                    onlyOneInfoWindow = null;
                }
            }
        });
        // Markers carrying a Bundle whose bundle_marker_type is "arrow" or "marker" open an info
        // window and consume the tap; markers without a Bundle, or with another type, return false
        // and leave the tap to the map.
        bMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                boolean ret = false;
                Bundle bundle = marker.getExtraInfo();
                if(bundle == null){
                    Log.e("ChinaWalking", "No information about this marker");
                    return ret; //让地图自己处理
                }
                String strMarkerType = bundle.getString("bundle_marker_type");
                if("arrow".equals(strMarkerType)){
                    buildInfoWindow(marker);
                    ret = true; //地图不再处理
                }else if("marker".equals(strMarkerType)){
                    buildInfoWindow(marker);
                    ret = true; //地图不再处理
                }
                return ret;
            }
        });

        UiSettings mUiSettings = bMap.getUiSettings();
        mUiSettings.setCompassEnabled(true);//显示指南针
        mUiSettings.setScrollGesturesEnabled(true);
        mUiSettings.setZoomGesturesEnabled(true);
        mUiSettings.setRotateGesturesEnabled(false);//禁用旋转
        //end baidu

        isLatitudeLongitudeAllowed = GP.getSharedPref(mContext, "pref_latitude_longitude_allowed", false);

        // The route comes from a shared application field set before this screen starts; without
        // it, or with lid -1, the screen closes at once and nothing below runs.
        myRoute = MyApplication.currentMyRoute;
        if(myRoute == null || myRoute.getLid() == -1){
            finish();
            return;
        }else{
            lRouteId = myRoute.getLid();
        }
        // Holds the begin and end times that bound the photo query, the marker query and the speed
        // chart.
        laRouteTime = new long[2];
        decimalFormat0 = new DecimalFormat("##0"); //保留0位小数
        decimalFormat1 = new DecimalFormat("##0.0");
        decimalFormat2 = new DecimalFormat("##0.00");
        decimalFormat5 = new DecimalFormat("##0.00000");

        // Units must be set before getRouteInfoAndFill, because its distance and speed text uses
        // them.
        setDistanceUnitAndSpeedUnit();
        getRouteInfoAndFill();

        /*setIntents*/
        intentLongPressRouteList = new Intent(mContext, LongPressRouteListActivity.class);
        intentLongPressRouteList.putExtra("com.obvarex.android.chinawalking.intentExtraName_action", "action_longpress_routelist");
        intentLongPressRouteList.putExtra("com.obvarex.android.chinawalking.intentExtraName_routeName", strRouteName);
        intentLongPressRouteList.putExtra("com.obvarex.android.chinawalking.intentExtraName_routeDesc", strRouteDesc);
        intentLongPressRouteList.putExtra("com.obvarex.android.chinawalking.intentExtraName_routeType", myRoute.getRouteType());
        intentSpeedChart = new Intent(mContext, SpeedAltitudeChartActivity.class);
        intentSpeedChart.putExtra("com.obvarex.android.chinawalking.intentExtraName_routeTime", laRouteTime);
        intentSpeedChart.putExtra("com.obvarex.android.chinawalking.intentExtraName_routeName", strRouteName);
        intentSpeedChart.putExtra("com.obvarex.android.chinawalking.intentExtraName_routeSpeed", fAvgSpeed);

        //initiate some requisite variables.
        isReturnedFromActivityResultOrConfigChanged = false;
        needToRefreshAfterReturned = false;

        /*Set Screen Width and height*/
        DisplayMetrics dm = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        mDensity = dm.density;
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        mapWidth = screenWidth;
        photoWidth = mapWidth;
        // Example: on a 1920 px tall screen where 50 dp is 150 px, mapHeight starts at 1770.
        // Below, it shrinks again by the thumbnail strip or the ad, and photoHeight is a further
        // 24 dp less.
        mapHeight = screenHeight - (int)GP.dpToPx(mDensity, 50); //Bottom bar: 50dp
        photoHeight =  mapHeight - (int)GP.dpToPx(mDensity, 24);
        // Thumbnails are square and two ninths of the screen width, e.g. 1080 * 2 / 9 = 240 px.
        smallPhotoWidth  = screenWidth * 2 / 9;
        smallPhotoHeight = smallPhotoWidth;
        int paddingTopBottom = (int)GP.dpToPx(mDensity, PADDING_TOPBOTTOM_GRIDVIEW * 2); //上下padding

        // Longer names and descriptions wrap at this width.
        int iRouteInfoMaxWidth = screenWidth - (int)GP.dpToPx(mDensity, 78); //运动图标和margin起来的
        ((TextView)findViewById(R.id.tvRouteDesc)).setMaxWidth(iRouteInfoMaxWidth);
        ((TextView)findViewById(R.id.tvRouteName)).setMaxWidth(iRouteInfoMaxWidth);
        Log.d("ChinaWalking","RPA2: screenwidth="+screenWidth+",photowidth="+smallPhotoWidth);

        //Banner adView
        mAdView = (AdView) findViewById(R.id.ad);
        // Ads need GP.isAdPermitable, a winning random draw and portrait orientation at creation;
        // having photos turns them off below.
        isBannerAdPermitable = GP.isAdPermitable(this) && (Math.random() < AD_POSSIBILITY_BANNER)
                && (mResources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT); //横屏时不显示广告

        /*获取所有照片, 并设置照片的经纬度*/
        getAllPhotosAndLocations();

        // When there are photos, the thumbnail strip takes the bottom space and no ad is shown.
        // Clearing isBannerAdPermitable makes onResume, onPause and onDestroy skip their ad calls.
        if(listPhotos != null && iPhotoNumber > 0) {
            hsvSmallPhoto.setVisibility(View.VISIBLE);
            isBannerAdPermitable = false;
            mAdView.setVisibility(View.GONE);  //Hide AdView
            Log.d("ChinaWalking","RPA2: No AdViews----");
            int horizontalSpacing = (int)GP.dpToPx(mDensity, 6);
            eachGridViewWidth = smallPhotoWidth + horizontalSpacing; //用于ScrollView, 这个值表示每幅照片缩小后的宽度(包括间距)

            // All thumbnails sit in one row whose width is the photo count times the cell width.
            // For example, 3 photos at 240 px with 18 px spacing give 3 * 258 = 774 px, which the
            // HorizontalScrollView scrolls once it is wider than the screen.
            int totalGridViewWidth = iPhotoNumber * (smallPhotoWidth + horizontalSpacing);
            int totalGridViewHeight = smallPhotoHeight + paddingTopBottom;
            mapHeight -= totalGridViewHeight; //不显示AdView时还有显示空间

            ViewGroup.LayoutParams lp;
            // Up to four photos are centered horizontally; with more, the row starts at the scroll
            // view's leading edge.
            if(iPhotoNumber <= 4) { //使照片居中显示
                lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
                ((LinearLayout) findViewById(R.id.llSmallPhoto)).setLayoutParams(lp);
            }
            lp = new LinearLayout.LayoutParams(totalGridViewWidth, totalGridViewHeight);
            gvPhoto.setLayoutParams(lp);
            gvPhoto.setColumnWidth(smallPhotoWidth);
            gvPhoto.setHorizontalSpacing(horizontalSpacing);
            gvPhoto.setStretchMode(GridView.NO_STRETCH);
            // One column per photo keeps the grid to a single row.
            gvPhoto.setNumColumns(iPhotoNumber); // 设置列数量=列表集合数
            gvPhoto.setSelector(new ColorDrawable(Color.GRAY));

            // Tapping a thumbnail swaps the route panel and strip for the full-size pager at that
            // photo, then shows the photo's time, share state and map position.
            gvPhoto.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Log.d("ChinaWalking","photo:"+position+" clicked---");
                    llRouteInfo.setVisibility(View.GONE);
                    hsvSmallPhoto.setVisibility(View.GONE);
                    rlPhotos.setVisibility(View.VISIBLE);
                    currentPhotoIndex = position;
                    vpPhoto.setCurrentItem(position);
                    showCurrentPhotoInfo();
                    showMarkerOfCurrentPhoto();
                }
            });

            // While the strip is dragged, the thumbnail at its left edge becomes the current
            // photo: with 258 px cells, a scrollX of 600 gives 600 / 258 = 2, the third photo. The
            // marker moves only when that index changes, and returning false lets the scroll view
            // keep scrolling.
            hsvSmallPhoto.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()){
                        case MotionEvent.ACTION_MOVE:
                            if(currentPhotoIndex != v.getScrollX() / eachGridViewWidth) {
                                currentPhotoIndex = v.getScrollX() / eachGridViewWidth;
                                showMarkerOfCurrentPhoto();
                            }
                            break;
                    }
                    return false;
                }
            });
            // Fetches the first photo at the pager's size into Picasso's cache, so the first
            // full-size page can be served from the cache.
            Picasso.get().load(new File(listPhotos.get(0).getPath())).resize(photoWidth, photoHeight)
                            .centerInside().fetch();
        }else{
            hsvSmallPhoto.setVisibility(View.GONE);
            // The banner is 50 dp tall, so the map loses that much height when it is shown.
            if(isBannerAdPermitable) {
                mAdView.setVisibility(View.VISIBLE); //Display AdView
                mAdView.setAdListener(new ToastAdListener(this)); //加载广告而已
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
                Log.d("ChinaWalking", "RPA2: AdViews---");

                mapHeight -= (int)GP.dpToPx(mDensity, 50); //显示AdView时
            }else{
                mAdView.setVisibility(View.GONE);  //Hide AdView
                Log.d("ChinaWalking", "RPA2: No AdViews--");
            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        bMapView.onResume(); //百度地图
        // Records this screen in the shared field while it is in front; onPause sets
        // ONPAUSE_ACTIVITY instead.
        MyApplication.activityOfProgressDialog = GP.ROUTEPHOTO2_ACTIVITY;
        if(isBannerAdPermitable)
            mAdView.resume(); //If the ad asks for to be viewed
        logFirebaseAnalytics("resume_view_my_track");
        Log.d("ChinaWalking","RPA2: onResume---");

        // After an activity result or a handled configuration change the overlays and adapters
        // already exist, so the redraw is skipped once and the flag is cleared. Any other resume
        // after the first keeps them too, so the map holds each marker and line once.
        if(isReturnedFromActivityResultOrConfigChanged){
            isReturnedFromActivityResultOrConfigChanged = false;
        }else if(myRouteOnMap == null) {
            drawMarkers();

            initMyRoute();
            drawMyRoute();

            // Both adapters get the same list, so pager pages and grid cells share indexes.
            if(listPhotos != null || iPhotoNumber > 0) {
                //把PhotoBean的list传进来
                ViewPagerAdapter mAdapter = new ViewPagerAdapter(listPhotos);
                vpPhoto.setAdapter(mAdapter);
                GridViewAdapter mGridViewAdapter = new GridViewAdapter(listPhotos);
                gvPhoto.setAdapter(mGridViewAdapter);
                // -1 means no photo is chosen yet; showMarkerOfCurrentPhoto and the share checkbox
                // do nothing until a photo is picked by tap, swipe or strip drag.
                currentPhotoIndex = -1;
            }
        }
    }

    @Override
    public void onPause() {
        // These ad calls are paired with onResume and onDestroy under the same flag, which is set
        // only in onCreate.
        if(isBannerAdPermitable)
            mAdView.pause();
        super.onPause();
        bMapView.onPause(); //百度地图

        MyApplication.activityOfProgressDialog = GP.ONPAUSE_ACTIVITY;

        Log.d("ChinaWalking", "RoutePhoto2:onPause---");
    }

    @Override
    public void onDestroy() {
        if(isBannerAdPermitable)
            mAdView.destroy();
        super.onDestroy();
        bMapView.onDestroy(); //百度地图
        Log.d("ChinaWalking","RoutePhoto2: onDestroy---");
        // Pending MSG_DRAW_ROUTE_ARROWS and MSG_GET_ZOOM_LEVEL messages are dropped so they cannot
        // touch the map after it is destroyed.
        mHandler.removeCallbacksAndMessages(null); //the delayed drawing steps
        vpPhoto.removeOnPageChangeListener(pagechangeListener);

        if(myDB != null){
            myDB.close();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("ChinaWalking", "RoutePhoto2:onActivityResult---");

        MyApplication.activityOfProgressDialog = GP.ROUTEPHOTO2_ACTIVITY; //但并不会减少对progress dialog的拦截
        // Every menu action that opens LongPressRouteListActivity uses this request code, and the
        // result code tells which action was confirmed. The flag is set first so the following
        // onResume skips its drawing pass; each case below redraws or finishes on its own.
        if (requestCode == GP.requestCode_longpressRoutelist){
            isReturnedFromActivityResultOrConfigChanged = true;
            switch(resultCode)   {
                // Delete removes the route from the local database, then closes this screen and
                // asks the route list to reload.
                case GP.resultCode_confirm_delete:
                    //delete track in local database
                    myDB.deleteRoute(lRouteId);

                    MyToast.show(mContext, getString(R.string.routeDeleted) + strRouteName, Toast.LENGTH_SHORT);
                    Log.d("ChinaWalking","route name:" + strRouteName + " is deleted!");
                    setResult(GP.resultCode_refresh_route_list);
                    finish();
                    break;
                // The edit screen returns the name, description, type, and begin and end time
                // extras.
                case GP.resultCode_confirm_save:
                    Bundle editedInfo = data.getExtras();
                    String strNewName = editedInfo.getString("com.obvarex.android.chinawalking.intentExtraName_routeName");
                    String strNewDesc = editedInfo.getString("com.obvarex.android.chinawalking.intentExtraName_routeDesc");
                    int iNewType = editedInfo.getInt("com.obvarex.android.chinawalking.intentExtraName_routeType");
                    long lStart = editedInfo.getLong("com.obvarex.android.chinawalking.intentExtraName_routeBegin");
                    long lEnd = editedInfo.getLong("com.obvarex.android.chinawalking.intentExtraName_routeEnd");
                    // An empty new name leaves the stored route unchanged and only shows a hint.
                    if("".equals(strNewName)) { //导致strrouteName不变, 以防为null
                        com.obvarex.android.chinarouteslibrary.MyToast.show(mContext, R.string.giveRouteNameHint);
                        Log.d("ChinaWalking", "route name is empty, No need to rename.");
                    } else {
                        // The route's current speed threshold is passed along because
                        // editRouteInfo writes it together with the other fields.
                        int iSpeedThreshold = MyApplication.currentMyRoute.getSpeedThreshold();
                        myDB.editRouteInfo(lRouteId, strNewName, strNewDesc, iNewType, lStart, lEnd, iSpeedThreshold);
                        // An existing drawn route is cleared and reused; if none has been drawn
                        // yet, one is created. drawMyRoute then redraws it from the database.
                        if (myRouteOnMap != null) {
                            myRouteOnMap.clearAll();
                        } else {
                            initMyRoute();
                        }
                        drawMyRoute();

                        needToRefreshAfterReturned = true;
                        long routeSrid = myRoute.getSrid();
                        // Only routes whose shared id is above 1000 are renamed on the server.
                        if(routeSrid > 1000){
                            networkService.renameSharedRoute(routeSrid, GP.getAndroidId(mContext), strNewName, strNewDesc, iNewType);
                        }

                        // The route is reloaded from the database so the shared route object and
                        // the text fields show the saved values.
                        MyApplication.currentMyRoute = myDB.getMyRouteById(lRouteId); //更新currentRoute对象
                        myRoute = MyApplication.currentMyRoute;
                        getRouteInfoAndFill(); //load the renamed route information. (new name, new description.)
                        intentLongPressRouteList.putExtra("com.obvarex.android.chinawalking.intentExtraName_routeName", strRouteName);
                        intentSpeedChart.putExtra("com.obvarex.android.chinawalking.intentExtraName_routeName", strRouteName);
                    }
                    break;
                // Export calls the writer for the chosen format on the phone, or hands myDB and a
                // file suffix to the Drive writer. That suffix stays "gpx" unless the type is KML
                // or KMZ.
                case GP.resultCode_export:
                    String exportType = data.getExtras().getString("com.obvarex.android.chinawalking.exportType");
                    String exportTo = data.getExtras().getString("com.obvarex.android.chinawalking.exportTo");
                    Log.d("ChinaWalking", "export type:"+exportType+", to:"+exportTo);
                    if(exportTo.equals("PHONE")) {
                        if ("GPX".equals(exportType)) {
                            logFirebaseAnalytics("ExportGpxToLocal");
                            GpxOutput.write(mContext, myDB);
                            MyToast.show(mActivity, GpxOutput.getPath(), Toast.LENGTH_SHORT);
                        } else if ("KML".equals(exportType)) {
                            logFirebaseAnalytics("ExportKmlToLocal");
                            KmlWriter kmlWriter = new KmlWriter(mContext, myDB);
                            kmlWriter.write();
                            kmlWriter.closeWriter();
                            MyToast.show(mActivity, kmlWriter.getPath(), Toast.LENGTH_SHORT);
                        }else if("KMZ".equals(exportType)){
                            logFirebaseAnalytics("ExportKmzToLocal");
                            KmzWriter kmzWriter = new KmzWriter(mActivity, myDB);
                            kmzWriter.write();
                        }
                    }else if(exportTo.equals("GOOGLEDRIVE")){
                        String suffix = "gpx";
                        if ("KML".equals(exportType)) {
                            suffix = "kml";
                            logFirebaseAnalytics("ExportKmlToDrive");
                        }else if("KMZ".equals(exportType)){
                            suffix = "kmz";
                            logFirebaseAnalytics("ExportKmzToDrive");
                        }
                        WriteToGoogleDrive2 writeToGoogleDrive = new WriteToGoogleDrive2(mActivity, myDB, suffix);
                        writeToGoogleDrive.connectAndWrite();
                    }
                    break;
                case GP.resultCode_adjust://Settings such as speed threshold , arrow frequency.
                    Bundle adjustedInfo = data.getExtras();
                    int iSpeedThreshold = adjustedInfo.getInt("com.obvarex.android.chinawalking.speedThreshold");
                    int iFrequencyIndex = adjustedInfo.getInt("com.obvarex.android.chinawalking.arrowFrequency");
                    // The result carries an index into the arrow_display_frequency2_arrays
                    // resource; the value at that index is the frequency stored on the route.
                    int iArrowFrequency = getResources().getIntArray(R.array.arrow_display_frequency2_arrays)[iFrequencyIndex];
                    Log.d("ChinaWalking", "speed threshold:"+iSpeedThreshold+", frequency:"+iArrowFrequency);

                    // The new settings go to both the shared route object and the database before
                    // the redraw below.
                    MyApplication.currentMyRoute.setArrowFrequency(iArrowFrequency);
                    MyApplication.currentMyRoute.setSpeedThreshold(iSpeedThreshold); //不能drawRouteAndArrows()这样不会同步路线

                    myDB.editRoute(lRouteId, iArrowFrequency, iSpeedThreshold);

                    //通知刷新
                    needToRefreshAfterReturned = true;
                    if(myRouteOnMap != null){
                        myRouteOnMap.clearAll();
                    }else{
                        initMyRoute();
                    }
                    drawMyRoute();
                    break;

            }
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) { //当屏幕切换时被调用不用调用onResume()
        Log.d("ChinaWalking", "RoutePhoto2: :onConfigurationChanged---");
        // The activity is not recreated when this is called, so the map and adapters survive; the
        // flag makes the next onResume skip its drawing pass.
        super.onConfigurationChanged(newConfig);
        isReturnedFromActivityResultOrConfigChanged = true; //不刷新经纬点和标志位 (less resources is occupied)
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_route_photo2, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        boolean ret = true;
        // Edit, export, adjust and delete reuse one intent and one request code and differ only in
        // the action_type extra; their outcome comes back in onActivityResult.
        switch(id){
            case R.id.miEdit:
                intentLongPressRouteList.putExtra("com.obvarex.android.chinawalking.intentExtraName_action_type", "edit");
                startActivityForResult(intentLongPressRouteList, GP.requestCode_longpressRoutelist);
                break;
            case R.id.miExport:
                intentLongPressRouteList.putExtra("com.obvarex.android.chinawalking.intentExtraName_action_type", "export");
                startActivityForResult(intentLongPressRouteList, GP.requestCode_longpressRoutelist);
                break;
            case R.id.miAdjust:
                intentLongPressRouteList.putExtra("com.obvarex.android.chinawalking.intentExtraName_action_type", "adjust");
                startActivityForResult(intentLongPressRouteList, GP.requestCode_longpressRoutelist);
                break;
            case R.id.miDelete:
                intentLongPressRouteList.putExtra("com.obvarex.android.chinawalking.intentExtraName_action_type", "delete");
                startActivityForResult(intentLongPressRouteList, GP.requestCode_longpressRoutelist);
                break;
            case R.id.miFollow:
                // The followed-track type is set in the shared field before MainActivity3 opens.
                MyApplication.followedTrackType = TypesOfFollowedTrack.LOCAL;
                startActivity(new Intent(mActivity, MainActivity3.class));
                break;
            case R.id.miSpeedChart:
                startActivity(intentSpeedChart);
                break;
            case R.id.miShare:
                // Sharing passes the route's shared id and its name.
                Intent intentSharing = new Intent(mActivity, RouteShareActivity.class);
                intentSharing.putExtra("com.obvarex.android.chinawalking.routeSrid", myRoute.getSrid());
                intentSharing.putExtra("com.obvarex.android.chinawalking.intentExtraName_routeName", myRoute.getRouteName());
                startActivity(intentSharing);
                break;
            case android.R.id.home:
                // Home reports the same result as the back key.
                if(needToRefreshAfterReturned){
                    setResult(GP.resultCode_refresh_route_list);
                }else {
                    setResult(GP.resultCode_back);
                }
                finish();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    /**
     * Logs an analytics event named by the caller, with the device's Android id and the current
     * time in milliseconds.
     */
    private void logFirebaseAnalytics(String itemName){
        Bundle bundle = new Bundle();
        bundle.putString("aid", GP.getAndroidId(mContext));
        bundle.putLong("time", System.currentTimeMillis());
        mFirebaseAnalytics.logEvent(itemName, bundle);
    }

    /**
     * Created in onCreate, attached to the pager there, and removed from it in onDestroy.
     */
    private ViewPager.OnPageChangeListener pagechangeListener = null;

    /**
     * Keeps a thumbnail cell's image view in the cell's tag, so recycled cells skip findViewById.
     */
    class ViewTag {
        ImageView ivSmallPhoto;
    }

    /**
     * Feeds the single-row thumbnail grid; items are PhotoBeans, and each item id is its position.
     */
    public class GridViewAdapter extends BaseAdapter {
        ArrayList<PhotoBean> listPhoto;   //数据集合
        public GridViewAdapter(ArrayList<PhotoBean> listPhoto) {
            this.listPhoto = listPhoto;
        }

        @Override
        public int getCount() {
            return listPhoto.size();
        }

        @Override
        public Object getItem(int position) {
            return listPhoto.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewTag viewTag;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.small_photo_wall_layout, null);
                viewTag = new ViewTag();
                viewTag.ivSmallPhoto = (ImageView) convertView.findViewById(R.id.ivSmallPhoto);
                convertView.setTag(viewTag); //存放
            } else {
                viewTag = (ViewTag) convertView.getTag(); //重复获得, 而不是重复利用
            }

            // Loads from the activity's listPhotos, the same list given to this adapter in
            // onResume, cropped to the square thumbnail size. Picasso cancels any earlier request
            // on a recycled image view.
            Picasso.get().load(new File(listPhotos.get(position).getPath())).resize(smallPhotoWidth, smallPhotoHeight).centerCrop().into(viewTag.ivSmallPhoto);
            return convertView;
        }

    }

    /**
     * Supplies one zoomable full-size photo page per entry of listPhotos, in list order.
     */
    class ViewPagerAdapter  extends PagerAdapter {

        private ArrayList<PhotoBean> listPhotos;
        public ViewPagerAdapter(ArrayList<PhotoBean> listPhotos){
            this.listPhotos = listPhotos;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            //container:这个是viewpager， 把滑动的页卡添加到容器中
            View view = LayoutInflater.from(mContext).inflate(R.layout.zoom_image_layout, null);
            ZoomImageView zoomImageView = (ZoomImageView) view.findViewById(R.id.zoom_image_view);
            // Fits the photo inside the pager size without cropping, at the same size as the fetch
            // in onCreate.
            Picasso.get().load(new File(listPhotos.get(position).getPath())).resize(photoWidth, photoHeight).centerInside().into(zoomImageView);
            container.addView(view);
            // The page view itself serves as the key; isViewFromObject compares it by identity and
            // destroyItem removes it.
            return view;
        }

        @Override
        public int getCount() {
            return listPhotos.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1; //key是否关联了此页
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            //container：这个是ViewPager
            View view = (View)object;
            container.removeView(view);
        }

    }


    /**
     * Copies the route's times, name, description and statistics into fields and fills the info
     * panel; runs at creation and again after a rename.
     */
    private void getRouteInfoAndFill(){
        /*get route information*/
        laRouteTime[0] = myRoute.getBeginTime();
        laRouteTime[1] = myRoute.getEndTime();
        strRouteName = myRoute.getRouteName();
        strRouteDesc = myRoute.getRouteDesc();
        fAvgSpeed = myRoute.getAverageSpeed();
        fMaxSpeed = myRoute.getMaxSpeed();
        fDistance = myRoute.getDistance();
        lDuration = myRoute.getDuration();
        // If the stored average is above a positive maximum, the two are swapped: average 20 with
        // maximum 15 shows as 15 and 20. A maximum of 0 leaves both as stored.
        if(fAvgSpeed > fMaxSpeed && fMaxSpeed > 0){
            float tempSpeed = fAvgSpeed;
            fAvgSpeed = fMaxSpeed;
            fMaxSpeed = tempSpeed;
        }

        setDistanceAndSpeed();

        // A blank or whitespace-only name or description hides its view instead of showing empty
        // text; one with text shows it again after an edit.
        if (strRouteName !=  null && !"".equals(strRouteName.trim())) {
            ((TextView) findViewById(R.id.tvRouteName)).setText(strRouteName);
            findViewById(R.id.tvRouteName).setVisibility(View.VISIBLE);
        }else {
            findViewById(R.id.tvRouteName).setVisibility(View.GONE);
        }
        if (strRouteDesc != null && !"".equals(strRouteDesc.trim())) {
            ((TextView) findViewById(R.id.tvRouteDesc)).setText(strRouteDesc);
            findViewById(R.id.tvRouteDesc).setVisibility(View.VISIBLE);
        }else {
            findViewById(R.id.tvRouteDesc).setVisibility(View.GONE);
        }
    }

    /**
     * Creates the map route with the user's line color and width preferences; a width preference
     * that is not an integer leaves the default of 12.
     */
    private void initMyRoute(){
        /*Initiate MyRoute object*/
        myRouteOnMap = new Route(bMap);
        myRouteOnMap.setSpeedUnit(fDistanceUnitRatio, strSpeedUnitValue, strSpeedUnit);

        int iHistoricalRouteColor = GP.getPref(this, "pref_route_line_color",  GP.DEFAULT_HISTORICAL_ROUTE_COLOR);
        int iRouteLineWidth = 12;
        String sRouteLineWidth = GP.getSharedPref(this, "pref_route_line_width", "12");
        try{
            iRouteLineWidth = Integer.valueOf(sRouteLineWidth);
            Log.d("ChinaWalking","RPA2:RouteLineWidth:"+ iRouteLineWidth);
        }catch(NumberFormatException e){
            Log.e("ChinaWalking", "", e);
        }
        myRouteOnMap.readyForNewDrawing(iHistoricalRouteColor,  iRouteLineWidth);
    }

    /**
     * Loads the route's points, schedules the line and arrows to be drawn 600 ms later, then shows
     * altitude, distance and speed.
     */
    private void drawMyRoute(){
        myRouteOnMap.setPoints(myDB.getLatLngsById(lRouteId));

        mHandler.sendEmptyMessageDelayed(GP.MSG_DRAW_ROUTE_ARROWS, 600); //先显示地图, 再显示markers时 马上remove 某几个线路时, 会出现marker没被完全删除的现象.

	/*Get Altitude info*/
        showAltitudeInfo();
	        /*Get Speed and Distance info from Route object*/
        fDistance = MyApplication.currentMyRoute.getDistance();// in meter
        fMaxSpeed = MyApplication.currentMyRoute.getMaxSpeed();
        fAvgSpeed = MyApplication.currentMyRoute.getAverageSpeed();
        // These statistics come from the shared route object and override what getRouteInfoAndFill
        // read; the text is rewritten only when the distance is positive.
        if(fDistance > 0f){
            setDistanceAndSpeed();
        }

        // The first onResume draws through here, so back and home report
        // resultCode_refresh_route_list once the route has been drawn.
        needToRefreshAfterReturned = true;
    }

    /**
     * Handles MSG_DRAW_ROUTE_ARROWS. A route with no points only shows a toast; otherwise
     * drawWithBounds gets the map size left after the strip or ad in onCreate. The zoom is read
     * 800 ms later, and arrows are loaded and drawn in both cases.
     */
    private void drawRouteAndArrows(){
        if(myRouteOnMap.getPointsSize() < 1){
            MyToast.show(mContext, R.string.noPointsInRoute, Toast.LENGTH_SHORT);
        }else{
            myRouteOnMap.drawWithBounds(mapWidth, mapHeight);
        }

        //Then move to full screen position
        mHandler.sendEmptyMessageDelayed(GP.MSG_GET_ZOOM_LEVEL, 800);

        myRouteOnMap.setArrows(myDB.getArrowsById(lRouteId));
        myRouteOnMap.drawArrows(isLatitudeLongitudeAllowed);
    }

    private int getMarkerDrawableId(){
        // Cycles through GP.MarkerIcons: with five icons, markers 0 to 4 get icons 0 to 4, and the
        // sixth marker gets icon 0 again.
        return GP.MarkerIcons[iMarkerIndex++ % GP.MarkerIcons.length]; //Rotate icon id.
    }

    /**
     * Adds one map marker for each saved marker fetched for the route's begin and end times. Each
     * carries a Bundle with its make time, id and type "marker", which the marker click listener
     * and buildInfoWindow read.
     */
    private void drawMarkers(){
        ArrayList<MarkerBean> listMarker = myDB.getMarkersOfMyRoute(laRouteTime[0], laRouteTime[1]);
        Log.d("ChinaWalking", "Marker count:" + listMarker.size());
        for(MarkerBean bean : listMarker){
            double lat = bean.getLatitude();
            double lng = bean.getLongitude();
            String strDesc = bean.getTitle();
            bean.getColor();
            Marker marker = (Marker) bMap.addOverlay(new MarkerOptions()
                    .position(new LatLng(lat, lng))
                    .icon(BitmapDescriptorFactory.fromResource(getMarkerDrawableId()))
                    .title(strDesc));
            Bundle bundle = new Bundle();
            bundle.putLong("bundle_overlay_maketime", bean.getMakeTime());
            bundle.putLong("bundle_overlay_id", bean.getMid());
            bundle.putString("bundle_marker_type", "marker");
            marker.setExtraInfo(bundle);
        }
    }

    /**
     * Reads the altitude totals kept in MyApplication rather than fields of myRoute; the label is
     * hidden when the initial altitude holds GP.VALUE_FOR_NO_VALUE.
     */
    private void showAltitudeInfo(){
        if(MyApplication.initialAltitude == GP.VALUE_FOR_NO_VALUE){ //没有海拔信息
            findViewById(R.id.tvRouteAltitude).setVisibility(View.GONE);
        }else{
            ((TextView)findViewById(R.id.tvRouteAltitude)).setText(getString(R.string.track_altitutde_info,
                    getAltitudeString(MyApplication.upAltitude),
                    getAltitudeString(MyApplication.downAltitude),
                    getAltitudeString(MyApplication.maxAltitude),
                    getAltitudeString(MyApplication.minAltitude)));
        }
    }

    /**
     * Queries photos taken between the route's begin and end times through the content resolver,
     * reads each one's shared flag by path, then has the database give each photo a position
     * within the same span. A null result leaves iPhotoNumber at 0, and an empty list builds no
     * flag array.
     */
    private void getAllPhotosAndLocations(){
        //找到轨迹时间内的所有照片.
        long startTime = laRouteTime[0];
        long endTime = laRouteTime[1];

        listPhotos = GP.getPhotoes(mContentResolver, startTime, endTime);
        if(listPhotos != null){
            iPhotoNumber = listPhotos.size();
            if(iPhotoNumber >= 1){ //加载所有照片的 标识, 照片个数, 经纬度
                photoSharedArray = new boolean[iPhotoNumber];
                for(int i = 0; i < iPhotoNumber; i++){ //得到是否照片被分享了
                    PhotoBean thisPhoto = listPhotos.get(i);
                    String path = thisPhoto.getPath();
                    photoSharedArray[i] = myDB.isPhotoShared(path);
                }
                myDB.setPositionToPhotos(startTime, endTime, listPhotos);
            }
        }
    }

    /**
     * Does nothing for index -1 or an index past the end. Otherwise it stores the photo's position
     * and time, places the single photo marker there (creating it the first time), and pans the
     * map to it without changing the zoom.
     */
    private void showMarkerOfCurrentPhoto(){
        if(currentPhotoIndex >= 0 && currentPhotoIndex < listPhotos.size()) {
            photo = listPhotos.get(currentPhotoIndex);
            photoLat = photo.getLatitude();
            photoLng = photo.getLongitude();
            photoTime = photo.getTakeTime();

            LatLng latlng = new LatLng(photoLat, photoLng);
            if (photoMarker == null) {
                if (bMap != null) {
                    photoMarker = (Marker) bMap.addOverlay(new MarkerOptions()
                            .position(latlng)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_markj)));
                }
            } else {
                photoMarker.setPosition(latlng);
            }
            if (bMap != null) {
                bMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(latlng));
            }
        }
    }

    /**
     * Shows the current photo's capture time, prefixed with its place among shared photos when it
     * is shared, and sets the checkbox. The share state comes from the database rather than
     * photoSharedArray, and this setChecked does not count as a press, so onCheckedChanged ignores
     * it.
     */
    private void showCurrentPhotoInfo(){
        PhotoBean photo = listPhotos.get(currentPhotoIndex);
        currentPhotoPath = photo.getPath();
        currentPhotoTimeTaken = photo.getTakeTime();
        boolean isShared = myDB.isPhotoShared(currentPhotoPath);
        tvPhotoTime.setText(new StringBuilder(30)
                .append(isShared ? getStringOfSharedPhotoIndex(currentPhotoIndex) : "")
                .append(GP.long2Date(currentPhotoTimeTaken, 16)).toString()
        );

        CheckBox cbxShare = (CheckBox) findViewById(R.id.cbxShare);
        cbxShare.setChecked(isShared);
    }

    /**
     * Returns "k/n    ", where n is the number of shared photos and k is the number shared up to
     * and including photoIndex. Flags true, false, true, true with index 2 give "2/3    ". Returns
     * an empty string when no photo at or before the index is shared.
     */
    private String getStringOfSharedPhotoIndex(int photoIndex){
        String ret = "";
        if(photoSharedArray != null & photoSharedArray.length > 0){
            int index = 0;  //当前index之前的包含当前index
            int total = 0;
            for(int i = 0; i < photoSharedArray.length; i++){
                if(i <= photoIndex){
                    index += photoSharedArray[i] ? 1: 0;  //要注意true转int
                }
                total += photoSharedArray[i] ? 1: 0;
            }
            if(index > 0 && total > 0) {
                ret = "" + index + '/' + total + "    ";
            }
        }
        return ret;
    }
    @Override
    public void onClick(View v) {
        // The switch button returns from the photo pager to the route panel and thumbnail strip.
        if (v.getId() == R.id.btnSwitch) {
            rlPhotos.setVisibility(View.GONE);
            llRouteInfo.setVisibility(View.VISIBLE);
            hsvSmallPhoto.setVisibility(View.VISIBLE);
        } else if (v.getId() == R.id.ibSatellite) {
            // Toggles between the normal and satellite map types; any other map type is left
            // unchanged.
            if (bMap != null) {
                if (bMap.getMapType() == BaiduMap.MAP_TYPE_NORMAL) {
                    bMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
                } else if (bMap.getMapType() == BaiduMap.MAP_TYPE_SATELLITE) {
                    bMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
                }
            }
        } else if (v.getId() == R.id.ibZoom) {
            if (bMap != null) {
                // Alternates between a wide view at ZOOM_LEVEL_LARGE_SCOPE and the recorded route
                // view, both centered on the recorded route center. The first tap (count 1) zooms
                // out to 6, and the second tap (count 2) returns to fZoomLevelOfRouteFullScreen.
                LatLng centerPoint = latlngOfRouteFullScreen == null? bMap.getMapStatus().target : latlngOfRouteFullScreen;
                float scale = (++iClickZoomCount) % 2 == 0 ? fZoomLevelOfRouteFullScreen : ZOOM_LEVEL_LARGE_SCOPE; // 在全屏轨迹和大范围之间切换
                bMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(centerPoint, scale));
            }
        } else if (v.getId() == R.id.llRouteInfo) {
            Log.d("ChinaWalking", "RouteInfo clicked---");
            // Visible speed text means the panel is expanded, so a tap hides all four labels.
            // Otherwise speed and altitude are shown again, and name and description are shown
            // only when not blank.
            if (tvRouteSpeed.getVisibility() == View.VISIBLE) { //隐藏所有信息
                tvRouteSpeed.setVisibility(View.GONE);
                tvRouteAltitude.setVisibility(View.GONE);
                tvRouteName.setVisibility(View.GONE);
                tvRouteDesc.setVisibility(View.GONE);
            }else { //显示
                tvRouteSpeed.setVisibility(View.VISIBLE);
                tvRouteAltitude.setVisibility(View.VISIBLE);
                tvRouteName.setVisibility(strRouteName == null || "".equals(strRouteName.trim()) ? View.GONE : View.VISIBLE); //隐藏空名字
                tvRouteDesc.setVisibility(strRouteDesc == null || "".equals(strRouteDesc.trim()) ? View.GONE : View.VISIBLE); //隐藏空描述
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView,  boolean isChecked) {
        // isPressed is true only for a user tap, so the programmatic setChecked in
        // showCurrentPhotoInfo does not write back to the database.
        if(buttonView.isPressed()) {
            switch (buttonView.getId()) {
                case R.id.cbxShare:
                    if(currentPhotoIndex >= 0 && currentPhotoIndex < listPhotos.size()) {
                        // The in-memory flag is updated before the label is built, so the shared
                        // count includes this change; the state is then saved by photo path.
                        photoSharedArray[currentPhotoIndex] = isChecked;
                        tvPhotoTime.setText(
                                new StringBuilder(30)
                                        .append(isChecked ? getStringOfSharedPhotoIndex(currentPhotoIndex) : "")
                                        .append(GP.long2Date(currentPhotoTimeTaken, 16))
                                        .toString()
                        );
                        /*在数据库中更改该照片的分享状态*/
                        myDB.setPhotoShared(currentPhotoPath, isChecked);
                    }
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Sends the same result as the home item before the activity closes.
        if(needToRefreshAfterReturned){
            setResult(GP.resultCode_refresh_route_list);
        }else{
            setResult(GP.resultCode_back);
        }
        super.onBackPressed();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Maps the distance preference "1", "2" or "3" to km, miles or nautical miles, with any other
     * value falling back to km; "2" and "3" also switch the altitude ratio to feet. Speed "2"
     * means pace in minutes per unit, and any other value means units per hour.
     */
    private void setDistanceUnitAndSpeedUnit(){
        /*Set the distance unit*/
        strDistanceUnitValue = GP.getSharedPref(this,"pref_distance_unit", "1");
        strSpeedUnitValue = GP.getSharedPref(this, "pref_speed_unit", "1");
        bYardsAndMiles = GP.getSharedPref(this, "pref_yards_and_miles", false);
        Log.d("ChinaWalking", "RLA:DistanceUnitValue="+strDistanceUnitValue+", SpeedUnitValue="+strSpeedUnitValue);
        fDistanceUnitRatio = 1f;//km
        fAltitudeUnitRatio = 1f;//m
        strDistanceUnit = "km";
        if("2".equals(strDistanceUnitValue)) {
            fDistanceUnitRatio = GP.ratioKM2MILE;//mile
            fAltitudeUnitRatio = GP.ratioM2FT;//ft
            strDistanceUnit = "mi";
        }else if("3".equals(strDistanceUnitValue)){
            fDistanceUnitRatio = GP.ratioKM2NM;//nautical mile
            fAltitudeUnitRatio = GP.ratioM2FT;//ft
            strDistanceUnit = "nm";
        }
        // Example: distance "2" gives "min/mi" for speed "2" and "mi/h" for any other speed value.
        if("2".equals(strSpeedUnitValue)){//min/mile or min/km or min/nm
            strSpeedUnit = "min/km";
            if("2".equals(strDistanceUnitValue)){
                strSpeedUnit = "min/mi";
            }else if("3".equals(strDistanceUnitValue)){
                strSpeedUnit = "min/nm";
            }
        }else{ //km/h or mile/h or knot
            strSpeedUnit = "km/h";
            if("2".equals(strDistanceUnitValue)){
                strSpeedUnit = "mi/h";
            }else if("3".equals(strDistanceUnitValue)){
                strSpeedUnit = "knot";
            }
        }

        strYesterday = "昨天";
    }

    /**
     * Writes the start time, distance and duration on one line, and the average and maximum speeds
     * on the speed label.
     */
    private void setDistanceAndSpeed(){
        ((TextView)findViewById(R.id.tvRouteTime)).setText(GP.long2Date(laRouteTime[0], 19)
                + "   " + getDetailedDistanceString(fDistance) + "   " + GP.changeTimeToHHMMSS(lDuration));
        ((TextView)findViewById(R.id.tvRouteSpeed)).setText(
                getString(R.string.route_speed_info, getSpeedString(fAvgSpeed), getSpeedString(fMaxSpeed)));
    }

    /**
     * Shorter distances get more decimals: in km mode, 850 gives "850m", 4321 gives "4.32km" and
     * 12345 gives "12.3km". Mile and nautical modes drop from two decimals to one at 10 units
     * (16093.4 m and 18520 m), and with yards on, less than a mile shows whole yards. Any other
     * unit value returns an empty string.
     */
    private String getDetailedDistanceString(float dis){//dis in meters
        if("1".equals(strDistanceUnitValue)){
            return (dis<1000) ? (decimalFormat0.format(dis)+"m") : ((dis<10000)?(decimalFormat2.format(dis/1000))+"km" : (decimalFormat1.format(dis/1000))+"km");
        }else if("2".equals(strDistanceUnitValue)){
            if(bYardsAndMiles) //码和英里
                return (dis<1609.34f) ? (decimalFormat0.format(dis*GP.ratioM2YD)+"yds") : ((dis<16093.4f)?(decimalFormat2.format(dis/1000f * GP.ratioKM2MILE))+"mi" : (decimalFormat1.format(dis/1000f * GP.ratioKM2MILE))+"mi");
            else //英里
                return (dis<16093.4f) ? (decimalFormat2.format(dis/1000f * GP.ratioKM2MILE))+"mi" : (decimalFormat1.format(dis/1000f * GP.ratioKM2MILE))+"mi";
        }else if("3".equals(strDistanceUnitValue)){
            return (dis<18520f) ? (decimalFormat2.format(dis/1000f * GP.ratioKM2NM))+"nm" : (decimalFormat1.format(dis/1000f * GP.ratioKM2NM))+"nm";
        }
        return "";
    }

    /**
     * Pace mode returns 60 / (ratio * speed) minutes per unit, so 12 km/h in km gives 60 / 12 =
     * "5.0min/km"; speeds under 0.0001 return an empty string instead of dividing by almost zero.
     * Otherwise the result is speed times the ratio, e.g. "12.0km/h".
     */
    protected String getSpeedString(float speed){// speed is in km/h. always >=0.
        String strSpeed;
        if("2".equals(strSpeedUnitValue)){//min/mile or min/km or min/nm
            if(speed<0.0001f){
                strSpeed = ""; //完全可以只显示速度和距离，不显示时间!
            }else{
                strSpeed = decimalFormat1.format(60f / (fDistanceUnitRatio * speed)) + (strSpeedUnit);
            }
        }else{//km/h
            strSpeed = decimalFormat1.format(fDistanceUnitRatio*speed)+strSpeedUnit; //>=0
        }
        return strSpeed;
    }

    /**
     * Only distance unit "2" converts to feet; every other value, "3" included, prints whole
     * metres. Negative altitudes keep their sign.
     */
    protected String getAltitudeString(float altitude){// altitude is in m.
        String strAltitude;
        if("2".equals(strDistanceUnitValue)){
            strAltitude = decimalFormat0.format(fAltitudeUnitRatio * altitude) + "ft"; //可能是负的
        }else{
            strAltitude = decimalFormat0.format(altitude) + 'm';
        }
        return strAltitude;
    }

    /**
     * Builds the info window for a tapped marker: a blank title is hidden, and a missing message
     * falls back to the make time with a "yesterday" label. Height is 2 * 8 dp + 2 * text size +
     * 20, less text size + 10 without a title; 24 px padding and 42 px text give 48 + 104 = 152,
     * or 100.
     */
    private void buildInfoWindow(Marker marker){
        String title = marker.getTitle();
        Bundle bundle = marker.getExtraInfo();
        String msg_type = bundle.getString("bundle_marker_type");
        String msg = bundle.getString("bundle_marker_message");
        long makeTime = bundle.getLong("bundle_overlay_maketime");

        LinearLayout ll = (LinearLayout) mInflater.inflate(R.layout.infowindow, null);
        TextView tvMarkerTitle = (TextView)ll.findViewById(R.id.tvMarkerTitle);
        TextView tvMarkerMessage = (TextView)ll.findViewById(R.id.tvMarkerMessage);
        int iTextViewTextSize = getResources().getDimensionPixelSize(R.dimen.routeinfo_text_size);
        int iViewHeight = (int)GP.dpToPx(mDensity, 8)*2 + (iTextViewTextSize*2+20);

        if(title == null || title.trim().equals("")){
            tvMarkerTitle.setVisibility(View.GONE);
            iViewHeight -= (iTextViewTextSize+10);
        }else{
            tvMarkerTitle.setText(title);
        }

        if(   msg == null || msg.trim().equals("")){
            tvMarkerMessage.setText(GP.long2Date(makeTime, 16, true, getString(R.string.yesterday)));
        }else{
            tvMarkerMessage.setText(msg);
        }

        // The marker position is converted to screen coordinates and back, and the window is
        // anchored at the resulting map point.
        Point p = bMap.getProjection().toScreenLocation(marker.getPosition());
        LatLng llInfo =bMap. getProjection().fromScreenLocation(p);

        InfoWindow infoWindow = new InfoWindow(ll, llInfo, iViewHeight);
        // The map tap listener uses this reference to hide the window shown here.
        onlyOneInfoWindow = infoWindow;
        bMap.showInfoWindow(infoWindow);
    }

}
