package com.obvarex.android.chinawalking;

import android.content.Context;

import com.google.android.gms.ads.AdListener;

/**
 * Ad listener whose callbacks all return without acting, so load failures and ad overlays leave
 * the app's screen unchanged.
 */
public class ToastAdListener extends AdListener {
    private Context mContext;

    public ToastAdListener(Context context) {
        this.mContext = context;
    }

    @Override
    public void onAdLoaded() {
        // Code to be executed when an ad finishes loading.
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        // Code to be executed when an ad request fails.
        switch(errorCode) {
            // Every error code falls through to this default and is ignored.
            default:
                break;
        }
    }

    @Override
    public void onAdOpened() {
        // Code to be executed when an ad opens an overlay that
        // covers the screen.
    }

    @Override
    public void onAdLeftApplication() {
        // Code to be executed when the user has left the app.
    }

    @Override
    public void onAdClosed() {
        // Code to be executed when the user is about to return
        // to the app after tapping on an ad.
    }
}
