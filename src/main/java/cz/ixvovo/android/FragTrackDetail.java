/*
 * Shows one track as a fixed eight-row list and lets the user edit its driver, purpose, jobs, note
 * and private flag before sending the change to the server. The first onResume after view creation
 * restarts a loader whose id is the track id, and onLoadFinished builds trasa and, only once,
 * seeds editTrasa from it. Rows 0 to 2 read trasa and rows 3 to 7 read editTrasa. Row clicks start
 * editor activities whose results come back through handleEditList or handleEdit, and
 * onHeaderRightBtnClick copies the edits into trasa and submits them. onResponse then handles the
 * save status and may request and store the track list.
 */
package cz.ixvovo.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.FAScreen;
import cz.ixvovo.android.common.GAAction;
import cz.ixvovo.android.common.GAHelper;
import cz.ixvovo.android.common.GAScreen;
import cz.ixvovo.android.common.Rtns;
import cz.ixvovo.android.common.SaveTask;
import cz.ixvovo.android.common.TextFormatter;
import cz.ixvovo.android.common.Utils;
import cz.ixvovo.android.model.CallRoot;
import cz.ixvovo.android.model.EditTrasa;
import cz.ixvovo.android.model.Seznam;
import cz.ixvovo.android.model.Trasa;
import cz.ixvovo.android.model.VysledekOperace;
import cz.ixvovo.android.network.KJPDARequest;
import cz.ixvovo.android.network.NetworkUtils;
import cz.ixvovo.android.provider.SeznamMeta;
import cz.ixvovo.android.provider.TrasyMeta;
import cz.ixvovo.android.view.ToggleSwitcher;

import org.json.JSONObject;

public class FragTrackDetail extends FragmentRoot implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor>, KJPDARequest.KJPDAListener, SaveTask.OnSaveTaskEndListener {
	/**
	 * Picks one of four row layouts by position, and fills it from the outer fragment's trasa and
	 * editTrasa fields, which it reads directly.
	 */
	class TrackDetailAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		
		public TrackDetailAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// The row count stays 0 until onLoadFinished sets trasa, so getView and the row
			// builders never run with a null trasa.
			return trasa == null ? 0 : 8;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public int getViewTypeCount() {
			// The count must match the distinct values from getItemViewType, so the ListView hands
			// convertView back only to rows with the same layout.
			return 4;
		}
		
		@Override
		public boolean isEnabled(int position) {
			// The distance and time rows are informational and cannot be clicked, and onItemClick
			// has no case for positions 1 and 2.
			return position != 1 && position != 2;
		}
		
		@Override
		public int getItemViewType(int position) {
			// This mapping must agree with getView's switch. For example, position 5 maps to type
			// 2, which getView builds with inflateRest from item_track_rest.
			switch (position) {
			case 0:
				return 0;
			case 1:
			case 2:
				return 1;
			case 3:
			case 4:
			case 5:
			case 6:
				return 2;
			case 7:
				return 3;
			default:
				return 0;
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			switch (position) {
			case 0:
				return inflatePosition(position, convertView, parent);
			case 1:
			case 2:
				return inflateDistanceTimeGroup(position, convertView, parent);
			case 3:
			case 4:
			case 5:
			case 6:
				return inflateRest(position, convertView, parent);
			case 7:
				return inflateSwitch(position, convertView, parent);
			}
			
			// Reached only for positions outside 0 to 7, which getCount never produces.
			return null;
		}
		
		/**
		 * Fills the departure and arrival row with places and times formatted as dd.MM.yyyy,
		 * HH:mm.
		 */
		private View inflatePosition(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_track_place, parent, false);
			}
				
			TextView trackItemArrival = (TextView) convertView.findViewById(R.id.trackItemArrival);
			TextView trackItemDeparture = (TextView) convertView.findViewById(R.id.trackItemDeparture);
			
			boolean soukroma = trasa.Soukroma;
			
			// The & operator evaluates both operands, so MistoPrijezdu must not be null. A private
			// track with an empty arrival place shows the privateRoute string instead.
			if (trasa.MistoPrijezdu.length() == 0 & soukroma) {
				trackItemArrival.setText(getString(R.string.privateRoute));
			} else {
				trackItemArrival.setText(trasa.MistoPrijezdu);
			}
			
			trackItemDeparture.setText(trasa.MistoVyjezdu);
			
			TextView trackItemArrivalDate = (TextView) convertView.findViewById(R.id.trackItemArrivalDate);
			TextView trackItemDepartureDate = (TextView) convertView.findViewById(R.id.trackItemDepartureDate);
			
			trackItemArrivalDate.setText(Utils.getCorrectTime("dd.MM.yyyy, HH:mm", trasa.Prijezd));
			trackItemDepartureDate.setText(Utils.getCorrectTime("dd.MM.yyyy, HH:mm", trasa.Vyjezd));
			
			return convertView;
		}
		
		/**
		 * Rows 1 and 2 share a layout with a headline value and two smaller title/value pairs.
		 * Only the texts and the icon differ.
		 */
		private View inflateDistanceTimeGroup(int position, View convertView, ViewGroup parent) {		
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_track_distance_time, parent, false);
			}
			
			TextView trackItemTitle1 = (TextView) convertView.findViewById(R.id.trackItemTitle1);
			TextView trackItemValue1 = (TextView) convertView.findViewById(R.id.trackItemValue1);
			ImageView trackItemImage = (ImageView) convertView.findViewById(R.id.trackItemImage);
			
			int hours;
			int minutes;
			
			switch (position) {
			case 1:					
				trackItemTitle1.setText(R.string.trackDistance);
				
				double dc = trasa.DelkaFiremni;
				double ds = trasa.DelkaSoukroma;

				// The total is company plus private distance, so 12.34 and 3.0 give "15.3".
				// String.format uses the default locale, so the decimal separator follows the
				// device.
				String trackDistance = String.format("%.1f", dc + ds);
				
				trackItemValue1.setText(TextFormatter.formatTrackDetailText(getActivity(), trackDistance, "km"));
				
				TextView trackItemTitle2 = (TextView) convertView.findViewById(R.id.trackItemTitle2);
				trackItemTitle2.setText(R.string.companyTrack);
				TextView trackItemValue2 = (TextView) convertView.findViewById(R.id.trackItemValue2);
				trackItemValue2.setText(TextFormatter.formatTrackDetailText(getActivity(), String.format("%.1f", dc), "km"));
				
				TextView trackItemTitle3 = (TextView) convertView.findViewById(R.id.trackItemTitle3);
				trackItemTitle3.setText(R.string.privateTrack);
				TextView trackItemValue3 = (TextView) convertView.findViewById(R.id.trackItemValue3);
				trackItemValue3.setText(TextFormatter.formatTrackDetailText(getActivity(), String.format("%.1f", ds), "km"));
				
				trackItemImage.setImageResource(R.drawable.ruler_ico);
				
				break;
			case 2:
				// Splits the duration's milliseconds into hours and the leftover minutes. For
				// example, 5,400,000 ms gives hours 1, then (5,400,000 − 3,600,000) / 60,000 gives
				// minutes 30.
				hours = (int) (trasa.getDuration().getTime() / 3600000);
				minutes = (int) ((trasa.getDuration().getTime() - (hours*60*60*1000)) / 60000);
				
				trackItemTitle1.setText(R.string.trackTime);
				trackItemValue1.setText(TextFormatter.formatTrackDetailText(getActivity(),TextFormatter.formatValue(hours) + ":" + TextFormatter.formatValue(minutes),"hod"));
				
				TextView trackItemTitle4 = (TextView) convertView.findViewById(R.id.trackItemTitle2);
				trackItemTitle4.setText(R.string.maxSpeed);
				TextView trackItemValue4 = (TextView) convertView.findViewById(R.id.trackItemValue2);
				trackItemValue4.setText(TextFormatter.formatTrackDetailText(getActivity(), "" + String.format("%d", trasa.MaxRychlost),"km/h"));
				
				TextView trackItemTitle5 = (TextView) convertView.findViewById(R.id.trackItemTitle3);
				trackItemTitle5.setText(R.string.averageSpeed);
				TextView trackItemValue5 = (TextView) convertView.findViewById(R.id.trackItemValue3);
				trackItemValue5.setText(TextFormatter.formatTrackDetailText(getActivity(), "" + String.format("%.1f", trasa.getAverageSpeed()),"km/h"));				
				trackItemImage.setImageResource(R.drawable.clock_ico);
				
				break;			
			}
			
			return convertView;
		}
		
		/**
		 * Builds rows 3 to 6. Only the driver row shows the image, and the other rows hide it with
		 * INVISIBLE so their text stays aligned.
		 */
		private View inflateRest(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_track_rest, parent, false);
			}
			
			TextView trackItemTitle = (TextView) convertView.findViewById(R.id.trackItemTitle);
			TextView trackItemValue = (TextView) convertView.findViewById(R.id.trackItemValue);
			ImageView trackItemImage = (ImageView) convertView.findViewById(R.id.trackItemImage);
			
			// Before editTrasa is seeded, the view is returned with whatever text it was inflated
			// or recycled with.
			if (editTrasa == null) {
				return convertView;
			}
			
			switch (position) {
			case 3:
				trackItemImage.setVisibility(View.VISIBLE);
				trackItemTitle.setText(R.string.driver);
				trackItemValue.setText(editTrasa.ridic);
				break;
			case 4:
				trackItemImage.setVisibility(View.INVISIBLE);
				trackItemTitle.setText(R.string.purpose);
				trackItemValue.setText(editTrasa.ucel);
				break;
			case 5:
				trackItemImage.setVisibility(View.INVISIBLE);
				trackItemTitle.setText(R.string.jobs);
				// The literal text "null" counts as no jobs and leaves the value unset. Because
				// equals is called on zakazky, it must be a non-null reference here.
				if (!editTrasa.zakazky.equals("null")) {
					trackItemValue.setText(editTrasa.zakazky);
				}
				break;
			case 6:
				trackItemImage.setVisibility(View.INVISIBLE);
				trackItemTitle.setText(R.string.note);
				trackItemValue.setText(editTrasa.poznamka);
				break;
			}
			
			return convertView;
		}
		
		/**
		 * The switch only mirrors editTrasa.soukroma. The flag itself changes in onItemClick at
		 * position 7, which flips it and refreshes the adapter.
		 */
		private View inflateSwitch(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_cost_switch, parent, false);
			}
			
			if (editTrasa == null) {
				return convertView;
			}
			
			TextView titleView = (TextView) convertView.findViewById(R.id.costItemTitle);
			ToggleSwitcher switcher = (ToggleSwitcher) convertView.findViewById(R.id.costItemSwitch);
			
			
			titleView.setText(R.string.privateTrace);
			switcher.setChecked(editTrasa.soukroma);
			
			return convertView;
		}		
	}
	
	/**
	 * Implemented by the host activity and looked up in onAttach. The save response uses it to
	 * decide how the activity ends.
	 */
	public interface OnSaveChangeListener {
		boolean isPossibleExitActivity();
		void setPossibleExitActivity(boolean possibleExit);
	}
	
	public interface OnTabChangeListener {
		void onTabChange(boolean trasa);
	}	
	
	private ListView list;
	/**
	 * Stays null when the host activity does not implement OnSaveChangeListener, because onAttach
	 * swallows the cast failure.
	 */
	private OnSaveChangeListener mActivityListener;
	
	private int vozidloId;
	private int trasaId;
	/**
	 * Set true in onCreateView so that only the first onResume after the view is created triggers
	 * reloadTrasa.
	 */
	private boolean check;
	
	private TrackDetailAdapter adapter;
	private Trasa trasa;
	
	/**
	 * Set by every edit path: the private toggle, handleEditList and handleEdit. It is cleared
	 * when the header save button is pressed.
	 */
	private boolean itemEdited;
	
	/**
	 * Passes the vehicle and track ids as arguments, so they survive fragment recreation and are
	 * read back in onCreateView.
	 */
	public static FragTrackDetail newInstance(int vozidloId, int trackId) {
		FragTrackDetail fragment = new FragTrackDetail();
		Bundle args = new Bundle();
		args.putInt("vozidloId", vozidloId);
		args.putInt("trackId", trackId);
		fragment.setArguments(args);
		return fragment;
	}
	
	public void onAttach(Activity act) {
 		super.onAttach(act);
 		 
 		try {
 			mActivityListener = (OnSaveChangeListener) act;
 		} catch (ClassCastException e) {
 		}
 	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View ret = inflater.inflate(R.layout.track_detail_detail, container, false);
		adapter = new TrackDetailAdapter(getActivity());
		
		list = (ListView) ret.findViewById(android.R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		
		vozidloId = getArguments().getInt("vozidloId", 0);
		// trasaId also serves as the loader id in onCreateLoader, onLoadFinished, onPause and
		// reloadTrasa.
		trasaId = getArguments().getInt("trackId", 0);
		
		check = true;
		
		return ret;
	}
	
	@Override
	public void onItemClick(AdapterView<?> list, View view, int position, long id) {
		// Positions follow the adapter layout: 0 opens the map, 3 to 6 open editors, and 7 toggles
		// the private flag.
		switch (position) {
		case 3:
			{
				// The driver can only be changed on a finished track. Otherwise an error dialog
				// explains that the track has not ended.
				if(trasa.Ukoncena){
					showEditList(SeznamMeta.TypSeznamu.ridic, editTrasa.ridicId);
				}
				else {
					Rtns.ShowAlertDialog(R.string.error, R.string.trackNotEnded, getActivity());
				}				
			}
			break;
		case 4:
			showEditList(SeznamMeta.TypSeznamu.ucelTrasy, editTrasa.ucel);
			break;
		case 5:
			showEdit(ActivityEdit.FragEditType.zakazky, editTrasa.zakazky);
			break;
		case 6:
			showEdit(ActivityEdit.FragEditType.poznamky, editTrasa.poznamka);
			break;
		case 7:
			if(trasa.Ukoncena){
				itemEdited = true;
				
				// The change is only local to editTrasa. It reaches the server only when
				// onHeaderRightBtnClick runs.
				editTrasa.soukroma = !editTrasa.soukroma;
				adapter.notifyDataSetChanged();				
			}
			else {
				Rtns.ShowAlertDialog(R.string.error, R.string.trackNotEnded, getActivity());
			}
			
			break;
		case 0:
			// Private trips have no map view, so only a warning is shown.
			if(trasa.Soukroma){
				Rtns.ShowAlertDialog(R.string.error, R.string.personalTripMapWarning, getActivity());
				break;
			}
			else{
				GAHelper.sendScreenName(GAScreen.ZobrazeniTrasyNadMapou);
				Log.d("GAHelper", "GAScreen.ZobrazeniTrasyNadMapou");
				
				Intent intent;
				// A boolean resource chooses between the OpenLayers map and the Google map
				// activity.
				boolean isRMaps= getResources().getBoolean(R.bool.positionMaps);
				if (isRMaps){
					intent = new Intent(getActivity(), OpenLayersTrackMap.class);				
				} else {
					intent = new Intent(getActivity(), GoogleCustomMap.class);
				}
				intent.putExtra("vozidloId", vozidloId);
				intent.putExtra("trackId", getArguments().getInt("trackId", 0));
				// Started from the activity, so the activity receives the result. Request codes
				// used here are 6 for the map, 2 for list editing and 4 for free-text editing.
				getActivity().startActivityForResult(intent, 6);
				break;
			}
		}
	}
	
	public void showEditList(SeznamMeta.TypSeznamu typSeznamu, String value) {
		Intent intent = new Intent(getActivity(), ActivityEditList.class);
		
		intent.putExtra("type", typSeznamu);
		intent.putExtra("value", value);
		
		// The chosen list entry comes back to the host activity under request code 2, and is
		// expected to be passed to handleEditList.
		getActivity().startActivityForResult(intent, 2);
	}
	
	public void showEdit(ActivityEdit.FragEditType type, String value) {
		Intent intent = new Intent(getActivity(), ActivityEdit.class);
		
		intent.putExtra("value", value);
		intent.putExtra("type", type);
		
		getActivity().startActivityForResult(intent, 4);
	}	

	
	/**
	 * Holds pending user edits apart from trasa. It is seeded only when null, so reloading the
	 * track does not wipe unsaved edits, and setEditTrasa lets the host restore it.
	 */
	private EditTrasa editTrasa ;
	
	public void setEditTrasa(EditTrasa editTrasa){
		this.editTrasa = editTrasa;
		adapter.notifyDataSetChanged();
	}
	
	public EditTrasa getEditTrasa() {
		return this.editTrasa;
	} 
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle b) {
		// Only the loader whose id equals the track id is created here. Any other id yields null.
		if (id == trasaId) {
            Log.d("onLoadFinished", "trackId: " + trasaId+", onCreateLoader");
			return TrasyMeta.getTrasaLoader(trasaId, getActivity());
		} else {
			return null;
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, final Cursor cursor) {
		if (loader.getId() == trasaId) {
            Log.d("onLoadFinished", "trackId: " + trasaId);

            // An empty cursor leaves trasa as it was. If no track was ever loaded, the list stays
            // empty.
            if (cursor.moveToFirst()) {
                Log.d("onLoadFinished", "trackId: " + trasaId + ", nacteno");
				trasa = TrasyMeta.makeTrasa(cursor);
                if (editTrasa == null) {
					editTrasa = new EditTrasa();
                    editTrasa.poznamka = trasa.Poznamka;
                    editTrasa.ridic = trasa.Ridic;
                    editTrasa.ridicId = trasa.RidicID;
                    editTrasa.soukroma = trasa.Soukroma ;
                    editTrasa.ucel = trasa.Ucel;
                    editTrasa.zakazky = trasa.Zakazky;
				}			
				adapter.notifyDataSetChanged();
            }
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
	
	
	public boolean isItemEdited(){
		return itemEdited;
	}
	
	/**
	 * Only the purpose and driver lists are applied. Other list types return early without
	 * refreshing or marking the track as edited.
	 */
	public void handleEditList(Seznam seznam){
		switch(seznam.typ){
		case ucelTrasy: editTrasa.ucel = seznam.Hodnota;
		break;
		case ridic: editTrasa.ridic = seznam.Hodnota;
					editTrasa.ridicId = seznam.ID;
		break;
		default:return;
		}		
		adapter.notifyDataSetChanged();
		itemEdited = true;
	}
	/**
	 * A fresh adapter drops any recycled row views before the loader is restarted.
	 */
	public void reload(){		
		adapter = new TrackDetailAdapter(getActivity());
		list.setAdapter(adapter);
		reloadTrasa();	
	}	
	/**
	 * A purpose can also arrive as free text through this path, besides the list picker in
	 * handleEditList.
	 */
	public void handleEdit(ActivityEdit.FragEditType type, String value) {
		switch (type) {
			case zakazky:
				editTrasa.zakazky = value;
				break;
			case ucelTrasy:
				editTrasa.ucel = value;
				break;
			case poznamky:
				editTrasa.poznamka = value;
				break;
		}	
		
		adapter.notifyDataSetChanged();
		itemEdited = true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
        KJPda.getApplication().getFirebaseAnalytics().setCurrentScreen(getActivity(), FAScreen.DetailTrasy.toString(),null);

        // Later resumes skip the reload even though onPause destroys the loader, so a refresh then
        // needs reload or reloadTrasa.
        if (check) {
            reloadTrasa();
        }

		check = false;
	}
	
	@Override
	public void onReauthenticateError() {
		
	}
	@Override
	public void onUnitChanged() {
		
	}
	
	/**
	 * itemEdited only decides whether the analytics action is sent. The save request goes out even
	 * when nothing was edited.
	 */
	public void onHeaderRightBtnClick(){
		if (itemEdited){
			GAHelper.sendAction(GAAction.UlozeniZmenTrasy);
			Log.d("GAHelper", "GAScreen.UlozeniZmenTrasy");
		}
		
		itemEdited = false;
		
		// editTrasa is copied into trasa before the request so that setZmenaTrasy sends the edited
		// values. This fragment is passed as the listener that receives onResponse.
		trasa.Ridic = editTrasa.ridic;
		trasa.RidicID = editTrasa.ridicId;
		trasa.Poznamka = editTrasa.poznamka;
		trasa.Zakazky = editTrasa.zakazky;
		trasa.Ucel = editTrasa.ucel;
		trasa.Soukroma = editTrasa.soukroma;
		
		trasa.setZmenaTrasy(getActivity().getSupportFragmentManager(), this, vozidloId);
	}
	
	public void onPause() {
		super.onPause();
		getActivity().getSupportLoaderManager().destroyLoader(trasaId);
	}
	
	public void reloadTrasa() {
		// Destroying first forces a new query. initLoader alone would reuse an existing loader
		// with the same id and return its old data.
		getActivity().getSupportLoaderManager().destroyLoader(trasaId);
		getActivity().getSupportLoaderManager().initLoader(trasaId, null, this);
	}
	
	public Trasa getTrasa() {
		return trasa;
	}

	@Override
	public void onResponse(JSONObject response, KJPDARequest.KJPDARequestType requestType) {
		switch (requestType) {
		case zmenaTrasy:
			
			// The reply is parsed into CallRoot. A Status of 0 means the change was saved, and any
			// other value maps to a VysledekOperace case.
			CallRoot root = NetworkUtils.INSTANCE.parse(response, CallRoot.class);
			Log.d("ChangeTrasa", "response: " + response);
			
			VysledekOperace v = VysledekOperace.get(root.Status);
			if(root.Status == 0){				
				// Both branches finish the activity. The second branch also marks exit as
				// possible, closes the progress dialog and requests the vehicle's track list,
				// which returns here as the trasy case.
				if (mActivityListener.isPossibleExitActivity()) {
					getActivity().finish();
				} else {
					getActivity().finish();
					mActivityListener.setPossibleExitActivity(true);
					DialogHelper.INSTANCE.dismissProgressDialog();
					 Log.d("TEST","TEST - MK9 - Nacitam trasy - zmenaTrasy onResponse FragTrackDetail");
					getVehicle().getTrasy(getActivity().getSupportFragmentManager(), this);
				}				
			}
			else {
				String error = null;
				
				// Each known failure status gets its own message, appended to the recordNotSaved
				// text. Unlisted statuses fall back to error_other.
				switch (v) {
					case NepristupnaTrasa:
						error = getString(R.string.routeNotAvailable);
						break;
					case NeukoncenaTrasa:
						error = getString(R.string.routeUnfinished);
						break;
					case NeexistujiciTrasa:
						error = getString(R.string.routeNotExist);
						break;
					case NeexistujiciRidic:
						error = getString(R.string.driverNotExist);
						break;
					case Neprihlasen:
						error = getString(R.string.userNotLogged);
						break;
					case NepristupneVozidlo:
						error = getString(R.string.vehicleNotAvailable);
						break;
					case UzamceneVozidlo:
						error = getString(R.string.recordLocked);
						break;
	
					default:
						error = getString(R.string.error_other);
						break;
				}
				
				DialogHelper.INSTANCE.dismissProgressDialog();
				Rtns.ShowAlertDialog(R.string.error, getString(R.string.recordNotSaved)+" "+error, getActivity());		
			}
					
			break;
			
		case trasy:
			// The track list is written to the content provider in the background; onSaveTaskEnd
			// closes the progress dialog when it finishes. The host activity may be gone by now.
			new SaveTask(KJPda.getResolver(), this, SaveTask.SaveTaskType.trasy).execute(response);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onVolleyError(VolleyError error) {
		// Any network failure, whether for the save or for the track list, ends with the progress
		// dialog dismissed and a connection error alert.
		DialogHelper.INSTANCE.dismissProgressDialog();
		DialogHelper.INSTANCE.dismissProgressDialog();
		Rtns.ShowAlertDialog(R.string.error, R.string.error_connection, getActivity());
	}


	@Override
	public void onSaveTaskEnd(Object o, SaveTask.SaveTaskType type) {
		// Only the track-list save closes the progress dialog. Other save types are ignored.
		switch (type) {
		case trasy:
			DialogHelper.INSTANCE.dismissProgressDialog();
			break;			 
		default:
			break;
		}
	}
}
