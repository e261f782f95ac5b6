/*
 * Shows one vehicle's dashboard: odometer or engine hours, fuel level, last position, last trip
 * and a switchable external-unit tile. In landscape these are fixed tiles bound directly on the
 * view; in portrait they are rows of a ListView fed by VehicleAdapter. A resume with network and
 * `check` set starts a request chain through onResponse: odometer, then fuel, then last position,
 * then last trip, each step storing its result on getVehicle() before asking for the next.
 * onSaveTaskEnd then loads or selects external units and redraws. The shown unit outlives view
 * recreation through the retained fragment tagged "data".
 */
package cz.ixvovo.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.FAScreen;
import cz.ixvovo.android.common.GAHelper;
import cz.ixvovo.android.common.GAScreen;
import cz.ixvovo.android.common.OrientationDataFragment;
import cz.ixvovo.android.common.Rtns;
import cz.ixvovo.android.common.SaveTask;
import cz.ixvovo.android.common.TextFormatter;
import cz.ixvovo.android.common.Utils;
import cz.ixvovo.android.model.CallPoziceResult;
import cz.ixvovo.android.model.CallStav;
import cz.ixvovo.android.model.CallVratExterniZarizeni;
import cz.ixvovo.android.model.ExterniZarizeni;
import cz.ixvovo.android.model.Pozice;
import cz.ixvovo.android.model.Trasa;
import cz.ixvovo.android.model.Vozidlo;
import cz.ixvovo.android.model.ZobrazeniMapy;
import cz.ixvovo.android.network.KJPDARequest;
import cz.ixvovo.android.network.NetworkUtils;
import cz.ixvovo.android.provider.VozidloMeta;
import cz.ixvovo.android.view.FragHeader;
import cz.ixvovo.android.view.OnSwipeTouchListener;

import org.json.JSONObject;

public class FragVehicle extends FragmentRoot implements View.OnClickListener,
	KJPDARequest.KJPDAListener, ViewTreeObserver.OnGlobalLayoutListener, SaveTask.OnSaveTaskEndListener, FragHeader.HeaderListener {

    /**
     * External unit currently shown in the units tile; swipes and arrow buttons move it, and
     * onStop hands it to the retained fragment.
     */
    private ExterniZarizeni aktualniZarizeni;
    private FragHeader header;
    private VehicleAdapter adapter;
    /**
     * Retained holder registered under tag "data", so the selected unit survives view recreation.
     */
    private RetainedAktualniZarizeniFragment zarizeniFragment;
    private ListView list;
    private Handler handlerUI;
    private int getOrientation;
    /**
     * List height in pixels, captured once in onGlobalLayout and read by VehicleAdapter.getCount
     * to decide the row count.
     */
    private int height;

    /**
     * When true, the next onResume with network restarts the data chain; it is set in onCreateView
     * and notifikaceRefresh and cleared once the chain starts.
     */
    public boolean check;

    /**
     * Last trip saved in onPause and put back in onResume when no reload happens.
     */
    public Trasa help_trace;

    /**
     * Last position saved in onPause and put back in onResume when no reload happens.
     */
    public Pozice help_pozition;

    private OnSwipeTouchListener swipe = new OnSwipeTouchListener(
	    getActivity()) {
	@Override
	public void onSwipeTop() {
	}

	@Override
	public void onSwipeRight() {
	    // Steps to the next unit by name. For units A,B,C with B current, the loop stops with
	    // index 2 (it starts at 1, +1 for A), giving C; with C current index becomes 3 and wraps
	    // to A.
	    ExterniZarizeni[] zarizeniArray = getVehicle().zarizeni;
	    int index = 1;
	    for (ExterniZarizeni zarizeni : zarizeniArray) {
		if (zarizeni.Nazev.equals(aktualniZarizeni.Nazev)) {
		    break;
		}
		index++;
	    }

	    // wrap around to the first unit after the last one
	    index = index < getVehicle().zarizeni.length ? index : 0;
	    aktualniZarizeni = getVehicle().zarizeni[index];

	    // Landscape rebinds the tile directly; portrait redraws the list row, which calls
	    // setExternalUnits again.
	    if (isLandscapeOrientation()) {
		    setExternalUnits(getView());
	    } else {
		    adapter.notifyDataSetChanged();
	    }
	}

	@Override
	public void onSwipeLeft() {
	    // Steps to the previous unit. For A,B,C with B current the loop stops at index 0, giving
	    // A; with A current it stays -1 and wraps to C. An unmatched name ends at length-1, the
	    // last unit.
	    ExterniZarizeni[] zarizeniArray = getVehicle().zarizeni;
	    int index = -1;

	    for (ExterniZarizeni zarizeni : zarizeniArray) {
		if (zarizeni.Nazev.equals(aktualniZarizeni.Nazev)) {
		    break;
		}
		index++;
	    }

	    // wrap around to the last unit before the first one
	    index = index < 0 ? getVehicle().zarizeni.length - 1 : index;
	    aktualniZarizeni = getVehicle().zarizeni[index];

	    if (isLandscapeOrientation()) {
		    setExternalUnits(getView());
	    } else {
		    adapter.notifyDataSetChanged();
	    }
	}

	@Override
	public void onSwipeBottom() {
	}

	@Override
	public void onTap() {
	    // Tapping the tile opens the external-output dialog for the shown unit.
	    FragExternalOutput.newInstance(aktualniZarizeni).show(
		    getFragmentManager(), "external");
	}
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
    }

    private boolean isLandscapeOrientation() {
	Configuration cfg = getActivity().getResources().getConfiguration();

	if (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) {
	    return true;
	}
	else{
	    return false;
	}

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {

	// Marks the dashboard as loading; onSaveTaskEnd, onVolleyError or a missing connection in
	// onResume clear it.
	Log.e("FragVehicle", "TEST - onCreateView");
	((ActivityTabHost) getActivity()).dashboardLoading = true;

	View v = inflater.inflate(R.layout.vehicle, container, false);

	// A retained fragment from an earlier view restores the unit that was shown before.
	zarizeniFragment = (RetainedAktualniZarizeniFragment) getFragmentManager()
		.findFragmentByTag("data");

	if (zarizeniFragment != null) {
	    aktualniZarizeni = zarizeniFragment.getAktualniZarizeni();
	}

	    // On first creation the holder is added so later recreations can find it.
	    if (zarizeniFragment == null) {
         zarizeniFragment = new RetainedAktualniZarizeniFragment();
         getFragmentManager().beginTransaction()
             .add(zarizeniFragment, "data").commit();
	    }


	if (isLandscapeOrientation()) {
	    setLandTiles(v);
	} else {
	    // Portrait gets no adapter here; refresh attaches it later, and the height is read after
	    // the first layout.
	    list = (ListView) v.findViewById(R.id.vehicleListDetail);
	    list.getViewTreeObserver().addOnGlobalLayoutListener(this);
	}


	check = true;
	handlerUI = new Handler();
	return v;
    }

    /**
     * Binds the three landscape tiles. The units tile is hidden when the vehicle has none;
     * otherwise a missing current unit is taken from the retained holder before binding.
     */
    public void setLandTiles(View v) {
	View tileFuelTacho = v.findViewById(R.id.vehicle_tile_tacho_fuel);
	setFuelTachoView(tileFuelTacho);

	View tilePositionTack = v.findViewById(R.id.vehicle_tile_position_track);
	setPlaceTrackView(tilePositionTack);

	View tileExternalUnits = v.findViewById(R.id.item_external_units);
	if (getVehicle().zarizeni == null
		|| getVehicle().zarizeni.length <= 0) {
	    disableExternalUnits(tileExternalUnits);
	} else if (getVehicle().zarizeni != null) {
	    if (aktualniZarizeni == null){
		aktualniZarizeni = zarizeniFragment.getAktualniZarizeni();
	    }
	    setExternalUnits(tileExternalUnits);
	}
    }

    /**
     * Fills the position half (place and time) and the trip half (arrival, departure, time). Both
     * landscape and the portrait adapter use it, and it wires both halves to onClick.
     */
    public View setPlaceTrackView(View converview) {

	RelativeLayout tilePosition = (RelativeLayout) converview
		.findViewById(R.id.carPositionTile);
	tilePosition.setOnClickListener(this);

	    RelativeLayout tileTrac = (RelativeLayout) converview
	            .findViewById(R.id.carTrackTile);
	    tileTrac.setOnClickListener(this);


	TextView tvPosition = (TextView) converview
		.findViewById(R.id.leftTileText);

	if (getVehicle().posledniPozice != null) {

	    tvPosition.setText(getVehicle().posledniPozice.Misto);

	    TextView tvTimePosition = (TextView) converview
		    .findViewById(R.id.leftTileDate);
	    // Shows the record time when it equals the GPS-valid time or when the GPS time formats to
	    // "01.01.0001 00:00", treated as unset; otherwise it shows the GPS-valid time.
	    if (getVehicle().posledniPozice.Datum.equals(getVehicle().posledniPozice.DatumGPSPlatna)
		    || Utils.getCorrectTime("dd.MM.yyyy HH:mm",
			    getVehicle().posledniPozice.DatumGPSPlatna).equals(
			    "01.01.0001 00:00")) {
		tvTimePosition.setText(Utils
			.getCorrectTime("dd.MM, HH:mm",
				getVehicle().posledniPozice.Datum));
	    } else {
		tvTimePosition.setText(Utils.getCorrectTime("dd.MM, HH:mm",
			getVehicle().posledniPozice.DatumGPSPlatna));
	    }
	} else {
	    tvPosition.setText(R.string.noPosition);
	    converview.<TextView> findViewById(R.id.leftTileDate).setText(null);
	}

	TextView tvArrivalTrack = (TextView) converview
		.findViewById(R.id.rightTileArrival);
	if (getVehicle().posledniTrasa != null) {
	    tvArrivalTrack.setText(getVehicle().posledniTrasa.MistoPrijezdu);
	    converview.<TextView> findViewById(R.id.rightTileDeparture).setText(
		    getVehicle().posledniTrasa.MistoVyjezdu);
	    converview.<TextView> findViewById(R.id.rightTileDate).setText(
		    Utils.getCorrectTime("dd.MM, HH:mm",
			    getVehicle().posledniTrasa.Prijezd));
	    // A private trip with an empty arrival place shows the private-route text instead of a
	    // blank arrival.
	    if (getVehicle().posledniTrasa.Soukroma
		    & getVehicle().posledniTrasa.MistoPrijezdu.length() == 0) {
		converview.<TextView> findViewById(R.id.rightTileArrival)
			.setText(getString(R.string.privateRoute));
	    }
	} else {
	    tvArrivalTrack.setText(R.string.noTrackTile);
	    converview.<TextView> findViewById(R.id.rightTileDeparture)
		    .setText(null);
	    converview.<TextView> findViewById(R.id.rightTileDate).setText(null);
	}

	return converview;
    }

    /**
     * Shows the odometer when the vehicle has one, else engine hours when it has those; with
     * neither, the title and main text keep their layout values. Values use one decimal in the
     * default locale, e.g. 12345.67 becomes "12345.7".
     */
    public View setFuelTachoView(View converview) {
	Log.e("Tachometr", "setFuelTachoView tachometr: " + getVehicle().Tachometr );
	RelativeLayout tileTachometr = (RelativeLayout) converview
		.findViewById(R.id.carTachometrTile);

	tileTachometr.setOnClickListener(this);


	    RelativeLayout tileFuel = (RelativeLayout) converview
	            .findViewById(R.id.carFuelTile);
	    tileFuel.setOnClickListener(this);


	TextView totalTitle = (TextView) converview
		.findViewById(R.id.totalTachoMhtitle);
	TextView mainTileText = (TextView) converview
		.findViewById(R.id.leftTileText);

	if (getVehicle().MaTachometr) {
	    totalTitle.setText(R.string.totalKm);
	mainTileText.setText(TextFormatter.formatTileText(getActivity(),
		String.format("%.1f",getVehicle().Tachometr), getString(R.string.kmUnit)));
	} else if (getVehicle().MaMotohodiny) {
	    totalTitle.setText(R.string.totalMh);
	    mainTileText.setText(TextFormatter.formatTileText(getActivity(),
		    String.format("%.1f",getVehicle().Motohodiny), getString(R.string.mhUnit)));
	}

	TextView fuelTextView = (TextView) converview
		.findViewById(R.id.rightTileText);
	fuelTextView.setText(TextFormatter.formatTileText(getActivity(),
		String.format("%.1f",getVehicle().StavNadrze), getString(R.string.posionUnit)));
	return converview;
    }

    /**
     * Expects aktualniZarizeni to be non-null. It binds the unit's name and state, attaches the
     * swipe listener and routes both arrow buttons to onClick.
     */
    public View setExternalUnits(View v) {

	v.setOnTouchListener(swipe);
	v.setVisibility(View.VISIBLE);

	((TextView) v.findViewById(R.id.externaUnitName))
		.setText(aktualniZarizeni.Nazev);
	((TextView) v.findViewById(R.id.externaUnitState))
		.setText(aktualniZarizeni.getStateText());

	((ImageButton) v.findViewById(R.id.extarnalUnitLeftArrow))
		.setOnClickListener(this);
	((ImageButton) v.findViewById(R.id.extarnalUnitRightArrow))
		.setOnClickListener(this);

	return v;
    }

    public void disableExternalUnits(View v) {
	v.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
    	super.onStart();
    	// The header fragment is looked up once and reused on later starts.
    	if (header == null) {
    	    header = (FragHeader) getActivity().getSupportFragmentManager()
    		    .findFragmentById(R.id.header);
    	}

    	header.setupForVehicle();
    	header.setHeaderListener(this);

        }

    /**
     * Redraws current vehicle data. In portrait the adapter is created on the first call; later
     * calls only notify it. The portrait branch needs the list from onCreateView.
     */
    public void refresh() {

	if (isLandscapeOrientation()) {
	    setLandTiles(getView());
	} else {
	    if (list.getAdapter() == null) {
		adapter = new VehicleAdapter(getActivity());
		list.setAdapter(adapter);
	    } else {
		adapter.notifyDataSetChanged();
	    }

	}
    }

    /**
     * Same redraw as refresh, but it also sets `check` so the next onResume reloads from the
     * server.
     */
    public void notifikaceRefresh() {
            check = true;

	if (isLandscapeOrientation()) {
	    setLandTiles(getView());
	} else {
	    if (list.getAdapter() == null) {
		adapter = new VehicleAdapter(getActivity());
		list.setAdapter(adapter);
	    } else {
		adapter.notifyDataSetChanged();
	    }

	}
    }

    @Override
    public void onStop() {
	super.onStop();
	// Stores the shown unit so a recreated view starts on the same one.
	zarizeniFragment.setAktualniZarizeni(aktualniZarizeni);

    }

    @Override
    public void onPause() {
	super.onPause();

	    // Snapshot taken so a resume without reload can undo changes made to these fields while
	    // paused.
	    help_pozition = getVehicle().posledniPozice;
	    help_trace = getVehicle().posledniTrasa;

    }

    @Override
    public void onResume() {
	super.onResume();

	KJPda.getApplication().getFirebaseAnalytics().setCurrentScreen(getActivity(), FAScreen.Dashboard.toString(), null);

        // With a connection, either start the chain at the odometer (first resume after creation
        // or a notification) or restore the paused snapshot. Without one, loading ends and an
        // error dialog shows.
        if (haveNetworkConnection()) {
	    if (check == true) {
		getVehicle().getStavTachometru(getFragmentManager(), this);
                check = false;
	    } else {
                getVehicle().posledniPozice = help_pozition;
                getVehicle().posledniTrasa = help_trace;
            }
	} else {
	    ((ActivityTabHost) getActivity()).dashboardLoading = false;
	    Rtns.ShowAlertDialog(R.string.error, R.string.error_connection,
		    getActivity());
	}
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);

	// Code 2 is the edit screen started from onClick; on OK the chain is rerun so the tiles show
	// the edited value.
	if (requestCode == 2)
	    if (resultCode == Activity.RESULT_OK) {
    		Log.e("Tachometr FragVehicle", "onActivityResult");
		getVehicle().getStavTachometru(getFragmentManager(), this);
	    }
    }

    @Override
    public void onResponse(JSONObject response, KJPDARequest.KJPDARequestType type) {
	Log.i("test", "test - onResponse");
	switch (type) {
	// Vehicle list is written by a SaveTask, whose completion arrives in onSaveTaskEnd.
	case seznamVozidel:
	    Log.e("Tachometr FragVehicle", "onResponse - seznamVozidel - stahovani");
	    SaveTask s = new SaveTask(getActivity().getContentResolver(), this, SaveTask.SaveTaskType.vozidla);
	    s.execute((response));
	    break;

	case posledniPozice:

	    // The action-bar icon is updated only while the activity is still alive, because this
	    // response can arrive after it finishes. The chain then asks for the last trip.
	    CallPoziceResult posledniPozice = NetworkUtils.INSTANCE.parse(response, CallPoziceResult.class);
	    if (posledniPozice != null) {
		getVehicle().posledniPozice = posledniPozice.Pozice;
        if (getActivity() != null && !getActivity().isFinishing() && getActivity() instanceof ActivityTabHost) {
    		((ActivityTabHost) getActivity()).setActionBarVehicleIcon();
    	    }
	    }
	    Log.e("TEST", "TEST - MK9 - posledniPozice (FragVehicle)");
	    getVehicle().getPosledniTrasa(getFragmentManager(), this, false, true);

	    break;

	case stavTachometru:
	    Log.e("Tachac", "onResponse - stavTachometru: " +response);
	    // Only Status 0 is applied, to odometer or engine hours depending on the vehicle. The fuel
	    // request follows even when parsing fails, so the chain keeps going.
	    CallStav cstacho = NetworkUtils.INSTANCE.parse(response, CallStav.class);
	    if (cstacho != null) {
		if (cstacho.Status == 0) {
		    Log.e("Tachometr FragVehicle", "onResponse - stavTachometru - cstacho = " + cstacho.Stav);
            Log.e("stavTachometru", "Tachometr: " + cstacho.Stav);
		    if (getVehicle().MaTachometr) getVehicle().Tachometr = cstacho.Stav;
		    else getVehicle().Motohodiny = cstacho.Stav;
		}
	    }
	    getVehicle().getStavNadrze(getFragmentManager(), this);
	    break;

	case stavNadrze:
	    CallStav snadrze = NetworkUtils.INSTANCE.parse(response, CallStav.class);
	    if (snadrze != null) {
		getVehicle().StavNadrze = snadrze.Stav;

	    }
	    // Fuel done; the chain moves on to the last position.
	    getVehicle().getPosledniPozice(getFragmentManager(), this, true);
	    break;

	case vratExterniZarizeni:
	    // An empty unit array is stored as null, so other code only has to test for null. With
	    // units, the first becomes current; the result is also written through VozidloMeta before
	    // the dialog closes and the view redraws.
	    CallVratExterniZarizeni cvez = NetworkUtils.INSTANCE.parse(response, CallVratExterniZarizeni.class);
	    if (cvez != null) {
		getVehicle().zarizeni = cvez.Zarizeni;

		if (getVehicle().zarizeni == null
			|| getVehicle().zarizeni.length == 0) {
		    getVehicle().zarizeni = null;
		} else {
		    aktualniZarizeni = getVehicle().zarizeni[0];
		}

		VozidloMeta.updateExternalState(getActivity()
			.getContentResolver(), getVehicle().ID, getVehicle().zarizeni);
	    }
	    DialogHelper.INSTANCE.dismissProgressDialog();
	    refresh();
	    break;

	default:
	    Log.i("test", "test FragVehicle");
	    break;
	}

    }

    @Override
    public void onClick(View v) {
	ActivityTabHost activity = ((ActivityTabHost) getActivity());

	switch (v.getId()) {
	// Fuel cannot be adjusted for a personal unit (Druh equal to OsobniJednotka), so an alert is
	// shown instead of the edit screen.
	case R.id.carFuelTile:
		if(getVehicle().Druh == Vozidlo.DruhVozidla.OsobniJednotka.ordinal()){
			Rtns.ShowAlertDialog(R.string.error, R.string.osobni_jednotce_nelze_zarovnat_nadrz, getActivity());
			return;
		}
		// otherwise falls through to the shared edit screen
	case R.id.carTachometrTile:
		Intent it = new Intent(getActivity(), ActivityEdit.class);
		// One edit screen serves both tiles. The type follows the clicked id, and the current
		// value is sent with one decimal: fuel for the fuel tile, else odometer or engine hours.
		it.putExtra("type", v.getId() == R.id.carFuelTile ? ActivityEdit.FragEditType.nadrz : ActivityEdit.FragEditType.tachometr);
		double data = v.getId() == R.id.carFuelTile ? getVehicle().StavNadrze : getVehicle().MaTachometr ? getVehicle().Tachometr : getVehicle().Motohodiny;
		it.putExtra("value", String.format("%.1f",data));
		it.putExtra("id", getVehicle().ID);
        Log.d("Tachac", "nadrz: "	+ getVehicle().StavNadrze + ", tachac: " + getVehicle().Tachometr);
		startActivityForResult(it, 2);
		break;

	case R.id.carPositionTile:
		GAHelper.sendScreenName(GAScreen.Mapa);
		Log.d("GAHelper", "GAScreen.Mapa");
	    // Switches to the map tab in position mode and flags the map as chosen in the
	    // "orientationData" fragment.
	    activity.setMapMode(ZobrazeniMapy.Poloha);
	    activity.tabhost.setCurrentTab(ActivityTabHost.TAB_MAP);

	    ((OrientationDataFragment) activity.getSupportFragmentManager()
		    .findFragmentByTag("orientationData")).setMapChosen(true);
	    return;
	case R.id.carTrackTile:
		GAHelper.sendScreenName(GAScreen.ZobrazeniTrasyNadMapou);
		Log.d("GAHelper", "GAScreen.ZobrazeniTrasyNadMapou");
	    // Only an existing non-private trip opens on the map; otherwise a warning about personal
	    // trips shows.
	    if(getVehicle() != null && getVehicle().posledniTrasa != null && !getVehicle().posledniTrasa.Soukroma) {
		activity.setMapMode(ZobrazeniMapy.Trasa);
		activity.tabhost.setCurrentTab(ActivityTabHost.TAB_MAP);
		((OrientationDataFragment) activity.getSupportFragmentManager()
		    .findFragmentByTag("orientationData")).setMapChosen(true);
    	    }else{
    		Rtns.ShowAlertDialog(R.string.error, R.string.personalTripMapWarning, getActivity());
            }
	    return;


	case R.id.extarnalUnitLeftArrow:

	    // The left arrow runs the swipe-right step (next unit) and the right arrow the swipe-left
	    // step (previous unit).
	    swipe.onSwipeRight();

	    break;

	case R.id.extarnalUnitRightArrow:

	    swipe.onSwipeLeft();

	    break;

	default:
	    break;
	}

    }

    @Override
    public void onUnitChanged() {
	// A unit change in the header reloads everything from the odometer step.
	getVehicle().getStavTachometru(getFragmentManager(), this);
    }

    @Override
    public void onVolleyError(VolleyError error) {
	DialogHelper.INSTANCE.dismissProgressDialog();
	Rtns.ShowAlertDialog(R.string.error, R.string.error_connection,
		getActivity());
	((ActivityTabHost) getActivity()).dashboardLoading = false;
    }

    /**
     * Portrait rows: 0 is odometer/fuel, 1 is position/trip, and 2 is either the units tile or a
     * plain image when the vehicle has no units.
     */
    class VehicleAdapter extends BaseAdapter {

	private LayoutInflater mInflater;

	public VehicleAdapter(Context context) {

	    mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
	    // Tall lists always get three rows. Height 600 gives 337 >= 270, so three rows, the third
	    // being the image if there are no units; height 400 with no units gives two.
	    if (height - 263 >= 270) {
		return 3;
	    } else if (getVehicle().zarizeni == null
		    || getVehicle().zarizeni.length == 0) {

		return 2;
	    } else {
		return 3;
	    }
	}

	@Override
	public Object getItem(int i) {
	    return null;
	}

	@Override
	public long getItemId(int i) {
	    return 0;
	}

	@Override
	public int getItemViewType(int position) {
	    // Row 2 gets type 3 for units and 2 for the image, matching the choice in getView so a
	    // recycled view is never of the wrong layout; getViewTypeCount covers types 0 to 3.
	    if (position != 2) {
		return position;
	    } else {
		try {
		    return getVehicle().zarizeni != null ? 3 : 2;
		} catch (NullPointerException e) {
		    return 2;
		}
	    }

	}

	@Override
	public int getViewTypeCount() {
	    return 4;
	}

	@Override
	public View getView(int position, View converview, ViewGroup parent) {
	    View v = null;



	    switch (position) {
	    case 0:
		v = inflateTachoFuel(position, converview, parent);

		break;

	    case 1:
		v = inflatePlaceTrack(position, converview, parent);

		break;
	    case 2:

		if (getVehicle().zarizeni == null) {
		    v = inflateExOutputImage(position, converview, parent);

		} else {

		    v = inflateExternalUnits(position, converview, parent);

		}
		break;
	    default:
		break;
	    }
	    return v;
	}

	/**
	 * Always inflates a new view and ignores convertView, then binds it through setExternalUnits.
	 */
	private View inflateExternalUnits(int position, View convertView,
		ViewGroup container) {
	    View v = mInflater
		    .inflate(R.layout.item_external_units, container, false);
	    return setExternalUnits(v);
	}

	private View inflateExOutputImage(int position, View convertView,
		ViewGroup container) {

	    return mInflater.inflate(R.layout.vehicle_item_image, container,
		    false);
	}

	private View inflatePlaceTrack(int position, View convertView,
		ViewGroup container) {

	    // convertView can be reused here because row 1 always has its own view type.
	    View v = convertView == null ? mInflater.inflate(
		    R.layout.vehicle_tile_position_track, container, false)
		    : convertView;

	    return setPlaceTrackView(v);

	}

	private View inflateTachoFuel(int position, View convertView,
		ViewGroup container) {

	    View v = convertView == null ? mInflater.inflate(
		    R.layout.vehicle_tile_tacho_fuel, container, false)
		    : convertView;
	    return setFuelTachoView(v);

	}

    }

    @Override
    public void onGlobalLayout() {
	// Records the height once, then removes the listener so later layouts do not change it.
	height = list.getHeight();
	list.getViewTreeObserver().removeGlobalOnLayoutListener(this);
    }

    @Override
    public void onSaveTaskEnd(Object result, SaveTask.SaveTaskType type) {
	Log.d("TEST", "TEST - MK9 - FragVehicle onSaveTaskEnd");

	// The result is taken as the last trip; a null vehicle is printed and skipped.
	try {
	    getVehicle().posledniTrasa = (Trasa) result;
	} catch (NullPointerException e) {
	    e.printStackTrace();
	}

	// Unknown units are requested first, and that response finishes the redraw. Known units select
	// the one marked vybrane (the last match wins), falling back to the first.
	if (getVehicle().zarizeni == null) {
	    getVehicle().vratExterniZarizeni(getFragmentManager(), this);
	} else {
	    boolean find = false;
	    for (ExterniZarizeni finded : getVehicle().zarizeni) {
		if (finded.vybrane) {
		    aktualniZarizeni = finded;
		    find = true;
		}
	    }
	    if ((aktualniZarizeni == null && getVehicle().zarizeni.length != 0)
		    || find == false) {
		aktualniZarizeni = getVehicle().zarizeni[0];
	    }

	    refresh();

	    ((ActivityTabHost) getActivity()).handleMsgFromExternalUnits(true);
           DialogHelper.INSTANCE.dismissProgressDialog();
	}
	((ActivityTabHost) getActivity()).dashboardLoading = false;
    }

    @Override
    public void onHeaderSmallBtnClick() {
	((ActivityTabHost) getActivity()).odhlasit(false);

    }

    @Override
    public void onReauthenticateError() {
    }

    /**
     * True when any network whose type name is WIFI or MOBILE (case-insensitive) is connected;
     * other network types are not counted.
     */
    public boolean haveNetworkConnection() {
	    boolean haveConnectedWifi = false;
	    boolean haveConnectedMobile = false;

	    ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo[] netInfo = cm.getAllNetworkInfo();
	    for (NetworkInfo ni : netInfo) {
		if (ni.getTypeName().equalsIgnoreCase("WIFI"))
		    if (ni.isConnected())
			haveConnectedWifi = true;
		if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
		    if (ni.isConnected())
			haveConnectedMobile = true;
	    }
	    return haveConnectedWifi || haveConnectedMobile;
	}


}
