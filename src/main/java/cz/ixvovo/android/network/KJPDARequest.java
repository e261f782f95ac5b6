/*
 * Builds one POST to the service, parses the reply body as a JSON object and routes the outcome to
 * a KJPDAListener. A login reply's SessionID is saved before the listener runs. A 401 on any other
 * type is handed once to NetworkUtils.reauthenticate, which resends the same data with repeated
 * set. A second 401 becomes onReauthenticateError.
 */
package cz.ixvovo.android.network;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import cz.ixvovo.android.KJPda;
import cz.ixvovo.android.common.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

/**
 * A JSON POST to the web service: the URL is the service address plus the request type's name.
 * An HTTP 401 (session unknown or expired) makes NetworkUtils log in again once and repeat it.
 */
public class KJPDARequest extends JsonRequest<JSONObject> {

    public interface KJPDAListener {
        void onResponse(JSONObject response, KJPDARequestType type);

        void onVolleyError(VolleyError error);

        void onReauthenticateError();
    }

    public enum KJPDARequestType {
        login, odhlasit, nastaveniUzivatele, heslozmena, heslozapomenute,
        seznamVozidel, vychoziVozidlo, posledniPoziceViceVozidel, ikona,
        stavTachometru, stavNadrze, stavNadrzePosledniTrasa, setStavNadrze, setStavTachometru,
        posledniPozice, posledniTrasa, vratExterniZarizeni,
        seznamRidicu, seznamUceluTrasy, seznamMen, seznamPaliv, seznamServisnichUkonu,
        vydaje, vydajVychoziHodnoty, zapisVydaj,
        trasy, zmenaTrasy, bodyTrasy, hlaseniNacist, log
    }

    /**
     * Kept so reauthenticate can resend the same body, listener and type.
     */
    final JSONObject data;
    final KJPDAListener listener;
    final KJPDARequestType type;
    private final boolean repeated;

    KJPDARequest(JSONObject data, KJPDAListener listener, KJPDARequestType type, boolean repeated) {
        // Volley's own listeners are null because deliverResponse and deliverError are overridden
        // and call the KJPDAListener instead.
        super(Method.POST, KJPda.getServerAddress() + type.name(), data.toString(), null, null);
        this.data = data;
        this.listener = listener;
        this.type = type;
        this.repeated = repeated;
        // Using the type as tag lets NetworkUtils cancel every queued request of one type.
        setTag(type);
        setShouldCache(false);
        // The timeout is four times Volley's default of 2500 ms, so 10000 ms. With 0 retries, a
        // request that times out is not sent again.
        setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS * 4, 0, 1f));
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header, with UTF-8 when none is named. A
            // body that is not a JSON object becomes a ParseError.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        if (type == KJPDARequestType.login) {
            Utils.saveSessionId(response.optString("SessionID"), KJPda.getApplication());
        }
        if (listener != null) {
            listener.onResponse(response, type);
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        boolean unauthorized = error.networkResponse != null && error.networkResponse.statusCode == 401;
        // Login is excluded, so a 401 on login goes to onVolleyError instead of starting another
        // login.
        if (unauthorized && type != KJPDARequestType.login) {
            if (!repeated) {
                NetworkUtils.INSTANCE.reauthenticate(this);
            } else if (listener != null) {
                listener.onReauthenticateError();
            }
        } else if (listener != null) {
            listener.onVolleyError(error);
        }
    }
}
