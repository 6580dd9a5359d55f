package com.obvarex.qiniu;

/**
 * Addresses of the Qiniu upload-token service.
 */
public class QiniuConfig {

    /**
     * The URL of the token request: the server followed by the path.
     */
    public static String getUrl(String host, String path) {
        return host + path;
    }
}
