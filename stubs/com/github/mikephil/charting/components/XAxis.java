// Stand-in for MPAndroidChart's XAxis (v2 API): takes its settings and keeps none.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    public enum XAxisPosition {
        TOP, BOTTOM, BOTH_SIDED, TOP_INSIDE, BOTTOM_INSIDE
    }

    public void setSpaceBetweenLabels(int spaceCharacters) {
    }

    public void setPosition(XAxisPosition position) {
    }
}
