package com.github.mikephil.charting.data;

import java.util.List;

/** Stand-in for the chart library (a renderer, not rebuilt), written from its callers. */
public class LineDataSet {
    final List<Entry> yVals;
    /**
     * Lines default to black here, while the library's data sets default to a light blue.
     */
    int color = 0xFF000000, fillColor;

    public LineDataSet(List<Entry> yVals, String label) { this.yVals = yVals; }

    public List<Entry> getYVals() { return yVals; }

    public void setColor(int color) { this.color = color; }

    public int getColor() { return color; }

    public void setFillColor(int fillColor) { this.fillColor = fillColor; }
}
