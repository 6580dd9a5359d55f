// Stand-in for MPAndroidChart's YAxis (v2 API): keeps its side, limits and zero line setting.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    public enum AxisDependency {
        LEFT, RIGHT
    }

    private final AxisDependency mAxisDependency;
    private float mAxisMaxValue = Float.NaN;
    private float mAxisMinValue = Float.NaN;
    private boolean mDrawZeroLine = true;

    public YAxis(AxisDependency position) {
        mAxisDependency = position;
    }

    public void setAxisMaxValue(float max) {
        mAxisMaxValue = max;
    }

    public void setAxisMinValue(float min) {
        mAxisMinValue = min;
    }

    public void setDrawZeroLine(boolean enabled) {
        mDrawZeroLine = enabled;
    }
}
