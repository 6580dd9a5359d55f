package com.obvarex.android.chinawalking;

import android.view.MotionEvent;

/**
 * Tells a mainly horizontal right-to-left fling apart from other flings.
 */
public class SwipeDetector {
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    public boolean isSwipeLeft(MotionEvent e1, MotionEvent e2, float velocityX) {
        // The start event can be missing when the gesture began outside the view.
        if (e1 == null || e2 == null) {
            return false;
        }
        float dx = e1.getX() - e2.getX();
        float dy = Math.abs(e1.getY() - e2.getY());
        return dy < SWIPE_MAX_OFF_PATH && dx > SWIPE_MIN_DISTANCE
                && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY;
    }
}
