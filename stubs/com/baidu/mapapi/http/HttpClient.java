// Stand-in for Baidu's internal HttpClient: there is no Baidu key here, so no auth token is ever issued.
package com.baidu.mapapi.http;

import android.os.Build;

public class HttpClient {
    public static String getAuthToken() {
        return null;
    }

    public static String getPhoneInfo() {
        return "&os=android&sv=" + Build.VERSION.SDK_INT;
    }

    public static abstract class ProtoResultCallback {
        public ProtoResultCallback() {
        }

        public abstract void onSuccess(String result);

        public abstract void onFailed(HttpStateError error);
    }

    public enum HttpStateError {
        NETWORK_ERROR,
        SERVER_ERROR
    }
}
