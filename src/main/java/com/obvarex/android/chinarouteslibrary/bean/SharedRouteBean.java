/*
 * Models a route as published in a shared list: who shared it, the route's own figures, counters
 * for stars, reviews and shares, a place, and the route contents. The contents are a point string
 * plus lists of markers and photos, and everything is mapped by fastjson under short keys. Scalar
 * fields come from the 21-argument constructor or the setters. markerList, points and photoList
 * are filled only by their setters or by fastjson, so they stay null after either constructor.
 * Nothing is derived or validated; figures such as duration and averageSpeed are kept exactly as
 * supplied.
 */
package com.obvarex.android.chinarouteslibrary.bean;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class SharedRouteBean {
    @JSONField(name = "sgid")
    private long sgid;            // 群组ID
    @JSONField(name = "srid")
    private long srid;            // 共享列表中的ID
    @JSONField(name = "aid")
    private String aid;           // 用户ID
    @JSONField(name = "mnm")
    private String myName;        // 用户昵称
    @JSONField(name = "rnm")
    private String routeName;     // 轨迹名称
    @JSONField(name = "dsc")
    private String routeDesc;     // 轨迹描述
    @JSONField(name = "rtp")
    private int routeType;        // 轨迹类型
    @JSONField(name = "bgt")
    private long beginTime;       // 轨迹开始时间
    @JSONField(name = "edt")
    private long endTime;         // 轨迹结束时间
    @JSONField(name = "dur")
    private long duration;        // 轨迹持续时间
    @JSONField(name = "dis")
    private float distance;       // 轨迹距离
    @JSONField(name = "avg")
    private float averageSpeed;   // 轨迹平均速度
    @JSONField(name = "max")
    private float maxSpeed;       // 轨迹最大速度
    @JSONField(name = "pto")
    private int photos;           // 轨迹的照片数量
    /**
     * Serialized under sta, whereas StarsReviewsBean carries its star count under str.
     */
    @JSONField(name = "sta")
    private int stars;            // 星星数
    /**
     * An int count under the key rvw; in ReviewBean the same key holds review text.
     */
    @JSONField(name = "rvw")
    private int reviews;          // 评论数量
    @JSONField(name = "shr")
    private int shares;           // 轨迹被分享的次数
    @JSONField(name = "sht")
    private long shareTime;       // 轨迹分享时间

    /**
     * Nests MarkerBean objects, so fastjson reads and writes each element with MarkerBean's own
     * keys such as mid, lat and lng.
     */
    @JSONField(name = "mkl")
    private List<MarkerBean> markerList;
    /**
     * Kept as one string rather than a list, so the point format is whatever the producer wrote;
     * this bean does not parse it.
     */
    @JSONField(name = "pts")
    private String points;        // 经纬点列表
    /**
     * Elements are PhotoBean objects serialized with that class's keys, including their own lat
     * and lng inside each item.
     */
    @JSONField(name = "phl")
    private List<PhotoBean> photoList;

    @JSONField(name = "ctr")
    private String country;
    @JSONField(name = "prv")
    private String province;
    @JSONField(name = "cit")
    private String city;


    /**
     * Starts srid at -1 instead of the default 0, so a bean built this way and filled from JSON
     * that lacks srid reads -1 rather than 0.
     */
    public SharedRouteBean() {
        srid = -1;
    }

    /**
     * Copies 21 values in field order but leaves markerList, points and photoList null; only rdc
     * differs from its JSON key (dsc), and the rest are named after their keys.
     */
    public SharedRouteBean(long sgid, long srid, String aid, String mnm, String rnm, String rdc,
                           int rtp, long bgt, long edt, long dur, float dis, float avg, float max, int pto,
                           int sta, int rvw, int shr, long sht, String ctr, String prv, String cit) {
        this.sgid = sgid;
        this.srid = srid;
        this.aid = aid;
        this.myName = mnm;
        this.routeName = rnm;
        this.routeDesc = rdc;
        this.routeType = rtp;
        this.beginTime = bgt;
        this.endTime = edt;
        this.duration = dur;
        this.distance = dis;
        this.averageSpeed = avg;
        this.maxSpeed = max;
        this.photos = pto;
        this.stars = sta;
        this.reviews = rvw;
        this.shares = shr;
        this.shareTime = sht;
        this.country = ctr;
        this.province = prv;
        this.city = cit;
    }

    public void setSgid(long value) {
        sgid = value;
    }

    public long getSgid() {
        return sgid;
    }

    public void setSrid(long value) {
        srid = value;
    }

    public long getSrid() {
        return srid;
    }

    public void setAid(String value) {
        aid = value;
    }

    public String getAid() {
        return aid;
    }

    public void setMyName(String value) {
        myName = value;
    }

    public String getMyName() {
        return myName;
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

    public void setPoints(String value) {
        points = value;
    }

    public String getPoints() {
        return points;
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

    public void setStars(int value) {
        stars = value;
    }

    public int getStars() {
        return stars;
    }

    public void setReviews(int value) {
        reviews = value;
    }

    public int getReviews() {
        return reviews;
    }

    public void setShares(int value) {
        shares = value;
    }

    public int getShares() {
        return shares;
    }

    public void setShareTime(long value) {
        shareTime = value;
    }

    public long getShareTime() {
        return shareTime;
    }

    /**
     * Stores the caller's list reference, not a copy, so later changes to that list show through
     * getMarkerList and in the next serialization.
     */
    public void setMarkerList(List<MarkerBean> value) {
        markerList = value;
    }

    public List<MarkerBean> getMarkerList() {
        return markerList;
    }

    /**
     * As in setMarkerList, the list is kept by reference.
     */
    public void setPhotoList(List<PhotoBean> value) {
        this.photoList = value;
    }

    public List<PhotoBean> getPhotoList() {
        return photoList;
    }

    public void setCountry(String value) {
        this.country = value;
    }

    public String getCountry() {
        return country;
    }

    public void setProvince(String value) {
        this.province = value;
    }

    public String getProvince() {
        return province;
    }

    public void setCity(String value) {
        this.city = value;
    }

    public String getCity() {
        return city;
    }
}
