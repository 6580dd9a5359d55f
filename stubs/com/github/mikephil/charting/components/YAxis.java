// Stand-in for MPAndroidChart's YAxis (v2 API): takes its settings and keeps none.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    public enum AxisDependency {
        LEFT, RIGHT
    }

    public YAxis(AxisDependency position) {
    }

    public void setAxisMaxValue(float max) {
    }

    public void setAxisMinValue(float min) {
    }

    public void setDrawZeroLine(boolean enabled) {
    }
}
