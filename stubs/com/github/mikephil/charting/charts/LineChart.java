// Stand-in for MPAndroidChart's LineChart (v2 API): keeps its data, axes, legend and listener; draws nothing.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

// A tap selects the x-index under it.
public class LineChart extends View {
    private final Legend mLegend = new Legend();
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private LineData mData;
    private boolean mTouchEnabled = true;
    private OnChartValueSelectedListener mSelectionListener;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        mSelectionListener = listener;
    }

    public void setDescription(String description) {
    }

    public void setNoDataTextDescription(String text) {
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    // Dragging, scaling and zooming are not simulated.
    public void setDragDecelerationFrictionCoef(float coef) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    /**
     * Unlike MPAndroidChart, nothing is animated here; the chart is only invalidated.
     */
    public void animateX(int durationMillis) {
        invalidate();
    }

    public Legend getLegend() {
        return mLegend;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public LineData getData() {
        return mData;
    }

    public void setData(LineData data) {
        mData = data;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled) return false;
        if (event.getAction() == MotionEvent.ACTION_UP && mSelectionListener != null) {
            if (mData == null || mData.getDataSetCount() == 0 || mData.getDataSetByIndex(0).getEntryCount() == 0) {
                mSelectionListener.onNothingSelected();
            } else {
                int count = mData.getDataSetByIndex(0).getEntryCount();
                // Unlike MPAndroidChart, which finds the touched value through the chart's axis
                // transform, this stub spreads the x-indices evenly over the whole view width and
                // always uses data set 0. For example, 5 entries on a 400 px view with a tap at x
                // 150 give round(150 * 4 / 400) = round(1.5) = 2.
                int index = Math.max(0, Math.min(count - 1, Math.round(event.getX() * (count - 1) / Math.max(1, getWidth()))));
                mSelectionListener.onValueSelected(mData.getDataSetByIndex(0).getEntryForIndex(index), 0, new Highlight(index, 0));
            }
        }
        return true;
    }
}
