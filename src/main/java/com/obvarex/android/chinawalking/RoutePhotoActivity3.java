/*
 * Shows one shared route from MyApplication.currentSharedRoute. It draws the route and its markers
 * on a Baidu map, shows the route's photos in a thumbnail strip and a full-screen pager, and keeps
 * a map marker on the photo being viewed. Points, markers and photos are read from
 * MyDatabaseAdapter. If fewer than four characters of points are stored, NetworkService downloads
 * the details, and its reply comes back through mHandler. A worker thread then unpacks the reply,
 * writes it to the database and posts a redraw. A star toggle is saved locally at once and sent to
 * the server in onPause. The lifecycle methods drop pending handler messages.
 */
package com.obvarex.android.chinawalking;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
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
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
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
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.obvarex.android.chinarouteslibrary.bean.LatLngBean;
import com.obvarex.android.chinarouteslibrary.bean.MarkerBean;
import com.obvarex.android.chinarouteslibrary.bean.PhotoBean;
import com.obvarex.android.chinarouteslibrary.bean.ResponseBean;
import com.obvarex.android.chinarouteslibrary.bean.SharedRouteBean;
import com.obvarex.android.chinarouteslibrary.util.StringZipUtil;
import com.obvarex.android.chinawalking.record.MainActivity3;
import com.obvarex.android.chinawalking.record.TypesOfFollowedTrack;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements View.OnClickListener so that the satellite, zoom, switch, star and review views, all
 * wired in onCreate, share the single onClick switch.
 */
public class RoutePhotoActivity3 extends AppCompatActivity implements View.OnClickListener {
    private final int REQUEST_GOOGLEPLAY_ERROR=11;
    private final int PADDING_TOPBOTTOM_GRIDVIEW=6;
    /**
     * Chance that a banner is allowed. Math.random()<0.95 passes on about 95 of 100 launches, and
     * only when GP.isAdPermitable also agrees and the screen is in portrait.
     */
    private final float AD_POSSIBILITY_BANNER=0.95f;

    private Context		mContext;
    private Resources	mResources;
    private LayoutInflater mInflater;
    private MyDatabaseAdapter	myDB;
    private long		srid;
    private int			iHistoricalRouteColor;
    private int			iRouteLineWidth;
    /**
     * Pixel sizes computed in onCreate from the screen metrics. mapHeight is reduced again in
     * displayPhotosOfGroupRoute, and drawGroupRoute reads it to fit the route bounds.
     */
    private int			mapWidth,mapHeight,photoWidth,photoHeight,smallPhotoWidth,smallPhotoHeight;
    /**
     * One thumbnail cell: thumbnail width plus horizontal spacing. The strip's touch listener
     * divides the scroll offset by it to find which photo is in view.
     */
    private int			eachGridViewWidth;
    /**
     * Unit ratios chosen in setDistanceUnitAndSpeedUnit. fDistanceUnitRatio is handed to Route
     * together with the speed unit strings.
     */
    private float		mDensity,fDistanceUnitRatio,fAltitudeUnitRatio;
    /**
     * The *Value fields hold preference codes "1", "2" or "3". The other two hold the display
     * suffixes derived from them.
     */
    private String		strDistanceUnitValue,strSpeedUnitValue,strDistanceUnit,strSpeedUnit;
    private boolean		bYardsAndMiles;
    private ConnectivityManager connectivityManager;
    private NetworkService networkService;

    private MapView	bMapView;
    private BaiduMap bMap;
    private ArrayList<PhotoBean> listPhotos;
    private Route 		thisRoute;

    private TextView	tvPhotoTime;
    private ViewPager	vpPhoto;
    private GridView 	gvPhoto;
    private ImageView	ivStar;
    private TextView	tvStars,tvReviews;
    private LinearLayout llRouteInfo,llStarReview;
    private RelativeLayout	rlPhotos;
    private HorizontalScrollView hsvSmallPhoto;
    private AdView mAdView;
    /**
     * strRoutePoints holds a flat "lat,lng,lat,lng..." string, either read from the database or
     * built by the download thread.
     */
    private String strRoutePoints,strRouteName,strRouteDesc,strRouteLink;
    private SharedRouteBean currentRoute;
    /**
     * isMyStarOldValue is the star state last sent to the server, or the value at start. When
     * onPause sees it differ from isMyStar, an upload is triggered.
     */
    private boolean isMyStar,isMyStarOldValue,isLatitudeLongitudeAllowed,isSatellite;
    /**
     * currentPhotoIndex starts at -1, meaning no photo is selected. showMarkerOfCurrentPhotoIndex
     * ignores any index outside the photo list.
     */
    private int	iStars,iPhotoNumber,currentPhotoIndex;
    /**
     * Decided once in onCreate and forced false when the route has photos. The ad resume, pause
     * and destroy calls are all gated on it.
     */
    private boolean isBannerAdPermitable;
    private DecimalFormat decimalFormat0;
    private DecimalFormat decimalFormat1;
    private DecimalFormat decimalFormat2;
    private DecimalFormat decimalFormat5;
    private Intent intentLongPressRouteList,intentSpeedChart;
    private FirebaseAnalytics mFirebaseAnalytics;



    /**
     * Added in onCreate and onRestart and removed in onStop, so page changes only move the map
     * marker while the activity is visible.
     */
    private ViewPager.OnPageChangeListener pagechangeListener;


    /**
     * Created on the main thread, so network replies and delayed drawing steps all run here on the
     * UI thread.
     */
    private final Handler mHandler=new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch(msg.what){
                case GP.MSG_DISPLAY_GROUP_ROUTE:
                    // Posted by the download thread after it has stored points, markers and
                    // photos, so both the route and the newly stored photos are shown.
                    drawGroupRoute(srid);
                    displayPhotosOfGroupRoute(srid);
                    break;
                case GP.MSG_DISPLAY_GROUP_ROUTE_WITHOUT_PHOTO:
                    // Posted from onCreate when points were already stored. Photos were shown
                    // directly in onCreate, so only the route is drawn here.
                    drawGroupRoute(srid);
                    break;
                case GP.MSG_UPLOAD_GROUP_ROUTE_STAR_RESPONSE:
                    processUploadStarResponse(msg);
                    break;
                case GP.MSG_PARSE_RESPONSE_ERROR:
                    MyToast.show(mContext, R.string.error_parsing_response,Toast.LENGTH_SHORT);
                    break;
                case GP.MSG_NETWORK_ERROR:
                    MyToast.show(mContext, R.string.network_error,Toast.LENGTH_SHORT);
                    break;
                case GP.MSG_PROCESS_GROUP_ROUTE_DETAIL_RESPONSE:
                    processSharedRouteDetail(msg);
                    break;
                case GP.MSG_GET_ZOOM_LEVEL:
                    if(bMap!=null) {
                        // Runs 800 ms after drawWithBounds. It captures the zoom and centre of the
                        // fitted route view, which the zoom button later returns to.
                        fZoomLevelOfRouteFullScreen = bMap.getMapStatus().zoom;
                        latlngOfRouteFullScreen = bMap.getMapStatus().target;
                    }
                    break;

                default:
                    Log.v("ChinaWalking", "Unhandled message: " + msg.what);
            }
        }
    };
    /**
     * Country-wide zoom level. It is used for the first view, centred at 33,105, and for every odd
     * press of the zoom button.
     */
    private final int ZOOM_LEVEL_LARGE_SCOPE=5;
    private LatLng latlngOfRouteFullScreen;//当前地图的中心点（路线全貌下）
    /**
     * Counts zoom button presses. Its parity picks the wide zoom or the captured route zoom.
     */
    private int iClickZoomCount=0;
    private float fZoomLevelOfRouteFullScreen=15f;//当前地图的Zoom级别（路线全貌下）


    /**
     * Logs a Firebase event carrying the device's Android id and the current time in milliseconds.
     */
    private void logFirebaseAnalytics(String firebaseEventName){
        Bundle mBundle=new Bundle();
        mBundle.putString("aid",GP.getAndroidId(mContext));
        mBundle.putLong("time", System.currentTimeMillis());
        mFirebaseAnalytics.logEvent(firebaseEventName, mBundle);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup order matters: the network handler, map and database are prepared before the route
        // is read, and the photos are laid out before the route is drawn.
        super.onCreate(savedInstanceState);
        Log.d("ChinaWalking","RoutePhotoActivity3: onCreate---");
        mContext=this;
        setContentView(R.layout.activity_route_photo3);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        connectivityManager=(ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        networkService=new NetworkService(mContext);
        // Replies from NetworkService are delivered as messages to mHandler and dispatched by
        // msg.what.
        networkService.setHandler(this.mHandler);

//  透明状态栏
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            Window window=getWindow();
            //clear FLAG_TRANSLUCENT_STATUS flag
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            //add FLAG_DRAW_SYSTEM_BAR_BACKGROUND flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            //finally change the color
            window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
        }

// 工具栏
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mResources=getResources();
        mInflater=getLayoutInflater();
        myDB=new MyDatabaseAdapter(this);
        myDB.open();

        pagechangeListener=new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                currentPhotoIndex=position;
                tvPhotoTime.setText(new StringBuilder(30).append(position+1).append("/").append(iPhotoNumber)
                        .append("      ").append(GP.long2Date(listPhotos.get(position).getTakeTime(), 16)).toString());
                showMarkerOfCurrentPhotoIndex();
            }
        };


        hsvSmallPhoto=findViewById(R.id.hsvSmallPhoto);
        llRouteInfo=findViewById(R.id.llRouteInfo);
        rlPhotos=findViewById(R.id.rlPhotos);
        // The full-screen photo area stays hidden until a thumbnail is clicked. btnSwitch hides it
        // again.
        rlPhotos.setVisibility(View.GONE);//隐藏
        tvPhotoTime=findViewById(R.id.tvPhotoTime);
        vpPhoto=findViewById(R.id.vpPhoto);
        vpPhoto.addOnPageChangeListener(pagechangeListener);
        gvPhoto=findViewById(R.id.gvPhoto);
        llStarReview=findViewById(R.id.llStarReview);
        ivStar=findViewById(R.id.ivStar);
        tvStars=findViewById(R.id.tvStars);
        tvReviews=findViewById(R.id.tvReviews);

        findViewById(R.id.ibSatellite).setOnClickListener(this);
        findViewById(R.id.ibZoom).setOnClickListener(this);
        findViewById(R.id.btnSwitch).setOnClickListener(this);
        findViewById(R.id.llStar).setOnClickListener(this);
        findViewById(R.id.llReview).setOnClickListener(this);

        bMapView = (MapView) findViewById(R.id.bmapView);
        bMapView.showZoomControls(false);
        bMap=bMapView.getMap();

        bMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        // Starts with a wide view, before any route is drawn. drawWithBounds later refits the
        // camera to the route.
        bMap.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(new LatLng(33.0, 105.0), ZOOM_LEVEL_LARGE_SCOPE));
        bMap.setMyLocationEnabled(false);
        bMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latlng) {
                Log.d("ChinaWalking", "onMapClick()---");
                // Tapping empty map closes the single open info window, if there is one.
                if (onlyOneInfoWindow != null) {
                    bMap.hideInfoWindow();
                    onlyOneInfoWindow=null;
                }
            }

            @Override
            public boolean onMapPoiClick(MapPoi mapPoi) {
                return false;
            }
        });

        bMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Only markers whose extra bundle has type "arrow" or "marker" get an info window
                // and report the click as handled. The photo marker has no bundle, so it returns
                // false.
                boolean flag=false;
                Bundle extraData = marker.getExtraInfo();
                if(extraData!=null){
                    String  markerType=extraData.getString("bundle_marker_type");
                    if("arrow".equals(markerType) || "marker".equals(markerType)){
                        buildInfoWindow(marker);
                        flag=true;
                    }
                }
                return flag;
            }
        });

        UiSettings mUiSettings=bMap.getUiSettings();
        mUiSettings.setCompassEnabled(true);//指南针
        mUiSettings.setScrollGesturesEnabled(true);
        mUiSettings.setZoomGesturesEnabled(true);//多点触摸
        mUiSettings.setRotateGesturesEnabled(false);

        isLatitudeLongitudeAllowed=GP.getSharedPref(mContext, "pref_latitude_longitude_allowed", false);

        currentRoute=MyApplication.currentSharedRoute;
        // Without a current route, or with srid -1, the activity finishes and none of the setup
        // below runs.
        if(currentRoute==null) {
            finish();
        }else{
            srid=currentRoute.getSrid();
            if(srid==-1){
                finish();
            }else {
                // No photo is selected until the user swipes, taps a thumbnail or scrolls the
                // strip.
                currentPhotoIndex=-1;
                strRouteName=currentRoute.getRouteName();
                strRouteDesc=currentRoute.getRouteDesc();
                strRouteLink=GP.getLinkByRouteId(srid);
                // 计算时间
                long[] laRouteTime={currentRoute.getBeginTime(),currentRoute.getEndTime()};
                float fAverageSpeed=currentRoute.getAverageSpeed();
                long lShareTime=currentRoute.getShareTime();
                float fDistance=currentRoute.getDistance();//单位：米
                long lDuration=currentRoute.getDuration();
                String strMyName=currentRoute.getMyName();

                decimalFormat0 = new DecimalFormat("##0");
                decimalFormat1 = new DecimalFormat("##0.0");
                decimalFormat2 = new DecimalFormat("##0.00");
                decimalFormat5 = new DecimalFormat("##0.00000");
                // Must run before getDetailedDistanceString and Route.setSpeedUnit, which read the
                // unit fields it sets. The DecimalFormats above must exist first as well.
                setDistanceUnitAndSpeedUnit();

                TextView tvRouteTime=findViewById(R.id.tvRouteTime);
                // Header line: start time, distance in the chosen unit, and duration as formatted
                // by GP.changeTimeToHHMMSS.
                tvRouteTime.setText(GP.long2Date(laRouteTime[0],19)+"   "
                        +getDetailedDistanceString(fDistance)+"   "
                        +(GP.changeTimeToHHMMSS(lDuration)));

                // A null or blank name, author or description hides its TextView instead of
                // showing empty space.
                if(strRouteName==null || "".equals(strRouteName.trim())){
                    findViewById(R.id.tvRouteName).setVisibility(View.GONE);
                }else{
                    TextView tvRouteName=findViewById(R.id.tvRouteName);
                    tvRouteName.setText(strRouteName);
                }

                if(strMyName==null || "".equals(strMyName.trim())){
                    findViewById(R.id.tvRouteAuthor).setVisibility(View.GONE);
                }else{
                    TextView tvRouteAuthor=findViewById(R.id.tvRouteAuthor);
                    tvRouteAuthor.setText(strMyName);
                }

                if(strRouteDesc==null || "".equals(strRouteDesc.trim())){
                    findViewById(R.id.tvRouteDesc).setVisibility(View.GONE);
                }else{
                    TextView tvRouteDesc=findViewById(R.id.tvRouteDesc);
                    tvRouteDesc.setText(strRouteDesc);
                }

                isMyStar=MyApplication.isMyStar;
                // The star state comes from MyApplication.isMyStar. Only the red star is set here,
                // and the layout supplies the unstarred image.
                if(isMyStar) ivStar.setBackgroundResource(R.drawable.redstar_128);
                isMyStarOldValue=isMyStar;
                iStars=currentRoute.getStars();
                // A zero count leaves the star and review texts as the layout defines them.
                if(iStars!=0)   tvStars.setText(String.valueOf(iStars));

                if(currentRoute.getReviews()!=0)   tvReviews.setText(String.valueOf(currentRoute.getReviews()));

                // Reused by the delete menu item, which adds the action type before starting it.
                intentLongPressRouteList=new Intent(mContext, LongPressRouteListActivity.class);
                intentLongPressRouteList.putExtra("com.obvarex.android.chinawalking.intentExtraName_action","action_longpress_routelist");
                intentLongPressRouteList.putExtra("com.obvarex.android.chinawalking.intentExtraName_routeName", strRouteName);

// 从Preference文件取得：路线宽度，经纬度开关，地图模式
                iRouteLineWidth=12;
                String strRouteLineWidth=GP.getSharedPref(this, "pref_route_line_width", "12");
                try{
                    iRouteLineWidth=Integer.valueOf(strRouteLineWidth);
                    Log.d("ChinaWalking", "RouteLineWidth:"+iRouteLineWidth);
                }catch(NumberFormatException e){}

                isLatitudeLongitudeAllowed=GP.getSharedPref(mContext, "pref_latitude_longitude_allowed", false);

                isSatellite=GP.getPref(this, "pref_is_satellite", false);

                iHistoricalRouteColor=GP.getPref(this,"pref_route_line_color",GP.DEFAULT_HISTORICAL_ROUTE_COLOR);

                // Example for 1080x1920 px at density 3: mapHeight 1920-150=1770, photoHeight
                // 1920-204=1716, thumbnails 240x240, text max width 1080-234=846.
                DisplayMetrics dm=new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                mDensity=dm.density;//屏幕密度（例如：3.0）
                int screenWidth=dm.widthPixels;//屏幕宽度（像素，如：1080px）
                int screenHeight=dm.heightPixels;//屏幕高度（像素，如：1920px）

                mapWidth=screenWidth;
                mapHeight=screenHeight-(int)GP.dpToPx(mDensity, 50);
                photoWidth=screenWidth;
                photoHeight=screenHeight-(int)GP.dpToPx(mDensity, 68);//显示Photo的高度
                smallPhotoWidth=(screenWidth*2)/9;
                smallPhotoHeight=smallPhotoWidth;
                int iRouteInfoMaxWidth=screenWidth-(int)GP.dpToPx(mDensity, 78);
                ((TextView)this.findViewById(R.id.tvRouteDesc)).setMaxWidth(iRouteInfoMaxWidth);
                ((TextView)this.findViewById(R.id.tvRouteName)).setMaxWidth(iRouteInfoMaxWidth);
                Log.d("ChinaWalking", "photo width="+photoWidth+", photoHeight="+photoHeight+", smallWidth="+smallPhotoWidth);

                mAdView = (AdView) findViewById(R.id.ad);
                isBannerAdPermitable=GP.isAdPermitable(this) &&
                        Math.random()<AD_POSSIBILITY_BANNER &&
                        mResources.getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT;

                myDB=new MyDatabaseAdapter(this);
                myDB.open();


// 显示照片（如果没有照片显示AdView）
                displayPhotosOfGroupRoute(srid);

// 画路线
                thisRoute=new Route(bMap);
                thisRoute.setSpeedUnit(fDistanceUnitRatio, strSpeedUnitValue, strSpeedUnit);
                thisRoute.readyForNewDrawing(iHistoricalRouteColor, iRouteLineWidth);

                strRoutePoints=myDB.getPointsOfGroupRoute(srid);
                // More than three characters counts as already stored, and the route is drawn 600
                // ms later through the handler, where onDestroy can still cancel it. Otherwise the
                // details are fetched from the server.
                if(strRoutePoints.length()>3){
                    mHandler.sendEmptyMessageDelayed(GP.MSG_DISPLAY_GROUP_ROUTE_WITHOUT_PHOTO, 600);
                }else {
// 从服务器上下载本条轨迹
                    downloadGroupRouteDetails(srid);
                }
            }
        }

    }


    /**
     * Handles the route-detail reply. On error code 0 with at least one record, the message is
     * parsed as a SharedRouteBean. If it has points, a worker thread unpacks and stores them with
     * the markers and photos. Zero records do nothing, and a non-zero error code is only logged.
     */
    private void processSharedRouteDetail(Message msg){
        ResponseBean responseBean=(ResponseBean)msg.obj;
        if(responseBean.getErrorCode()==0){
            if(responseBean.getRecordsNumber()>0) {
                final SharedRouteBean route=JSON.parseObject(responseBean.getMessage(), SharedRouteBean.class);
                if(route.getPoints()!=null && !route.getPoints().trim().equals("")){
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String strAid=route.getAid();
                            String strSrid=String.valueOf(route.getSrid());
                            List<MarkerBean> markerList=route.getMarkerList();
                            List<PhotoBean> photoList=route.getPhotoList();
                            // Written on the worker thread. The main thread reads it only after
                            // the MSG_DISPLAY_GROUP_ROUTE posted at the end of run().
                            strRoutePoints=route.getPoints();

                            try {
                                // If decompression fails, the thread stops before touching the
                                // database or posting a redraw.
                                strRoutePoints=StringZipUtil.uncompress(strRoutePoints);
                            } catch (IOException e) {
                                Log.e("ChinaWalking", "IOException", e);
                                return;
                            }
                            // 把点列表转换为逗号分隔的经纬度字符串
                            StringBuilder sbLatLng=new StringBuilder();
                            int iLoop=0;
                            List<LatLngBean> locationList= JSON.parseArray(strRoutePoints, LatLngBean.class);
                            for(LatLngBean latlng:locationList) {
                                iLoop++;
                                if (iLoop > 1) {
                                    sbLatLng.append(",");
                                }
                                sbLatLng.append(latlng.getLatitude()).append(",").append(latlng.getLongitude());
                            }
                            strRoutePoints=sbLatLng.toString();
                            // 更新数据库
// update points of tSharedRoute
                            myDB.beginTransaction();
                            myDB.execSQL(new StringBuilder().append("UPDATE tSharedRoute set points=\"")
                                    .append(strRoutePoints).append("\" where srid=").append(strSrid).toString());
                            for(MarkerBean marker:markerList){
                                // INSERT OR IGNORE skips a row that would break a table constraint
                                // instead of failing the batch. Quotes in the title are doubled so
                                // they stay inside the double-quoted SQL literal.
                                myDB.execSQL(new StringBuilder()
                                        .append("INSERT OR IGNORE  into tSharedRouteMarker(")
                                        .append("srid, lat, lng, desc, color, makeTime) values (")
                                        .append(strSrid)
                                        .append(",")
                                        .append(marker.getLatitude())
                                        .append(",")
                                        .append(marker.getLongitude())
                                        .append(",\"")
                                        .append(String.valueOf(marker.getTitle()).replace("\"", "\"\""))    // Desc
                                        .append("\",")
                                        .append(marker.getColor())    // Color
                                        .append(",")
                                        .append(marker.getMakeTime())
                                        .append(")").toString());
                            }

                            for(PhotoBean photo:photoList){
                                // The stored path is a full image URL built from the route's aid
                                // and the photo path. The query carries photoWidth and
                                // photoHeight.
                                String strPhotoUrl=new StringBuilder().append("http://images.example/")
                                        .append(strAid)
                                        .append("/")
                                        .append(photo.getPath())
                                        .append("?imageView2/2/w/")
                                        .append(photoWidth)
                                        .append("/h/")
                                        .append(photoHeight)
                                        .toString();
                                // These stored URLs are the paths that getPhotosOfGroupRoute
                                // returns and Picasso loads later.
                                myDB.execSQL(new StringBuilder()
                                        .append("INSERT OR IGNORE  into tSharedRoutePhoto(")
                                        .append("srid, lat, lng, path, takeTime, orientation) values (")
                                        .append(strSrid)
                                        .append(",")
                                        .append(photo.getLatitude())
                                        .append(",")
                                        .append(photo.getLongitude())
                                        .append(",\"")
                                        .append(strPhotoUrl.replace("\"", "\"\""))
                                        .append("\",")
                                        .append(String.valueOf(photo.getTakeTime()))
                                        .append(",")
                                        .append(photo.getOrientation())
                                        .append(")").toString());
                            }
                            myDB.setTransactionSuccessful();
                            myDB.endTransaction();
                            // 画经纬度及标志、照片
                            mHandler.sendEmptyMessageDelayed(GP.MSG_DISPLAY_GROUP_ROUTE,600);
                        }
                    }).start();
                }else {
                    // A route whose points are blank only gets a short toast and is not drawn.
                    MyToast.show(mContext, "这条路线上没有位置点",Toast.LENGTH_SHORT);
                }

            }
        }else{
            Log.e("ChinaWalking", "Download Error:"+responseBean.getMessage());
        }
    }


    private void downloadGroupRouteDetails(long srid){
        // Nothing is requested when offline, so the map keeps its initial wide view with no route.
        if(GP.isInternetConnected(connectivityManager)) {
            networkService.downloadGroupRouteDetail(srid);
        }
    }


    //*****************************
    //       画Group Route
    //*****************************
    private void drawGroupRoute(long srid){
            // Route parses the flat point string and fits the camera to it within
            // mapWidth×mapHeight. The zoom capture follows 800 ms later, and the markers are drawn
            // on top.
            thisRoute.setPointsWithString(strRoutePoints);
            thisRoute.drawWithBounds(mapWidth, mapHeight);
            mHandler.sendEmptyMessageDelayed(GP.MSG_GET_ZOOM_LEVEL,800);
            drawMarkersOfGroupRoute(srid);
    }
    //****************************
    //       下面是循环画Marker
    //****************************
    private int iMarkerIndex=0;
    /**
     * Cycles through GP.MarkerIcons. With 4 icons, successive calls return icons 0,1,2,3,0,... The
     * index is never reset, so a redraw continues the cycle.
     */
    private int getMarkerDrawableId(){
        return GP.MarkerIcons[iMarkerIndex++%GP.MarkerIcons.length];
    }

    private void drawMarkersOfGroupRoute(long srid){
        // Each stored marker becomes an overlay with its title. The bundle type "marker" makes the
        // click listener open an info window for it.
        List<MarkerBean>    listMarker=myDB.getMarkersOfGroupRoute(srid);

        double    lat,lng;
        ArrayList<LatLng> pts=new ArrayList<>();
        for(MarkerBean bean:listMarker){
            lat=bean.getLatitude();
            lng=bean.getLongitude();

            LatLng    latlng=new LatLng(lat, lng);
            pts.add(latlng);

            Marker marker= (Marker) bMap.addOverlay(new MarkerOptions()
                    .position(latlng)
                    .icon (BitmapDescriptorFactory.fromResource(getMarkerDrawableId()))
                    .title(bean.getTitle())
            );
            Bundle	bundle=new Bundle();
            bundle.putLong("bundle_overlay_maketime", bean.getMakeTime());
            bundle.putLong("bundle_overlay_id", bean.getMid());
            bundle.putString("bundle_marker_type","marker");
            marker.setExtraInfo(bundle);
        }
    }
    //*****************************
    //        显示 Group Photos
    //*****************************
    private void displayPhotosOfGroupRoute(long srid){
        // With no photos, it hides the strip and either shows a banner, shrinking the map by 50
        // dp, or hides the ad view. With photos, it turns banners off, shrinks the map by one
        // thumbnail height, sets up the grid, prefetches the first full-size photo and attaches
        // both adapters.
        listPhotos=myDB.getPhotosOfGroupRoute(srid);
        iPhotoNumber=(listPhotos==null)?0:listPhotos.size();
        if(iPhotoNumber<=0){// 无照片
            hsvSmallPhoto.setVisibility(View.GONE);
            //AdView
            if(isBannerAdPermitable){
                mAdView.setVisibility(View.VISIBLE);
                mAdView.setAdListener(new ToastAdListener(this));
                mAdView.loadAd(new AdRequest.Builder().build());
                Log.d("ChinaWalking","RPA3: AdViews---");
                mapHeight -= (int)GP.dpToPx(mDensity, 50);
            }else{
                mAdView.setVisibility(View.GONE);
                Log.d("ChinaWalking","RPA3: No AdViews----");
            }
        }else{//有照片

            hsvSmallPhoto.setVisibility(View.VISIBLE);
            isBannerAdPermitable=false;
            mAdView.setVisibility(View.GONE);
            Log.d("ChinaWalking","RPA3: No AdViews----");
            mapHeight-=smallPhotoHeight;
            setPhotoGridView();
            // fetch() only loads the first photo into Picasso's cache without showing it. The
            // pager can then show it later.
            Picasso.get()
                    .load(listPhotos.get(0).getPath())
                    .resize(photoWidth, photoHeight)
                    .centerInside()     //对照片加以控制
                    .fetch();

            ViewPagerAdapter adapter=new ViewPagerAdapter(R.layout.zoom_image_layout, listPhotos);
            vpPhoto.setAdapter(adapter);

            GridViewAdapter gridAdapter=new GridViewAdapter(listPhotos);
            gvPhoto.setAdapter(gridAdapter);
        }
    }
    //*****************************
    //       Menu Items 
    //*****************************
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_route_photo3, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean flag=true;
        // Delete goes through LongPressRouteListActivity for confirmation, and the result is
        // handled in onActivityResult. Follow marks the followed track as SHARED before opening
        // MainActivity3. Home returns resultCode_back.
        switch(id){
            case R.id.miDelete:
                intentLongPressRouteList.putExtra("com.obvarex.android.chinawalking.intentExtraName_action_type","delete");
                startActivityForResult(intentLongPressRouteList,GP.requestCode_longpressRoutelist);
                break;
            case R.id.miFollow:
                MyApplication.followedTrackType=TypesOfFollowedTrack.SHARED;
                startActivity(new Intent(mContext, MainActivity3.class));
                break;
            case R.id.miShare:
                Intent intent=new Intent(mContext, RouteShareActivity.class);
                intent.putExtra("com.obvarex.android.chinawalking.routeSrid",currentRoute.getSrid());
                intent.putExtra("com.obvarex.android.chinawalking.intentExtraName_routeName",currentRoute.getRouteName());
                startActivity(intent);
                break;
            case android.R.id.home:
                setResult(GP.resultCode_back);
                finish();// "Up" from child activity
                break;
            default:
                flag=super.onOptionsItemSelected(item);
        }
        return flag;
    }

//*****************************
//          Click Events 
//*****************************
    @Override
    public void onClick(View v){
        switch(v.getId()){
            case R.id.btnSwitch:
                // Leaves the full-screen photos and brings back the route info and thumbnail
                // strip.
                rlPhotos.setVisibility(View.GONE);
                llRouteInfo.setVisibility(View.VISIBLE);
                hsvSmallPhoto.setVisibility(View.VISIBLE);
                break;

            case R.id.ibSatellite:
                if(this.bMap!=null){
                    // Switches only between normal and satellite. Any other map type is left
                    // unchanged.
                    if(bMap.getMapType()==BaiduMap.MAP_TYPE_NORMAL){
                        bMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
                    }else if(bMap.getMapType()==BaiduMap.MAP_TYPE_SATELLITE){
                        bMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
                    }
                }
                break;
            case R.id.ibZoom:
                if(this.bMap!=null)
                {
                    LatLng	latlng;
                    // If the route view has not been captured yet, the current map centre is used.
                    if(latlngOfRouteFullScreen==null){
                        latlng= bMap.getMapStatus().target;
                    }else
                        latlng=latlngOfRouteFullScreen;

                    float  fMapZoom;
                    // Odd presses zoom out to level 5 and even presses return to the captured
                    // route zoom. The first press gives count 1, so level 5. The second gives
                    // count 2, so the route zoom, which is 15 if nothing was captured.
                    if(++iClickZoomCount%2==0){
                        fMapZoom=fZoomLevelOfRouteFullScreen;
                    }else{
                        fMapZoom=ZOOM_LEVEL_LARGE_SCOPE;
                    }

                    bMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(latlng, fMapZoom));
                }
                break;

            case R.id.llReview:
                Intent intentReivew=new Intent(mContext, RouteReviewActivity.class);
                startActivityForResult(intentReivew, GP.requestCode_routeReview);
                break;
            case R.id.llStar:
                // The assignment flips isMyStar and the if tests the new value. The count changes
                // by one locally and is saved to the database now. The server is told in onPause.
                if(isMyStar=!isMyStar){
                    ivStar.setBackgroundResource(R.drawable.redstar_128);
                    currentRoute.setStars(++iStars);
                    MyApplication.isMyStar= true;
                }else{
                    ivStar.setBackgroundResource(R.drawable.whitestar_128);
                    currentRoute.setStars(--iStars);
                    MyApplication.isMyStar=false;
                }
                // A zero count shows an empty label instead of "0".
                tvStars.setText((iStars==0)?"":String.valueOf(iStars));

                myDB.setShareRouteStar(srid, isMyStar, iStars);
                break;
        }

    }
    @Override
    public void onBackPressed() {
        setResult(GP.resultCode_back);
        super.onBackPressed();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Ad lifecycle calls are made only when the banner was allowed, matching onPause and
        // onDestroy.
        if(isBannerAdPermitable)    mAdView.resume();


        logFirebaseAnalytics("resume_view_shared_track");

        Log.d("ChinaWalking","RPA3:onResume-----");
    }

    @Override
    public void onPause() {
        if(isBannerAdPermitable)    mAdView.pause();
        super.onPause();
        Log.d("ChinaWalking","RPA3:onPause-----");

// 设置/取消MyStar
        if(isMyStar!=isMyStarOldValue){
            uploadStar(srid,isMyStar);
        }
    }

    @Override
    public void onRestart(){
        super.onRestart();
        // Re-adds the page listener that onStop removed.
        vpPhoto.addOnPageChangeListener(pagechangeListener);
    }

    @Override
    public void onStop(){
        super.onStop();
        // Drops pending draws, responses and the zoom capture so they do not run while the
        // activity is stopped.
        mHandler.removeMessages(GP.MSG_DISPLAY_GROUP_ROUTE);
        mHandler.removeMessages(GP.MSG_UPLOAD_GROUP_ROUTE_STAR_RESPONSE);
        mHandler.removeMessages(GP.MSG_GET_ZOOM_LEVEL);
        mHandler.removeMessages(GP.MSG_PROCESS_GROUP_ROUTE_DETAIL_RESPONSE);
        vpPhoto.removeOnPageChangeListener(pagechangeListener);
    }

    @Override
    public void onDestroy() {
        if(isBannerAdPermitable) mAdView.destroy();
        super.onDestroy();
        Log.d("ChinaWalking", "RPA3: onDestroy---");
        // Clears every pending message and callback, including the delayed drawing steps, before
        // the database is closed.
        mHandler.removeCallbacksAndMessages(null); //the delayed drawing steps
        if(myDB!=null) myDB.close();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // After the review screen, the review count is reread from currentRoute.
        if(requestCode==GP.requestCode_routeReview){// RouteReviewActivity
            Log.d("ChinaWalking", "RPA3: returned from subActivity-----");
            if(currentRoute.getReviews()!=0)   tvReviews.setText(String.valueOf(currentRoute.getReviews()));

        }else if(requestCode==GP.requestCode_longpressRoutelist){	// 从LongPressRouteListActivity返回
            Log.d("ChinaWalking","RPA3:returned from longpressRoutelist---");
            switch(resultCode) {
                case GP.resultCode_confirm_delete:
                    // A positive result means rows were deleted. The list screen is asked to
                    // refresh and this screen closes. Otherwise a failure toast is shown and the
                    // screen stays open.
                    int iResult = myDB.deleteGroupRouteRelation(currentRoute.getSgid(), srid);
                    if (iResult > 0) {
                        MyToast.show(mContext, getString(R.string.routeDeleted) + strRouteName,Toast.LENGTH_SHORT);
                        Log.d("ChinaWalking", "route name:" + strRouteName
                                + "," + String.valueOf(srid) + " is deleted!");
                        setResult(GP.resultCode_refresh_route_list);
                        finish();
                    } else {// something wrong! show warning and return
                        MyToast.show(mContext, getString(R.string.routeNotDeleted) + strRouteName,Toast.LENGTH_SHORT);
                        Log.d("ChinaWalking", "route name:" + strRouteName
                                + "," + String.valueOf(srid) + " is NOT deleted!");
                    }
                    break;
                default:
                    break;
            }
        }
    }
    //*****************************
    //    根据ViewPager所处位置，调整地图上标记（Marker）的位置
    //*****************************
    private void  showMarkerOfCurrentPhotoIndex(){
        // The bounds check covers the initial -1 and any scroll-derived index past the end of the
        // list.
        if(currentPhotoIndex>=0 && currentPhotoIndex<listPhotos.size()) {
            PhotoBean photo=listPhotos.get(currentPhotoIndex);
            double lat=photo.getLatitude();
            double lng=photo.getLongitude();
            long makeTime=photo.getTakeTime();

            final LatLng	latlng=new LatLng(lat,lng);

            // The photo marker is created once and then moved for each photo. Panning keeps the
            // current zoom.
            if(photoMarker==null){
                if(bMap!=null){
                    photoMarker= (Marker) bMap.addOverlay(new MarkerOptions()
                            .position(latlng)
                            .icon (BitmapDescriptorFactory.fromResource(R.drawable.icon_markj))
                    );
                }
            }else{
                photoMarker.setPosition(latlng);
            }

            if(bMap!=null)    bMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(latlng));

        }


    }
    //*****************************
    //              标记
    //*****************************
    private Marker		photoMarker;


    //************************************
    //
    //              路线上的标记气泡显示
    //
    //***********************************
    private    InfoWindow onlyOneInfoWindow=null;
    /**
     * Builds the popup for a route marker. The title is the marker title, and the message is the
     * bundle message or, if that is empty, the formatted make time. The popup is shown as the
     * single info window.
     */
    private void buildInfoWindow(Marker marker){
        Bundle	extraData=marker.getExtraInfo();
        String 	strMarkerType=extraData.getString("bundle_marker_type");
        String  strMarkerMessage=extraData.getString("bundle_marker_message");
        long	lMarkerMakeTime=extraData.getLong("bundle_overlay_maketime");
        String	strMarkerTitle=marker.getTitle();

        LinearLayout llPopup=(LinearLayout)mInflater.inflate(R.layout.infowindow, null);
        TextView tvMarkerTitle=(TextView)llPopup.findViewById(R.id.tvMarkerTitle);
        TextView tvMarkerMessage=(TextView)llPopup.findViewById(R.id.tvMarkerMessage);

// 以下为绘制时设置气泡高度
        int iHeight=getResources().getDimensionPixelSize(R.dimen.routeinfo_text_size);
        // Example with a 42 px text size at density 3: 42+48=90, plus 62 for a second line gives
        // 152. Without a title, 52 is subtracted, giving 100. This height is passed as the
        // InfoWindow y offset.
        int iInfoWindowHeight=iHeight
                + (int)GP.dpToPx(mDensity,8)*2;//留的空白
        iInfoWindowHeight+=iHeight+20;//默认为2行文字的高

        if(strMarkerTitle==null || strMarkerTitle.trim().equals("")){
            tvMarkerTitle.setVisibility(View.GONE);
            iInfoWindowHeight-=(iHeight+10);
        }else{
            tvMarkerTitle.setText(strMarkerTitle);
        }

        if(strMarkerMessage==null || strMarkerMessage.trim().equals("")){
            String strTime=GP.long2Date(lMarkerMakeTime, 16, true, "昨天");
            tvMarkerMessage.setText(strTime);
        }else{
            tvMarkerMessage.setText(strMarkerMessage);
        }

        //将marker所在的经纬度的信息转化成屏幕上的坐标
        final LatLng ll = marker.getPosition();
        // The position goes through screen coordinates and back, so the window is anchored at the
        // projected point of the marker.
        Point p = bMap.getProjection().toScreenLocation(ll);
        LatLng llInfo = bMap.getProjection().fromScreenLocation(p);
        // 每次新建一个，同时只显示一个
        onlyOneInfoWindow=new InfoWindow(llPopup, llInfo, iInfoWindowHeight);
        bMap.showInfoWindow(onlyOneInfoWindow);
    }


    /**
     * Same layout steps as displayPhotosOfGroupRoute, but for a list passed in instead of one read
     * from the database. It does not assign listPhotos.
     */
    private void processPhotos(ArrayList<PhotoBean> listPhoto) {

        iPhotoNumber=(listPhoto==null)?0:listPhoto.size();
        if(iPhotoNumber<=0){// 无照片
            hsvSmallPhoto.setVisibility(View.GONE);
            //AdView
            if(isBannerAdPermitable){
                mAdView.setVisibility(View.VISIBLE);
                mAdView.setAdListener(new ToastAdListener(this));
                mAdView.loadAd(new AdRequest.Builder().build());
                Log.d("ChinaWalking","RPA3: AdViews---");
                mapHeight -= (int)GP.dpToPx(mDensity, 50);
            }else{
                mAdView.setVisibility(View.GONE);
                Log.d("ChinaWalking","RPA3: No AdViews----");
            }
        }else{//有照片

            hsvSmallPhoto.setVisibility(View.VISIBLE);
            isBannerAdPermitable=false;
            mAdView.setVisibility(View.GONE);
            Log.d("ChinaWalking","RPA3: No AdViews----");
            mapHeight-=smallPhotoHeight;
            setPhotoGridView();
            Picasso.get()
                    .load(listPhoto.get(0).getPath())
                    .resize(photoWidth, photoHeight)
                    .centerInside()     //对照片加以控制
                    .fetch();

            ViewPagerAdapter adapter=new ViewPagerAdapter(R.layout.zoom_image_layout, listPhoto);
            vpPhoto.setAdapter(adapter);

            GridViewAdapter gridAdapter=new GridViewAdapter(listPhoto);
            gvPhoto.setAdapter(gridAdapter);
        }
    }
    private void setPhotoGridView() {
        int paddingHeight=(int)GP.dpToPx(mDensity,12);
        int iHorizontslSpacing=(int)GP.dpToPx(mDensity,6);
        eachGridViewWidth=smallPhotoWidth+iHorizontslSpacing;
        // One row with one column per photo. At 1080 px and density 3: thumbnail 240, spacing 18,
        // cell 258. Five photos give a 1290x276 px grid, wider than the screen, so the
        // HorizontalScrollView scrolls.
        int gridviewWidth=iPhotoNumber*eachGridViewWidth;
        int gridviewHeight=smallPhotoHeight+paddingHeight;

        int itemWidth=smallPhotoWidth;
        Log.d("ChinaWalking","itemwidth="+itemWidth+", photoHeight:"+photoHeight);

        // Four or fewer thumbnails fit on screen, so their container is centred horizontally. The
        // FrameLayout params imply a FrameLayout parent.
        if(iPhotoNumber<=4){
            FrameLayout.LayoutParams vLp=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
            findViewById(R.id.llSmallPhoto).setLayoutParams(vLp);
        }

        LinearLayout.LayoutParams   params=new LinearLayout.LayoutParams(
                gridviewWidth,
                gridviewHeight);
        gvPhoto.setLayoutParams(params);
            gvPhoto.setColumnWidth(itemWidth);
            gvPhoto.setHorizontalSpacing(iHorizontslSpacing);
            gvPhoto.setStretchMode(GridView.NO_STRETCH);
            gvPhoto.setNumColumns(iPhotoNumber);
            gvPhoto.setSelector(new ColorDrawable(Color.GRAY));


// 响应单击
        gvPhoto.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("ChinaWalking","photo:"+ position +" clicked---");
                // A thumbnail tap switches to the full-screen pager at that photo and updates its
                // caption and the map marker.
                llRouteInfo.setVisibility(View.GONE);
                hsvSmallPhoto.setVisibility(View.GONE);
                rlPhotos.setVisibility(View.VISIBLE);
                currentPhotoIndex=position;
                vpPhoto.setCurrentItem(position);
                tvPhotoTime.setText(new StringBuilder(30).append(position+1).append("/").append(iPhotoNumber)
                        .append("      ").append(GP.long2Date(listPhotos.get(position).getTakeTime(), 16)).toString());
                showMarkerOfCurrentPhotoIndex();
            }
        });
//滑动响应
        hsvSmallPhoto.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()){
                    case MotionEvent.ACTION_MOVE:
                        // While dragging, the index is scrollX divided by the cell width. For
                        // example, 600/258 gives 2, which moves the marker to photo 3. Returning
                        // false lets the scroll view still scroll.
                        if(currentPhotoIndex!=v.getScrollX()/eachGridViewWidth){
                            currentPhotoIndex=v.getScrollX()/eachGridViewWidth;
                            showMarkerOfCurrentPhotoIndex();
                        }
                        break;
                    default: break;
                }

                return false;
            }
        });

    }

    /**
     * Thumbnail adapter. It reuses convertView through a ViewTag holder and centre-crops each
     * photo to the thumbnail size.
     */
    public class GridViewAdapter extends BaseAdapter{
        List<PhotoBean> listPhoto;
        public GridViewAdapter(List<PhotoBean> listphoto){
            this.listPhoto=listphoto;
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
            if(null==convertView){
                convertView=mInflater.inflate(R.layout.small_photo_wall_layout, null);
                viewTag=new ViewTag();
                viewTag.ivSmallPhoto=(ImageView)convertView.findViewById(R.id.ivSmallPhoto);
                convertView.setTag(viewTag);
            }else{
                viewTag=(ViewTag)convertView.getTag();
            }

            // The path is read from the activity's listPhotos field, not from this adapter's own
            // list.
            Picasso.get().load(listPhotos.get(position).getPath())
                    .resize(smallPhotoWidth, smallPhotoHeight)
                    .centerCrop().into(viewTag.ivSmallPhoto);
            return convertView;
        }
    }
    /**
     * View holder, so getView avoids repeated findViewById calls on recycled views.
     */
    class ViewTag{
        ImageView ivSmallPhoto;
    }

    private void uploadStar(long srid, boolean isIncrement) {
        if(GP.isInternetConnected(connectivityManager)) {
            // Sends "1" or "-1" with the device's Android id. The reply comes back as
            // MSG_UPLOAD_GROUP_ROUTE_STAR_RESPONSE.
            networkService.uploadGroupRouteStar(srid,(isIncrement?"1":"-1"), GP.getAndroidId(mContext));
            isMyStarOldValue=isIncrement;
        }
    }

    private void processUploadStarResponse(Message msg){
        ResponseBean responseBean=(ResponseBean)msg.obj;
        // Error code 0 with exactly one record counts as success. Every outcome is only logged.
        if(responseBean.getErrorCode()==0){
            if(responseBean.getRecordsNumber()==1){
                Log.d("ChinaWalking", "RPA3:Set Star success---");
            }else{
                Log.d("ChinaWalking", "RPA3:Set Star upload failed---");
            }
        }else{
            Log.e("ChinaWalking", "RPA3: Upload star Error:"+responseBean.getMessage());
        }
    }


    /**
     * getDetailedDistanceString:是一个本类调用的方法，不通过Handler
     *
     * @param fDistance:传入的距离
     */
    private String getDetailedDistanceString(float fDistance) {
        if ("1".equals(strDistanceUnitValue)) {
            if ((fDistance) < 1000f)
                return decimalFormat0.format(fDistance) + "m";
            else if((fDistance) < 10000f)
                return decimalFormat2.format(fDistance / 1000f) + "km";
            else
                return decimalFormat1.format(fDistance / 1000f) + "km";
        } else if ("2".equals(strDistanceUnitValue)) {
            if(bYardsAndMiles){
                if ((fDistance) < 1609.34f) {
                    return decimalFormat0.format(GP.ratioM2YD * fDistance)
                            + "yds";
                } else if ((fDistance) < 16093.4f) {
                    return decimalFormat2.format(fDistance / 1000f * GP.ratioKM2MILE) + "mi";
                } else {
                    return decimalFormat1.format(fDistance / 1000f * GP.ratioKM2MILE)	+ "mi";
                }
            }else {
                if ((fDistance) < 16093.4f) {
                    return decimalFormat2.format(fDistance / 1000f * GP.ratioKM2MILE) + "mi";
                } else {
                    return decimalFormat1.format(fDistance / 1000f * GP.ratioKM2MILE)	+ "mi";
                }
            }
        } else if ("3".equals(strDistanceUnitValue)) {
            if ((fDistance) < 18520f) {
                return decimalFormat2.format(fDistance / 1000f * GP.ratioKM2NM)	+ "nm";
            } else {
                return decimalFormat1.format(fDistance / 1000f * GP.ratioKM2NM)	+ "nm";
            }
        } else {
            return "";
        }
    }
    /**
     * Reads the unit preferences. Distance "1" or an unknown code keeps km with ratio 1. "2"
     * selects miles and feet, "3" nautical miles and feet. Speed "2" gives pace units. Otherwise
     * the unit is per hour, shown as "knot" for nautical miles.
     */
    private void setDistanceUnitAndSpeedUnit() {
        strDistanceUnitValue = GP.getSharedPref(this, "pref_distance_unit", "1");
        strSpeedUnitValue = GP.getSharedPref(this, "pref_speed_unit", "1");
        bYardsAndMiles = GP.getSharedPref(this, "pref_yards_and_miles", false);
        Log.d("ChinaWalking", "RLA:DistanceUnitValue=" + strDistanceUnitValue
                + ", SpeedUnitValue=" + strSpeedUnitValue);
        fDistanceUnitRatio = 1;
        fAltitudeUnitRatio = 1;
        strDistanceUnit = "km";
        // 设置单位的换算比例
        if ("2".equals(strDistanceUnitValue)) {// mile
            fDistanceUnitRatio = GP.ratioKM2MILE;
            fAltitudeUnitRatio = GP.ratioM2FT;    // feet
            strDistanceUnit = "mi";
        } else if ("3".equals(strDistanceUnitValue)) {// nautical mile
            fDistanceUnitRatio = GP.ratioKM2NM;
            fAltitudeUnitRatio = GP.ratioM2FT;
            strDistanceUnit = "nm";
        }

        if ("2".equals(strSpeedUnitValue)) {// min/km, min/mile, min/nm
            strSpeedUnit = "min/km";
            if ("2".equals(strDistanceUnitValue)) {
                strSpeedUnit = "min/mi";
            } else if ("3".equals(strDistanceUnitValue)) {
                strSpeedUnit = "min/nm";
            }
        } else {// km/h, mile/h and nautical_mile/h
            strSpeedUnit = "km/h";
            if ("2".equals(strDistanceUnitValue)) {
                strSpeedUnit = "mi/h";
            } else if ("3".equals(strDistanceUnitValue)) {
                strSpeedUnit = "knot";
            }
        }
    }


    /**
     * Pager adapter. Each page inflates the zoom layout and loads the full photo into it.
     * destroyItem removes that view, and isViewFromObject can compare by identity because
     * instantiateItem returns the view itself.
     */
    class ViewPagerAdapter extends PagerAdapter{
        private int layoutId;
        private ArrayList<PhotoBean> listPhotos;
        public ViewPagerAdapter(int layoutid, ArrayList<PhotoBean> listPhotos){
            this.layoutId=layoutid;
            this.listPhotos=listPhotos;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view==object;
        }


        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // zoom_image_layout
            View inflate = LayoutInflater.from(mContext).inflate(layoutId, null);
            ZoomImageView mImageView = (ZoomImageView) inflate.findViewById(R.id.zoom_image_view);
            // RGB_565 uses 2 bytes per pixel and no alpha. MemoryPolicy.NO_CACHE makes Picasso
            // skip the memory-cache lookup, so each page decodes again, scaled to fit within
            // photoWidth×photoHeight.
            Picasso.get().load(listPhotos.get(position).getPath())
                    .config(Bitmap.Config.RGB_565)
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_CACHE)
                    .resize(photoWidth, photoHeight)
                    .centerInside()     //对照片加以控制
                    .into(mImageView);

            container.addView(inflate);
            return inflate;
        }
        @Override
        public int getCount() {
            return listPhotos.size();
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
        }

    }

}
