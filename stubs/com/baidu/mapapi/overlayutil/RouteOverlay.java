// Stand-in for the shared part of Baidu's overlayutil route helpers: draws a route's line and its start and end markers.
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.search.core.RouteLine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class RouteOverlay<T extends RouteLine> implements BaiduMap.OnMarkerClickListener {
    private final BaiduMap map;
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private T route;

    protected RouteOverlay(BaiduMap map) {
        this.map = map;
    }

    public void setData(T route) {
        this.route = route;
    }

    /**
     * Baidu's addToMap first removes the overlays it drew before, but here each call adds another
     * line and two markers, all of which removeFromMap then clears.
     */
    public void addToMap() {
        if (route == null) {
            return;
        }
        List<LatLng> points = Arrays.asList(route.getStarting(), route.getTerminal());
        overlays.add(map.addOverlay(new PolylineOptions().color(0xcc3a7bd5).width(10).points(points)));
        overlays.add(map.addOverlay(new MarkerOptions().position(route.getStarting())));
        overlays.add(map.addOverlay(new MarkerOptions().position(route.getTerminal())));
    }

    public void removeFromMap() {
        for (Overlay overlay : overlays) {
            overlay.remove();
        }
        overlays.clear();
    }

    public void zoomToSpan() {
        if (route != null) {
            map.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(new LatLngBounds.Builder()
                    .include(route.getStarting()).include(route.getTerminal()).build()));
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        return overlays.contains(marker);
    }
}
