/*
 * Holds the app's shared constants and static helpers. The constants are preference keys and their
 * defaults, intent extra names, and request, result and message codes. The helpers read and write
 * two preference stores, format times and numbers, compute ellipsoid distances, query MediaStore
 * for photos taken in a time window, check connectivity, decide whether ads may show, and encode
 * and decode route share links. Apart from those two stores the helpers keep no state between
 * calls. getLinkByRouteId and getSridFromLink must stay in step: the decoder assumes exactly one
 * check digit after the hex route id.
 */
package com.obvarex.android.chinawalking;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.model.LatLng;
import com.obvarex.android.chinarouteslibrary.bean.PhotoBean;
import com.obvarex.android.chinawalking.io.kml.KmlWriter;

import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Every member that callers use is static, so callers reach everything through the class name and
 * no instance carries state.
 */
public final class GP {
	
	/*Static constants*/
	private static final int SALT_VALUE = 9;
	/**
	 * Fallback host that getServerName returns when the PREFS_NAME store has no PREFS_SERVERNAME
	 * entry.
	 */
	private static final String SERVERNAME = "www.walking-server.example";
	public static final int VALUE_FOR_NO_VALUE = -9999; 
	public static final int LOCATION_INTERVAL_CLOSE = -1;
	public static final String marker_type_arrow = "arrow";
	public static final String marker_type_photo = "photo";
	public static final String marker_type_marker = "marker";
	public static final String bundle_marker_type = "bundle_marker_type";
	public static final String bundle_marker_message = "bundle_marker_message";
	public static final String bundle_overlay_id = "bundle_overlay_id";
	public static final String bundle_overlay_maketime = "bundle_overlay_maketime";
	public static final String action_new_markername = "action_new_markername";
	public static final String action_longpress_routelist = "action_longpress_routelist";
	public static final String action_click_infowindow = "action_click_infowindow";
	public static final String action_navigate = "action_navigate";
	/**
	 * 2 × 60 × 1000 = 120,000 ms.
	 */
	public static final long twoMinutes = 2 * 60 * 1000;
	/**
	 * 1000 × 60 × 60 × 24 = 86,400,000 ms. Because this is a long, products such as adDelayDays
	 * are computed in long arithmetic and do not wrap.
	 */
	public static final long oneDay = 1000 * 60 * 60 * 24;
	public static final String TAG = "ChinaWalking";
	
	/**
	 * Unlike most defaults below, this one is an int. The string defaults match settings stored as
	 * strings, which go through getSharedPref(ctx, key, String) and are parsed by callers.
	 */
	public static final int DEFAULT_LOCATION_INTERVAL = 30;
	public static final String DEFAULT_LOCATION_DISTANCE_INTERVAL = "2";
	public static final String DEFAULT_FASTEST_LOCATION_INTERVAL_BACKGROUND = "10";
	public static final String DEFAULT_FASTEST_LOCATION_INTERVAL_FOREGROUND = "3";
	/**
	 * Alpha 200 of 255 gives a red line that is about 78% opaque.
	 */
	public static final int DEFAULT_CURRENT_ROUTE_COLOR = Color.argb(200, 220, 20, 20);
	/**
	 * Alpha 140 of 255 gives a blue line that is about 55% opaque, more see-through than the
	 * current route color.
	 */
	public static final int DEFAULT_HISTORICAL_ROUTE_COLOR = Color.argb(140, 20, 20, 240);
	public static final String DEFAULT_ROUTE_LINE_WIDTH = "12";
	/**
	 * Parsed by getRouteReviewNumber and also by getRouteReviewDays, which both read the
	 * PREFS_ROUTE_REVIEW_NUMBER key.
	 */
	public static final String DEFAULT_ROUTE_REVIEW_NUMBER = "300";
	/**
	 * Parsed by getMarkerDisplayDays as a count of days back from today.
	 */
	public static final String DEFAULT_MARKER_DISPLAY_DAYS = "1000";
	public static final boolean DEFAULT_GLOBAL_TRACKS_ALLOWED = true;
	public static final boolean DEFAULT_GROUP_TRACKS_ALLOWED = false;
	public static final String DEFAULT_VIDEO_DURATION = "2";
	public static final String DEFAULT_VIDEO_QUALITY = "5";
	public static final String DEFAULT_AUDIO_RECORD = "1";
	public static final String DEFAULT_VOICE_FREQUENCY_ON = "3";
	public static final String DEFAULT_VOICE_FREQUENCY_OFF = "0";
	public static final String DEFAULT_DISTANCE_UNIT_VALUE = "1";
	public static final String DEFAULT_SPEED_UNIT_VALUE = "1";

	public static final String SPEED_DISPLAY_NO = "0";
	public static final String SPEED_DISPLAY_ARROWS = "1";
	
	/**
	 * Multiply kilometres by this to get miles, and nautical miles with the next constant. For
	 * example, 10 km gives 6.21 mi or 5.40 nmi.
	 */
	public static final float ratioKM2MILE = 0.621371f;
	public static final float ratioKM2NM = 0.5399568f;
	/**
	 * Multiply metres by this for yards, and by the next constant for feet. For example, 100 m
	 * gives 109.4 yd or 328.1 ft.
	 */
	public static final float ratioM2YD = 1.0936133f;
	public static final float ratioM2FT = 3.28084f;
	
	/*arrays of drawables*/
	public static final int[] MarkerIcons = new int[]{
		R.drawable.icon_marka, R.drawable.icon_markb, R.drawable.icon_markc,
		R.drawable.icon_markd, R.drawable.icon_marke, R.drawable.icon_markf,
		R.drawable.icon_markg, R.drawable.icon_markh, R.drawable.icon_marki
	};
	
	/*durations*/
	public static final int DURATION_OF_ANIMATE_CAMERA = 600;
	
	public static final String DIRECTION_MODE_DRIVING = "driving";
	public static final String DIRECTION_MODE_WALKING = "walking";
	public static final String DIRECTION_MODE_BICYCLING = "bicycling";
	public static final String DIRECTION_MODE_BUS = "bus";

	public static final String DIRECTIONS_SOURCE = "DIRECTIONS_SOURCE_LAT";
	public static final String DIRECTIONS_DESTINATION = "DIRECTIONS_DESTINATION_LAT";
	public static final String DIRECTIONS_MODE = "DIRECTIONS_MODE";
	
	public static final String HTTPCOMMAND_SAVE_PAYMENT = "HTTPCOMMAND_SET_PAYMENT";
	/**
	 * 30 × 86,400,000 = 2,592,000,000 ms, which is above Integer.MAX_VALUE. The result is only
	 * correct because oneDay is a long. isAdPermitable adds this to the install time.
	 */
	public static final long adDelayDays = 30 * oneDay;
	public static final long payDelayDays = 30 * oneDay;
	public static final String PHOTO_STORE_WEBSITE = "http://images.cr.walking-server.example/";
	/**
	 * getLinkByRouteId puts this prefix in front of every share link. getSridFromLink finds the
	 * route part by searching for the "d=" that ends this prefix, so the prefix must keep ending
	 * that way.
	 */
	public static final String LINK_HEADER = " http://cr.walking-server.example/?d=";
	public static final int MAIN3_ACTIVITY = 30;

	public static final int ROUTELIST_ACTIVITY = 10;
	public static final int ROUTEPHOTO2_ACTIVITY = 20;
	/**
	 * Request codes run from 101 to 117, plus 199 and the requestCode_resolution value further
	 * down. Each must differ from the others in use by the same activity so that returned results
	 * can be told apart.
	 */
	public static final int requestCode_saveRoute = 101;
	public static final int requestCode_longpressRoutelist = 104;
	public static final int requestCode_clickInfoWindow = 105;
	public static final int requestCode_clickInfoWindow2 = 115;
	public static final int requestCode_newMarkerName = 106;
	public static final int requestCode_getDirections = 107;
	public static final int requestCode_takePhoto = 108;
	public static final int requestCode_allRouteList = 110;
	public static final int requestCode_myRouteList = 111;
	public static final int requestCode_routeReview = 112;
	public static final int requestCode_pickImportFile = 113;
	public static final int requestCode_restoreFromGoogleDrive = 114;
	public static final int requestCode_setting = 116;
	public static final int requestCode_groupRouteList = 117;
	public static final int requestCode_google_sign_in = 199;//for google sign in

	/**
	 * resultCode_back (-1) and resultCode_cancel (0) have the same values as Activity.RESULT_OK
	 * and Activity.RESULT_CANCELED. A screen that finishes with either platform constant is read
	 * here as back or cancel.
	 */
	public static final int resultCode_discard = -2;
	public static final int resultCode_back = -1;
	public static final int resultCode_cancel = 0;
	public static final int resultCode_save = 1;
	public static final int resultCode_share = 5;
	public static final int resultCode_confirm_delete = 3;
	public static final int resultCode_speedChart = 6;
	public static final int resultCode_navigate = 7;
	public static final int resultCode_export = 8;
	public static final int resultCode_confirm_save = 4;
	public static final int resultCode_adjust = 9;
	public static final int resultCode_refresh_route_list = 11;
	public static final int resultCode_follow = 12;
	public static final int resultCode_ok = 10;

	/*MSG Types*/
	public static final int MSG_DOWNLOAD_REVIEWS = 65;
	public static final int MSG_REMOVE_REFRESHING = 73;
	public static final int MSG_CHECK_IS_DB_READY = 67; 
	public static final int MSG_BUILD_GROUP_RESPONSE = 74;
	public static final int MSG_DISPLAY_GROUP_ROUTES = 68;
	public static final int MSG_DISPLAY_SHARED_ROUTES = 68;
	public static final int MSG_DISPLAY_GROUP_ROUTE = 69;
	public static final int MSG_DISPLAY_GROUP_ROUTE_WITHOUT_PHOTO = 92;
	public static final int MSG_INAPP_SHARE = 59;
	public static final int MSG_DOWNLOAD_GROUP_ROUTES = 76;
	public static final int MSG_DOWNLOAD_STARS_REVIEWS = 77;
	public static final int MSG_PROCESS_GROUP_ROUTES_RESPONSE = 78;
	public static final int MSG_PROCESS_GROUP_ROUTE_DETAIL_RESPONSE = 80;
	public static final int MSG_PROCESS_STARS_REVIEWS_RESPONSE = 79;
	public static final int MSG_JOIN_GROUP_RESPONSE = 75;
	public static final int MSG_GET_ZOOM_LEVEL = 81;
	public static final int MSG_GET_SHARED_ROUTES = 60;
	public static final int MSG_GET_SHARED_ROUTE_INFO = 61;
	public static final int MSG_GET_LATEST_STARSREVIRES_NUMBER = 63;
	public static final int MSG_GET_NEXT_PHOTO = 62;
	public static final int MSG_UPLOAD_REVIEW = 64;
	public static final int MSG_UPLOAD_STAR = 66;
	public static final int MSG_FEEDBACK = 56;
	public static final int MSG_SAVEROUTE2SERVER = 57;
	public static final int MSG_RENAMEROUTE2SERVER = 58;
	public static final int MSG_UPLOAD_NEXT_PHOTO = 90;
	public static final int MSG_UPLOAD_PHOTO_FAILED = 89;
	public static final int MSG_UPLOAD_ROUTE_RESPONSE = 82;
	public static final int MSG_UPLOAD_PHOTOS = 83;
	public static final int MSG_UPLOAD_GROUP_ROUTE_STAR_RESPONSE = 84;
	public static final int MSG_SHARE_ROUTE_WITH_GROUP_RESPONSE = 85;
	public static final int MSG_UPLOAD_GROUP_ROUTE_REVIEW_RESPONSE = 86;
	public static final int MSG_GET_ROUTE_REVIEWS_RESPONSE = 87;
	public static final int MSG_RENAME_SHARED_ROUTE_RESPONSE = 88;
	public static final int MSG_DRAW_ROUTE_ARROWS = 91;
	public static final int MSG_DRAW_RECORDING_ROUTE = 93;
	public static final int MSG_GET_PROVINCE_RESPONSE = 94;

	/**
	 * The two error codes sit at 198 and 199, apart from the ordinary message codes, which lie
	 * between 56 and 94.
	 */
	public static final int MSG_PARSE_RESPONSE_ERROR = 198; 
	public static final int MSG_NETWORK_ERROR = 199;//network issue

	/**
	 * Command names whose text equals the constant's own name.
	 */
	public static final String SAVEROUTE2SERVER = "SAVEROUTE2SERVER";
	public static final String RENAMEROUTE2SERVER = "RENAMEROUTE2SERVER";
	public static final String UPLOAD_REVIEW = "UPLOAD_REVIEW";
	public static final String UPLOAD_STAR = "UPLOAD_STAR";
	public static final String UPLOAD_NICKNAME = "UPLOAD_NICKNAME";
	public static final String FEEDBACK = "FEEDBACK";
	public static final String DOWNLOAD_REVIEWS = "DOWNLOAD_REVIEWS";
	public static final String GET_SHARED_ROUTES = "GET_SHARED_ROUTES";
	public static final String GET_SHARED_ROUTE_INFO = "GET_SHARED_ROUTE_INFO";
	public static final String GET_LATEST_STARSREVIEWS_NUMBER = "GET_LATEST_STARSREVIEWS_NUMBER";
	public static final String INAPP_SHARE = "INAPP_SHARE";
	
	public static final String PREF_LAST_SELECTED_GROUP_POSITION = "pref_last_selected_group_position";//pref name for group selected last time
	
	public static final String intentAction_positionDisplay = "com.obvarex.android.chinawalking.positionDisplay";
	public static final String intentExtraName_route_srid = "com.obvarex.android.chinawalking.routeSrid";
	public static final String intentExtraName_positionInfo = "com.obvarex.android.chinawalking.intentExtraName_positionInfo";
	public static final String intentExtraName_routeId = "com.obvarex.android.chinawalking.intentExtraName_routeId";
	public static final String intentExtraName_routeName = "com.obvarex.android.chinawalking.intentExtraName_routeName";
	public static final String intentExtraName_routeDesc = "com.obvarex.android.chinawalking.intentExtraName_routeDesc";
	public static final String intentExtraName_positionTime = "com.obvarex.android.chinawalking.intentExtraName_positionTime";
	public static final String intentExtraName_routeDistance = "com.obvarex.android.chinawalking.intentExtraName_routeDistance";
	public static final String intentExtraName_routeTime = "com.obvarex.android.chinawalking.intentExtraName_routeTime";
	public static final String intentExtraName_routeSpeed = "com.obvarex.android.chinawalking.intentExtraName_routeSpeed";
	public static final String intentExtraName_maxSpeed = "com.obvarex.android.chinawalking.intentExtraName_maxSpeed";
	public static final String intentExtraName_stopSeconds = "com.obvarex.android.chinawalking.stopSeconds";
	public static final String intentExtraName_routeBegin = "com.obvarex.android.chinawalking.intentExtraName_routeBegin";
	public static final String intentExtraName_routeEnd = "com.obvarex.android.chinawalking.intentExtraName_routeEnd";
	public static final String intentExtraName_shareChecked = "com.obvarex.android.chinawalking.intentExtraName_shareChecked";
	public static final String intentExtraName_locationInterval = "com.obvarex.android.chinawalking.intentExtraName_locationInterval";
	public static final String intentExtraName_position = "com.obvarex.android.chinawalking.intentExtraName_position";
	public static final String intentExtraName_position_ao = "com.obvarex.android.chinawalking.intentExtraName_position_ao";
	public static final String intentExtraName_markerColorId = "com.obvarex.android.chinawalking.intentExtraName_markerColorId";
	public static final String intentExtraName_markerName = "com.obvarex.android.chinawalking.intentExtraName_markerName";
	public static final String intentExtraName_routeType = "com.obvarex.android.chinawalking.intentExtraName_routeType";
	public static final String intentExtraName_action = "com.obvarex.android.chinawalking.intentExtraName_action";
	public static final String intentExtraName_action_type = "com.obvarex.android.chinawalking.intentExtraName_action_type";
	public static final String intentExtraName_photoParams = "com.obvarex.android.chinawalking.photoParams";
	public static final String intentExtraName_photoIndex = "com.obvarex.android.chinawalking.photoIndex";
	
	public static final String intentExtraName_arrowFrequency = "com.obvarex.android.chinawalking.arrowFrequency";
	public static final String intentExtraName_altitudeExceed = "com.obvarex.android.chinawalking.altitudeExceed";
	public static final String intentExtraName_speedExceed = "com.obvarex.android.chinawalking.speedExceed";
	public static final String intentExtraName_speedThreshold = "com.obvarex.android.chinawalking.speedThreshold";
	public static final String intentExtraName_restoreCount = "com.obvarex.android.chinawalking.restoreCount";
	public static final String intentExtraName_exportTo = "com.obvarex.android.chinawalking.exportTo";
	public static final String intentExtraName_exportType = "com.obvarex.android.chinawalking.exportType";
	public static final String intentExtraName_showCancelButton = "com.obvarex.android.chinawalking.showCancelButton";
	public static final String EXPORT_TO_PHONE = "PHONE";
	public static final String EXPORT_TO_GOOGLEDRIVE = "GOOGLEDRIVE";
	public static final String EXPORT_TYPE_KML = "KML";
	public static final String EXPORT_TYPE_KMZ = "KMZ";
	public static final String EXPORT_TYPE_GPX = "GPX";

	public static final String intentExtraName_navigationMode = "com.obvarex.android.chinawalking.navigationMode";
	public static final String intentExtraName_navigationParams = "com.obvarex.android.chinawalking.navigationParams";
	public static final String intentExtraName_directionPoints = "com.obvarex.android.chinawalking.directionPoints";
	
	/**
	 * File name of the private store used by getPref, setPref and setLocationPref. It is separate
	 * from the default store behind getSharedPref and setSharedPref, so a key written through one
	 * family of helpers is not seen by the other.
	 */
	public static final String PREFS_NAME = "com.obvarex.android.chinawalking.prefs";

	/*Preference names*/
	public static final String PREFS_ROUTE_ID = "ROUTE_ID";
	public static final String PREFS_ROUTE_POINTS = "ROUTE_POINTS";
	public static final String PREFS_ROUTE_BEGIN_TIME = "ROUTE_BEGIN_TIME";

	public static final String PREFS_MAX_SPEED = "MAX_SPEED";
	public static final String PREFS_PAUSE_DURATION = "PAUSE_DURATION";
	public static final String PREFS_ROUTE_DISTANCE = "ROUTE_DISTANCE";
	public static final String PREFS_BEGINTIME_LAST_ROUTE_SYNCED = "PREFS_BEGINTIME_LAST_ROUTE_SYNCED";
	public static final String PREFS_COUNTRY_OF_SELECTED_ROUTE = "PREFS_COUNTRY_OF_SELECTED_ROUTE";
	/**
	 * setLocationPref writes these six keys together in a single commit. Only the time key holds a
	 * string; the other five hold floats.
	 */
	public static final String PREFS_CURRENT_POSITION_TIME_STRING = "CURRENT_POSITION_TIME_STRING";
	public static final String PREFS_CURRENT_POSITION_LATITUDE = "CURRENT_POSITION_LATITUDE";
	public static final String PREFS_CURRENT_POSITION_LONGITUDE = "CURRENT_POSITION_LONGITUDE";
	public static final String PREFS_CURRENT_POSITION_SPEED = "CURRENT_POSITION_SPEED";
	public static final String PREFS_CURRENT_POSITION_BEARING = "CURRENT_POSITION_BEARING";
	public static final String PREFS_CURRENT_POSITION_ACCURACY = "CURRENT_POSITION_ACCURACY";
	public static final String PREFS_MAP_TYPE = "pref_map_type";
	public static final String PREFS_INSTALL_TIME = "APP_INSTALL_TIME";
	public static final String PREFS_DISTANCE_UNIT = "pref_distance_unit";
	public static final String PREFS_SPEED_UNIT = "pref_speed_unit";
	public static final String PREFS_EXPORT_TYPE = "pref_export_type";
	public static final String PREFS_EXPORT_TO = "pref_export_to";
	public static final String PREFS_IS_TRAFFIC = "pref_is_traffic";
	public static final String PREFS_IS_SATELLITE = "pref_is_satellite";
	public static final String PREFS_ROTATE_BY_BEARING = "pref_rotate_by_bearing";
	public static final String PREFS_YARDS_AND_MILES = "pref_yards_and_miles";
	public static final String PREFS_NIGHT_MODE = "pref_night_mode";
	public static final String PREFS_SPEED_DISPLAY_WHEN_REPLAY = "pref_speed_display_when_replay";
	public static final String PREFS_VOICE_FREQUENCY = "pref_voice_frequency";
	public static final String PREFS_VOICE_FREQUENCY_OLD = "pref_voice_frequency_old";
	public static final String PREFS_VOICE_FREQUENCY_SETTING_TIME = "pref_voice_frequency_setting_time";
	public static final String PREFS_VOICE_FREQUENCY_SETTING_DISTANCE = "pref_voice_frequency_setting_distance";
	public static final String PREFS_STOP_SECONDS = "pref_stop_seconds";
	public static final String PREFS_LOCATION_DISTANCE_INTERVAL = "pref_location_distance_interval";
	public static final String PREFS_SYNC_TO_GOOGLE_DRIVE = "pref_sync_to_google_drive";
	public static final String PREFS_LATITUDE_LONGITUDE_ALLOWED = "pref_latitude_longitude_allowed";
	public static final String PREFS_LOCATION_INTERVAL = "LOCATION_INTERVAL";
	public static final String PREFS_AUDIO_RECORD = "pref_audio_record";
	public static final String PREFS_LOCATION_INTERVAL_FOREGROUND = "pref_location_interval_foreground";
	public static final String PREFS_LOCATION_INTERVAL_BACKGROUND = "pref_location_interval_background";
	public static final String PREFS_ROUTE_LINE_WIDTH = "pref_route_line_width";
	public static final String PREFS_ROUTE_LINE_COLOR = "pref_route_line_color";
	public static final String PREFS_ROUTE_REVIEW_NUMBER = "pref_route_display_number";
	public static final String PREFS_MARKER_DISPLAY_DAYS = "pref_marker_display_days_new";
	public static final String PREFS_SPEED_THRESHOLD = "pref_max_speed_threshold";
	public static final String PREFS_ALWAYS_CENTER = "pref_always_center";
	public static final String PREFS_DCIM_IN_PHOTO_PATH = "pref_dcim_in_photo_path";
	public static final String PREFS_ALTITUDE_CALIBRATION = "pref_altitude_calibration";
	public static final String PREFS_NICKNAME_BY_AID = "pref_nickname_by_aid";
	public static final String PREFS_MIN_SHARE_ID = "pref_min_share_id";
	public static final String PREFS_MAX_SHARE_ID = "pref_max_share_id";
	public static final String PREFS_SHOW_ZOOM_BUTTON = "pref_show_zoom_button";
	public static final String PREFS_SHOW_PRIVACY_INFO = "pref_show_privacy_info";

	public static final String PREFS_GROUP_TRACKS_ALLOWED = "pref_group_tracks_allowed";
	public static final String PREFS_GLOBAL_TRACKS_ALLOWED = "pref_global_tracks_allowed";
	public static final String PREFS_VIDEO_DURATION = "pref_video_duration";
	public static final String PREFS_VIDEO_QUALITY = "pref_video_quality";
	public static final String PREFS_VOICE_SPEAK_TIMES = "pref_voice_speak_times";
	
	/**
	 * Read from the PREFS_NAME store by getServerName. When present, it replaces SERVERNAME in
	 * getServerAddressPort.
	 */
	public static final String PREFS_SERVERNAME = "ServerName";
	public static final String PREFS_ALTITUDE_EXCEED = "pref_altitude_exceed";
	public static final String PREFS_SPEED_EXCEED = "pref_speed_exceed";
	public static final String PREFS_PAUSE_FROM_TIME = "PAUSE_FROM_TIME";
	public static final String PREFS_MODIFIED_DATE_OF_LAST_RESTORED_TRACK = "PREFS_RESTORE_TIME";
	
	/*Notification ID*/
	public static final int Notification_ID = 110;
	public static final String PREFS_MYTRACKS_DRIVEID = "PREFS_MYTRACKS_DRIVEID";//Google Drive folder ID
	public static final String PREFS_TYPE_OF_SELECTED_ROUTE = "PREFS_TYPE_OF_SELECTED_ROUTE";
	
	/**
	 * Read as a long by isPaidForNoAdsService. Any stored value above one hour in milliseconds
	 * counts as paid.
	 */
	public static final String PREFS_TIME_PAID_NOADS_SERVICE = "PREF_TIME_PAID_NOADS_SERVICE";
	public static final int ONPAUSE_ACTIVITY = -100;

	public static final int requestCode_resolution = 1001;
	public static final String GOOGLE_DRIVE_MYTRACKS_FOLDER = "chinaWalking";
	
	public static final String DISKCACHE_UNIQUENAME = "bitmap";
	/*values of different sport activities*/
	public static final int BASE_VALUE_OF_SPORTS_TYPE = 501;
	
	/**
	 * Reads from the default preference store. Numeric settings such as the review number are kept
	 * there as strings, and callers parse them with their own fallbacks.
	 */
	public static final String getSharedPref(Context ctx, String strPref, String strDefault)
	{
		SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		return mySharedPreferences.getString(strPref, strDefault);		
	}
	public static final boolean getSharedPref(Context ctx, String strPref, boolean bDefault)
	{
		SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		return mySharedPreferences.getBoolean(strPref, bDefault);		
	}
	
	/*Obtain values from Preferences(not SharedPreferences)*/
	public static final String getPref(Context ctx, String strPref, String strDefault)
	{
		// Mode 0 is Context.MODE_PRIVATE, so the file can be read only by this app. The int, long,
		// float and boolean getters below work the same way. Reading a key with a getter of a
		// different type than it was written with makes SharedPreferences throw
		// ClassCastException.
		SharedPreferences mPrefs = ctx.getSharedPreferences(PREFS_NAME, 0);
		return mPrefs.getString(strPref, strDefault);		
	}
	public static final int getPref(Context ctx, String strPref, int iDefault)
	{
		SharedPreferences mPrefs = ctx.getSharedPreferences(PREFS_NAME, 0);
		return mPrefs.getInt(strPref, iDefault);		
	}
	public static final long getPref(Context ctx, String strPref, long lDefault)
	{
		SharedPreferences mPrefs = ctx.getSharedPreferences(PREFS_NAME, 0);
		return mPrefs.getLong(strPref, lDefault);		
	}
	public static final float getPref(Context ctx, String strPref, float fDefault)
	{
		SharedPreferences mPrefs = ctx.getSharedPreferences(PREFS_NAME, 0);
		return mPrefs.getFloat(strPref, fDefault);		
	}
	public static final boolean getPref(Context ctx, String strPref, boolean bDefault)
	{
		SharedPreferences mPrefs = ctx.getSharedPreferences(PREFS_NAME, 0);
		return mPrefs.getBoolean(strPref, bDefault);		
	}

	/**
	 * commit() writes to storage synchronously on the calling thread, and its boolean success
	 * result is discarded. Every setter below does the same, so a call on the main thread waits
	 * until the write finishes.
	 */
	public static final void setSharedPref(Context ctx, String strPref, String strValue)
	{
		SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor prefEditor = mySharedPreferences.edit();
		prefEditor.putString(strPref, strValue);
		prefEditor.commit();
	}
	public static final void setSharedPref(Context ctx, String strPref, boolean bValue)
	{
		SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor prefEditor = mySharedPreferences.edit();
		prefEditor.putBoolean(strPref, bValue);
		prefEditor.commit();
	}
	
	/**
	 * Writes to the PREFS_NAME store. Pair each setter with the getPref overload of the same type
	 * for that key.
	 */
	public static final void setPref(Context ctx, String strPref, String strValue)
	{
		SharedPreferences mPrefs = ctx.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor prefEditor = mPrefs.edit();
		prefEditor.putString(strPref, strValue);
		prefEditor.commit();
	}
	public static final void setPref(Context ctx, String strPref, long lValue)
	{
		SharedPreferences mPrefs = ctx.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor prefEditor = mPrefs.edit();
		prefEditor.putLong(strPref, lValue);
		prefEditor.commit();
	}
	public static final void setPref(Context ctx, String strPref, int iValue)
	{
		SharedPreferences mPrefs = ctx.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor prefEditor = mPrefs.edit();
		prefEditor.putInt(strPref, iValue);
		prefEditor.commit();
	}
	public static final void setPref(Context ctx, String strPref, float fValue)
	{
		SharedPreferences mPrefs = ctx.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor prefEditor = mPrefs.edit();
		prefEditor.putFloat(strPref, fValue);
		prefEditor.commit();
	}
	public static final void setPref(Context ctx, String strPref, boolean bValue)
	{
		SharedPreferences mPrefs = ctx.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor prefEditor = mPrefs.edit();
		prefEditor.putBoolean(strPref, bValue);
		prefEditor.commit();
	}
	
	/*Set location preferences: time, latLng, speed, bearing and accuracy*/
	public static final void setLocationPref(Context ctx, BDLocation l)
	{
		SharedPreferences mPrefs = ctx.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor prefEditor = mPrefs.edit();
		// The time is stored as the string BDLocation gives, which is not milliseconds. Latitude
		// and longitude are narrowed from double to float, keeping about seven significant digits.
		// For example, a longitude near 120 degrees keeps steps of roughly 0.0000076 degrees.
		prefEditor.putString(PREFS_CURRENT_POSITION_TIME_STRING, l.getTime());
		prefEditor.putFloat(PREFS_CURRENT_POSITION_LATITUDE, (float)l.getLatitude());
		prefEditor.putFloat(PREFS_CURRENT_POSITION_LONGITUDE, (float)l.getLongitude());
		// The location's speed, direction and radius go under the speed, bearing and accuracy keys
		// respectively.
		prefEditor.putFloat(PREFS_CURRENT_POSITION_SPEED, l.getSpeed());
		prefEditor.putFloat(PREFS_CURRENT_POSITION_BEARING, l.getDirection());
		prefEditor.putFloat(PREFS_CURRENT_POSITION_ACCURACY, l.getRadius());
		// A single commit makes the six values land together, so a reader never sees the new
		// latitude paired with the old time.
		prefEditor.commit();
	}
	
	/*Show transient message*/
	public static final void showToast(Context ctx, String strToast)
	{
		// Needs a Context whose thread has a Looper, normally the main thread. Toast.LENGTH_SHORT
		// keeps the message on screen briefly.
		Toast.makeText(ctx, strToast, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Multiplies by the display density. For example, density 2.0 and 16 dp give 32.0 px.
	 */
	public static float dpToPx(float density, int dp)
	{
		return dp * density;
	}

	/**
	 * The reverse of dpToPx. For example, 48 px at density 3.0 gives 16.0 dp. A density of 0 would
	 * give Infinity or NaN instead of throwing.
	 */
	public static float pxToDp(float density, int px)
	{
		return px / density;
	}
	
	//Compute Distance between two points on Earth (Vincenty's inverse formula on the WGS-84 ellipsoid)
	public static float computeDistanceFromGoogle(double lat1, double lon1,
            double lat2, double lon2) {
        // Upper bound on refinement passes. If lambda has not settled after 20 passes, the values
        // from the last pass are used.
        int MAXITERS = 20;
        double a = 6378137.0; // WGS-84 major axis
        double b = 6356752.3142; // WGS-84 minor axis
        // Flattening, about 1/298.257 for these axes.
        double f = (a - b) / a;
        // Second eccentricity squared. It scales cosSqAlpha into uSquared, which drives the series
        // coefficients A and B.
        double aSqMinusBSqOverBSq = (a * a - b * b) / (b * b);
        // Longitude difference in radians. It is also the first guess for lambda and the base that
        // every refined lambda is built from.
        double L = lon2 * (Math.PI / 180.0) - lon1 * (Math.PI / 180.0);
        double A = 0.0;
        // Reduced (parametric) latitudes, which move each point onto the auxiliary sphere where
        // the iteration runs.
        double U1 = Math.atan((1.0 - f) * Math.tan(lat1 * (Math.PI / 180.0)));
        double U2 = Math.atan((1.0 - f) * Math.tan(lat2 * (Math.PI / 180.0)));
        double cosU1 = Math.cos(U1);
        double cosU2 = Math.cos(U2);
        double sinU1 = Math.sin(U1);
        double sinU2 = Math.sin(U2);
        double cosU1cosU2 = cosU1 * cosU2;
        double sinU1sinU2 = sinU1 * sinU2;
        
        double sigma = 0.0;
        double deltaSigma = 0.0;
        // lambda is the longitude difference on the auxiliary sphere. It starts at L and is
        // recomputed at the end of each pass.
        double lambda = L;
        
        for (int iter = 0; iter < MAXITERS; iter++) {
            double lambdaOrig = lambda;
            double cosLambda = Math.cos(lambda);
            double sinLambda = Math.sin(lambda);
            double t1 = cosU2 * sinLambda;
            double t2 = cosU1 * sinU2 - sinU1 * cosU2 * cosLambda;
            double sinSqSigma = t1 * t1 + t2 * t2;
            double sinSigma = Math.sqrt(sinSqSigma);
            double cosSigma = sinU1sinU2 + cosU1cosU2 * cosLambda;
            sigma = Math.atan2(sinSigma, cosSigma);
            // sinSigma is 0 when the points coincide, and dividing by it would give NaN. Setting
            // sinAlpha to 0 keeps cosSqAlpha at 1 and the rest of the pass finite.
            double sinAlpha = (sinSigma == 0) ? 0.0 : cosU1cosU2 * sinLambda / sinSigma;
            double cosSqAlpha = 1.0 - sinAlpha * sinAlpha;
            // cosSqAlpha is 0 only when both points lie on the equator, where the division is
            // skipped and cos2SM is taken as 0.
            double cos2SM = (cosSqAlpha == 0) ? 0.0 : cosSigma - 2.0 * sinU1sinU2 / cosSqAlpha; // equatorial line
            double uSquared = cosSqAlpha * aSqMinusBSqOverBSq;
            // A and B are series in uSquared. A scales the minor axis in the final length, and B
            // sets the size of the deltaSigma correction.
            A = 1 + (uSquared / 16384.0) * (4096.0 + uSquared * (-768 + uSquared * (320.0 - 175.0 * uSquared)));
            double B = (uSquared / 1024.0) * (256.0 + uSquared * (-128.0 + uSquared * (74.0 - 47.0 * uSquared)));
            double C = (f / 16.0) * cosSqAlpha * (4.0 + f * (4.0 - 3.0 * cosSqAlpha));
            double cos2SMSq = cos2SM * cos2SM;
            deltaSigma = B * sinSigma * (cos2SM + (B / 4.0) * (cosSigma * (-1.0 + 2.0 * cos2SMSq)
                    - (B / 6.0) * cos2SM * (-3.0 + 4.0 * sinSigma * sinSigma) * (-3.0 + 4.0 * cos2SMSq)));
            // New estimate of lambda from the current sigma and alpha. The loop repeats until this
            // value stops changing.
            lambda = L + (1.0 - C) * f * sinAlpha
                    * (sigma + C * sinSigma * (cos2SM + C * cosSigma * (-1.0 + 2.0 * cos2SM * cos2SM)));
            // Relative change between passes. When both points share a longitude, lambda stays 0
            // and this is 0/0 = NaN. The comparison below is then false, so all 20 passes run, but
            // sigma and deltaSigma are the same each time and the distance stays correct.
            double delta = (lambda - lambdaOrig) / lambda;
            if (Math.abs(delta) < 1.0e-12) {
                break;
            }
        }
        // Geodesic length in metres, narrowed to float. For example, from latitude 0 to latitude 1
        // on the same meridian this gives about 110,574 m. Identical points give 0.
        return (float)(b * A * (sigma - deltaSigma));
    }
	
	/**
	 * Returns the earliest time, in epoch milliseconds, of a window that covers today plus the
	 * previous N − 1 whole days. N is parsed from the same PREFS_ROUTE_REVIEW_NUMBER setting that
	 * getRouteReviewNumber reads.
	 */
	public static long getRouteReviewDays(Context context) {
		long iTime = System.currentTimeMillis();
		GregorianCalendar today = new GregorianCalendar();
		today.setTimeInMillis(iTime);
		String strDisplayDays = GP.getSharedPref(context, GP.PREFS_ROUTE_REVIEW_NUMBER, GP.DEFAULT_ROUTE_REVIEW_NUMBER);
		// This fallback of 1000 is used only when the stored text is not an integer. A missing key
		// yields the default "300" instead.
		int iDisplayDays = 1000;
		try {
			iDisplayDays = Integer.parseInt(strDisplayDays);
		} catch (NumberFormatException e) {
		}
		Log.i(GP.TAG, "GP:Route Review days:"+iDisplayDays);
		// Steps back N − 1 days, then removes today's hours, minutes and seconds, leaving the
		// current milliseconds. For example, at 14:30:15.250 with N = 3 the result is 00:00:00.250
		// two days earlier. (N − 1) × 24 × 3600 is multiplied in int before × 1000L, which is
		// still exact for N = 1000 (86,313,600).
		long iFromTime = iTime - (iDisplayDays - 1) * 24 * 3600
				* 1000L - today.get(GregorianCalendar.HOUR_OF_DAY) * 3600
				* 1000 - today.get(GregorianCalendar.MINUTE) * 60 * 1000
				- today.get(GregorianCalendar.SECOND) * 1000;
		return iFromTime;
	}
	
	/**
	 * Returns the parsed review number, or 300 when the stored text is not an integer.
	 */
	public static int getRouteReviewNumber(Context context) {
		String strDisplayNumber = GP.getSharedPref(context, GP.PREFS_ROUTE_REVIEW_NUMBER, GP.DEFAULT_ROUTE_REVIEW_NUMBER);
		int iDisplayNumber = 300;
		try {
			iDisplayNumber = Integer.parseInt(strDisplayNumber);
		} catch (NumberFormatException e) {
		}
		Log.i(GP.TAG, "GP:Route Review number:"+iDisplayNumber);
		return iDisplayNumber;
	}
	
	/**
	 * Uses the same arithmetic as getRouteReviewDays, but with days read from
	 * PREFS_MARKER_DISPLAY_DAYS. The default of 1000 covers the current day plus 999 earlier days.
	 * The result is epoch milliseconds near local midnight.
	 */
	public static long getMarkerDisplayDays(Context context) {
		long iTime = System.currentTimeMillis();
		GregorianCalendar today = new GregorianCalendar();
		today.setTimeInMillis(iTime);
		String strDisplayDays = GP.getSharedPref(context, GP.PREFS_MARKER_DISPLAY_DAYS, GP.DEFAULT_MARKER_DISPLAY_DAYS);
		int iDisplayDays = 1000;
		try {
			iDisplayDays = Integer.parseInt(strDisplayDays);
		} catch (NumberFormatException e) {
		}
		Log.d(GP.TAG, "GP:marker display days:"+iDisplayDays);
		long iFromTime = iTime - (iDisplayDays - 1) * 24 * 3600
				* 1000L - today.get(GregorianCalendar.HOUR_OF_DAY) * 3600
				* 1000 - today.get(GregorianCalendar.MINUTE) * 60 * 1000-
				today.get(GregorianCalendar.SECOND) * 1000;
		return iFromTime;
	}
	
	//Replace quotes with ` and line breaks with blanks
	public static String wellformedString(String s)	{
		// Trims first, so leading and trailing newlines vanish instead of becoming spaces. Then
		// both quote kinds become a backtick and inner CR or LF become spaces. For example, ` say
		// "hi"\n` gives "say `hi`". A null argument throws NullPointerException.
		return s.trim().replace('\'', '`').replace('"', '`').replace('\n', ' ')
				.replace('\r', ' ');
	}
	
	public static final String getServerName(Context ctx) {
		return GP.getPref(ctx, GP.PREFS_SERVERNAME, GP.SERVERNAME);
	}

	public static String getServerAddressPort(Context ctx) {
		// Base URL for server commands. The host comes from getServerName, so changing
		// PREFS_SERVERNAME redirects every call built on this path.
		return "http://" + GP.getServerName(ctx) + "/z3/jsp2/";
	}
	public static String getChinaRoutesUploadingPath(Context ctx) {
        // Unlike getServerAddressPort, the host here is fixed in the code and not read from
        // preferences, and ctx is not used.
        return "http://" + "cr.walking-server.example" + "/cr/jspp/";
	}
	
	/*Get current language of this device*/
	public static String getLocalLanguage() {
		// The result depends on the JVM default locale at call time, so it follows language
		// changes made while the app runs.
		Locale mLocale = Locale.getDefault();
		String sl = mLocale.getLanguage();
		
		// Chinese is split by country. The country CN maps to "cn", and every other Chinese
		// locale, including one with no country, maps to "tw".
		if ("zh".equals(sl)) {
			if (Locale.CHINA.getCountry().equals(mLocale.getCountry())) {
				sl = "cn";
			} else {
				sl = "tw";
			}
		} else if ("en".equals(sl)) {
			sl = "en";
		} else if ("ja".equals(sl)) {
			sl = "ja";
		} else if ("es".equals(sl)) {
			sl = "es";
		} else if ("pt".equals(sl)) {
			sl = "pt";
		} else if ("ko".equals(sl)) {
			sl = "ko";
		} else if ("ja".equals(sl)) {
			sl = "ja";
		} else if ("ru".equals(sl)) {
			sl = "ru";
		} else if ("de".equals(sl)) {
			sl = "de";
		} else {
			sl = "en";
		}

		return sl;
	}

	/**
	 * Formats lTime from Timestamp.toString, which has the local form yyyy-mm-dd hh:mm:ss.f, cut
	 * to iLength characters. With isShortDate and iLength of at least 12, the date part is
	 * shortened relative to now. For example, with iLength 16 a time today gives "hh:mm",
	 * yesterday gives strYesterday + "hh:mm", this year gives "mm-dd hh:mm", and anything older
	 * keeps the full prefix.
	 */
	public static String long2Date(long lTime, int iLength, boolean isShortDate, String strYesterday) {
		String thistime;
		// Below 12 characters the text would not reach the time part that the short forms cut from
		// index 11. Such lengths, or isShortDate false, take the plain cut.
		if (iLength >= 12 && isShortDate) {
			long timeNow = System.currentTimeMillis();
			String today = new Timestamp(timeNow).toString().substring(0, iLength);
			String yesterday = new Timestamp(timeNow - oneDay)
					.toString().substring(0, iLength);
			thistime = new Timestamp(lTime).toString()
					.substring(0, iLength);
			if (today.substring(0, 10).equals(thistime.substring(0, 10))) {
				thistime = thistime.substring(11, iLength);//display a short date
			} else if (yesterday.substring(0, 10).equals(thistime.substring(0, 10))) {
				thistime = strYesterday + thistime.substring(11, iLength);//display a short date
			} else if (today.substring(0, 5).equals(thistime.substring(0, 5))) {
				thistime = thistime.substring(5, iLength);//display a short date
			}			
		} else {
			// The fraction in Timestamp.toString drops trailing zeros down to ".0", so the string
			// can be as short as 21 characters. An iLength above that length throws
			// StringIndexOutOfBoundsException.
			thistime = new Timestamp(lTime).toString().substring(0, iLength);
		}
		return thistime;
	}
	
	//Timestamp string cut to iLength chars, the whole string when iLength is 0
	public static String long2Date(long lTime, int iLength) {
		// For example, iLength 10 gives "yyyy-mm-dd" and iLength 19 gives "yyyy-mm-dd hh:mm:ss".
		return iLength == 0 ? new Timestamp(lTime).toString() : new Timestamp(
				lTime).toString().substring(0, iLength);
	}

	//Get a short time ranging between 00:00:00.000 to 23:59:59
	public static String long2Time(long lTime, int iLength) {
		// The time part starts at index 11. For example, iLength 8 gives "hh:mm:ss" and iLength 5
		// gives "hh:mm". Up to 10 characters always fit, because the string is at least 21
		// characters long.
		return new Timestamp(lTime).toString().substring(11, iLength + 11);
	}

	/**
	 * Takes a duration in milliseconds and shows hours only when there is at least one. For
	 * example, 3,725,000 ms gives "01:02:05", 125,000 ms gives "02:05", and 36,000,000 ms gives
	 * "10:00:00". An int caps the input at about 596 hours.
	 */
	public static String int2Time(int iDuration) {
		// Integer division drops the leftover milliseconds, so 1,999 ms counts as 1 second.
		final int iHour = iDuration/1000 / 3600;
		final int iMinute = iDuration/1000 % 3600 / 60;
		final int iSecond = iDuration/1000 % 3600 % 60;
		
		String strHour = "";
		if (iHour >= 10) {
			strHour += iHour + ":";
		} else if (iHour > 0) {
			strHour += "0" + iHour + ":";
		}
		
		// Minutes and seconds are always padded to two digits. Hours use two digits when below 10
		// and their full width from 10 up.
		return strHour + (iMinute < 10?"0":"") + iMinute + ":" + (iSecond < 10?"0":"") + iSecond;
	}

	//float2String by providing length after point
	public static String float2String(float value, int iLength) {
		
		// A non-positive length produces a pattern with no fraction digits, so the value is
		// rounded to a whole number.
		if (iLength <= 0) {
			return new DecimalFormat("#0.").format(value);
		} else {
			// Builds "#0." followed by iLength zeros. For example, iLength 2 gives "#0.00", which
			// formats 3.14159 as "3.14". DecimalFormat rounds half-even and uses the default
			// locale's decimal separator, which may be a comma.
			String s = "#0.";
			for (int i = 0; i < iLength; i++) {
				s += "0";
			}
			return new DecimalFormat(s).format(value);
		}
	}

	/**
	 * Converts a local date-time string to epoch milliseconds. Any parse failure is logged and
	 * returns 0, so callers cannot tell a bad string from the epoch.
	 */
	public static long timeString2long(String strTime) {
		long lt = 0;
		try {
			// Exactly 19 characters is taken as the padded form. Nine zero nanosecond digits are
			// appended because Timestamp.valueOf requires the fraction digits.
			if (strTime.length() == 19) {// yyyy-MM-dd HH:mm:ss
				lt = Timestamp.valueOf(strTime + ".000000000").getTime();
			} else {
				// ex:2010 2 9 11 15 52，未按格式来，所以重新拼，由此除了2010之外，其它都要补0
				final String[] satime = strTime.replace('-', ' ').replace(':', ' ').split(" ");
				// Rebuilds the padded form from six fields, adding a leading zero to any
				// single-digit month, day, hour, minute or second. Fewer than six fields throws
				// ArrayIndexOutOfBoundsException, which the catch below turns into 0. So do
				// doubled separators, which produce empty fields that valueOf rejects.
				final StringBuilder sbtime = 
						new StringBuilder().append(satime[0]).append("-")
						.append((satime[1].length() == 1) ? "0" : "").append(satime[1]).append("-")
						.append((satime[2].length() == 1) ? "0" : "").append(satime[2]).append(" ")
						.append((satime[3].length() == 1) ? "0"  : "").append(satime[3]).append(":")
						.append((satime[4].length() == 1) ? "0" : "").append(satime[4]).append(":")
						.append((satime[5].length() == 1) ? "0" : "").append(satime[5]).append(".000000000");
				lt = Timestamp.valueOf(sbtime.toString()).getTime();
			}
		} catch (Exception e) {
			Log.e(GP.TAG, "Exception of parse string to timeLong:"
					+ strTime, e);
		}
		return lt;
	}
	
	/**
	 * Collects Build fields into one comma-separated line, for example to attach to feedback.
	 * Build.VERSION.SDK is the string form of the SDK level.
	 */
	public static String getMobileInfo() {
		final StringBuilder s =new StringBuilder();    
		s.append("Product: ").append(Build.PRODUCT)
		.append(", CPU_ABI: ").append(Build.CPU_ABI).append(", TAGS: ").append(Build.TAGS)
		.append(", VERSION_CODES.BASE: ").append(Build.VERSION_CODES.BASE) 
		.append(", MODEL: ").append(Build.MODEL)
		.append(", SDK: ").append(Build.VERSION.SDK)
		.append(", VERSION.RELEASE: ").append(Build.VERSION.RELEASE)
		.append(", DEVICE: ").append(Build.DEVICE)
		.append(", BRAND: ").append(Build.BRAND)
		.append(", BOARD: ").append(Build.BOARD)
		.append(", FINGERPRINT: ").append(Build.FINGERPRINT)
		.append(", ID: ").append(Build.ID)
		.append(", MANUFACTURER: ").append(Build.MANUFACTURER)
		.append(", USER: ").append(Build.USER);	
		return s.toString();
	}
	
	public static final boolean isInternetConnected(Context context) {
		final ConnectivityManager nm = (ConnectivityManager) context
		.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Requires both an active network and a connected state. Returning false on a missing
		// manager or network means callers can treat false as "do not try".
		return nm != null && nm.getActiveNetworkInfo() != null
				&& nm.getActiveNetworkInfo().isConnected();
	}

	/**
	 * Same test for callers that already hold a ConnectivityManager, which avoids a service lookup
	 * on each call.
	 */
	public static final boolean isInternetConnected(ConnectivityManager nm) {
		return nm != null && nm.getActiveNetworkInfo() != null
				&& nm.getActiveNetworkInfo().isConnected();
	}
	
	/**
	 * True only when a Context is given, the active network is of type Wi-Fi, and it reports
	 * available. A connected mobile network returns false.
	 */
	public static final boolean isWifiConnected(Context context) {
		if (context != null) {
	           ConnectivityManager manager = (ConnectivityManager)context.getSystemService(
	                  Context.CONNECTIVITY_SERVICE);
	           NetworkInfo networkInfo = manager.getActiveNetworkInfo();
	           if (networkInfo != null) {
	               // Only the active network is checked, so Wi-Fi that is on but not the active
	               // network counts as not connected.
	               boolean blWifi = networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
	               if (blWifi) {
	                   return networkInfo.isAvailable();
	               } else
	                   return false;
	           }
	       }
		return false;
	}
	
	@SuppressWarnings("unused")
	private void sleep(long ltime) {
		
		try {
			Thread.sleep(ltime);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Ads are never allowed after payment. Otherwise they are allowed only once 30 days have
	 * passed since the stored install time. If no install time was ever stored, the default 0
	 * makes this condition true.
	 */
	public static boolean isAdPermitable(Context context) {
		if (isPaidForNoAdsService(context)) {
			return false;
		} else {
			final long firstInstallTime = getPref(context, PREFS_INSTALL_TIME, 0L);
			return System.currentTimeMillis() > adDelayDays + firstInstallTime;
		}
	}
	
	public static boolean isPaidForNoAdsService(Context context) {
		final long lTimeNoAds = getPref(context, PREFS_TIME_PAID_NOADS_SERVICE, 0L);
		// The threshold is one hour in milliseconds (3,600,000). The default 0 means unpaid, and
		// any larger stored value, such as a payment time in epoch milliseconds, means paid.
		return lTimeNoAds > 60 * 60 * 1000L;
	}
	
	/*Get statusbar height*/
	public static int getStatusBarHeight(Context context) {
		 // Resolves the status bar height resource through reflection on the platform's internal
		 // dimen class. Any failure is printed and leaves the result at 0, so callers must accept
		 // 0 as "unknown".
		 Class<?> c = null;
		 Object obj = null;
		 java.lang.reflect.Field field = null;
		 int x = 0, statusBarHeight = 0; 
		 try {
			 //Android SDK doesn't provide any method directly to get this value, we use java reflection to get it
		     c = Class.forName("com.android.internal.R$dimen");
		     obj = c.newInstance();
		     field = c.getField("status_bar_height");
		     x = Integer.parseInt(field.get(obj).toString());
		     // The field holds a resource id. getDimensionPixelSize turns it into whole pixels for
		     // this device's density.
		     statusBarHeight = context.getResources().getDimensionPixelSize(x);
		 } catch (Exception e) {
		     e.printStackTrace();
		 }
		 
		 return statusBarHeight;
	}

	/*Get a list of photo data from a given time section*/
	@Deprecated
	@SuppressLint("InlinedApi")
	public static ArrayList<Map<String, Object>> getPhotoesOld(ContentResolver mContentResolver, long beginTime,long endTime) {
		
		// Older map-based form of getPhotoes. Each entry is a HashMap with the keys timetaken,
		// path, imgid and orientation.
		ArrayList<Map<String, Object>> listPhoto = null;
		final String[] mProjection = { MediaStore.Images.Media._ID,
				MediaStore.Images.Media.DATE_TAKEN,
				MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.ORIENTATION };
		// DATE_TAKEN is in epoch milliseconds. beginTime is inclusive and endTime exclusive, so
		// back-to-back windows never return a photo twice.
		final String strSelection = " " + MediaStore.Images.Media.DATE_TAKEN
				+ ">= " + beginTime + " and "
				+ MediaStore.Images.Media.DATE_TAKEN + "< " + endTime;
		final Cursor cursor = mContentResolver.query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mProjection,
				strSelection, null, MediaStore.Images.Media.DATE_TAKEN
						+ " ASC");
		// No rows and a null cursor both return null, not an empty list, so callers must check for
		// null.
		if (cursor == null || cursor.getCount() == 0) {
			if (cursor != null) {
				cursor.close();
			}
			return null;
		}

		final int iColumnData = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);//photo path
		final int iColumnDate = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN);//time
		final int iColumnImgId = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
		final int iColumnOrient = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION);//orientation

		listPhoto = new ArrayList<Map<String, Object>>();
		while (cursor.moveToNext()) {
			listPhoto.add(getHashMap("timetaken",
					cursor.getLong(iColumnDate), 
					"path",
					cursor.getString(iColumnData),//photo path
					"imgid", cursor.getLong(iColumnImgId),
					"orientation", cursor.getInt(iColumnOrient)));
		}
		if (cursor != null) {
			cursor.close();
		}
		return listPhoto;
	}
	
	/**
	 * Returns photos taken in [beginTime, endTime), oldest first, as PhotoBeans with zero
	 * coordinates. It returns null when nothing matches, including when every row is filtered out.
	 */
	public static ArrayList<PhotoBean> getPhotoes(ContentResolver mContentResolver, long beginTime,long endTime) {
		
		ArrayList<PhotoBean> listPhoto = null;
		// Raw column names. They must match the MediaStore constants used for the index lookups
		// below, or getColumnIndexOrThrow throws IllegalArgumentException.
		final String[] projection = { "_id", "datetaken",
				"_data", "orientation" };
		final String selection = " datetaken>= " + beginTime + " and datetaken< " + endTime;
		final Cursor cursor = mContentResolver.query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
				selection, null, " datetaken ASC");
		if (cursor != null && cursor.getCount() != 0) {

			final int iColumnData = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);//photo path
			final int iColumnDate = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN);//time
			final int iColumnImgId = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
			final int iColumnOrient = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION);

			// The DCIM setting is read once, so a change during the loop does not affect this
			// query.
			boolean blDcimInPhotoPath = MyApplication.blDcimInPhotoPath;
			listPhoto = new ArrayList<PhotoBean>();
			while (cursor.moveToNext()) {
				final String path = cursor.getString(iColumnData);
				// contains() is case-sensitive, so a path with "dcim" in lower case is skipped
				// when the setting is on.
				if (blDcimInPhotoPath && !path.contains("DCIM")) {
					continue;//only photos under DCIM are accepted
				}
				listPhoto.add(new PhotoBean(cursor.getLong(iColumnImgId),//id
						cursor.getInt(iColumnOrient),//orientation
						0.0, 
						0.0,
						path,
						cursor.getLong(iColumnDate)));
			}
			cursor.close();//close cursor when body finished
			
			if (listPhoto.size() < 1) {//If less than 1, list set to null
				listPhoto = null;
			}
		} else if (cursor != null) {
			cursor.close();//an empty cursor is closed too
		}
		
		return listPhoto;
	}
	
	/**
	 * Counts photos in [beginTime, endTime) without the DCIM filter, so the count can exceed what
	 * getPhotoes returns for the same window.
	 */
	public static int getNumberOfPhotoes(ContentResolver mContentResolver, long beginTime,long endTime) {
		final String[] mProjection = { MediaStore.Images.Media._ID };
		
		final String strSelection = " " + MediaStore.Images.Media.DATE_TAKEN
				+ ">= " + beginTime + " and "
				+ MediaStore.Images.Media.DATE_TAKEN + "< " + endTime;
		final Cursor cursor = mContentResolver.query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mProjection,
				strSelection, null, null);
		if (cursor == null) {
			// -1 separates a failed query from a window with no photos, which returns 0.
			return -1;
		} else {
			int iNumber = cursor.getCount();
			cursor.close();//close cursor when the body part finished
			return iNumber;
		}
	}
	//Get local stored photos which are marked as shared
	public static  ArrayList<PhotoBean> getPhotosToShare(ContentResolver mContentResolver, MyDatabaseAdapter mydb, long beginTime,long endTime) {
		
		// Like getPhotoes, but keeps only photos that the database marks as shared, and ignores
		// the DCIM setting.
		ArrayList<PhotoBean> listPhoto = null;
		final String[] projection = { "_id", "datetaken",
				"_data", "orientation" };
		final String selection = " datetaken>= " + beginTime + " and datetaken< " + endTime;
		final Cursor cursor = mContentResolver.query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
				selection, null, " datetaken ASC");
		if (cursor != null && cursor.getCount() != 0) {

			final int iColumnData = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);//photo path
			final int iColumnDate = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN);//time
			final int iColumnImgId = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
			final int iColumnOrient = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION);

			listPhoto = new ArrayList<PhotoBean>();
			while (cursor.moveToNext()) {
				final long lTakenTime = cursor.getLong(iColumnDate);
				final String photoPath = cursor.getString(iColumnData);
				// One database lookup per row. When rows exist but none are shared, the result is
				// an empty list rather than null, unlike getPhotoes.
				if (mydb.isPhotoShared(photoPath)) {//see if it's shared
					listPhoto.add(new PhotoBean(cursor.getLong(iColumnImgId),//id
							cursor.getInt(iColumnOrient),//orientation
							0.0, 
							0.0,
							photoPath,
							lTakenTime));
				}
			}
			// The cursor is closed only on normal exit. An exception from isPhotoShared would
			// leave it open.
			cursor.close();//close cursor when body finished
		} else if (cursor != null) {
			cursor.close();//an empty cursor is closed too
		}
		
		return listPhoto;
	}
	
	/**
	 * Each primitive is autoboxed, so readers must cast the first and third values to Long and the
	 * fourth to Integer.
	 */
	private static HashMap<String, Object> getHashMap(String key1,long value1,
            String key2, String value2, String key3, long value3, String key4, int value4) {
            HashMap<String, Object> hashMap = new HashMap<String, Object>();
            hashMap.put(key1, value1);
            hashMap.put(key2, value2);
            hashMap.put(key3, value3);
            hashMap.put(key4, value4);
            return hashMap;
	}
	
	/**
	 * The float array is stored by reference, so later changes to the array show through the map.
	 */
	public static HashMap<String, Object> getHashMap(String key1,long value1,
	            String key2, String value2, String key3, float[] values3) {
	            HashMap<String, Object> hashMap = new HashMap<String, Object>();
	            hashMap.put(key1, value1);
	            hashMap.put(key2, value2);
	            hashMap.put(key3, values3);
	            return hashMap;
	}
	
	/**
	 * Rotates by orientation degrees about the bitmap centre. On success the input bitmap is
	 * recycled, so callers must use only the returned bitmap afterward. Orientation 0 returns the
	 * input unchanged.
	 */
	public static Bitmap rotateImage(final Bitmap bitmap, int orientation) {        
	    
	    Matrix m = new Matrix();
	    Bitmap bitmap1 = bitmap;
	    
	    if(orientation != 0) {
			// Pivoting at the centre keeps the image centred. createBitmap then sizes the output
			// to the rotated bounds, so 90 or 270 swaps width and height.
			m.setRotate(orientation, ((float) bitmap.getWidth()) * 0.5f,
					((float) bitmap.getHeight()) * 0.5f);
			try {
				bitmap1 = Bitmap.createBitmap(bitmap, 0, 0,
						bitmap.getWidth(), bitmap.getHeight(), m, true);
				
				// createBitmap can return its input unchanged. Recycling only when a new bitmap
				// was made avoids handing back a recycled bitmap.
				if (bitmap1 != bitmap) {
					bitmap.recycle();
				}
			} catch (Throwable ex) {
				Log.d(GP.TAG, "Failed to rotate thumbnail");
			}
	    }
	    
		return bitmap1;
	}
	
	/**
	 * Pads the Android id with sixteen zeros, cuts to 16 characters, and upper-cases with
	 * Locale.US so the result is the same in every locale. Short ids are right-padded, for example
	 * "ab12" becomes "AB12000000000000". A null id becomes "NULL" followed by twelve zeros.
	 */
	public static String getAndroidId(Context context) {
		return (Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID) + "0000000000000000").substring(0, 16)
				.toUpperCase(Locale.US);
	}
	
    /**
     * Builds LINK_HEADER + the route id in hex + one hex check digit. For example, id 255: the
     * digits 2, 5, 5 sum to 12, adding 9 gives 21, and 21 mod 16 = 5, so the link ends in "ff5".
     * Ids of zero or below return an empty string.
     */
    public static String getLinkByRouteId(long lRouteId) {
        String s = "";
        
        if (lRouteId > 0) {
            // The checksum uses only the low 32 bits of the id. The hex part below still uses the
            // full long.
            int rid = (int) lRouteId;
            int iSum = 0;
            while (rid >= 10) {
                iSum += rid % 10;
                rid /= 10;
            }
            // The loop stops at the leading digit, which is added here together with SALT_VALUE.
            iSum += rid + SALT_VALUE;
            iSum = iSum % 16;
            s = new StringBuilder(50).append(LINK_HEADER).append(Long.toHexString(lRouteId)).append(Integer.toHexString(iSum)).toString();
        } 
        
        return s;
    }
    
    /**
     * Takes the hex text between "d=" and the first '&' or the end of the link, drops its last
     * character as the check digit, and parses the rest. For example, "…d=ff5" gives 255. Null,
     * empty or unparseable links return 0. The check digit is not compared.
     */
    public static long getSridFromLink(String link) {
    	long l = 0;
    	if (link == null || link.length() < 1) {
    		return l;
    	}
    	int iPosition1 = link.indexOf("d=");
    	int iPosition2 = link.indexOf('&');
    	// Without query parameters after the id, the route part runs to the end of the link.
    	if (iPosition2 < 0) {
    		iPosition2 = link.length();
    	}
    	// A link too short to hold an id and its check digit throws
    	// StringIndexOutOfBoundsException, which is caught and leaves 0.
    	try {
    		// the last hex digit before the end is the checksum and is skipped
    		l = Long.parseLong(link.substring(iPosition1+2, iPosition2-1), 16);
    	} catch (NumberFormatException e) {
		} catch (StringIndexOutOfBoundsException e) {
			
		}
		
    	return l;
    }
    
	/**
	 * Shows a duration in milliseconds as hours and minutes, dropping seconds. Hours do not wrap
	 * at 24, so 90,000,000 ms gives "25:00", and 3,725,000 ms gives "01:02".
	 */
	public static String changeTimeToHHMM(long ltime) {
		final long second = ltime / 1000;
		final long minute = second / 60;
		final long hour = minute / 60;
		final long _minute = minute - hour * 60;
		final long _second = second - minute *60;
		String strSecond = Long.toString(_second);
		if (strSecond.length() < 2) {
			strSecond = "0"+ strSecond;
		}
		String strMinute = Long.toString(_minute);
		if (strMinute.length() < 2) {
			strMinute = "0"+ strMinute;
		}
		String strHour = Long.toString(hour);
		if (strHour.length() < 2) {
			strHour = "0"+ strHour;
		}
		return strHour + ":" + strMinute;
	}
	
	/**
	 * Same split as changeTimeToHHMM, with seconds added. For example, 3,725,000 ms gives
	 * "01:02:05". Unlike int2Time, hours are always shown, so 125,000 ms gives "00:02:05".
	 */
	public static String changeTimeToHHMMSS(long ltime) {
		final long second = ltime / 1000;
		final long minute = second / 60;
		final long hour = minute / 60;
		final long _minute = minute - hour * 60;
		final long _second = second - minute * 60;
		String strSecond = Long.toString(_second);
		if (strSecond.length() < 2) {
			strSecond = "0"+ strSecond;
		}
		String strMinute = Long.toString(_minute);
		if (strMinute.length() < 2) {
			strMinute = "0"+ strMinute;
		}
		String strHour = Long.toString(hour);
		if (strHour.length() < 2) {
			strHour = "0"+ strHour;
		}
		return strHour + ":" + strMinute + ":" + strSecond;
	}
	
	/**
	 * The text starts with a newline so it can be appended under other lines. It is empty when
	 * coordinates may not be shown, and df5 sets the decimals of both numbers.
	 */
	public static String getLatLngString(DecimalFormat df5, double lat, double lng, boolean isLatLngAllowed) {
		return isLatLngAllowed ? 
				"\nlat/lng: " + df5.format(lat) + ", " + df5.format(lng) : "";
	}

	public static String getLatLngString(DecimalFormat df5, LatLng latlng,
			boolean isLatLngAllowed) {
		return isLatLngAllowed ? 
				"\nlat/lng: " + df5.format(latlng.latitude) + ", " + df5.format(latlng.longitude) : "";
	}
	
	/**
	 * Builds the export file path from the route's begin time, using a date pattern from the
	 * string resources and the default locale. strType becomes the extension, such as KML, KMZ or
	 * GPX.
	 */
	public static String getExportPath(Context mContext, long lBeginTime, String strType) {
		final Date date = new Date(lBeginTime);
		final SimpleDateFormat dateFormat = new SimpleDateFormat(
				mContext.getString(R.string.gpx_file_name_format),
				Locale.getDefault());
		// KML_DIRECTORY is used as a prefix with nothing added between, so it must end with a path
		// separator for the file to land inside it.
		return KmlWriter.KML_DIRECTORY + dateFormat.format(date) + "." + strType;
	}
}
