/*
 * Draws one line chart series and fills two summary labels. Speed and height read the polohy list;
 * RPM and tank read Hodnota from the body list. Each value becomes a point at its index, and the
 * same pass tracks the maximum, minimum and sum that the labels are built from.
 */
package cz.ixvovo.android.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import cz.ixvovo.android.model.Bod;
import cz.ixvovo.android.model.GPSPoloha;

import java.util.ArrayList;
import java.util.List;

/** Chart of a track's speed or height (GPSPoloha list polohy), or RPM or tank litres (Bod list body). */
public class LineChartGraph extends LineChart {

    public enum TypeGraph {
        RYCHLOST,
        VYSKA,
        OTACKY,
        STAV_NADRZE
    }

    public LineChartGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * maxView gets the maximum, avgOrMinView the average (RPM) or minimum (height, tank); the
     * speed's average stays the trip's own, which the caller has written there.
     */
    public void setOwnData(List polohy, TypeGraph type, List<Bod> body, TextView maxView,
            TextView avgOrMinView, String lineColor, String fillColor) {
        boolean gps = type == TypeGraph.RYCHLOST || type == TypeGraph.VYSKA;
        // Raw list: elements are cast one by one below, so a list of the wrong class fails with
        // ClassCastException.
        List<?> src = gps ? polohy : body;
        List<Entry> entries = new ArrayList<>();
        // These start values make the first sample both the maximum and the minimum.
        double max = -Double.MAX_VALUE, min = Double.MAX_VALUE, sum = 0;
        // A null source list is treated like an empty one.
        for (int i = 0; src != null && i < src.size(); i++) {
            double v;
            if (gps) {
                GPSPoloha p = (GPSPoloha) src.get(i);
                v = type == TypeGraph.RYCHLOST ? p.Rychlost : p.Vyska;
            } else {
                v = ((Bod) src.get(i)).Hodnota;
            }
            // x is the sample's index, so points are evenly spaced whatever their timing.
            entries.add(new Entry((float) v, i));
            max = Math.max(max, v);
            min = Math.min(min, v);
            sum += v;
        }
        LineDataSet set = new LineDataSet(entries, type.name());
        // parseColor throws IllegalArgumentException for a colour string it cannot read.
        set.setColor(Color.parseColor(lineColor));
        set.setFillColor(Color.parseColor(fillColor));
        setData(new LineData(set));
        // With no samples both labels are set to empty text.
        String maxText = "", other = "";
        if (!entries.isEmpty()) {
            double avg = sum / entries.size();
            switch (type) {
                case RYCHLOST:
                    // The cast truncates: 59.9 shows as 59 km/h.
                    maxText = String.format("%d km/h", (int) max);
                    // null leaves the average label untouched.
                    other = null;
                    break;
                case VYSKA:
                    // Example: heights 200, 250 and 230 give 250 m as the maximum and 200 m as the
                    // minimum.
                    maxText = String.format("%d m", (int) max);
                    other = String.format("%d m", (int) min);
                    break;
                case OTACKY:
                    // %.0f rounds; String.format uses the default locale, so the tank's %.1f may
                    // print a decimal comma.
                    maxText = String.format("%.0f rpm", max);
                    other = String.format("%.0f rpm", avg);
                    break;
                default:
                    maxText = String.format("%.1f l", max);
                    other = String.format("%.1f l", min);
                    break;
            }
        }
        if (maxView != null) {
            maxView.setText(maxText);
        }
        if (avgOrMinView != null && other != null) {
            avgOrMinView.setText(other);
        }
    }
}
