// Stand-in for Baidu's Polyline: a line through its points, drawn in its colour and width.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class Polyline extends Overlay {
    List<LatLng> points;
    int color, width;

    Polyline(PolylineOptions options) {
        points = new ArrayList<LatLng>(options.points);
        color = options.color;
        width = options.width;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    /**
     * Baidu's Polyline rejects fewer than two points; this stub accepts a list of any size.
     */
    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<LatLng>(points);
        changed();
    }

    public void setWidth(int width) {
        this.width = width;
        changed();
    }

    public void setColor(int color) {
        this.color = color;
        changed();
    }
}
