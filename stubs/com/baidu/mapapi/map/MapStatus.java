// Stand-in for Baidu's MapStatus: the camera (centre, zoom on Baidu's 3-21 scale, rotation).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatus {
    public final float rotate;
    public final LatLng target;
    public final float zoom;

    MapStatus(float rotate, LatLng target, float zoom) {
        this.rotate = rotate;
        this.target = target;
        this.zoom = Math.max(3f, Math.min(21f, zoom));
    }

    public static final class Builder {
        private float rotate;
        private LatLng target;
        private float zoom;

        public Builder(MapStatus status) {
            rotate = status.rotate;
            target = status.target;
            zoom = status.zoom;
        }

        /**
         * The builder here changes only rotation, whereas Baidu's MapStatus.Builder also sets
         * target, zoom and overlook.
         */
        public Builder rotate(float rotate) {
            this.rotate = rotate;
            return this;
        }

        public MapStatus build() {
            return new MapStatus(rotate, target, zoom);
        }
    }
}
