/*
 * Static helpers for the session id kept in default preferences, emptying the local store,
 * converting the web service's date format to display formats, and building vehicle icons and
 * bitmaps from drawables or image bytes. Every date formatter parses through getDate, so bad input
 * ends as null or an empty string instead of an exception. setActionBarVehicleIcon composes the
 * icon from the vehicle's image bytes or, lacking them, shows the default icon and sends an ikona
 * request whose listener supplies the image.
 */
package cz.ixvovo.android.common;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.ImageView;

import cz.ixvovo.android.R;
import cz.ixvovo.android.model.Vozidlo;
import cz.ixvovo.android.network.KJPDARequest;
import cz.ixvovo.android.network.NetworkUtils;
import cz.ixvovo.android.provider.KJPdaProvider;
import cz.ixvovo.android.provider.VozidloMeta;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Session, store, date and drawing helpers.
 */
public class Utils {

    /** Date format of the web service. */
    private static final String SERVER_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    public static void saveSessionId(String id, Context context) {
        // apply updates the in-memory preferences at once, so getSessionId right after sees the
        // new id before it reaches disk.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("session_id", id).apply();
    }

    public static String getSessionId(Context context) {
        // Gives the empty string when no session id was saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("session_id", "");
    }

    /**
     * Empties every table of the local store.
     */
    public static void wipeDB(Context context) {
        ContentResolver cr = context.getContentResolver();
        // Each table is emptied through its own URI; the tables themselves remain.
        for (String table : KJPdaProvider.TABLES) {
            cr.delete(KJPdaProvider.uri(table), null, null);
        }
        VozidloMeta.forgetVybraneVozidlo();
    }

    /**
     * A server date parsed, or null when it does not parse.
     */
    public static Date getDate(String serverDate) {
        try {
            // A new SimpleDateFormat on each call avoids sharing one between threads, as the class
            // is not thread-safe; parse reads from the start of the text and ignores anything
            // after a match, and a null input gives null without parsing.
            return serverDate == null ? null : new SimpleDateFormat(SERVER_FORMAT, Locale.US).parse(serverDate);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * A server date in the given format; empty when it does not parse.
     */
    public static String getCorrectTime(String format, String serverDate) {
        Date date = getDate(serverDate);
        // A date that does not parse gives an empty string rather than an exception.
        return date == null ? "" : getTimeForServer(format, date);
    }

    public static String getTimeForServer(String format, Date date) {
        // Formats in the device's default time zone, the zone getDate parses in, so a parse and
        // format round trip keeps the clock time.
        return new SimpleDateFormat(format, Locale.US).format(date);
    }

    /**
     * Shows the vehicle icon (a layer-list whose layer 3 is the vehicle's own image). Without the
     * image yet, the ikona request is sent to the listener, which puts the image in layer 3.
     */
    public static void setActionBarVehicleIcon(Context context, ImageView view, Vozidlo vozidlo,
                                               KJPDARequest.KJPDAListener listener) {
        // The cast requires vehicle_icon to be a layer-list.
        LayerDrawable icon = (LayerDrawable) context.getResources().getDrawable(R.drawable.vehicle_icon);
        if (vozidlo.IkonaData != null) {
            // Every layer is copied and then layer 3 is swapped, so the layer-list needs at least
            // four layers.
            Drawable[] layers = new Drawable[icon.getNumberOfLayers()];
            for (int i = 0; i < layers.length; i++) {
                layers[i] = icon.getDrawable(i);
            }
            // The image is scaled to the whole icon's intrinsic width and height.
            layers[3] = getIcon(context, vozidlo.IkonaData, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
            icon = new LayerDrawable(layers);
        } else {
            try {
                JSONObject body = new JSONObject();
                body.put("vozidlo_id", vozidlo.ID);
                // The request body holds only vozidlo_id; until the reply arrives the default icon
                // is shown.
                NetworkUtils.INSTANCE.makeRequest(body, listener, KJPDARequest.KJPDARequestType.ikona);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        view.setImageDrawable(icon);
    }

    public static Drawable getIcon(Context context, byte[] data, int width, int height) {
        // Decodes the whole array, then scales with filtering to exactly width by height, without
        // keeping the aspect ratio.
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        return new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(bitmap, width, height, true));
    }

    public static void evaluateJavascript(WebView webView, String script) {
        // The null callback discards the script's result; like every WebView call it must run on
        // the UI thread.
        webView.evaluateJavascript(script, null);
    }

    public static Bitmap getBitmapFromDrawable(Drawable drawable, int width, int height) {
        // ARGB_8888 keeps the drawable's transparency; setBounds stretches it to the requested
        // size and also changes the drawable's own bounds.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }
}
