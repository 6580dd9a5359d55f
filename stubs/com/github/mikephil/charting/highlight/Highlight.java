// Stand-in for MPAndroidChart's Highlight: which x-index of which data set is selected.
package com.github.mikephil.charting.highlight;

public final class Highlight {
    public Highlight(int xIndex, int dataSetIndex) {
    }
}
