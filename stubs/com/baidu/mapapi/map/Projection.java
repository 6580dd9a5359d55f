// Stand-in for Baidu's Projection: web mercator, 256 px world at zoom 0 doubling each level, centred on the map status.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public final class Projection {
    static final double TILE = 256;

    private final double centreX, centreY, world, targetX, targetY;

    Projection(MapStatus status, double centreX, double centreY) {
        this.centreX = centreX;
        this.centreY = centreY;
        world = TILE * Math.pow(2, status.zoom);
        targetX = mercX(status.target.longitude) * world;
        targetY = mercY(status.target.latitude) * world;
    }

    // 0..1 across the world, west to east
    static double mercX(double longitude) {
        return (longitude + 180) / 360;
    }

    // 0..1 down the world, north to south
    static double mercY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double latOf(double mercY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * mercY))));
    }

    public Point toScreenLocation(LatLng latLng) {
        return new Point((int) Math.round(centreX + mercX(latLng.longitude) * world - targetX),
                (int) Math.round(centreY + mercY(latLng.latitude) * world - targetY));
    }

    public LatLng fromScreenLocation(Point point) {
        return at(point.x, point.y);
    }

    LatLng at(double x, double y) {
        return new LatLng(latOf((y - centreY + targetY) / world), (x - centreX + targetX) / world * 360 - 180);
    }
}
