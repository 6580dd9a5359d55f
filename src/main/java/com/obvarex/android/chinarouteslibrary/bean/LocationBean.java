/*
 * Carries one position fix as a fastjson-mapped bean: three double coordinates, three float
 * readings and a long time, each under the short JSON key in its annotation. No field is checked
 * or computed, and an empty bean holds 0 in every field.
 */
package com.obvarex.android.chinarouteslibrary.bean;

import com.alibaba.fastjson.annotation.JSONField;

public class LocationBean {
    /**
     * The lat key, like lng below, is also used by MarkerBean and PhotoBean for their coordinates,
     * so all three types share that part of their JSON shape.
     */
    @JSONField(name = "lat")
    private double latitude;
    @JSONField(name = "lng")
    private double longitude;
    @JSONField(name = "alt")
    private double altitude;
    @JSONField(name = "spd")
    private float speed;
    @JSONField(name = "brn")
    private float bearing;
    @JSONField(name = "acc")
    private float accuracy;
    @JSONField(name = "lt")
    private long locationTime;

    public LocationBean() {
    }

    /**
     * Parameters run spd, brn, acc, which is not the order of the setters below (speed, accuracy,
     * bearing); three floats in a row means a mix-up compiles silently.
     */
    public LocationBean(double lat, double lng, double alt, float spd, float brn, float acc, long lt) {
        this.latitude = lat;
        this.longitude = lng;
        this.altitude = alt;
        this.speed = spd;
        this.bearing = brn;
        this.accuracy = acc;
        this.locationTime = lt;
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

    public void setAltitude(double alt) {
        altitude = alt;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setSpeed(float spd) {
        speed = spd;
    }

    public float getSpeed() {
        return speed;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    public float getBearing() {
        return bearing;
    }

    public void setLocationTime(long lt) {
        locationTime = lt;
    }

    public long getLocationTime() {
        return locationTime;
    }
}
