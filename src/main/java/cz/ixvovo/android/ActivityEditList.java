/*
 * Shows a searchable, alphabetically sectioned list of one kind of lookup value (the kind comes
 * from the intent's "type" extra) and returns the picked entry to the calling activity. On
 * creation it asks the server for a fresh copy of that list; onResponse hands the JSON to a
 * SaveTask, and onSaveTaskEnd starts loader 0, which reads the stored rows into EditListAdapter.
 * Typing in the search field swaps to loader 1, a full-text query over the same list type.
 * Pull-to-refresh repeats the server request and so the same save-then-load path. A choice ends
 * the activity with the list type's ordinal as result code and the chosen Seznam under "data".
 */
package cz.ixvovo.android;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.FAScreen;
import cz.ixvovo.android.common.SaveTask;
import cz.ixvovo.android.model.Seznam;
import cz.ixvovo.android.model.Trasa;
import cz.ixvovo.android.model.Vozidlo;
import cz.ixvovo.android.model.Vydaj;
import cz.ixvovo.android.network.KJPDARequest;
import cz.ixvovo.android.provider.SeznamMeta;
import cz.ixvovo.android.provider.VozidloMeta;
import cz.ixvovo.android.view.CursorSectionAdapter;
import cz.ixvovo.android.view.FragHeader;

import eu.erikw.PullToRefreshListView;

import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONObject;

public class ActivityEditList extends FragmentActivity implements AdapterView.OnItemClickListener,
        FragHeader.HeaderListener, LoaderManager.LoaderCallbacks<Cursor>, PullToRefreshListView.OnRefreshListener,
        KJPDARequest.KJPDAListener, SaveTask.OnSaveTaskEndListener, View.OnClickListener {

    /**
     * List type from the "type" extra; it selects the server request, the loader query and the
     * result code.
     */
    private SeznamMeta.TypSeznamu typ;
    private EditListAdapter adapter;
    private FragHeader header;
    private EditText edit;
    private PullToRefreshListView list;
    /**
     * Value to preselect, from the "value" extra; onLoadFinished matches it against either a row's
     * ID or its Hodnota.
     */
    private String actualId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        typ = (SeznamMeta.TypSeznamu) getIntent().getSerializableExtra("type");
        actualId = getIntent().getStringExtra("value");
        setContentView(R.layout.car_dialog);

        FragmentManager fm = getSupportFragmentManager();
        header = (FragHeader) fm.findFragmentById(R.id.header);
        if (header == null) {
            header = FragHeader.newInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.header, header).commit();
        }
        list = (PullToRefreshListView) findViewById(R.id.dialogCarList);
        list.setOnItemClickListener(this);
        list.setFastScrollEnabled(true);
        list.setOnRefreshListener(this);
        list.setTextPullToRefresh(getString(R.string.pullToRefresh));
        list.setTextRefreshing(getString(R.string.refreshing));
        list.setTextReleaseToRefresh(getString(R.string.releaseToRefresh));
        // Only the server request is started here; the list fills once the response has been saved
        // and onSaveTaskEnd starts loader 0.
        switch (typ) {
            case mena:
                Vydaj.getSeznamMen(getSupportFragmentManager(), this);
                break;
            case palivo:
                VozidloMeta.getVybraneVozidlo().getSeznamPaliv(getSupportFragmentManager(), this);
                break;
            case servisniUkon:
                VozidloMeta.getVybraneVozidlo().getSeznamServisnichUkonu(getSupportFragmentManager(), this);
                break;
            case ridic:
                Vozidlo.getSeznamRidicu(getSupportFragmentManager(), this);
                break;
            case ucelTrasy:
                Trasa.getSeznamUceluTrasy(getSupportFragmentManager(), this);
                break;
        }
        adapter = new EditListAdapter(this);
        
        edit = (EditText) findViewById(R.id.searchEditCar);
        edit.setFocusableInTouchMode(true);
        edit.setFocusable(true);
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Each edit discards the previous search loader and starts a new one, so the query
                // always uses the full current text rather than a cached result.
                Bundle bndl = new Bundle();
                bndl.putString("fulltext", s.toString());
                getSupportLoaderManager().destroyLoader(1);
                getSupportLoaderManager().initLoader(1, bndl, ActivityEditList.this);
            }
        });
        // Service actions get an extra header row for choosing none; its click goes to onClick,
        // not onItemClick.
        if (typ == SeznamMeta.TypSeznamu.servisniUkon) {
            View noServisRow = LayoutInflater.from(this).inflate(R.layout.item_edit_list, list, false);
            ((TextView) noServisRow.findViewById(R.id.editListTitle)).setText(R.string.noServisId);
            noServisRow.setOnClickListener(this);
            list.addHeaderView(noServisRow);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (typ == SeznamMeta.TypSeznamu.ucelTrasy) {
            header.setupForCosts();
        }
        header.setHeaderListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        KJPda.getApplication().getFirebaseAnalytics().setCurrentScreen(this, FAScreen.UpravaUdaju.toString(), null);
        // A list that loader 0 filled lost its cursor when onPause destroyed the loader.
        if (adapter.getCursor() != null && adapter.getCursor().isClosed()) {
            getSupportLoaderManager().initLoader(0, null, this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dropping loader 0 closes its cursor, which onResume checks to decide whether to start it
        // again.
        getSupportLoaderManager().destroyLoader(0);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tag is the Seznam that bindView built from the row, so no cursor access is needed
        // here.
        Seznam item = (Seznam) view.getTag();
        // The result code is the list type's ordinal, not RESULT_OK, so the caller can tell which
        // list answered.
        setResult(typ.ordinal(), new Intent().putExtra("data", item));
        finish();
    }

    @Override
    public void onHeaderSmallBtnClick() {
        // The header button returns RESULT_OK with the number 0 as data instead of a Seznam.
        setResult(RESULT_OK, new Intent().putExtra("data", 0));
        finish();
    }

    /**
     * Adds one separator row per distinct first letter of the "nazev" column ahead of the data
     * rows.
     */
    class EditListAdapter extends CursorSectionAdapter {

        private LayoutInflater mInflater;

        public EditListAdapter(Context ctx) {
            super(ctx);
            mInflater = LayoutInflater.from(ctx);
        }

        @Override
        protected SortedMap<Integer, Object> initializeSections(Cursor cursor) {
            SortedMap<Integer, Object> result = new TreeMap<Integer, Object>();
            String section, temp;
 
            int delta = 0, position = 0;
            // The cursor may arrive already moved, so it is rewound to before the first row.
            if (!cursor.isBeforeFirst()) {
                cursor.moveToPosition(-1);
            }
            while (cursor.moveToNext()) {
                temp = cursor.getString(cursor.getColumnIndex("nazev"));
                // An empty name gets the empty string as its section, so all such rows share one
                // separator.
                if (temp.length() >= 1) {
                    section = temp.substring(0, 1).toUpperCase(Locale.getDefault());
                } else {
                    section = "";
                }
                // The check runs over every section made so far, so a letter that reappears after
                // other letters gets no second separator.
                if (!result.containsValue(section)) {
                    result.put(position + delta, section);
                    delta++;
                }
                position++;
            }
            return result;
        }

        @Override
        protected boolean isSection(int position) {
            return this.getItemViewType(position) == 0 ? true : false;
        }

        @Override
        public int getItemViewType(int position) {
            // View type 0 marks a separator position and 1 a data row.
            if (getListSections().containsKey(position))
                return 0;
            else
                return 1;
        }

        @Override
        protected void bindSeparatorView(View convertView, Context context, Object separator) {
            TextView separatorText = (TextView) convertView.findViewById(R.id.vehicleCategory);
            separatorText.setText((String) separator);
        }

        @Override
        protected View newSeparatorView(Context context, Object separator, ViewGroup parent) {
            return getInflater().inflate(R.layout.item_category, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            Seznam item = SeznamMeta.make(cursor);
            view.setTag(item);
            TextView nazev = (TextView) view.findViewById(R.id.editListTitle);
            nazev.setText(item.Hodnota);
        }

        @Override
        public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
            return mInflater.inflate(R.layout.item_edit_list, parent, false);
        }

    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        Loader<Cursor> loader = null;
        // Id 0 loads the whole stored list and id 1 a search using the "fulltext" argument; any
        // other id yields null.
        switch (loaderId) {
        case 0:
            loader = SeznamMeta.getListLoader(this, typ);
            break;
        case 1:
            loader = SeznamMeta.fullTextSearch(this, args.getString("fulltext"), typ);
            break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Row 0 doubles as "no match", so a match on the first row also leaves the list
        // unscrolled.
        int actualPosition = 0;
        while (cursor.moveToNext()) {
            Seznam item = SeznamMeta.make(cursor);
            if (item.ID.equals(actualId) || item.Hodnota.equals(actualId)) {
                actualPosition = cursor.getPosition();
                break;
            }
        }
        cursor.move(-1);
        // Setting the adapter again after every load resets the list; the selection below is then
        // mapped from cursor row to list position through getScrollItemPosition.
        adapter.swapCursor(cursor);
        list.setAdapter(adapter);
        if (actualPosition != 0) {
            list.setSelection(adapter.getScrollItemPosition(actualPosition));
        }

        // The progress dialog is closed 1500 ms after the data is shown.
        list.postDelayed(new Runnable() {
            @Override
            public void run() {
                DialogHelper.INSTANCE.dismissProgressDialog();
            }
        }, 1500l);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onRefresh() {
        // Same requests as in onCreate; the result again comes back through onResponse and
        // onSaveTaskEnd.
        switch (typ) {
        case mena:
            Vydaj.getSeznamMen(getSupportFragmentManager(), this);
            break;
        case palivo:
            VozidloMeta.getVybraneVozidlo().getSeznamPaliv(getSupportFragmentManager(), this);
            break;
        case servisniUkon:
            VozidloMeta.getVybraneVozidlo().getSeznamServisnichUkonu(getSupportFragmentManager(), this);
            break;
        case ridic:
            Vozidlo.getSeznamRidicu(getSupportFragmentManager(), this);
            break;
        case ucelTrasy:
            Trasa.getSeznamUceluTrasy(getSupportFragmentManager(), this);
            break;
        }

    }

    @Override
    public void onResponse(JSONObject response, KJPDARequest.KJPDARequestType type) {
        // Each list response is stored by a SaveTask of the matching type; other request types are
        // not saved.
        switch (type) {
        case seznamRidicu:
            new SaveTask(getContentResolver(), this, SaveTask.SaveTaskType.seznamRidicu).execute(response);
            break;
        case seznamUceluTrasy:
            new SaveTask(getContentResolver(), this, SaveTask.SaveTaskType.seznamUceluTrasy).execute(response);
            break;
        case seznamMen:
            new SaveTask(getContentResolver(), this, SaveTask.SaveTaskType.seznamMen).execute(response);
            break;
        case seznamPaliv:
            new SaveTask(getContentResolver(), this, SaveTask.SaveTaskType.seznamPaliv).execute(response);
            break;
        case seznamServisnichUkonu:
            new SaveTask(getContentResolver(), this, SaveTask.SaveTaskType.seznamServisnichUkonu).execute(response);
            break;
        }
    }
    @Override
    public void onVolleyError(VolleyError error) {
        // On a network error the list keeps whatever was loaded before; only the dialog and the
        // refresh indicator are cleared.
        DialogHelper.INSTANCE.dismissProgressDialog();
        list.onRefreshComplete();
        // The carSelect view is hidden for 1100 ms and then shown again.
        final RelativeLayout carSelect = (RelativeLayout) findViewById(R.id.carSelect);
        carSelect.setVisibility(View.INVISIBLE);
        carSelect.postDelayed(new Runnable() {
            @Override
            public void run() {
                carSelect.setVisibility(View.VISIBLE);
            }
        }, 1100l);
    }

    @Override
    public void onReauthenticateError() {
    }

    @Override
    public void onSaveTaskEnd(Object result, SaveTask.SaveTaskType type) {
        // Loader 0 shows the stored list. It is destroyed in onPause and started again here and,
        // for a list it filled, in onResume.
        getSupportLoaderManager().initLoader(0, null, this);
        // After saving, the refresh indicator stops and carSelect is hidden for 900 ms before it
        // reappears.
        list.onRefreshComplete();
        final RelativeLayout carSelect = (RelativeLayout) findViewById(R.id.carSelect);
        carSelect.setVisibility(View.INVISIBLE);
        carSelect.postDelayed(new Runnable() {
            @Override
            public void run() {
                carSelect.setVisibility(View.VISIBLE);
            }
        }, 900l);
    }

    /**
     * Only the "no service" header row registers this listener; it returns a Seznam that carries
     * just the list type.
     */
    @Override
    public void onClick(View v) {
        Seznam item = new Seznam();
        item.typ = typ;
        setResult(typ.ordinal(), new Intent().putExtra("data", item));
        finish();        
    }

}
