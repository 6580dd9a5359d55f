// Stand-in for Baidu's UiSettings: gesture switches (the stand-in MapView honours scrolling; it has no compass, zoom or rotate gestures).
package com.baidu.mapapi.map;

public final class UiSettings {
    boolean compass = true, scroll = true, zoom = true, rotate = true;

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scroll = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoom = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotate = enabled;
    }
}
