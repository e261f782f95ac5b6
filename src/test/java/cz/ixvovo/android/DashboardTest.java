/*
 * Drives the main tabbed screen against the stub server, checking the dashboard tiles, the edit
 * screens they open, the vehicle chooser and the map tab. Before every test, openTheDashboard
 * builds the main screen through Screens.mainScreen and waits until the tiles have loaded, so no
 * test reads a half-filled list. Robolectric does not run child screens by itself, so a test takes
 * the intent that main started, builds that activity with open, and hands its result back through
 * receiveResult. Replies arrive in the background, so every check that depends on one goes through
 * StubServerRule.waitFor.
 */
package cz.ixvovo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import cz.ixvovo.android.model.ZobrazeniMapy;
import cz.ixvovo.android.network.KJPDARequest.KJPDARequestType;
import cz.ixvovo.android.network.NetworkUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * JUnit creates a new rule instance for every test method, so a test that stops stub.server
     * does not affect the others.
     */
    @Rule
    public final StubServerRule stub = new StubServerRule();

    /**
     * Set anew by openTheDashboard before each test.
     */
    private ActivityTabHost main;

    @Before
    public void openTheDashboard() {
        main = Screens.mainScreen().get();
        // Waiting for a text that the stub data always puts on a tile proves the list has been
        // filled.
        StubServerRule.waitFor("the dashboard", () -> dashboard().contains("Maják"));
    }

    /** The tiles' texts, in portrait or in landscape. */
    private String dashboard() {
        // In the landscape layout there is no such list and findViewById returns null, so the
        // tiles are then read as all text under the tab content.
        ListView tiles = main.findViewById(R.id.vehicleListDetail);
        return tiles == null ? Screens.texts(main.findViewById(android.R.id.tabcontent)) : String.join("\n", Screens.rows(tiles));
    }

    /**
     * Works only where the tile list exists; in landscape tiles is null and the loop fails at
     * once.
     */
    private void clickTile(int id) {
        ListView tiles = main.findViewById(R.id.vehicleListDetail);
        for (int i = 0; i < tiles.getAdapter().getCount(); i++) {
            // With a null convertView, each getView call builds a new row, so the row is built
            // again for the click; this first build only tests whether it holds the view. Only the
            // first matching row is clicked.
            if (tiles.getAdapter().getView(i, null, tiles).findViewById(id) != null) {
                tiles.getAdapter().getView(i, null, tiles).findViewById(id).performClick();
                return;
            }
        }
        // No row holding the id fails the test with that id, rather than passing silently.
        throw new AssertionError("no tile " + id);
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // Checking the target class first makes a wrong navigation fail with both class names
        // instead of a later cast or missing-view error.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup runs the activity through create, start and resume, so its views and first
        // requests exist before the test touches it.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void theTilesShowTheCurrentVehicle() {
        String tiles = dashboard();
        assertTrue(tiles, tiles.contains("48250.4"));
        assertTrue(tiles, tiles.contains("38.5"));
        assertTrue(tiles, tiles.contains("náměstí Míru 9, Praha 2"));
        assertTrue(tiles, tiles.contains("Plzeňská 233, Praha 5"));
        assertTrue(tiles, tiles.contains("Maják zhasnutý"));
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsTheSameTiles() {
        String tiles = dashboard();
        assertTrue(tiles, tiles.contains("48250.4"));
        assertTrue(tiles, tiles.contains("Maják"));
    }

    @Test
    public void theArrowsCycleTheExternalUnitsAndATapShowsOne() {
        // One step left from the starting unit shows another unit; the two right steps that follow
        // end one step right of the start, which the cycle makes a third unit.
        clickTile(R.id.extarnalUnitLeftArrow);
        assertTrue(dashboard().contains("Chladicí box"));
        clickTile(R.id.extarnalUnitRightArrow);
        clickTile(R.id.extarnalUnitRightArrow);
        assertTrue(dashboard().contains("Imobilizér"));

        ListView tiles = main.findViewById(R.id.vehicleListDetail);
        // Row 2 of the adapter is the external-unit tile; the tap opens a dialog fragment for the
        // unit currently shown.
        Screens.tap(tiles.getAdapter().getView(2, null, tiles));
        DialogFragment shown = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("external");
        // The dialog title must match the unit the arrows left on the tile.
        assertEquals("Imobilizér", shadowOf(shown.getDialog()).getTitle().toString());
    }

    @Test
    public void aNewOdometerValueIsSavedAndShownWhileTextIsRefused() throws Exception {
        // The odometer tile starts ActivityEdit for a result, so the intent is kept to hand that
        // result back later.
        clickTile(R.id.carTachometrTile);
        Intent request = shadowOf(main).getNextStartedActivity();
        ActivityEdit edit = open(ActivityEdit.class, request);

        // A value with a letter is refused on save with the app's own number-format alert;
        // comparing with the resource keeps the test independent of the wording.
        Screens.type(edit, R.id.fragEditDecimalNumber, "12a");
        edit.onHeaderRightBtnClick();
        assertEquals(edit.getString(R.string.error_number_format),
                Screens.alert());

        // A comma decimal separator is accepted, and the value later appears on the tile with a
        // dot: 50123,5 is stored and shown as 50123.5.
        Screens.type(edit, R.id.fragEditDecimalNumber, "50123,5");
        edit.onHeaderRightBtnClick();
        // The screen finishes only after the save reply, so the test waits instead of checking at
        // once.
        StubServerRule.waitFor("the saved value", edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

        // The tile only shows the new value after main receives this result.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        StubServerRule.waitFor("the new value on the tile", () -> dashboard().contains("50123.5"));
        // Reading the odometer for vehicle 101 straight from the server proves the value was
        // stored, not just drawn on the tile.
        assertEquals(50123.5, Replies.request(KJPDARequestType.stavTachometru, "vozidlo_id", 101).getDouble("Stav"), 0);
    }

    @Test
    public void newEngineHoursAreShownOnTheTile() {
        Screens.choose(main, "Multicar");
        // For this vehicle the same odometer tile shows engine hours, and the edit below goes
        // through the same tile.
        StubServerRule.waitFor("Multicar's hours", () -> dashboard().contains("1523.5"));
        clickTile(R.id.carTachometrTile);
        Intent request = shadowOf(main).getNextStartedActivity();
        ActivityEdit edit = open(ActivityEdit.class, request);
        Screens.type(edit, R.id.fragEditDecimalNumber, "3300,5");
        edit.onHeaderRightBtnClick();
        StubServerRule.waitFor("the saved value", edit::isFinishing);

        // The edit screen's own result code is passed on instead of a fixed RESULT_OK, so a
        // refused save would not reach the tile.
        shadowOf(main).receiveResult(request, shadowOf(edit).getResultCode(), null);
        StubServerRule.waitFor("the new hours on the tile", () -> dashboard().contains("3300.5"));
    }

    @Test
    public void theFuelScreenShowsTheCurrentAndLastTripLevels() {
        clickTile(R.id.carFuelTile);
        ActivityEdit fuel = open(ActivityEdit.class, shadowOf(main).getNextStartedActivity());
        // The last-trip line fills only once the fuel data has arrived, so its text is the sign to
        // read the rest.
        StubServerRule.waitFor("the fuel lines",
                () -> ((TextView) fuel.findViewById(R.id.textView_nadrzPosledniTrasa)).getText().length() > 0);
        // The tile shows 38.5, while this screen formats the same level with a comma, 38,5, inside
        // the resource text.
        assertEquals(fuel.getString(R.string.aktualni_stav_nadrze, "38,5"),
                ((TextView) fuel.findViewById(R.id.textView_nadrzAktualni)).getText().toString());
    }

    @Test
    public void anotherVehicleChangesTheDashboard() {
        Screens.choose(main, "Transit");
        // The chosen name shows at once, while the odometer needs a reply first, hence the wait
        // below.
        assertEquals("Transit", ((TextView) main.findViewById(R.id.carSelectName)).getText().toString());
        StubServerRule.waitFor("Transit's odometer", () -> dashboard().contains("152877.9"));
    }

    @Test
    public void aPersonalUnitRefusesTheFuelEdit() {
        Screens.choose(main, "Phone Novak");
        // The personal unit's tiles read 0.0 once loaded, which is the sign its data has arrived.
        StubServerRule.waitFor("the personal unit", () -> dashboard().contains("0.0"));

        clickTile(R.id.carFuelTile);
        // Instead of opening the edit screen, the fuel tile shows this alert for a personal unit.
        assertEquals(main.getString(R.string.osobni_jednotce_nelze_zarovnat_nadrz),
                Screens.alert());
    }

    @Test
    public void searchNarrowsTheVehiclesAndAFavouriteMovesUnderTheStar() {
        ActivityCarSelect select = Screens.carSelect(main);
        ListView list = select.findViewById(R.id.dialogCarList);
        // Row 0 is a header; before any favourite exists it reads "B".
        assertEquals("B", Screens.rows(list).get(0));

        Screens.type(select, R.id.searchEditCar, "ran");
        // "ran" matches only Transit, so two rows remain: a header and that vehicle.
        StubServerRule.waitFor("the search", () -> Screens.rows(list).size() == 2);
        assertTrue(Screens.rows(list).get(1).contains("Transit"));

        Screens.type(select, R.id.searchEditCar, "");
        // More than five rows means the whole list is back before a favourite is marked.
        StubServerRule.waitFor("all vehicles", () -> Screens.rows(list).size() > 5);
        Screens.row(list, "Transit").findViewById(R.id.favouriteIco).performClick();
        // A favourite brings a "*" header to the top, with the favourite listed right under it.
        StubServerRule.waitFor("the favourite", () -> Screens.rows(list).get(0).equals("*"));
        assertTrue(Screens.rows(list).get(1).contains("Transit"));
    }

    @Test
    public void aRefreshOfTheVehiclesThatFailsEndsAndKeepsThemListed() {
        ListView list = Screens.carSelect(main).findViewById(R.id.dialogCarList);
        // The list carries header views, so its adapter is a HeaderViewListAdapter; the cursor
        // comes from the CursorAdapter wrapped inside.
        Cursor shown = ((CursorAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).getCursor();
        // With the server stopped, the pull-to-refresh request fails.
        stub.server.stop();
        Screens.pull(list);
        // The failure alert is read here so that it does not stay on screen for the checks below.
        Screens.alert();
        // The cursor taken before the refresh is closed once the list swaps in a new one, which
        // proves the list reloaded even though the request failed.
        StubServerRule.waitFor("the reloaded vehicles", shown::isClosed);
        assertTrue(Screens.rows(list).size() > 5);
        // A hidden pull-to-refresh text means the refresh has ended rather than spinning on.
        assertEquals(View.GONE, list.findViewById(R.id.ptr_id_text).getVisibility());
    }

    /** The map tab's page once it shows what the map mode asks for. */
    private WebView mapPage(String shown) {
        // Runs what the tab switch posted on the main looper, so the map WebView exists before it
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        WebView page = main.findViewById(R.id.customMap);
        Screens.pageLoaded(page);
        // Before any script runs, the last evaluated script can be null; String.valueOf turns it
        // into "null", so the check stays false instead of throwing.
        StubServerRule.waitFor("the map", () -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).startsWith(shown));
        return page;
    }

    private boolean loading() {
        // While a request runs, a progress dialog fragment is shown under the tag "progress"; its
        // absence means nothing is loading.
        return main.getSupportFragmentManager().findFragmentByTag("progress") != null;
    }

    /** How many progress dialogs the app has shown: each map request shows one. */
    private static long progressShown() {
        // ShadowDialog keeps every dialog shown in the test, so comparing this count before and
        // after a period shows whether a map request ran in it.
        return ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog instanceof ProgressDialog).count();
    }

    @Test
    public void autoRefreshRunsOnlyWhileTheMapIsShown() {
        main.tabhost.setCurrentTab(ActivityTabHost.TAB_MAP);
        mapPage("showPositions");
        ToggleButton auto = main.findViewById(R.id.refreshMap);
        auto.setPressed(true);
        auto.performClick();
        StubServerRule.waitFor("the first refresh", () -> !loading());
        long shown = progressShown();
        // Advancing the main looper clock by 31 seconds runs any refresh that falls due in that
        // time; a new progress dialog proves one did.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        assertTrue(progressShown() > shown);
        StubServerRule.waitFor("the second refresh", () -> !loading());

        main.tabhost.setCurrentTab(0);
        // Leaving the map reloads the dashboard, so both that load and any map request must end
        // before counting.
        StubServerRule.waitFor("the dashboard", () -> !main.dashboardLoading && !loading());
        shown = progressShown();
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        // No new dialog in the same span shows that the timer stopped with the map hidden.
        assertEquals(shown, progressShown());
        // The header button logs out, and idling again runs any delayed work inside this test.
        main.findViewById(R.id.headerSmallBtn).performClick();
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
    }

    @Test
    public void aVehiclePickedOnTheMapShowsItsPositionWhileBackChangesNothing() {
        clickTile(R.id.carTrackTile);
        // The track tile opens the map tab in track mode, which calls showTrack.
        WebView page = mapPage("showTrack");
        ActivityCarSelect select = Screens.carSelect(main);
        // This is the intent that started the chooser, needed to return its result to main.
        Intent request = shadowOf(main).getNextStartedActivity();
        select.onBackPressed();
        // Back returns the chooser's result code unchanged, and the map must stay in track mode.
        shadowOf(main).receiveResult(request, shadowOf(select).getResultCode(), null);
        assertEquals(ZobrazeniMapy.Trasa, main.getMapMode());

        Screens.choose(main, "Berlingo");
        StubServerRule.waitFor("Berlingo on the map", () -> shadowOf(page).getLastEvaluatedJavascript().contains("Berlingo"));
        // Picking a vehicle switches the map to its position, and its name shows in the script.
        assertEquals(ZobrazeniMapy.Poloha, main.getMapMode());
    }

    @Test
    public void twoVehiclesChosenTogetherShowOnTheMap() {
        main.tabhost.setCurrentTab(ActivityTabHost.TAB_MAP);
        WebView page = mapPage("showPositions");
        ActivityCarSelect select = Screens.carSelect(main);
        Intent request = shadowOf(main).getNextStartedActivity();
        // From the map tab the chooser is asked to allow several vehicles.
        assertTrue(request.getBooleanExtra("hasMultiple", false));

        ListView list = select.findViewById(R.id.dialogCarList);
        // Each click toggles a mark; Octavia, the vehicle selected at login, starts marked, so the
        // assertions below expect only Transit and Berlingo.
        for (String nazev : new String[]{"Octavia", "Transit", "Berlingo"}) {
            Screens.row(list, nazev).findViewById(R.id.vehicleMarkBtn).performClick();
        }
        select.onHeaderRightBtnClick();
        StubServerRule.waitFor("the choice", select::isFinishing);
        // The chooser returns the map mode's ordinal as its result code rather than RESULT_OK.
        assertEquals(ZobrazeniMapy.ViceVozidel.ordinal(), shadowOf(select).getResultCode());

        shadowOf(main).receiveResult(request, shadowOf(select).getResultCode(), null);
        StubServerRule.waitFor("the positions on the map",
                () -> shadowOf(page).getLastEvaluatedJavascript().contains("Transit"));
        String script = shadowOf(page).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("Transit") && script.contains("Berlingo"));
        assertFalse(script, script.contains("Octavia"));
    }

    @Test
    public void thePositionTileOpensTheMapOnThePosition() {
        clickTile(R.id.carPositionTile);
        // Tab index 1 is the map tab, opened here on the vehicle's position.
        assertEquals(1, main.tabhost.getCurrentTab());
        assertEquals(ZobrazeniMapy.Poloha, main.getMapMode());
    }

    @Test
    public void theReverseGeocoderFillsThePlace() {
        // The place editor is built directly with an empty value, so the field is filled only by
        // the reply.
        Intent intent = new Intent(main, ActivityEdit.class).putExtra("type", ActivityEdit.FragEditType.misto).putExtra("value", "");
        ActivityEdit edit = Robolectric.buildActivity(ActivityEdit.class, intent).setup().get();
        // the device's position, as the location service hands it to onClick
        String url = String.format(edit.getString(R.string.reverseGeocodingServerURL), "50.0755", "14.4377");
        NetworkUtils.INSTANCE.makePositionRequest(url, edit, edit);
        StubServerRule.waitFor("the address", () -> Screens.texts(edit.findViewById(R.id.fragEditValue)).contains("Praha 2"));
        // The field shows the district first, then a dash, then the street and number from the
        // reply.
        assertEquals("Praha 2 - náměstí Míru 9", ((TextView) edit.findViewById(R.id.fragEditValue)).getText().toString());
    }
}
