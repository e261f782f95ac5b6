/*
 * Holds one vehicle cost, created blank for the entry form and sent to the server as Gson JSON.
 * Gson skips transient fields, so tempDate, Mena and ServnisniUkon are never sent or kept in that
 * JSON. The Parcelable code therefore writes tempDate beside the JSON. After any parcel trip or
 * parse, the two looked-up Seznam items must be filled again with initSeznams.
 */
package cz.ixvovo.android.model;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.google.gson.Gson;

import cz.ixvovo.android.common.Utils;
import cz.ixvovo.android.network.KJPDARequest.KJPDAListener;
import cz.ixvovo.android.network.KJPDARequest.KJPDARequestType;
import cz.ixvovo.android.provider.SeznamMeta;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * A cost of a vehicle; amounts in the currency MenaID, SazbaDPH in percent.
 */
public class Vydaj implements Parcelable {

    /**
     * Shared by sending, parceling and unparceling; being static, it is not serialized into the
     * JSON itself.
     */
    private static final Gson GSON = new Gson();

    public int ID;
    public String Nazev;
    public String Misto;
    public String Datum;
    public String Popis;
    public String ServisniUkonID;
    public boolean Soukromy;
    public String MenaID;
    public double SazbaDPH;
    public double CastkaZaklad;
    public double CastkaCelkem;
    public double CastkaDPH;
    public boolean Phm;
    public int TypPalivaID;
    public String TypPalivaNazev;
    public double CenaLitr;
    public double PocetLitru;
    /** Datum while it is edited. */
    public transient String tempDate;
    public transient Seznam Mena;
    public transient Seznam ServnisniUkon;

    public Vydaj(Date datum, String menaID, double sazbaDPH, String nazev, int typPalivaID, String typPalivaNazev) {
        // The date is formatted once as text with milliseconds, and the editable copy starts out
        // equal to it.
        Datum = Utils.getTimeForServer("yyyy-MM-dd HH:mm:ss.SSS", datum);
        tempDate = Datum;
        MenaID = menaID;
        SazbaDPH = sazbaDPH;
        Nazev = nazev;
        TypPalivaID = typPalivaID;
        TypPalivaNazev = typPalivaNazev;
    }

    /**
     * Fills Mena and ServnisniUkon with the stored list items of MenaID and ServisniUkonID.
     */
    public void initSeznams(ContentResolver cr) {
        Mena = find(cr, SeznamMeta.TypSeznamu.mena, MenaID);
        ServnisniUkon = find(cr, SeznamMeta.TypSeznamu.servisniUkon, ServisniUkonID);
    }

    private static Seznam find(ContentResolver cr, SeznamMeta.TypSeznamu typ, String id) {
        // A null id skips the query and gives null, as for a cost with no service action.
        if (id == null) {
            return null;
        }
        // The list type is matched by its ordinal as text, so servisniUkon is "2". Only the first
        // matching row is used, and the cursor is closed on every path.
        Cursor c = cr.query(SeznamMeta.URI, null, "typ = ? AND id = ?",
                new String[]{String.valueOf(typ.ordinal()), id}, null);
        try {
            return c != null && c.moveToFirst() ? SeznamMeta.make(c) : null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public void zapisVydaj(int vozidloId, int druhVozidla, FragmentManager fm, KJPDAListener listener) {
        try {
            // The cost is nested as a JSON object built by Gson, so renaming a public field
            // changes the key the server receives. The JSONException caught here comes from
            // building that object.
            Vozidlo.request(fm, listener, KJPDARequestType.zapisVydaj, "vozidlo_id", vozidloId,
                    "druh_vozidla", druhVozidla, "vydaj", new JSONObject(GSON.toJson(this)));
        } catch (JSONException e) {
            Log.e("Vydaj", "zapisVydaj", e);
        }
    }

    public static void getSeznamMen(FragmentManager fm, KJPDAListener listener) {
        Vozidlo.request(fm, listener, KJPDARequestType.seznamMen);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order matters: createFromParcel reads the JSON first and tempDate second.
        dest.writeString(GSON.toJson(this));
        dest.writeString(tempDate);
    }

    public static final Creator<Vydaj> CREATOR = new Creator<Vydaj>() {
        @Override
        public Vydaj createFromParcel(Parcel in) {
            // Gson builds the object without running the constructor, so fields absent from the
            // JSON keep Java defaults, and Mena and ServnisniUkon come back null.
            Vydaj vydaj = GSON.fromJson(in.readString(), Vydaj.class);
            vydaj.tempDate = in.readString();
            return vydaj;
        }

        @Override
        public Vydaj[] newArray(int size) {
            return new Vydaj[size];
        }
    };
}
