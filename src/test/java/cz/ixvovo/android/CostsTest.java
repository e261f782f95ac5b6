/*
 * Robolectric tests of the costs tab against the server held by StubServerRule. Each test opens
 * the main screen on tab 3 and waits for eight listed rows; the helpers open a new cost, edit its
 * rows through the edit screen and read rows back as text. As the assertions show, row 10 holds
 * the base amount, 11 the total and 12 the VAT. The tests check how these follow from one another,
 * that saving reaches the service, and what the list does when the service is away.
 */
package cz.ixvovo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.widget.CursorAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import cz.ixvovo.android.network.KJPDARequest.KJPDARequestType;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CostsTest {

    @Rule
    public final StubServerRule stub = new StubServerRule();

    private ActivityTabHost main;
    private ListView costs;

    @Before
    public void openTheCosts() {
        main = Screens.mainScreen().get();
        // Tab 3 is the costs tab; idling the looper lets the tab switch and its fragment run
        // before the list is looked up.
        main.tabhost.setCurrentTab(3);
        shadowOf(Looper.getMainLooper()).idle();
        costs = main.findViewById(android.R.id.list);
        // The rows arrive asynchronously, so the test waits until all eight are there.
        StubServerRule.waitFor("the costs", () -> Screens.rows(costs).size() == 8);
    }

    /** A new cost, as the header's button opens it with the service's default values. */
    private ActivityCostDetail newCost() {
        main.findViewById(R.id.headerSmallBtn).performClick();
        Intent intent = Screens.nextStarted();
        // The extra carries the service's default values for the new cost.
        assertTrue(intent.hasExtra("vychoziVydaj"));
        return Robolectric.buildActivity(ActivityCostDetail.class, intent).setup().get();
    }

    private static String row(ActivityCostDetail cost, int row) {
        ListView list = cost.findViewById(android.R.id.list);
        // Builds a fresh row view from the adapter instead of reading the list's children, so rows
        // off screen can be read too.
        return Screens.texts(list.getAdapter().getView(row, null, list));
    }

    /** Types a value into the row's edit screen and hands it back. */
    private static void edit(ActivityCostDetail cost, int row, String value) {
        click(cost, row);
        // The click starts ActivityEdit; its intent is taken from the cost screen's started
        // activities and used to build that screen.
        Intent request = shadowOf(cost).getNextStartedActivity();
        ActivityEdit edit = Robolectric.buildActivity(ActivityEdit.class, request).setup().get();
        Screens.type(edit, R.id.fragEditValue, value);
        // The result is read only after the right header button, which is where the edit screen
        // sets it.
        edit.onHeaderRightBtnClick();
        // Delivers the edit screen's result to the cost screen, the way the system would on
        // return.
        shadowOf(cost).receiveResult(request, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
    }

    private static void click(ActivityCostDetail cost, int row) {
        ListView list = cost.findViewById(android.R.id.list);
        // The row's position doubles as its item id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    @Test
    public void theCostsAreListedUnderTheirDates() {
        List<String> rows = Screens.rows(costs);
        // The first row is a date header, with the costs under it.
        assertEquals("09.12.2026", rows.get(0));
        assertTrue(rows.get(1), rows.get(1).contains("3025.00") && rows.get(1).contains("CZK"));
        assertTrue(rows.get(7), rows.get(7).contains("EUR"));
    }

    @Test
    public void aNewCostGetsItsVatAndTotalAndIsSavedAndListed() throws Exception {
        ActivityCostDetail cost = newCost();
        edit(cost, 1, "Tyres");
        edit(cost, 10, "10");
        // A base of 10 gives VAT 2.10 and a total of 12.10, a 21 % rate.
        assertTrue(row(cost, 12), row(cost, 12).contains("2.10"));
        assertTrue(row(cost, 11), row(cost, 11).contains("12.10"));

        cost.findViewById(R.id.headerRightBtn).performClick();
        // Saving goes over the network, so the test waits until the screen finishes itself.
        StubServerRule.waitFor("the save", cost::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(cost).getResultCode());
        // The vydaje request recorded for vehicle 101 must carry the new cost's name.
        JSONArray held = Replies.request(KJPDARequestType.vydaje, "vozidlo_id", 101).getJSONArray("Vydaje");
        assertTrue(held.toString(), held.toString().contains("\"Tyres\""));

        // Calls the costs fragment as a return from the detail screen would, which starts a reload
        // of the list.
        main.getSupportFragmentManager().findFragmentByTag("costs").onActivityResult(1, Activity.RESULT_OK, null);
        // the list takes the reloaded costs at the end of the download chain
        CursorAdapter adapter = (CursorAdapter) ((HeaderViewListAdapter) costs.getAdapter()).getWrappedAdapter();
        // Checking the cursor first avoids reading rows off a cursor a loader has just closed.
        StubServerRule.waitFor("the new cost in the list", () -> !adapter.getCursor().isClosed()
                && String.join("\n", Screens.rows(costs)).contains("Tyres"));
    }

    @Test
    public void aReturnFromACostKeepsTheListWhileTheServiceIsAway() {
        Cursor shown = ((CursorAdapter) ((HeaderViewListAdapter) costs.getAdapter()).getWrappedAdapter()).getCursor();
        // With the service stopped the reload cannot download, yet the list must keep its eight
        // rows.
        stub.server.stop();
        main.getSupportFragmentManager().findFragmentByTag("costs").onActivityResult(1, Activity.RESULT_OK, null);
        // The old cursor being closed shows that a new one has been swapped in.
        StubServerRule.waitFor("the reloaded costs", shown::isClosed);
        assertEquals(8, Screens.rows(costs).size());
    }

    @Test
    public void aTotalSplitsBackIntoBaseAndVat() {
        ActivityCostDetail cost = newCost();
        // A total of 121 splits into 100 base and 21 VAT, the same 21 % rate.
        edit(cost, 11, "121");
        assertTrue(row(cost, 10), row(cost, 10).contains("100.00"));
        assertTrue(row(cost, 12), row(cost, 12).contains("21.00"));
    }

    @Test
    public void fuelIsComputedFromPriceAndLitres() {
        ActivityCostDetail cost = newCost();
        click(cost, 14);
        // Rows 16 and 17 take price and litres: 30 × 40 = 1200 total, and 1200 / 1.21 gives 991.74
        // base and 208.26 VAT.
        edit(cost, 16, "30");
        edit(cost, 17, "40");
        click(cost, 18);
        assertTrue(row(cost, 11), row(cost, 11).contains("1200.00"));
        assertTrue(row(cost, 10), row(cost, 10).contains("991.74"));
        assertTrue(row(cost, 12), row(cost, 12).contains("208.26"));
    }

    @Test
    public void aWrongVatIsRefusedAndTheScreenStays() {
        ActivityCostDetail cost = newCost();
        edit(cost, 10, "100");
        // VAT 30 on a base of 100 does not match the rate, so saving must stop with the wrongDPH
        // alert.
        edit(cost, 12, "30");
        cost.findViewById(R.id.headerRightBtn).performClick();
        assertEquals(cost.getString(R.string.wrongDPH), Screens.alert());
        assertFalse(cost.isFinishing());
    }

    @Test
    public void theServicesErrorsAreShownLineByLine() {
        ActivityCostDetail cost = newCost();
        // Saved untouched, the defaults are refused by the service; its error text comes back with
        // each message ending in a line break.
        cost.findViewById(R.id.headerRightBtn).performClick();
        assertEquals("Total amount must be greater than 0\n", Screens.alert());
        assertFalse(cost.isFinishing());
    }
}
