/*
 * Turns a trip's stored positions into GPSPoloha objects and draws what the map shows from them: a
 * marker bitmap with three text lines and a colour for each point by its speed. No method keeps
 * state between calls.
 */
package cz.ixvovo.android.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.database.Cursor;

import cz.ixvovo.android.model.GPSPoloha;
import cz.ixvovo.android.model.Trasa;
import cz.ixvovo.android.provider.PolohyMeta;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Track data and drawing for the map pages.
 */
public class MapUtils {

    /**
     * The trip's stored positions (its cPolohy cursor), in order.
     */
    public static List<GPSPoloha> getTrackData(Context context, Trasa trasa) {
        List<GPSPoloha> polohy = new ArrayList<>();
        Cursor c = trasa.cPolohy;
        // Moving to -1 first restarts the cursor from its start even if it was read before; the
        // cursor is left open.
        for (c.moveToPosition(-1); c.moveToNext(); ) {
            polohy.add(PolohyMeta.make(c));
        }
        return polohy;
    }

    /**
     * The big marker with the speed, the time and the place written on it.
     */
    public static Bitmap getOLTrackBigMarkerBitmap(int speed, String dateTime, String place, Context context, int drawableRes) {
        // The drawable is stretched to a fixed 240 by 120 bitmap, and the text positions below
        // assume that size.
        Bitmap bitmap = Utils.getBitmapFromDrawable(context.getResources().getDrawable(drawableRes), 240, 120);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(24);
        // Baselines 34, 66 and 98 are 32 pixels apart for 24-pixel text.
        canvas.drawText(String.format(Locale.US, "%d km/h", speed), 12, 34, paint);
        // A date that does not parse leaves this line empty.
        canvas.drawText(Utils.getCorrectTime("dd.MM.yyyy HH:mm", dateTime), 12, 66, paint);
        canvas.drawText(place == null ? "" : place, 12, 98, paint);
        return bitmap;
    }

    /**
     * Colour of a track point: green at 0 over yellow at half of maxSpeed to red at maxSpeed.
     */
    public static int findPointColor(int speed, int maxSpeed) {
        // Example: speed 30 of maxSpeed 100 gives ratio 0.3 and rgb(153, 200, 0); speed 80 gives
        // 0.8 and rgb(255, 80, 0); at 0.5 both branches give rgb(255, 200, 0). A maxSpeed of 0 or
        // less, or a negative speed, gives rgb(0, 200, 0).
        float ratio = maxSpeed <= 0 ? 0 : Math.max(0, Math.min(1, speed / (float) maxSpeed));
        return ratio < 0.5f
                ? Color.rgb(Math.round(510 * ratio), 200, 0)
                : Color.rgb(255, Math.round(200 * 2 * (1 - ratio)), 0);
    }
}
