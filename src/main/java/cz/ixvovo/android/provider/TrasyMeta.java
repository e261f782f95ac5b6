/*
 * Loads a vehicle's trips, or one trip by server id, and parses a row's JSON data into a Trasa.
 */
package cz.ixvovo.android.provider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import cz.ixvovo.android.model.Trasa;

/**
 * The trips of the vehicles, the server's record in data.
 */
public final class TrasyMeta {

    static final String TABLE = "trasy";
    public static final Uri URI = KJPdaProvider.uri(TABLE);

    /**
     * The trips of the vehicle that is current when the query runs, newest arrival first.
     */
    public static Loader<Cursor> getListLoader(Context context) {
        return new CursorLoader(context, URI, null, "vozidlo_id = ?", null, "prijezd DESC") {
            @Override
            public Cursor loadInBackground() {
                // The argument is set on every load, so a reload after the selected vehicle
                // changes shows the new vehicle's trips without needing a new loader.
                setSelectionArgs(new String[]{String.valueOf(VozidloMeta.getVybraneVozidlo().ID)});
                return super.loadInBackground();
            }
        };
    }

    public static Loader<Cursor> getTrasaLoader(int trasaId, Context context) {
        // Matches the server id column, not the local _id.
        return new CursorLoader(context, URI, null, "id = ?", new String[]{String.valueOf(trasaId)}, null);
    }

    public static Trasa makeLiteTrasa(Cursor c) {
        return makeTrasa(c);
    }

    public static Trasa makeTrasa(Cursor c) {
        // cPolohy is transient, so a parsed trip has it null until a caller sets it.
        return KJPdaProvider.GSON.fromJson(c.getString(c.getColumnIndexOrThrow("data")), Trasa.class);
    }
}
