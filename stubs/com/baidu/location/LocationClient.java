// Stand-in for Baidu's LocationClient: takes fixes from Android's GPS provider and hands the newest one to its listeners
// as a BDLocation on the main thread, at most one per scan span (1 s at least).
package com.baidu.location;

import android.app.Notification;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LocationClient {
    private final LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> listeners = new ArrayList<BDAbstractLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started, scheduled;
    private long lastDelivery;
    private Location fix;

    private final LocationListener gpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            fix = location;
            schedule();
        }
    };

    private final Runnable deliver = new Runnable() {
        @Override
        public void run() {
            scheduled = false;
            lastDelivery = SystemClock.uptimeMillis();
            BDLocation location = toBDLocation(fix);
            fix = null;
            for (BDAbstractLocationListener listener : new ArrayList<BDAbstractLocationListener>(listeners)) {
                listener.onReceiveLocation(location);
            }
        }
    };

    public LocationClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
        if (scheduled) {
            handler.removeCallbacks(deliver);
            scheduled = false;
            schedule();
        }
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        lastDelivery = -1;
        try {
            fix = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // Only the GPS provider is asked here, so nothing arrives indoors or before a
            // satellite fix, whereas Baidu's client also locates by network.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, gpsListener, Looper.getMainLooper());
        } catch (SecurityException e) {
            Log.e("LocationClient", "no location permission: " + e);
        }
        schedule();
    }

    public void stop() {
        started = false;
        scheduled = false;
        handler.removeCallbacks(deliver);
        locationManager.removeUpdates(gpsListener);
        fix = null;
    }

    public void restart() {
        stop();
        start();
    }

    // the app's service is already in the foreground with this notification
    public void enableLocInForeground(int id, Notification notification) {
    }

    public void disableLocInForeground(boolean removeNotification) {
    }

    // A pending fix goes out one scan span (1 s at least) after the last one, or at once if none went out yet.
    private void schedule() {
        if (started && fix != null && !scheduled) {
            scheduled = true;
            // Spans under 1000 ms, including the default 0, still repeat every second here,
            // whereas Baidu's client locates only once when the span is 0.
            long span = Math.max(1000, option.scanSpan);
            handler.postDelayed(deliver, lastDelivery < 0 ? 0 : Math.max(0, lastDelivery + span - SystemClock.uptimeMillis()));
        }
    }

    private static BDLocation toBDLocation(Location fix) {
        BDLocation location = new BDLocation();
        location.locType = BDLocation.TypeGpsLocation;
        // Coordinates pass through as the GPS provider gives them, in WGS-84, and the option's
        // coordinate type is not applied, unlike Baidu's client, which converts to the type asked
        // for.
        location.latitude = fix.getLatitude();
        location.longitude = fix.getLongitude();
        location.hasAltitude = fix.hasAltitude();
        location.altitude = fix.getAltitude();
        location.hasSpeed = fix.hasSpeed();
        location.speed = fix.getSpeed() * 3.6f;
        location.direction = fix.getBearing();
        location.hasRadius = fix.hasAccuracy();
        location.radius = fix.getAccuracy();
        location.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(fix.getTime()));
        return location;
    }
}
