// Stand-in for the Qiniu SDK's Configuration: the upload zone.
package com.qiniu.android.storage;

import com.qiniu.android.common.FixedZone;
import com.qiniu.android.common.Zone;

public final class Configuration {
    /**
     * Only the zone is kept; Qiniu's Configuration has many more settings.
     */
    public final Zone zone;

    private Configuration(Builder builder) {
        zone = builder.mZone;
    }

    public static final class Builder {
        private Zone mZone = FixedZone.zone0;

        public Builder zone(Zone zone) {
            mZone = zone;
            return this;
        }

        public Configuration build() {
            return new Configuration(this);
        }
    }
}
