// Stand-in for the Qiniu SDK's Zone: where uploads go.
package com.qiniu.android.common;

public abstract class Zone {

    public abstract String upHost();
}
