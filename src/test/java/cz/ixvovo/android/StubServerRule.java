package cz.ixvovo.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.net.Uri;
import android.os.Looper;

import cz.ixvovo.android.provider.VozidloMeta;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import server.StubServer;

/**
 * Starts the stand-in web service with fresh data on the port that R.string.webService names,
 * and waits for replies, which arrive on the main looper.
 */
public class StubServerRule extends ExternalResource {

    public StubServer server;

    @Override
    protected void before() {
        VozidloMeta.forgetVybraneVozidlo();
        server = StubServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.webService)).getPort());
    }

    @Override
    protected void after() {
        server.stop();
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        ContentProviderClient client = cr.acquireContentProviderClient(KJPda.getProvideAuthority());
        client.getLocalContentProvider().shutdown();
        client.close();
    }

    public static void waitFor(String what, Callable<Boolean> done) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (done.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        fail("timed out waiting for " + what);
    }

    public static JSONObject body(Object... keyValues) throws Exception {
        JSONObject body = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            body.put((String) keyValues[i], keyValues[i + 1]);
        }
        return body;
    }
}
