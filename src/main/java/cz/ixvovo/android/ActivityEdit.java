/*
 * An Android screen for editing one value, where the kind of value comes from a FragEditType
 * passed in the intent extras "type" and "value". Text and most number kinds send the typed text
 * back to the caller, or the original value if nothing was typed, under the result extra "data"
 * and then finish. Odometer and fuel-tank kinds instead check the number and send it to the server
 * through the selected vehicle, and finish only when the reply status is Ok. The fuel kind first
 * loads the current and last-trip tank levels to show in labels and as the hint. Static fields
 * keep the last tank and odometer values per vehicle id across openings of the screen, and the
 * place kind can fill its field from a reverse-geocoded device location.
 */
package cz.ixvovo.android;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.FAScreen;
import cz.ixvovo.android.common.Rtns;
import cz.ixvovo.android.model.Vozidlo;
import cz.ixvovo.android.model.VysledekOperace;
import cz.ixvovo.android.network.KJPDARequest;
import cz.ixvovo.android.network.NetworkUtils;
import cz.ixvovo.android.provider.VozidloMeta;
import cz.ixvovo.android.view.FragHeader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is itself the listener for the header buttons, the Enter key, the position button,
 * the Volley geocoding request, the KJPDA server requests and the Google API client. The Volley
 * onResponse(JSONObject) and the KJPDA onResponse(JSONObject, type) are separate overloads.
 */
public class ActivityEdit extends FragmentActivity
        implements FragHeader.EditListener, View.OnKeyListener, View.OnClickListener, Response.Listener<JSONObject>, Response.ErrorListener, KJPDARequest.KJPDAListener, GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {

    /**
     * The chosen kind decides the layout, the input type, the labels and whether the value is
     * returned or saved. The result code sent back is ordinal(), not index, so zakazky returns
     * code 0 while getIndex() gives 1.
     */
    public enum FragEditType {

        zakazky(1), poznamky(2), ucelTrasy(3), tachometr(4), nadrz(5),
        nazevVydaje(6), misto(7), popis(8), sazbaDPH(9), castkaZaklad(10), castkaCelkova(11), castkaDPH(12), cenaLitr(13), litru(14);

        private final int index;

        FragEditType(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

    }

    private static final String TAG = "ActivityEdit";
    /**
     * Read once in onCreate from the "type" extra, which must be present because onCreate switches
     * on it.
     */
    private FragEditType type;
    private FragHeader header;
    /**
     * The value passed in by the caller, shown as the hint and returned when the field is left
     * empty. For the fuel kind it is later replaced by the last-trip tank level from the server.
     */
    private String value;
    /**
     * Used for every kind except tachometr and nadrz, which use editDecimal.
     */
    private EditText edit;
    private EditText editDecimal;
    private boolean click;
    /**
     * Built only for the misto kind and null otherwise, which is why onResume and onPause check it
     * before use.
     */
    private GoogleApiClient mGoogleApiClient;

    //hodnoty nádrže a tachometru zachované mezi otevřeními obrazovky (podle ID vozidla)
    private static int idVozidlaSoucasneN;
    private static int idVozidlaPredchoziN;
    private static int idVozidlaSoucasneT;
    private static int idVozidlaPredchoziT;
    /**
     * Both hold the value in comma-decimal form, for example "12,5", ready to be used as a hint.
     */
    private static String predchoziNadrz = "";
    private static String predchoziTachometr = "";
    /**
     * Shared by the tank and odometer kinds. It is set to true when the screen is left with Back
     * and reset to false after a save is sent.
     */
    private static boolean zpet;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        type = (FragEditType) getIntent().getSerializableExtra("type");
        value = getIntent().getStringExtra("value");
        Log.d(TAG, value + " / " + getIntent().getStringExtra("value2"));

        // Only the fuel layout has the two tank-level labels that the stavNadrze and
        // stavNadrzePosledniTrasa replies fill in.
        setContentView((type == FragEditType.nadrz) ? R.layout.fragment_edit_fuel : R.layout.fragment_edit);

        FragmentManager fm = getSupportFragmentManager();
        header = (FragHeader) fm.findFragmentById(R.id.header);
        // When the activity is recreated, the fragment manager already holds the header, so a
        // second one is not added.
        if (header == null) {
            //header
            header = FragHeader.newInstance();
            fm.beginTransaction().replace(R.id.header, header).commit();

        }
        editDecimal = (EditText) findViewById(R.id.fragEditDecimalNumber);
        edit = (EditText) findViewById(R.id.fragEditValue);
        // The key listener goes only on the field that is visible for this kind, so Enter saves
        // from that field.
        if (type == FragEditType.tachometr || type == FragEditType.nadrz) {
            editDecimal.setOnKeyListener(this);
        } else {
            edit.setOnKeyListener(this);
        }

        final TextView title = (TextView) findViewById(R.id.fragEditTitle);
        final TextView info = (TextView) findViewById(R.id.fragEditInfo);
        TextView myPositionBtn = (TextView) findViewById(R.id.myPositionBtn);

        switch (type) {
            case poznamky:
                edit.setInputType(InputType.TYPE_CLASS_TEXT);
                info.setText(R.string.editNoteInfo);
                title.setText(R.string.note);
                break;

            case zakazky:
                edit.setInputType(InputType.TYPE_CLASS_TEXT);
                info.setText(R.string.editJobsInfo);
                title.setText(R.string.jobs);
                break;

            case ucelTrasy:

                edit.setInputType(InputType.TYPE_CLASS_TEXT);
                info.setText(getString(R.string.zbyva_znaku, "200"));
                title.setText(R.string.editNewTrackInfo);

                // The length filter caps input at 200 characters. The watcher shows how many are
                // left, so typing 150 characters shows 50.
                edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
                edit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                        String left = String.valueOf(200 - edit.length());
                        info.setText(getString(R.string.zbyva_znaku, left));
                    }
                });

                break;

            case tachometr: {

                // The id extra defaults to 1. If this vehicle differs from the one last edited,
                // the remembered odometer value is reset to the incoming value, so a number kept
                // for another vehicle is not offered.
                idVozidlaSoucasneT = getIntent().getIntExtra("id", 1);
                if (idVozidlaPredchoziT != idVozidlaSoucasneT) {
                    predchoziTachometr = value;
                }
                edit.setVisibility(View.GONE);
                editDecimal.setVisibility(View.VISIBLE);

                Vozidlo vozidlo = VozidloMeta.getVybraneVozidlo();
                // MaTachometr switches the labels between odometer and engine hours, but both use
                // the same field and save path.
                info.setText((vozidlo.MaTachometr) ? R.string.editTachoInfo : R.string.editMotohodInfo);
                title.setText((vozidlo.MaTachometr) ? R.string.tachometer : R.string.motohours);

                break;
            }

            case nadrz: {

                // This works like the odometer case: when the vehicle id differs from the one last
                // edited, the remembered tank value is reset to the incoming value.
                idVozidlaSoucasneN = getIntent().getIntExtra("id", 1);
                if (idVozidlaPredchoziN != idVozidlaSoucasneN) {
                    predchoziNadrz = value;
                }
                edit.setVisibility(View.GONE);
                editDecimal.setVisibility(View.VISIBLE);

                //omezení zadávané hodnoty na rozsah 0 až 99999
                InputFilterMinMax filter = new InputFilterMinMax(99999);
                edit.setFilters(new InputFilter[]{filter});

                // This starts an asynchronous request whose stavNadrze reply fills the
                // current-level label and then chains the last-trip request. That second reply
                // finally replaces value and the hint.
                VozidloMeta.getVybraneVozidlo().getStavNadrze(getSupportFragmentManager(), this);

                info.setText(R.string.editFuelInfo);
                title.setText(R.string.stav_nadrze_posledni_trasa_nadpis);

                break;
            }
            case nazevVydaje:
                edit.setInputType(InputType.TYPE_CLASS_TEXT);
                info.setText(R.string.editCostNameInfo);
                title.setText(R.string.enterName);
                break;
            case misto:

                edit.setInputType(InputType.TYPE_CLASS_TEXT);
                info.setText(R.string.editCostPlaceInfo);

                title.setText(R.string.place);

                myPositionBtn.setVisibility(View.VISIBLE);
                myPositionBtn.setOnClickListener(this);

                // The client is only built here. It is connected in onResume and disconnected in
                // onPause, and onClick reads the last location from it.
                mGoogleApiClient = new GoogleApiClient.Builder(this)
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();

                break;
            case popis:
                edit.setInputType(InputType.TYPE_CLASS_TEXT);
                info.setText(R.string.editCostDescriptionInfo);
                title.setText(R.string.description);
                break;
            case sazbaDPH:
                edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                info.setText(R.string.editCostDPHValueInfo);
                title.setText(R.string.vatPercent);
                break;
            case castkaZaklad:
                edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                info.setText(R.string.editCostAmountBasicInfo);
                title.setText(R.string.price);
                break;
            case castkaCelkova:
                edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                info.setText(R.string.editCostAmountTotalInfo);
                title.setText(R.string.total);
                break;
            case castkaDPH:
                edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                info.setText(R.string.editCostAmountVatInfo);
                title.setText(R.string.vat);
                break;
            case cenaLitr:
                edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                info.setText(R.string.editCostPriceLitreInfo);
                title.setText(R.string.pricePerLitre);
                break;
            case litru:
                edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                info.setText(R.string.editCostLitresInfo);
                title.setText(R.string.litres);
                break;
            default:

                break;
        }

        // When zpet is false (first opening or after a save), the hint is the incoming value with
        // its dot turned into a comma. After a Back exit for the same vehicle, a remembered value
        // that differs from the incoming one is shown instead: with "123,5" remembered and "120"
        // passed in, the hint is "123,5".
        if (type == FragEditType.tachometr) {
            Log.e("NADRZ 2", "NADRZ, predchoziTachometr: " + predchoziTachometr + ", value: + " + value);
            if(!zpet){
                value = value.replace(".", ",");
                editDecimal.setHint(value);
            }else{
                if((idVozidlaPredchoziT == idVozidlaSoucasneT) && !(predchoziTachometr.equals(value))){
                    predchoziTachometr = predchoziTachometr.replace(".",",");
                    editDecimal.setHint(predchoziTachometr);
                }else{
                    value = value.replace(".", ",");
                    editDecimal.setHint(value);
                }

            }
            // The keyboard is requested 50 ms after the focus request, not straight away in
            // onCreate.
            editDecimal.requestFocus();
            editDecimal.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editDecimal, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 50);
        } else if (type == FragEditType.nadrz) {
            Log.e("NADRZ 2", "NADRZ, predchoziNadrz: " + predchoziNadrz + ", value: + " + value);
            if(!zpet){
                value = value.replace(".", ",");
                editDecimal.setHint(value);
            } else{
                if((idVozidlaPredchoziN == idVozidlaSoucasneN) && !(predchoziNadrz.equals(value))){
                    predchoziNadrz = predchoziNadrz.replace(".",",");
                    editDecimal.setHint(predchoziNadrz);
                }else{
                    value = value.replace(".", ",");
                    editDecimal.setHint(value);
                }
            }
            editDecimal.requestFocus();
            editDecimal.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editDecimal, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 50);
        } else {
            // Other kinds use the value as a plain hint, with no dot-to-comma change.
            edit.setHint(value);
            edit.requestFocus();
            edit.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 50);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Setting this activity as the edit listener sends the header's left and right button
        // presses to onHeaderLeftBtnClick and onHeaderRightBtnClick.
        header.setupForEdit();
        header.setEditListener(this);
        click = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        KJPda.getApplication().getFirebaseAnalytics().setCurrentScreen(this, FAScreen.UpravaUdaju.toString(), null);
        // The client exists only for the misto kind.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }

        //Schování klávesnice při přechodu do nadřazené Activity
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The keyboard is hidden from whichever field this kind used.
        if (type == FragEditType.tachometr || type == FragEditType.nadrz) {
            imm.hideSoftInputFromWindow(editDecimal.getWindowToken(), 0);
        } else {
            imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
        }
    }

    public void onHeaderLeftBtnClick() {
    }

    public void onHeaderRightBtnClick() {
        // For odometer and tank, an empty field does nothing: val is only passed on when text was
        // typed, and the result comes later from the server reply.
        if (type == FragEditType.tachometr || type == FragEditType.nadrz) {
            String val = (editDecimal.getText().length() == 0) ? value : editDecimal.getText().toString();
            if (editDecimal.getText().length() > 0) {
                handleEdit(type, val);
            }
        } else {
            // For other kinds an empty field returns the original value. For example, popis with
            // nothing typed sends back the incoming value under "data", with result code 7, the
            // ordinal of popis.
            String val = (edit.getText().length() == 0) ? value : edit.getText().toString();
            setResult(type.ordinal(), new Intent().putExtra("data", val));
            Log.d(TAG, "Activity result: " + val);
            finish();
        }
    }

    /* Přijetí "Done" při zadání textu klávesnici */
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the key-down of Enter saves, so one press does not save twice. Returning false
        // still lets the view handle the key itself.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                onHeaderRightBtnClick();
            }
        }
        return false;
    }

    public void onClick(View v) {
        //zjistíme polohu uživatele a pokusíme se zjistit moncou adresu tohoto umístení
        Location l = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (l == null) {
            Toast.makeText(ActivityEdit.this, R.string.errorGPS, Toast.LENGTH_SHORT).show();
            return;
        }

        // The progress dialog shown here is closed in onResponse, onErrorResponse or
        // onVolleyError.
        DialogHelper.INSTANCE.changeMessage(R.string.searchingLocation, getSupportFragmentManager());

        String latitude = String.valueOf(l.getLatitude());
        String longitude = String.valueOf(l.getLongitude());

        // The server URL template is filled with the latitude first and the longitude second, as
        // decimal strings.
        String url = String.format(getResources().getString(R.string.reverseGeocodingServerURL), latitude, longitude);
        Log.e(TAG, url);

        NetworkUtils.INSTANCE.makePositionRequest(url, this, this);
    }

    /**
     * onErrorResponse Callback Metoda. Zavolána v případě Chyby vrácení Polohy
     */
    public void onErrorResponse(VolleyError error) {
        // This handles a failed geocoding request. It also runs when the reply is null or cannot
        // be parsed.
        DialogHelper.INSTANCE.dismissProgressDialog();
        Rtns.ShowAlertDialog(R.string.error, R.string.cannotloadGPSAddress, this);
    }

    /**
     * onVolleyError Callback Metoda. Zavolána v případě Chyby vrácení odpovědi
     */
    public void onVolleyError(VolleyError error) {
        // This closes the progress dialog and shows a connection error instead of the location
        // error.
        DialogHelper.INSTANCE.dismissProgressDialog();
        Rtns.ShowAlertDialog(R.string.error, R.string.error_connection, this);
    }

    //region ReverseGeocoding Callback
    /**
     * onResponse Callback Metoda. Zavolána v případě úspěšného vrácení Polohy
     */
    public void onResponse(JSONObject response) {

        // The dialog is closed first so that it goes away on every path below, including the early
        // returns.
        DialogHelper.INSTANCE.dismissProgressDialog();

        if (response == null) {
            onErrorResponse(null);
            return;
        }
        Log.d(TAG, "Position response: " + response.toString());

        try {
            JSONObject r = response.getJSONObject("response");
            Log.d(TAG, "Position - " + r.toString());

            // Any nonzero error code is only logged and leaves the field unchanged, with no alert
            // shown. Only 0 goes on to read the address.
            int error = r.getInt("error");
            switch (error) {
                case -1:
                    Log.e(TAG, "Position response error: Chybný argument (hodnota parametru, chybějící parametr apod.)");
                    return;
                case -2:
                    Log.e(TAG, "Position response error: Chyba autorizace");
                    return;
                case -3:
                    Log.e(TAG, "Position response error: Nepodporovaná hodnota parametru cmd");
                    return;
                case -10:
                    Log.e(TAG, "Position response error: Interní chyba");
                    return;
                case 0:
                    break;
                default:
                    return;
            }

            //Ok
            JSONArray resultItems = r.getJSONArray("resultitems");
            // Only the first result is used. An empty array makes getJSONObject throw a
            // JSONException, which leads to the error alert.
            JSONObject ri = resultItems.getJSONObject(0);

            String city = ri.getString("city");
            String street = ri.getString("street");
            String housenumber = ri.getString("housenumber");

            String adresa;
            // City "Brno", street "Main" and number "5" give "Brno - Main 5". With no city the
            // result is "Main 5". With no street it is just "Brno", and the house number is
            // dropped.
            if (city.length() > 0) {
                adresa = street.length() > 0 ? (city + " - " + street + " " + housenumber) : city;
            } else {
                adresa = street + " " + housenumber;
            }
            // The address is set as the text, not the hint, so saving returns it.
            edit.setText(adresa);
        } catch (JSONException e) {
            e.printStackTrace();
            onErrorResponse(null);
        }
    }
    //endregion


    //region setStav KJPDARequest listener

    public void onResponse(JSONObject jsonResponse, KJPDARequest.KJPDARequestType requestType) {
        // RESULT_OK is set before the request type is checked, so it is set for every KJPDA reply.
        setResult(RESULT_OK);
        double stav;
        switch (requestType) {
            case setStavNadrze:
            // Both save requests share this handling. Only Ok finishes the screen, while every
            // error status shows an alert and leaves the screen open for another try.
            case setStavTachometru:
                //zpracovani odpovedi
                DialogHelper.INSTANCE.dismissProgressDialog();
                try {
                    VysledekOperace vysledek = VysledekOperace.get(jsonResponse.getInt("Status"));
                    switch (vysledek) {
                        case DBChyba:
                            Rtns.ShowAlertDialog(R.string.error, R.string.error_db, this);
                            break;
                        case PrekrocenLimitZarovnani:
                            Rtns.ShowAlertDialog(R.string.error, R.string.limitError, this);
                            break;
                        case NeexistujiciTrasa:
                            Rtns.ShowAlertDialog(R.string.error, R.string.errorNotExistingTrace, this);
                            break;
                        case Ok:
                            finish();
                            break;
                        default:
                            Rtns.ShowAlertDialog(R.string.error, R.string.error_other, this);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
            case stavNadrze:
                // A missing Stav leaves 0, shown as "0,0". A reply of 42.5 is shown as "42,5".
                stav = 0;
                try {
                    stav = jsonResponse.getDouble("Stav");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String aktual = String.valueOf(stav);

                aktual = aktual.replace(".", ",");

                TextView tv = (TextView) findViewById(R.id.textView_nadrzAktualni);
                tv.setText(getString(R.string.aktualni_stav_nadrze, aktual));

                // The progress dialog stays up here and is closed by the chained last-trip reply.
                VozidloMeta.getVybraneVozidlo().getStavNadrzePosledniTrasa(getSupportFragmentManager(), this);
                break;
            case stavNadrzePosledniTrasa:
                // This reply ends the chain started in onCreate, so it closes the dialog.
                DialogHelper.INSTANCE.dismissProgressDialog();

                stav = 0;
                try {
                    stav = jsonResponse.getDouble("Stav");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String posledni = String.valueOf(stav);

                posledni = posledni.replace(".", ",");

                (((TextView) findViewById(R.id.textView_nadrzPosledniTrasa))).setText(getString(R.string.stav_nadrze_posledni_trasa, posledni));
                // Replacing value means a later Back exit remembers this last-trip level when zpet
                // is false.
                value = posledni;
                //zobrazit hodnotu v EditTextu jako hint
                editDecimal.setHint(value);
                break;
        }
    }



    @Override
    public void onReauthenticateError() {
    }

    //endregion

    private void handleEdit(FragEditType type, String value) {
        // Commas become dots so that Czech-style input such as "12,5" passes the check and parses.
        if (value != null) {
            value = value.replace(",", ".");
        }

        // The pattern needs 1 to 13 digits, optionally followed by a dot and any digits. "12,5"
        // passes as "12.5", "12." passes and parses to 12.0, and ".5" or "1.2.3" are refused with
        // an alert.
        if (!value.matches("[0-9]{1,13}(\\.[0-9]*)?")) {
            Rtns.ShowAlertDialog(R.string.error, R.string.error_number_format, this);
            return;
        }

        switch (type) {
            case nadrz:
                Log.e("NADRZ", "NADRZ, predchoziNadrz: " + predchoziNadrz + ", nastavuju " + Double.valueOf(value).toString());
                // The vehicle id and the normalised value are remembered before the request is
                // sent. "12.50" becomes "12.5" through Double.toString and then "12,5".
                idVozidlaPredchoziN = idVozidlaSoucasneN;
                predchoziNadrz = Double.valueOf(value).toString();
                predchoziNadrz = predchoziNadrz.replace(".",",");
                zpet = false;

                // The server reply arrives in onResponse with the type setStavNadrze, which
                // finishes the screen when the status is Ok.
                VozidloMeta.getVybraneVozidlo().setStavNadrze(getSupportFragmentManager(), this, Double.valueOf(value));
                break;
            case tachometr:
                idVozidlaPredchoziT = idVozidlaSoucasneT;
                predchoziTachometr = Double.valueOf(value).toString();
                predchoziTachometr = predchoziTachometr.replace(".",",");
                zpet = false;

                // The server reply arrives in onResponse with the type setStavTachometru.
                VozidloMeta.getVybraneVozidlo().setTachometr(getSupportFragmentManager(), this, Double.valueOf(value));
                break;
            default:
                break;
        }
    }


    /**
     * Back never calls the superclass and always finishes the screen itself. ucelTrasy returns
     * result code -2 with an int 0 under "data", while the other text kinds finish without setting
     * a result.
     */
    public void onBackPressed()
    {  if(this.type.equals(FragEditType.ucelTrasy))
    {
        setResult(-2, new Intent().putExtra("data", 0));
        finish();
    }else if(this.type.equals(FragEditType.nadrz)){
        // The value is only stored on the first Back since the last save. While zpet is already
        // true, the value remembered earlier is kept.
        if(!zpet){
            predchoziNadrz = value;
        }
        idVozidlaPredchoziN = idVozidlaSoucasneN;
        zpet = true;
        finish();
    }else if(this.type.equals(FragEditType.tachometr)){
        if(!zpet){
            predchoziTachometr = value;
        }
        idVozidlaPredchoziT = idVozidlaSoucasneT;
        zpet = true;
        finish();
    }else{
        finish();
    }
    }



    /**
     * This is empty because the location is read on demand in onClick rather than when the client
     * connects.
     */
    @Override
    public void onConnected(Bundle bundle) {
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }


    //region InputFilter
    public class InputFilterMinMax implements InputFilter {

        private float max;

        public InputFilterMinMax(float max) {
            this.max = max;
        }

        /**
         * The string is parsed as an integer, so "99999" works but "1.5" throws
         * NumberFormatException.
         */
        public InputFilterMinMax(String max) {
            this.max = Integer.parseInt(max);
        }

        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            try {
                // The existing text with the new text appended must parse as a float in range:
                // "12" plus "3" gives 123, which is accepted. A lone "-" does not parse, so it is
                // dropped.
                float input = Float.parseFloat(dest.toString() + source.toString());
                if (isInRange(max, input))
                    return null;
            } catch (NumberFormatException nfe) {
            }
            return "";
        }

        /**
         * With a positive limit the range is 0..limit, and with a negative one it is limit..0. With 99999,
         * typing "9" after "9999" is accepted, and one more "9" giving 999999 is refused.
         */
        private boolean isInRange(float limit, float input) {
            return limit > 0 ? (input >= 0 && input <= limit) : (input >= limit && input <= 0);
        }
    }
    //endregion
}
