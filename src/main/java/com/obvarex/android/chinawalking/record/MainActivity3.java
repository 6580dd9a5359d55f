/*
 * Runs the main map screen of a track recorder: it shows the device position, drives a separate
 * location service, and records, pauses, stops or discards a route. Position fixes arrive as local
 * broadcasts that update the info table and, while recording, extend the drawn line. Route times,
 * distance and maximum speed sit in fields mirrored to preferences, so a recreated screen resumes
 * the same state. A main-thread Handler ticks the duration display and defers map drawing.
 * Markers, photos and route-planning searches are layered on the map, and helper screens report
 * back through onActivityResult.
 */
package com.obvarex.android.chinawalking.record;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.BikingRouteOverlay;
import com.baidu.mapapi.overlayutil.DrivingRouteOverlay;
import com.baidu.mapapi.overlayutil.TransitRouteOverlay;
import com.baidu.mapapi.overlayutil.WalkingRouteOverlay;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.route.BikingRouteLine;
import com.baidu.mapapi.search.route.BikingRoutePlanOption;
import com.baidu.mapapi.search.route.BikingRouteResult;
import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.IndoorRouteResult;
import com.baidu.mapapi.search.route.MassTransitRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteLine;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteLine;
import com.baidu.mapapi.search.route.WalkingRoutePlanOption;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.qiniu.android.utils.AsyncRun;
import com.obvarex.android.chinarouteslibrary.bean.MarkerBean;
import com.obvarex.android.chinawalking.AllAppsActivity;
import com.obvarex.android.chinawalking.BPS;
import com.obvarex.android.chinawalking.FeedbackActivity2;
import com.obvarex.android.chinawalking.GP;
import com.obvarex.android.chinawalking.HelpActivity;
import com.obvarex.android.chinawalking.LongPressRouteListActivity;
import com.obvarex.android.chinawalking.MyApplication;
import com.obvarex.android.chinawalking.MyDatabaseAdapter;
import com.obvarex.android.chinawalking.MyToast;
import com.obvarex.android.chinawalking.NetworkService;
import com.obvarex.android.chinawalking.R;
import com.obvarex.android.chinawalking.Route;
import com.obvarex.android.chinawalking.RoutePlanningActivity;
import com.obvarex.android.chinawalking.SendLocationActivity;
import com.obvarex.android.chinawalking.SettingsActivity3;
import com.obvarex.android.chinawalking.ShowInterstitialAd;
import com.obvarex.android.chinawalking.SpeedAltitudeChartActivity;
import com.obvarex.android.chinawalking.SwipeDetector;
import com.obvarex.android.chinawalking.ToastAdListener;
import com.obvarex.android.chinawalking.entrance.RouteListActivity;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The activity is its own click listener for the action and settings buttons and its own check
 * listener for the bearing, always-center and voice checkboxes. Both are routed by view id in
 * onClick and onCheckedChanged. Other checkboxes and the map-type radio group get separate
 * anonymous listeners in initLayouts.
 */
public class MainActivity3 extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private Resources mResources;
    private ContentResolver mContentResolver;
    private LayoutInflater mInflater;
    private Display mDisplay;
    private Context mContext;

    protected MyDatabaseAdapter myDB;
    private ProgressDialog progressDialog;
    private DecimalFormat decimalFormat0, decimalFormat1, decimalFormat2, decimalFormat5;
    private String strYesterday;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Request code passed to requestPermissions in onCreate and matched again in
     * onRequestPermissionsResult; the two must stay equal.
     */
    private final int REQUEST_CODE_ACCESS_FINE_LOCATION = 22;
    /**
     * Gates every startService call that asks for a real location interval. It is set in onCreate
     * from the current grant and updated when the permission dialog answers.
     */
    private boolean isLocationPermissionGranted;
    private String strAndroidId;

    public NetworkService networkService;

    private TextView tvShowZoomButton;
    private TextView tvTakePhoto;
    private CheckBox cbxAlignBearing, cbxAlwaysCenter, cbxVoice, cbxMapModeTraffic, cbxMapModeNight;
    private RadioGroup rgMapType;
    private TextView tvClearMap, tvSetting, tvHelp, tvFeedback, tvSendLocation, tvDownload, tvRoutePlanning;
    /**
     * Button state of the recording controls: 0 idle, 1 recording, 2 paused. onCreate derives it
     * from the persisted pause and begin times, and it selects which setLayoutsToState method
     * styles the buttons.
     */
    private final int BUTTON_POSITION_STATE_IDLE = 0;
    private final int BUTTON_POSITION_STATE_RECORDING = 1;
    private final int BUTTON_POSITION_STATE_PAUSED = 2;

    public BaiduMap bMap;
    private MapView bMapView;
    private DrivingRouteOverlay drivingRouteOverlay;
    private WalkingRouteOverlay walkingRouteOverlay;
    private BikingRouteOverlay bikingRouteOverlay;
    /**
     * screenHeight does not stay the raw display height: setLayouts subtracts the ad and status
     * bar heights from it. Callers therefore refresh it through getScreenWidthHeight or
     * initActionLayout before each setLayouts call, or the subtraction would pile up.
     */
    private int screenHeight, screenWidth;
    /**
     * One Intent object is reused for every startService call to the location service. Its
     * interval extra is overwritten before most calls, so a call that does not set it sends
     * whatever value was put last.
     */
    private Intent intentLocation;
    private Intent intentSetting, intentFeedback, intentSendLocation, intentHelp, intentShare, intentSaveRouteName,
            intentSpeedChart, intentLongpressRoutelist, intentRoutePlanning;
    private ImageView ivPosition;
    private ImageView ivMarker, ivRoute1, ivRoute2, ivRouteList, ivSetting;
    private ScrollView svSetting;
    private View vNull;
    private TableLayout tlPosition;
    private TextView tvGpsTime, tvGpsSpeed, tvDuration, tvDistance, tvDistanceUnit,
            tvLatitudeHint, tvLatitude, tvLongitude, tvLongitude2, tvAltitude, tvAvgMaxSpeed, tvNavigateResult;
    private TablePosition mTablePosition;
    private RelativeLayout rlActions;
    private FrameLayout mapLayout;
    private AdView mAdView;
    private boolean isBannerAdPermitable;
    private View vVisible = null;
    /**
     * Time of the last saved position, set in onStart from the stored time string. A non-zero
     * value lets initMapAndRoute and setSatellite move the map to the saved position; the
     * broadcast receiver does not change it.
     */
    private long lCurrentPositionTime;

    //currentRoute
    private Route currentRoute;
    /**
     * Marker whose info window was tapped. The delete, rename and navigate results in
     * onActivityResult act on it, so it must be set before the marker-edit screen is started.
     */
    private Marker currentMarker;

    /**
     * Count of fixes received since the last onStart. The receiver zooms to DEFAULT_ZOOM_LEVEL
     * only on the first one (value 1) and afterwards only re-centers.
     */
    private int iPositionNumber;
    private int iButtonPositionState;
    private BroadcastReceiver broadcastReceiver;
    /**
     * Last fix, seeded in onStart from saved preferences and replaced by each broadcast; it is
     * handed to the route-planning screen as the starting position.
     */
    private BDLocation currentLocation;
    private String strCurrentPositionTime;
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Latitude and longitude of 0,0 (within 0.000001) are treated as "no position yet": map moves
     * and photo markers are skipped in that case.
     */
    private double dCurrentPositionLat;
    private double dCurrentPositionLng;
    private int iDp10ToPixel;
    private float mDensity;
    private int settingWidth;
    private LocationManager mLocationManager;
    private int iHeaderPressedBackgroundColor;
    private int iHeaderBackgroundColor;
    private int iHeaderPressedTextColor;
    private int iHeaderTextColor;
    private int colorOfSettingText;
    private int colorOfSelectedSettingText;
    private int colorOfSelectedSettingBackground;
    private int iCurrentRouteColor;
    private int iHistoricalRouteColor;
    private boolean isCountrySaved;

    private String strSpeedUnitValue;
    private String strDistanceUnitValue;
    private String strDistanceUnit;
    private String strSpeedUnit;
    private String strSpeedDisplay;
    /**
     * Multiplier from kilometres to the chosen distance unit (1 for km); altitude uses
     * fAltitudeUnitRatio from metres. Both are set in setDistanceUnitAndSpeedUnit and stay 1 for
     * unit value "1".
     */
    private float fDistanceUnitRatio;
    private float fAltitudeUnitRatio;
    private boolean bYardsAndMiles;
    /**
     * Speed at or above this value turns the live speed text red; it is read in onStart and
     * defaults to 80.
     */
    private float fMaxSpeedThreshold;

    /**
     * Zoom used for the first fix after onStart; animateMapToPosition treats any value below 3 as
     * "keep the current zoom".
     */
    private final float DEFAULT_ZOOM_LEVEL = 16f;
    private final int CURRENT_ROUTE_COLOR = Color.argb(200, 220, 20, 20);
    private final int HISTORICAL_ROUTE_COLOR = Color.argb(140, 20, 20, 240);
    private final String WHEN_ROUTELIST_CLICKED = "WHEN_ROUTELIST_CLICKED";
    private final int REQUEST_GOOGLEPLAY_ERROR = 11;

    /**
     * Millisecond start of the route being recorded; 0 means no route. It is mirrored to the
     * ROUTE_BEGIN_TIME preference and also serves as the lower time bound when reading recorded
     * points back from the database.
     */
    private long lRouteBeginTime = 0;
    private long lRouteId = -1;
    /**
     * Start of the pause in progress, or 0 when not paused. A non-zero value restored in onCreate
     * puts the buttons in the paused state even though a begin time is also set.
     */
    private long lPauseFromTime = 0;
    private long lRouteDuration = 0;
    /**
     * Sum of all closed pauses in milliseconds; subtracting it from elapsed wall time gives the
     * moving duration shown and saved.
     */
    private long lPauseDuration = 0;
    /**
     * Route distance in metres. It is re-read from the ROUTE_DISTANCE preference on every fix
     * rather than summed here, and reset to 0 in goToStateIdle.
     */
    private float fRouteDistance = 0;
    private float fAverageSpeed = 0;
    private float fMaxSpeed = 0;

    private float fCurrentSpeed = 0;
    private float fCurrentAltitude = 0;
    private float fCurrentBearing = 0;
    /**
     * Drawing of a followed track, created by the MSG_FOLLOW_TRACK message and cleared by the
     * clear-map item.
     */
    private FollowTrack followTrack = null;
    private String strMyRoutePoints = "";

    private boolean isSatellite = false;
    private boolean isTraffic = false;
    private boolean isSettingVisible = false;
    private boolean isAlwaysCenter = false;
    private boolean isShowZoomButton = false;
    private boolean isRotateByBearing = true;
    private boolean isPositionVisible = false;

    /**
     * Line width read in initMapAndRoute from the route line width preference; the live route is
     * drawn 2 wider.
     */
    private int iRouteLineWidth = 8;
    /**
     * Metres added to the reported altitude before unit conversion; loaded in onStart.
     */
    private int iAltitudeCalibration = 0;//meter
    protected boolean isLatitudeLongitudeAllowed=false;
    private boolean isNightMode = false;
    /**
     * Window brightness used by setScreenBrightness when dimming; the window accepts 0 to 1.
     */
    private final float SCREEN_BRIGHTNESS_NIGHT_DRIVING = 0.1f;
    /**
     * Each ad probability is compared with Math.random(), so 0.7 shows the banner on about 70
     * percent of eligible screens; -1 can never pass the check.
     */
    private final float AD_POSSIBILITY_BANNER = 0.7f;
    private final float AD_POSSIBILITY_INTERSTITIAL_PHOTO = 0.25f;
    private final float AD_POSSIBILITY_INTERSTITIAL_NAVIGATE = 0.80f;
    private final float AD_POSSIBILITY_NO = -1.0f;
    /**
     * Measured map size recorded by the pre-draw listener from getMapMeasuredSize; hasMeasured
     * false asks the next pre-draw to record it again.
     */
    private int mapWidth;
    private int mapHeight;
    private boolean hasMeasured;

    /**
     * Time string of the last processed fix, used to drop repeated broadcasts that carry the same
     * time.
     */
    private String strLastPositionTime = "";

    private int iAdHeight = 0;
    /**
     * Main-thread handler for deferred and repeating UI work. MSG_UPDATE_TABLE_POSITION_INFO
     * reschedules itself through updateTablePositionInfo, so removing that message is what stops
     * the ticking. Message codes here and GP.MSG_DRAW_RECORDING_ROUTE share one "what" space.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_TABLE_POSITION_INFO:
                    updateTablePositionInfo();
                    break;
                case MSG_CLEARMAP_UNSELECTED:
                    // Closes the settings panel after the delay set by the clear-map click.
                    leftAnimateInvisible(svSetting);
                    break;
                case MSG_FOLLOW_TRACK:
                    Log.d("ChinaWalking", "---Follow a route:" + mapWidth + "," + mapHeight);
                    // FollowTrack is given the measured map size; this message is sent one second
                    // after initMapAndRoute so the pre-draw listener has had a chance to fill
                    // mapWidth and mapHeight, which are still 0 until then.
                    followTrack = new FollowTrack(mContext, bMap, myDB, mapWidth, mapHeight);
                    followTrack.draw();
                    break;
                case GP.MSG_DRAW_RECORDING_ROUTE: // draw the current recording route
                    // Draws the points loaded by drawCurrentRecordingRoute, fitted to the screen
                    // size; it runs 600 ms after the load is queued.
                    currentRoute.drawWithBounds(screenWidth, screenHeight);
                    break;
                default:
                    Log.v("ChinaWalking", "Unhandled message: " + msg.what);
                    break;
            }
        }
    };

    /**
     * Values of the handler's own message codes; they must differ from each other and from
     * GP.MSG_DRAW_RECORDING_ROUTE, which the same handler switches on.
     */
    private final int MSG_UPDATE_TABLE_POSITION_INFO = 11;
    private final int MSG_CLEARMAP_UNSELECTED = 12;
    private final int MSG_FOLLOW_TRACK = 14;


    /**
     * Rising counter taken modulo the icon table size, so new markers cycle through GP.MarkerIcons
     * in order.
     */
    private int iMarkerIndex = 0;
    /**
     * Non-null while an info window is shown. A map tap first closes it, and only a tap with no
     * window open starts placing a new marker.
     */
    private InfoWindow onlyOneInfoWindow = null;

    /**
     * Marker placed by a map tap that follows the map center while isMarkerMovingPermitabble is
     * true; it is saved or removed when the user confirms or cancels.
     */
    private Marker markerMoved;
    private boolean isMarkerMovingPermitabble = false;

    /**
     * Location service intervals parsed from preferences in onResume: the foreground value is sent
     * while this screen is visible, the background one after onPause while recording.
     */
    private int iFatestForegroundInterval, iFatestBackgroundInterval;
    private String strFatestForegroundInterval, strFatestBackgroundInterval;

    private TextView tvPressed = null;

    /**
     * Two-way lookup between map markers and their database ids. Only markers saved with a valid
     * id are entered, so a null lookup means the marker has no database row.
     */
    protected HashMap<Marker, Long> markersMap;
    protected HashMap<Long, Marker> markersMap2;


    /**
     * Thumbnail markers of photos taken during the current route, created on first use and removed
     * when the route is stopped or discarded.
     */
    private List<Marker> listPhotoMarkerInCurrentRoute;

    private String strNavigationMode;
    /**
     * Upload sizes and timeouts; CHUNK_SIZE is the smallest progress step that updateStatus
     * reports.
     */
    public static final int PUT_THRESHOLD = 1024 * 512;
    public static final int BLOCK_SIZE = 4 * 1024 * 1024;
    public static final int CHUNK_SIZE = 256 * 1024;
    public static final int CONNECT_TIMEOUT = 10 * 1000; // 10s
    public static final int RESPONSE_TIMEOUT = 30 * 1000; // 30s
    /**
     * Progress bookkeeping for updateStatus: total length, offset last reported and time of that
     * report.
     */
    private long uploadFileLength;
    private long uploadLastOffset;
    private long uploadLastTimePoint;
    /**
     * Absolute path of the image file handed to the camera; set by createImageFile and read when
     * the capture result returns.
     */
    private String mCurrentPhotoPath;

    /**
     * Builds the screen once. The order matters: views must be inflated before initLayouts, ad
     * visibility must be chosen before setLayouts reads the ad height, the database must be open
     * and both marker maps created before drawMarkers, and currentRoute must exist before onStart
     * runs initMapAndRoute.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.d("ChinaWalking", "Main:onCreate---");
        mContext = this;
        setContentView(R.layout.activity_main3);
        Log.d("ChinaWalking", "Main:ContentView set---");

        Window window = getWindow();
        // Keeps the display on for as long as this window is visible, so the map and live values
        // stay on screen during recording.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // On Lollipop and later the content is laid out under the status bar; setMapPadding later
        // reserves 28 dp at the top so map controls stay clear of it.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
            window.setStatusBarColor(getResources().getColor(R.color.statusbar_background_main3));
        }
        // From API 23 the permission is asked at run time; the answer arrives later in
        // onRequestPermissionsResult, which starts the location service if granted. Older versions
        // have it granted at install.
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                isLocationPermissionGranted = false;
                String[] permissions = {
                        Manifest.permission.ACCESS_FINE_LOCATION
                };
                requestPermissions(permissions, REQUEST_CODE_ACCESS_FINE_LOCATION);
            } else {
                isLocationPermissionGranted = true;
            }
        } else {
            isLocationPermissionGranted = true; //Build.VERSION.SDK_INT<23, permissions are granted when installing
        }

        mResources = getResources();
        mInflater = getLayoutInflater();
        mContentResolver = getContentResolver();
        mDensity = mResources.getDisplayMetrics().density;

        mDisplay = getWindowManager().getDefaultDisplay();
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        networkService = new NetworkService(this);

        strAndroidId = GP.getAndroidId(mContext);

        //Setup intents-----
        intentLocation = new Intent(mContext, BPS.class);
        intentSetting = new Intent(mContext, SettingsActivity3.class);
        intentFeedback = new Intent(mContext, FeedbackActivity2.class);
        intentSendLocation = new Intent(mContext, SendLocationActivity.class);
        intentHelp = new Intent(mContext, HelpActivity.class);
        intentShare = new Intent(android.content.Intent.ACTION_SEND);
        intentShare.setType("text/plain");
        intentSaveRouteName = new Intent(mContext, SaveRouteInfoActivity.class);
        intentSpeedChart = new Intent(mContext, SpeedAltitudeChartActivity.class);
        intentLongpressRoutelist = new Intent(mContext, LongPressRouteListActivity.class);
        intentRoutePlanning = new Intent(mContext, RoutePlanningActivity.class);

        bMapView = (MapView) findViewById(R.id.bmap);
        bMapView.showZoomControls(false);

        bMap = bMapView.getMap();
        bMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        bMap.setMyLocationEnabled(true);
        // Starts from a fixed wide view at zoom level 5 until a saved or live position moves the
        // map.
        bMap.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(new LatLng(33.d, 105.d), 5.f));
        UiSettings mUiSettings = bMap.getUiSettings();
        mUiSettings.setCompassEnabled(true);
        mUiSettings.setScrollGesturesEnabled(true);
        mUiSettings.setZoomGesturesEnabled(true);
        // Rotation by gesture is off; rotation is driven by the bearing through
        // animateMapByRotateBearing instead.
        mUiSettings.setRotateGesturesEnabled(false);
        setMapListeners();

        //Only get once for one install
        if (GP.getPref(this, "APP_INSTALL_TIME", 0L) == 0L) {
            GP.setPref(this, "APP_INSTALL_TIME", System.currentTimeMillis());
        }

        iDp10ToPixel = (int) GP.dpToPx(mDensity, 10);
        // Formats with at least one integer digit and fixed decimals; for 1234.5678 they give
        // 1235, 1234.6, 1234.57 and 1234.56780.
        decimalFormat0 = new DecimalFormat("##0");
        decimalFormat1 = new DecimalFormat("##0.0");
        decimalFormat2 = new DecimalFormat("##0.00");
        decimalFormat5 = new DecimalFormat("##0.00000");
        strYesterday = getString(R.string.yesterday);
        iHeaderPressedBackgroundColor = mResources.getColor(R.color.headerPressed_bg);
        iHeaderBackgroundColor = mResources.getColor(R.color.header_bg);
        iHeaderPressedTextColor = mResources.getColor(R.color.headerPressed_text_color);
        iHeaderTextColor = mResources.getColor(R.color.header_text_color);
        colorOfSettingText = mResources.getColor(R.color.setting_text_color);
        colorOfSelectedSettingText = mResources.getColor(R.color.setting_selected_text_color);
        colorOfSelectedSettingBackground = mResources.getColor(R.color.setting_selected_background_color);
        // Restores an unfinished route from preferences. For example, begin time set and pause
        // time 0 gives the recording state, a non-zero pause time gives paused, and both 0 give
        // idle.
        lRouteId = GP.getPref(this, "ROUTE_ID", -1L);
        lRouteBeginTime = GP.getPref(this, "ROUTE_BEGIN_TIME", 0L);
        lPauseFromTime = GP.getPref(this, "PAUSE_FROM_TIME", 0L);
        lPauseDuration = GP.getPref(this, "PAUSE_DURATION", 0L);
        fRouteDistance = GP.getPref(this, "ROUTE_DISTANCE", 0.0F);
        fMaxSpeed = GP.getPref(this, "MAX_SPEED", 0.0F);
        iButtonPositionState = (lPauseFromTime > 0 ? BUTTON_POSITION_STATE_PAUSED : (lRouteBeginTime > 0 ? BUTTON_POSITION_STATE_RECORDING : BUTTON_POSITION_STATE_IDLE)); //BUTTON_POSITION_STATE_PAUSED=2,  RECORDING=1

        isLatitudeLongitudeAllowed = GP.getSharedPref(this, "pref_latitude_longitude_allowed", false);
        Log.d("ChinaWalking", "Main:GP.getPref and init parameters---");

        getScreenWidthHeight();
        initLayouts();
        initActionLayout();
        mAdView = (AdView) findViewById(R.id.ad);
        // The banner is used only when ads are allowed, a 70 percent random draw passes, and the
        // screen is portrait; otherwise the view is removed from layout.
        isBannerAdPermitable = GP.isAdPermitable(this) && Math.random() < AD_POSSIBILITY_BANNER && mResources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if (isBannerAdPermitable) {
            Log.d("ChinaWalking", "Main:AdViews Yes---");
            mAdView.setVisibility(View.VISIBLE);
            mAdView.setAdListener(new ToastAdListener(this));
            mAdView.loadAd(new AdRequest.Builder().build());
        } else {
            Log.d("ChinaWalking", "Main:AdViews No---");
            mAdView.setVisibility(View.GONE);
        }

        Log.d("ChinaWalking", "Main:get Views---");
        // Sizes the position table, subtracts ad and status bar height from screenHeight and
        // styles the buttons for the restored state; while recording it also starts the
        // once-per-second table update.
        setLayouts();
        setActionLayout();

        hasMeasured = false;
        getMapMeasuredSize();

        myDB = new MyDatabaseAdapter(this);
        myDB.open(); //You need to call this before calling any database operations.

        markersMap = new HashMap<Marker, Long>();
        markersMap2 = new HashMap<Long, Marker>();
        drawMarkers(); //needs to be after markersMap=new HashMap<Marker, Long>()

        // Empty route drawing object bound to the map; initMapAndRoute fills its style and, during
        // a recording, its points.
        currentRoute = new Route(bMap);

    }

    /**
     * Runs each time the screen becomes visible. It offers the GPS settings dialog if GPS is off,
     * reloads units and thresholds, restores the last saved position into the table and map, then
     * restyles the map and live route in initMapAndRoute, which needs the unit ratio set here
     * first.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.d("ChinaWalking", "Main3:onStart---");
        turnOnGps();

        iPositionNumber = 0;
        setDistanceUnitAndSpeedUnit();
        strSpeedDisplay = "1";
        // The float preference uses -99999 as "not set"; any value below -99990 falls back to the
        // string setting, and text that is not an integer gives 0. For example "-12" gives -12
        // metres.
        iAltitudeCalibration = (int) GP.getPref(this, "pref_altitude_calibration", -99999f);
        if (iAltitudeCalibration < -99990) {
            String strAltitude = GP.getSharedPref(this, "pref_altitude_calibration", "0");
            try {
                iAltitudeCalibration = Integer.valueOf(strAltitude);
            } catch (NumberFormatException e) {
                iAltitudeCalibration = 0;
            }
        }
        Log.d("ChinaWalking", "AltitudeCalibration:" + iAltitudeCalibration + " meter");
        // A negative float preference means "not set", so the string setting is parsed instead,
        // defaulting to 80; unparsable text also gives 80.
        fMaxSpeedThreshold = GP.getPref(this, "pref_max_speed_threshold", -1f);
        if (fMaxSpeedThreshold < 0) {
            String strMaxSpeed = GP.getSharedPref(this, "pref_max_speed_threshold", "80");
            try {
                fMaxSpeedThreshold = Float.valueOf(strMaxSpeed);
            } catch (NumberFormatException e) {
                fMaxSpeedThreshold = 80;
            }
        }
        Log.d("ChinaWalking", "MaxSpeedThreshold:" + fMaxSpeedThreshold + " km/h");
        String strFrequency = GP.getSharedPref(this, "pref_voice_frequency", "0");
        // Any voice frequency other than "0" checks the box. The check listener is already
        // attached, so if this changes the box state onCheckedChanged runs and rewrites the voice
        // preferences and counters.
        cbxVoice.setChecked(!strFrequency.equals("0"));

        isLatitudeLongitudeAllowed = GP.getSharedPref(this, "pref_latitude_longitude_allowed", false);
        findViewById(R.id.trllHint).setVisibility(isLatitudeLongitudeAllowed ? View.VISIBLE : View.GONE);
        findViewById(R.id.trll).setVisibility(isLatitudeLongitudeAllowed ? View.VISIBLE : View.GONE);

        //Get formerly saved position from preferences.-----
        SharedPreferences settings = this.getSharedPreferences("com.obvarex.android.chinawalking.prefs", Context.MODE_PRIVATE);
        dCurrentPositionLat = (double) settings.getFloat("CURRENT_POSITION_LATITUDE", 0f);
        dCurrentPositionLng = (double) settings.getFloat("CURRENT_POSITION_LONGITUDE", 0f);
        strCurrentPositionTime = settings.getString("CURRENT_POSITION_TIME_STRING", "");
        currentLocation = new BDLocation();
        currentLocation.setLatitude(dCurrentPositionLat);
        currentLocation.setLongitude(dCurrentPositionLng);
        // lCurrentPositionTime is set only when a time string was saved, so a first launch with no
        // saved fix does not move the map.
        if (!"".equals(strCurrentPositionTime)) {
            currentLocation.setTime(strCurrentPositionTime);
            lCurrentPositionTime = GP.timeString2long(strCurrentPositionTime);
        }
        // Shows only the text after the first space of the saved time string, and only when that
        // space is not the first character.
        if (!"".equals(strCurrentPositionTime) && strCurrentPositionTime.indexOf(' ') > 0) {
            tvGpsTime.setText(strCurrentPositionTime.substring(strCurrentPositionTime.indexOf(' ') + 1));
        }
        tvLatitude.setText(decimalFormat5.format(dCurrentPositionLat));
        tvLongitude.setText(decimalFormat5.format(dCurrentPositionLng));
        tvLongitude2.setText(decimalFormat5.format(dCurrentPositionLng));

        // Colour for historical routes, read from the same private preference file as the saved
        // position.
        iHistoricalRouteColor = settings.getInt("pref_route_line_color", GP.DEFAULT_HISTORICAL_ROUTE_COLOR);

        initMapAndRoute();

    }

    /**
     * Dispatches results from the helper screens by request code and then by result code. Several
     * branches read extras from data without a null check, so those screens are expected to return
     * data with those result codes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("ChinaWalking", "Main3:onActivityResult---");
        MyApplication.activityOfProgressDialog = GP.MAIN3_ACTIVITY;
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_GOOGLEPLAY_ERROR) {
            MyToast.show(mContext, "Please restart the application.", Toast.LENGTH_LONG);
            // The Google Play error request ends this screen after asking the user to restart.
            finish();

        } else if (GP.requestCode_saveRoute == requestCode) {
            switch (resultCode) {
                // Discarding deletes the route row and its drawings and returns to idle without
                // saving.
                case GP.resultCode_discard:
                    Log.d("ChinaWalking", "main:route discard.");
                    doRouteDeleted();
                    clearNavigationResult();
                    break;
                case GP.resultCode_back: //
                case GP.resultCode_cancel:
                    break;
                case GP.resultCode_save: //Selected
                    Bundle bundle = data.getExtras();
                    String strRouteName = bundle.getString("com.obvarex.android.chinawalking.intentExtraName_routeName");
                    String strRouteDesc = bundle.getString("com.obvarex.android.chinawalking.intentExtraName_routeDesc");
                    int iRouteType = bundle.getInt("com.obvarex.android.chinawalking.intentExtraName_routeType");
                    // An empty name is replaced by the "begins from" text plus the formatted begin
                    // time.
                    if ("".equals(strRouteName)) {
                        strRouteName = getString(R.string.routeNameBeginFrom) + " " + GP.long2Date(lRouteBeginTime, 16, false, strYesterday);
                    }
                    logFirebaseAnalytics("SaveARoute");
                    Log.d("ChinaWalking", "main:route will be saved! name:" + strRouteName);
                    // Saves the route with the chosen name, description and type, then resets to
                    // idle; the route list is flagged to reload.
                    doRouteStopped(strRouteName, strRouteDesc, iRouteType);
                    clearNavigationResult();
                    MyApplication.needToRefreshMyRouteList=true;
                    break;
            }
        } else if (GP.requestCode_clickInfoWindow == requestCode) {
            switch (resultCode) {
                case GP.resultCode_discard:
                    break;
                case GP.resultCode_back:
                    break;
                case GP.resultCode_confirm_delete://delete
                    deleteMarker(currentMarker);
                    break;
                case GP.resultCode_confirm_save://rename
                    String strMarkerName = currentMarker.getTitle();
                    String strNewName = data.getExtras().getString("com.obvarex.android.chinawalking.intentExtraName_markerName");
                    int iClickedColor = data.getExtras().getInt("com.obvarex.android.chinawalking.intentExtraName_markerColorId");
                    // An empty name becomes one space, which buildInfoWindow treats as blank and
                    // hides the title line.
                    if ("".equals(strNewName)) strNewName = " ";
                    // The open window shows the old title, so it is hidden and rebuilt with the
                    // new one.
                    bMap.hideInfoWindow();
                    currentMarker.setTitle(strNewName);
                    buildInfoWindow(currentMarker);
                    // Only markers with a database id can be renamed in storage; others change on
                    // the map only.
                    if (markersMap.get(currentMarker) != null) {
                        int iResult = myDB.editMarker(markersMap.get(currentMarker), strNewName, iClickedColor);
                        Log.d("ChinaWalking", "The marker is renamed:" + strNewName + ", result:" + iResult);
                    } else {
                        Log.e("ChinaWalking", "Can't save the marker name's change---");
                    }
                    break;
                case 5://To photo selected
                    break;
                case 6://To location selected
                    break;
                case GP.resultCode_navigate://navigate to current location
                    strNavigationMode = data.getExtras().getString("com.obvarex.android.chinawalking.navigationMode");
                    // Plans a route from the current position to the tapped marker in the mode
                    // chosen on the marker screen.
                    showDirections(new LatLng(dCurrentPositionLat, dCurrentPositionLng), currentMarker.getPosition(), strNavigationMode);
                    break;
                case 9://To Grasp Screen
                    break;
                default:
                    break;
            }
        } else if (GP.requestCode_newMarkerName == requestCode) {
            switch (resultCode) {
                case GP.resultCode_cancel:
                    // Cancelling the name removes the temporary marker placed by the map tap.
                    if (markerMoved != null) {
                        markerMoved.remove();
                    }
                    break;
                case GP.resultCode_confirm_save://Save markerMoved
                    Bundle bundle = data.getExtras();
                    String strMarkerName = bundle.getString("com.obvarex.android.chinawalking.intentExtraName_markerName");
                    int iClickedColor = bundle.getInt("com.obvarex.android.chinawalking.intentExtraName_markerColorId");
                    // A missing name is stored as empty text, so saveMovedMarker leaves the marker
                    // untitled.
                    if (strMarkerName == null) strMarkerName = "";
                    saveMovedMarker(strMarkerName, iClickedColor);
                    break;
            }

        } else if (GP.requestCode_getDirections == requestCode) {
            switch (resultCode) {
                case GP.resultCode_ok://route directions
                    // The five strings are start city, start place, destination city, destination
                    // place and travel mode, in the order of the string form of showDirections.
                    String[] points = data.getExtras().getStringArray("com.obvarex.android.chinawalking.directionPoints");
                    showDirections(points[0], points[1], points[2], points[3], points[4]);
                    break;
            }

        } else if (GP.requestCode_takePhoto == requestCode) {
            // The camera writes the image to the file passed as EXTRA_OUTPUT, so the handler
            // registers that file with the media store and then pins its thumbnail at the current
            // position; the returned data is only logged.
            if (resultCode == RESULT_OK) { //photo taken
                addPhotoToMediaStore();
                displayCurrentPhotoOnCurrentLocation();
                if (data != null && data.hasExtra("data")) { //Bitmap
                    Log.d("ChinaWalking", "photo taken：" + data.getAction() + "," + data.getData() + "," + data.getDataString() + ",scheme:" + data.getScheme());
                } else {
                    Log.d("ChinaWalking", "NO photo return?---");
                }
            }
        }
    }

    /**
     * Handles rotation without recreating the activity: sizes are re-read, padding reset, the
     * banner re-decided, the layout redone and the map re-measured. The position table becomes
     * hidden because setLayouts sets it GONE, which is why isPositionVisible is cleared first.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d("ChinaWalking", "Main:onConfigurationChanged---");
        super.onConfigurationChanged(newConfig);
        isPositionVisible = false;
        getScreenWidthHeight();
        setMapPadding(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isBannerAdPermitable = false;
            mAdView.setVisibility(View.GONE);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Returning to portrait repeats the 70 percent draw, so the banner can appear or
            // disappear after a rotation.
            isBannerAdPermitable = GP.isAdPermitable(this) && Math.random() < AD_POSSIBILITY_BANNER;
            if (isBannerAdPermitable) {
                mAdView.setVisibility(View.VISIBLE);
                mAdView.setAdListener(new ToastAdListener(this));
                mAdView.loadAd(new AdRequest.Builder().build());
            } else {
                mAdView.setVisibility(View.GONE);
            }
        } else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            //Consider the device to have been slide-opened, or otherwise the keyboard is visible.
        } else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
            //Consider the keyboard to have been hidden.
        }
        setLayouts();
        // Clearing the flag lets a pre-draw listener record the new size. Each call adds one more
        // listener; they all share hasMeasured, so only the first to run after the reset records a
        // size.
        hasMeasured = false;
        getMapMeasuredSize();
        if (isSettingVisible) {
            leftAnimateInvisible(svSetting);
        }
    }

    /**
     * Resumes the map and ad, restarts the once-per-second update only while recording, registers
     * the position receiver again, and asks the location service for the foreground interval if
     * permission is granted.
     */
    @Override
    public void onResume() {
        super.onResume();
        bMapView.onResume();
        if (isBannerAdPermitable) {
            mAdView.resume();
        }
        MyApplication.activityOfProgressDialog = GP.MAIN3_ACTIVITY;
        Log.d("ChinaWalking", "Main3:onResume, mapLayoutHeight:" + mapLayout.getMeasuredHeight());

        if (isSettingVisible) {
            leftAnimateInvisible(svSetting);
        }
        if (iButtonPositionState == BUTTON_POSITION_STATE_RECORDING) {
            mHandler.sendEmptyMessage(MSG_UPDATE_TABLE_POSITION_INFO);
        }
        // A new receiver is registered on every resume; onPause unregisters it, which keeps only
        // one active.
        receivePositionInfo();

        strFatestForegroundInterval = GP.getSharedPref(this, "pref_location_interval_foreground", "3");
        strFatestBackgroundInterval = GP.getSharedPref(this, "pref_location_interval_background", "10");
        // Fallbacks used when a setting is not an integer: "3" parses to 3, while text such as
        // "abc" leaves 1 for foreground and 10 for background.
        iFatestForegroundInterval = 1;
        iFatestBackgroundInterval = 10;
        try {
            iFatestForegroundInterval = Integer.valueOf(strFatestForegroundInterval);
        } catch (NumberFormatException e) {
        }
        try {
            iFatestBackgroundInterval = Integer.valueOf(strFatestBackgroundInterval);
        } catch (NumberFormatException e) {
        }

        intentLocation.putExtra("com.obvarex.android.chinawalking.intentExtraName_locationInterval", iFatestForegroundInterval);
        if (isLocationPermissionGranted) {
            Log.d("ChinaWalking", "Main3: onResume,LocationPermissionGranted, start location service----");
            startService(intentLocation);
        } else {
            Log.d("ChinaWalking", "Main3: onResume,No LocationPermission, No location service----");
        }

        logFirebaseAnalytics("resume_main_activity3");

    }

    /**
     * While a route is recording and not paused, the location service is switched to the
     * background interval so points keep coming with the screen hidden. Otherwise it is sent
     * GP.LOCATION_INTERVAL_CLOSE; that request is sent whatever the permission flag is.
     */
    @Override
    public void onPause() {
        MyApplication.activityOfProgressDialog = GP.ONPAUSE_ACTIVITY;
        if (isBannerAdPermitable) {
            mAdView.pause();
        }
        super.onPause();
        bMapView.onPause();
        Log.d("ChinaWalking", "Main:onPause---");
        // Stops the self-rescheduling table update while the screen is not visible.
        mHandler.removeMessages(MSG_UPDATE_TABLE_POSITION_INFO);
        stopReceivePositionInfo();

        if (lRouteBeginTime > 0 && lPauseFromTime == 0) {
            Log.d("ChinaWalking", "Main:onPause, GP.LOCATION_INTERVAL_BACKGROUND");
            intentLocation.putExtra("com.obvarex.android.chinawalking.intentExtraName_locationInterval", iFatestBackgroundInterval);
            if (isLocationPermissionGranted) startService(intentLocation);
        } else {
            Log.d("ChinaWalking", "Main:onPause, GP.LOCATION_INTERVAL_CLOSE");
            intentLocation.putExtra("com.obvarex.android.chinawalking.intentExtraName_locationInterval", GP.LOCATION_INTERVAL_CLOSE);
            startService(intentLocation);
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("ChinaWalking", "Main:onStop---");
    }

    /**
     * Releases the ad and the map view and closes the database opened in onCreate.
     */
    @Override
    public void onDestroy() {
        if (isBannerAdPermitable) {
            mAdView.destroy();
        }
        super.onDestroy();
        bMapView.onDestroy();
        if (myDB != null) myDB.close();
        Log.d("ChinaWalking", "Main:onDestroy---");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * When the location permission is granted the service is started right away. The interval is
     * at least 1, so a field still at 0 or below is not sent.
     */
    @Override//for Marshmallow+ Build.VERSION.SDK_INT>22
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ACCESS_FINE_LOCATION: {//22:
                if (grantResults != null && grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    isLocationPermissionGranted = true;
                    Log.d("ChinaWalking", "Main3: onRequestPermissionsResult: LocationPermissionGranted, start location service---");
                    intentLocation.putExtra("com.obvarex.android.chinawalking.intentExtraName_locationInterval", iFatestForegroundInterval >= 1 ? iFatestForegroundInterval : 1);
                    startService(intentLocation);
                } else {
                    isLocationPermissionGranted = false;
                }
            }
            break;
        }
    }

    /**
     * Reads the route line width setting as an integer; the default and any unparsable text both
     * give 12.
     */
    private int getRouteLineWidth() {
        int iRouteLineWidth = 12;
        String strRouteLineWidth = GP.getSharedPref(this, "pref_route_line_width", "12");
        try {
            iRouteLineWidth = Integer.valueOf(strRouteLineWidth);
            Log.d("ChinaWalking", "RouteLineWidth:" + iRouteLineWidth);
        } catch (NumberFormatException e) {
            Log.e("ChinaWalking", "NumberFormatException", e);
        }
        return iRouteLineWidth;
    }

    /**
     * Restores map options from preferences into the checkboxes and radio group. Their listeners
     * fire only when the checked state actually changes, and then apply the option and save it
     * again. It also styles the live route, redraws an unfinished recording and starts drawing a
     * followed track.
     */
    private void initMapAndRoute() {
        Log.d("ChinaWalking", "init map------");
        if (bMap != null) {
            isShowZoomButton = GP.getPref(this, "pref_show_zoom_button", false);
            setWhetherShowZoomButton();

            isAlwaysCenter = GP.getPref(this, "pref_always_center", true);
            cbxAlwaysCenter.setChecked(isAlwaysCenter);

            isTraffic = GP.getPref(this, "pref_is_traffic", false);
            cbxMapModeTraffic.setChecked(isTraffic);

            isNightMode = GP.getPref(this, "pref_night_mode", false);
            cbxMapModeNight.setChecked(isNightMode);

            // Any stored type other than satellite selects the default map.
            int mapType = GP.getPref(this, "pref_map_type", BaiduMap.MAP_TYPE_NORMAL);
            if (mapType == BaiduMap.MAP_TYPE_SATELLITE) {
                rgMapType.check(R.id.rbMapTypeSatellite);
            } else if (mapType == BaiduMap.MAP_TYPE_NORMAL) {
                rgMapType.check(R.id.rbMapTypeDefault);
            } else {
                rgMapType.check(R.id.rbMapTypeDefault);
            }

            isRotateByBearing = GP.getPref(this, "pref_rotate_by_bearing", true);
            cbxAlignBearing.setChecked(isRotateByBearing);


            if (lCurrentPositionTime != 0) {
                animateMapToCurrentPosition(DEFAULT_ZOOM_LEVEL);
            }

            // The live route uses the fixed current-route colour and is drawn 2 wider than the
            // width setting.
            iCurrentRouteColor = GP.DEFAULT_CURRENT_ROUTE_COLOR;
            iRouteLineWidth = getRouteLineWidth();
            // NavigationRoute parameters----------
            currentRoute.setSpeedUnit(fDistanceUnitRatio, strSpeedUnitValue, strSpeedUnit);
            currentRoute.readyForNewDrawing(iCurrentRouteColor, iRouteLineWidth + 2);

            //Draw current track line when a recording is in progress----
            if (lRouteBeginTime > 0) {
                drawCurrentRecordingRoute();
            }

            // Track following is deferred by one second so the map size can be measured first.
            if (MyApplication.followedTrackType != TypesOfFollowedTrack.NONE) {
                mHandler.sendEmptyMessageDelayed(MSG_FOLLOW_TRACK, 1000);
            }

        } else {
            Log.e("ChinaWalking", "Baidu map = null, app will exit------");
            MyToast.show(mContext, "无法显示地图，无奈退出。", Toast.LENGTH_LONG);
            finish();
        }
    }

    /**
     * One listener for three checkboxes, told apart by view id. Each change is saved to
     * preferences so initMapAndRoute and onStart restore it.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        String strOld;
        switch (buttonView.getId()) {
            case R.id.cbxAlignBearing:
                isRotateByBearing = isChecked;
                Log.d("ChinaWalking", "isRotateByBearing:" + isRotateByBearing);
                GP.setPref(this, "pref_rotate_by_bearing", isRotateByBearing);
                setWhetherAlignBearing();
                break;
            case R.id.cbxAlwaysCenter: //
                isAlwaysCenter = isChecked;
                Log.d("ChinaWalking", "isAlwaysCenter:" + isAlwaysCenter);
                GP.setPref(this, "pref_always_center", isAlwaysCenter);
                // The locate button is hidden while the map keeps itself centered, since there is
                // nothing to return to.
                findViewById(R.id.ivLocating).setVisibility(isAlwaysCenter ? View.GONE : View.VISIBLE);//isAlwaysCenter 时不用知道如何回到中心
                break;
            case R.id.cbxVoice:
                // Turning voice on restores the previous frequency, default "3"; turning it off
                // stores "0". Either way the voice baseline time and distance are reset to now and
                // the speak counter to 0.
                if (isChecked) {
                    strOld = GP.getPref(mContext, "pref_voice_frequency_old", "3");
                    GP.setSharedPref(mContext, "pref_voice_frequency", strOld);
                } else {
                    GP.setSharedPref(mContext, "pref_voice_frequency", "0");
                }
                GP.setPref(mContext, "pref_voice_frequency_setting_time", System.currentTimeMillis());
                GP.setPref(mContext, "pref_voice_frequency_setting_distance", GP.getPref(mContext, "ROUTE_DISTANCE", 0f));
                GP.setPref(mContext, "pref_voice_speak_times", 0);
                break;
        }
    }

    /**
     * One click handler for the action buttons and settings items, chosen by view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivCancelMarker:
                isMarkerMovingPermitabble = false;
                // The cancel and save buttons are shown only while a marker is being placed, so
                // markerMoved is set when they are pressed.
                markerMoved.remove();
                changeActionsButtonWhenMovingMarker(false);
                break;
            case R.id.ivLocating:
                if (bMap != null) {
                    bMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(dCurrentPositionLat, dCurrentPositionLng))); //set animate center the current position
                }
                break;
            case R.id.ivPosition:
                Log.d("ChinaWalking", "ivPosition pressed!");
                doImagePositionPressed();
                break;
            case R.id.ivRoute1:
                Log.d("ChinaWalking", "ivRoute1 pressed!");
                doImageRoute1Pressed();
                break;
            case R.id.ivRoute2:
                Log.d("ChinaWalking", "ivRoute2 pressed!");
                doImageRoute2Pressed();
                break;
            case R.id.ivRouteList:
                // The list lies under this screen when it started it: back to it, not a second copy.
                startActivity(new Intent(mContext, RouteListActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                break;
            case R.id.ivSaveMarker:
                // Stops the marker from following the map and opens the naming screen; its answer
                // returns as requestCode_newMarkerName, which saves or removes the marker.
                isMarkerMovingPermitabble = false;    //stop the movement of the marker to save it
                changeActionsButtonWhenMovingMarker(false);
                intentLongpressRoutelist.putExtra("com.obvarex.android.chinawalking.intentExtraName_action", "action_new_markername");
                intentLongpressRoutelist.putExtra("com.obvarex.android.chinawalking.intentExtraName_routeName", "");
                startActivityForResult(intentLongpressRoutelist, GP.requestCode_newMarkerName);
                break;
            case R.id.ivSetting:
                Log.d("ChinaWalking", "ivSetting pressed!");
                // Toggles the settings panel. Before opening, the highlight left on previously
                // pressed items is cleared and the position table is moved out of the way.
                if (isSettingVisible) {
                    leftAnimateInvisible(svSetting);
                } else {
                    tvTakePhoto.setBackgroundResource(0);
                    tvRoutePlanning.setBackgroundResource(0);
                    tvSendLocation.setBackgroundResource(0);
                    tvSetting.setBackgroundResource(0);
                    tvHelp.setBackgroundResource(0);
                    tvFeedback.setBackgroundResource(0);
                    tvDownload.setBackgroundResource(0);
                    if (isPositionVisible) {
                        // Inside this branch isPositionVisible is true, so the toggle always sets
                        // it to false.
                        isPositionVisible = (isPositionVisible) ? false : true;
                        mTablePosition.animateToLeftInvisible();
                    }
                    animateSettingVisible();
                }
                break;
            case R.id.tvClearMap:
                Log.d("ChinaWalking", "tvClearMap pressed!");
                // The panel closes 400 ms later through MSG_CLEARMAP_UNSELECTED.
                mHandler.sendEmptyMessageDelayed(MSG_CLEARMAP_UNSELECTED, 400);
                if (followTrack != null) followTrack.clearAll();// remove follow track
                // Clearing the type stops initMapAndRoute from drawing the track again on the next
                // start.
                MyApplication.followedTrackType = TypesOfFollowedTrack.NONE; // stop subsequent track following

                clearMarkers();
                clearNavigationResult();
                break;
            case R.id.tvDownload:
                Log.d("ChinaWalking", "tvDownload pressed!");
                tvDownload.setBackgroundColor(colorOfSelectedSettingBackground);
                startActivity(new Intent(mContext, AllAppsActivity.class));
                break;
            case R.id.tvFeedback:
                Log.d("ChinaWalking", "tvFeedback pressed!");
                tvFeedback.setBackgroundColor(colorOfSelectedSettingBackground);
                startActivity(intentFeedback);
                break;
            case R.id.tvHelp:
                Log.d("ChinaWalking", "tvHelp pressed!");
                tvHelp.setBackgroundColor(colorOfSelectedSettingBackground);
                startActivity(intentHelp);
                break;
            case R.id.tvRoutePlanning:
                Log.d("ChinaWalking", "tvRoutePlanning pressed!");
                tvRoutePlanning.setBackgroundColor(colorOfSelectedSettingBackground);
                // The current fix is passed as the start; the planned points come back as
                // requestCode_getDirections.
                intentRoutePlanning.putExtra("com.obvarex.android.chinawalking.intentExtraName_position", currentLocation);
                startActivityForResult(intentRoutePlanning, GP.requestCode_getDirections);
                break;
            case R.id.tvSendLocation:
                Log.d("ChinaWalking", "tvSendLocation pressed!");
                tvSendLocation.setBackgroundColor(colorOfSelectedSettingBackground);
                startActivity(intentSendLocation);
                break;
            case R.id.tvSetting:
                Log.d("ChinaWalking", "tvSetting pressed!");
                tvSetting.setBackgroundColor(colorOfSelectedSettingBackground);
                startActivity(intentSetting);
                break;
            case R.id.tvShowZoomButton:
                Log.d("ChinaWalking", "tvShowZoomButton pressed!");
                isShowZoomButton = isShowZoomButton ? false : true;
                GP.setPref(this, "pref_show_zoom_button", isShowZoomButton);
                setWhetherShowZoomButton();
                leftAnimateInvisible(svSetting);
                break;
            case R.id.tvTakePhoto:
                Log.d("ChinaWalking", "tvTakePhoto pressed!");
                tvTakePhoto.setBackgroundColor(colorOfSelectedSettingBackground);
                // Opens the camera only if some app can handle the capture intent and the target
                // file could be prepared. The FileProvider authority is the package name plus
                // ".provider", which must match the provider the app declares.
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    // Create the File where the photo should go
                    File photoFile = null;
                    try {
                        photoFile = createImageFile();
                    } catch (IOException ex) {
                        // Error occurred while creating the File
                    }
                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(mContext, getApplicationContext().getPackageName() + ".provider", photoFile));
                        startActivityForResult(takePictureIntent, GP.requestCode_takePhoto);
                    }
                }
                break;


        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Reserves 28 dp at the top in both orientations and also 60 dp at the bottom in portrait; any
     * other orientation value leaves the padding unchanged.
     */
    private void setMapPadding(Configuration config) {
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE && bMap != null) {
            bMap.setViewPadding(0, (int) GP.dpToPx(mDensity, 28), 0, 0);
        } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT && bMap != null) {
            bMap.setViewPadding(0, (int) GP.dpToPx(mDensity, 28), 0, (int) GP.dpToPx(mDensity, 60));
        }
    }

    /**
     * Returns icons in rotation: with three icons the calls give indexes 0, 1, 2, 0 and so on.
     */
    private int getMarkerDrawableId() {
        return GP.MarkerIcons[iMarkerIndex++ % GP.MarkerIcons.length];
    }

    /**
     * Shows the single info window for a marker. The marker's extra bundle supplies its type,
     * message and creation time. Tapping the window opens the edit screen for "marker" types and
     * just closes it for others.
     */
    private void buildInfoWindow(Marker marker) {

        Bundle bundle = marker.getExtraInfo();
        final Marker markerClicked = marker;
        final String markerType = bundle.getString("bundle_marker_type");//photo, marker, arrow
        String markerMessage = bundle.getString("bundle_marker_message");
        long lMarkerMakeTime = bundle.getLong("bundle_overlay_maketime");
        String markerTitle = marker.getTitle();
        LinearLayout info = (LinearLayout) mInflater.inflate(R.layout.infowindow, null);
        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (markerType.equals("marker")) {
                    // Remembers the marker so the edit screen's result can delete, rename or
                    // navigate to it.
                    currentMarker = markerClicked;
                    intentLongpressRoutelist.putExtra("com.obvarex.android.chinawalking.intentExtraName_action", "action_click_infowindow");
                    intentLongpressRoutelist.putExtra("com.obvarex.android.chinawalking.intentExtraName_routeName", markerClicked.getTitle());
                    startActivityForResult(intentLongpressRoutelist, GP.requestCode_clickInfoWindow);
                } else {
                    bMap.hideInfoWindow();
                    onlyOneInfoWindow = null;
                }
            }
        });
        TextView tvMarkerTitle = (TextView) info.findViewById(R.id.tvMarkerTitle);
        TextView tvMarkerMessage = (TextView) info.findViewById(R.id.tvMarkerMessage);
        int iSizePixel = getResources().getDimensionPixelSize(R.dimen.routeinfo_text_size);
        // Window offset above the marker: two text lines plus 8 dp padding twice plus 20 px. For
        // example with 40 px text and density 2 it is 40×2 + 16×2 + 20 = 132 px, and without a
        // title 132 − 40 − 10 = 82 px.
        int iHeight = iSizePixel * 2 + (int) GP.dpToPx(mDensity, 8) * 2 + 20;
        if (markerTitle == null || markerTitle.trim().equals("")) {
            tvMarkerTitle.setVisibility(View.GONE);
            iHeight = iHeight - iSizePixel - 10;
        } else {
            tvMarkerTitle.setText(markerTitle);
        }
        // With no stored message the creation time is shown instead.
        if (markerMessage == null || markerMessage.trim().equals("")) {
            tvMarkerMessage.setText(GP.long2Date(lMarkerMakeTime, 16, true, strYesterday));
        } else {
            tvMarkerMessage.setText(markerMessage);
        }
        // The window is anchored at the marker position passed through the projection to screen
        // coordinates and back.
        Point point = bMap.getProjection().toScreenLocation(marker.getPosition());
        LatLng ll = bMap.getProjection().fromScreenLocation(point);
        onlyOneInfoWindow = new InfoWindow(info, ll, iHeight);//view, position, yOffset
        bMap.showInfoWindow(onlyOneInfoWindow);
    }

    /**
     * Registers map callbacks: padding once the map has loaded, info windows for marker clicks,
     * marker following during map moves, and map taps that close a window or begin placing a
     * marker.
     */
    private void setMapListeners() {
        if (bMap != null) {
            bMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    setMapPadding(mResources.getConfiguration());
                }
            });

            bMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) { // return true: the click is handled here. false: the map performs the default behavior.
                    boolean bDone = false;
                    Log.d("ChinaWalking", "onMarkerClick()---");
                    Bundle bundle = marker.getExtraInfo();
                    if (bundle != null) {
                        String markerType = bundle.getString("bundle_marker_type");//photo, marker, arrow
                        if (markerType.equals("photo")) {

                        } else if (markerType.equals("arrow") || markerType.equals("marker")) {
                            buildInfoWindow(marker);
                            bDone = true;
                        }
                    }
                    return bDone;
                }
            });

            bMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
                @Override
                public void onMapStatusChangeStart(MapStatus arg0) {
                }

                @Override
                public void onMapStatusChangeStart(MapStatus arg0, int arg1) {
                }

                @Override
                public void onMapStatusChangeFinish(MapStatus arg0) {
                }

                @Override
                public void onMapStatusChange(MapStatus arg0) {
                    // While placing, the marker tracks the map center, so panning the map drags
                    // the marker.
                    if (isMarkerMovingPermitabble && markerMoved != null) {
                        markerMoved.setPosition(arg0.target);
                    }
                }
            });

            bMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng arg0) {
                    Log.d("ChinaWalking", "onMapClick()---");
                    // A tap with an info window open only closes it. Otherwise, if no marker is
                    // being placed, the map centers on the tapped point at the same zoom, a marker
                    // is added there with the next icon, and the action buttons switch to save and
                    // cancel.
                    if (onlyOneInfoWindow != null) {
                        bMap.hideInfoWindow();
                        onlyOneInfoWindow = null;
                    } else {
                        if (!isMarkerMovingPermitabble) {
                            isMarkerMovingPermitabble = true;
                            changeActionsButtonWhenMovingMarker(true);
                            bMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(arg0, bMap.getMapStatus().zoom));
                            markerMoved = (Marker) bMap.addOverlay(new MarkerOptions()
                                    .position(arg0)
                                    .icon(BitmapDescriptorFactory
                                            .fromResource(getMarkerDrawableId())));
                        }
                    }
                }

                @Override
                public boolean onMapPoiClick(MapPoi mapPoi) {
                    return false;
                }
            });

        }
    }

    /**
     * true shows only the cancel and save buttons for a marker being placed; false restores the
     * recording, settings and position buttons.
     */
    private void changeActionsButtonWhenMovingMarker(boolean flag) { //flag=true: when click on map.
        findViewById(R.id.llRecordingButtons).setVisibility(flag ? View.GONE : View.VISIBLE);
        ivSetting.setVisibility(flag ? View.GONE : View.VISIBLE);
        ivPosition.setVisibility(flag ? View.GONE : View.VISIBLE);
        findViewById(R.id.ivCancelMarker).setVisibility(flag ? View.VISIBLE : View.GONE);
        findViewById(R.id.ivSaveMarker).setVisibility(flag ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds the path of the next photo in the public camera folder, naming it with the date
     * pattern resource applied to now. It only builds the File object and stores its path in
     * mCurrentPhotoPath for the capture result.
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    private File createImageFile() throws IOException {
        // Create an image file name
        SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.image_file_name_format), Locale.getDefault());
        Date d = new Date();
        String imageFileName = sdf.format(d);
        Log.d("ChinaWalking", "photo path:" + imageFileName);
        String strDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + "/Camera";
        File image = new File(strDir, imageFileName + ".jpg");
        Log.d("ChinaWalking", "photo path:" + image.getAbsolutePath());//Save a file: path for use with ACTION_VIEW intents
        mCurrentPhotoPath = image.getAbsolutePath();

        return image;
    }

    /**
     * Adds a media store row for the captured photo and then broadcasts a media scan of the file.
     * DATE_TAKEN is in milliseconds, while DATE_ADDED and DATE_MODIFIED are in seconds, so 5,250
     * ms gives 5.
     */
    private void addPhotoToMediaStore() {
        try {
            long lTakenTime = System.currentTimeMillis();
            long lTakenSeconds = lTakenTime / 1000;
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.ImageColumns.DATA, mCurrentPhotoPath);
            // Title and display name start at the first "IMG" in the path; if there is none,
            // substring(-1) throws and the catch skips the whole insert, while the scan below
            // still runs.
            int i = mCurrentPhotoPath.indexOf("IMG");
            values.put(MediaStore.Images.ImageColumns.TITLE, mCurrentPhotoPath.substring(i));
            values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, mCurrentPhotoPath.substring(i));
            values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, lTakenTime);
            values.put(MediaStore.Images.ImageColumns.DATE_ADDED, lTakenSeconds);
            values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, lTakenSeconds);
            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
            File jpeg = new File(mCurrentPhotoPath);
            values.put(MediaStore.Images.ImageColumns.SIZE, jpeg.length());
            mContentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
        }

        if (mCurrentPhotoPath != null) {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            File f = new File(mCurrentPhotoPath);
            Uri contentUri = Uri.fromFile(f);
            mediaScanIntent.setData(contentUri);
            sendBroadcast(mediaScanIntent);
        }
    }

    /**
     * Throttles progress reports: a report is made only when time has advanced and at least
     * CHUNK_SIZE bytes have passed since the last one. For a 1,048,576-byte file, 0.3 gives offset
     * 314,572; from 0 that is at least 262,144, so it reports and stores the new offset and time.
     */
    private synchronized void updateStatus(final double percentage) {
        long now = System.currentTimeMillis();
        long deltaTime = now - uploadLastTimePoint;
        long currentOffset = (long) (uploadFileLength * percentage);
        long deltaSize = currentOffset - uploadLastOffset;
        if (deltaTime > 0 && deltaSize >= CHUNK_SIZE) {
            uploadLastTimePoint = now;
            uploadLastOffset = currentOffset;
            AsyncRun.runInMain(new Runnable() {
                @Override
                public void run() {
                    int progress = (int) (percentage * 100);
                }
            });
        }
    }

    /**
     * Deletes the marker row when it has a database id, then removes the marker and any open info
     * window from the map. -100 in the log means it had no id.
     */
    private void deleteMarker(Marker marker) {
        int iResult = -100;
        if (markersMap.get(marker) != null) {
            Log.d("ChinaWalking", "---delete markerId in Map:" + markersMap.get(marker));
            iResult = myDB.deleteMarker(markersMap.get(marker));
            markersMap.remove(marker);
        }
        Log.d("ChinaWalking", "---marker deleted:" + iResult);

        marker.remove();
        bMap.hideInfoWindow();
        onlyOneInfoWindow = null;
    }

    /**
     * Keeps one highlighted header: the previous one gets normal colours back before the new one
     * is highlighted.
     */
    private void setPressed(TextView tv) {
        if (tvPressed != null) {
            tvPressed.setBackgroundColor(iHeaderBackgroundColor);
            tvPressed.setTextColor(iHeaderTextColor);
        }
        tv.setBackgroundColor(iHeaderPressedBackgroundColor);
        tv.setTextColor(iHeaderPressedTextColor);
        tvPressed = tv;
    }

    /**
     * Keeps one top view visible at a time by hiding the previous one first.
     */
    private void setVisible(View vTopView) {
        if (vVisible != null) vVisible.setVisibility(View.GONE);
        vTopView.setVisibility(View.VISIBLE);
        vVisible = vTopView;
    }

    /**
     * Shows or hides the map zoom controls and highlights the settings item while they are shown.
     */
    private void setWhetherShowZoomButton() {
        if (isShowZoomButton) {
            tvShowZoomButton.setBackgroundColor(colorOfSelectedSettingBackground);
            tvShowZoomButton.setTextColor(colorOfSelectedSettingText);
        } else {
            tvShowZoomButton.setBackgroundResource(0);
            tvShowZoomButton.setTextColor(colorOfSettingText);
        }
        bMapView.showZoomControls(isShowZoomButton);
    }

    private void setWhetherAlwaysCenter() { //isAlwaysCenter 时不用知道如何回到中心

    }

    /**
     * With bearing alignment on the map rotates to the last bearing; turning it off rotates back
     * to 0 so north is up.
     */
    private void setWhetherAlignBearing() {
        if (isRotateByBearing) {
            animateMapByRotateBearing(fCurrentBearing);
        } else {
            animateMapByRotateBearing(0f);
        }
    }

    /**
     * Changes the map type only when it differs from the current one and saves the satellite flag.
     * Choosing satellite also unchecks night mode, whose listener then saves that setting.
     */
    private void setMapType(int newMapType) {//MAP_TYPE_NORMAL, MAP_TYPE_SATELLITE
        if (bMap != null) {
            int oldMapType = bMap.getMapType();
            if (oldMapType != newMapType) {
                if (newMapType == BaiduMap.MAP_TYPE_NORMAL) {
                    isSatellite = false;
                    GP.setPref(mContext, "pref_is_satellite", isSatellite);
                    bMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
                } else if (newMapType == BaiduMap.MAP_TYPE_SATELLITE) {
                    isSatellite = true;
                    GP.setPref(mContext, "pref_is_satellite", isSatellite);
                    bMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
                    cbxMapModeNight.setChecked(false);
                }
            }
        }
    }

    private void setSatellite(boolean isSatellite) {
        if (bMap != null) {
            bMap.setMapType(isSatellite ? BaiduMap.MAP_TYPE_SATELLITE : BaiduMap.MAP_TYPE_NORMAL);
            if (lCurrentPositionTime != 0) {
                animateMapToCurrentPosition(-1);
            }
        }
    }

    /**
     * Applies the traffic flag saved by the traffic checkbox.
     */
    private void setMapModeTraffic() {
        if (bMap != null) bMap.setTrafficEnabled(isTraffic);
    }

    private void setMapModeNightDriving() {
    }

    private float fBrightness;

    /**
     * true saves the current window brightness and dims to 0.1; false puts the saved value back,
     * so a dim call must come before its restore.
     */
    private void setScreenBrightness(boolean isNightOrResume) {
        if (isNightOrResume) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            fBrightness = lp.screenBrightness;
            lp.screenBrightness = SCREEN_BRIGHTNESS_NIGHT_DRIVING;
            getWindow().setAttributes(lp);
        } else {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.screenBrightness = fBrightness;
            getWindow().setAttributes(lp);
        }
    }

    private void getScreenWidthHeight() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

    private int actionLayoutWidth;

    /**
     * Finds the table, settings and checkbox views and attaches their listeners. The action row
     * width is the shorter screen side, for example 1080 on a 1080×1920 display.
     */
    private void initLayouts() {
        actionLayoutWidth = (screenWidth < screenHeight) ? screenWidth : screenHeight;
        mapLayout = (FrameLayout) findViewById(R.id.main);
        tlPosition = (TableLayout) findViewById(R.id.tlPosition);
        mTablePosition = new TablePosition(mContext, tlPosition, mDisplay);
        tvGpsTime = (TextView) findViewById(R.id.tvGpsTime);
        tvGpsSpeed = (TextView) findViewById(R.id.tvGpsSpeed);
        tvDuration = (TextView) findViewById(R.id.tvDuration);
        tvDistance = (TextView) findViewById(R.id.tvDistance);
        tvDistanceUnit = (TextView) findViewById(R.id.tvDistanceUnit);
        tvAltitude = (TextView) findViewById(R.id.tvAltitude);
        tvAvgMaxSpeed = (TextView) findViewById(R.id.tvAvgMaxSpeed);
        tvLatitudeHint = (TextView) findViewById(R.id.tvLatitudeHint);
        tvLatitude = (TextView) findViewById(R.id.tvLatitude);
        tvLongitude = (TextView) findViewById(R.id.tvLongitude);
        tvLongitude2 = (TextView) findViewById(R.id.tvLongitude2);
        tvNavigateResult = (TextView) findViewById(R.id.tvNavigateResult);

        svSetting = (ScrollView) findViewById(R.id.svSetting);
        tvClearMap = (TextView) findViewById(R.id.tvClearMap);
        tvSetting = (TextView) findViewById(R.id.tvSetting);
        tvHelp = (TextView) findViewById(R.id.tvHelp);

        tvFeedback = (TextView) findViewById(R.id.tvFeedback);
        tvSendLocation = (TextView) findViewById(R.id.tvSendLocation);
        tvDownload = (TextView) findViewById(R.id.tvDownload);
        tvRoutePlanning = (TextView) findViewById(R.id.tvRoutePlanning);
        tvShowZoomButton = (TextView) findViewById(R.id.tvShowZoomButton);
        tvTakePhoto = (TextView) findViewById(R.id.tvTakePhoto);
        cbxAlignBearing = (CheckBox) findViewById(R.id.cbxAlignBearing);
        cbxAlwaysCenter = (CheckBox) findViewById(R.id.cbxAlwaysCenter);
        cbxVoice = (CheckBox) findViewById(R.id.cbxVoice);
        rgMapType = (RadioGroup) findViewById(R.id.rgMapType);
        rgMapType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rbMapTypeDefault:
                        setMapType(BaiduMap.MAP_TYPE_NORMAL);
                        GP.setPref(mContext, "pref_map_type", BaiduMap.MAP_TYPE_NORMAL);
                        // setMapType has already updated isSatellite, so the value saved here
                        // matches the new type.
                        GP.setPref(mContext, "pref_is_satellite", isSatellite);
                        break;
                    case R.id.rbMapTypeSatellite:
                        setMapType(BaiduMap.MAP_TYPE_SATELLITE);
                        GP.setPref(mContext, "pref_map_type", BaiduMap.MAP_TYPE_SATELLITE);
                        GP.setPref(mContext, "pref_is_satellite", isSatellite);
                        break;
                    default:
                        break;
                }
            }
        });
        cbxMapModeTraffic = (CheckBox) findViewById(R.id.cbxMapModeTraffic);
        cbxMapModeTraffic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isTraffic = isChecked;
                GP.setPref(mContext, "pref_is_traffic", isTraffic);
                setMapModeTraffic();
            }
        });
        cbxMapModeNight = (CheckBox) findViewById(R.id.cbxMapModeNight);
        cbxMapModeNight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isNightMode = isChecked;
                GP.setPref(mContext, "pref_night_mode", isNightMode);
                setMapModeNightDriving();
            }
        });

        tvClearMap.setOnClickListener(this);
        tvSetting.setOnClickListener(this);
        tvHelp.setOnClickListener(this);
        tvFeedback.setOnClickListener(this);
        tvSendLocation.setOnClickListener(this);
        tvDownload.setOnClickListener(this);
        tvRoutePlanning.setOnClickListener(this);
        tvShowZoomButton.setOnClickListener(this);
        tvTakePhoto.setOnClickListener(this);
        findViewById(R.id.ivLocating).setOnClickListener(this);

        cbxAlignBearing.setOnCheckedChangeListener(this);
        cbxAlwaysCenter.setOnCheckedChangeListener(this);
        cbxVoice.setOnCheckedChangeListener(this);
        vNull = findViewById(R.id.vNull);
        // This view is shown behind the open settings panel; a tap on it closes the panel.
        vNull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSettingVisible) {
                    leftAnimateInvisible(svSetting);
                }
            }
        });

        // Dragging the position table moves it through scrollLayout.
        GestureDetector tlPositionScrollDetector = viewScrollDetector(tlPosition);
        tlPosition.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return tlPositionScrollDetector.onTouchEvent(event);
            }
        });
        // Registering a click listener makes the table clickable, so touches on it are consumed by
        // the table instead of reaching the map beneath.
        tlPosition.setOnClickListener(new View.OnClickListener() {//do nothing
            @Override
            public void onClick(View v) {

            }
        });

        final GestureDetector mSwipeLeftDetector = settingSwipeLeftDetector();
        svSetting.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mSwipeLeftDetector.onTouchEvent(event);
                return false; //把触摸事件继续传递给Button/ImageView，否则Button/ImageView事件失灵
            }
        });

    }

    /**
     * Wires the bottom action buttons and sizes their row to the shorter screen side, centered at
     * the bottom.
     */
    private void initActionLayout() {
        rlActions = (RelativeLayout) findViewById(R.id.rlActions);
        ivMarker = (ImageView) findViewById(R.id.ivMarker);
        ivMarker.setOnClickListener(this);
        ivRoute1 = (ImageView) findViewById(R.id.ivRoute1);
        ivRoute1.setOnClickListener(this);
        ivRoute2 = (ImageView) findViewById(R.id.ivRoute2);
        ivRoute2.setOnClickListener(this);
        ivRouteList = (ImageView) findViewById(R.id.ivRouteList);
        ivRouteList.setOnClickListener(this);
        ivPosition = (ImageView) findViewById(R.id.ivPosition);
        ivPosition.setOnClickListener(this);
        ivSetting = (ImageView) findViewById(R.id.ivSetting);
        ivSetting.setOnClickListener(this);
        findViewById(R.id.ivCancelMarker).setOnClickListener(this);
        findViewById(R.id.ivSaveMarker).setOnClickListener(this);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        actionLayoutWidth = (screenWidth < screenHeight) ? screenWidth : screenHeight;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(actionLayoutWidth, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);//android:layout_gravity="center_horizontal|bottom"
        rlActions.setLayoutParams(params);
    }

    private void setActionLayout() {

    }

    /**
     * Sizes the position table, reduces screenHeight by the ad and status bar heights, and
     * measures the settings panel's natural width for its slide animation. It then hides the table
     * and styles the buttons for the current state, starting the per-second update while
     * recording.
     */
    private void setLayouts() {
        mTablePosition.setWidth(screenWidth, screenHeight);
        Log.d("ChinaWalking", "--- screen display:" + screenWidth + "," + screenHeight);
        if (isBannerAdPermitable) {
            iAdHeight = mAdView.getAdSize().getHeightInPixels(mContext);
        } else {
            iAdHeight = 0;
        }
        int iStatusHeight = GP.getStatusBarHeight(mContext);
        screenHeight = screenHeight - iAdHeight - iStatusHeight;

        // Measuring with 0 specs asks for the unconstrained size, giving the panel's full width
        // even while it is off screen.
        svSetting.measure(0, 0);
        settingWidth = svSetting.getMeasuredWidth();

        tlPosition.setVisibility(View.GONE);
        switch (iButtonPositionState) {
            case BUTTON_POSITION_STATE_IDLE:
                setLayoutsToStateIdle();
                break;
            case BUTTON_POSITION_STATE_RECORDING:
                mHandler.sendEmptyMessage(MSG_UPDATE_TABLE_POSITION_INFO);
                setLayoutsToStateRecording();
                break;
            case BUTTON_POSITION_STATE_PAUSED:
                setLayoutsToStatePaused();
                break;
        }
    }

    /**
     * Adds a pre-draw listener that records the map layout size once per reset of hasMeasured. It
     * returns true so drawing goes on; the listener stays registered.
     */
    private void getMapMeasuredSize() {
        mapLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (!hasMeasured) {

                    mapHeight = mapLayout.getMeasuredHeight();
                    mapWidth = mapLayout.getMeasuredWidth();
                    hasMeasured = true;
                    Log.d("ChinaWalking", "---Measure map:H" + mapHeight + ",W" + mapWidth);
                }
                return true;
            }
        });
    }

    /**
     * Registers a local receiver for position broadcasts. Each fix moves the location dot,
     * optionally re-centers and rotates the map, refreshes the table, and, if recording and not
     * paused, appends a point to the live route unless its time repeats the last fix.
     */
    private void receivePositionInfo() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.obvarex.android.chinawalking.positionDisplay".equals(intent.getAction())) {
                    iPositionNumber++;
                    currentLocation = intent.getParcelableExtra("com.obvarex.android.chinawalking.intentExtraName_position");
                    strCurrentPositionTime = currentLocation.getTime();
                    dCurrentPositionLat = currentLocation.getLatitude();
                    dCurrentPositionLng = currentLocation.getLongitude();
                    fCurrentSpeed = currentLocation.getSpeed();
                    fCurrentBearing = currentLocation.getDirection();
                    fCurrentAltitude = (float) currentLocation.getAltitude(); //in meter
                    // Distance and maximum speed come from preferences on every fix rather than
                    // being computed here.
                    fRouteDistance = GP.getPref(context, "ROUTE_DISTANCE", 0.0F);
                    fMaxSpeed = GP.getPref(context, "MAX_SPEED", 0.0F);

                    Log.d("ChinaWalking", "MA3-location:" + strCurrentPositionTime);

                    bMap.setMyLocationData(new MyLocationData.Builder()
                            .accuracy(currentLocation.getRadius())
                            .direction(fCurrentBearing)
                            .latitude(dCurrentPositionLat)
                            .longitude(dCurrentPositionLng).build());

                    // The first fix after onStart zooms to 16. Later fixes only re-center, and
                    // only when always-center is on and no marker is being placed, so the placed
                    // marker is not moved by the fix.
                    if (iPositionNumber == 1) {     //使定位后自动动画缩放到16
                        animateMapToCurrentPosition(DEFAULT_ZOOM_LEVEL);
                    } else if (isAlwaysCenter && !isMarkerMovingPermitabble) {
                        animateMapToCurrentPosition(-1f); //do not change zoom level 使定位点始终在中心
                    }

                    if (isRotateByBearing) {
                        animateMapByRotateBearing(fCurrentBearing);
                    }

                    // Shows the text after the first space; with no space indexOf gives -1, so the
                    // whole string is shown.
                    tvGpsTime.setText(strCurrentPositionTime.substring(strCurrentPositionTime.indexOf(' ') + 1));
                    tvLatitude.setText(decimalFormat5.format(dCurrentPositionLat));
                    tvLongitude.setText(decimalFormat5.format(dCurrentPositionLng));
                    tvLongitude2.setText(decimalFormat5.format(dCurrentPositionLng));
                    if (currentLocation.hasSpeed()) {
                        tvGpsSpeed.setText(getSpeedString(fCurrentSpeed));
                        // Speed is compared before unit conversion, so the threshold is in the
                        // same unit as the fix speed.
                        tvGpsSpeed.setTextColor(fCurrentSpeed >= fMaxSpeedThreshold ? Color.RED : Color.WHITE);
                    } else {
                        tvGpsSpeed.setText("-");
                    }
                    if (currentLocation.hasAltitude()) {
                        // Altitude plus calibration, converted and cut to an integer: 100.7 m with
                        // -5 calibration and ratio 1 shows "~95".
                        tvAltitude.setText("~" + String.valueOf((int) ((fCurrentAltitude + iAltitudeCalibration) * fAltitudeUnitRatio)));
                    } else {
                        tvAltitude.setText("-");
                    }

                    // A fix with the same time as the last one still updates the display but adds
                    // no point.
                    if (strCurrentPositionTime.equals(strLastPositionTime)) { //Sometimes same results come many times
                        Log.d("ChinaWalking", "Main3: same time:" + strCurrentPositionTime);
                    } else {
                        Log.d("ChinaWalking", "Main BPS: " + strCurrentPositionTime + " ," + iPositionNumber);
                        if (lRouteBeginTime > 0 && lPauseFromTime == 0) {
                            if (currentRoute == null) {
                                Log.e("ChinaWalking", "Main3.onReceive() curentRoute==null!?");
                                logFirebaseAnalytics("Main3.onReceive() curentRoute==null");
                            } else {
                                currentRoute.addPoint(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
                                Log.d("ChinaWalking", "currentRoute size:" + currentRoute.getPointsSize());
                            }
                        }
                        strLastPositionTime = strCurrentPositionTime;
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.obvarex.android.chinawalking.positionDisplay");
        mLocalBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * Must pair with receivePositionInfo; onPause calls it with the receiver registered in the
     * matching onResume.
     */
    private void stopReceivePositionInfo() {
        mLocalBroadcastManager.unregisterReceiver(broadcastReceiver);
    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    private GestureDetector settingSwipeLeftDetector() {
        return new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener() {
            private SwipeDetector detector = new SwipeDetector();
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                try {
                    if (detector.isSwipeLeft(e1, e2, velocityX)) {
                        Log.d("ChinaWalking", "main:setting Swipe left---");
                        leftAnimateInvisible(svSetting);
                    }
                } catch (Exception e) {
                }
                return false;
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    private GestureDetector viewScrollDetector(final View view) {
        return new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                scrollLayout(view, e1, e2);
                return false;
            }
        });
    }

    /**
     * Adds the movement to the current left and top margins: margins 10,20 with a finger moved
     * from 100,100 to 130,90 become 40,10. The new params keep width and height but not gravity or
     * the other margins.
     */
    private void scrollLayout(View view, MotionEvent e1, MotionEvent e2) {
        float xmove = e2.getX() - e1.getX();
        float ymove = e2.getY() - e1.getY();

        FrameLayout.LayoutParams oldParams = (FrameLayout.LayoutParams) view.getLayoutParams();
        int width = oldParams.width;
        int height = oldParams.height;
        FrameLayout.LayoutParams newParams = new FrameLayout.LayoutParams(width, height);
        newParams.setMargins(oldParams.leftMargin + (int) xmove, oldParams.topMargin + (int) ymove, 0, 0);
        view.setLayoutParams(newParams);
    }

    /**
     * Slides the settings panel in from the left over 300 ms from its measured width, shows the
     * tap-catching view behind it and hides the action row.
     */
    private void animateSettingVisible() {
        FrameLayout.LayoutParams oldParams = (FrameLayout.LayoutParams) svSetting.getLayoutParams();
        FrameLayout.LayoutParams newParams = new FrameLayout.LayoutParams(oldParams.width, oldParams.height, Gravity.START);
        svSetting.setLayoutParams(newParams);
        svSetting.setVisibility(View.VISIBLE);
        TranslateAnimation ta = new TranslateAnimation(0 - settingWidth, 0, 0, 0);
        ta.setDuration(300);
        svSetting.setAnimation(ta);
        isSettingVisible = true;
        vNull.setVisibility(View.VISIBLE);
        ta.startNow();
        rlActions.setVisibility(View.GONE);
    }

    /**
     * Moves a view off the left edge with an animation. The view ends with left margin minus
     * llWidth but stays VISIBLE; the animation starts iMovePixels to the right, i.e. at its old
     * margin, and slides there over 400 ms. For example a measured width of 300 at density 2 gives
     * llWidth 660.
     */
    private void leftAnimateInvisible(View view) {
        int llWidth = (int) GP.dpToPx(mDensity, (int) (view.getMeasuredWidth() * 1.1));
        FrameLayout.LayoutParams oldParams = (FrameLayout.LayoutParams) view.getLayoutParams();
        int iMovePixels = llWidth + oldParams.leftMargin;
        FrameLayout.LayoutParams newParams = new FrameLayout.LayoutParams(oldParams.width, oldParams.height);
        // For the settings panel this also clears the visible flag, hides the tap-catching view
        // and brings back the action row.
        if (view.getId() == R.id.svSetting) {
            isSettingVisible = false;
            vNull.setVisibility(View.GONE);
            rlActions.setVisibility(View.VISIBLE);
        }
        newParams.setMargins(-llWidth, oldParams.topMargin, 0, 0);
        view.setLayoutParams(newParams);
        view.setVisibility(View.VISIBLE);
        TranslateAnimation ta = new TranslateAnimation(iMovePixels, 0, 0, 0);
        ta.setDuration(400);
        view.setAnimation(ta);
        ta.startNow();
    }

    /**
     * Does nothing while the position is still 0,0, so an unknown position never moves the map.
     */
    private void animateMapToCurrentPosition(float zoom) {    //zoom=-1 for ignoring changing zoom level
        if (Math.abs(dCurrentPositionLat) < 0.000001 && Math.abs(dCurrentPositionLng) < 0.000001) {

        } else {
            animateMapToPosition(new LatLng(dCurrentPositionLat, dCurrentPositionLng), zoom);
        }
    }

    /**
     * Moves the map at once with setMapStatus; a zoom below 3, such as -1, changes only the
     * center.
     */
    private void animateMapToPosition(LatLng latLng, float zoom) { //zoom below 3 keeps the current zoom level
        if (bMap != null) {
            Log.d("ChinaWalking", "===animateMapStatus: " + zoom);
            MapStatusUpdate u;
            if (zoom < 3.f) {
                u = MapStatusUpdateFactory.newLatLng(latLng);
            } else {
                u = MapStatusUpdateFactory.newLatLngZoom(latLng, zoom);
            }
            bMap.setMapStatus(u);
        }
    }

    /**
     * Rotates the map to the given angle in degrees, keeping the other map status values.
     */
    private void animateMapByRotateBearing(float fBearing) {
        if (bMap != null) {
            if (fBearing == 0.f) { //to set the top direction to North
                bMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder(bMap.getMapStatus()).rotate(fBearing).build()));
            } else {
                bMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder(bMap.getMapStatus()).rotate(fBearing).build()));
            }
        }
    }

    /**
     * Stores the placed marker in the database with now as its time. Only a successful id (not -1)
     * is added to markersMap, but the bundle always gets the "marker" type so clicks open its info
     * window. A blank name leaves it untitled.
     */
    private void saveMovedMarker(String strMarkerName, int iClickedColor) {
        if (markerMoved != null) {
            LatLng latLng = markerMoved.getPosition();
            long markerId = myDB.saveMarker(System.currentTimeMillis(), latLng.latitude, latLng.longitude, strMarkerName, iClickedColor);
            if (markerId == -1) {
                Log.e("ChinaWalking", "ERROR in saving marker.");
            } else {
                Log.d("ChinaWalking", "one marker saved:" + (new Timestamp(lCurrentPositionTime).toString()));
                markersMap.put(markerMoved, markerId);
            }

            if (strMarkerName != null && !"".equals(strMarkerName.trim())) {
                markerMoved.setTitle(strMarkerName);
            }
            Bundle bundle = new Bundle();
            bundle.putLong("bundle_overlay_maketime", System.currentTimeMillis());
            bundle.putLong("bundle_overlay_id", markerId);
            bundle.putString("bundle_marker_type", "marker");
            markerMoved.setExtraInfo(bundle);
        }
    }

    /**
     * The first button toggles recording: from idle or paused it records, while recording it
     * pauses.
     */
    private void doImageRoute1Pressed() {
        switch (iButtonPositionState) {
            case BUTTON_POSITION_STATE_IDLE:
            case BUTTON_POSITION_STATE_PAUSED:
                doRouteRecording();
                MyToast.show(mContext, getString(R.string.routeRecording), Toast.LENGTH_SHORT);
                break;
            case BUTTON_POSITION_STATE_RECORDING:
                doRoutePaused();
                MyToast.show(mContext, getString(R.string.routePaused), Toast.LENGTH_SHORT);
                break;
        }
    }

    /**
     * The stop button opens the save screen with the begin time and average speed. For example
     * 5,000 m over 1,800,000 ms gives 5000 × 3600 / 1800000 = 10 km/h.
     */
    private void doImageRoute2Pressed() {
        lRouteDuration = System.currentTimeMillis() - lRouteBeginTime - lPauseDuration;
        if (lRouteDuration > 0) fAverageSpeed = fRouteDistance * 3600.f / lRouteDuration;

        intentSaveRouteName.putExtra("com.obvarex.android.chinawalking.intentExtraName_routeSpeed", fAverageSpeed);
        intentSaveRouteName.putExtra("com.obvarex.android.chinawalking.intentExtraName_routeBegin", lRouteBeginTime);

        startActivityForResult(intentSaveRouteName, GP.requestCode_saveRoute);
    }

    /**
     * Toggles the position table in or out with its animation.
     */
    private void doImagePositionPressed() {
        isPositionVisible = (!isPositionVisible);
        if (isPositionVisible) {
            mTablePosition.animateToCenter();
        } else {
            mTablePosition.animateToLeftInvisible();
        }
    }

    /**
     * Only a table that is shown is animated out, so hiding twice does no extra animation.
     */
    private void setTablePositionVisibility(boolean isVisible) {
        if (isVisible) {
            mTablePosition.animateToCenter();
        } else {
            if (isPositionVisible) {
                mTablePosition.animateToLeftInvisible();
            }
        }
        isPositionVisible = isVisible;
    }

    private void setLayoutsToStateIdle() {
        ivRoute1.setImageResource(R.drawable.red_circle_record);
        ivRoute2.setVisibility(View.GONE);
        setTableRowDistanceSpeedGone();
    }

    /**
     * The distance and speed column is shown only when coming from idle, so callers must call this
     * before changing iButtonPositionState, as doRouteRecording does. Restoring in setLayouts, the
     * state is already recording, so the column is not changed there.
     */
    private void setLayoutsToStateRecording() {
        ivRoute1.setImageResource(R.drawable.ic_action_pause);
        ivRoute2.setImageResource(R.drawable.ic_action_stop);
        ivRoute2.setVisibility(View.VISIBLE);
        if (iButtonPositionState == BUTTON_POSITION_STATE_IDLE) {
            setTableRowDistanceSpeedVisible();
        }
    }

    private void setLayoutsToStatePaused() {
        ivRoute1.setImageResource(R.drawable.red_circle_record);
        ivRoute2.setImageResource(R.drawable.ic_action_stop);
        ivRoute2.setVisibility(View.VISIBLE);
    }

    /**
     * Collapses the distance and speed column, labels the remaining one with latitude and
     * longitude together, and hides the table.
     */
    private void setTableRowDistanceSpeedGone() {
        tlPosition.setColumnCollapsed(1, true);
        tlPosition.setColumnStretchable(0, true);
        tvLatitudeHint.setText(getString(R.string.latlng));
        tvLongitude2.setVisibility(View.VISIBLE);
        tlPosition.invalidate();
        setTablePositionVisibility(false);
    }

    /**
     * Shows the distance and speed column, labels the first row as latitude only, and brings the
     * table in.
     */
    private void setTableRowDistanceSpeedVisible() {
        tlPosition.setColumnCollapsed(1, false);
        tlPosition.setStretchAllColumns(true);
        tvLatitudeHint.setText(getString(R.string.latitude));
        tvLongitude2.setVisibility(View.GONE);
        tlPosition.invalidate();
        setTablePositionVisibility(true);
    }

    /**
     * From idle a new route starts: begin time now, a database row with a default name, and its id
     * saved. From paused the open pause is closed. Both paths then switch to recording, start the
     * per-second update and send the reused intent to the location service.
     */
    private void doRouteRecording() {
        if (iButtonPositionState == BUTTON_POSITION_STATE_IDLE) {
            // A new route has not had its country stored yet.
            isCountrySaved=false;
            setRouteBeginTime(System.currentTimeMillis());
            lRouteId = myDB.saveRoute(lRouteBeginTime, getString(R.string.routeNameBeginFrom) + GP.long2Date(lRouteBeginTime, 16, false, strYesterday));
            GP.setPref(this, "ROUTE_ID", lRouteId);
        } else if (iButtonPositionState == BUTTON_POSITION_STATE_PAUSED) {
            saveRoutePause();
        }
        setLayoutsToStateRecording();
        iButtonPositionState = BUTTON_POSITION_STATE_RECORDING;
        mHandler.sendEmptyMessage(MSG_UPDATE_TABLE_POSITION_INFO);
        startService(intentLocation);
    }

    /**
     * Each of these setters updates the field and its preference together, so onCreate can restore
     * the same values after a restart.
     */
    private void setRouteBeginTime(long time) {
        lRouteBeginTime = time;
        GP.setPref(this, "ROUTE_BEGIN_TIME", time);
    }

    private void setPauseFromTime(long time) {
        lPauseFromTime = time;
        GP.setPref(this, "PAUSE_FROM_TIME", time);
    }

    private void setPauseDuration(long time) {
        lPauseDuration = time;
        GP.setPref(this, "PAUSE_DURATION", time);
    }

    private void setRouteDistance(float dist) {
        fRouteDistance = dist;
        GP.setPref(this, "ROUTE_DISTANCE", dist);
    }

    private void setMaxSpeed(float speed) {
        fMaxSpeed = speed;
        GP.setPref(this, "MAX_SPEED", speed);
    }

    /**
     * Closes an open pause: the interval is stored in the database and added to lPauseDuration.
     * Paused at 10,000 and closed at 25,000 adds 15,000 ms. With no route id or no open pause it
     * does nothing, so a second call is harmless.
     */
    private void saveRoutePause() {
        if (lRouteId >= 0 && lPauseFromTime > 0) {
            long lCurrentTime = System.currentTimeMillis();
            myDB.saveRoutePause(lRouteId, lPauseFromTime, lCurrentTime);
            lPauseDuration = lPauseDuration + (lCurrentTime - lPauseFromTime);
            GP.setPref(this, "PAUSE_DURATION", lPauseDuration);
            setPauseFromTime(0);
        }
    }

    /**
     * Records the pause start and stops the per-second table update, so the shown duration freezes
     * until recording resumes.
     */
    private void doRoutePaused() {
        iButtonPositionState = BUTTON_POSITION_STATE_PAUSED;
        setLayoutsToStatePaused();
        mHandler.removeMessages(MSG_UPDATE_TABLE_POSITION_INFO);
        setPauseFromTime(System.currentTimeMillis());
        startService(intentLocation);
    }

    private void doRouteStopped(String strRouteName, String strRouteDesc, int iRouteType) {
        // A pause still open at the stop is closed first, so its span is left out of the duration.
        saveRoutePause();
        lRouteDuration = System.currentTimeMillis() - lRouteBeginTime - lPauseDuration;
        if (lRouteDuration > 0) fAverageSpeed = fRouteDistance * 3600.f / lRouteDuration; // m/ms * 3600 = km/h
        // The route is stored only if it has points; afterwards the live line and photo markers
        // are removed, the state returns to idle and the service is told again.
        saveRoute(strRouteName, strRouteDesc, iRouteType, lRouteBeginTime);

        currentRoute.clearLine();
        deleteAllPhotoMarkersInCurrentRoute();
        goToStateIdle();
        startService(intentLocation);
    }

    /**
     * Removes the route row and everything drawn for it, then resets to idle.
     */
    private void doRouteDeleted() {
        myDB.deleteRoute(lRouteId);
        currentRoute.clearLine();
        deleteAllPhotoMarkersInCurrentRoute();
        goToStateIdle();
        startService(intentLocation);
    }

    /**
     * Resets the button state and all persisted route values, so a restart after this shows no
     * route; the voice counter is reset too.
     */
    private void goToStateIdle() {
        iButtonPositionState = BUTTON_POSITION_STATE_IDLE;
        setLayoutsToStateIdle();
        mHandler.removeMessages(MSG_UPDATE_TABLE_POSITION_INFO);
        setRouteBeginTime(0);
        setPauseFromTime(0);
        setPauseDuration(0);
        setRouteDistance(0);
        setMaxSpeed(0);
        lRouteDuration = 0;
        fAverageSpeed = 0;
        GP.setPref(mContext, "pref_voice_speak_times", 0);
    }

    /**
     * Points are counted by the route's begin time; a route without points is deleted and a
     * failure message shown, otherwise its totals are saved under the existing id.
     */
    private void saveRoute(String strRouteName, String strRouteDesc, int iRouteType, long lBeginTime) {
        saveRoutePause();
        if (lRouteId >= 0) {
            int iPointsNumber = myDB.getLatLngsNumber(lBeginTime);
            if (iPointsNumber <= 0) {
                myDB.deleteRoute(lRouteId);
                MyToast.show(mContext, R.string.noPoints_saveRouteFailed, Toast.LENGTH_SHORT);
            } else {
                myDB.saveRouteInfo(lRouteId, strRouteName, strRouteDesc, iRouteType, lRouteDuration, fRouteDistance, fAverageSpeed, fMaxSpeed, "");
                Log.d("ChinaWalking", "route saved:" + lRouteId);
                MyToast.show(mContext, R.string.routeSaved, Toast.LENGTH_SHORT);
            }
        } else {
            Log.e("ChinaWalking", "Main:saveRoute error: No routeId----");
        }
    }

    /**
     * Removes every stored marker from the map and empties both lookup maps; the database rows are
     * kept.
     */
    private void clearMarkers() {
        if (markersMap != null) {
            Set<Marker> set = markersMap.keySet();
            Iterator<Marker> iterator = set.iterator();
            while (iterator.hasNext()) {
                Marker marker = iterator.next();
                marker.remove();
            }
            Log.d("ChinaWalking", markersMap.size() + " markers are removed!---");
            markersMap.clear();
            markersMap2.clear();
        }
    }

    /**
     * Hides the route summary and removes the walking, driving and biking route overlays if they
     * exist.
     */
    private void clearNavigationResult(){
        tvNavigateResult.setVisibility(View.GONE);
        if (walkingRouteOverlay != null) walkingRouteOverlay.removeFromMap();
        if (drivingRouteOverlay != null) drivingRouteOverlay.removeFromMap();
        if (bikingRouteOverlay != null) bikingRouteOverlay.removeFromMap();
    }

    /**
     * Removes the photo thumbnails of the current route from the map and empties the list.
     */
    private void deleteAllPhotoMarkersInCurrentRoute() {
        if (listPhotoMarkerInCurrentRoute != null) {
            for (int i = 0; i < listPhotoMarkerInCurrentRoute.size(); i++) {
                listPhotoMarkerInCurrentRoute.get(i).remove();
            }
            listPhotoMarkerInCurrentRoute.clear();
        }
    }

    /**
     * Draws the markers whose time lies between the configured display start and now, giving each
     * the "marker" type, its id and its time, and filling both lookup maps. It needs markersMap
     * and markersMap2 to exist.
     */
    private void drawMarkers() {
        long lFrom = GP.getMarkerDisplayDays(this);
        ArrayList<MarkerBean> markers = myDB.getMarkersOfMyRoute(lFrom, System.currentTimeMillis());

        Marker thisMarker;
        Bundle bundle;
        String strMarkerTitle;
        for (MarkerBean bean : markers) {
            thisMarker = (Marker) bMap.addOverlay(new MarkerOptions()
                    .position(new LatLng(bean.getLatitude(), bean.getLongitude()))
                    .icon(BitmapDescriptorFactory.fromResource(getMarkerDrawableId())));

            strMarkerTitle = bean.getTitle();
            if (strMarkerTitle != null && !strMarkerTitle.trim().equals("")) {
                thisMarker.setTitle(strMarkerTitle);
            }
            bundle = new Bundle();
            bundle.putLong("bundle_overlay_id", bean.getMid());
            bundle.putString("bundle_marker_type", "marker");
            bundle.putLong("bundle_overlay_maketime", bean.getMakeTime());
            thisMarker.setExtraInfo(bundle);

            markersMap.put(thisMarker, bean.getMid());
            markersMap2.put(bean.getMid(), thisMarker);
        }
        Log.d("ChinaWalking", "---Main3:markers length=" + markers.size() + ",Map length=" + markersMap.size());
    }

    //Dialogs===============================================================================================================
    private void displayRouteHelp() {
        // Shows the route help text, given as HTML in a string resource, in a dialog with one
        // button.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
        builder.setTitle(R.string.help)
                .setMessage(Html.fromHtml(getString(R.string.ht2727)))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Returns false when the location manager throws, so an error is treated as GPS off.
     */
    private boolean isGpsLocationEnabled() {
        boolean bResult = false;
        try {
            bResult = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        return bResult;
    }

    /**
     * When GPS is off, offers a dialog whose positive button opens the system location settings;
     * cancel just closes it.
     */
    private void turnOnGps() {
        if (!isGpsLocationEnabled()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppTheme));
            builder.setTitle(R.string.gpsLocation)
                    .setMessage(R.string.pleaseOpenGps)
                    .setPositiveButton(R.string.open, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
            ;
            builder.show();
        }
    }

    /**
     * Updates duration, distance and average and maximum speed, then reschedules itself on the
     * next whole second of route time: a duration of 12,345 ms gives a delay of 655 ms. It stops
     * rescheduling in the idle state or when the message is removed.
     */
    private void updateTablePositionInfo() {
        if (iButtonPositionState != BUTTON_POSITION_STATE_IDLE) {
            long delta = (System.currentTimeMillis() - lRouteBeginTime - lPauseDuration);
            long next_update_delay = 1000 - delta % 1000;
            if (delta > 0) fAverageSpeed = fRouteDistance * 3600.f / delta; // m/ms * 3600 = km/h
            tvDuration.setText(changeTimeToHHMMSS(delta));
            writeDetailedDistanceInfo(fRouteDistance);
            tvAvgMaxSpeed.setText(getSpeedString0(fAverageSpeed) + "/" + getSpeedString0(fMaxSpeed));
            mHandler.sendEmptyMessageDelayed(MSG_UPDATE_TABLE_POSITION_INFO, next_update_delay);
        }
    }

    private void displayProgress(String strMessage) {
        // Only one spinner exists: a second call just changes its message. Cancelling it also
        // clears the field so the next call creates a new one.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this, R.style.AppTheme_Dialog);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            });
            progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(strMessage);
            progressDialog.show();
        } else {
            progressDialog.setMessage(strMessage);
        }
    }

    private void closeProgress() {
        // Dismisses the dialog only while it is showing and the activity is not finishing.
        if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                Log.e("ChinaWalking", "", e);
            }
            progressDialog = null;
        }
    }

    //----------------------------------------------------------------------------------------------------------------------------------------
    private static String changeTimeToHHMMSS(long ltime) {
        // Formats milliseconds as HH:MM:SS with two-digit fields: 3,725,000 ms gives "01:02:05",
        // and under an hour the hours read "00". Hours are not capped, so 100 hours shows as
        // "100:...".
        long seconds = ltime / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        seconds = seconds - minutes * 60;
        minutes = minutes - hours * 60;
        String strH, strM, strS, strHHMMSS;


        strS = Long.toString(seconds);
        if (strS.length() < 2) strS = "0" + strS;
        strM = Long.toString(minutes);
        if (strM.length() < 2) strM = "0" + strM;
        strHHMMSS = strM + ":" + strS;

        if (hours > 0) {
            strH = Long.toString(hours);
            if (strH.length() < 2) {
                strH = "0" + strH;
            }
            strHHMMSS = strH + ":" + strHHMMSS;
        } else {
            strHHMMSS = "00" + ":" + strHHMMSS;
        }
        return strHHMMSS;
    }

    /**
     * Unit setting "1" is kilometres, "2" miles and "3" nautical miles; speed setting "2" shows
     * pace in minutes per unit, anything else speed per hour. It sets the ratios and unit labels
     * used by the speed and distance helpers.
     */
    private void setDistanceUnitAndSpeedUnit() {
        strDistanceUnitValue = GP.getSharedPref(this, "pref_distance_unit", "1");
        strSpeedUnitValue = GP.getSharedPref(this, "pref_speed_unit", "1");
        bYardsAndMiles = GP.getSharedPref(this, "pref_yards_and_miles", false);
        Log.d("ChinaWalking", "Main3:DistanceUnitValue=" + strDistanceUnitValue + ", SpeedUnitValue=" + strSpeedUnitValue);
        fDistanceUnitRatio = 1.f;
        fAltitudeUnitRatio = 1.f;
        strDistanceUnit = "km";
        if ("2".equals(strDistanceUnitValue)) {
            fDistanceUnitRatio = GP.ratioKM2MILE;
            fAltitudeUnitRatio = GP.ratioM2FT;
            strDistanceUnit = "mi";
        } else if ("3".equals(strDistanceUnitValue)) {
            fDistanceUnitRatio = GP.ratioKM2NM;
            fAltitudeUnitRatio = GP.ratioM2FT;
            strDistanceUnit = "nm";//(1 international) nautical mile (nmi) = 1,852 km (exactly, by definition)
        }

        if ("2".equals(strSpeedUnitValue)) {
            strSpeedUnit = "min/km";
            if ("2".equals(strDistanceUnitValue)) {
                strSpeedUnit = "min/mi";
            } else if ("3".equals(strDistanceUnitValue)) {
                strSpeedUnit = "min/nm";
            }
        } else {
            strSpeedUnit = "km/h";
            if ("2".equals(strDistanceUnitValue)) {
                strSpeedUnit = "mi/h";
            } else if ("3".equals(strDistanceUnitValue)) {
                strSpeedUnit = "knot";
            }
        }
        tvDistanceUnit.setText(strDistanceUnit);
        ((TextView) findViewById(R.id.tvSpeedUnit1)).setText(strSpeedUnit);
        ((TextView) findViewById(R.id.tvSpeedUnit2)).setText(strSpeedUnit);

        // Altitude is in metres only for the kilometre setting; miles and nautical miles show
        // feet.
        if ("1".equals(strDistanceUnitValue)) {
            ((TextView) findViewById(R.id.tvAltitudeUnit)).setText("m");
        } else {
            ((TextView) findViewById(R.id.tvAltitudeUnit)).setText("ft");
        }

    }

    /**
     * Shows the route distance, given in metres, with a unit matched to its size. For kilometres
     * 850 shows "850 m", 2,340 shows "2.34 km" and 12,340 shows "12.3 km". Miles switch at
     * 1,609.34 m (1 mile) and 16,093.4 m (10 miles), nautical miles at 18,520 m (10 nautical
     * miles).
     */
    private void writeDetailedDistanceInfo(float d) {
        if ("1".equals(strDistanceUnitValue)) {
            if (d < 1000.f) {
                tvDistanceUnit.setText("m");
                tvDistance.setText(decimalFormat0.format(d)); //唯米是尊
            } else if (d < 10000f) {
                tvDistanceUnit.setText("km");
                //少于1万米就显示N.NN K米
                tvDistance.setText(decimalFormat2.format(d / 1000));
            } else {
                tvDistanceUnit.setText("km");
                //多于1万米（包括1万米）就显示N.N K米
                tvDistance.setText(decimalFormat1.format(d / 1000));
            }
        } else if ("2".equals(strDistanceUnitValue)) {
            if (bYardsAndMiles) {
                if (d < 1609.34f) {
                    tvDistanceUnit.setText("yds");
                    tvDistance.setText(decimalFormat0.format(d * GP.ratioM2YD));
                } else if (d < 16093.4f) {
                    tvDistanceUnit.setText("mi");
                    //少于10哩就显示N.NN哩
                    tvDistance.setText(decimalFormat2.format(d / 1000 * GP.ratioKM2MILE));
                } else {
                    tvDistanceUnit.setText("mi");
                    //多于10哩（包括10哩）就显示N.N哩
                    tvDistance.setText(decimalFormat1.format(d / 1000 * GP.ratioKM2MILE));
                }
            } else {
                if (d < 16093.4f) {
                    tvDistanceUnit.setText("mi");
                    //少于10哩就显示N.NN哩
                    tvDistance.setText(decimalFormat2.format(d / 1000 * GP.ratioKM2MILE));
                } else {
                    tvDistanceUnit.setText("mi");
                    //多于10哩（包括10哩）就显示N.N哩
                    tvDistance.setText(decimalFormat1.format(d / 1000 * GP.ratioKM2MILE));
                }
            }
        } else if ("3".equals(strDistanceUnitValue)) {
            tvDistanceUnit.setText("nm");
            if (d < 18520f) {
                tvDistance.setText(decimalFormat2.format(d / 1000 * GP.ratioKM2NM));
            } else {
                tvDistance.setText(decimalFormat1.format(d / 1000 * GP.ratioKM2NM));
            }
        }
    }

    /**
     * Takes kilometres: below 0.01 gives "0", below 10 two decimals, otherwise one decimal, after
     * conversion by fDistanceUnitRatio.
     */
    private String getDistance(float d) {
        if (d < 0.01) {
            return "0";
        } else if (d < 10) { //少于10公里就显示N.NN公里
            return decimalFormat2.format(d * fDistanceUnitRatio);
        } else { //多于10公里（包括10公里）就显示N.N公里
            return decimalFormat1.format(d * fDistanceUnitRatio);
        }
    }

    /**
     * Same size thresholds as writeDetailedDistanceInfo, but returns the value with its unit in
     * one string; an unknown unit setting gives an empty string.
     */
    private String getDistanceAndUnitString(float d) {
        if ("1".equals(strDistanceUnitValue)) {
            return d < 1000.f ? decimalFormat0.format(d) + "m"
                    : d < 10000f ? decimalFormat2.format(d / 1000) + "km" //少于10公里就显示N.NN公里
                    : decimalFormat1.format(d / 1000) + "km";//多于10公里（包括10公里）就显示N.N公里
        } else if ("2".equals(strDistanceUnitValue)) {
            if (bYardsAndMiles) {
                return d < 1609.34f ? decimalFormat0.format(d * GP.ratioM2YD) + "yds"
                        : d < 16093.4f ? decimalFormat2.format(d / 1000 * GP.ratioKM2MILE) + "mi"
                        : decimalFormat1.format(d / 1000 * GP.ratioKM2MILE) + "mi";
            } else {
                return d < 16093.4f ? decimalFormat2.format(d / 1000 * GP.ratioKM2MILE) + "mi"
                        : decimalFormat1.format(d / 1000 * GP.ratioKM2MILE) + "mi";
            }
        } else if ("3".equals(strDistanceUnitValue)) {
            return d < 18520.0f ? decimalFormat2.format(d / 1000 * GP.ratioKM2NM) + "nm"
                    : decimalFormat1.format(d / 1000 * GP.ratioKM2NM) + "nm";
        } else {
            return "";
        }
    }

    /**
     * Converts a speed in km/h to the chosen unit with one decimal. In pace mode it returns
     * minutes per unit, 60 / (speed × ratio), so 12 km/h gives "5.0"; speeds below 0.0001 give an
     * empty string instead of dividing by zero.
     */
    private String getSpeedString(float s) {
        //converting the speed to strSpeedUnit
        return ("2".equals(strSpeedUnitValue)) ?
                (s < 0.0001f) ? "" : decimalFormat1.format(60 / (s * fDistanceUnitRatio))
                : decimalFormat1.format((s * fDistanceUnitRatio));
    }

    /**
     * Same conversion as getSpeedString, rounded to whole numbers for the average and maximum
     * speed.
     */
    private String getSpeedString0(float s) {
        //converting the speed to strSpeedUnit
        return ("2".equals(strSpeedUnitValue)) ?
                (s < 0.0001f) ? "" : decimalFormat0.format(60 / (s * fDistanceUnitRatio))
                : decimalFormat0.format((s * fDistanceUnitRatio));
    }

    /**
     * Loads the points recorded from the route's begin time until now and queues their drawing 600
     * ms later.
     */
    private void drawCurrentRecordingRoute() {
        currentRoute.setPoints(myDB.getLatLngsByTime(lRouteBeginTime, System.currentTimeMillis()));
        mHandler.sendEmptyMessageDelayed(GP.MSG_DRAW_RECORDING_ROUTE, 600); // draw the current recording route
    }

    /**
     * Pins the newest photo's thumbnail at the current position and keeps the marker for removal
     * at route end; nothing is added while the position is 0,0.
     */
    private void displayCurrentPhotoOnCurrentLocation() {
        if (Math.abs(dCurrentPositionLat) < 0.000001 && Math.abs(dCurrentPositionLng) < 0.000001) {
        } else {
            BitmapDescriptor bitmapDescriptor = getCurrentPhotoThumbnail();
            if (bitmapDescriptor != null) {
                Marker photoMarker = (Marker) bMap.addOverlay(new MarkerOptions().position(new LatLng(dCurrentPositionLat, dCurrentPositionLng)).icon(bitmapDescriptor));
                if (photoMarker != null) {
                    if (listPhotoMarkerInCurrentRoute == null) {
                        listPhotoMarkerInCurrentRoute = new ArrayList<>();
                    }
                    listPhotoMarkerInCurrentRoute.add(photoMarker);
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.ECLAIR)
    private BitmapDescriptor getCurrentPhotoThumbnail() {
        Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Uri query = baseUri.buildUpon().appendQueryParameter("limit", "1").build();
        String[] projection = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns.DATE_TAKEN};
        String selection = MediaStore.Images.ImageColumns.MIME_TYPE + "='" + "image/jpeg" + "' ";
        String order = MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC," + MediaStore.Images.Media._ID + " DESC";
        Cursor cursor = null;
        try {
            cursor = mContentResolver.query(query, projection, selection, null, order);
            if (cursor != null && cursor.moveToFirst()) {
                long photoid = cursor.getLong(0);
                int orientation = cursor.getInt(1);
                Log.d("ChinaWalking", "---last photo:" + cursor.getString(2) + ",orientation:" + orientation);
                Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(mContentResolver, photoid, MediaStore.Images.Thumbnails.MICRO_KIND, null);
                Bitmap bitmap2 = GP.rotateImage(bitmap, orientation);
                return BitmapDescriptorFactory.fromBitmap(bitmap2);
            } else {
                return null;
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Shows a full-screen ad only when ads are allowed and a random draw falls below the given
     * probability.
     */
    private void displayInterstitialAd(float fPossibility) {
        if (GP.isAdPermitable(mContext) && Math.random() < fPossibility) {
            Log.d("ChinaWalking", "display Interstitial Ad-----");
            ShowInterstitialAd showInterstitialAd = new ShowInterstitialAd(mContext);
            showInterstitialAd.show();
        } else {
            Log.d("ChinaWalking", "display Interstitial Ad: NO-----");
        }
    }

    /**
     * Logs an analytics event named by the argument, with the device id and the current time.
     */
    public void logFirebaseAnalytics(String strItemId) {
        Bundle bundle = new Bundle();
        bundle.putString("aid", GP.getAndroidId(mContext));
        bundle.putLong("time", System.currentTimeMillis());
        mFirebaseAnalytics.logEvent(strItemId, bundle);
    }

    /**
     * Shows the planned route as mode, distance and time. Seconds are split into hours and whole
     * minutes: 5,400 gives 1 hour 30 minutes, 3,600 gives only the hour, and 30 gives 0 minutes.
     */
    private void showDistanceAndDuration(int iRouteDistance, int iRouteDuration) {
        String strHour, strMinute, strMode;
        strMode="";

        int iHour = iRouteDuration / 3600;
        iRouteDuration = iRouteDuration % 3600;
        int iMinute = iRouteDuration / 60;
        strHour = iHour == 0 ? "" : iHour + getString(R.string.hour);
        strMinute = iMinute == 0 ? ("".equals(strHour) ? "0" + getString(R.string.minute): "") : iMinute + getString(R.string.minute);
        if ("driving".equals(strNavigationMode)) {
            strMode=getString(R.string.sports_type_drive)+": ";
        } else if ("walking".equals(strNavigationMode)) {
            strMode=getString(R.string.sports_type_walk)+": ";
        } else if ("bicycling".equals(strNavigationMode)) {
            strMode=getString(R.string.sports_type_bike)+": ";
        }
        tvNavigateResult.setVisibility(View.VISIBLE);
        tvNavigateResult.setText(strMode + getDistanceAndUnitString(iRouteDistance) + ", " + strHour + strMinute);
    }
    //Location searching===========================================================================================================

    public void showDirections(String strCityFrom, String strDirectionFrom, String strCityTo, String strDirectionTo, String strMode) {
        // Builds the search nodes from text. An empty start place means the current position,
        // refused when the latitude is below 0.0001; an empty destination only shows a message.
        PlanNode startNode, endNode;

        if ("".equals(strDirectionFrom)) {
            if (dCurrentPositionLat < 0.0001f) {
                Toast.makeText(this, R.string.no_location2, Toast.LENGTH_SHORT).show();
                return;
            }
            startNode = PlanNode.withLocation(new LatLng(dCurrentPositionLat, dCurrentPositionLng));
        } else {
            startNode = PlanNode.withCityNameAndPlaceName(strCityFrom, strDirectionFrom);
        }
        if ("".equals(strDirectionTo)) {
            Toast.makeText(this, R.string.no_destination, Toast.LENGTH_SHORT).show();
        } else {
            endNode = PlanNode.withCityNameAndPlaceName(strCityTo, strDirectionTo);
            showDirections(startNode, endNode, strMode, strCityFrom, strDirectionFrom, strCityTo, strDirectionTo);
        }
    }

    /**
     * Plans between two map points; the empty strings mean no address is saved afterwards.
     */
    public void showDirections(LatLng latlng1, LatLng latlng2, String strMode) {
        PlanNode startNode, endNode;
        startNode = PlanNode.withLocation(latlng1);
        endNode = PlanNode.withLocation(latlng2);
        showDirections(startNode, endNode, strMode, "", "", "", "");
    }

    /**
     * Starts one route search in the given mode; only "driving", "walking" and "bicycling" start a
     * search. Each callback shows the first route line, replacing the previous overlay of that
     * mode and setting it as the map's marker click listener, saves the destination address, then
     * destroys the search instance.
     */
    public void showDirections(PlanNode startNode, PlanNode endNode, String strMode, String strCityFrom, String strDirectionFrom, String strCityTo, String strDirectionTo) {
        // 初始化搜索模块，注册搜索事件监听
        final RoutePlanSearch mSearch = RoutePlanSearch.newInstance();
        OnGetRoutePlanResultListener listener = new OnGetRoutePlanResultListener() {
            public void onGetWalkingRouteResult(WalkingRouteResult result) {
                Log.d("ChinaWalking", "Directions：getResult----");
                if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
                    Log.d("ChinaWalking", "Directions：抱歉，未找到结果----");
                    GP.showToast(mContext, "抱歉，未找到结果");
                }
                if (result != null && result.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
                    Log.d("ChinaWalking", "Directions：AMBIGUOUS_ROURE_ADDR----");
                } else if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
                    Log.d("ChinaWalking", "Directions：ROURE_OK----");
                    saveAddress(strCityFrom, strDirectionFrom, strCityTo, strDirectionTo);
                    if (walkingRouteOverlay == null) {
                        walkingRouteOverlay = new WalkingRouteOverlay(bMap);
                        bMap.setOnMarkerClickListener(walkingRouteOverlay);
                    } else {
                        walkingRouteOverlay.removeFromMap();
                    }
                    walkingRouteOverlay.setData(result.getRouteLines().get(0));
                    walkingRouteOverlay.addToMap();
                    walkingRouteOverlay.zoomToSpan();
                }
                mSearch.destroy();
            }

            public void onGetTransitRouteResult(TransitRouteResult result) {
                Log.d("ChinaWalking", "Directions：getResult----");
                if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
                    Log.d("ChinaWalking", "Directions：抱歉，未找到结果----");
                    GP.showToast(mContext, "抱歉，未找到结果");
                }
                if (result != null && result.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
                    Log.d("ChinaWalking", "Directions：AMBIGUOUS_ROURE_ADDR----");
                } else if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
                    Log.d("ChinaWalking", "Directions：ROURE_OK----");
                    saveAddress(strCityFrom, strDirectionFrom, strCityTo, strDirectionTo);
                    TransitRouteOverlay overlay = new TransitRouteOverlay(bMap);
                    bMap.setOnMarkerClickListener(overlay);
                    overlay.setData(result.getRouteLines().get(0));
                    overlay.addToMap();
                    overlay.zoomToSpan();
                }
                mSearch.destroy();
            }

            public void onGetDrivingRouteResult(DrivingRouteResult result) {
                Log.d("ChinaWalking", "Directions：getResult----");
                if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
                    Log.d("ChinaWalking", "Directions：抱歉，未找到结果----");
                    GP.showToast(mContext, "抱歉，未找到结果");
                }
                if (result != null && result.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
                    Log.d("ChinaWalking", "Directions：AMBIGUOUS_ROURE_ADDR----");
                } else if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
                    Log.d("ChinaWalking", "Directions：ROURE_OK----");
                    saveAddress(strCityFrom, strDirectionFrom, strCityTo, strDirectionTo);
                    if (drivingRouteOverlay == null) {
                        drivingRouteOverlay = new DrivingRouteOverlay(bMap);
                        bMap.setOnMarkerClickListener(drivingRouteOverlay);
                    } else {
                        drivingRouteOverlay.removeFromMap();
                    }
                    drivingRouteOverlay.setData(result.getRouteLines().get(0));
                    drivingRouteOverlay.addToMap();
                    drivingRouteOverlay.zoomToSpan();
                }
                mSearch.destroy();
            }

            public void onGetBikingRouteResult(BikingRouteResult result) {
                Log.d("ChinaWalking", "Directions：getResult----");
                if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
                    Log.d("ChinaWalking", "Directions：抱歉，未找到结果----");
                    GP.showToast(mContext, "抱歉，未找到结果");
                }
                if (result != null && result.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
                    Log.d("ChinaWalking", "Directions：AMBIGUOUS_ROURE_ADDR----");
                } else if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
                    Log.d("ChinaWalking", "Directions：ROURE_OK----");
                    saveAddress(strCityFrom, strDirectionFrom, strCityTo, strDirectionTo);
                    if (bikingRouteOverlay == null) {
                        bikingRouteOverlay = new BikingRouteOverlay(bMap);
                        bMap.setOnMarkerClickListener(bikingRouteOverlay);
                    } else {
                        bikingRouteOverlay.removeFromMap();
                    }
                    bikingRouteOverlay.setData(result.getRouteLines().get(0));
                    bikingRouteOverlay.addToMap();
                    bikingRouteOverlay.zoomToSpan();
                }
                mSearch.destroy();
            }

            public void onGetIndoorRouteResult(IndoorRouteResult result) {
                Log.d("ChinaWalking", "Directions：getResult----");
                if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
                    Log.d("ChinaWalking", "Directions：抱歉，未找到结果----");
                    GP.showToast(mContext, "抱歉，未找到结果");
                }
                mSearch.destroy();
            }

            public void onGetMassTransitRouteResult(MassTransitRouteResult result) {
                Log.d("ChinaWalking", "Directions：getResult----");
                if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
                    Log.d("ChinaWalking", "Directions：抱歉，未找到结果----");
                    GP.showToast(mContext, "抱歉，未找到结果");
                }
                mSearch.destroy();
            }
        };

        mSearch.setOnGetRoutePlanResultListener(listener);
        if ("driving".equals(strMode)) {
            Log.d("ChinaWalking", "GP.DIRECTION_MODE_DRIVING---" + strDirectionFrom + "," + strDirectionTo);
            mSearch.drivingSearch(new DrivingRoutePlanOption()
                    .from(startNode)
                    .to(endNode));
        } else if ("walking".equals(strMode)) {
            Log.d("ChinaWalking", "GP.DIRECTION_MODE_WALKING---" + strDirectionFrom + "," + strDirectionTo);
            mSearch.walkingSearch(new WalkingRoutePlanOption()
                    .from(startNode)
                    .to(endNode));
        } else if ("bicycling".equals(strMode)) {
            Log.d("ChinaWalking", "GP.DIRECTION_MODE_BIKING---" + strDirectionFrom + "," + strDirectionTo);
            mSearch.bikingSearch(new BikingRoutePlanOption()
                    .from(startNode)
                    .to(endNode));
        }
    }

    /**
     * Stores the destination only when both its city and place are non-empty; the start is not
     * stored.
     */
    private void saveAddress(String strCityFrom, String strDirectionFrom, String strCityTo, String strDirectionTo) {
        if (!"".equals(strDirectionTo) && !"".equals(strCityTo)) {
            myDB.insertAddress(strCityTo, strDirectionTo);
        }
    }


}
