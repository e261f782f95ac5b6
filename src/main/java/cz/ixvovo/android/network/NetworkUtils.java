/*
 * Owns the single Volley queue and the send path for service calls: makeRequest adds the session
 * id, wraps the body in a KJPDARequest and queues it. When such a request gets a 401, KJPDARequest
 * calls reauthenticate. That logs in with the saved credentials and resends the failed body once,
 * with repeated set. parse turns replies into model classes with Gson, and two helpers cover the
 * geocoder GET and cancelling queued position requests.
 */
package cz.ixvovo.android.network;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import cz.ixvovo.android.KJPda;
import cz.ixvovo.android.common.SharedSettingsHelper;
import cz.ixvovo.android.common.Utils;
import cz.ixvovo.android.model.PrihlaseniVysledek;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the app's requests through one Volley queue and keeps the session: the id saved from the
 * login reply goes into every later request body as session_id.
 */
public enum NetworkUtils {
    INSTANCE;

    private static final String TAG = "NetworkUtils";

    private final Gson gson = new Gson();
    /**
     * Created on first use and then shared; all access goes through queue().
     */
    private RequestQueue queue;

    /**
     * Synchronized so that two threads calling it first at the same moment cannot create two
     * queues.
     */
    private synchronized RequestQueue queue() {
        if (queue == null) {
            queue = Volley.newRequestQueue(KJPda.getApplication());
        }
        return queue;
    }

    public void makeRequest(JSONObject data, KJPDARequest.KJPDAListener listener,
                            KJPDARequest.KJPDARequestType type) throws JSONException {
        send(data, listener, type, false);
    }

    private void send(JSONObject data, KJPDARequest.KJPDAListener listener,
                      KJPDARequest.KJPDARequestType type, boolean repeated) throws JSONException {
        // The login body carries credentials instead of a session id. Because put replaces an
        // existing key, a resent body gets the new id written over the stale one.
        if (type != KJPDARequest.KJPDARequestType.login) {
            data.put("session_id", Utils.getSessionId(KJPda.getApplication()));
        }
        queue().add(new KJPDARequest(data, listener, type, repeated));
    }

    /**
     * Logs in once more with the saved credentials and repeats the failed request; when that
     * login fails, the request's listener gets onReauthenticateError.
     */
    void reauthenticate(final KJPDARequest failed) {
        try {
            JSONObject login = new JSONObject();
            // Sent through makeRequest with type login, so it carries no session_id, and a 401 on
            // it reaches onVolleyError rather than another login.
            login.put("jmeno", SharedSettingsHelper.INSTANCE.getValueString("userNameSave"));
            login.put("heslo", SharedSettingsHelper.INSTANCE.getValueString("passwordSave"));
            login.put("verze_aplikace", 4);
            login.put("token", SharedSettingsHelper.INSTANCE.getValueString("registration_id"));
            login.put("typ_aplikace", 0);
            makeRequest(login, new KJPDARequest.KJPDAListener() {
                @Override
                public void onResponse(JSONObject response, KJPDARequest.KJPDARequestType type) {
                    // KJPDARequest saves this reply's SessionID before calling here, so the send
                    // below picks up the new session. A reply without PrihlaseniVysledek is read
                    // as -1.
                    if (PrihlaseniVysledek.get(response.optInt("PrihlaseniVysledek", -1)) != PrihlaseniVysledek.OK) {
                        onReauthenticateError();
                        return;
                    }
                    try {
                        // repeated is true, so a second 401 reports onReauthenticateError instead
                        // of logging in again.
                        send(failed.data, failed.listener, failed.type, true);
                    } catch (JSONException e) {
                        onReauthenticateError();
                    }
                }

                @Override
                public void onVolleyError(VolleyError error) {
                    onReauthenticateError();
                }

                @Override
                public void onReauthenticateError() {
                    if (failed.listener != null) {
                        failed.listener.onReauthenticateError();
                    }
                }
            }, KJPDARequest.KJPDARequestType.login);
        } catch (JSONException e) {
            // When this is reached, no login is sent and the failed request's listener gets no
            // call.
            Log.e(TAG, "reauthenticate: ", e);
        }
    }

    /**
     * Turns a reply into its Call* class; null when it does not parse.
     */
    public <T> T parse(JSONObject json, Class<T> cls) {
        try {
            // A null json gives null, and Gson parse failures and malformed numbers are logged and
            // also turned into null, so callers need only check for null.
            return json == null ? null : gson.fromJson(json.toString(), cls);
        } catch (JsonParseException | NumberFormatException e) {
            Log.e(TAG, "parse " + cls.getSimpleName(), e);
            return null;
        }
    }

    /**
     * A plain GET of a JSON reply (the reverse geocoder).
     */
    public void makePositionRequest(String url, Response.Listener<JSONObject> listener,
                                    Response.ErrorListener errorListener) {
        // This is not a KJPDARequest, so there is no session id, tag or 401 handling, and Volley's
        // default timeout, retries and caching apply.
        queue().add(new JsonObjectRequest(Request.Method.GET, url, null, listener, errorListener));
    }

    /**
     * Cancels the pending pages of posledniPoziceViceVozidel.
     */
    public void stopAllPositions() {
        queue().cancelAll(KJPDARequest.KJPDARequestType.posledniPoziceViceVozidel);
    }
}
