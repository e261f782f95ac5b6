/*
 * Loads all stored positions sorted by _id, which is their insertion order, and reads each back
 * from its JSON data column.
 */
package cz.ixvovo.android.provider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import cz.ixvovo.android.model.GPSPoloha;

/**
 * The GPS positions of the last downloaded trip, in order.
 */
public final class PolohyMeta {

    static final String TABLE = "polohy";
    public static final Uri URI = KJPdaProvider.uri(TABLE);

    public static Loader<Cursor> getAll(Context context) {
        return new CursorLoader(context, URI, null, null, null, "_id");
    }

    public static GPSPoloha make(Cursor c) {
        return KJPdaProvider.GSON.fromJson(c.getString(c.getColumnIndexOrThrow("data")), GPSPoloha.class);
    }
}
