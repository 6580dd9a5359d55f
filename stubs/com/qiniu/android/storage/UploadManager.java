// Stand-in for the Qiniu SDK's UploadManager: posts the file with its key and token over plain http to the zone's host.
package com.qiniu.android.storage;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.utils.AsyncRun;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * put() POSTs multipart/form-data with the fields token and key and the part file to http://<zone host>/ with okhttp,
 * reports progress and calls complete once on the main thread.
 */
public final class UploadManager {
    private final Configuration mConfig;
    private final OkHttpClient mClient = new OkHttpClient();

    public UploadManager(Configuration config) {
        mConfig = config;
    }

    /**
     * Every put is a single form POST here, with no retry and no switch to another host, even for
     * large files; the Qiniu SDK retries, and it sends large files in chunks.
     */
    public void put(final File file, final String key, String token, final UpCompletionHandler completionHandler,
                    UploadOptions options) {
        // An empty file is still sent here; the Qiniu SDK ends such a put with an error before any
        // request is made.
        final String host = mConfig.zone.upHost();
        // The params and checkCrc of UploadOptions are dropped, so no custom fields or crc32 reach
        // the server, unlike in the Qiniu SDK.
        final UpProgressHandler progressHandler = options == null ? null : options.progressHandler;
        final MediaType mediaType = MediaType.parse(options == null || options.mimeType == null
                ? "application/octet-stream" : options.mimeType);
        RequestBody fileBody = new RequestBody() {
            @Override
            public MediaType contentType() {
                return mediaType;
            }

            @Override
            public long contentLength() {
                return file.length();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                Source source = Okio.source(file);
                try {
                    long total = file.length();
                    long done = 0;
                    long n;
                    while ((n = source.read(sink.buffer(), 65536)) != -1) {
                        sink.flush();
                        done += n;
                        if (progressHandler != null) progress(progressHandler, key, (double) done / total);
                    }
                } finally {
                    source.close();
                }
            }
        };
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("token", token)
                .addFormDataPart("key", key)
                .addFormDataPart("file", file.getName(), fileBody)
                .build();
        Request request = new Request.Builder().url("http://" + host + "/").post(body).build();
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Every IOException maps to NetworkError here; the Qiniu SDK has separate negative
                // codes, such as TimedOut and UnknownHost.
                complete(completionHandler, key, new ResponseInfo(ResponseInfo.NetworkError, null, e.getMessage(), host, false), null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                JSONObject json = null;
                String error = null;
                try {
                    MediaType type = response.body().contentType();
                    String text = response.body().string();
                    if (type != null && "application".equals(type.type()) && "json".equals(type.subtype())) {
                        try {
                            json = new JSONObject(text);
                            if (response.code() != 200) error = json.optString("error", text);
                        } catch (JSONException e) {
                            error = text;
                        }
                    } else {
                        error = text;
                    }
                } catch (IOException e) {
                    complete(completionHandler, key, new ResponseInfo(ResponseInfo.NetworkError, null, e.getMessage(), host, false), null);
                    return;
                } finally {
                    response.close();
                }
                complete(completionHandler, key,
                        new ResponseInfo(response.code(), response.header("X-Reqid"), error, host, json != null), json);
            }
        });
    }

    private static void progress(final UpProgressHandler handler, final String key, final double percent) {
        AsyncRun.runInMain(new Runnable() {
            @Override
            public void run() {
                handler.progress(key, percent);
            }
        });
    }

    private static void complete(final UpCompletionHandler handler, final String key, final ResponseInfo info,
                                 final JSONObject response) {
        AsyncRun.runInMain(new Runnable() {
            @Override
            public void run() {
                handler.complete(key, info, response);
            }
        });
    }
}
