package cz.ixvovo.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Drives the app's screens as a user does.
 */
public class Screens {

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The activity the app starts next, once it has started one. */
    public static Intent nextStarted() {
        StubServerRule.waitFor("a started activity",
                () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Logs in on the login screen and returns what it opens next. */
    public static Intent login(String jmeno, String heslo) {
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        type(login, R.id.editTextLogInEmail, jmeno);
        type(login, R.id.editTextLogInPassword, heslo);
        login.findViewById(R.id.buttonLog).performClick();
        return nextStarted();
    }

    /** Logs in as demo and opens the main screen as the login does. */
    public static ActivityController<ActivityTabHost> mainScreen() {
        Intent next = login("demo", "Demo1234");
        assertEquals(ActivityTabHost.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ActivityTabHost.class, next).setup();
    }
}
