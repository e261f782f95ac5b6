/*
 * Covers the login, logout, password resend and password change screens against the stub server.
 * Each flow is driven through its views, and its lasting effect is checked in
 * SharedSettingsHelper: the login flag, the stored password and the access flags from the login
 * reply. A wrong password, a refused vehicle list and invalid input each end in an alert or toast
 * from the app's own resources, and the tests compare against those texts.
 */
package cz.ixvovo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.SharedSettingsHelper;
import cz.ixvovo.android.model.PrihlaseniVysledek;
import cz.ixvovo.android.network.KJPDARequest.KJPDARequestType;
import cz.ixvovo.android.provider.VozidloMeta;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Rule
    public final StubServerRule stub = new StubServerRule();

    private static String text(int id) {
        // Resource texts come from the application, so the checks follow the app's wording rather
        // than literals.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void goodCredentialsReachTheMainScreenWithTheDefaultVehicle() {
        ActivityTabHost main = Screens.mainScreen().get();

        // The stub account has five vehicles; after login the one with ID 101 is selected and its
        // name is shown in the header.
        assertEquals(5, VozidloMeta.getIdsMap(main.getContentResolver()).size());
        assertEquals(101, VozidloMeta.getVybraneVozidlo().ID);
        assertEquals("Octavia", ((TextView) main.findViewById(R.id.carSelectName)).getText().toString());
        assertFalse(main.isFinishing());
        // The access flags are stored from the login reply: alerts allowed, chat not.
        assertTrue(SharedSettingsHelper.INSTANCE.getValueBoolean("PristupAlerty"));
        assertFalse(SharedSettingsHelper.INSTANCE.getValueBoolean("PristupChat"));
        // With the checkboxes left as they start, the password is stored; the next test shows that
        // clearing both boxes stops this.
        assertEquals("Demo1234", SharedSettingsHelper.INSTANCE.getValueString(ActivityLogin.passwordSave));
    }

    @Test
    public void aPasswordNeitherRememberedNorKeptLoggedInIsNotStored() {
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        Screens.type(login, R.id.editTextLogInEmail, "demo");
        Screens.type(login, R.id.editTextLogInPassword, "Demo1234");
        ((View) login.findViewById(R.id.rememberMe).getParent()).performClick();
        ((View) login.findViewById(R.id.stayLogin).getParent()).performClick();
        login.findViewById(R.id.buttonLog).performClick();
        // Waiting for the next screen makes sure the login has finished before the stored password
        // is read.
        Screens.nextStarted();
        assertEquals("", SharedSettingsHelper.INSTANCE.getValueString(ActivityLogin.passwordSave));
    }

    @Test
    public void aVehicleListThatCannotBeStoredEndsTheLoginWithItsAlert() throws Exception {
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        // as the login shows it while the vehicle list is on its way
        DialogHelper.INSTANCE.changeMessage(R.string.logingIn, login.getSupportFragmentManager());
        // An empty reply for the vehicle list cannot be stored, which must end the login with its
        // alert.
        login.onResponse(new JSONObject(), KJPDARequestType.seznamVozidel);
        assertEquals(login.getString(R.string.cannotloadVehicleList), Screens.alert());
        // The progress dialog is gone too, so the login is not left hanging.
        assertNull(login.getSupportFragmentManager().findFragmentByTag("progress"));
    }

    @Test
    public void aWrongPasswordShowsItsTextAndStays() {
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        Screens.type(login, R.id.editTextLogInEmail, "demo");
        Screens.type(login, R.id.editTextLogInPassword, "wrong");
        login.findViewById(R.id.buttonLog).performClick();
        // The alert is checked with contains because it may carry more text than the bad-password
        // string.
        assertTrue(Screens.alert().contains(text(R.string.badPassword)));
        assertFalse(login.isFinishing());
        // The login screen stays, and no other screen is started.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void enterInThePasswordFieldLogsIn() {
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        Screens.type(login, R.id.editTextLogInEmail, "demo");
        Screens.type(login, R.id.editTextLogInPassword, "Demo1234");
        // Enter in the password field logs in just as the button does.
        login.findViewById(R.id.editTextLogInPassword).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(ActivityTabHost.class.getName(), Screens.nextStarted().getComponent().getClassName());
    }

    @Test
    public void theLinksOpenThePrivacyPolicyAndTheResendScreen() {
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        login.findViewById(R.id.textview_privacy_policy).performClick();
        // The privacy link starts a view intent whose data is the URL from the resources.
        assertEquals(text(R.string.privacyPolicyUrl), shadowOf(login).getNextStartedActivity().getDataString());
        login.findViewById(R.id.textview_forgotten_password).performClick();
        assertEquals(ActivityPassResend.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theResendScreenRefusesAnEmptyName() {
        ActivityPassResend resend = Robolectric.buildActivity(ActivityPassResend.class).setup().get();
        // An email alone is not enough: with the user name empty, the send is refused with a
        // toast.
        Screens.type(resend, R.id.editText_email, "demo@example.com");
        resend.findViewById(R.id.button_send).performClick();
        assertEquals(text(R.string.invalid_username), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anInvalidPasswordLeadsToItsChangeWhichTheServiceThenTakes() throws Exception {
        // For this account the server reports the password as invalid, so the login goes to the
        // password change screen.
        Intent next = Screens.login("novak", "Novak1234");
        assertEquals(ActivityPassChange.class.getName(), next.getComponent().getClassName());
        ActivityPassChange change = Robolectric.buildActivity(ActivityPassChange.class, next).setup().get();

        // A password without a digit is refused before anything is sent.
        Screens.type(change, R.id.editText_password, "Withoutdigit");
        Screens.type(change, R.id.editText_password_confirm, "Withoutdigit");
        change.findViewById(R.id.button_send).performClick();
        assertEquals(text(R.string.digit_needed), ShadowToast.getTextOfLatestToast());

        Screens.type(change, R.id.editText_password, "Better2026");
        Screens.type(change, R.id.editText_password_confirm, "Better2026");
        change.findViewById(R.id.button_send).performClick();
        // A valid new password is sent, and success ends in an alert.
        assertEquals(text(R.string.password_changed), Screens.alert());

        // Logging in with the new password proves the server took the change.
        int result = Replies.request(KJPDARequestType.login, "jmeno", "novak", "heslo", "Better2026").getInt("PrihlaseniVysledek");
        assertEquals(PrihlaseniVysledek.OK, PrihlaseniVysledek.get(result));
    }

    @Test
    public void theHeadersButtonLogsOutToTheLoginScreen() {
        ActivityTabHost main = Screens.mainScreen().get();
        main.findViewById(R.id.headerSmallBtn).performClick();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityLogin.class.getName(), next.getComponent().getClassName());
        // Logout clears the stored login flag, so the next start goes to the login screen.
        assertFalse(SharedSettingsHelper.INSTANCE.getValueBoolean("login"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void staysLoggedInOnlyWhenAskedTo() {
        // After one login, a new main screen starts without asking again.
        Screens.mainScreen();
        ActivityTabHost again = Robolectric.buildActivity(ActivityTabHost.class).setup().get();
        assertFalse(again.isFinishing());

        // With the stay-logged-in setting cleared, the next main screen finishes itself and starts
        // the login screen.
        SharedSettingsHelper.INSTANCE.saveValueBoolean("savelogin", false);
        ActivityTabHost redirected = Robolectric.buildActivity(ActivityTabHost.class).setup().get();
        assertTrue(redirected.isFinishing());
        assertEquals(ActivityLogin.class.getName(), shadowOf(redirected).getNextStartedActivity().getComponent().getClassName());
    }
}
