/*
 * Callback contract that passes progress status to listeners as text.
 */
package com.obvarex.android.chinawalking;

/**
 * 回调接口，用于显示进度信息。
 */
public interface OnProgressListener {
    void showProgress(String strStatus); //进度更新回调
}
