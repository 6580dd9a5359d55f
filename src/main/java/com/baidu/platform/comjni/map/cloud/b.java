package com.baidu.platform.comjni.map.cloud;

import com.baidu.mapapi.http.HttpClient;

class b extends HttpClient.ProtoResultCallback {
    final a a_4;

    b(a owner){
        super();
        this.a_4 = owner;
    }

    @Override
    public void onFailed(HttpClient.HttpStateError error) {
        if (error == HttpClient.HttpStateError.NETWORK_ERROR) {
            b.this.a_4.a(-3);
        } else {
            b.this.a_4.a(1);
        }
    }

    @Override
    public void onSuccess(String strData) {
        b.this.a_4.h = strData;
        if (b.this.a_4.a()) {
            b.this.a_4.f(strData);
        } else {
            b.this.a_4.g.post(new c(this, strData));
        }
    }
}
