package com.github.mikephil.charting.data;

/** Stand-in for the chart library (a renderer, not rebuilt), written from its callers. */
public class LineData {
    private final LineDataSet set;

    public LineData(LineDataSet set) { this.set = set; }

    public LineDataSet getDataSetByIndex(int index) { return index == 0 ? set : null; }
}
