/*
 * Tests the trips tab, tab 2, and the trip detail screen, each starting from a logged-in main
 * screen. trips() opens the list. detail(row) taps a trip by the text in its row, builds
 * ActivityViewPagerTrackDetail from the started Intent, and waits until its FragTrackDetail page
 * has eight rows. Tapping detail rows starts pick, edit and map activities, which the tests build
 * themselves. Their results are returned with receiveResult as the framework would. The tests
 * check saving to StubServer, switching vehicles, pick list behaviour, a failed refresh, refused
 * edits, graphs and the map's points.
 */
package cz.ixvovo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import cz.ixvovo.android.network.KJPDARequest.KJPDARequestType;
import cz.ixvovo.android.provider.VozidloMeta;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TripsTest {

    @Rule
    public final StubServerRule stub = new StubServerRule();

    private ActivityTabHost main;
    /**
     * Kept so a test can take the detail through pause, stop and destroy after it finishes saving.
     */
    private ActivityController<ActivityViewPagerTrackDetail> shownDetail;

    @Before
    public void openTheTrips() {
        main = Screens.mainScreen().get();
    }

    private ListView trips() {
        main.tabhost.setCurrentTab(2);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = main.findViewById(android.R.id.list);
        // More than two rows means date headers and trips have both arrived.
        StubServerRule.waitFor("the trips", () -> Screens.rows(list).size() > 2);
        return list;
    }

    /** Opens the trip whose row shows the text, as a tap does. */
    private ActivityViewPagerTrackDetail detail(String row) {
        Screens.clickRow(trips(), row);
        // Consumes the Intent the row click started, so the next call sees only later starts.
        Intent intent = shadowOf(main).getNextStartedActivity();
        shownDetail = Robolectric.buildActivity(ActivityViewPagerTrackDetail.class, intent).setup();
        ActivityViewPagerTrackDetail detail = shownDetail.get();
        // Polled because the page's fragment and list come later; detailList returns null until
        // then, and Screens.rows treats null as no rows.
        StubServerRule.waitFor("the trip", () -> Screens.rows(detailList(detail)).size() == 8);
        return detail;
    }

    /** The view of the shown trip's page of that kind. */
    private static View page(ActivityViewPagerTrackDetail detail, Class<? extends Fragment> kind) {
        // The pager also holds fragments for neighbouring pages. A page is chosen by its kind, by
        // the trackId matching the Intent's, and by having a view; the default 0 applies if the
        // extra is missing.
        int trackId = detail.getIntent().getIntExtra("trackId", 0);
        for (Fragment page : detail.getSupportFragmentManager().getFragments()) {
            if (kind.isInstance(page) && page.getArguments().getInt("trackId") == trackId && page.getView() != null) {
                return page.getView();
            }
        }
        return null;
    }

    private static ListView detailList(ActivityViewPagerTrackDetail detail) {
        View page = page(detail, FragTrackDetail.class);
        return page == null ? null : page.findViewById(android.R.id.list);
    }

    /** Clicks a row of the detail and returns the screen it opens, finished by the user's pick. */
    private static Intent click(ActivityViewPagerTrackDetail detail, int row) {
        ListView list = detailList(detail);
        // The row index serves as both position and id. The detail list's headers are not skipped,
        // unlike in Screens.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        // Returns null if the click started nothing, for example when it showed an alert instead.
        return shadowOf(detail).getNextStartedActivity();
    }

    @Test
    public void theTripsAreListedUnderTheirArrivalDates() {
        List<String> rows = Screens.rows(trips());
        // Date header rows sit at indices 0, 3 and 5, among eight rows. Row 2 is a trip that shows
        // a place and its distance.
        assertEquals("09.12.2026", rows.get(0));
        assertEquals(8, rows.size());
        assertEquals("08.12.2026", rows.get(3));
        assertEquals("07.12.2026", rows.get(5));
        assertTrue(rows.get(2), rows.get(2).contains("Beroun") && rows.get(2).contains("25.4"));
    }

    /** Opens the pick list of the detail's row, once it lists its items. */
    private static ActivityController<ActivityEditList> pickList(ActivityViewPagerTrackDetail detail, int row) {
        // The row's click Intent opens ActivityEditList, and the wait for more than five rows
        // ensures the items are loaded before use.
        ActivityController<ActivityEditList> pick = Robolectric.buildActivity(ActivityEditList.class, click(detail, row)).setup();
        StubServerRule.waitFor("the list", () -> Screens.rows(pick.get().findViewById(R.id.dialogCarList)).size() > 5);
        return pick;
    }

    @Test
    public void aPickedDriverAndATypedNoteAreSavedAndShown() throws Exception {
        ActivityViewPagerTrackDetail detail = detail("07:56");

        // In the detail list, row 3 opens the driver pick list, row 6 the note editor, row 4 the
        // purpose list, row 7 the private switch and row 0 the map.
        ActivityEditList drivers = pickList(detail, 3).get();
        Intent pick = drivers.getIntent();
        Screens.clickRow(drivers.findViewById(R.id.dialogCarList), "Tomáš Dvořák");
        // The pick list's result code and Intent reach the detail as they would reach
        // onActivityResult.
        shadowOf(detail).receiveResult(pick, shadowOf(drivers).getResultCode(), shadowOf(drivers).getResultIntent());

        Intent type = click(detail, 6);
        ActivityEdit note = Robolectric.buildActivity(ActivityEdit.class, type).setup().get();
        Screens.type(note, R.id.fragEditValue, "Parking at the back");
        // Confirms the typed note, which sets the result returned below.
        note.onHeaderRightBtnClick();
        shadowOf(detail).receiveResult(type, shadowOf(note).getResultCode(), shadowOf(note).getResultIntent());

        // The header's right button saves the trip, and the detail finishes once the save
        // succeeds.
        detail.findViewById(R.id.headerRightBtn).performClick();
        StubServerRule.waitFor("the save", detail::isFinishing);
        // the finished screen goes while the trips it asked for are on their way
        shownDetail.pause().stop().destroy();

        // The server's copy of vehicle 101's trips is read back; trip 1004 must now hold driver ID
        // "3" and the typed note.
        JSONArray held = Replies.request(KJPDARequestType.trasy, "vozidlo_id", 101).getJSONArray("Trasy");
        for (int i = 0; i < held.length(); i++) {
            JSONObject trasa = held.getJSONObject(i);
            if (trasa.getInt("ID") == 1004) {
                assertEquals("3", trasa.getString("RidicID"));
                assertEquals("Parking at the back", trasa.getString("Poznamka"));
            }
        }
        // Each pass reopens the trip, so the wait ends only when a freshly built detail shows both
        // new values.
        StubServerRule.waitFor("the stored trip", () -> {
            String shown = String.join("\n", Screens.rows(detailList(detail("07:56"))));
            return shown.contains("Tomáš Dvořák") && shown.contains("Parking at the back");
        });
    }

    @Test
    public void theDriverListOpensAtTheCurrentDriver() {
        // texts(list) reads only the children laid out on screen, so the current driver's name
        // appears only if the list opened scrolled to that driver.
        ListView list = pickList(detail("07:56"), 3).get().findViewById(R.id.dialogCarList);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Screens.texts(list), Screens.texts(list).contains("Petra Svobodová"));
    }

    @Test
    public void aPickListTouchedWhileInTheBackgroundShowsItsRowsAgainOnItsReturn() {
        ActivityController<ActivityEditList> drivers = pickList(detail("07:56"), 3);
        ListView list = drivers.get().findViewById(R.id.dialogCarList);
        // The stopped pick list is tapped and must not finish. After restart and resume its rows
        // must load again.
        drivers.pause().stop();
        Screens.tap(list);
        assertFalse(drivers.get().isFinishing());

        drivers.restart().resume();
        StubServerRule.waitFor("the reloaded drivers", () -> Screens.rows(list).size() > 5);
    }

    @Test
    public void aRefreshOfTheTripsThatFailsEnds() {
        ListView list = trips();
        // With the server stopped, the pull-to-refresh request fails. After the error alert, the
        // refresh header text must be GONE, showing the refresh ended.
        stub.server.stop();
        Screens.pull(list);
        Screens.alert();
        assertEquals(View.GONE, list.findViewById(R.id.ptr_id_text).getVisibility());
    }

    @Test
    public void anotherVehicleListsItsOwnTripsAndOpensTheOneTapped() {
        ListView list = trips();
        Screens.choose(main, "Berlingo");
        // After the switch, the same list must show Berlingo's three rows.
        StubServerRule.waitFor("Berlingo's trips", () -> Screens.rows(list).size() == 3);
        ActivityViewPagerTrackDetail detail = detail("15:17");
        for (Fragment page : detail.getSupportFragmentManager().getFragments()) {
            // getUserVisibleHint separates the page on screen from its neighbours; that page must
            // be trip 1007.
            if (page instanceof FragTrackDetail && page.getUserVisibleHint()) {
                assertEquals(1007, page.getArguments().getInt("trackId"));
            }
        }

        Screens.choose(main, "Octavia");
        StubServerRule.waitFor("Octavia's trips", () -> Screens.rows(list).size() == 8);
    }

    @Test
    public void thePurposeListIsSearchedRefreshedAndLeadsToATypedPurpose() {
        ActivityViewPagerTrackDetail detail = detail("07:56");
        Intent pick = click(detail, 4);
        ActivityEditList purposes = Robolectric.buildActivity(ActivityEditList.class, pick).setup().get();
        ListView list = purposes.findViewById(R.id.dialogCarList);
        // The purpose list has six rows. The search "zbo" cuts it to two, with the match at index
        // 1.
        StubServerRule.waitFor("the purposes", () -> Screens.rows(list).size() == 6);

        Screens.type(purposes, R.id.searchEditCar, "zbo");
        StubServerRule.waitFor("the search", () -> Screens.rows(list).size() == 2);
        assertEquals("Rozvoz zboží", Screens.rows(list).get(1));

        Screens.pull(list);
        // Read right after the pull, before the looper is idled, the header already shows the
        // refreshing text.
        assertEquals(purposes.getString(R.string.refreshing), ((TextView) list.findViewById(R.id.ptr_id_text)).getText().toString());

        // The small header button ends the pick list. Passing its result back makes the detail
        // start ActivityEdit with type ucelTrasy.
        purposes.findViewById(R.id.headerSmallBtn).performClick();
        shadowOf(detail).receiveResult(pick, shadowOf(purposes).getResultCode(), shadowOf(purposes).getResultIntent());
        Intent typed = shadowOf(detail).getNextStartedActivity();
        assertEquals(ActivityEdit.FragEditType.ucelTrasy, typed.getSerializableExtra("type"));
    }

    @Test
    public void anUnfinishedTripRefusesThePrivateSwitch() {
        // The private switch on an unfinished trip starts nothing and shows the trackNotEnded
        // alert.
        ActivityViewPagerTrackDetail detail = detail("13:20");
        click(detail, 7);
        assertEquals(detail.getString(R.string.trackNotEnded), Screens.alert());
    }

    @Test
    public void aLockedVehiclesTripIsNotSavedAndSaysWhy() {
        // With vehicle 102 as default, saving a changed trip fails. The alert joins recordNotSaved
        // and recordLocked with one space.
        VozidloMeta.setVychozi(main.getContentResolver(), 102);
        ActivityViewPagerTrackDetail detail = detail("15:17");
        click(detail, 7);
        detail.findViewById(R.id.headerRightBtn).performClick();
        assertEquals(detail.getString(R.string.recordNotSaved) + " " + detail.getString(R.string.recordLocked), Screens.alert());
    }

    @Test
    public void theGraphsAreComputedFromThePointsAndEmptySectionsHidden() {
        // The graphs page must compute a maximum speed of 118 km/h. The otacky section is GONE and
        // the nadrz section visible.
        ActivityViewPagerTrackDetail detail = detail("08:48");
        detail.findViewById(R.id.trackTabGraphs).performClick();
        StubServerRule.waitFor("the graphs", () -> page(detail, FragTrackGraph.class) != null && ((TextView)
                page(detail, FragTrackGraph.class).findViewById(R.id.text_max_speed)).getText().length() > 0);
        View graphs = page(detail, FragTrackGraph.class);

        assertEquals("118 km/h", ((TextView) graphs.findViewById(R.id.text_max_speed)).getText().toString());
        assertEquals(View.GONE, graphs.findViewById(R.id.otacky_title).getVisibility());
        assertEquals(View.VISIBLE, graphs.findViewById(R.id.nadrz_title).getVisibility());
    }

    @Test
    public void theTripMapHandsTheStoredPointsToThePage() throws Exception {
        ActivityViewPagerTrackDetail detail = detail("08:48");
        // The map activity is built from the Intent of detail row 0. Its page load is run by hand,
        // then the wait lasts until a showTrack call is evaluated.
        OpenLayersTrackMap map = Robolectric.buildActivity(OpenLayersTrackMap.class, click(detail, 0)).setup().get();
        WebView page = map.findViewById(R.id.customMap);
        Screens.pageLoaded(page);
        StubServerRule.waitFor("the track", () -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).startsWith("showTrack"));

        // The JavaScript is cut to its argument and wrapped in brackets. A call
        // showTrack("[{...}]") becomes ["[{...}]"]; getString(0) returns the quoted text, which is
        // parsed again as the array of points.
        JSONArray points = new JSONArray(new JSONArray("[" + shadowOf(page).getLastEvaluatedJavascript()
                .replaceAll("^showTrack\\(|\\)$", "") + "]").getString(0));
        // The points must match trip 1003's positions from the server in count and in the WGSSirka
        // of the fourth one.
        JSONArray sent = Replies.request(KJPDARequestType.bodyTrasy, "trasa_id", 1003).getJSONArray("Polohy");
        assertEquals(sent.length(), points.length());
        assertEquals(sent.getJSONObject(3).getDouble("WGSSirka"), points.getJSONObject(3).getDouble("WGSSirka"), 0);
    }

    @Test
    public void aTripWithoutPointsOpensItsMapEmpty() throws Exception {
        // Logs in as another account so the server's replies are for that account's vehicle 201
        // and trip 1009.
        Replies.request(KJPDARequestType.login, "jmeno", "novak", "heslo", "Novak1234");
        Intent intent = new Intent(main, OpenLayersTrackMap.class).putExtra("trackId", 1009).putExtra("vozidloId", 201);
        OpenLayersTrackMap map = Robolectric.buildActivity(OpenLayersTrackMap.class, intent).setup().get();
        Screens.pageLoaded(map.findViewById(R.id.customMap));
        shadowOf(Looper.getMainLooper()).idle();
        // The map must remove its "progress" fragment and stay open even with no points to show.
        StubServerRule.waitFor("the empty track", () -> map.getSupportFragmentManager().findFragmentByTag("progress") == null);
        assertFalse(map.isFinishing());
    }

    @Test
    public void aPrivateTripIsNotShownOnTheMap() {
        // Opening the map of the trip at "17:48" shows the personalTripMapWarning alert instead.
        ActivityViewPagerTrackDetail detail = detail("17:48");
        click(detail, 0);
        assertEquals(detail.getString(R.string.personalTripMapWarning), Screens.alert());
    }
}
