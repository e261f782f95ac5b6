/*
 * Builds loaders over the reports table, filtered by a set of report types and sorted by datum
 * descending, with an optional title search. Each report is read back from its JSON data column.
 */
package cz.ixvovo.android.provider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import cz.ixvovo.android.model.Hlaseni;

/**
 * The reports; precteno marks those the user has seen.
 */
public final class HlaseniMeta {

    static final String TABLE = "hlaseni";
    public static final Uri URI = KJPdaProvider.uri(TABLE);
    private static final String ORDER = "datum DESC";

    /**
     * "typ IN (?, ...)" with one placeholder a type; no type matches nothing.
     */
    private static String typeSelection(byte[] typy) {
        // Example: typy {1, 3} gives "typ IN (?, ?)" and args {"1", "3"}.
        StringBuilder in = new StringBuilder("typ IN (");
        for (int i = 0; i < typy.length; i++) {
            in.append(i == 0 ? "?" : ", ?");
        }
        return in.append(")").toString();
    }

    private static String[] args(byte[] typy, String... more) {
        // Type values come first and the extras after them, matching the placeholder order, so
        // fullTextSearch's pattern is the last argument.
        String[] args = new String[typy.length + more.length];
        for (int i = 0; i < typy.length; i++) {
            args[i] = String.valueOf(typy[i]);
        }
        System.arraycopy(more, 0, args, typy.length, more.length);
        return args;
    }

    public static Loader<Cursor> getListLoader(Context context, byte[] typy) {
        return new CursorLoader(context, URI, null, typeSelection(typy), args(typy), ORDER);
    }

    public static Loader<Cursor> fullTextSearch(Context context, String text, byte[] typy) {
        // The text is wrapped in % so it matches anywhere in the title; SQLite's LIKE ignores
        // ASCII case.
        return new CursorLoader(context, URI, null, typeSelection(typy) + " AND nadpis LIKE ?",
                args(typy, "%" + text + "%"), ORDER);
    }

    public static Hlaseni makeHlaseni(Cursor c) {
        return KJPdaProvider.GSON.fromJson(c.getString(c.getColumnIndexOrThrow("data")), Hlaseni.class);
    }
}
