package com.baidu.platform.comjni.map.cloud;

// Hands a response that CloudHttpCallback received off the main thread back to a on the main thread.
class CloudResponseRunnable implements Runnable {
    final CloudHttpCallback callback;
    final String response;

    CloudResponseRunnable(CloudHttpCallback callback, String strData) {
        this.callback = callback;
        this.response = strData;
    }

    @Override
    public void run() {
        callback.owner.parseResponse(response);
    }
}
