/*
 * Decides on a fresh start whether to stay or send the user to ActivityLogin. If it stays, it
 * builds the header, a helper fragment that remembers whether the map was chosen, and five tabs;
 * their order fixes TAB_MAP and TAB_REPORTS. The vehicle bar opens ActivityCarSelect, and that
 * result sets the map mode FragMap reads through getMapMode. setMapMode and onActivityResult pass
 * changes to the fragment on screen through FragmentRoot.onUnitChanged. The activity is also the
 * KJPDA listener handed to Utils.setActionBarVehicleIcon and reads every answer as icon bytes. It
 * offers logout and the unread-report count to its fragments.
 */
package cz.ixvovo.android;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.volley.VolleyError;

import cz.ixvovo.android.common.GAAction;
import cz.ixvovo.android.common.GAHelper;
import cz.ixvovo.android.common.OrientationDataFragment;
import cz.ixvovo.android.common.SharedSettingsHelper;
import cz.ixvovo.android.common.Utils;
import cz.ixvovo.android.model.ExterniZarizeni;
import cz.ixvovo.android.model.Vozidlo;
import cz.ixvovo.android.model.ZobrazeniMapy;
import cz.ixvovo.android.network.KJPDARequest;
import cz.ixvovo.android.network.NetworkUtils;
import cz.ixvovo.android.provider.HlaseniMeta;
import cz.ixvovo.android.provider.VozidloMeta;
import cz.ixvovo.android.view.FragHeader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main screen: the header, the current vehicle (a tap chooses another), and the tabs
 * dashboard, map, trips, costs and reports. Without a login that stays, it opens the login.
 */
public class ActivityTabHost extends ActivityRoot implements TabHost.OnTabChangeListener, KJPDARequest.KJPDAListener {

    private static final String TAG = "ActivityTabHost";
    /**
     * Request code of the vehicle picker; onActivityResult ignores results with any other code.
     */
    private static final int CAR_SELECT = 1;
    /**
     * Tab indices follow the order of the addTab calls in onCreate: the map is second (index 1),
     * reports fifth (index 4), so reordering those calls means changing these.
     */
    static final int TAB_MAP = 1;
    private static final int TAB_REPORTS = 4;

    public FragmentTabHost tabhost;
    public boolean dashboardLoading;

    /**
     * Starts at Poloha; onActivityResult and setMapMode change it, and FragMap reads it through
     * getMapMode each time it redraws.
     */
    private ZobrazeniMapy mapMode = ZobrazeniMapy.Poloha;
    /**
     * The vehicle shown in the bar, kept so onActivityResult can tell, by reference, whether the
     * picker changed the current vehicle.
     */
    private Vozidlo vehicle;
    private OrientationDataFragment orientationData;
    /**
     * Indicator of the reports tab, captured by addTab; aktulizovatPrectene needs onCreate to have
     * built the tabs first.
     */
    private TextView reportsLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedSettingsHelper settings = SharedSettingsHelper.INSTANCE;
        // The login check runs only on a fresh start, so a recreated activity keeps the user in.
        // Example: login true, savelogin false and freshlyLogged true pass once; the flag is then
        // cleared, so the next fresh start with savelogin still false goes to the login.
        if (savedInstanceState == null && !(settings.getValueBoolean("login")
                && (settings.getValueBoolean("savelogin") || settings.getValueBoolean("freshlyLogged")))) {
            startActivity(new Intent(this, ActivityLogin.class));
            finish();
            return;
        }
        // Cleared on every pass that stays, so a fresh login counts only for the start that
        // follows it.
        settings.saveValueBoolean("freshlyLogged", false);
        setContentView(R.layout.activity_tab_host);

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager restores the header, so it is added only when
        // absent; commitNow makes it findable at once, and the tab fragments look it up by id in
        // their onStart.
        if (fm.findFragmentById(R.id.header) == null) {
            fm.beginTransaction().replace(R.id.header, FragHeader.newInstance()).commitNow();
        }
        // Looked up by tag so a restored instance, with its map-chosen flag, is reused instead of
        // a second one being added.
        orientationData = (OrientationDataFragment) fm.findFragmentByTag("orientationData");
        if (orientationData == null) {
            orientationData = new OrientationDataFragment();
            fm.beginTransaction().add(orientationData, "orientationData").commitNow();
        }

        tabhost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // setup must come before any addTab; tab fragments are placed in android.R.id.tabcontent.
        tabhost.setup(this, fm, android.R.id.tabcontent);
        addTab("vehicle", R.string.tab_dashboard, FragVehicle.class);
        addTab("map", R.string.tab_map, FragMap.class);
        addTab("tracks", R.string.tab_tracks, FragTracks.class);
        addTab("costs", R.string.tab_costs, FragCosts.class);
        addTab("reports", R.string.tab_reports, FragReports.class);
        // The listener is set before the switch to the map, so onTabChanged runs for that switch
        // too, and because the map is current it keeps the flag.
        tabhost.setOnTabChangedListener(this);
        if (orientationData.isMapChosen()) {
            tabhost.setCurrentTab(TAB_MAP);
        }

        findViewById(R.id.carSelectContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityTabHost.this, ActivityCarSelect.class);
                // Several vehicles can be picked only when the picker is opened from the map tab.
                intent.putExtra("hasMultiple", tabhost.getCurrentTab() == TAB_MAP);
                startActivityForResult(intent, CAR_SELECT);
            }
        });
        showVehicle();
    }

    private void addTab(String tag, int label, Class<? extends Fragment> fragment) {
        // A plain list-item text view is the indicator so its text can be changed later, as
        // aktulizovatPrectene does for the reports tab.
        TextView indicator = (TextView) getLayoutInflater().inflate(android.R.layout.simple_list_item_1,
                tabhost.getTabWidget(), false);
        indicator.setGravity(Gravity.CENTER);
        indicator.setText(label);
        tabhost.addTab(tabhost.newTabSpec(tag).setIndicator(indicator), fragment, null);
        if (fragment == FragReports.class) {
            reportsLabel = indicator;
        }
    }

    /**
     * The reports tab has its filter bar instead of the vehicle; leaving the map forgets it.
     */
    @Override
    public void onTabChanged(String tabId) {
        boolean reports = tabhost.getCurrentTab() == TAB_REPORTS;
        findViewById(R.id.hlaseni_filter_container).setVisibility(reports ? View.VISIBLE : View.GONE);
        findViewById(R.id.carSelectContainer).setVisibility(reports ? View.INVISIBLE : View.VISIBLE);
        // Every tab except the map clears the flag, so a recreation after leaving the map no
        // longer opens on it.
        if (tabhost.getCurrentTab() != TAB_MAP) {
            orientationData.setMapChosen(false);
        }
    }

    private void showVehicle() {
        // Reads the current vehicle afresh, refreshes name and icon, and hides the external-unit
        // message, which only handleMsgFromExternalUnits(true) shows.
        vehicle = VozidloMeta.getVybraneVozidlo();
        ((TextView) findViewById(R.id.carSelectName)).setText(vehicle.Nazev);
        setActionBarVehicleIcon();
        handleMsgFromExternalUnits(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != CAR_SELECT) {
            return;
        }
        // The picker returns the ViceVozidel ordinal when several vehicles were picked; the mode
        // then switches and setMapMode refreshes a resumed map.
        if (resultCode == ZobrazeniMapy.ViceVozidel.ordinal()) {
            showVehicle();
            setMapMode(ZobrazeniMapy.ViceVozidel);
        } else if (VozidloMeta.getVybraneVozidlo() != vehicle) {
            // a vehicle picked alone (Poloha, the same code as Back) shows its last position
            showVehicle();
            // Set directly rather than through setMapMode, because the fragment on screen,
            // whatever its tab, is told below. A Back that leaves the same vehicle object changes
            // nothing.
            mapMode = ZobrazeniMapy.Poloha;
            Fragment shown = getSupportFragmentManager().findFragmentByTag(tabhost.getCurrentTabTag());
            if (shown instanceof FragmentRoot) {
                ((FragmentRoot) shown).onUnitChanged();
            }
        }
    }

    public ZobrazeniMapy getMapMode() {
        return mapMode;
    }

    /**
     * Chooses what the map tab shows; a map tab on screen shows it at once.
     */
    public void setMapMode(ZobrazeniMapy mode) {
        mapMode = mode;
        Fragment map = getSupportFragmentManager().findFragmentByTag("map");
        // A map that is not resumed needs nothing here: FragMap calls onUnitChanged from onResume
        // and reads the mode then.
        if (map != null && map.isResumed()) {
            ((FragmentRoot) map).onUnitChanged();
        }
    }

    public void setActionBarVehicleIcon() {
        // This activity is passed as the KJPDA listener, so answers end in onResponse below.
        Utils.setActionBarVehicleIcon(this, (ImageView) findViewById(R.id.carSelectIcon), vehicle, this);
    }

    /**
     * Shows the state of the vehicle's current external unit (the last one marked chosen, else
     * the first) below the header, or hides it.
     */
    public void handleMsgFromExternalUnits(boolean show) {
        ExterniZarizeni unit = null;
        // Without show, or with no units, unit stays null and the message is hidden. Example:
        // units A, B (chosen), C give B; A, B, C with none chosen give A.
        if (show && vehicle.zarizeni != null) {
            for (ExterniZarizeni zarizeni : vehicle.zarizeni) {
                if (unit == null || zarizeni.vybrane) {
                    unit = zarizeni;
                }
            }
        }
        TextView msg = (TextView) findViewById(R.id.externalUnitMsg);
        msg.setVisibility(unit == null ? View.GONE : View.VISIBLE);
        if (unit != null) {
            msg.setText(getString(R.string.external_unit_state, unit.Nazev, unit.getStateText()));
        }
    }

    /**
     * Logs out as the password screen does and opens the login.
     */
    public void odhlasit(boolean unlog) {
        GAHelper.sendAction(GAAction.Odhlaseni);
        // The flag is cleared before the request, so a later fresh start opens the login even if
        // the request fails.
        SharedSettingsHelper.INSTANCE.saveValueBoolean("login", false);
        try {
            // No listener is given, so the server's answer is not waited for.
            NetworkUtils.INSTANCE.makeRequest(new JSONObject(), null, KJPDARequest.KJPDARequestType.odhlasit);
        } catch (JSONException e) {
            Log.e(TAG, "odhlasit", e);
        }
        Intent intent = new Intent(this, ActivityLogin.class);
        // CLEAR_TOP removes the activities above an existing ActivityLogin in the task instead of
        // stacking a new one on them.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("cz.ixvovo.android.UNLOG", unlog);
        startActivity(intent);
        finish();
    }

    /**
     * Shows how many reports came since the last download on the reports tab and marks them read.
     */
    public void aktulizovatPrectene() {
        // The count must come before the update, which marks the same rows read; swapped, the
        // count would always be 0.
        Cursor c = getContentResolver().query(HlaseniMeta.URI, new String[]{"_id"}, "precteno = 0", null, null);
        int unread = c.getCount();
        c.close();
        ContentValues read = new ContentValues();
        read.put("precteno", 1);
        getContentResolver().update(HlaseniMeta.URI, read, "precteno = 0", null);
        // Example: 3 unread rows give the tab_reports_unread text with 3, none gives the plain
        // label.
        reportsLabel.setText(unread > 0 ? getString(R.string.tab_reports_unread, unread) : getString(R.string.tab_reports));
    }

    @Override
    public void onResponse(JSONObject response, KJPDARequest.KJPDARequestType type) {
        try {
            JSONArray data = response.getJSONArray("Data");
            // Each JSON number becomes one byte by a cast, so values above 127 wrap: 200 is stored
            // as -56. The request type is not checked.
            byte[] icon = new byte[data.length()];
            for (int i = 0; i < data.length(); i++) {
                icon[i] = (byte) data.getInt(i);
            }
            vehicle.IkonaData = icon;
            // Kept both on the in-memory vehicle and in the provider, then the bar icon is
            // redrawn.
            VozidloMeta.setIkonaData(getContentResolver(), vehicle.ID, icon);
            setActionBarVehicleIcon();
        } catch (JSONException e) {
            Log.e(TAG, "ikona", e);
        }
    }

    @Override
    public void onVolleyError(VolleyError error) {
    }

    @Override
    public void onReauthenticateError() {
    }
}
