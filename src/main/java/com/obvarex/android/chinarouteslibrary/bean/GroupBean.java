/*
 * Holds one group's record as a plain mutable bean that fastjson maps to and from JSON. Each field
 * is bound to the short key in its @JSONField annotation, not to its Java name. An object is built
 * either empty through the no-arg constructor, which gives fastjson an instance to fill, or fully
 * through the eight-argument constructor. Nothing is checked or derived, so every getter returns
 * exactly what was last stored.
 */
package com.obvarex.android.chinarouteslibrary.bean;

import com.alibaba.fastjson.annotation.JSONField;

public class GroupBean {
    @JSONField(name = "gnm")
    private String groupName;
    @JSONField(name = "gno")
    private String groupNo;
    @JSONField(name = "pwd")
    private String password;
    @JSONField(name = "mnm")
    private String myName;
    @JSONField(name = "aid")
    private String aid;
    @JSONField(name = "mkt")
    private long makeTime;
    @JSONField(name = "sgid")
    private long sgid;
    @JSONField(name = "atp")
    private int appType;

    public GroupBean() {
    }

    /**
     * Arguments follow the field order and are named after their JSON keys; mkt and sgid are both
     * long, so passing them swapped still compiles but fills the wrong fields.
     */
    public GroupBean(String gnm, String gno, String pwd, String mnm, String aid, long mkt, long sgid, int atp) {
        this.groupName = gnm;
        this.groupNo = gno;
        this.password = pwd;
        this.myName = mnm;
        this.aid = aid;
        this.makeTime = mkt;
        this.sgid = sgid;
        this.appType = atp;
    }

    public void setGroupName(String value) {
        groupName = value;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupNo(String value) {
        groupNo = value;
    }

    public String getGroupNo() {
        return groupNo;
    }

    public void setPassword(String value) {
        password = value;
    }

    public String getPassword() {
        return password;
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

    public void setSgid(long value) {
        sgid = value;
    }

    public long getSgid() {
        return sgid;
    }

    public void setAppType(int value) {
        appType = value;
    }

    public int getAppType() {
        return appType;
    }
}
