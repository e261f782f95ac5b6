/*
 * Stores and reads vehicles through the content provider at URI, each row holding the server's
 * JSON in data beside local columns. Loaders and makeLiteVehicle turn rows into Vozidlo objects,
 * and the setters update one column for the rows matched by the server id or the local _id. The
 * selected vehicle is cached in a static field, so every method that changes vybrane calls
 * forgetVybraneVozidlo afterwards, and the next getVybraneVozidlo reads it from the table again.
 */
package cz.ixvovo.android.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import cz.ixvovo.android.KJPda;
import cz.ixvovo.android.model.ExterniZarizeni;
import cz.ixvovo.android.model.Pozice;
import cz.ixvovo.android.model.Vozidlo;

/**
 * The vehicles table: the server's record in data, plus the local favourite and selection flags,
 * the icon and the external units. The selected vehicle is the current one.
 */
public final class VozidloMeta {

    static final String TABLE = "vozidla";
    public static final Uri URI = KJPdaProvider.uri(TABLE);
    /** Favourites first, then by name. */
    private static final String ORDER = "oblibene DESC, nazev COLLATE NOCASE";

    /**
     * Cache for getVybraneVozidlo; null means either not loaded yet or no vehicle selected, so a
     * missing selection is queried again on every call.
     */
    private static Vozidlo vybraneVozidlo;

    private static String[] args(long id) {
        return new String[]{String.valueOf(id)};
    }

    /**
     * Flags are written as 1 or 0; the readers in this class test for greater than 0.
     */
    private static ContentValues values(String column, boolean value) {
        ContentValues values = new ContentValues();
        values.put(column, value ? 1 : 0);
        return values;
    }

    public static Loader<Cursor> getLoader(Context context) {
        return new CursorLoader(context, URI, null, null, null, ORDER);
    }

    public static Loader<Cursor> fullTextSearch(Context context, String text) {
        // The text is wrapped in % so it matches anywhere in the name; it goes in as a bound
        // argument, and SQLite's LIKE ignores ASCII case.
        return new CursorLoader(context, URI, null, "nazev LIKE ?", new String[]{"%" + text + "%"}, ORDER);
    }

    public static Vozidlo makeLiteVehicle(Cursor c) {
        // Fields come from the data JSON first; the local columns below then overwrite the
        // matching fields, so they win over whatever the JSON held.
        Vozidlo vozidlo = KJPdaProvider.GSON.fromJson(c.getString(c.getColumnIndexOrThrow("data")), Vozidlo.class);
        vozidlo._ID = c.getInt(c.getColumnIndexOrThrow("_id"));
        vozidlo.oblibene = c.getInt(c.getColumnIndexOrThrow("oblibene")) > 0;
        vozidlo.IkonaData = c.getBlob(c.getColumnIndexOrThrow("ikona"));
        String zarizeni = c.getString(c.getColumnIndexOrThrow("zarizeni"));
        // A null zarizeni column, as updateExternalState writes for a null array, leaves the field
        // as parsed from data.
        if (zarizeni != null) {
            vozidlo.zarizeni = KJPdaProvider.GSON.fromJson(zarizeni, ExterniZarizeni[].class);
        }
        return vozidlo;
    }

    /**
     * The current vehicle: the same object on every call until the selection changes; null when
     * none is selected.
     */
    public static synchronized Vozidlo getVybraneVozidlo() {
        if (vybraneVozidlo == null) {
            // When several rows are selected, the first in ORDER wins: a selected favourite before
            // a selected non-favourite, then by name.
            Cursor c = KJPda.getResolver().query(URI, null, "vybrane = 1", null, ORDER);
            if (c.moveToFirst()) {
                vybraneVozidlo = makeLiteVehicle(c);
            }
            // Only the first row is read; the cursor is closed whether or not a row was found.
            c.close();
        }
        return vybraneVozidlo;
    }

    public static synchronized void forgetVybraneVozidlo() {
        vybraneVozidlo = null;
    }

    public static SparseBooleanArray getIdsSelection(ContentResolver cr) {
        SparseBooleanArray selection = new SparseBooleanArray();
        Cursor c = cr.query(URI, new String[]{"_id", "vybrane"}, null, null, null);
        while (c.moveToNext()) {
            // Keyed by the local _id, unlike getIdsMap, which uses the server id.
            selection.put(c.getInt(0), c.getInt(1) > 0);
        }
        c.close();
        return selection;
    }

    /**
     * Every vehicle's ID with a null position (not loaded yet).
     */
    public static SparseArray<Pozice> getIdsMap(ContentResolver cr) {
        SparseArray<Pozice> ids = new SparseArray<>();
        Cursor c = cr.query(URI, new String[]{"id"}, null, null, ORDER);
        while (c.moveToNext()) {
            // SparseArray keeps its keys sorted, so the result is in id order whatever ORDER the
            // query used.
            ids.put(c.getInt(0), null);
        }
        c.close();
        return ids;
    }

    public static void setSelectedByDatabaseID(ContentResolver cr, long databaseId, boolean selected) {
        // Matches the local _id; unlike setVychozi it leaves other rows selected, so several
        // vehicles can be selected at once.
        cr.update(URI, values("vybrane", selected), "_id = ?", args(databaseId));
        forgetVybraneVozidlo();
    }

    public static void setSelected(ContentResolver cr, int vozidloId, boolean selected) {
        // Same as setSelectedByDatabaseID, but matched by the server id.
        cr.update(URI, values("vybrane", selected), "id = ?", args(vozidloId));
        forgetVybraneVozidlo();
    }

    public static int getSelectedVehiclesCount(ContentResolver cr) {
        Cursor c = cr.query(URI, new String[]{"_id"}, "vybrane = 1", null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    /**
     * Makes the vehicle the only selected one; false when no vehicle has that ID.
     */
    public static boolean setVychozi(ContentResolver cr, int vozidloId) {
        // Selecting the target first means an unknown ID returns before anything is cleared, so
        // the old selection stays intact.
        if (cr.update(URI, values("vybrane", true), "id = ?", args(vozidloId)) == 0) {
            return false;
        }
        // Then every other row is cleared, leaving only rows with this id selected.
        cr.update(URI, values("vybrane", false), "id <> ?", args(vozidloId));
        forgetVybraneVozidlo();
        return true;
    }

    /**
     * The ID of the first vehicle in list order, 0 when there is none.
     */
    public static int getFirstId(ContentResolver cr) {
        Cursor c = cr.query(URI, new String[]{"id"}, null, null, ORDER);
        int id = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        return id;
    }

    public static void setIkonaData(ContentResolver cr, int vozidloId, byte[] data) {
        ContentValues values = new ContentValues();
        values.put("ikona", data);
        // Stored as a blob that makeLiteVehicle reads back into IkonaData.
        cr.update(URI, values, "id = ?", args(vozidloId));
    }

    public static void setFavourite(ContentResolver cr, int vozidloId, boolean favourite) {
        cr.update(URI, values("oblibene", favourite), "id = ?", args(vozidloId));
    }

    public static void updateExternalState(ContentResolver cr, int vozidloId, ExterniZarizeni[] zarizeni) {
        ContentValues values = new ContentValues();
        // Serialised with the same Gson that makeLiteVehicle parses it with; a null array clears
        // the column.
        values.put("zarizeni", zarizeni == null ? null : KJPdaProvider.GSON.toJson(zarizeni));
        cr.update(URI, values, "id = ?", args(vozidloId));
    }
}
