package com.baidu.platform.comjni.map.cloud;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.cloud.CloudListener;
import com.baidu.mapapi.cloud.CloudRgcResult;
import com.baidu.mapapi.cloud.CloudSearchResult;
import com.baidu.mapapi.cloud.DetailSearchResult;
import com.baidu.mapapi.http.AsyncHttpClient;
import com.baidu.mapapi.http.HttpClient;
import com.baidu.platform.comjni.util.AppMD5;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class a implements ICloudCenter {
    // listener that receives the results
    private CloudListener c;

    protected final Lock a = new ReentrantLock();

    private AsyncHttpClient f = new AsyncHttpClient();

    // whether the auth token is appended to the request url
    private boolean d = true;
    // whether the request url gets a signature
    private boolean e = true;

    // 10001 search, 10002 detail search, 10003 reverse geocoding
    private int b;

    Handler g = new Handler(Looper.getMainLooper());
    // last raw response
    String h;

    final boolean a() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    private boolean d(String requestUrl) {
        if (requestUrl == null) {
            return false;
        }
        f.get(requestUrl, new b(this));
        return true;
    }

    private String e(String requestUrl) {
        String authToken;
        if (requestUrl == null || requestUrl.equals("")) {
            return null;
        }
        authToken = HttpClient.getAuthToken();
        if (authToken == null) {
            a(-4);
            return null;
        }

        String phoneInfo;
        if (d) {
            String encodedToken = AppMD5.encodeUrlParamsValue(authToken);
            requestUrl += "&token=" + encodedToken;
        }
        phoneInfo = HttpClient.getPhoneInfo();
        requestUrl += phoneInfo;

        if (e) {
            String sign = AppMD5.getSignMD5String(
                    Uri.parse(requestUrl).buildUpon().build().getEncodedQuery());
            requestUrl += "&sign=" + sign;
        }
        return requestUrl;
    }

    @Override
    public void a(CloudListener listener) {
        this.a.lock();

        this.c = listener;

        this.a.unlock();
    }

    @Override
    public boolean a(String requestUrl) {
        this.b = 10001;
        d = false;

        return d(e(requestUrl));
    }

    @Override
    public boolean b(String requestUrl) {
        this.b = 10002;
        d = false;

        return d(e(requestUrl));
    }

    @Override
    public boolean c(String requestUrl) {
        this.b = 10003;
        d = true;

        return d(e(requestUrl));
    }

    final void f(String response) {
        JSONObject json;

        try {
            json = new JSONObject(response);
        } catch (JSONException e1) {
            e1.printStackTrace();
            // An unreadable reply still reaches the listener, as a failure
            a(1);
            return;
        }

        switch (this.b) {
            case 10001:
                CloudSearchResult result1 = new CloudSearchResult();
                try {
                    result1.parseFromJSON(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                this.a.lock();
                try {
                    this.c.onGetSearchResult(result1, result1.status);
                } finally {
                    this.a.unlock();
                }
                break;
            case 10002:
                DetailSearchResult result = new DetailSearchResult();
                try {
                    result.parseFromJSON(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                this.a.lock();
                try {
                    this.c.onGetDetailSearchResult(result, result.status);
                } finally {
                    this.a.unlock();
                }
                break;
            case 10003:
                CloudRgcResult result2 = new CloudRgcResult();
                try {
                    result2.parseFromJSON(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                this.a.lock();
                try {
                    this.c.onGetCloudRgcResult(result2, result2.status);
                } finally {
                    this.a.unlock();
                }
                break;
            default:
        }

    }

    // Reports a failed request to the listener with the given status.
    void a(int status) {
        switch (this.b) {
            case 10001:
                CloudSearchResult result = new CloudSearchResult();

                this.a.lock();
                try {
                    this.c.onGetSearchResult(result, status);
                } finally {
                    this.a.unlock();
                }
                break;
            case 10002:
                DetailSearchResult result1 = new DetailSearchResult();

                this.a.lock();
                try {
                    this.c.onGetDetailSearchResult(result1, status);
                } finally {
                    this.a.unlock();
                }
                break;
            case 10003:
                CloudRgcResult result2 = new CloudRgcResult();

                this.a.lock();
                try {
                    this.c.onGetCloudRgcResult(result2, status);
                } finally {
                    this.a.unlock();
                }
                break;
            default:
        }

    }
}
