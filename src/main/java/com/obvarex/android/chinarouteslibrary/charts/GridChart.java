package com.obvarex.android.chinarouteslibrary.charts;

import android.content.Context;
import android.view.View;

/**
 * The chart view that ITouchEventNotify and ITouchEventResponse pass around. The app draws its
 * charts with another library, so nothing here yet.
 */
public class GridChart extends View {

    public GridChart(Context context) {
        super(context);
    }
}
