package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.Collections;
import java.util.List;

/** Stand-in for the chart library (a renderer, not rebuilt), written from its callers. */
public class LineChart extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;
    private MarkerView marker;
    private OnChartValueSelectedListener listener;
    private Entry selected;
    private float min, max;
    private boolean skip;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /** Shows the data (null for none) and clears the selection. */
    public void setData(LineData data) {
        this.data = data;
        selected = null;
        min = Float.MAX_VALUE;
        max = -Float.MAX_VALUE;
        for (Entry e : entries()) { min = Math.min(min, e.getVal()); max = Math.max(max, e.getVal()); }
        invalidate();
    }

    public void setMarkerView(MarkerView marker) { this.marker = marker; }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) { listener = l; }

    private List<Entry> entries() {
        return data == null ? Collections.<Entry>emptyList() : data.getDataSetByIndex(0).getYVals();
    }

    private float x(Entry e) {
        int n = entries().size();
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        return getPaddingLeft() + (n < 2 ? w / 2 : e.getXIndex() * w / (n - 1));
    }

    private float y(Entry e) {
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        return getHeight() - getPaddingBottom() - (max > min ? (e.getVal() - min) / (max - min) * h : h / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        List<Entry> es = entries();
        if (es.isEmpty()) return;
        paint.setColor(data.getDataSetByIndex(0).getColor());
        // Only the first data set is drawn here, as plain segments, while the library's LineChart
        // also draws axes, grid lines, a legend and circles at the points by default.
        for (int i = 1; i < es.size(); i++)
            canvas.drawLine(x(es.get(i - 1)), y(es.get(i - 1)), x(es.get(i)), y(es.get(i)), paint);
        if (selected == null || marker == null) return;
        int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        marker.measure(spec, spec);
        marker.layout(0, 0, marker.getMeasuredWidth(), marker.getMeasuredHeight());
        canvas.save();
        canvas.translate(x(selected) + marker.getXOffset(), y(selected) + marker.getYOffset());
        marker.draw(canvas);
        canvas.restore();
    }

    /** A touch selects the entry nearest in x; touching the selected entry again clears it. */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int a = ev.getActionMasked();
        // A touch here only selects entries, while the library's chart also drags and zooms by
        // pinch and double tap by default.
        if (a != MotionEvent.ACTION_DOWN && a != MotionEvent.ACTION_MOVE) return true;
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        Entry near = null;
        for (Entry e : entries())
            if (near == null || Math.abs(x(e) - ev.getX()) < Math.abs(x(near) - ev.getX())) near = e;
        if (a == MotionEvent.ACTION_DOWN && (skip = near == null || near == selected) && selected != null) {
            selected = null;
            invalidate();
            if (listener != null) listener.onNothingSelected();
        }
        if (skip || near == selected) return true;
        selected = near;
        Highlight h = new Highlight();
        if (marker != null) marker.refreshContent(near, h);
        if (listener != null) listener.onValueSelected(near, 0, h);
        invalidate();
        return true;
    }
}
