/*
 * Builds the display text of vehicle rows, tiles and trip rows, using spans on a SpannableString
 * to size or style parts of it. The value spans cover only value.length() characters, so the space
 * and unit after the value keep the default style.
 */
package cz.ixvovo.android.common;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import java.util.Locale;

/**
 * Texts of list rows and tiles.
 */
public class TextFormatter {

    public static String formatCarItemText(Context context, String spz, String nazev) {
        // A null or empty spz leaves nazev alone; otherwise e.g. nazev "Van" with spz "AB12" gives
        // "Van (AB12)".
        return spz == null || spz.isEmpty() ? nazev : nazev + " (" + spz + ")";
    }

    /**
     * The value large and bold, the unit after it at the normal size.
     */
    public static CharSequence formatTileText(Context context, String value, String unit) {
        SpannableString text = new SpannableString(value + " " + unit);
        // Example: value "125" and unit "km" make "125 km" with characters 0 to 3 bold at 1.6
        // times size; SPAN_EXCLUSIVE_EXCLUSIVE keeps the spans from growing over text inserted at
        // their ends.
        text.setSpan(new RelativeSizeSpan(1.6f), 0, value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new StyleSpan(Typeface.BOLD), 0, value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    /**
     * "time  place"; italic while the trip has not ended.
     */
    public static CharSequence formatTrackItemText(boolean ukoncena, String time, String place) {
        SpannableString text = new SpannableString(time + "  " + place);
        if (!ukoncena) {
            // The italic span covers the whole text, time and place alike.
            text.setSpan(new StyleSpan(Typeface.ITALIC), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }

    /**
     * The value bold, the unit after it.
     */
    public static CharSequence formatTrackDetailText(Context context, String value, String unit) {
        SpannableString text = new SpannableString(value + " " + unit);
        text.setSpan(new StyleSpan(Typeface.BOLD), 0, value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    /**
     * Two digits at least, e.g. 1 gives "01".
     */
    public static String formatValue(int value) {
        // Locale.US keeps ASCII digits on any device locale; values of three or more digits stay
        // whole, e.g. 123 gives "123".
        return String.format(Locale.US, "%02d", value);
    }
}
