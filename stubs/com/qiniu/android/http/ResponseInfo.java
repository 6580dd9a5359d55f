// Stand-in for the Qiniu SDK's ResponseInfo: the outcome of one upload (a negative statusCode is a network failure).
package com.qiniu.android.http;

public final class ResponseInfo {
    public static final int NetworkError = -1;

    public final int statusCode;
    public final String reqId;
    public final String error;
    public final String host;
    private final boolean mJsonBody;

    public ResponseInfo(int statusCode, String reqId, String error, String host, boolean jsonBody) {
        this.statusCode = statusCode;
        this.reqId = reqId;
        this.error = error;
        this.host = host;
        mJsonBody = jsonBody;
    }

    public boolean isOK() {
        return statusCode == 200 && mJsonBody && reqId != null;
    }

    @Override
    public String toString() {
        return "{ResponseInfo: status:" + statusCode + ", reqId:" + reqId + ", host:" + host + ", error:" + error + "}";
    }
}
