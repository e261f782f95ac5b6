/*
 * Tests the main screen's reports tab against a fresh StubServer and a logged-in main screen from
 * Screens.mainScreen. Selecting tab 4 starts a download, and reports() polls the tab's ListView
 * until it has rows. The tests check the unread count in the tab label, a report stored straight
 * through SaveTask reaching the shown list, a type toggle that hides its reports and is kept in
 * SharedSettingsHelper, search narrowing, and where the filter bar sits. Switching to tab 0 and
 * back triggers the download again.
 */
package cz.ixvovo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import cz.ixvovo.android.common.SaveTask;
import cz.ixvovo.android.common.SharedSettingsHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    @Rule
    public final StubServerRule stub = new StubServerRule();

    private ActivityTabHost main;

    @Before
    public void logIn() {
        // Only the activity is kept; mainScreen has already waited until the dashboard stopped
        // loading.
        main = Screens.mainScreen().get();
    }

    /** Opens the reports tab, which downloads them, and returns the listed ones. */
    private String reports() {
        // Tab index 4 is the reports tab. Idling the main looper runs the work the tab change
        // posts before polling starts.
        main.tabhost.setCurrentTab(4);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = main.findViewById(R.id.hlaseniSimpleList);
        // Waits for at least one row, so a download that yields nothing fails after the 15 second
        // limit of waitFor.
        StubServerRule.waitFor("the reports", () -> !Screens.rows(list).isEmpty());
        return String.join("\n", Screens.rows(list));
    }

    private String label() {
        // The reports tab is found by its tag "reports", and its indicator must be a TextView,
        // because the unread count is shown in its text.
        return ((TextView) shadowOf(shadowOf(main.tabhost).getSpecByTag("reports")).getIndicatorAsView()).getText().toString();
    }

    @Test
    public void downloadedReportsAreListedAndCountedUnreadOnce() {
        String reports = reports();
        assertTrue(reports, reports.contains("Překročení rychlosti") && reports.contains("Nízký stav nádrže"));
        // After the first download the label carries the unread count 8 from the server's data.
        assertEquals(main.getString(R.string.tab_reports_unread, 8), label());

        // Leaving the tab and opening it again downloads a second time. The label is polled
        // because it changes only after the reply; its plain form, with no count, shows that
        // reports already counted are not counted as unread again.
        main.tabhost.setCurrentTab(0);
        reports();
        StubServerRule.waitFor("the second download", () -> label().equals(main.getString(R.string.tab_reports)));
    }

    @Test
    public void aReportStoredLaterJoinsTheShownList() throws Exception {
        reports();
        // The report is stored directly through SaveTask with the seznamHlaseni type, with no
        // network call. The test then waits for the open list to show it without reopening the
        // tab.
        JSONObject report = StubServerRule.body("ID", 9001, "typ", 1, "nadpis", "Vjezd do depa", "datum", "2026-12-15 10:00:00.000", "popis", "");
        // The Replies callback is never awaited; the condition waited on is the list's text.
        new SaveTask(main.getContentResolver(), new Replies(), SaveTask.SaveTaskType.seznamHlaseni)
                .execute(StubServerRule.body("Hlaseni", new JSONArray().put(report)));
        ListView list = main.findViewById(R.id.hlaseniSimpleList);
        StubServerRule.waitFor("the new report", () -> String.join("\n", Screens.rows(list)).contains("Vjezd do depa"));
    }

    @Test
    public void aTypeSwitchedOffIsHiddenAndRemembered() {
        reports();
        ((ToggleButton) main.findViewById(R.id.alerty_toggle_button)).setChecked(false);
        ListView list = main.findViewById(R.id.hlaseniSimpleList);
        StubServerRule.waitFor("the filter", () -> !String.join("\n", Screens.rows(list)).contains("Překročení rychlosti"));
        assertTrue(Screens.rows(list).toString(), String.join("\n", Screens.rows(list)).contains("Nízký stav nádrže"));

        // Reopening the tab rebuilds the list, so the toggle state, the absent title and the false
        // "ZobrazovatAlerty" setting must all come from the kept setting.
        main.tabhost.setCurrentTab(0);
        String reports = reports();
        assertFalse(((ToggleButton) main.findViewById(R.id.alerty_toggle_button)).isChecked());
        assertFalse(reports, reports.contains("Vjezd do zóny"));
        assertFalse(SharedSettingsHelper.INSTANCE.getValueBooleanTrue("ZobrazovatAlerty"));
    }

    @Test
    public void aSearchNarrowsTheReports() {
        reports();
        // Setting the text triggers the search; the filtering is polled because the list changes
        // after that call returns.
        Screens.type(main, R.id.hlaseniSearchEdit, "nádrž");
        ListView list = main.findViewById(R.id.hlaseniSimpleList);
        StubServerRule.waitFor("the search", () -> Screens.rows(list).size() == 1);
        assertTrue(Screens.rows(list).get(0).contains("Nízký stav nádrže"));
    }

    @Test
    public void aTypeTheUserMayNotSeeHasNoToggle() {
        reports();
        // The chat toggle is GONE for this user while the alerts toggle and the filter container
        // stay visible.
        assertEquals(View.GONE, main.findViewById(R.id.chat_toggle_button).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.alerty_toggle_button).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.hlaseni_filter_container).getVisibility());
        // in the vehicle bar's place, with no band above it
        assertEquals(main.findViewById(R.id.carSelectContainer).getTop(), main.findViewById(R.id.hlaseni_filter_container).getTop());
    }
}
