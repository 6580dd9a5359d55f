/*
 * Carries star, review and share counters keyed by a long srid as a fastjson-mapped bean with no
 * logic; all four fields are 0 when the bean is built empty.
 */
package com.obvarex.android.chinarouteslibrary.bean;

import com.alibaba.fastjson.annotation.JSONField;

public class StarsReviewsBean {
    /**
     * The key sid maps to srid here, while SharedRouteBean writes its srid under the key srid.
     */
    @JSONField(name = "sid")
    private long srid;
    @JSONField(name = "str")
    private int stars;
    @JSONField(name = "rvw")
    private int reviews;
    @JSONField(name = "shr")
    private int shares;

    public StarsReviewsBean() {
    }

    public StarsReviewsBean(long sid, int str, int rvw, int shr) {
        this.srid = sid;
        this.stars = str;
        this.reviews = rvw;
        this.shares = shr;
    }

    public void setSrid(long value) {
        srid = value;
    }

    public long getSrid() {
        return srid;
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
}
