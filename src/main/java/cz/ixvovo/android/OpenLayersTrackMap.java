/*
 * Activity that shows one stored track on a map page rendered in a WebView from a bundled HTML
 * asset. onCreate wires the menu, header and WebView, registers WebAppInterface as the page's
 * "Android" object, then loads the page. When the page finishes loading, getBodyTrasy is called
 * with this activity as listener and pageLoaded is set. A bodyTrasy result in onSaveTaskEnd starts
 * loader 0 for the track row; its completion chains loader 1 for positions, whose first and last
 * rows become departure and arrival before onTrackLoadComplete pushes the points to JavaScript.
 * The page then calls back for map server settings, marker icons as base64 PNG and per-speed
 * colours, and a usage log request is sent once at creation.
 */
package cz.ixvovo.android;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.FAScreen;
import cz.ixvovo.android.common.MapUtils;
import cz.ixvovo.android.common.SaveTask;
import cz.ixvovo.android.common.SharedSettingsHelper;
import cz.ixvovo.android.common.Utils;
import cz.ixvovo.android.common.WebAppParentInterface;
import cz.ixvovo.android.model.GPSPoloha;
import cz.ixvovo.android.model.Trasa;
import cz.ixvovo.android.network.KJPDARequest;
import cz.ixvovo.android.network.NetworkUtils;
import cz.ixvovo.android.provider.PolohyMeta;
import cz.ixvovo.android.provider.TrasyMeta;
import cz.ixvovo.android.view.FragHeader;
import cz.ixvovo.android.view.MapMenu;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cílem OpenLayersTrackMap je zajistit zobrazení trasy na mapě.
 *
 *         Tato třída by měla implementovat všechny níže zmíněná rozhraní.
 */
public class OpenLayersTrackMap  extends ActivityRoot
        implements ActivityTrackDetail.OnTrackLoadCompleteListener, MapMenu.MapMenuListener,
        GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks,
        LoaderManager.LoaderCallbacks<Cursor>, SaveTask.OnSaveTaskEndListener, KJPDARequest.KJPDAListener {
    
    public static final String TAG = "OpenLayersTrackMap";

    //  FRAGMENTS
    private FragHeader header ; //< Hlavička s názvem adresy lze schovat a odhalit.

    //  OTHER
    private boolean pageLoaded; //< Proměnná indikuje, že je stránka mapy načtená
    /**
     * Replaced by TrasyMeta.makeTrasa when loader 0 returns a row; if that cursor is empty the
     * empty instance from onCreate stays in use.
     */
    private Trasa trasa; //< Trasa se kterou pracujeme v této instanci
    /**
     * Taken from the intent extra "trackId", default 0, and passed to getBodyTrasy when the page
     * finishes loading.
     */
    private int actualId; /**< Klíč trasy z DB  */
    private MapMenu mapMenu; /**< Přístup k hlavnímu meny*/


    /**
     * Filled from the first and last rows of the positions cursor in onLoadFinished;
     * getTrackCenter and the big marker icons read them, so they are null until loader 1 has
     * delivered a non-empty cursor.
     */
    private GPSPoloha tmpDeparture, tmpArrival;

    /**
     * Gates the page-finished handler in mapInit; onCreate sets it to true before the page is
     * loaded.
     */
    private boolean check; //> Kontrola mapy

    private WebView mapWebView;

    private int vozidloId; /**< ID vozidla */

    /**
     * Read from the shared setting "mapType" and sent as "hodnota" in mapLog.
     */
    private int mapType; //type of map

    /**
     * Largest point speed of the track, computed in onTrackLoadComplete; findPointColor scales
     * colours against it, so it is 0 until then.
     */
    private int maxSpeed;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        trasa = new Trasa();
        // Both extras default to 0 when the intent does not carry them.
        actualId = getIntent().getIntExtra("trackId", 0);
        vozidloId = getIntent().getIntExtra("vozidloId", 0);
        mapType = SharedSettingsHelper.INSTANCE.getValueInt("mapType");
        setContentView(R.layout.openlayers_track_map);
        check = true;
        mapMenu = (MapMenu) findViewById(R.id.mapMenu);
        mapMenu.setMapMenuListener(this);
        mapMenu.setUpForMode(TAG, MapMenu.MapMenuMode.simpleTrack);
        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager restores the header, so a new one is only added
        // when none exists, avoiding a duplicate.
        header = (FragHeader) fm.findFragmentById(R.id.header);

        if (header == null) {
            header = FragHeader.newInstance();
            fm.beginTransaction().replace(R.id.header, header).commit();
        }

        mapWebView = (WebView) findViewById(R.id.customMap);
        WebAppInterface wai = new WebAppInterface(this);
        // Registered before mapInit calls loadUrl, because an added JavaScript interface becomes
        // visible to the page only from the next page load.
        mapWebView.addJavascriptInterface(wai,"Android");
        WebSettings webSettings = mapWebView.getSettings();

        mapWebView.setWebChromeClient(new WebChromeClient() {
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Always grant permission
                callback.invoke(origin, true, false);
            }
        });
        webSettings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= 19) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // mapInit starts the page load and the data chain; mapLog's request is independent of it.
        mapInit();
        mapLog();
    }


    @Override
    public void onResume() {

        super.onResume();

        KJPda.getApplication().getFirebaseAnalytics().setCurrentScreen(this, FAScreen.ZobrazeniTrasyNadMapou.toString(), null);

    }

    @Override
    public void onPause() {

        super.onPause();

        // Releases both loaders and their cursors; onResume does not restart them, so the data
        // chain runs again only via another onSaveTaskEnd.
        getSupportLoaderManager().destroyLoader(0);
        getSupportLoaderManager().destroyLoader(1);
    }



    /**
     Pro zobrazení trasy nad otevřenými mapami se volá tato funkce
     */
    @Override
    public void onTrackLoadComplete() {

        // pageLoaded is set only in onPageFinished. Before that, the page's JavaScript functions
        // do not exist yet.
        if (!pageLoaded) {
            // Returning here drops the update; it is not retried when the page later finishes
            // loading.
            return;
        }
        try {

            //  Nastavení max hodnoty rychlosti pro sledovanou trasu
            List<GPSPoloha> tempPolohy = MapUtils.getTrackData(getApplicationContext(), trasa);

            // Computed before showTrack runs, so colour lookups from the page through
            // findPointColor scale against this track's maximum.
            maxSpeed = getMaxSpeed(tempPolohy);

            Gson gson = new GsonBuilder()
                    .create();
            JsonArray jsTrackData = gson.toJsonTree(tempPolohy).getAsJsonArray();

            // The map is centred on the first point, longitude first then latitude; an empty list
            // throws here and is logged by the catch below, leaving the map uninitialised.
            Utils.evaluateJavascript(mapWebView, "initMap(" + tempPolohy.get(0).WGSDelka + "," +  tempPolohy.get(0).WGSSirka + ")");
            Utils.evaluateJavascript(mapWebView, "initPopup()");
            // The array is turned into a string and then encoded again by gson.toJson, so the
            // script receives a quoted literal such as showTrack("[{...}]") that the page must
            // parse itself.
            Utils.evaluateJavascript(mapWebView, "showTrack(" + gson.toJson(jsTrackData.toString()) + ")");
            // Switches the menu from the simpleTrack mode set in onCreate to the full track mode.
            mapMenu.setUpForMode(TAG, MapMenu.MapMenuMode.track);

            // The legend uses MaxRychlost stored on the track row, not the maxSpeed computed from
            // the points.
            mapMenu.setupSpeedLegend(trasa.MaxRychlost);

        } catch (Throwable e) {
            Log.e(TAG, "onTrackLoadComplete: ",e );
        };
    }

    /**
     * Starts at 0, so an empty list or only negative speeds give 0; speeds 30, 85, 60 give 85.
     */
    private int getMaxSpeed(List<GPSPoloha> polohy) {
        int retVal = 0;
        for (int i = 0; i < polohy.size(); i++) {
            retVal = Math.max(retVal, polohy.get(i).Rychlost);
        }
        return retVal;
    }


    @Override
    public void refreshMap() {


    }

    @Override
    public void showTrack() {
    }


    @Override
    public void showPosition() {

    }

    @Override
    public void search() {

    }

    @Override
    public void stopSearch() {


    }

    @Override
    public void showTraffic(boolean visible) {

    }

    @Override
    public void showMyLocation() {
        Utils.evaluateJavascript(mapWebView, "showCurrentLocation()");
    }

    @Override
    public void toggleMapLayers() {

    }


    @Override
    public void showFullscreen(boolean isFullscreen) {

        View webView = findViewById(R.id.customMapFrame);
        RelativeLayout.LayoutParams params;
        if (isFullscreen) {
            // Fresh parameters with no margins let the frame fill its parent; any layout rules the
            // previous parameters had are not carried over.
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        } else {
            params = (RelativeLayout.LayoutParams) webView.getLayoutParams();

            DisplayMetrics dm = getResources().getDisplayMetrics();
            int density = dm.densityDpi;
            float marginDp = 38f;
            // densityDpi / 160 is the density factor, so 38 dp at 480 dpi becomes 3 × 38 = 114 px,
            // truncated by the cast; the existing parameters are reused and only the top margin
            // changes.
            float px = density / 160f * marginDp;

            params.topMargin = (int)px;
        }
        webView.setLayoutParams(params);
    }


    @Override
    public void navigateToPosition() {

    }


    /**
     * Metoda pro query.
     *
     * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onCreateLoader(int, android.os.Bundle)
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Id 0 loads the track row for the "trackId" extra and id 1 the PolohyMeta.getAll query;
        // any other id yields no loader.
        switch (id) {
            case 0:
                int trasaID = getIntent().getIntExtra("trackId", 0);
                return TrasyMeta.getTrasaLoader(trasaID, this);
            case 1:
                return PolohyMeta.getAll(this);
            default:
                return null;
        }
    }

    /**
     * Metoda reaguje na změnu onLoadFinished.
     *
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        switch (loader.getId()) {
            case 0:
                // An empty cursor keeps the previous trasa instance.
                if (c.moveToFirst()) {
                    trasa = TrasyMeta.makeTrasa(c);
                }
                // Destroying first forces a fresh query, because initLoader on an existing loader
                // would just redeliver its previous cursor.
                getSupportLoaderManager().destroyLoader(1);
                getSupportLoaderManager().initLoader(1, null, this);
                break;

            case 1: // event nahrání poloh z databáze
                // The cursor stays owned by the loader, so it becomes unusable after destroyLoader
                // in onPause.
                trasa.cPolohy = c;
                if (trasa.cPolohy != null && !trasa.cPolohy.isClosed() && trasa.cPolohy.getCount() > 0) {
                    // The first row becomes the departure and the last row the arrival; with a
                    // single row both describe the same position.
                    trasa.cPolohy.moveToPosition(0);
                    tmpDeparture = PolohyMeta.make(trasa.cPolohy);
                }
                if (trasa.cPolohy != null && !trasa.cPolohy.isClosed() && trasa.cPolohy.getCount() > 0) {
                    trasa.cPolohy.moveToPosition(trasa.cPolohy.getCount() - 1);
                    tmpArrival = PolohyMeta.make(trasa.cPolohy);
                }

                DialogHelper.INSTANCE.dismissProgressDialog();
                // This is the normal route into onTrackLoadComplete, which still returns early if
                // the page has not finished loading.
                onTrackLoadComplete();

                break;
        }
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onSaveTaskEnd(Object result, SaveTask.SaveTaskType taskType) {
        switch (taskType) {
            case bodyTrasy:
                // The result must be a Boolean; false closes the activity with result code 2
                // without loading the track.
                if (!(Boolean) result) {
                    setResult(2);
                    finish();
                    break;
                }
                final View container = findViewById(R.id.customMap);

                // Starts the loader chain: loader 0's completion starts loader 1.
                getSupportLoaderManager().initLoader(0, null, this); // nahrání dat trasy

                container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        container.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    }
                });
                break;
        }
    }



    class WebAppInterface extends WebAppParentInterface {
        Context mContext;

        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void logD(String s) {
            Log.d(TAG, "js:" + s);
        }

        @JavascriptInterface
        public void logI(String s) {
            Log.i(TAG, "js:" + s);
        }

        @JavascriptInterface
        public void logE(String s) {
            Log.e(TAG, "js:" + s);
        }

        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }


        @JavascriptInterface
        public String getMapServer() {
            // The server URL and layer parameters are read from string resources, so the page gets
            // its map settings from the app resources.
            return getResources().getString(R.string.positionMapServerURL);
        }

        @JavascriptInterface
        public String getMapParamLayers() {
            return getResources().getString(R.string.positionMapsParamLayers);
        }

        @JavascriptInterface
        public String getTrackCenter() {
            Log.d(TAG, "getLonLat");
            // Returns {"longitude":…,"latitude":…} taken from the departure point, not a computed
            // track centre, or null if JSON building fails.
            JSONObject data = new JSONObject();
            try {

                data.put("longitude", tmpDeparture.WGSDelka);
                data.put("latitude", tmpDeparture.WGSSirka);

                Log.d(TAG, "getLonLat, data: " + data);
                return data.toString();
            } catch (JSONException e) {
                Log.e(TAG, "getLonLat: ", e);
            }
            return null;
        }

        @Override
        @JavascriptInterface
        public String getIconBase64Data(String icon) {

            Bitmap bitmap = null;

            // The page must request one of these four names; the small markers are fixed 50×60
            // drawables, while the big ones are rendered by MapUtils from the departure or arrival
            // speed plus the track's time and place.
            if (icon.equals("departure_small")) {
                bitmap = Utils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.ol_map_marker_small_green), 50, 60);
            } else if (icon.equals("departure_big")) {
                bitmap = MapUtils.getOLTrackBigMarkerBitmap(tmpDeparture.Rychlost, trasa.Vyjezd, trasa.MistoVyjezdu, getApplicationContext(), R.drawable.ol_map_marker_big_green);
            } else if (icon.equals("arrival_small")) {
                bitmap = Utils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.ol_map_marker_small_red), 50, 60);
            } else if (icon.equals("arrival_big")) {
                bitmap = MapUtils.getOLTrackBigMarkerBitmap(tmpArrival.Rychlost, trasa.Prijezd, trasa.MistoPrijezdu, getApplicationContext(), R.drawable.ol_map_marker_big_red);
            }

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value is ignored; Base64.DEFAULT inserts line breaks
            // into long output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            byte[] bArray = os.toByteArray();
            String base64 = Base64.encodeToString(bArray, Base64.DEFAULT);
            return base64;
        }

        @JavascriptInterface
        public String findPointColor(int speed) {

            int color = MapUtils.findPointColor(speed, maxSpeed);
            // The mask drops alpha and %06X pads to six hex digits, so 0xFF00FF00 becomes
            // "#00FF00".
            return String.format("#%06X", (0xFFFFFF & color));
        }



    }





    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    @Override
    public void onConnected(Bundle connectionHint) {
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }


    private void mapInit() {
        Log.d(TAG, "mapInit()");
        // loadUrl is asynchronous, so the client set just after it is still in place when the page
        // finishes.
        mapWebView.loadUrl("file:///android_asset/www/track_map.html");

        mapWebView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                // Sets pageLoaded only after requesting the points, so onTrackLoadComplete pushes
                // no data before the page's script functions exist; each page-finished event with
                // check set repeats the request.
                if (check) {
                    trasa.getBodyTrasy(getSupportFragmentManager(), OpenLayersTrackMap.this, actualId);
                    pageLoaded = true;
                }
            }
        });
    }

    public void mapLog() {
        Log.d(TAG, "mapLog()");
        JSONObject params = new JSONObject();
        try {
            // Sends the session, vehicle id, log type 1 and map type; onResponse and onVolleyError
            // do nothing with the outcome.
            params.put("session_id", Utils.getSessionId(this));
            params.put("vozidlo_id", vozidloId);
            params.put("log_typ", 1);
            params.put("hodnota", mapType);
            NetworkUtils.INSTANCE.makeRequest(params, this, KJPDARequest.KJPDARequestType.log);
        } catch (JSONException e) {
            Log.e(TAG, "mapLog(): ", e);
        }
    }

    @Override
    public void onVolleyError(VolleyError error) {
    }

    @Override
    public void onResponse(JSONObject result, KJPDARequest.KJPDARequestType requestType) {
    }

    @Override
    public void onReauthenticateError() {
    }
}
