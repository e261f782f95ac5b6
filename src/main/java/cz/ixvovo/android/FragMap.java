/*
 * Loads a local HTML page into a WebView and drives it with JavaScript calls once onPageFinished
 * has run; the page calls back through MapInterface for map settings, point colours and markers.
 * onUnitChanged reads ActivityTabHost's map mode. Positions come back as KJPDA answers in
 * onResponse and go to showPositions. A trip's points come through onSaveTaskEnd, loader 0 and
 * onLoadFinished, which fills trasa, polohy and maxSpeed for MapInterface. The MapMenu position
 * and track buttons change the host's mode, which calls onUnitChanged again.
 */
package cz.ixvovo.android;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.android.volley.VolleyError;
import com.google.gson.Gson;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.MapUtils;
import cz.ixvovo.android.common.Rtns;
import cz.ixvovo.android.common.SaveTask;
import cz.ixvovo.android.common.Utils;
import cz.ixvovo.android.common.WebAppParentInterface;
import cz.ixvovo.android.model.CallAktualniPoziceViceVozidel;
import cz.ixvovo.android.model.CallPoziceResult;
import cz.ixvovo.android.model.GPSPoloha;
import cz.ixvovo.android.model.Pozice;
import cz.ixvovo.android.model.Trasa;
import cz.ixvovo.android.model.Vozidlo;
import cz.ixvovo.android.model.ZobrazeniMapy;
import cz.ixvovo.android.network.KJPDARequest;
import cz.ixvovo.android.network.NetworkUtils;
import cz.ixvovo.android.provider.PolohyMeta;
import cz.ixvovo.android.provider.VozidloMeta;
import cz.ixvovo.android.view.FragHeader;
import cz.ixvovo.android.view.MapMenu;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * The map tab: the map page with the current vehicle's last position (Poloha), its last trip
 * (Trasa) or the last positions of the selected vehicles (ViceVozidel), as the host's map mode says.
 */
public class FragMap extends FragmentRoot implements MapMenu.MapMenuListener, KJPDARequest.KJPDAListener,
        SaveTask.OnSaveTaskEndListener, LoaderManager.LoaderCallbacks<Cursor>, FragHeader.HeaderListener {

    private static final String TAG = "FragMap";

    private WebView mapWebView;
    private MapMenu mapMenu;
    /**
     * false until the page has loaded; until then onUnitChanged does nothing.
     */
    private boolean pageLoaded;
    /**
     * The trip last asked for; set in onUnitChanged and read by onLoadFinished and MapInterface.
     */
    private Trasa trasa;
    /**
     * Points of that trip; MapInterface's markers take the first and last of them.
     */
    private List<GPSPoloha> polohy;
    /**
     * Highest Rychlost among polohy, the scale for findPointColor.
     */
    private int maxSpeed;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.openlayers_track_map, container, false);
        // The tab's header sits above the map, so the page needs neither the header container
        // nor the room kept for it.
        v.findViewById(R.id.header).setVisibility(View.GONE);
        ((RelativeLayout.LayoutParams) v.findViewById(R.id.customMapFrame).getLayoutParams()).topMargin = 0;
        mapMenu = (MapMenu) v.findViewById(R.id.mapMenu);
        mapMenu.setMapMenuListener(this);
        mapWebView = (WebView) v.findViewById(R.id.customMap);
        // Script and the Android object are set before loadUrl so the page can use them while it
        // loads.
        mapWebView.getSettings().setJavaScriptEnabled(true);
        mapWebView.addJavascriptInterface(new MapInterface(), "Android");
        mapWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                pageLoaded = true;
                // The first redraw happens here when onResume ran before the page was ready.
                onUnitChanged();
            }
        });
        // Reset for every new view, because a recreated view loads the page again.
        pageLoaded = false;
        mapWebView.loadUrl("file:///android_asset/www/track_map.html");
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        FragHeader header = (FragHeader) getActivity().getSupportFragmentManager().findFragmentById(R.id.header);
        // The header belongs to the host and is found by id; it is set up for the vehicle, with
        // this fragment handling its small button.
        header.setupForVehicle();
        header.setHeaderListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws on every resume, which also applies a mode chosen while the map was hidden.
        onUnitChanged();
    }

    /**
     * Leaving the map (another tab, logout) ends its auto refresh; only a tap starts it again.
     */
    @Override
    public void onPause() {
        super.onPause();
        mapMenu.stopAutorefreshingMap();
    }

    /**
     * Shows what the host's map mode asks for, once the page is loaded.
     */
    @Override
    public void onUnitChanged() {
        if (!pageLoaded) {
            return;
        }
        Vozidlo vozidlo = getVehicle();
        switch (((ActivityTabHost) getActivity()).getMapMode()) {
            case Poloha:
                mapMenu.setUpForMode(TAG, MapMenu.MapMenuMode.position);
                // The answer comes to onResponse as posledniPozice.
                vozidlo.getPosledniPozice(getFragmentManager(), this, true);
                break;
            case Trasa:
                mapMenu.setUpForMode(TAG, MapMenu.MapMenuMode.track);
                trasa = vozidlo.posledniTrasa;
                // No last trip, or a Soukroma one, shows a warning instead of a map.
                if (trasa == null || trasa.Soukroma) {
                    Rtns.ShowAlertDialog(R.string.error, R.string.personalTripMapWarning, getActivity());
                    return;
                }
                // This fragment is passed as listener; a true result in onSaveTaskEnd restarts
                // loader 0, whose cursor onLoadFinished draws.
                trasa.getBodyTrasy(getFragmentManager(), this, trasa.ID);
                break;
            case ViceVozidel:
                mapMenu.setUpForMode(TAG, MapMenu.MapMenuMode.morePositions);
                // At most 30 selected vehicles are read; with fewer, the remaining slots keep 0.
                int[] ids = new int[30];
                Cursor c = getActivity().getContentResolver().query(VozidloMeta.URI, new String[]{"id"}, "vybrane = 1", null, null);
                for (int i = 0; i < ids.length && c.moveToNext(); i++) {
                    ids[i] = c.getInt(0);
                }
                c.close();
                // The answer comes to onResponse as posledniPoziceViceVozidel.
                Vozidlo.getVicePozic(getFragmentManager(), this, ids, false);
                break;
        }
    }

    @Override
    public void onResponse(JSONObject response, KJPDARequest.KJPDARequestType type) {
        // Any answer ends the progress dialog first.
        DialogHelper.INSTANCE.dismissProgressDialog();
        Pozice[] pozice = null;
        if (type == KJPDARequest.KJPDARequestType.posledniPozice) {
            CallPoziceResult result = NetworkUtils.INSTANCE.parse(response, CallPoziceResult.class);
            if (result != null && result.Pozice != null) {
                // A single position is cached on the current vehicle and wrapped in a one-element
                // array, so both modes share showPositions.
                getVehicle().posledniPozice = result.Pozice;
                pozice = new Pozice[]{result.Pozice};
            }
        } else if (type == KJPDARequest.KJPDARequestType.posledniPoziceViceVozidel) {
            CallAktualniPoziceViceVozidel result = NetworkUtils.INSTANCE.parse(response, CallAktualniPoziceViceVozidel.class);
            pozice = result == null ? null : result.Pozice;
        }
        // A failed parse, a missing array or an empty one all show noPosition.
        if (pozice == null || pozice.length == 0) {
            Rtns.ShowAlertDialog(R.string.error, R.string.noPosition, getActivity());
            return;
        }
        showPositions(pozice);
    }

    /**
     * Hands the positions with their vehicles' names to the page.
     */
    private void showPositions(Pozice[] pozice) {
        JSONArray positions = new JSONArray();
        Cursor c = getActivity().getContentResolver().query(VozidloMeta.URI, new String[]{"id", "nazev"}, null, null, null);
        try {
            for (Pozice p : pozice) {
                // Stays empty when no vehicle row has the position's VozidloID.
                String nazev = "";
                // The cursor is rewound for each position, so every position scans all vehicles: 3
                // positions and 10 vehicles read 30 rows.
                for (c.moveToPosition(-1); c.moveToNext(); ) {
                    if (c.getInt(0) == p.VozidloID) {
                        nazev = c.getString(1);
                    }
                }
                positions.put(new JSONObject().put("WGSDelka", p.WGSDelka).put("WGSSirka", p.WGSSirka).put("Nazev", nazev));
            }
        } catch (JSONException e) {
            Log.e(TAG, "showPositions", e);
        } finally {
            c.close();
        }
        // Gson turns the JSON text into a quoted string literal, so [{"Nazev":"A"}] becomes
        // "[{\"Nazev\":\"A\"}]" and the page receives a string, not an object.
        Utils.evaluateJavascript(mapWebView, "showPositions(" + new Gson().toJson(positions.toString()) + ")");
    }

    @Override
    public void onSaveTaskEnd(Object result, SaveTask.SaveTaskType type) {
        // result must be a Boolean; false means the points were not obtained.
        if ((Boolean) result) {
            getLoaderManager().restartLoader(0, null, this);
        } else {
            DialogHelper.INSTANCE.dismissProgressDialog();
            Rtns.ShowAlertDialog(R.string.error, R.string.error_connection, getActivity());
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The id is ignored; only loader 0 is used.
        return PolohyMeta.getAll(getActivity());
    }

    /**
     * The trip's stored points go to the page as OpenLayersTrackMap hands them.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        DialogHelper.INSTANCE.dismissProgressDialog();
        // Relies on trasa set by the Trasa branch of onUnitChanged.
        trasa.cPolohy = cursor;
        polohy = MapUtils.getTrackData(getActivity(), trasa);
        if (polohy.isEmpty()) {
            // With no points nothing is drawn and no message is shown.
            return;
        }
        maxSpeed = 0;
        // Example: speeds 30, 90 and 60 give maxSpeed 90.
        for (GPSPoloha poloha : polohy) {
            maxSpeed = Math.max(maxSpeed, poloha.Rychlost);
        }
        Gson gson = new Gson();
        // The order is kept: centre on the first point, set up the popup, then draw the track,
        // passed as a quoted JSON string as in showPositions.
        Utils.evaluateJavascript(mapWebView, "initMap(" + polohy.get(0).WGSDelka + "," + polohy.get(0).WGSSirka + ")");
        Utils.evaluateJavascript(mapWebView, "initPopup()");
        Utils.evaluateJavascript(mapWebView, "showTrack(" + gson.toJson(gson.toJson(polohy)) + ")");
        // The legend uses the trip's stored MaxRychlost, while point colours use the maxSpeed
        // computed above.
        mapMenu.setupSpeedLegend(trasa.MaxRychlost);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void showMyLocation() {
        Utils.evaluateJavascript(mapWebView, "showCurrentLocation()");
    }

    @Override
    public void showPosition() {
        ((ActivityTabHost) getActivity()).setMapMode(ZobrazeniMapy.Poloha);
    }

    @Override
    public void showTrack() {
        ((ActivityTabHost) getActivity()).setMapMode(ZobrazeniMapy.Trasa);
    }

    @Override
    public void refreshMap() {
        // Refreshing repeats the current mode's request.
        onUnitChanged();
    }

    @Override
    public void showFullscreen(boolean fullscreen) {
    }

    @Override
    public void toggleMapLayers() {
    }

    @Override
    public void showTraffic(boolean visible) {
    }

    @Override
    public void navigateToPosition() {
    }

    @Override
    public void search() {
    }

    @Override
    public void stopSearch() {
    }

    /**
     * The header's small button logs out through the host.
     */
    @Override
    public void onHeaderSmallBtnClick() {
        ((ActivityTabHost) getActivity()).odhlasit(false);
    }

    @Override
    public void onVolleyError(VolleyError error) {
        // Network errors end the progress dialog and show a connection error, whatever the mode.
        DialogHelper.INSTANCE.dismissProgressDialog();
        Rtns.ShowAlertDialog(R.string.error, R.string.error_connection, getActivity());
    }

    @Override
    public void onReauthenticateError() {
    }

    /**
     * The page's "Android" object for the trip: its first point as centre, colours by speed and
     * the departure and arrival markers.
     */
    class MapInterface extends WebAppParentInterface {

        @JavascriptInterface
        public String getMapServer() {
            return getString(R.string.positionMapServerURL);
        }

        @JavascriptInterface
        public String getMapParamLayers() {
            return getString(R.string.positionMapsParamLayers);
        }

        @JavascriptInterface
        public String findPointColor(int speed) {
            // Keeps the low 24 bits as #RRGGBB, so 0xFF00FF00 gives #00FF00.
            return String.format("#%06X", 0xFFFFFF & MapUtils.findPointColor(speed, maxSpeed));
        }

        @JavascriptInterface
        public void logD(String s) {
            Log.d(TAG, "js:" + s);
        }

        @Override
        @JavascriptInterface
        public String getIconBase64Data(String icon) {
            // Names starting with departure take the first point and green markers; any other name
            // takes the last point and red markers.
            boolean departure = icon.startsWith("departure");
            GPSPoloha poloha = polohy.get(departure ? 0 : polohy.size() - 1);
            int drawable = departure ? R.drawable.ol_map_marker_small_green : R.drawable.ol_map_marker_small_red;
            // Names ending in big get the large marker with speed, time and place; others get the
            // small marker drawn at 50 by 60.
            Bitmap bitmap = icon.endsWith("big")
                    ? MapUtils.getOLTrackBigMarkerBitmap(poloha.Rychlost, departure ? trasa.Vyjezd : trasa.Prijezd,
                    departure ? trasa.MistoVyjezdu : trasa.MistoPrijezdu, getActivity(),
                    departure ? R.drawable.ol_map_marker_big_green : R.drawable.ol_map_marker_big_red)
                    : Utils.getBitmapFromDrawable(getResources().getDrawable(drawable), 50, 60);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // PNG is lossless, so quality 100 has no effect; the page receives the Base64 text.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            return Base64.encodeToString(os.toByteArray(), Base64.DEFAULT);
        }
    }
}
