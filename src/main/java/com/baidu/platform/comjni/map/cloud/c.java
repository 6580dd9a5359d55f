package com.baidu.platform.comjni.map.cloud;

// Hands a response that b received off the main thread back to a on the main thread.
class c implements Runnable {
    final b b_5;
    final String a_6;

    c(b callback, String strData) {
        this.b_5 = callback;
        this.a_6 = strData;
    }

    @Override
    public void run() {
        b_5.a_4.f(a_6);
    }
}
