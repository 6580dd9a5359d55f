// Stand-in for Baidu's BaiduMap: keeps the camera, overlays, info window, settings and listeners of a MapView and tells them of taps and camera moves.
package com.baidu.mapapi.map;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    // reasons given to onMapStatusChangeStart
    private static final int REASON_GESTURE = 1;
    private static final int REASON_DEVELOPER = 3;

    private final MapView view;
    final List<Overlay> overlays = new ArrayList<Overlay>();
    private final UiSettings uiSettings = new UiSettings();
    private MapStatus status = new MapStatus(0f, new LatLng(39.915, 116.404), 12f);
    int mapType = MAP_TYPE_NORMAL;
    private boolean trafficEnabled;
    boolean myLocationEnabled;
    MyLocationData myLocationData;
    private int paddingLeft, paddingTop, paddingRight, paddingBottom;
    InfoWindow infoWindow;
    boolean loaded;

    private OnMapLoadedCallback loadedCallback;
    private final List<OnMarkerClickListener> markerClickListeners = new ArrayList<OnMarkerClickListener>();
    private OnMapStatusChangeListener statusChangeListener;
    private OnMapClickListener mapClickListener;

    BaiduMap(MapView view) {
        this.view = view;
    }

    public void setMapStatus(MapStatusUpdate update) {
        reportMove(move(update));
    }

    // no frames drawn: the camera is at its target at once, and the listener hears of it later on the main thread
    public void animateMapStatus(MapStatusUpdate update) {
        final MapStatus moved = move(update);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                reportMove(moved);
            }
        });
    }

    private MapStatus move(MapStatusUpdate update) {
        status = update.resolve(status, view.getWidth() - paddingLeft - paddingRight,
                view.getHeight() - paddingTop - paddingBottom);
        refresh();
        return status;
    }

    private void reportMove(MapStatus moved) {
        if (statusChangeListener != null) {
            statusChangeListener.onMapStatusChangeStart(moved, REASON_DEVELOPER);
            statusChangeListener.onMapStatusChange(moved);
            statusChangeListener.onMapStatusChangeFinish(moved);
        }
    }

    public MapStatus getMapStatus() {
        return status;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
        refresh();
    }

    public int getMapType() {
        return mapType;
    }

    public void setTrafficEnabled(boolean enabled) {
        // The flag is only stored. This stub draws no traffic layer, while Baidu's map shows live
        // traffic when the flag is enabled.
        trafficEnabled = enabled;
    }

    public void setViewPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
        refresh();
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        refresh();
    }

    public void setMyLocationData(MyLocationData data) {
        myLocationData = data;
        refresh();
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.newOverlay();
        overlay.map = this;
        overlays.add(overlay);
        refresh();
        return overlay;
    }

    // What the map shows, oldest first (the stand-in's way for a test to see the overlays)
    public List<Overlay> getOverlays() {
        return new ArrayList<Overlay>(overlays);
    }

    void removeOverlay(Overlay overlay) {
        overlays.remove(overlay);
        refresh();
    }

    public void showInfoWindow(InfoWindow window) {
        hideInfoWindow();
        infoWindow = window;
        view.showInfoWindow(window);
    }

    public void hideInfoWindow() {
        if (infoWindow != null) {
            view.removeView(infoWindow.view);
            infoWindow = null;
        }
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return new Projection(status, centreX(), centreY());
    }

    // the camera target sits in the middle of the padded area
    private double centreX() {
        return paddingLeft + (view.getWidth() - paddingLeft - paddingRight) / 2.0;
    }

    private double centreY() {
        return paddingTop + (view.getHeight() - paddingTop - paddingBottom) / 2.0;
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        loadedCallback = callback;
    }

    // each listener set is kept, and each is asked about a marker tap
    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListeners.add(listener);
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        statusChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    void refresh() {
        view.requestLayout();
        view.invalidate();
    }

    void mapLoaded() {
        if (loadedCallback != null) {
            loadedCallback.onMapLoaded();
        }
    }

    // A tap at view pixel (x, y): the topmost marker within touchRadius px takes it, else the map does.
    void tap(float x, float y, float touchRadius) {
        // A marker is hit by the distance from its position point, not by the bounds of its drawn
        // icon as on Baidu's map, so a tap on the top of a tall icon anchored at its bottom can
        // miss.
        Projection projection = getProjection();
        for (int i = overlays.size() - 1; i >= 0; i--) {
            if (overlays.get(i) instanceof Marker) {
                Marker marker = (Marker) overlays.get(i);
                Point p = projection.toScreenLocation(marker.position);
                if (Math.hypot(p.x - x, p.y - y) <= touchRadius) {
                    for (OnMarkerClickListener listener : markerClickListeners) {
                        listener.onMarkerClick(marker);
                    }
                    return;
                }
            }
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(projection.at(x, y));
        }
    }

    // A drag: the map follows the finger by (dx, dy) px.
    void drag(float dx, float dy, boolean first, boolean last) {
        if (!uiSettings.scroll) {
            return;
        }
        status = new MapStatus(status.rotate, getProjection().at(centreX() - dx, centreY() - dy), status.zoom);
        if (statusChangeListener != null) {
            if (first) {
                statusChangeListener.onMapStatusChangeStart(status, REASON_GESTURE);
            }
            statusChangeListener.onMapStatusChange(status);
            if (last) {
                statusChangeListener.onMapStatusChangeFinish(status);
            }
        }
        refresh();
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChangeStart(MapStatus status, int reason);

        void onMapStatusChangeFinish(MapStatus status);

        void onMapStatusChange(MapStatus status);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);

        boolean onMapPoiClick(MapPoi poi);
    }
}
