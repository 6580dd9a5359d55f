/*
 * Represents one route record with timing, distance and speed figures, counters, and a place split
 * into country, province and city, all mapped by fastjson to short JSON keys. The bean stores
 * these figures but computes none of them. Duration is not derived from beginTime and endTime, and
 * averageSpeed is not derived from distance, so whoever fills the bean must keep them consistent.
 * An empty bean starts with every number at 0 and every string null.
 */
package com.obvarex.android.chinarouteslibrary.bean;

import com.alibaba.fastjson.annotation.JSONField;

public class MyRouteBean {
    @JSONField(name = "lid")
    private long lid;
    /**
     * The Java field is srid but its JSON key is sid, as in ReviewBean and StarsReviewsBean;
     * SharedRouteBean writes the same Java name under the key srid instead, so the key must be
     * checked per class.
     */
    @JSONField(name = "sid")
    private long srid;
    @JSONField(name = "rnm")
    private String routeName;
    @JSONField(name = "dsc")
    private String routeDesc;
    @JSONField(name = "rtp")
    private int routeType;
    @JSONField(name = "bgt")
    private long beginTime;
    @JSONField(name = "edt")
    private long endTime;
    /**
     * Stored separately from beginTime and endTime; for example, beginTime 1000 and endTime 4000
     * leave this at 0 unless a caller sets 3000 itself.
     */
    @JSONField(name = "dur")
    private long duration;
    @JSONField(name = "dis")
    private float distance;
    @JSONField(name = "avg")
    private float averageSpeed;
    @JSONField(name = "max")
    private float maxSpeed;
    @JSONField(name = "pto")
    private int photos;
    /**
     * arrowFrequency and speedThreshold are plain ints with no range check, so any value,
     * including a negative one, is kept as given.
     */
    @JSONField(name = "afq")
    private int arrowFrequency;
    @JSONField(name = "sts")
    private int speedThreshold;
    @JSONField(name = "ctr")
    private String country;
    @JSONField(name = "prv")
    private String province;
    @JSONField(name = "cit")
    private String city;

    /**
     * Assigns 0 to lid, the same value the field would hold by default.
     */
    public MyRouteBean() {
        lid = 0;
    }

    /**
     * Takes seventeen values in field order; st and et go to beginTime and endTime and cty goes to
     * country, so not every parameter name matches its JSON key.
     */
    public MyRouteBean(long lid, long sid, String rnm, String dsc, int rtp, long st, long et,
                       long dur, float dis, float avg, float max, int pto, int afq, int sts, String cty, String prv, String cit) {
        this.lid = lid;
        this.srid = sid;
        this.routeName = rnm;
        this.routeDesc = dsc;
        this.routeType = rtp;
        this.beginTime = st;
        this.endTime = et;
        this.duration = dur;
        this.distance = dis;
        this.averageSpeed = avg;
        this.maxSpeed = max;
        this.photos = pto;
        this.arrowFrequency = afq;
        this.speedThreshold = sts;
        this.country = cty;
        this.province = prv;
        this.city = cit;
    }

    public void setLid(long value) {
        lid = value;
    }

    public long getLid() {
        return lid;
    }

    public void setSrid(long value) {
        srid = value;
    }

    public long getSrid() {
        return srid;
    }

    public void setRouteName(String value) {
        routeName = value;
    }

    public String getRouteName() {
        return routeName;
    }

    public void setRouteType(int value) {
        routeType = value;
    }

    public int getRouteType() {
        return routeType;
    }

    public void setRouteDesc(String value) {
        routeDesc = value;
    }

    public String getRouteDesc() {
        return routeDesc;
    }

    public void setBeginTime(long value) {
        beginTime = value;
    }

    public long getBeginTime() {
        return beginTime;
    }

    public void setEndTime(long value) {
        endTime = value;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setDuration(long value) {
        duration = value;
    }

    public long getDuration() {
        return duration;
    }

    public void setDistance(float value) {
        distance = value;
    }

    public float getDistance() {
        return distance;
    }

    public void setAverageSpeed(float value) {
        averageSpeed = value;
    }

    public float getAverageSpeed() {
        return averageSpeed;
    }

    public void setMaxSpeed(float value) {
        maxSpeed = value;
    }

    public float getMaxSpeed() {
        return maxSpeed;
    }

    public void setPhotos(int value) {
        photos = value;
    }

    public int getPhotos() {
        return photos;
    }

    public void setArrowFrequency(int value) {
        arrowFrequency = value;
    }

    public int getArrowFrequency() {
        return arrowFrequency;
    }

    public void setSpeedThreshold(int value) {
        speedThreshold = value;
    }

    public int getSpeedThreshold() {
        return speedThreshold;
    }

    public void setCountry(String value) {
        country = value;
    }

    public String getCountry() {
        return country;
    }

    public void setProvince(String value) {
        province = value;
    }

    public String getProvince() {
        return province;
    }

    public void setCity(String value) {
        city = value;
    }

    public String getCity() {
        return city;
    }
}
