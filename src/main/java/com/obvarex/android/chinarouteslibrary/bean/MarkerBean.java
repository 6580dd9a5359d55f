/*
 * Describes one map marker as a fastjson-mapped bean keyed by the short names in its annotations:
 * an id, a coordinate pair, two texts, an int color and a creation time. The class keeps no rules
 * of its own; strings may be null and every value is stored and returned unchanged.
 */
package com.obvarex.android.chinarouteslibrary.bean;

import com.alibaba.fastjson.annotation.JSONField;

public class MarkerBean {
    @JSONField(name = "mid")
    private long mid;
    @JSONField(name = "lat")
    private double latitude;
    @JSONField(name = "lng")
    private double longitude;
    @JSONField(name = "ttl")
    private String title;
    @JSONField(name = "snp")
    private String snippet;
    @JSONField(name = "clr")
    private int color;
    @JSONField(name = "mkt")
    private long makeTime;

    /**
     * Sets mid to 0, the same value a long field gets by default, so an empty marker and one
     * parsed from JSON without mid both read 0.
     */
    public MarkerBean() {
        mid = 0;
    }

    public MarkerBean(long id, double lat, double lng, String ttl, String snp, int clr, long mkt) {
        this.mid = id;
        this.latitude = lat;
        this.longitude = lng;
        this.title = ttl;
        this.snippet = snp;
        this.color = clr;
        this.makeTime = mkt;
    }

    public void setMid(long value) {
        mid = value;
    }

    public long getMid() {
        return mid;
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

    public void setTitle(String value) {
        title = value;
    }

    public String getTitle() {
        return title;
    }

    public void setSnippet(String value) {
        snippet = value;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setColor(int value) {
        color = value;
    }

    public int getColor() {
        return color;
    }

    public void setMakeTime(long value) {
        makeTime = value;
    }

    public long getMakeTime() {
        return makeTime;
    }
}
