/*
 * Collects the outcome of a request or a SaveTask. Each callback stores its value in a public
 * field and then sets ended, so await, which polls ended through StubServerRule.waitFor, returns
 * only after the field is filled. request sends a body built from key and value pairs, the way the
 * screens send it, and returns the reply, which is null if the request ended in an error instead.
 */
package cz.ixvovo.android;

import com.android.volley.VolleyError;

import cz.ixvovo.android.common.SaveTask;
import cz.ixvovo.android.network.KJPDARequest;
import cz.ixvovo.android.network.NetworkUtils;

import org.json.JSONObject;

/**
 * Keeps what a request or a SaveTask reported.
 */
public class Replies implements KJPDARequest.KJPDAListener, SaveTask.OnSaveTaskEndListener {

    public JSONObject response;
    public VolleyError error;
    public boolean reauthenticateError;
    public Object saved;
    /**
     * Never reset, so each request needs its own Replies; a reused one returns from await at once.
     */
    public boolean ended;

    @Override
    public void onResponse(JSONObject response, KJPDARequest.KJPDARequestType type) {
        this.response = response;
        ended = true;
    }

    @Override
    public void onVolleyError(VolleyError error) {
        this.error = error;
        ended = true;
    }

    @Override
    public void onReauthenticateError() {
        reauthenticateError = true;
        ended = true;
    }

    @Override
    public void onSaveTaskEnd(Object result, SaveTask.SaveTaskType type) {
        saved = result;
        ended = true;
    }

    public Replies await() {
        StubServerRule.waitFor("a reply", () -> ended);
        return this;
    }

    /** Sends a request the way the screens do and waits for its reply. */
    public static JSONObject request(KJPDARequest.KJPDARequestType type, Object... keyValues) throws Exception {
        Replies replies = new Replies();
        // keyValues alternate key and value, and StubServerRule.body turns them into the request
        // body.
        NetworkUtils.INSTANCE.makeRequest(StubServerRule.body(keyValues), replies, type);
        return replies.await().response;
    }
}
