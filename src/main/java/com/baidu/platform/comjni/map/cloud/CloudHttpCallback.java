package com.baidu.platform.comjni.map.cloud;

import com.baidu.mapapi.http.HttpClient;

class CloudHttpCallback extends HttpClient.ProtoResultCallback {
    final a owner;

    CloudHttpCallback(a owner){
        this.owner = owner;
    }

    @Override
    public void onFailed(HttpClient.HttpStateError error) {
        if (error == HttpClient.HttpStateError.NETWORK_ERROR) {
            owner.reportFailure(-3);
        } else {
            owner.reportFailure(1);
        }
    }

    @Override
    public void onSuccess(String strData) {
        owner.lastResponse = strData;
        if (owner.isMainThread()) {
            owner.parseResponse(strData);
        } else {
            owner.mainHandler.post(new CloudResponseRunnable(this, strData));
        }
    }
}
