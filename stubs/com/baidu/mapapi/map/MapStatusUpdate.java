// Stand-in for Baidu's MapStatusUpdate: a camera change, resolved against the current status and the map's size.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatusUpdate {
    private final MapStatus status;
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int width, height;

    MapStatusUpdate(MapStatus status, LatLng target, float zoom, LatLngBounds bounds, int width, int height) {
        this.status = status;
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
    }

    MapStatus resolve(MapStatus current, int mapWidth, int mapHeight) {
        if (status != null) {
            return status;
        }
        if (target != null) {
            return new MapStatus(current.rotate, target, Float.isNaN(zoom) ? current.zoom : zoom);
        }
        // Bounds: centre on the box and take the zoom at which it just fits the area
        double x1 = Projection.mercX(bounds.southwest.longitude), x2 = Projection.mercX(bounds.northeast.longitude);
        double y1 = Projection.mercY(bounds.southwest.latitude), y2 = Projection.mercY(bounds.northeast.latitude);
        LatLng centre = new LatLng(Projection.latOf((y1 + y2) / 2), (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
        int w = width > 0 ? width : mapWidth;
        int h = height > 0 ? height : mapHeight;
        float fit = current.zoom;
        if (w > 0 && h > 0) {
            double scale = Math.min(w / (Projection.TILE * (x2 - x1)), h / (Projection.TILE * (y1 - y2)));
            fit = (float) (Math.log(scale) / Math.log(2));
        }
        return new MapStatus(current.rotate, centre, fit);
    }
}
