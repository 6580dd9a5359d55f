/*
 * Records one photo as a fastjson-mapped bean: an id, an int orientation, coordinates, a path
 * string and a take time, each written under the short key in its annotation. Values are neither
 * checked nor converted; path may be null and orientation accepts any int.
 */
package com.obvarex.android.chinarouteslibrary.bean;

import com.alibaba.fastjson.annotation.JSONField;

public class PhotoBean {
    /**
     * Here the JSON key id is the same as the Java name, unlike mid in MarkerBean or the sid keys
     * in other beans.
     */
    @JSONField(name = "id")
    private long id;
    @JSONField(name = "or")
    private int orientation;
    @JSONField(name = "lat")
    private double latitude;
    @JSONField(name = "lng")
    private double longitude;
    @JSONField(name = "pth")
    private String path;
    @JSONField(name = "tkt")
    private long takeTime;

    public PhotoBean() {
    }

    public PhotoBean(long id, int or, double lat, double lng, String path, long tkt) {
        this.id = id;
        this.orientation = or;
        this.latitude = lat;
        this.longitude = lng;
        this.path = path;
        this.takeTime = tkt;
    }

    public void setId(long value) {
        id = value;
    }

    public long getId() {
        return id;
    }

    public void setOrientation(int value) {
        orientation = value;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setLatitude(double lat) {
        latitude = lat;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLongitude(double lng) {
        longitude = lng;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setPath(String value) {
        path = value;
    }

    public String getPath() {
        return path;
    }

    public void setTakeTime(long value) {
        takeTime = value;
    }

    public long getTakeTime() {
        return takeTime;
    }
}
