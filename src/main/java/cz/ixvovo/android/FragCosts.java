/*
 * Shows the current vehicle's expenses from a local content-provider loader, grouped under one
 * header row per date. A fetch started through getVehicle().getVydaje answers in onResponse, which
 * stores each JSON result with a SaveTask; onSaveTaskEnd then chains the next fetch (expenses,
 * currencies, fuels, service actions) and finally restarts loader 0, whose cursor onLoadFinished
 * hands to CostAdapter. A pull-to-refresh sets mRefresh, so the chain stops after the expenses are
 * saved. The header's small button fetches default values, and that response opens the detail
 * activity; returning from it starts the whole chain again.
 */
package cz.ixvovo.android;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.FAScreen;
import cz.ixvovo.android.common.GAHelper;
import cz.ixvovo.android.common.GAScreen;
import cz.ixvovo.android.common.Rtns;
import cz.ixvovo.android.common.SaveTask;
import cz.ixvovo.android.common.Utils;
import cz.ixvovo.android.model.CallVydajVychoziHodnoty;
import cz.ixvovo.android.model.Vydaj;
import cz.ixvovo.android.network.KJPDARequest;
import cz.ixvovo.android.network.NetworkUtils;
import cz.ixvovo.android.provider.VydajeMeta;
import cz.ixvovo.android.view.CursorSectionAdapter;
import cz.ixvovo.android.view.FragHeader;

import eu.erikw.PullToRefreshListView;

import java.util.Date;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Vypisuje list vsech vydaju daneho vozidla 
 *
 */

public class FragCosts extends FragmentRoot 
							implements  AdapterView.OnItemClickListener,
									KJPDARequest.KJPDAListener,
									LoaderManager.LoaderCallbacks<Cursor>, 
									SaveTask.OnSaveTaskEndListener,
									PullToRefreshListView.OnRefreshListener,
									FragHeader.HeaderListener {

	private CostAdapter adapter;
	private FragHeader header;
	/**
	 * Built from the default-values response and handed to the next detail intent, then cleared so
	 * it is used once.
	 */
	private Vydaj vychoziVydaj;
	
	/**
	 * Last clicked row id; the default-values path sends this same value as vydajId.
	 */
	private long selectedVydajId;

	private static final String FIRST_LOADER= "firstLoader";
	TextView tv;

	/*
	 * kontrola zda neprobehl refresh
	 */
	public boolean check_refresh;

	private PullToRefreshListView list;
	/**
	 * True from a pull-to-refresh until the expenses save ends; onSaveTaskEnd then restarts the
	 * loader instead of continuing the chain.
	 */
	private boolean mRefresh;
	/**
	 * Lets one non-empty cursor reach an adapter that holds none yet; set only when a save chain
	 * ends, and cleared after the swap.
	 */
	private boolean mFirstLoader;

	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);		
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	Log.e("FragCosts", "onCreateView");
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.track_list, container, false);

        // Init list and empty view
        list = (PullToRefreshListView) view.findViewById(android.R.id.list);
		tv = (TextView) view.findViewById(android.R.id.empty);

		tv.setText(R.string.noCosts);
		list.setTextPullToRefresh(getString(R.string.pullToRefresh));
		list.setTextRefreshing(getString(R.string.refreshing));
		list.setTextReleaseToRefresh(getString(R.string.releaseToRefresh));


		// The list shows tv whenever the adapter has no rows, so tv carries the no-costs text.
		list.setEmptyView(tv);
		
		list.setOnItemClickListener(this);
		
		adapter = new CostAdapter(getActivity());
		list.setAdapter(adapter);
		
		list.setOnRefreshListener(this);

		
		check_refresh = true;
		mRefresh = false;

        return view;
    }
    
    @Override
    public void onStart() {
    	super.onStart();

		// Cleared so that a cursor delivered before the save chain finishes is not shown in a list
		// that holds none yet.
		mFirstLoader = false;

    	// Looked up once and cached; onStart runs on every return to the foreground.
    	if (header == null) {
    		header = (FragHeader) getActivity().getSupportFragmentManager().findFragmentById(R.id.header);
    	}
		// When no fragment has the header id, header stays null and the caught exception leaves
		// the fragment without header callbacks.
		try {
    		header.setupForCosts();
    		header.setHeaderListener(this);
        } catch (java.lang.NullPointerException e){
            e.printStackTrace();
        }
	}
    
    @Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		//nacteme udaje do SQL db

		getVehicle().getVydaje(getFragmentManager(), this);

		// Id 0 is used by every loader call here; on recreation initLoader reattaches the existing
		// loader instead of creating a new one.
		getLoaderManager().initLoader(0, null, this);

	}


    @Override
    public void onResume() {
    	super.onResume();

		KJPda.getApplication().getFirebaseAnalytics().setCurrentScreen(getActivity(), FAScreen.VypisVydaju.toString(), null);

		// Only warns; the fetch started in onActivityCreated is not held back.
		if (! haveNetworkConnection()) {
			Rtns.ShowAlertDialog(R.string.error, R.string.error_connection, getActivity());
		}
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs for any request or result code, so every return from the detail screen refetches
		// and shows the stored rows at once.
		super.onActivityResult(requestCode, resultCode, data);

		//nacteme udaje do SQL db
		getVehicle().getVydaje(getFragmentManager(), this);

		getLoaderManager().restartLoader(0, null, this);

		// Cleared so this fetch runs the full chain rather than the refresh shortcut.
		mRefresh = false;
		check_refresh = true;
	}

	@Override
	public void onRefresh() {
		mRefresh = true;
		getVehicle().getVydaje(getFragmentManager(), this);
	}

    //nacteme udaje do databaze
	//vlastni kod spustime po ulozeni hodnot do databaze
	@Override
	public void onSaveTaskEnd(Object result, SaveTask.SaveTaskType type) {
	    // Full order: vydaje, then seznamMen, seznamPaliv and seznamServisnichUkonu, each fetched
	    // only after the previous save. A false result for one of the lists stops the chain before
	    // the loader restart.
	    switch (type) {
		case seznamMen:
			boolean success = (boolean) result;
			if (success) {
				getVehicle().getSeznamPaliv(getFragmentManager(), this);
			}
			break;
		case vydaje:
			DialogHelper.INSTANCE.dismissProgressDialog();
			if (mRefresh) {
                mFirstLoader = true;
				getLoaderManager().restartLoader(0, null, this);
				mRefresh = false;
			} else {
				Vydaj.getSeznamMen(getFragmentManager(), this);
			}
			break;
		case seznamPaliv:
			boolean pSuccess = (boolean) result;
			if (pSuccess) {
				getVehicle().getSeznamServisnichUkonu(getFragmentManager(), this);
			}
			break;
		case seznamServisnichUkonu:
		    // Last link of the chain: the database is complete, so the next cursor may fill an
		    // empty list.
		    mFirstLoader = true;
			getLoaderManager().restartLoader(0, null, this);
			DialogHelper.INSTANCE.dismissProgressDialog();
			break;
		default:
			break;
	    }

	}

	    // Create a new Loader when an Activity asks for it
	    @Override
	    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
	    	return VydajeMeta.getListLoader(getActivity());
	    }

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
	        // An empty cursor is always swapped in so the empty view appears; a non-empty one is
	        // shown only at the end of a chain or when a list is already on screen.
	        if (! cursor.moveToFirst()) {
	            tv.setText(R.string.noCosts);
	            adapter.swapCursor(cursor);
	        } else if (mFirstLoader || adapter.getCursor() != null) {
	            // A shown list takes every reload, as the loader closes the cursor it replaces.
	        	adapter.swapCursor(cursor);
	        	mFirstLoader = false;
	        } 

			// Ends the refresh spinner after every load, whether or not the cursor was shown.
			list.onRefreshComplete();
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			// Drops the cursor the loader is about to close, so the list never reads a closed
			// cursor.
			adapter.swapCursor(null);
		}

    @Override
    public void onStop() {
    	super.onStop();
    }

	/** A network call finished.
	 *
	 * KJPDAListener callback
	 */
	@Override
	public void onResponse(JSONObject output, KJPDARequest.KJPDARequestType type) {
		// Each list response is saved off the UI thread; the SaveTask reports back to
		// onSaveTaskEnd with the same type.
		switch (type) {
		case vydaje:
			new SaveTask(getActivity().getContentResolver(), this, SaveTask.SaveTaskType.vydaje).execute(output);
			break;
		case seznamPaliv:
			new SaveTask(getActivity().getContentResolver(), this, SaveTask.SaveTaskType.seznamPaliv).execute(output);
			break;
		case seznamMen:
			new SaveTask(getActivity().getContentResolver(), this, SaveTask.SaveTaskType.seznamMen).execute(output);
			break;
		case seznamServisnichUkonu:
			new SaveTask(getActivity().getContentResolver(), this, SaveTask.SaveTaskType.seznamServisnichUkonu).execute(output);
			break;
		case vydajVychoziHodnoty:
			// The default expense is dated now; the other fields come from the server's defaults.
			CallVydajVychoziHodnoty hodnoty = NetworkUtils.INSTANCE.parse(output, CallVydajVychoziHodnoty.class);
			vychoziVydaj = new Vydaj(new Date(), hodnoty.MenaID, hodnoty.SazbaDPH, hodnoty.Nazev, hodnoty.TypPalivaID, hodnoty.TypPalivaNazev);

			DialogHelper.INSTANCE.dismissProgressDialog();
			Intent intent = new Intent(getActivity(), ActivityCostDetail.class);
			intent.putExtra("vydajId", selectedVydajId);
			intent.putExtra("vozidloId", getVehicle().ID);
			intent.putExtra("druhVozidla", getVehicle().Druh);
			if (vychoziVydaj != null) {
				intent.putExtra("vychoziVydaj", vychoziVydaj);
				vychoziVydaj= null;
			}
			startActivityForResult(intent, 1);
			break;
		default:
			break;
		}
	}
	@Override
	public void onReauthenticateError() {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
        GAHelper.sendScreenName(GAScreen.DetailVydaje);
		Log.e("GAHelper", "GAScreen.DetailVydaje");
		Intent intent;
		// The row id the list passes for this item; it goes to the detail screen as vydajId.
		selectedVydajId = id;
		intent = new Intent(getActivity(), ActivityCostDetail.class);
		intent.putExtra("vydajId", selectedVydajId);
		intent.putExtra("vozidloId", getVehicle().ID);
		intent.putExtra("druhVozidla", getVehicle().Druh);
		if (vychoziVydaj != null) {
			intent.putExtra("vychoziVydaj", vychoziVydaj);
			vychoziVydaj= null;
		}
		startActivityForResult(intent, 1);
	}

	@Override
	public void onUnitChanged() {
		// Refetches with the current mRefresh, so outside a pull-to-refresh the full chain runs.
		getVehicle().getVydaje(getFragmentManager(), this);
	}


	/**
	 * Binds expense rows and date separator rows over one cursor; positions listed in the section
	 * map are separators.
	 */
	class CostAdapter extends CursorSectionAdapter {

	    public CostAdapter(Context context) {
			super(context);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// A reduced expense read from the cursor's current row.
			Vydaj vydaj = VydajeMeta.makeLiteVydaj(cursor);
			((TextView) view.findViewById(R.id.costName)).setText(vydaj.Nazev);
			((TextView) view.findViewById(R.id.costPlace)).setText(vydaj.Misto);
			((TextView) view.findViewById(R.id.costDate)).setText(Utils.getCorrectTime("HH:mm", vydaj.Datum));
			((TextView) view.findViewById(R.id.costMoney)).setText(String.format("%.2f", vydaj.CastkaCelkem));
			((TextView) view.findViewById(R.id.costCurrency)).setText(vydaj.MenaID.toUpperCase(Locale.US));
			
			ImageView state = (ImageView) view.findViewById(R.id.costState);
					
			// Both flags set gives the combined icon; then fuel alone, private alone, otherwise a
			// transparent image so a recycled row loses its old icon.
			if (vydaj.Soukromy == true && vydaj.Phm == true) {
				state.setImageResource(R.drawable.phm_soukromy);
			} else if (vydaj.Phm) {
				state.setImageResource(R.drawable.phm);
			} else if (vydaj.Soukromy) {
				state.setImageResource(R.drawable.soukromy);
			} else {
				state.setImageResource(android.R.color.transparent);
			}			
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return getInflater().inflate(R.layout.item_cost_list, parent, false);
		}
		
        @Override
        public int getItemViewType(int position) {
            // Type 0 marks a separator position, 1 an expense row.
            return (getListSections().containsKey(position)) ? 0 : 1;
        }
		
		@Override
		protected SortedMap<Integer, Object> initializeSections(Cursor c) {
			TreeMap<Integer, Object> sections = new TreeMap<Integer, Object>();
			int i=0, j=0;
			
			// one section header per distinct date, shifted by the headers already inserted
			do {
		    	// Reads the row before advancing, so the cursor must start on a valid row; the
		    	// loop leaves it past the last row.
		    	String date = Utils.getCorrectTime("dd.MM.yyyy", c.getString(c.getColumnIndex("datum")));
		    	// Checks every earlier header, so a date appears once even if its rows are not
		    	// adjacent. Example with row dates A, A, B: A goes at key 0 (i=0, j=0), the second
		    	// A only raises j, and B goes at key 1+2=3, giving positions header, row, row,
		    	// header, row.
		    	if (sections.containsValue(date) == false) {
		    		sections.put(i+j, date);
		    		i++;
		    	}
		    	j++;
			} while (c.moveToNext());
			
			return sections;
		}

		@Override
		protected boolean isSection(int position) {
			// Uses the same section-map lookup as getItemViewType.
			return getItemViewType(position) == 0;
		}
		
		@Override
		protected void bindSeparatorView(View view, Context context, Object section) {
			((TextView) view.findViewById(R.id.vehicleCategory)).setText((String) section);
		}

		@Override
		protected View newSeparatorView(Context context, Object section, ViewGroup parent) {
			return getInflater().inflate(R.layout.item_category, parent, false);
		}
		
	}

	@Override
	public void onVolleyError(VolleyError error) {
		// Any failed request in the chain ends the spinner and dialog; the chain stops and the
		// loader is not restarted.
		DialogHelper.INSTANCE.dismissProgressDialog();
		list.onRefreshComplete();
		Rtns.ShowAlertDialog(R.string.error, R.string.error_connection, getActivity());
	}

	@Override
	public void onHeaderSmallBtnClick() {
		// The reply comes to onResponse as vydajVychoziHodnoty, which opens the detail screen with
		// the defaults.
		getVehicle().getVychoziVydaj(getFragmentManager(), this);

	}

	public boolean haveNetworkConnection() {
	    boolean haveConnectedWifi = false;
	    boolean haveConnectedMobile = false;

	    ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo[] netInfo = cm.getAllNetworkInfo();
	    // Only networks whose type name is WIFI or MOBILE count; a connected network of any other
	    // type leaves the result false.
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
