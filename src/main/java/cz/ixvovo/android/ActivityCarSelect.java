/*
 * Shows a searchable, pull-to-refresh list of vehicles read from the content provider, grouped by
 * first letter with favourites under "*". The user picks one vehicle, or, when started with the
 * hasMultiple extra, marks several and confirms with the header's right button. Loader 0 loads the
 * whole list and loader 1 runs a full-text search on the search field's text, and onLoadFinished
 * swaps either cursor into CarAdapter. Last positions are fetched in pages of 30 vehicle IDs: each
 * position response merges its page into positions, requests the next page and restarts the active
 * loader so rows redraw. Pull-to-refresh chains the vehicle list request, a SaveTask, the
 * default-vehicle request and a fresh position load.
 */
package cz.ixvovo.android;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.FAScreen;
import cz.ixvovo.android.common.GAHelper;
import cz.ixvovo.android.common.GAScreen;
import cz.ixvovo.android.common.Rtns;
import cz.ixvovo.android.common.SaveTask;
import cz.ixvovo.android.common.SharedSettingsHelper;
import cz.ixvovo.android.common.TextFormatter;
import cz.ixvovo.android.common.Utils;
import cz.ixvovo.android.model.CallAktualniPoziceViceVozidel;
import cz.ixvovo.android.model.CallVychoziVozidloIDResult;
import cz.ixvovo.android.model.Pozice;
import cz.ixvovo.android.model.Vozidlo;
import cz.ixvovo.android.model.ZobrazeniMapy;
import cz.ixvovo.android.network.KJPDARequest;
import cz.ixvovo.android.network.NetworkUtils;
import cz.ixvovo.android.provider.VozidloMeta;
import cz.ixvovo.android.view.CursorSectionAdapter;
import cz.ixvovo.android.view.FragHeader;

import eu.erikw.PullToRefreshListView;

import java.util.Date;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityCarSelect extends ActivityRoot implements LoaderManager.LoaderCallbacks<Cursor>,
  AdapterView.OnItemClickListener, KJPDARequest.KJPDAListener, PullToRefreshListView.OnRefreshListener,
  SaveTask.OnSaveTaskEndListener, FragHeader.HeaderListener, FragHeader.EditListener {

  /**
   * Select-all row added as a list header in multi-select mode; it is kept so addSelectAll can
   * remove the previous row before adding a new one.
   */
  private RelativeLayout headerView;

  /**
   * Serves both loaders' cursors; its rows read positions, selected and hasMultiple from the
   * activity.
   */
  private CarAdapter adapter;

  private PullToRefreshListView list;

  private View search;

  private EditText et;

  /**
   * Gate for loader 0 results. While it is false, onLoadFinished swaps in the new cursor (the
   * loader closes the one it replaces) but adds no select-all row.
   */
  private boolean mRefresh;

  /**
   * 1-based number of the page about to be requested; onResponse compares it with
   * ceil(positions.size() / 30) to stop paging.
   */
  private int pageCounter;

  /**
   * Database _ID to checked state, filled from the provider in onCreate, changed by row buttons
   * and the select-all row, and written back by rightTask.
   */
  private SparseBooleanArray selected;

  private static final String TAG = "ActivityCarSelect";

  /**
   * Static, so it is readable without an instance; rightTask sets it when more than one vehicle is
   * selected in the provider, and selectVehicle clears it.
   */
  public static boolean hasSelected;

  private FragHeader header;

  /**
   * Keyed by vehicle ID; bindView shows spinners while a vehicle's value is null, and each
   * finished page replaces the value with the downloaded Pozice or an empty placeholder.
   */
  private SparseArray<Pozice> positions;

  private boolean hasMultiple;

  /**
   * Page size for position requests and length of the ID array sent with each request.
   */
  private static final int POSITION_NUMBER = 30;

  /**
   * Together with endIndex, forms the half-open window [startIndex, endIndex) over positions'
   * index order for the current page; both move by 30 after each response.
   */
  private int startIndex;

  private int endIndex;

  /**
   * Vehicles of the current page: placeholders from getNotDownloadedIds, overwritten by returned
   * positions, then copied into positions.
   */
  private SparseArray<Pozice> downloadPositions;

  /**
   * Loader 1 arguments for the current search text, reused when a position page finishes while a
   * search is active.
   */
  private Bundle fulltext;

  /**
   * Selection state as it was when the screen opened, handed to the updateVozidel SaveTask
   * together with the edited selected map.
   */
  private SparseBooleanArray original;

  /**
   * True while the search field has text; decides whether a finished position page restarts loader
   * 1 or loader 0.
   */
  private boolean filter = false;

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent intent = getIntent();
    // This extra switches row layouts, header buttons, the select-all row and the meaning of a row
    // click.
    hasMultiple = intent.getBooleanExtra("hasMultiple", false);
    setContentView(R.layout.car_dialog);

    FragmentManager fm = getSupportFragmentManager();
    header = (FragHeader) fm.findFragmentById(R.id.header);
    // After recreation the fragment manager already holds the header, so a new one is added only
    // on first creation.
    if (header == null) {
      header = FragHeader.newInstance();
      fm.beginTransaction()
        .replace(R.id.header, header)
        .commit();
    }

    filter = false;

    // Lets the first loader 0 result add the select-all row in multi-select mode.
    mRefresh = true;
    list = ((PullToRefreshListView) findViewById(R.id.dialogCarList));
    list.setFastScrollEnabled(true);
    list.setOnItemClickListener(this);
    list.setOnRefreshListener(this);
    list.setTextPullToRefresh(getString(R.string.pullToRefresh));
    list.setTextRefreshing(getString(R.string.refreshing));
    list.setTextReleaseToRefresh(getString(R.string.releaseToRefresh));

    adapter = new CarAdapter(this);

    list.setAdapter(adapter);

    getSupportLoaderManager().initLoader(0, null, this);

    ((TextView) list.findViewById(R.id.ptr_id_text)).setTextColor(getResources().getColor(R.color.PullToRefreshText));
    et = (EditText) findViewById(R.id.searchEditCar);

    et.addTextChangedListener(new TextWatcher() {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

        // The bundle is rebuilt on every change and kept in fulltext for later restarts after a
        // position page.
        fulltext = new Bundle();
        fulltext.putString("fulltext", s.toString());

        // Clearing the text reloads positions and destroys loader 1 if a search ran; onLoaderReset
        // then empties the adapter, and loader 0 brings back the full list.
        if (s.length() == 0) {
          filter = false;
          if (getSupportLoaderManager().getLoader(1) != null) {
            startLoadingLocations();
            getSupportLoaderManager().destroyLoader(1);
          }
          getSupportLoaderManager().restartLoader(0, null, ActivityCarSelect.this);

        } else if (s.length() > 0) {
          filter = true;
          // The first keystroke creates loader 1; later keystrokes restart it, because initLoader
          // would keep the existing loader with its old text.
          if (getSupportLoaderManager().getLoader(1) == null) {
            getSupportLoaderManager().initLoader(1, fulltext, ActivityCarSelect.this);
          } else {
            getSupportLoaderManager().restartLoader(1, fulltext, ActivityCarSelect.this);
          }
        }
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });

    selected = VozidloMeta.getIdsSelection(getContentResolver());

    // Entries are copied one by one so original keeps the starting state while selected is edited.
    original = new SparseBooleanArray(selected.size());
    for (int i = 0; i < selected.size(); i++) {
      original.put(selected.keyAt(i), selected.valueAt(i));
    }

    for (int i = 0; i < selected.size(); i++) {
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // Listeners are registered on every start, since header callbacks go to this activity.
    header.setEditListener(this);
    header.setHeaderListener(this);

    if (hasMultiple) {
      header.setupForMultiCarSelect();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    KJPda.getApplication().getFirebaseAnalytics()
      .setCurrentScreen(this, FAScreen.VyberJednotky.toString(), null);
    // Each return to the foreground starts paging positions from the first page again; onPause
    // stops the requests.
    startLoadingLocations();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Cancels outstanding position pages so responses do not arrive after the screen is left.
    NetworkUtils.INSTANCE.stopAllPositions();
    hideKeyboard();
  }

  private void hideKeyboard() {
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
  }

  private void startLoadingLocations() {
    // A paging chain still running would share the indexes below, so its pages are cancelled.
    NetworkUtils.INSTANCE.stopAllPositions();
    // The ID map is rebuilt from the provider so paging covers the current vehicles; the first
    // page is requested here, while later pages in onResponse pass null instead of the fragment
    // manager.
    positions = VozidloMeta.getIdsMap(getContentResolver());
    downloadPositions = new SparseArray<>(POSITION_NUMBER);
    startIndex = 0;
    endIndex = POSITION_NUMBER;
    pageCounter = 1;

    Vozidlo.getVicePozic(getSupportFragmentManager(), this, getNotDownloadedIds(), false);
  }

  /**
   * Walks positions in index order, takes entries whose index lies in [startIndex, endIndex), puts
   * a placeholder for each into downloadPositions and writes their IDs into a 30-slot array.
   * Example: with 70 vehicles, the third page has startIndex 60 and endIndex 90, so indexes 60 to
   * 69 fill slots 0 to 9 and the remaining slots keep the int default 0.
   */
  private synchronized int[] getNotDownloadedIds() {
    int[] result = new int[POSITION_NUMBER];
    int c = 0;
    int size = positions.size();
    downloadPositions.clear();
    for (int i = 0; i < size; i++) {
      if (i >= startIndex && i < endIndex) {
        downloadPositions.put(positions.keyAt(i), new Pozice());
        result[c] = positions.keyAt(i);
        c++;
      }
    }

    return result;
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    Loader<Cursor> loader = null;

    switch (id) {
      case 0:
        loader = VozidloMeta.getLoader(this);
        break;

      case 1:
        loader = VozidloMeta.fullTextSearch(this, args.getString("fulltext"));
        break;
    }

    return loader;
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

    // Loader 0 with mRefresh set swaps and redraws, then rebuilds the select-all row in
    // multi-select mode; an IllegalStateException there is ignored.
    switch (loader.getId()) {

      case 0:
        if (mRefresh) {
          try {
            adapter.swapCursor(cursor);
            adapter.notifyDataSetChanged();
            if (hasMultiple && loader.getId() == 0) {
              addSelectAll();
            }
          } catch (IllegalStateException e) {

          }
        } else {
          adapter.swapCursor(cursor);
        }
        break;

      case 1:
        // Search results replace the cursor without a select-all row.
        adapter.swapCursor(cursor);
        adapter.notifyDataSetChanged();
        break;
    }
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {

    // Resetting loader 0 only clears mRefresh, while resetting loader 1 detaches its cursor from
    // the adapter.
    switch (loader.getId()) {
      case 0:
        mRefresh = false;
        break;

      case 1:
        adapter.swapCursor(null);
        adapter.notifyDataSetChanged();
        break;
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int index, long id) {

    // The select-all row is recognised by its view id, and its Boolean tag holds its current
    // state. Toggling writes the new state to every key in selected, including vehicles hidden by
    // a search. Any other row is a single pick run on a background thread with the adapter's row
    // id.
    int viewId = view.getId();

    if (viewId == R.id.selectAll) {
      boolean selectedAll = (Boolean) view.getTag();
      selectedAll = !selectedAll;
      ImageView bgImg = (ImageView) view.findViewById(R.id.vehicleSelected);
      if (selectedAll) {
        bgImg.setImageResource(R.drawable.selected_ico);
      } else {
        bgImg.setImageResource(R.drawable.unselected_ico);
      }
      view.setTag(selectedAll);
      int size = selected.size();
      for (int i = 0; i < size; i++) {
        selected.put(selected.keyAt(i), selectedAll);
      }
      adapter.notifyDataSetChanged();
    } else {
      DialogHelper.INSTANCE.changeMessage(R.string.performingAction, getSupportFragmentManager());
      new SelectingTask().execute(id);
    }
  }

  /**
   * Clears the selection flag of every vehicle in selected, then marks the clicked row's database
   * ID. In multi-select mode, a vehicle reported by getVybraneVozidlo is also unmarked by its ID
   * before the clicked one is marked. Ends by returning the Poloha ordinal and finishing.
   */
  private void selectVehicle(long id) {

    Log.e("SELECT VEHICLE", "TEST - SELECT VEHICLE: long id: " + id);

    if (hasMultiple) {

      Log.e("TEST", "TEST - selectVehicle, hasMultiple je TRUE");

      for (int i = 0; i < selected.size(); i++) {
        VozidloMeta.setSelectedByDatabaseID(getContentResolver(), selected.keyAt(i), false);
      }

      if (VozidloMeta.getVybraneVozidlo() == null) {

        Log.e("SELECT VEHICLE", "SELECT VEHICLE: long id: " + id + ", getVybraneVozidlo == null");

        VozidloMeta.setSelectedByDatabaseID(getContentResolver(), id, true);
      } else {

        Log.e("SELECT VEHICLE", "SELECT VEHICLE: long id: " + id + ", getVybraneVozidlo NENI null");

        VozidloMeta.setSelected(getContentResolver(), VozidloMeta.getVybraneVozidlo().ID, false);
        VozidloMeta.setSelectedByDatabaseID(getContentResolver(), id, true);
      }
    } else {

      Log.e("TEST", "TEST - selectVehicle, hasMultiple je FALSE");

      for (int i = 0; i < selected.size(); i++) {
        VozidloMeta.setSelectedByDatabaseID(getContentResolver(), selected.keyAt(i), false);
      }

      VozidloMeta.setSelectedByDatabaseID(getContentResolver(), id, true);
    }

    hasSelected = false;
    GAHelper.sendScreenName(GAScreen.VyberJednotky);
    setResult(ZobrazeniMapy.Poloha.ordinal());
    finish();
  }

  @Override
  public void onResponse(JSONObject response, KJPDARequest.KJPDARequestType type) {
    Log.e("Response ActivityCa", "Response ActivityCarSelect" + response.toString());
    switch (type) {
      case seznamVozidel:
        // Saving the vehicle list continues in onSaveTaskEnd with the vozidla type.
        new SaveTask(getContentResolver(), this, SaveTask.SaveTaskType.vozidla).execute(response);
        break;

      case posledniPoziceViceVozidel:
        // The window moves before getNotDownloadedIds runs below. Example with 65 vehicles: loops
        // is ceil(65/30) = 3; after page 1 pageCounter is 2, so indexes 30 to 59 are requested;
        // after page 2 it is 3, so indexes 60 to 64 follow; after page 3 it is 4 > 3, so paging
        // stops.
        startIndex += POSITION_NUMBER;
        endIndex += POSITION_NUMBER;
        pageCounter++;
        CallAktualniPoziceViceVozidel pozDetail = NetworkUtils.INSTANCE
          .parse(response, CallAktualniPoziceViceVozidel.class);

        // An unparsable or empty result is handled like a network error: the dialog closes, an
        // alert shows and no further page is requested.
        if (pozDetail == null || pozDetail.Pozice == null) {
          onVolleyError(null);
          return;
        }

        // Returned positions are marked loaded and overwrite their placeholders; vehicles absent
        // from the response keep the placeholder Pozice, so their rows stop showing spinners.
        for (Pozice pozice : pozDetail.Pozice) {
          pozice.PoziceNactena = true;
          downloadPositions.put(pozice.VozidloID, pozice);
        }

        int size = downloadPositions.size();
        for (int i = 0; i < size; i++) {
          positions.put(downloadPositions.keyAt(i), downloadPositions.valueAt(i));
        }

        double loops = (positions.size() / (double) POSITION_NUMBER);
        loops = Math.ceil(loops);

        if (!(pageCounter > loops)) {
          Vozidlo.getVicePozic(null, this, getNotDownloadedIds(), false);
        }

        // Restarting the active loader makes bindView run again with the new positions; the
        // full-list path sets mRefresh so the select-all row is rebuilt too.
        if (filter) {
          if (getSupportLoaderManager().getLoader(1) == null) {
            getSupportLoaderManager().initLoader(1, fulltext, this);
          } else {
            getSupportLoaderManager().restartLoader(1, fulltext, this);
          }
        } else {
          mRefresh = true;
          getSupportLoaderManager().restartLoader(0, null, this);
        }
        break;


      case vychoziVozidlo:
        // Last step of the pull-to-refresh chain: the refresh time is stored under "time", the
        // refresh animation ends and positions are loaded again.
        DialogHelper.INSTANCE.dismissProgressDialog();

        CallVychoziVozidloIDResult vychoziVozidlo = NetworkUtils.INSTANCE
          .parse(response, CallVychoziVozidloIDResult.class);
        long currentTimestamp = new Date().getTime();
        SharedSettingsHelper.INSTANCE.saveValueLong("time", currentTimestamp);
        list.onRefreshComplete();

        startLoadingLocations();

        final RelativeLayout sublayout = (RelativeLayout) findViewById(R.id.carSelect);
        // The carSelect layout is hidden and shown again 900 ms later.
        sublayout.setVisibility(View.INVISIBLE);
        sublayout.postDelayed(new Runnable() {

          @Override
          public void run() {
            ((RelativeLayout) findViewById(R.id.carSelect)).setVisibility(View.VISIBLE);
          }
        }, 900);

        break;
    }
  }

  @Override
  public void onRefresh() {
    // Stops paging, then sets mRefresh to false before clearing the field, so loader 0 results
    // delivered during the refresh only swap the cursor. Clearing the field runs the TextWatcher
    // with empty text, which returns the list to loader 0.
    NetworkUtils.INSTANCE.stopAllPositions();
    final EditText editText = (EditText) findViewById(R.id.searchEditCar);
    hideKeyboard();
    mRefresh = false;
    editText.setText(null);
    editText.clearFocus();

    Vozidlo.getSeznamVozidel(getSupportFragmentManager(), this);
  }

  @Override
  public void onSaveTaskEnd(Object result, SaveTask.SaveTaskType type) {
    switch (type) {
      case vozidla:
        boolean res = (Boolean) result;
        if (!res) {
          DialogHelper.INSTANCE.dismissProgressDialog();
          list.onRefreshComplete();
          mRefresh = true;
          Rtns.ShowAlertDialog(R.string.error, R.string.cannotloadVehicleList, this);
          return;
        }
        Vozidlo.getVychoziVozidlo(this);
        break;

      case updateVozidel:
        DialogHelper.INSTANCE.dismissProgressDialog();
        setResult(ZobrazeniMapy.ViceVozidel.ordinal());
        GAHelper.sendScreenName(GAScreen.VyberJednotky);
        finish();
        break;
    }
  }

  @Override
  public void onVolleyError(VolleyError error) {
    DialogHelper.INSTANCE.dismissProgressDialog();
    list.onRefreshComplete();
    mRefresh = true;
    Rtns.ShowAlertDialog(R.string.error, R.string.error_connection, this);
  }


  /**
   * Cursor adapter with letter sections; each row shows name, position and icon, plus either a
   * favourite star or a selection mark.
   */
  class CarAdapter extends CursorSectionAdapter {

    public CarAdapter(Context context) {
      super(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
      // The edit layout carries the mark button and image that bindView uses in multi-select mode.
      if (!hasMultiple) {
        return getInflater().inflate(R.layout.item_car_list, parent, false);
      } else {
        return getInflater().inflate(R.layout.item_car_list_edit, parent, false);
      }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
      // The vehicle's ID keys positions and icon data, while its _ID keys selected.
      Vozidlo vehicle = VozidloMeta.makeLiteVehicle(cursor);

      TextView vehicleNameSPZ = (TextView) view.findViewById(R.id.vehicleNameSPZ);
      String name = TextFormatter
        .formatCarItemText(getApplicationContext(), vehicle.Spz, vehicle.Nazev);
      vehicleNameSPZ.setText(name);

      Pozice pozice = positions.get(vehicle.ID);
      ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.vehicleProgressBar);
      ProgressBar progressBarIcon = (ProgressBar) view.findViewById(R.id.vehicleIconLoading);
      TextView pozicePlaceTV = (TextView) view.findViewById(R.id.vehiclePosition);
      TextView pozicePlaceTVDate = (TextView) view.findViewById(R.id.vehiclePositionDate);
      ImageView vehicleIcon = (ImageView) view.findViewById(R.id.vehicleIcon);
      // A recycled row shows another vehicle by the time an icon arrives for its earlier one.
      vehicleIcon.setTag(vehicle.ID);
      // No page has covered this vehicle yet, so spinners replace the text and the icon is
      // cleared.
      if (pozice == null) {
        progressBarIcon.setVisibility(View.VISIBLE);
        progressBarIcon.setIndeterminate(true);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.VISIBLE);
        pozicePlaceTV.setVisibility(View.GONE);
        pozicePlaceTVDate.setVisibility(View.GONE);

        vehicleIcon.setImageDrawable(null);
      } else {
        progressBar.setIndeterminate(false);
        progressBar.setVisibility(View.GONE);
        progressBarIcon.setIndeterminate(false);
        progressBarIcon.setVisibility(View.GONE);
        pozicePlaceTV.setVisibility(View.VISIBLE);
        pozicePlaceTVDate.setVisibility(View.VISIBLE);
        // A loaded position shows its place and date; otherwise the noPosition text is shown. Both
        // branches ask Utils to draw the icon and pass a listener for a later icon download.
        if (pozice.PoziceNactena) {
          vehicle.posledniPozice = pozice;

          Utils.setActionBarVehicleIcon(ActivityCarSelect.this, vehicleIcon, vehicle, new KJPDARequest.KJPDAListener() {

            @Override
            public void onResponse(JSONObject response, KJPDARequest.KJPDARequestType type) {
              // Each int of the JSON "Data" array is narrowed to a byte and stored on the vehicle
              // and in the provider. If the row's tag no longer matches, the view now shows
              // another vehicle and only the stored data is kept. Otherwise layer 3 of the current
              // LayerDrawable is replaced by the icon decoded at the drawable's intrinsic size,
              // keeping layers 0 to 2, 4, 5 and 6 when present. This needs the drawable to be a
              // LayerDrawable with at least six layers.
              switch (type) {
                case ikona:
                  try {
                    JSONArray data = response.getJSONArray("Data");

                    byte[] res = new byte[data.length()];
                    for (int i = 0; i < data.length(); i++) {
                      res[i] = (byte) data.getInt(i);
                    }
                    vehicle.IkonaData = res;
                    VozidloMeta.setIkonaData(getContentResolver(), vehicle.ID, vehicle.IkonaData);
                    if (!vehicleIcon.getTag().equals(vehicle.ID)) {
                      break;
                    }

                    LayerDrawable icon = (LayerDrawable) vehicleIcon.getDrawable();
                    int number = icon.getNumberOfLayers();
                    int width = icon.getIntrinsicWidth();
                    int height = icon.getIntrinsicHeight();

                    Drawable at0 = icon.getDrawable(0);
                    Drawable at1 = icon.getDrawable(1);
                    Drawable at2 = icon.getDrawable(2);
                    Drawable at4 = icon.getDrawable(4);
                    Drawable at5 = icon.getDrawable(5);
                    Drawable at6 = null;
                    if (number > 6) {
                      at6 = icon.getDrawable(6);
                    }
                    Drawable drawableAt3 = Utils.getIcon(ActivityCarSelect.this, vehicle.IkonaData, width, height);

                    Drawable[] layers;
                    if (number > 6) {
                      layers = new Drawable[]{at0, at1, at2, drawableAt3, at4, at5, at6};
                    } else {
                      layers = new Drawable[]{at0, at1, at2, drawableAt3, at4, at5};
                    }

                    LayerDrawable ld = new LayerDrawable(layers);

                    vehicleIcon.setImageDrawable(ld);
                    Log.e("IkonaResponse", "IkonaResponse - success");
                  } catch (JSONException e) {
                    Log.e("IkonaResponse", "IkonaResponse - error", e);
                  }
                  break;
              }
            }

            @Override
            public void onReauthenticateError() {
            }

            @Override
            public void onVolleyError(VolleyError error) {
            }
          });

          pozicePlaceTV.setText(pozice.Misto);
          String datum = Utils.getCorrectTime("dd.MM.yyyy HH:mm", pozice.Datum);
          pozicePlaceTVDate.setText(datum);
        } else {
          pozicePlaceTV.setText(getString(R.string.noPosition));
          pozicePlaceTVDate.setText("");

          Utils.setActionBarVehicleIcon(ActivityCarSelect.this, vehicleIcon, vehicle, new KJPDARequest.KJPDAListener() {

            @Override
            public void onResponse(JSONObject response, KJPDARequest.KJPDARequestType type) {
              // Same icon handling as the listener above, for a vehicle without a loaded position.
              switch (type) {
                case ikona:
                  try {
                    JSONArray data = response.getJSONArray("Data");

                    byte[] res = new byte[data.length()];
                    for (int i = 0; i < data.length(); i++) {
                      res[i] = (byte) data.getInt(i);
                    }
                    vehicle.IkonaData = res;
                    VozidloMeta.setIkonaData(getContentResolver(), vehicle.ID, vehicle.IkonaData);
                    if (!vehicleIcon.getTag().equals(vehicle.ID)) {
                      break;
                    }

                    LayerDrawable icon = (LayerDrawable) vehicleIcon.getDrawable();
                    int number = icon.getNumberOfLayers();
                    int width = icon.getIntrinsicWidth();
                    int height = icon.getIntrinsicHeight();

                    Drawable at0 = icon.getDrawable(0);
                    Drawable at1 = icon.getDrawable(1);
                    Drawable at2 = icon.getDrawable(2);
                    Drawable at4 = icon.getDrawable(4);
                    Drawable at5 = icon.getDrawable(5);
                    Drawable at6 = null;
                    if (number > 6) {
                      at6 = icon.getDrawable(6);
                    }
                    Drawable drawableAt3 = Utils.getIcon(ActivityCarSelect.this, vehicle.IkonaData, width, height);

                    Drawable[] layers;
                    if (number > 6) {
                      layers = new Drawable[]{at0, at1, at2, drawableAt3, at4, at5, at6};
                    } else {
                      layers = new Drawable[]{at0, at1, at2, drawableAt3, at4, at5};
                    }

                    LayerDrawable ld = new LayerDrawable(layers);

                    vehicleIcon.setImageDrawable(ld);
                    Log.e("IkonaResponse", "IkonaResponse - success else");
                  } catch (JSONException e) {
                    Log.e("IkonaResponse", "IkonaResponse - error else", e);
                  }
                  break;
              }
            }

            @Override
            public void onReauthenticateError() {
            }

            @Override
            public void onVolleyError(VolleyError error) {
            }
          });
        }
      }

      // The star flips the favourite flag in shared settings and the provider, then restarts
      // loader 0 so the vehicle moves into or out of the "*" section. The row's Vozidlo sits in
      // the tag, so the listener reads the vehicle the view shows when clicked.
      if (!hasMultiple) {
        ImageButton favoriteBtn = (ImageButton) view.findViewById(R.id.favouriteIco);
        favoriteBtn.setImageResource(vehicle.oblibene ? R.drawable.favourite_ico : R.drawable.not_favourite_ico);

        favoriteBtn.setTag(vehicle);
        favoriteBtn.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {

            Vozidlo vozidlo = (Vozidlo) v.getTag();

            SharedSettingsHelper.INSTANCE.setFavouriteVehicle(vozidlo.ID, !vozidlo.oblibene);
            VozidloMeta.setFavourite(getContentResolver(), vozidlo.ID, !vozidlo.oblibene);
            getSupportLoaderManager().restartLoader(0, null, ActivityCarSelect.this);
          }
        });
      } else {
        // The button's tag holds the current mark, taken from selected.get, which gives false for
        // an absent key. A click stores the opposite value, and the redraw updates the mark image.
        Button selectCar = (Button) view.findViewById(R.id.vehicleMarkBtn);

        selectCar.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            selected.put(vehicle._ID, !(Boolean) v.getTag());
            adapter.notifyDataSetChanged();
          }
        });

        selectCar.setTag(selected.get(vehicle._ID));

        ImageView bgImg = (ImageView) view.findViewById(R.id.vehicleSelected);

        bgImg.setImageResource(selected.get(vehicle._ID) ? R.drawable.selected_ico : R.drawable.unselected_ico);
      }
    }

    @Override
    public int getItemViewType(int position) {
      // A position that is a key in the section map is a separator (type 0); every other position
      // is a vehicle row (type 1).
      return getListSections().containsKey(position) ? 0 : 1;
    }

    @Override
    protected SortedMap<Integer, Object> initializeSections(Cursor cursor) {

      // Each key is the list position of a header: cursor index plus the headers placed before it.
      // The category is the upper-cased first letter of nazev, or "*" for favourites, and a
      // category gets a header only the first time it appears, so a letter that reappears later
      // gets no second header. Example: rows favourite, A, A, B give headers at 0, 2 (1 + 1) and 5
      // (3 + 2).
      TreeMap<Integer, Object> sections = new TreeMap<>();
      int index = 0;
      int shiftedIndex = 0;

      // Rewinds so that moveToNext starts at the first row even if the adapter left the cursor
      // elsewhere.
      if (!cursor.isBeforeFirst()) {
        cursor.moveToPosition(-1);
      }

      while (cursor.moveToNext()) {
        String category = cursor.getString(cursor.getColumnIndex("nazev"))
          .substring(0, 1).toUpperCase(Locale.getDefault());

        boolean isFavorite = cursor.getInt(cursor.getColumnIndex("oblibene")) > 0;
        if (isFavorite) {
          category = "*";
        }
        if (!sections.containsValue(category)) {
          sections.put(index + shiftedIndex, category);
          shiftedIndex++;
        }
        index++;
      }
      return sections;
    }

    @Override
    protected boolean isSection(int position) {
      return getItemViewType(position) == 0 ? true : false;
    }

    @Override
    protected void bindSeparatorView(View view, Context context, Object item) {
      ((TextView) view.findViewById(R.id.vehicleCategory)).setText((String) item);
    }

    @Override
    protected View newSeparatorView(Context context, Object item, ViewGroup parent) {
      return getInflater().inflate(R.layout.item_category, parent, false);
    }
  }

  /**
   * Runs selectVehicle away from the UI thread with the clicked row id.
   */
  private class SelectingTask extends AsyncTask<Long, Integer, Long> {

    @Override
    protected Long doInBackground(Long... params) {
      selectVehicle(params[0]);
      return params[0];
    }

    @Override
    protected void onPostExecute(Long result) {
    }
  }

  /**
   * Runs rightTask away from the UI thread; a false result, meaning nothing is marked, shows a
   * toast from onPostExecute on the UI thread.
   */
  private class SelectingRightBtnTask extends AsyncTask<Void, Integer, Boolean> {

    @Override
    protected Boolean doInBackground(Void... params) {
      return rightTask();
    }

    @Override
    protected void onPostExecute(Boolean result) {

      if (!result) {
        Toast.makeText(ActivityCarSelect.this, R.string.no_object_selected, Toast.LENGTH_SHORT)
          .show();
      }
    }
  }

  @Override
  public void onHeaderLeftBtnClick() {
    // do nothing
  }

  @Override
  public void onHeaderRightBtnClick() {
    new SelectingRightBtnTask().execute();
  }

  @Override
  public void onHeaderSmallBtnClick() {
    // do nothing
  }

  /**
   * Returns false when no entry of selected is true. Otherwise it writes each entry's state to the
   * provider by database ID and sets hasSelected when the provider counts more than one selected
   * vehicle. It then saves with updateVozidel, whose end in onSaveTaskEnd finishes the screen.
   */
  private boolean rightTask() {
    boolean isAnySelected = false;
    for (int i = 0; i < selected.size(); i++) {
      if (selected.valueAt(i)) {
        isAnySelected = true;
        break;
      }
    }

    if (!isAnySelected) {
      return false;
    }

    DialogHelper.INSTANCE.changeMessage(R.string.performingAction, getSupportFragmentManager());

    for (int i = 0; i < selected.size(); i++) {

      if (selected.valueAt(i)) {
        VozidloMeta.setSelectedByDatabaseID(getContentResolver(), selected.keyAt(i), true);
      } else {
        VozidloMeta.setSelectedByDatabaseID(getContentResolver(), selected.keyAt(i), false);
      }
    }

    if (VozidloMeta.getSelectedVehiclesCount(getContentResolver()) > 1) {
      hasSelected = true;
    } else {
      hasSelected = false;
    }

    new SaveTask(getContentResolver(), this, SaveTask.SaveTaskType.updateVozidel).execute(selected, original);

    return true;
  }

  @Override
  public void onReauthenticateError() {

  }

  private void addSelectAll() {

    // Removing the previous row first stops repeated loader 0 results from stacking select-all
    // rows.
    if (headerView != null) {
      list.removeHeaderView(headerView);
    }

    try {
      headerView = (RelativeLayout) LayoutInflater.from(this)
        .inflate(R.layout.item_car_select_all, list, false);
    } catch (Throwable e) {
      // If inflating fails while an earlier row exists, that view is hidden and inflation is tried
      // once more; with no earlier row an AssertionError is thrown.
      if (headerView == null) {
        throw new AssertionError("Object cannot be null");
      }

      headerView.setVisibility(View.GONE);
      headerView = (RelativeLayout) LayoutInflater.from(this)
        .inflate(R.layout.item_car_select_all, list, false);
      e.printStackTrace();
    }

    ImageView bgImg = (ImageView) headerView.findViewById(R.id.vehicleSelected);

    // The tag records whether the provider's selected count equals the cursor's row count, and
    // onItemClick toggles from it. Example: 5 rows with 5 selected show the selected icon, and a
    // click unmarks all five.
    boolean allSelected = VozidloMeta.getSelectedVehiclesCount(getContentResolver()) == adapter.getCursor().getCount();

    if (allSelected) {
      bgImg.setImageResource(R.drawable.selected_ico);
    } else {
      bgImg.setImageResource(R.drawable.unselected_ico);
    }

    headerView.setTag(allSelected);
    list.addHeaderView(headerView);
  }
}
