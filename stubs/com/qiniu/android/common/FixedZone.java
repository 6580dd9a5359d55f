// Stand-in for the Qiniu SDK's FixedZone: a zone with fixed upload hosts (the first one is used).
package com.qiniu.android.common;

public final class FixedZone extends Zone {
    public static final FixedZone zone0 = new FixedZone(new String[]{"upload.qiniup.com"});

    private final String[] mUpDomains;

    public FixedZone(String[] upDomains) {
        mUpDomains = upDomains;
    }

    @Override
    public String upHost() {
        return mUpDomains[0];
    }
}
