package com.obvarex.android.chinarouteslibrary.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * A point with its coordinates only, as in the zipped point list of a shared route. The keys lat
 * and lng are those of LocationBean, MarkerBean and PhotoBean.
 */
public class LatLngBean {
    @JSONField(name = "lat")
    private double latitude;
    @JSONField(name = "lng")
    private double longitude;

    /**
     * fastjson needs this.
     */
    public LatLngBean() {
    }

    public LatLngBean(double lat, double lng) {
        this.latitude = lat;
        this.longitude = lng;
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
}
