/*
 * Checks application start-up and reporting. The application object registers itself for
 * KJPda.getApplication, and ACRA and AppCenter take their keys from the app's resources. A
 * GAHelper action reaches the Firebase analytics object, whose events list records it. Crash
 * reports sent through ACRA reach the stub server, which collects them in crashReports.
 */
package cz.ixvovo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.microsoft.appcenter.AppCenter;

import cz.ixvovo.android.common.FAAction;
import cz.ixvovo.android.common.GAAction;
import cz.ixvovo.android.common.GAHelper;

import org.acra.ACRA;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KJPdaTest {

    @Rule
    public final StubServerRule stub = new StubServerRule();

    @Test
    public void startsFromManifestAndSendsActionsToFirebase() {
        KJPda app = (KJPda) RuntimeEnvironment.getApplication();
        assertEquals(app, KJPda.getApplication());
        assertEquals(app.getString(R.string.formKey), ACRA.getConfig().formKey());
        assertEquals(app.getString(R.string.appCenter), AppCenter.appSecret);

        GAHelper.sendAction(GAAction.Prihlaseni);

        // The GA action is recorded under the name of the FAAction of the same name.
        assertTrue(app.getFirebaseAnalytics().events.contains(FAAction.Prihlaseni.toString()));
    }

    @Test
    public void crashReportsReachTheCrashReceiver() {
        ACRA.getErrorReporter().handleSilentException(new IllegalStateException("boom"));
        // The report is sent in the background, so the test waits for it to arrive.
        StubServerRule.waitFor("the crash report", () -> !stub.server.crashReports.isEmpty());
        // The STACK_TRACE field carries the exception message, which ties the report to this
        // exception.
        assertTrue(stub.server.crashReports.get(0).get("STACK_TRACE").getAsString().contains("boom"));
    }
}
