/*
 * Builds loaders over the costs table and turns its rows into Vydaj objects parsed from the data
 * JSON; the detail variant also seeds tempDate.
 */
package cz.ixvovo.android.provider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import cz.ixvovo.android.model.Vydaj;

/**
 * The costs of the vehicles, the server's record in data.
 */
public final class VydajeMeta {

    static final String TABLE = "vydaje";
    public static final Uri URI = KJPdaProvider.uri(TABLE);

    /**
     * The current vehicle's costs, newest first.
     */
    public static Loader<Cursor> getListLoader(Context context) {
        // The selected vehicle's server ID is read once, when the loader is built, so the loader
        // stays bound to that vehicle.
        return new CursorLoader(context, URI, null, "vozidlo_id = ?",
                new String[]{String.valueOf(VozidloMeta.getVybraneVozidlo().ID)}, "datum DESC");
    }

    public static Loader<Cursor> getDetailLoader(Context context, int vydajId) {
        // Matched by the local _id, not the server ID.
        return new CursorLoader(context, URI, null, "_id = ?", new String[]{String.valueOf(vydajId)}, null);
    }

    public static Vydaj makeLiteVydaj(Cursor c) {
        return KJPdaProvider.GSON.fromJson(c.getString(c.getColumnIndexOrThrow("data")), Vydaj.class);
    }

    public static Vydaj makeDetailVydaj(Cursor c) {
        Vydaj vydaj = makeLiteVydaj(c);
        // tempDate starts at the stored Datum.
        vydaj.tempDate = vydaj.Datum;
        return vydaj;
    }
}
