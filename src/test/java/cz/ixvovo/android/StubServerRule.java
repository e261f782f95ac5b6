/*
 * JUnit rule that gives each test a known environment. before() grants permissions, clears the
 * remembered vehicle, reports Wi-Fi connected and mobile data disconnected, and starts StubServer
 * on the port in R.string.webService. after() drains in order: it cancels Volley requests, waits
 * for queued SaveTasks and then for the support loaders' pool, and only then stops the server and
 * shuts the content provider. waitFor and body are static helpers the tests share.
 */
package cz.ixvovo.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;

import com.android.volley.RequestQueue;

import cz.ixvovo.android.network.NetworkUtils;
import cz.ixvovo.android.provider.VozidloMeta;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import server.StubServer;

/**
 * Starts the stand-in web service with fresh data on the port that R.string.webService names,
 * and waits for replies, which arrive on the main looper.
 */
public class StubServerRule extends ExternalResource {

    /**
     * Public so a test can stop the server partway through, as the failed-refresh test does.
     */
    public StubServer server;

    @Override
    protected void before() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // VozidloMeta keeps the current vehicle between calls, as StoreTest's assertSame shows, so
        // a vehicle chosen in an earlier test is cleared here.
        VozidloMeta.forgetVybraneVozidlo();
        // the device is on Wi-Fi, its mobile data off
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, "WIFI", true));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, "MOBILE", false));
        // The port comes from the URI in the app's own web service string, so the app's requests
        // reach this server.
        server = StubServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.webService)).getPort());
    }

    private static NetworkInfo network(int type, String name, boolean connected) {
        // The arguments are the state, the type, subtype 0, available, and connected matching the
        // state.
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected);
        // newInstance leaves the type name unset, so it is written by reflection to make
        // getTypeName return "WIFI" or "MOBILE".
        ReflectionHelpers.setField(info, "mTypeName", name);
        return info;
    }

    /** Leaves nothing in flight: the app's queued requests are cancelled and its background saves and loads end first. */
    @Override
    protected void after() {
        // The app's queue is read by reflection and is null if no request was ever made. The
        // always-true filter cancels every request.
        RequestQueue queue = ReflectionHelpers.getField(NetworkUtils.INSTANCE, "queue");
        if (queue != null) {
            queue.cancelAll(request -> true);
        }
        // SERIAL_EXECUTOR runs tasks one at a time in order, so countDown runs only after every
        // SaveTask queued before it. The await's result is not checked, so after 15 seconds the
        // teardown carries on.
        CountDownLatch saved = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(saved::countDown);
        try {
            saved.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // a loader still querying when the store shuts would end the run through the app's crash handler
        ThreadPoolExecutor loads = ReflectionHelpers.getStaticField(
                ReflectionHelpers.loadClass(getClass().getClassLoader(), "android.support.v4.content.ModernAsyncTask"),
                "THREAD_POOL_EXECUTOR");
        // Waits until the loaders' pool has no running task and nothing queued.
        waitFor("the loaders", () -> loads.getActiveCount() == 0 && loads.getQueue().isEmpty());
        // The server stops only once the drains above are done. The provider is then shut through
        // the app's authority, after its loaders have finished.
        server.stop();
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        ContentProviderClient client = cr.acquireContentProviderClient(KJPda.getProvideAuthority());
        client.getLocalContentProvider().shutdown();
        client.close();
    }

    /**
     * Each pass idles the main looper, so queued replies and callbacks run, then checks the
     * condition; the 20 ms sleep gives background threads time. An exception from the condition
     * ends the wait at once as an AssertionError named by what, and after 15 seconds fail reports
     * a timeout.
     */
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

    /**
     * Reads the arguments as key and value pairs, so body("ID", 9001, "typ", 1) gives
     * {"ID":9001,"typ":1}. Keys must be Strings, and an odd count throws
     * ArrayIndexOutOfBoundsException at the last key.
     */
    public static JSONObject body(Object... keyValues) throws Exception {
        JSONObject body = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            body.put((String) keyValues[i], keyValues[i + 1]);
        }
        return body;
    }
}
