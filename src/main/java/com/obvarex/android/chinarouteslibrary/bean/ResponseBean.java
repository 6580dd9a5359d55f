/*
 * Wraps a reply as four fastjson-mapped values: an int code, a message string, an int count and a
 * long time. They are stored under err, msg, rno and ltm. Nothing is interpreted here; callers
 * decide what each code or count means.
 */
package com.obvarex.android.chinarouteslibrary.bean;

import com.alibaba.fastjson.annotation.JSONField;

public class ResponseBean {
    @JSONField(name = "err")
    private int errorCode;
    @JSONField(name = "msg")
    private String message;
    @JSONField(name = "rno")
    private int recordsNumber;
    @JSONField(name = "ltm")
    private long latestTime;

    public ResponseBean() {
    }

    /**
     * Arguments run in the same order as the fields and their JSON keys.
     */
    public ResponseBean(int err, String msg, int rno, long ltm) {
        this.errorCode = err;
        this.message = msg;
        this.recordsNumber = rno;
        this.latestTime = ltm;
    }

    public void setErrorCode(int value) {
        errorCode = value;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setMessage(String value) {
        message = value;
    }

    public String getMessage() {
        return message;
    }

    public void setRecordsNumber(int value) {
        recordsNumber = value;
    }

    public int getRecordsNumber() {
        return recordsNumber;
    }

    public void setLatestTime(long value) {
        latestTime = value;
    }

    public long getLatestTime() {
        return latestTime;
    }
}
