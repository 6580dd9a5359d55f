/*
 * Holds process-wide state in static fields that activities read and write directly, such as unit
 * settings, the current route, search results and altitude figures. onCreate runs before any
 * activity. It publishes the application as applicationContext and instance, resets the
 * followed-track type and initialises the Baidu map SDK.
 */
package com.obvarex.android.chinawalking;

import android.app.Application;
import android.content.Context;

import com.baidu.mapapi.SDKInitializer;
import com.obvarex.android.chinarouteslibrary.bean.MarkerBean;
import com.obvarex.android.chinarouteslibrary.bean.MyRouteBean;
import com.obvarex.android.chinarouteslibrary.bean.SharedRouteBean;
import com.obvarex.android.chinawalking.record.TypesOfFollowedTrack;

import java.util.List;

public class MyApplication extends Application {
    private static MyApplication instance;

    public static Context applicationContext;

    public static String strDistanceUnitValue;
    public static String strSpeedUnitValue;
    public static boolean bYardsAndMiles;
    public static boolean isMyStar;
    public static List<MarkerBean> listMarkerSearched;
    public static List<MyRouteBean> listMyRoutesSearched;
    public static List<SharedRouteBean> listGroupRoutesSearched;
    public static List<SharedRouteBean> listAllRoutesSearched;
    public static MyRouteBean currentMyRoute;
    public static SharedRouteBean currentSharedRoute;
    public static boolean blDcimInPhotoPath = true;
    public static boolean needToRefreshMyRouteList = false;
    public static TypesOfFollowedTrack followedTrackType;

    public static int activityOfProgressDialog;
    public static float initialAltitude;
    public static float maxAltitude;
    public static float minAltitude;
    public static float upAltitude;
    public static float downAltitude;

    @Override
    public void onCreate() {
        super.onCreate();
        // Both references are null until this runs, so code using applicationContext or
        // getInstance relies on onCreate having completed.
        applicationContext = this;
        instance = this;
        // Each process starts with no followed track.
        followedTrackType = TypesOfFollowedTrack.NONE;
        // Init BaiduMap SDK
        SDKInitializer.initialize(getApplicationContext());
    }

    public static MyApplication getInstance() {
        return instance;
    }

}
