/*
 * Holds a trip as Gson reads it from the server or from a trasy row, and works out its length in
 * time and its mean speed. Changes and point downloads go out through Vozidlo.request. The Cursor
 * cPolohy is transient, so Gson neither writes it into a row's JSON nor reads it back.
 */
package cz.ixvovo.android.model;

import android.database.Cursor;
import android.support.v4.app.FragmentManager;

import com.android.volley.VolleyError;

import cz.ixvovo.android.KJPda;
import cz.ixvovo.android.common.SaveTask;
import cz.ixvovo.android.common.Utils;
import cz.ixvovo.android.network.KJPDARequest.KJPDAListener;
import cz.ixvovo.android.network.KJPDARequest.KJPDARequestType;

import org.json.JSONObject;

import java.util.Date;

/**
 * A trip of a vehicle.
 */
public class Trasa {

    public int ID;
    public String Vyjezd;
    public String Prijezd;
    public String MistoVyjezdu;
    public String MistoPrijezdu;
    public boolean Ukoncena;
    public boolean Soukroma;
    public double DelkaFiremni;
    public double DelkaSoukroma;
    public int MaxRychlost;
    public String Ridic;
    public String RidicID;
    public String Ucel;
    public String Zakazky;
    public String Poznamka;
    /** The stored positions of the trip, read by MapUtils. */
    public transient Cursor cPolohy;

    /**
     * Time from departure to arrival, as a Date whose getTime() is the length in ms.
     */
    public Date getDuration() {
        // If Utils.getDate returns null for either time, the duration is 0. An arrival before
        // departure gives a negative length.
        Date vyjezd = Utils.getDate(Vyjezd);
        Date prijezd = Utils.getDate(Prijezd);
        return new Date(vyjezd == null || prijezd == null ? 0 : prijezd.getTime() - vyjezd.getTime());
    }

    /**
     * Average speed in km/h over the whole distance; 0 for a trip of no duration.
     */
    public double getAverageSpeed() {
        // Example: 08:00 to 09:30 is 5,400,000 ms, which is 1.5 h. With 60 km business and 15 km
        // private, the result is 75 / 1.5 = 50 km/h. A zero or negative duration returns 0 instead
        // of being divided by.
        double hours = getDuration().getTime() / 3600000.0;
        return hours > 0 ? (DelkaFiremni + DelkaSoukroma) / hours : 0;
    }

    public void setZmenaTrasy(FragmentManager fm, KJPDAListener listener, int vozidloId) {
        // Sends the editable fields. org.json drops a key whose value is null, so an unset Ridic
        // or Poznamka is left out of the body rather than sent as null.
        Vozidlo.request(fm, listener, KJPDARequestType.zmenaTrasy, "vozidlo_id", vozidloId, "trasa_id", ID,
                "Ridic", Ridic, "RidicID", RidicID, "Poznamka", Poznamka, "Zakazky", Zakazky,
                "Ucel", Ucel, "Soukroma", Soukroma);
    }

    /**
     * Downloads the trip's points; SaveTask bodyTrasy stores them and reports true, or false when
     * they could not be had.
     */
    public void getBodyTrasy(FragmentManager fm, final SaveTask.OnSaveTaskEndListener listener, int trasaId) {
        // Uses trasaId rather than ID, so the points of any trip can be asked for. Both failure
        // kinds reach the listener as plain false, so it cannot tell a network error from a lost
        // session.
        Vozidlo.request(fm, new KJPDAListener() {
            @Override
            public void onResponse(JSONObject response, KJPDARequestType type) {
                new SaveTask(KJPda.getResolver(), listener, SaveTask.SaveTaskType.bodyTrasy).execute(response);
            }

            @Override
            public void onVolleyError(VolleyError error) {
                listener.onSaveTaskEnd(false, SaveTask.SaveTaskType.bodyTrasy);
            }

            @Override
            public void onReauthenticateError() {
                listener.onSaveTaskEnd(false, SaveTask.SaveTaskType.bodyTrasy);
            }
        }, KJPDARequestType.bodyTrasy, "trasa_id", trasaId);
    }

    /**
     * Needs no vehicle, hence static; the body carries only the session id that NetworkUtils adds.
     */
    public static void getSeznamUceluTrasy(FragmentManager fm, KJPDAListener listener) {
        Vozidlo.request(fm, listener, KJPDARequestType.seznamUceluTrasy);
    }
}
