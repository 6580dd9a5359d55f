/*
 * Sends cloud search, detail search and reverse-geocoding requests over HTTP and delivers results
 * to one registered CloudListener. Each request method first sets the shared searchType, then
 * buildRequestUrl appends phone info, an optional token and a signature, and sendRequest starts an
 * asynchronous GET with a CloudHttpCallback. parseResponse turns a raw JSON reply into the result
 * class chosen by searchType, and reportFailure sends an empty result of that same class with a
 * status. Because searchType is a single field, starting a new request changes how any reply or
 * failure handled afterwards is routed.
 */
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
    private CloudListener listener;

    /**
     * Held both while the listener is replaced and while a listener callback runs, so the listener
     * cannot be swapped during a callback.
     */
    protected final Lock lock = new ReentrantLock();

    private AsyncHttpClient httpClient = new AsyncHttpClient();

    // whether the auth token is appended to the request url
    private boolean appendToken = true;
    // whether the request url gets a signature
    private boolean appendSign = true;

    // 10001 search, 10002 detail search, 10003 reverse geocoding
    private int searchType;

    Handler mainHandler = new Handler(Looper.getMainLooper());
    // last raw response
    String lastResponse;

    /**
     * True only on the thread that runs the main Looper; Looper.myLooper() is null on threads that
     * have no Looper.
     */
    final boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Returns false only for a null URL, which buildRequestUrl gives for empty input or a missing
     * token; true means the GET was queued, not that it succeeded.
     */
    private boolean sendRequest(String requestUrl) {
        if (requestUrl == null) {
            return false;
        }
        httpClient.get(requestUrl, new CloudHttpCallback(this));
        return true;
    }

    private String buildRequestUrl(String requestUrl) {
        if (requestUrl == null || requestUrl.equals("")) {
            return null;
        }
        String authToken = HttpClient.getAuthToken();
        // A missing token reaches the listener as status -4, using the searchType already set by
        // the caller, and no request is sent.
        if (authToken == null) {
            reportFailure(-4);
            return null;
        }

        if (appendToken) {
            String encodedToken = AppMD5.encodeUrlParamsValue(authToken);
            requestUrl += "&token=" + encodedToken;
        }
        // Phone info is appended before signing, so it is covered by the signature.
        requestUrl += HttpClient.getPhoneInfo();

        if (appendSign) {
            // The signature covers the encoded query as built so far, including the token and
            // phone info, but not the sign parameter itself.
            String sign = AppMD5.getSignMD5String(
                    Uri.parse(requestUrl).buildUpon().build().getEncodedQuery());
            requestUrl += "&sign=" + sign;
        }
        return requestUrl;
    }

    @Override
    public void a(CloudListener listener) {
        lock.lock();

        this.listener = listener;

        lock.unlock();
    }

    @Override
    public boolean a(String requestUrl) {
        // Search and detail search go out without the token parameter; only c sends it.
        searchType = 10001;
        appendToken = false;

        return sendRequest(buildRequestUrl(requestUrl));
    }

    @Override
    public boolean b(String requestUrl) {
        searchType = 10002;
        appendToken = false;

        return sendRequest(buildRequestUrl(requestUrl));
    }

    @Override
    public boolean c(String requestUrl) {
        searchType = 10003;
        appendToken = true;

        return sendRequest(buildRequestUrl(requestUrl));
    }

    /**
     * Delivers exactly one callback, chosen by the current searchType; unreadable JSON is reported
     * as status 1.
     */
    final void parseResponse(String response) {
        JSONObject json;

        try {
            json = new JSONObject(response);
        } catch (JSONException e1) {
            e1.printStackTrace();
            // An unreadable reply still reaches the listener, as a failure
            reportFailure(1);
            return;
        }

        switch (searchType) {
            case 10001:
                CloudSearchResult result1 = new CloudSearchResult();
                // If parseFromJSON fails partway, the listener still gets the partly filled result
                // with whatever status it holds.
                try {
                    result1.parseFromJSON(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                lock.lock();
                try {
                    listener.onGetSearchResult(result1, result1.status);
                } finally {
                    lock.unlock();
                }
                break;
            case 10002:
                DetailSearchResult result = new DetailSearchResult();
                try {
                    result.parseFromJSON(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                lock.lock();
                try {
                    listener.onGetDetailSearchResult(result, result.status);
                } finally {
                    lock.unlock();
                }
                break;
            case 10003:
                CloudRgcResult result2 = new CloudRgcResult();
                try {
                    result2.parseFromJSON(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                lock.lock();
                try {
                    listener.onGetCloudRgcResult(result2, result2.status);
                } finally {
                    lock.unlock();
                }
                break;
            // With an unrecognised searchType, such as 0 before any request was made, nothing is
            // delivered.
            default:
        }

    }

    // Reports a failed request to the listener with the given status.
    void reportFailure(int status) {
        // The empty result carries no data, so the status argument alone tells the listener what
        // failed, for example -4 from buildRequestUrl or 1 from parseResponse.
        switch (searchType) {
            case 10001:
                CloudSearchResult result = new CloudSearchResult();

                lock.lock();
                try {
                    listener.onGetSearchResult(result, status);
                } finally {
                    lock.unlock();
                }
                break;
            case 10002:
                DetailSearchResult result1 = new DetailSearchResult();

                lock.lock();
                try {
                    listener.onGetDetailSearchResult(result1, status);
                } finally {
                    lock.unlock();
                }
                break;
            case 10003:
                CloudRgcResult result2 = new CloudRgcResult();

                lock.lock();
                try {
                    listener.onGetCloudRgcResult(result2, status);
                } finally {
                    lock.unlock();
                }
                break;
            default:
        }

    }
}
