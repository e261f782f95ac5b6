/*
 * Finds a trip's stored point lists by trasa_id and parses the row's JSON into a SeznamBodu.
 */
package cz.ixvovo.android.provider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import cz.ixvovo.android.model.SeznamBodu;

/**
 * The point lists of the downloaded trips, one row a trip.
 */
public final class SeznamBoduMeta {

    static final String TABLE = "body";
    public static final Uri URI = KJPdaProvider.uri(TABLE);

    public static Loader<Cursor> getSeznamById(Context context, int trasaId) {
        return new CursorLoader(context, URI, null, "trasa_id = ?", new String[]{String.valueOf(trasaId)}, null);
    }

    /**
     * The lists of the cursor's first row; null without a row.
     */
    public static SeznamBodu make(Cursor c) {
        // Moves the cursor to its first row, so a caller walking the same cursor loses its
        // position. Further rows for the same trip are ignored.
        return c.moveToFirst()
                ? KJPdaProvider.GSON.fromJson(c.getString(c.getColumnIndexOrThrow("data")), SeznamBodu.class)
                : null;
    }
}
