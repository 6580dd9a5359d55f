/*
 * Holds one review entry as a fastjson-mapped bean: a long srid, text, a name, an aid string and a
 * creation time, stored as given with no checks.
 */
package com.obvarex.android.chinarouteslibrary.bean;

import com.alibaba.fastjson.annotation.JSONField;

public class ReviewBean {
    @JSONField(name = "sid")
    private long srid;
    /**
     * The key rvw carries review text here, while SharedRouteBean and StarsReviewsBean use rvw for
     * an int count.
     */
    @JSONField(name = "rvw")
    private String review;
    @JSONField(name = "mnm")
    private String myName;
    @JSONField(name = "aid")
    private String aid;
    @JSONField(name = "mkt")
    private long makeTime;

    public ReviewBean() {
    }

    /**
     * Parameters run srid, aid, mnm, rvw, mkt, not field order; aid, mnm and rvw are all String,
     * so a swapped call compiles but fills the wrong fields.
     */
    public ReviewBean(long srid, String aid, String mnm, String rvw, long mkt) {
        this.srid = srid;
        this.review = rvw;
        this.myName = mnm;
        this.aid = aid;
        this.makeTime = mkt;
    }

    public void setSrid(long value) {
        srid = value;
    }

    public long getSrid() {
        return srid;
    }

    public void setReview(String value) {
        review = value;
    }

    public String getReview() {
        return review;
    }

    public void setMyName(String value) {
        myName = value;
    }

    public String getMyName() {
        return myName;
    }

    public void setAid(String value) {
        aid = value;
    }

    public String getAid() {
        return aid;
    }

    public void setMakeTime(long value) {
        makeTime = value;
    }

    public long getMakeTime() {
        return makeTime;
    }
}
