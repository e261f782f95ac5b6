/*
 * Runs as an AsyncTask: doInBackground chooses a writer by the SaveTaskType given to the
 * constructor, casts params[0] (and params[1] for updateVozidel) to the reply or the selection
 * maps, and writes rows through the ContentResolver; onPostExecute then hands the result and the
 * type to the listener. Writers update rows in place (vehicles), replace one slice by deleting and
 * then bulk-inserting (trips, costs, pick-lists, positions) or insert only missing rows (reports).
 * A JSONException ends the task with false, or null for posledniTrasa, and rows written before it
 * stay.
 */
package cz.ixvovo.android.common;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseBooleanArray;

import cz.ixvovo.android.model.Trasa;
import cz.ixvovo.android.network.NetworkUtils;
import cz.ixvovo.android.provider.HlaseniMeta;
import cz.ixvovo.android.provider.PolohyMeta;
import cz.ixvovo.android.provider.SeznamBoduMeta;
import cz.ixvovo.android.provider.SeznamMeta;
import cz.ixvovo.android.provider.TrasyMeta;
import cz.ixvovo.android.provider.VozidloMeta;
import cz.ixvovo.android.provider.VydajeMeta;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores a reply of the web service in the local store on a background thread and reports to its
 * listener on the UI thread. The result is a Boolean (stored or not), the selected count for
 * updateVozidel, and the last Trasa (or null) for posledniTrasa.
 */
public class SaveTask extends AsyncTask<Object, Void, Object> {

    public interface OnSaveTaskEndListener {
        void onSaveTaskEnd(Object result, SaveTaskType type);
    }

    /**
     * Types that doInBackground does not name go to seznam, so the five pick-list types and any
     * constant added later end up there.
     */
    public enum SaveTaskType {
        vozidla, updateVozidel, seznamRidicu, seznamUceluTrasy, seznamMen, seznamPaliv,
        seznamServisnichUkonu, vydaje, trasy, seznamHlaseni, bodyTrasy, posledniTrasa
    }

    private final ContentResolver cr;
    private final OnSaveTaskEndListener listener;
    private final SaveTaskType type;

    public SaveTask(ContentResolver cr, OnSaveTaskEndListener listener, SaveTaskType type) {
        this.cr = cr;
        this.listener = listener;
        this.type = type;
    }

    @Override
    protected Object doInBackground(Object... params) {
        try {
            switch (type) {
                case updateVozidel:
                    // Both arrays are keyed by the vehicle's database id: the first holds the new
                    // selection, the second the selection before editing.
                    return updateVozidel((SparseBooleanArray) params[0], (SparseBooleanArray) params[1]);
                case posledniTrasa:
                    return posledniTrasa((JSONObject) params[0]);
                case vozidla:
                    // Each case expects its list under a fixed key; a missing key throws
                    // JSONException and ends in the catch below.
                    return vozidla(((JSONObject) params[0]).getJSONArray("Vozidla"));
                case vydaje:
                    // vydaje and trasy share replace, differing only in URI, list key and which
                    // field fills the date column.
                    return replace(VydajeMeta.URI, (JSONObject) params[0], "Vydaje", "datum", "Datum");
                case trasy:
                    return replace(TrasyMeta.URI, (JSONObject) params[0], "Trasy", "prijezd", "Prijezd");
                case seznamHlaseni:
                    return hlaseni(((JSONObject) params[0]).getJSONArray("Hlaseni"));
                case bodyTrasy:
                    return bodyTrasy((JSONObject) params[0]);
                default:
                    return seznam(((JSONObject) params[0]).getJSONArray("Seznam"));
            }
        } catch (JSONException e) {
            Log.e("SaveTask", type + " not saved", e);
            // The posledniTrasa listener gets a Trasa or null, every other type a Boolean.
            return type == SaveTaskType.posledniTrasa ? null : Boolean.FALSE;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        listener.onSaveTaskEnd(result, type);
    }

    /**
     * Turns values into selection arguments, e.g. args(12) gives {"12"}.
     */
    private static String[] args(Object... values) {
        String[] args = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            args[i] = String.valueOf(values[i]);
        }
        return args;
    }

    /**
     * Updates the known vehicles in place (so their row ids, selection and icon stay), adds the
     * new ones with their saved favourite flag and drops those the server no longer sends.
     */
    private Boolean vozidla(JSONArray vozidla) throws JSONException {
        // known grows into "?, ?, ?" with one placeholder per id, for the NOT IN clause below.
        StringBuilder known = new StringBuilder();
        String[] ids = new String[vozidla.length()];
        for (int i = 0; i < vozidla.length(); i++) {
            JSONObject vozidlo = vozidla.getJSONObject(i);
            int id = vozidlo.getInt("ID");
            ContentValues values = new ContentValues();
            values.put("nazev", vozidlo.getString("Nazev"));
            values.put("data", vozidlo.toString());
            // The update comes first and a count of 0 marks a new vehicle; only then are id and
            // the favourite flag added and the row inserted, so existing rows keep their other
            // columns.
            if (cr.update(VozidloMeta.URI, values, "id = ?", args(id)) == 0) {
                values.put("id", id);
                // The flag comes from shared preferences, where
                // SharedSettingsHelper.setFavouriteVehicle stores it under the same key.
                values.put("oblibene", SharedSettingsHelper.INSTANCE.getValueBoolean("favourite_" + id) ? 1 : 0);
                cr.insert(VozidloMeta.URI, values);
            }
            known.append(i == 0 ? "?" : ", ?");
            ids[i] = String.valueOf(id);
        }
        // Deletes every stored vehicle whose id was not in this reply, with the ids bound as
        // arguments.
        cr.delete(VozidloMeta.URI, "id NOT IN (" + known + ")", ids);
        return true;
    }

    /**
     * Writes the selected flags that differ from the original ones; the result is the number of
     * selected vehicles.
     */
    private Integer updateVozidel(SparseBooleanArray selected, SparseBooleanArray original) {
        for (int i = 0; i < selected.size(); i++) {
            // original.get gives false for a missing key, so a vehicle selected now but absent
            // from original is written too; unchanged flags cause no write.
            if (selected.valueAt(i) != original.get(selected.keyAt(i))) {
                VozidloMeta.setSelectedByDatabaseID(cr, selected.keyAt(i), selected.valueAt(i));
            }
        }
        // The count is read back from the store after the writes, not worked out from the arrays.
        return VozidloMeta.getSelectedVehiclesCount(cr);
    }

    /**
     * Replaces one vehicle's trips or costs with the reply's list.
     */
    private Boolean replace(Uri uri, JSONObject reply, String list, String dateColumn, String dateKey) throws JSONException {
        // Every item is stored under the reply's VozidloID, not under any vehicle id inside the
        // item.
        int vozidloId = reply.getInt("VozidloID");
        JSONArray items = reply.getJSONArray(list);
        ContentValues[] rows = new ContentValues[items.length()];
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            rows[i] = new ContentValues();
            rows[i].put("id", item.getInt("ID"));
            rows[i].put("vozidlo_id", vozidloId);
            rows[i].put(dateColumn, item.getString(dateKey));
            // The whole item is kept as JSON in data; only id, vehicle and date get their own
            // columns.
            rows[i].put("data", item.toString());
        }
        // All rows are built before the delete, so a JSONException while reading items leaves the
        // stored rows untouched; rows of other vehicles stay.
        cr.delete(uri, "vozidlo_id = ?", args(vozidloId));
        cr.bulkInsert(uri, rows);
        return true;
    }

    /**
     * Replaces the pick-list of this task's type.
     */
    private Boolean seznam(JSONArray items) throws JSONException {
        SeznamMeta.TypSeznamu typ;
        // seznamServisnichUkonu, and any other type not matched, uses servisniUkon.
        switch (type) {
            case seznamRidicu:
                typ = SeznamMeta.TypSeznamu.ridic;
                break;
            case seznamUceluTrasy:
                typ = SeznamMeta.TypSeznamu.ucelTrasy;
                break;
            case seznamMen:
                typ = SeznamMeta.TypSeznamu.mena;
                break;
            case seznamPaliv:
                typ = SeznamMeta.TypSeznamu.palivo;
                break;
            default:
                typ = SeznamMeta.TypSeznamu.servisniUkon;
                break;
        }
        ContentValues[] rows = new ContentValues[items.length()];
        for (int i = 0; i < items.length(); i++) {
            rows[i] = new ContentValues();
            // ID is read as a string here, unlike the integer ids written by the other methods.
            rows[i].put("id", items.getJSONObject(i).getString("ID"));
            rows[i].put("nazev", items.getJSONObject(i).getString("Hodnota"));
            // The list type is stored as its ordinal, so reordering TypSeznamu would mismatch rows
            // already stored.
            rows[i].put("typ", typ.ordinal());
        }
        // Only rows of this list type are deleted, so the other pick-lists stay.
        cr.delete(SeznamMeta.URI, "typ = ?", args(typ.ordinal()));
        cr.bulkInsert(SeznamMeta.URI, rows);
        return true;
    }

    /**
     * Adds the reports not stored yet, as unread.
     */
    private Boolean hlaseni(JSONArray reports) throws JSONException {
        for (int i = 0; i < reports.length(); i++) {
            JSONObject report = reports.getJSONObject(i);
            // One query per report decides whether its id is stored; stored reports are left as
            // they are, keeping their precteno value.
            Cursor c = cr.query(HlaseniMeta.URI, new String[]{"_id"}, "id = ?", args(report.getInt("ID")), null);
            boolean stored = c.moveToFirst();
            c.close();
            if (!stored) {
                ContentValues values = new ContentValues();
                values.put("id", report.getInt("ID"));
                values.put("typ", report.getInt("typ"));
                values.put("nadpis", report.getString("nadpis"));
                values.put("datum", report.getString("datum"));
                // New reports start with precteno 0, unread.
                values.put("precteno", 0);
                values.put("data", report.toString());
                cr.insert(HlaseniMeta.URI, values);
            }
        }
        return true;
    }

    /**
     * Keeps the trip's point lists and makes its GPS positions the stored ones; false when the
     * reply has no points.
     */
    private Boolean bodyTrasy(JSONObject reply) throws JSONException {
        // Without Polohy nothing is written and false is returned.
        if (!reply.has("Polohy")) {
            return false;
        }
        int trasaId = reply.getInt("TrasaID");
        JSONArray polohy = reply.getJSONArray("Polohy");
        ContentValues[] rows = new ContentValues[polohy.length()];
        for (int i = 0; i < polohy.length(); i++) {
            rows[i] = new ContentValues();
            rows[i].put("data", polohy.getJSONObject(i).toString());
        }
        // Every stored position is deleted, not just this trip's, and the new rows carry no trip
        // id, so the store holds the positions of one trip at a time.
        cr.delete(PolohyMeta.URI, null, null);
        cr.bulkInsert(PolohyMeta.URI, rows);
        ContentValues body = new ContentValues();
        body.put("trasa_id", trasaId);
        body.put("data", reply.toString());
        // The whole reply, its point lists included, is kept as one row per trip and replaced on
        // each load.
        cr.delete(SeznamBoduMeta.URI, "trasa_id = ?", args(trasaId));
        cr.insert(SeznamBoduMeta.URI, body);
        return true;
    }

    /**
     * Stores the vehicle's last trip (and its points when sent) and returns it; null when the
     * vehicle has none.
     */
    private Trasa posledniTrasa(JSONObject reply) throws JSONException {
        // optJSONObject gives null for a missing or non-object Trasa, which ends here without
        // writes.
        JSONObject trasa = reply.optJSONObject("Trasa");
        if (trasa == null) {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put("id", trasa.getInt("ID"));
        values.put("vozidlo_id", trasa.getInt("VozidloID"));
        values.put("prijezd", trasa.getString("Prijezd"));
        values.put("data", trasa.toString());
        // Delete and insert by id keep one row per trip, whether or not it was stored before.
        cr.delete(TrasyMeta.URI, "id = ?", args(trasa.getInt("ID")));
        cr.insert(TrasyMeta.URI, values);
        // The false result for a reply without Polohy is ignored; the trip row is stored either
        // way.
        bodyTrasy(reply);
        // The Trasa is parsed from the same JSON, not read back from the store.
        return NetworkUtils.INSTANCE.parse(trasa, Trasa.class);
    }
}
