/*
 * Tests the content-provider store with no screens involved. SaveTask writes server replies,
 * fetched from StubServer by Replies.request, into the provider's tables. The Meta helpers'
 * CursorLoaders read them back by calling loadInBackground on the test thread. The @Before method
 * logs in and stores the vehicle list, and the tests depend on vehicle IDs 101 to 103 from it.
 * save blocks until the task reports, so each step sees the writes of the one before.
 */
package cz.ixvovo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.SparseBooleanArray;

import cz.ixvovo.android.common.SaveTask;
import cz.ixvovo.android.common.SaveTask.SaveTaskType;
import cz.ixvovo.android.common.Utils;
import cz.ixvovo.android.model.SeznamBodu;
import cz.ixvovo.android.model.Trasa;
import cz.ixvovo.android.model.Vozidlo;
import cz.ixvovo.android.network.KJPDARequest.KJPDARequestType;
import cz.ixvovo.android.provider.HlaseniMeta;
import cz.ixvovo.android.provider.KJPdaProvider;
import cz.ixvovo.android.provider.PolohyMeta;
import cz.ixvovo.android.provider.SeznamBoduMeta;
import cz.ixvovo.android.provider.SeznamMeta;
import cz.ixvovo.android.provider.TrasyMeta;
import cz.ixvovo.android.provider.VozidloMeta;
import cz.ixvovo.android.provider.VydajeMeta;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    @Rule
    public final StubServerRule stub = new StubServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = context.getContentResolver();

    /**
     * The inputs go to execute unchanged, and await blocks until SaveTask has replied. The type of
     * saved depends on the task: true for vozidla and bodyTrasy, the count 2 for updateVozidel, a
     * Trasa for posledniTrasa.
     */
    private Object save(SaveTaskType type, Object... input) {
        Replies replies = new Replies();
        new SaveTask(cr, replies, type).execute(input);
        return replies.await().saved;
    }

    private static List<String> column(Loader<Cursor> loader, String column) {
        // Runs the loader's query synchronously on the calling thread, without a LoaderManager;
        // the cursor is closed once read.
        Cursor c = ((CursorLoader) loader).loadInBackground();
        List<String> values = new ArrayList<>();
        while (c.moveToNext()) {
            // getColumnIndexOrThrow throws IllegalArgumentException for a column the query lacks,
            // so a wrong column name fails the test.
            values.add(c.getString(c.getColumnIndexOrThrow(column)));
        }
        c.close();
        return values;
    }

    @Before
    public void loginAndStoreVehicles() throws Exception {
        // The login reply is not checked; the call is made before the vehicle list is requested.
        Replies.request(KJPDARequestType.login, "jmeno", "demo", "heslo", "Demo1234");
        assertEquals(true, save(SaveTaskType.vozidla, Replies.request(KJPDARequestType.seznamVozidel)));
    }

    @Test
    public void vehiclesAreListedFavouritesFirstThenByNameAndSearched() {
        // With 103 made a favourite, "Transit" leads and the rest follow in name order.
        VozidloMeta.setFavourite(cr, 103, true);
        assertEquals(List.of("Transit", "Berlingo", "Multicar", "Octavia", "Phone Novak"),
                column(VozidloMeta.getLoader(context), "nazev"));
        // The search matches "tav" inside a name, not only at its start, and finds only one
        // vehicle.
        assertEquals(List.of("Octavia"), column(VozidloMeta.fullTextSearch(context, "tav"), "nazev"));
    }

    @Test
    public void theDefaultVehicleBecomesTheCurrentOne() {
        // An unknown ID returns false and leaves no current vehicle, because the rule cleared any
        // earlier choice.
        assertFalse(VozidloMeta.setVychozi(cr, 999));
        assertNull(VozidloMeta.getVybraneVozidlo());
        assertTrue(VozidloMeta.setVychozi(cr, 103));
        assertEquals(103, VozidloMeta.getVybraneVozidlo().ID);
        Vozidlo current = VozidloMeta.getVybraneVozidlo();
        // Reading the current vehicle twice gives the same instance. Setting another default
        // replaces it, as assertNotSame checks, and leaves exactly one vehicle selected.
        assertSame(current, VozidloMeta.getVybraneVozidlo());

        VozidloMeta.setVychozi(cr, 101);
        assertNotSame(current, VozidloMeta.getVybraneVozidlo());
        assertEquals(101, VozidloMeta.getVybraneVozidlo().ID);
        assertEquals(1, VozidloMeta.getSelectedVehiclesCount(cr));
    }

    @Test
    public void updateVozidelWritesTheChangedSelection() {
        // The original is cloned so it can be passed unchanged as the state before the update.
        // Switching on the keys at indices 0 and 2 and expecting 2 means both started off.
        SparseBooleanArray original = VozidloMeta.getIdsSelection(cr);
        SparseBooleanArray selected = original.clone();
        selected.put(selected.keyAt(0), true);
        selected.put(selected.keyAt(2), true);
        assertEquals(2, save(SaveTaskType.updateVozidel, selected, original));
        assertEquals(selected.toString(), VozidloMeta.getIdsSelection(cr).toString());
    }

    @Test
    public void tripsAndCostsOfTheCurrentVehicleAreListedByDate() throws Exception {
        // Trips of 101 and 102 are both stored, but the list loader shows only the current
        // vehicle's five. Their "prijezd" values, compared as strings, must be in descending
        // order.
        VozidloMeta.setVychozi(cr, 101);
        save(SaveTaskType.trasy, Replies.request(KJPDARequestType.trasy, "vozidlo_id", 101));
        save(SaveTaskType.trasy, Replies.request(KJPDARequestType.trasy, "vozidlo_id", 102));
        save(SaveTaskType.vydaje, Replies.request(KJPDARequestType.vydaje, "vozidlo_id", 101));

        List<String> arrivals = column(TrasyMeta.getListLoader(context), "prijezd");
        assertEquals(5, arrivals.size());
        List<String> sorted = new ArrayList<>(arrivals);
        sorted.sort(java.util.Collections.reverseOrder());
        assertEquals(sorted, arrivals);
        // Only vehicle 101's costs were stored, four of them.
        assertEquals(4, column(VydajeMeta.getListLoader(context), "datum").size());
    }

    @Test
    public void eachPickListIsKeptApart() throws Exception {
        // The currency list is saved twice yet gives two rows, so a second save does not add
        // duplicates. The fuel list, never saved, stays empty.
        save(SaveTaskType.seznamRidicu, Replies.request(KJPDARequestType.seznamRidicu));
        save(SaveTaskType.seznamMen, Replies.request(KJPDARequestType.seznamMen));
        save(SaveTaskType.seznamMen, Replies.request(KJPDARequestType.seznamMen));

        assertEquals(13, column(SeznamMeta.getListLoader(context, SeznamMeta.TypSeznamu.ridic), "nazev").size());
        assertEquals(2, column(SeznamMeta.getListLoader(context, SeznamMeta.TypSeznamu.mena), "nazev").size());
        assertEquals(0, column(SeznamMeta.getListLoader(context, SeznamMeta.TypSeznamu.palivo), "nazev").size());
    }

    @Test
    public void reportsAreFilteredByType() throws Exception {
        save(SaveTaskType.seznamHlaseni, Replies.request(KJPDARequestType.hlaseniNacist));
        // The byte array names the wanted types: every row's typ must be 1 or 5. An empty array
        // yields no rows rather than all of them.
        Cursor c = ((CursorLoader) HlaseniMeta.getListLoader(context, new byte[]{1, 5})).loadInBackground();
        assertTrue(c.getCount() > 0);
        while (c.moveToNext()) {
            int typ = HlaseniMeta.makeHlaseni(c).typ;
            assertTrue(typ == 1 || typ == 5);
        }
        c.close();
        assertEquals(0, column(HlaseniMeta.getListLoader(context, new byte[0]), "nadpis").size());
    }

    @Test
    public void aTripsPointsAndPositionsAreStored() throws Exception {
        // Trip 1004's reply is stored as a point list and as separate positions. The counts must
        // match the reply's arrays, and the last stored position's WGSSirka must equal the reply's
        // exactly, with a delta of 0.
        JSONObject body = Replies.request(KJPDARequestType.bodyTrasy, "trasa_id", 1004);
        assertEquals(true, save(SaveTaskType.bodyTrasy, body));

        Cursor c = ((CursorLoader) SeznamBoduMeta.getSeznamById(context, 1004)).loadInBackground();
        SeznamBodu seznam = SeznamBoduMeta.make(c);
        c.close();
        assertEquals(body.getJSONArray("Otacky").length(), seznam.Otacky.size());
        Cursor polohy = ((CursorLoader) PolohyMeta.getAll(context)).loadInBackground();
        assertEquals(body.getJSONArray("Polohy").length(), polohy.getCount());
        polohy.moveToLast();
        assertEquals(body.getJSONArray("Polohy").getJSONObject(polohy.getCount() - 1).getDouble("WGSSirka"),
                PolohyMeta.make(polohy).WGSSirka, 0);
        polohy.close();

        // A reply holding only a Status of 4 saves nothing, and the task reports false.
        assertEquals(false, save(SaveTaskType.bodyTrasy, new JSONObject("{\"Status\":4}")));
    }

    @Test
    public void theLastTripIsStoredAndReturned() throws Exception {
        // The "body" false argument goes into the request; the stored trip is returned and can be
        // read back by its ID 1005.
        Trasa trasa = (Trasa) save(SaveTaskType.posledniTrasa,
                Replies.request(KJPDARequestType.posledniTrasa, "vozidlo_id", 101, "body", false));
        assertEquals(1005, trasa.ID);
        assertEquals(1, column(TrasyMeta.getTrasaLoader(1005, context), "id").size());
    }

    @Test
    public void wipeDbLeavesTheStoreEmpty() throws Exception {
        // Something is stored first so the wipe has rows to remove. Then every table in
        // KJPdaProvider.TABLES is queried through its URI and must be empty.
        save(SaveTaskType.seznamHlaseni, Replies.request(KJPDARequestType.hlaseniNacist));
        Utils.wipeDB(context);
        for (String table : KJPdaProvider.TABLES) {
            Cursor c = cr.query(KJPdaProvider.uri(table), null, null, null, null);
            assertEquals(table, 0, c.getCount());
            c.close();
        }
    }
}
