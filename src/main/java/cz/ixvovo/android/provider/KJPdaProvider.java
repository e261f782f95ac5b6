/*
 * Maps each Uri's last path segment straight to a table name and runs SQLite reads and writes on
 * it through one SQLiteOpenHelper. Queries register the Uri for change notices, and insert,
 * bulkInsert and delete send them, which is what reloads the CursorLoaders built by the Meta
 * classes. Most tables keep the whole server record as JSON in data, with a few columns copied out
 * for filtering and sorting.
 */
package cz.ixvovo.android.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.google.gson.Gson;

import cz.ixvovo.android.KJPda;

/**
 * The app's local store: one SQLite database, one table per Uri (content://authority/table).
 * The *Meta classes hold each table's columns, loaders and row-to-model code. Stored and removed
 * rows reload the table's loaders; updates of a row's flags (selection, favourite, icon, read)
 * do not, since their callers show the change themselves.
 */
public class KJPdaProvider extends ContentProvider {

    /**
     * Each Meta class's table name; CREATE holds their schemas.
     */
    public static final String[] TABLES = {
            VozidloMeta.TABLE, TrasyMeta.TABLE, VydajeMeta.TABLE, SeznamMeta.TABLE,
            HlaseniMeta.TABLE, SeznamBoduMeta.TABLE, PolohyMeta.TABLE};

    /**
     * Run by the helper's onCreate only when the database is new. _id is the local row id, kept
     * apart from the id column.
     */
    private static final String[] CREATE = {
            "CREATE TABLE vozidla (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, nazev TEXT, "
                    + "oblibene INTEGER DEFAULT 0, vybrane INTEGER DEFAULT 0, ikona BLOB, zarizeni TEXT, data TEXT)",
            "CREATE TABLE trasy (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, vozidlo_id INTEGER, prijezd TEXT, data TEXT)",
            "CREATE TABLE vydaje (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, vozidlo_id INTEGER, datum TEXT, data TEXT)",
            "CREATE TABLE seznam (_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, nazev TEXT, typ INTEGER)",
            "CREATE TABLE hlaseni (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, typ INTEGER, nadpis TEXT, "
                    + "datum TEXT, precteno INTEGER DEFAULT 0, data TEXT)",
            "CREATE TABLE body (_id INTEGER PRIMARY KEY AUTOINCREMENT, trasa_id INTEGER, data TEXT)",
            "CREATE TABLE polohy (_id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT)"};

    /** Turns the JSON kept in the data columns back into models. */
    static final Gson GSON = new Gson();

    private SQLiteOpenHelper helper;

    public static Uri uri(String table) {
        return Uri.parse("content://" + KJPda.getProvideAuthority() + "/" + table);
    }

    @Override
    public boolean onCreate() {
        // Version 1 with an empty onUpgrade, so a schema change here reaches only new installs
        // unless the version and onUpgrade change too. The database file opens on the first read
        // or write, not here.
        helper = new SQLiteOpenHelper(getContext(), "kjpda.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String sql : CREATE) {
                    db.execSQL(sql);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // There is no Uri matching: any last segment is taken as a table name, and SQLite throws
        // for a table that does not exist.
        Cursor c = helper.getReadableDatabase().query(uri.getLastPathSegment(), projection, selection,
                selectionArgs, null, null, sortOrder);
        // Registering the Uri lets a later notifyChange on it reload the loader that owns this
        // cursor.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(uri.getLastPathSegment(), null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        // A failed insert gives -1 as the id, so the returned Uri then ends in /-1.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // All rows go in one transaction with one change notice after it, so loaders reload once
        // per batch instead of once per row.
        db.beginTransaction();
        try {
            for (ContentValues row : values) {
                db.insert(uri.getLastPathSegment(), null, row);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        getContext().getContentResolver().notifyChange(uri, null);
        // Returns the number of values passed in, whether or not each insert wrote a row.
        return values.length;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(uri.getLastPathSegment(), selection, selectionArgs);
        // No notice is sent when nothing was deleted, so clearing an empty table causes no reload.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(uri.getLastPathSegment(), values, selection, selectionArgs);
    }

    @Override
    public void shutdown() {
        helper.close();
    }
}
