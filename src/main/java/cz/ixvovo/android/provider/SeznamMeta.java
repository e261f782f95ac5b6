/*
 * Loads pick-list items of one type, sorted by name ignoring case and optionally filtered by a
 * name fragment, and turns a row into a Seznam.
 */
package cz.ixvovo.android.provider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import cz.ixvovo.android.model.Seznam;

/**
 * The pick-list items of every type, kept apart by typ.
 */
public final class SeznamMeta {

    /**
     * Stored by ordinal in the typ column, so the order must not change; ridic, for example, is
     * stored as 3.
     */
    public enum TypSeznamu {
        mena,
        palivo,
        servisniUkon,
        ridic,
        ucelTrasy
    }

    static final String TABLE = "seznam";
    public static final Uri URI = KJPdaProvider.uri(TABLE);
    private static final String ORDER = "nazev COLLATE NOCASE";

    public static Loader<Cursor> getListLoader(Context context, TypSeznamu typ) {
        return new CursorLoader(context, URI, null, "typ = ?", new String[]{String.valueOf(typ.ordinal())}, ORDER);
    }

    public static Loader<Cursor> fullTextSearch(Context context, String text, TypSeznamu typ) {
        // The fragment is wrapped in % so it matches anywhere in the name, and LIKE ignores ASCII
        // case.
        return new CursorLoader(context, URI, null, "typ = ? AND nazev LIKE ?",
                new String[]{String.valueOf(typ.ordinal()), "%" + text + "%"}, ORDER);
    }

    public static Seznam make(Cursor c) {
        Seznam seznam = new Seznam();
        seznam.ID = c.getString(c.getColumnIndexOrThrow("id"));
        seznam.Hodnota = c.getString(c.getColumnIndexOrThrow("nazev"));
        // A typ outside 0..4 throws ArrayIndexOutOfBoundsException.
        seznam.typ = TypSeznamu.values()[c.getInt(c.getColumnIndexOrThrow("typ"))];
        return seznam;
    }
}
