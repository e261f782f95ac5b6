/*
 * Holds a vehicle's state as read from the server and the local store, and turns each vehicle call
 * into a request through one helper. Every method builds a flat JSON body of key/value pairs.
 * NetworkUtils adds the session id and queues it, and the reply or error goes to the caller's
 * KJPDAListener. Trasa and Vydaj send their calls through the same helper. Only getPosledniTrasa
 * wraps the listener, to save or parse the trip before handing it over.
 */
package cz.ixvovo.android.model;

import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.android.volley.VolleyError;

import cz.ixvovo.android.KJPda;
import cz.ixvovo.android.R;
import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.SaveTask;
import cz.ixvovo.android.network.KJPDARequest.KJPDAListener;
import cz.ixvovo.android.network.KJPDARequest.KJPDARequestType;
import cz.ixvovo.android.network.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A vehicle and the requests made for it.
 */
public class Vozidlo {

    public enum DruhVozidla {
        Automobil,
        OsobniJednotka
    }

    /**
     * Server id, sent as vozidlo_id by the instance methods, so it must be set before any of them
     * is called.
     */
    public int ID;
    /** Row id in the local store. */
    public int _ID;
    public String Nazev;
    public String Spz;
    public int Druh;
    public boolean MaTachometr;
    public boolean MaMotohodiny;
    public double Tachometr;
    public double Motohodiny;
    public double StavNadrze;
    public boolean oblibene;
    public byte[] IkonaData;
    public ExterniZarizeni[] zarizeni;
    public Pozice posledniPozice;
    public Trasa posledniTrasa;

    /**
     * Sends a request whose body holds the given key/value pairs; with a FragmentManager the
     * progress dialog is shown first.
     */
    static void request(FragmentManager fm, KJPDAListener listener, KJPDARequestType type, Object... keyValues) {
        // A null FragmentManager skips the dialog, so calls made without a screen, such as
        // getVychoziVozidlo, can use this too.
        if (fm != null) {
            DialogHelper.INSTANCE.changeMessage(R.string.loading, fm);
        }
        try {
            JSONObject body = new JSONObject();
            // keyValues must alternate String keys and values. For example, "vozidlo_id", 5,
            // "hodnota", 12.5 gives {vozidlo_id:5, hodnota:12.5}. A null value drops its key, and
            // a key that is not a String fails the cast.
            for (int i = 0; i < keyValues.length; i += 2) {
                body.put((String) keyValues[i], keyValues[i + 1]);
            }
            NetworkUtils.INSTANCE.makeRequest(body, listener, type);
        } catch (JSONException e) {
            Log.e("Vozidlo", "request " + type, e);
        }
    }

    public static void getSeznamVozidel(FragmentManager fm, KJPDAListener listener) {
        request(fm, listener, KJPDARequestType.seznamVozidel);
    }

    /**
     * Passes no FragmentManager, so no dialog appears.
     */
    public static void getVychoziVozidlo(KJPDAListener listener) {
        request(null, listener, KJPDARequestType.vychoziVozidlo);
    }

    public static void getVicePozic(FragmentManager fm, KJPDAListener listener, int[] vozidloIds, boolean vse) {
        // Copies the ids into a JSON array; an empty array still sends the request, with an empty
        // list.
        JSONArray ids = new JSONArray();
        for (int id : vozidloIds) {
            ids.put(id);
        }
        // The request is tagged with its type, so NetworkUtils.stopAllPositions can cancel
        // whatever of it is still queued.
        request(fm, listener, KJPDARequestType.posledniPoziceViceVozidel, "vozidla", ids, "vse", vse);
    }

    public static void getSeznamRidicu(FragmentManager fm, KJPDAListener listener) {
        request(fm, listener, KJPDARequestType.seznamRidicu);
    }

    public void getStavTachometru(FragmentManager fm, KJPDAListener listener) {
        request(fm, listener, KJPDARequestType.stavTachometru, "vozidlo_id", ID);
    }

    public void getStavNadrze(FragmentManager fm, KJPDAListener listener) {
        request(fm, listener, KJPDARequestType.stavNadrze, "vozidlo_id", ID);
    }

    public void getStavNadrzePosledniTrasa(FragmentManager fm, KJPDAListener listener) {
        request(fm, listener, KJPDARequestType.stavNadrzePosledniTrasa, "vozidlo_id", ID);
    }

    public void setStavNadrze(FragmentManager fm, KJPDAListener listener, double hodnota) {
        // The new value goes in hodnota as a JSON number, next to the vehicle id.
        request(fm, listener, KJPDARequestType.setStavNadrze, "vozidlo_id", ID, "hodnota", hodnota);
    }

    public void setTachometr(FragmentManager fm, KJPDAListener listener, double hodnota) {
        request(fm, listener, KJPDARequestType.setStavTachometru, "vozidlo_id", ID, "hodnota", hodnota);
    }

    public void getPosledniPozice(FragmentManager fm, KJPDAListener listener, boolean adresa) {
        request(fm, listener, KJPDARequestType.posledniPozice, "vozidlo_id", ID, "adresa", adresa);
    }

    /**
     * Asks for the last trip (with its points when body is true); the trip arrives as the result
     * of onSaveTaskEnd, stored first in the local store when ulozit is true.
     */
    public <T extends KJPDAListener & SaveTask.OnSaveTaskEndListener> void getPosledniTrasa(
            FragmentManager fm, final T listener, boolean body, final boolean ulozit) {
        // The wrapper is needed because the reply is not passed on raw. The trip goes to
        // onSaveTaskEnd, while errors pass straight to the caller's own KJPDAListener methods,
        // which is why T must implement both interfaces.
        request(fm, new KJPDAListener() {
            @Override
            public void onResponse(JSONObject response, KJPDARequestType type) {
                // With ulozit, SaveTask stores the reply and then reports to the listener itself.
                if (ulozit) {
                    new SaveTask(KJPda.getResolver(), listener, SaveTask.SaveTaskType.posledniTrasa).execute(response);
                } else {
                    // Without ulozit nothing is stored and the Trasa object is parsed here. A
                    // reply without that object, or one that fails to parse, gives a null result.
                    JSONObject trasa = response.optJSONObject("Trasa");
                    listener.onSaveTaskEnd(trasa == null ? null : NetworkUtils.INSTANCE.parse(trasa, Trasa.class),
                            SaveTask.SaveTaskType.posledniTrasa);
                }
            }

            @Override
            public void onVolleyError(VolleyError error) {
                listener.onVolleyError(error);
            }

            @Override
            public void onReauthenticateError() {
                listener.onReauthenticateError();
            }
        }, KJPDARequestType.posledniTrasa, "vozidlo_id", ID, "body", body);
    }

    public void vratExterniZarizeni(FragmentManager fm, KJPDAListener listener) {
        request(fm, listener, KJPDARequestType.vratExterniZarizeni, "vozidlo_id", ID);
    }

    public void getSeznamPaliv(FragmentManager fm, KJPDAListener listener) {
        request(fm, listener, KJPDARequestType.seznamPaliv, "vozidlo_id", ID);
    }

    public void getSeznamServisnichUkonu(FragmentManager fm, KJPDAListener listener) {
        request(fm, listener, KJPDARequestType.seznamServisnichUkonu, "vozidlo_id", ID);
    }

    public void getVydaje(FragmentManager fm, KJPDAListener listener) {
        request(fm, listener, KJPDARequestType.vydaje, "vozidlo_id", ID);
    }

    public void getVychoziVydaj(FragmentManager fm, KJPDAListener listener) {
        request(fm, listener, KJPDARequestType.vydajVychoziHodnoty, "vozidlo_id", ID);
    }

    public void getTrasy(FragmentManager fm, KJPDAListener listener) {
        request(fm, listener, KJPDARequestType.trasy, "vozidlo_id", ID);
    }
}
