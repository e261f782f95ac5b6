/*
 * Helper methods that drive Robolectric activities the way a user would. login builds
 * ActivityLogin, types the credentials, clicks the button and returns the Intent the app started;
 * mainScreen builds ActivityTabHost from that Intent. The row helpers read a ListView through its
 * adapter and flatten each row's text with texts. Waiting always goes through
 * StubServerRule.waitFor, which idles the main looper, and tap and pull synthesize MotionEvents.
 * carSelect and choose pass a vehicle choice back to the main screen with receiveResult, in place
 * of the framework.
 */
package cz.ixvovo.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives the app's screens as a user does.
 */
public class Screens {

    /**
     * setText calls the EditText's TextWatchers at once. Any filtering those start may finish
     * later, so callers poll for the result.
     */
    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The activity the app starts next, once it has started one. */
    public static Intent nextStarted() {
        // Peeking leaves the Intent queued until the get below consumes it, so each started
        // activity is returned once.
        StubServerRule.waitFor("a started activity",
                () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Logs in on the login screen and returns what it opens next. */
    public static Intent login(String jmeno, String heslo) {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the fields are typed in.
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        type(login, R.id.editTextLogInEmail, jmeno);
        type(login, R.id.editTextLogInPassword, heslo);
        login.findViewById(R.id.buttonLog).performClick();
        return nextStarted();
    }

    /** The texts of a view and its children, joined by new lines. */
    public static String texts(View view) {
        // A TextView, which also covers EditText and Button, gives only its own text. A group with
        // text children "A" and "B" gives "A\nB\n".
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder texts = new StringBuilder();
        // A view that is neither a TextView nor a ViewGroup never enters the loop and contributes
        // an empty string.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    /** The list's rows (its header rows left out), each as its texts. */
    public static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // Counting starts after the header rows. A null list or adapter yields an empty list
        // rather than an exception, so waitFor can poll before the list exists.
        for (int i = list == null ? 0 : list.getHeaderViewsCount(); list != null && list.getAdapter() != null
                && i < list.getAdapter().getCount(); i++) {
            // getView with a null convertView builds a new view from the adapter's current data
            // each time. The result is not the child shown on screen, and trim drops the final
            // newline.
            rows.add(texts(list.getAdapter().getView(i, null, list)).trim());
        }
        return rows;
    }

    /** The first row that shows the text, as the list shows it. */
    public static View row(ListView list, String text) {
        // Unlike rows, the list and its adapter must not be null here. When no row matches, the
        // loop ends in the AssertionError below.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(text)) {
                return row;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** Clicks the first row that shows the text. */
    public static void clickRow(ListView list, String text) {
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(text)) {
                // The position i still includes the header offset, and the id comes from the
                // adapter, as the list's item click listener would receive them.
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** The message of the alert the app shows next, among the dialogs shown (a progress dialog is no alert). */
    public static String alert() {
        // The dialog is looked up again after the wait, so the alert returned is the newest one at
        // that moment.
        StubServerRule.waitFor("an alert", () -> shownAlert() != null);
        return shadowOf(shownAlert()).getMessage().toString();
    }

    /**
     * Scans from the newest dialog back. ProgressDialog is a subclass of AlertDialog, so it is
     * excluded explicitly.
     */
    private static AlertDialog shownAlert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog)) {
                return (AlertDialog) shown.get(i);
            }
        }
        return null;
    }

    /** Taps the view near its top left corner. */
    public static void tap(View view) {
        // Both events share the same down time, with the release 50 ms later, at (20, 20) in the
        // view's own pixels. Idling afterwards runs the click work the release posts.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 20, 20, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pulls the list down from its top and lets go. */
    public static void pull(ListView list) {
        // Drags from y 10 to y 300, 290 pixels downward. Nothing is idled, so callers see the
        // list's state straight after the release, before posted work runs.
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 50, 300, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 50, 300, 0));
    }

    /** The web view finishes loading its page, as a device's does. */
    public static void pageLoaded(WebView page) {
        // A Robolectric WebView loads nothing by itself, so the client's success callbacks are
        // invoked by hand.
        shadowOf(page).performSuccessfulPageLoadClientCallbacks();
        page.loadUrl(shadowOf(page).getLastLoadedUrl());
    }

    /** Opens the vehicle choice from the main screen's vehicle bar, once it lists the vehicles. */
    public static ActivityCarSelect carSelect(ActivityTabHost main) {
        // The click starts ActivityCarSelect. Its Intent is only peeked here, so choose can still
        // take it as the request that receiveResult answers.
        main.findViewById(R.id.carSelectContainer).performClick();
        ActivityCarSelect select = Robolectric.buildActivity(ActivityCarSelect.class,
                shadowOf(main).peekNextStartedActivity()).setup().get();
        // Waits for more than five rows before any row is clicked.
        StubServerRule.waitFor("the vehicles", () -> rows(select.findViewById(R.id.dialogCarList)).size() > 5);
        return select;
    }

    /** Chooses the vehicle in the vehicle bar's list and hands the choice back to the main screen. */
    public static void choose(ActivityTabHost main, String nazev) {
        ActivityCarSelect select = carSelect(main);
        Intent request = shadowOf(main).getNextStartedActivity();
        clickRow(select.findViewById(R.id.dialogCarList), nazev);
        // Clicking a row finishes the selection screen. Only its result code is handed back below;
        // the result data passed is null.
        StubServerRule.waitFor("the choice", select::isFinishing);
        shadowOf(main).receiveResult(request, shadowOf(select).getResultCode(), null);
    }

    /** Logs in as demo and opens the main screen as the login does, once its dashboard has loaded. */
    public static ActivityController<ActivityTabHost> mainScreen() {
        // The assertion fails the test early if the login leads anywhere other than the tab host.
        Intent next = login("demo", "Demo1234");
        assertEquals(ActivityTabHost.class.getName(), next.getComponent().getClassName());
        ActivityController<ActivityTabHost> main = Robolectric.buildActivity(ActivityTabHost.class, next).setup();
        // The controller is returned, not the activity, so callers can drive the lifecycle
        // themselves.
        StubServerRule.waitFor("the dashboard", () -> !main.get().dashboardLoading);
        return main;
    }
}
