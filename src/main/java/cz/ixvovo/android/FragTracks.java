/*
 * Lists the vehicle's tracks in a pull-to-refresh list, grouped under one header per arrival date.
 * A local content-provider loader feeds the list. The server is asked for tracks on the first
 * resume after the view is created while a WiFi or mobile network is connected, on
 * pull-to-refresh, on a unit change, and again after returning from the detail screen. Server
 * responses are stored through a SaveTask; the loader's cursor is what reaches the adapter.
 * Tapping a row opens the detail pager with the track id kept in the row's tag.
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
import cz.ixvovo.android.common.Rtns;
import cz.ixvovo.android.common.SaveTask;
import cz.ixvovo.android.common.TextFormatter;
import cz.ixvovo.android.common.Utils;
import cz.ixvovo.android.model.Trasa;
import cz.ixvovo.android.network.KJPDARequest;
import cz.ixvovo.android.provider.TrasyMeta;
import cz.ixvovo.android.view.CursorSectionAdapter;
import cz.ixvovo.android.view.FragHeader;

import eu.erikw.PullToRefreshListView;

import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONObject;

public class FragTracks extends FragmentRoot
		implements
			AdapterView.OnItemClickListener,
			KJPDARequest.KJPDAListener,
			LoaderManager.LoaderCallbacks<Cursor>,
			SaveTask.OnSaveTaskEndListener,
			PullToRefreshListView.OnRefreshListener,
			FragHeader.HeaderListener 
{
    
    private PullToRefreshListView list;
    private TrackAdapter adapter;
    private FragHeader header;
    /**
     * Set in onCreateView and by the detail screen's result, and cleared after a fetch; while
     * false, onResume does not ask the server again.
     */
    private boolean check;
    private boolean mRefresh;
    TextView tv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.d("FragTracks", "onCreateView");
        View v = inflater.inflate(R.layout.track_list, container, false);
        list = (PullToRefreshListView)v.findViewById(android.R.id.list);
        tv = (TextView)v.findViewById(android.R.id.empty);
        tv.setText(R.string.noTrack);
        list.setEmptyView(tv);
        list.setOnItemClickListener(this);
        list.setTextPullToRefresh(getString(R.string.pullToRefresh));
        list.setTextRefreshing(getString(R.string.refreshing));
        list.setTextReleaseToRefresh(getString(R.string.releaseToRefresh));
        adapter = new TrackAdapter(getActivity());
        list.setAdapter(adapter);
        list.setOnRefreshListener(this);
        check = true;
        mRefresh = false;
        return v;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The header fragment is looked up once, then set up for this list on every start.
        if(header == null) {
            header = (FragHeader) getActivity().getSupportFragmentManager().findFragmentById(R.id.header);
        }
        header.setupForTracks();   
        header.setHeaderListener(this);
    }

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
    	// Loader 0 is this fragment's only loader, so onCreateLoader ignores the id.
    	getLoaderManager().initLoader(0, null, this);
		super.onActivityCreated(savedInstanceState);
	}

	@Override
    public void onResume()
    {
        super.onResume();
    	KJPda.getApplication().getFirebaseAnalytics().setCurrentScreen(getActivity(), FAScreen.VypisTras.toString(), null);
        // Without a connection only an alert is shown, and check stays true, so the next resume
        // with a network still fetches.
        if(haveNetworkConnection())
        {
            if(check)
            {
                getVehicle().getTrasy(getFragmentManager(), this);
                check = false;
            }
        }
        else 
        {
        	Rtns.ShowAlertDialog(R.string.error, R.string.error_connection, getActivity());
        }
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 3 matches startActivityForResult in onItemClick, so the list is fetched
		// again whenever the detail screen returns, whatever its result code.
		if(requestCode == 3)
			check = true;
	}

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
    {
        Intent intent = new Intent(getActivity(), ActivityViewPagerTrackDetail.class);
        intent.putExtra("vozidloId", getVehicle().ID);
        // The tag is the Integer track id stored by bindView; the cast fails on any view without
        // that tag.
        intent.putExtra("trackId", (Integer)view.getTag());
        // The list position counts section headers; getRealItemPosition turns it into the position
        // passed to the detail pager.
        intent.putExtra("position", this.adapter.getRealItemPosition(position));
        startActivityForResult(intent, 3);
    }

    @Override
    public void onResponse(JSONObject response, KJPDARequest.KJPDARequestType requestType) 
    {
        switch(requestType)
        {
            case trasy:
                Log.d("FragTracks", "onResponse: new SaveTask");
                // Only the trasy response is handled: it is written through the content resolver
                // on a background task, and onSaveTaskEnd runs when that ends.
                new SaveTask(getActivity().getContentResolver(), this, SaveTask.SaveTaskType.trasy).execute(response);
                break;
            default:
                break;
        }
    }
    
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {         
	    return TrasyMeta.getListLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// An empty result also sets the empty-list text; the adapter takes every cursor, as the
		// loader closes the one it replaces.
		if(cursor.getCount() == 0)
			tv.setText(R.string.noTrack);
		adapter.swapCursor(cursor);
        list.onRefreshComplete();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		
	}

    @Override
    public void onSaveTaskEnd(Object result, SaveTask.SaveTaskType taskType) {
        DialogHelper.INSTANCE.dismissProgressDialog();
        // The result is cast to Boolean, so the save task must report a Boolean.
        if((Boolean)result)
        {
            mRefresh =  false;
        }
    }

    @Override
    public void onRefresh() {
    	getVehicle().getTrasy(getFragmentManager(), this);
    }

	@Override
	public void onUnitChanged() {
		getVehicle().getTrasy(getFragmentManager(), this);
	}

	@Override
	public void onVolleyError(VolleyError volleyError) {
        // Stops both the progress dialog and the pull-to-refresh spinner before alerting, so the
        // list does not stay in the refreshing state.
        DialogHelper.INSTANCE.dismissProgressDialog();
        list.onRefreshComplete();
		Rtns.ShowAlertDialog(R.string.error, R.string.error_connection, getActivity());
	}

	@Override
	public void onReauthenticateError() {
		
	}

	@Override
	public void onHeaderSmallBtnClick() {
		((ActivityTabHost)getActivity()).odhlasit(false);
	}
    
    // check internet
    public boolean haveNetworkConnection() {
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;

        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        for(NetworkInfo ni: netInfo)
        {
            // Only networks named WIFI or MOBILE count; a connected network of any other type
            // gives false.
            if(ni.getTypeName().equalsIgnoreCase("WIFI"))
                if(ni.isConnected())     
                    haveConnectedWifi = true;
            if(ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if(ni.isConnected())
                    haveConnectedMobile = true;
        }
        return haveConnectedWifi || haveConnectedMobile;
    }
    
	private class TrackAdapter extends CursorSectionAdapter 
	{
		public TrackAdapter(Context context) {
			super(context);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
	        Trasa trasa = TrasyMeta.makeLiteTrasa(cursor);
	        TextView arrival = (TextView)view.findViewById(R.id.trackArrival);
	        // The non-short-circuit & evaluates both sides, so MistoPrijezdu is read even for firm
	        // tracks. A private track with no arrival place shows the privateRoute text instead.
	        if (trasa.Soukroma & (trasa.MistoPrijezdu.length() == 0))
	            arrival.setText(TextFormatter.formatTrackItemText(trasa.Ukoncena, Utils.getCorrectTime("HH:mm", trasa.Prijezd), getString(R.string.privateRoute)));
	        else
	            arrival.setText(TextFormatter.formatTrackItemText(trasa.Ukoncena, Utils.getCorrectTime("HH:mm", trasa.Prijezd), trasa.MistoPrijezdu));

	        ((TextView)view.findViewById(R.id.trackDeparture)).setText(TextFormatter.formatTrackItemText(trasa.Ukoncena, Utils.getCorrectTime("HH:mm", trasa.Vyjezd), trasa.MistoVyjezdu));

	        ((ImageView)view.findViewById(R.id.trackState)).setImageResource(trasa.Soukroma ? R.drawable.track_private : R.drawable.track_firm);
	        ((TextView)view.findViewById(R.id.trackDistance)).setText(String.format("%.1f", trasa.DelkaFiremni + trasa.DelkaSoukroma));

	        view.setTag(trasa.ID);
        }

		@Override
		public int getItemViewType(int position) {
			// Positions listed in the section map are header rows (type 0); all others are track
			// rows (type 1).
			return getListSections().containsKey(position) ? 0 : 1;
		}

		@Override
		protected SortedMap<Integer, Object> initializeSections(Cursor cursor) 
		{
			SortedMap<Integer, Object> sections = new TreeMap<Integer, Object>();
			if(cursor != null)
			{
				cursor.moveToFirst();
				int offset 	= 0;
				int position = 0;
				String category = null;
				
				// one section header per distinct arrival date, shifted by the headers already inserted
				for(int i = 0; i < cursor.getCount(); i++)
				{
					// For dates A, A, B: A is put at 0 (offset 1), the second A is skipped, and B
					// is put at 2+1=3, giving header, row, row, header, row. containsValue checks
					// every date seen so far, so a date that comes back after another date gets no
					// second header.
					category = Utils.getCorrectTime("dd.MM.yyyy", cursor.getString(cursor.getColumnIndex("prijezd")));
					if(!sections.containsValue(category))
					{
						sections.put(position + offset, category);
						offset++;
					}
					position++;
					cursor.moveToNext();
				}
			}			
			return sections;
		}

		@Override
		protected boolean isSection(int position) {
			return getItemViewType(position) == 0;
		}

		@Override
		protected void bindSeparatorView(View view, Context context,
				Object section) 
		{
			((TextView)view.findViewById(R.id.vehicleCategory)).setText((String)section);
		}

		@Override
		protected View newSeparatorView(Context context, Object section,
				ViewGroup parent) {
            return getInflater().inflate(R.layout.item_category, parent, false);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return getInflater().inflate(R.layout.item_track_list, parent, false);
		}
	}
}
