// Stand-in for the Qiniu SDK's AsyncRun: runs code on the main looper.
package com.qiniu.android.utils;

import android.os.Handler;
import android.os.Looper;

public final class AsyncRun {

    private AsyncRun() {
    }

    public static void runInMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
