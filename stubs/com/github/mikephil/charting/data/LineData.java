// Stand-in for MPAndroidChart's LineData (v2 API): x labels and the data sets over them.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineData {
    private final List<ILineDataSet> mDataSets;

    public LineData(List<String> xVals, List<ILineDataSet> dataSets) {
        mDataSets = dataSets;
    }

    public int getDataSetCount() {
        return mDataSets.size();
    }

    public ILineDataSet getDataSetByIndex(int index) {
        return mDataSets.get(index);
    }

    // Styling only; the stand-in draws nothing, so it is not kept.
    public void setValueTextColor(int color) {
    }

    public void setValueTextSize(float size) {
    }
}
