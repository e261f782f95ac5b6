package com.github.mikephil.charting.highlight;

/** Stand-in for the chart library (a renderer, not rebuilt), written from its callers. */
public class Highlight {
}
