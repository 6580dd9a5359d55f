// Stand-in for Baidu's ICloudCenter: the cloud search entry points that class a implements.
package com.baidu.platform.comjni.map.cloud;

import com.baidu.mapapi.cloud.CloudListener;

public interface ICloudCenter {
    void a(CloudListener listener);

    boolean a(String requestUrl);

    boolean b(String requestUrl);

    boolean c(String requestUrl);
}
