/*
 * Shows one expense record as a fixed list of rows, lets the user edit each row, and sends the
 * record to the server. The record arrives either as the "vychoziVydaj" extra or from a cursor
 * loader keyed by the "vydajId" extra. Tapping a row opens ActivityEdit (request code 1),
 * ActivityEditList (request code 2) or a date picker, or toggles a flag. The returned values are
 * written into the shared vydaj object, the amounts are recalculated where needed, and the adapter
 * is refreshed. The header's right button saves through vydaj.zapisVydaj, and the server reply
 * comes back in onResponse.
 */
package cz.ixvovo.android;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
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
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.FAScreen;
import cz.ixvovo.android.common.GAAction;
import cz.ixvovo.android.common.GAHelper;
import cz.ixvovo.android.common.Rtns;
import cz.ixvovo.android.common.Utils;
import cz.ixvovo.android.model.CallZapisVydajResult;
import cz.ixvovo.android.model.Seznam;
import cz.ixvovo.android.model.Vydaj;
import cz.ixvovo.android.network.KJPDARequest;
import cz.ixvovo.android.network.NetworkUtils;
import cz.ixvovo.android.provider.SeznamMeta;
import cz.ixvovo.android.provider.VydajeMeta;
import cz.ixvovo.android.view.FragHeader;
import cz.ixvovo.android.view.ToggleSwitcher;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.GregorianCalendar;

import org.json.JSONObject;

public class ActivityCostDetail extends ActivityRoot implements AdapterView.OnItemClickListener, 
	KJPDARequest.KJPDAListener, LoaderManager.LoaderCallbacks<Cursor>, FragHeader.EditListener{

	private static final String TAG = "ActivityCostDetail";
	
	/**
	 * Header fragment; its edit listener is this activity, so its right button triggers the save.
	 */
	private FragHeader header;
	/**
	 * Builds every row directly from the vydaj field, so each model change must be followed by
	 * notifyDataSetChanged.
	 */
	private VydajDetailAdapter adapter;
	private boolean isEdited;
	private ListView list;
	
	/**
	 * The record being edited; it stays null until an extra or the loader supplies it, and while
	 * it is null the adapter shows no rows.
	 */
	private Vydaj vydaj;
	/**
	 * Vehicle id and kind from the intent extras, defaulting to 0; they are passed only to
	 * zapisVydaj when saving.
	 */
	private int vozidloId;
	private int vozidloDruh;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cost_detail);
		
		header = (FragHeader)getSupportFragmentManager().findFragmentById(R.id.header);
		header.setEditListener(this);
		header.setupForEditCost();
		
		adapter = new VydajDetailAdapter(this);
		list = (ListView)findViewById(android.R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		
		// A record passed in the intent makes vydaj non-null, so onResume never starts the loader.
		if (getIntent().hasExtra("vychoziVydaj")) {
			vydaj = getIntent().getParcelableExtra("vychoziVydaj");
			vydaj.initSeznams(getContentResolver());
		}
		if (getIntent().hasExtra("vozidloId")) {
			vozidloId = getIntent().getIntExtra("vozidloId", 0);
		}
		if (getIntent().hasExtra("druhVozidla")) {
		    vozidloDruh = getIntent().getIntExtra("druhVozidla", 0);
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();

        KJPda.getApplication().getFirebaseAnalytics().setCurrentScreen(this, FAScreen.DetailVydaje.toString(), null);
		
		// Destroying before initialising forces a fresh query on every resume until a record
		// exists, instead of reusing an old loader result.
		if (vydaj == null) {
			getSupportLoaderManager().destroyLoader(0);
			getSupportLoaderManager().initLoader(0, null, this);
		}
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// The id arrives as a long extra but is narrowed to int for the query; a missing extra
		// queries id 0.
		return VydajeMeta.getDetailLoader(this, (int)getIntent().getLongExtra("vydajId", 0));
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		// The record is built only when vydaj is still null, so a later reload cannot overwrite
		// edits the user has not saved.
		if (data.moveToFirst()) {
			if (vydaj == null) {
				vydaj = VydajeMeta.makeDetailVydaj(data);
				vydaj.initSeznams(getContentResolver());
			}
		}
		
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		//nic
	}
	
	/**
	 * Recomputes VAT and total from the base and the rate, then rounds all three up to cents.
	 * Example: base 100, rate 21 gives VAT 21 and total 121.
	 */
	private void roundCost()
	{
		vydaj.CastkaDPH = vydaj.CastkaZaklad * vydaj.SazbaDPH / 100;
		vydaj.CastkaCelkem = vydaj.CastkaZaklad + vydaj.CastkaDPH;

        vydaj.CastkaDPH = round(vydaj.CastkaDPH, RoundingMode.UP.ordinal());
        vydaj.CastkaCelkem = round(vydaj.CastkaCelkem, RoundingMode.UP.ordinal());
        vydaj.CastkaZaklad = round(vydaj.CastkaZaklad, RoundingMode.UP.ordinal());
	}
	
	/**
	 * Works backwards from the total: base = total / (rate/100 + 1). Example: total 121, rate 21
	 * gives base 100 and VAT 21. Rounding up happens after both values are derived.
	 */
	private void roundCostWithDPH()
	{
		vydaj.CastkaZaklad = vydaj.CastkaCelkem / ((vydaj.SazbaDPH / 100) + 1);
        vydaj.CastkaDPH = vydaj.CastkaCelkem - vydaj.CastkaZaklad;

        vydaj.CastkaDPH = round(vydaj.CastkaDPH, RoundingMode.UP.ordinal());
        vydaj.CastkaCelkem = round(vydaj.CastkaCelkem, RoundingMode.UP.ordinal());
        vydaj.CastkaZaklad = round(vydaj.CastkaZaklad, RoundingMode.UP.ordinal());
	}

    // rounds to two decimal places using the given BigDecimal rounding mode
    private double round(double d, int roundingMode) {
        // valueOf goes through the double's decimal string, so a value such as 20.991 rounded with
        // UP becomes 21.0 and not some binary neighbour.
        BigDecimal bd = BigDecimal.valueOf(d);
        bd = bd.setScale(2, roundingMode);
        return bd.doubleValue();
    }
	
	/**
	 * Fuel calculation: total = price per litre x litres, and the base is split out of the total
	 * using the rate. Example: 30 x 40 = 1200 at 21% gives base 991.735…→991.74 and VAT
	 * 208.264…→208.26, rounded half-up.
	 */
	private void countCost()
	{
		vydaj.CastkaCelkem = vydaj.CenaLitr * vydaj.PocetLitru;
        vydaj.CastkaZaklad = vydaj.CastkaCelkem / ((vydaj.SazbaDPH + 100) / 100);
		vydaj.CastkaDPH = vydaj.CastkaCelkem - vydaj.CastkaZaklad;

        vydaj.CastkaCelkem = round(vydaj.CastkaCelkem, RoundingMode.HALF_UP.ordinal());
        vydaj.CastkaDPH = round(vydaj.CastkaDPH, RoundingMode.HALF_UP.ordinal());
        vydaj.CastkaZaklad = round(vydaj.CastkaZaklad, RoundingMode.HALF_UP.ordinal());
	}

	@Override
	public void onResponse(JSONObject response, KJPDARequest.KJPDARequestType requestType)
	{
		switch(requestType){
		case zapisVydaj:
			// The progress dialog is dismissed before the result is parsed, so it closes on every
			// outcome.
			DialogHelper.INSTANCE.dismissProgressDialog();
			
			CallZapisVydajResult r = NetworkUtils.INSTANCE.parse(response, CallZapisVydajResult.class);
			if (r == null) {
				Rtns.ShowAlertDialog(R.string.error, R.string.error_cost, this);
			} else {
				// When there is no error list, only status 0 (saved: result OK, activity closes)
				// and 18 (wrong VAT alert) are acted on; any other status leaves the screen as it
				// is.
				if (r.Chyby == null) { // pokud nemame chybu
					if(r.Status == 0) { // OK vrati status 0
                        GAHelper.sendAction(GAAction.UlozeniZmenVydaje);
                        Log.e("GAHelper", "GAScreen.UlozeniZmenVydaje");
						setResult(RESULT_OK);
						finish();
					}else if(r.Status == 18) { // Chybne DPH
						Rtns.ShowAlertDialog(R.string.error, R.string.wrongDPH, this);
					}
				} else{ // vypiseme chyby
					// Server error messages are joined one per line into a single alert.
					StringBuilder sb = new StringBuilder();
					for(String chyba : r.Chyby)
					{
						sb.append(chyba);
						sb.append("\n");
					}
					
					Rtns.ShowAlertDialog(R.string.error, sb.toString(), this);
				}
			}
			
			break;
		}
	}

	@Override
	public void onVolleyError(VolleyError volleyError)
	{
		DialogHelper.INSTANCE.dismissProgressDialog();
		Rtns.ShowAlertDialog(R.string.error, R.string.error_connection, this);
	}

	@Override
	public void onReauthenticateError()
	{
	}

	/**
	 * The parameter named adapter hides the field of the same name, so the field is reached as
	 * this.adapter. Positions match the row layout in VydajDetailAdapter. Header rows are disabled
	 * there, and positions without a case simply return.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int position, long id)
	{	
		ActivityEdit.FragEditType type;
		String value;
		
	    switch(position) {
        case 1: // Nazev 
            type = ActivityEdit.FragEditType.nazevVydaje;
            value = vydaj.Nazev;
            break;
        case 2: // Misto
            type = ActivityEdit.FragEditType.misto;
            value = vydaj.Misto;
            break;
        case 3:
        {
            // Datum
            final GregorianCalendar date = new GregorianCalendar();
            // The picker starts from tempDate. Only year, month and day are replaced later, so the
            // time of day from the old date is kept.
            date.setTime(Utils.getDate(vydaj.tempDate));
            DatePickerDialog.OnDateSetListener dsListener = new DatePickerDialog.OnDateSetListener(){
                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                    date.set(year, month, day);
                    // DatePicker months are zero-based, like GregorianCalendar's. Datum and
                    // tempDate both get the new value, formatted for the server.
                    vydaj.tempDate = vydaj.Datum = Utils.getTimeForServer("yyyy-MM-dd HH:mm:ss.SSS", date.getTime());
                    ActivityCostDetail.this.adapter.notifyDataSetChanged();
                }
            };

            DatePickerDialog datePickerDialog = new DatePickerDialog(this, R.style.datePickerStyle, dsListener,
                    date.get(GregorianCalendar.YEAR), date.get(GregorianCalendar.MONTH), date.get(GregorianCalendar.DAY_OF_MONTH));
            datePickerDialog.show();
            return;
        }
        case 4: // Popis
            type = ActivityEdit.FragEditType.popis;
            value = vydaj.Popis;
            break;
        case 5: // Servisní úkon
            showEditList(SeznamMeta.TypSeznamu.servisniUkon, vydaj.ServisniUkonID);
            return;
        case 6: // Soukromy
            // Toggles write straight to the model. The switch widget only reflects the flag when
            // the row is redrawn.
            vydaj.Soukromy = !vydaj.Soukromy;
            this.adapter.notifyDataSetChanged();
            return;
        case 8: // Mena
            showEditList(SeznamMeta.TypSeznamu.mena, vydaj.MenaID);
            return;
        case 9: // SazbaDPH
            type = ActivityEdit.FragEditType.sazbaDPH;
            value = String.valueOf(vydaj.SazbaDPH);
            break;
        case 10: // castka zaklad
            type = ActivityEdit.FragEditType.castkaZaklad;
            value = String.valueOf(vydaj.CastkaZaklad);
            break;
        case 11: // castka celkem
            type = ActivityEdit.FragEditType.castkaCelkova;
            value = String.valueOf(vydaj.CastkaCelkem);
            break;
        case 12: // castka dph
            type = ActivityEdit.FragEditType.castkaDPH;
            value = String.valueOf(vydaj.CastkaDPH);
            break;
        case 14: // PHM
            // Turning PHM on raises the row count from 15 to 19, and scrolling to the end brings
            // the new fuel rows into view.
            vydaj.Phm = !vydaj.Phm;
            this.adapter.notifyDataSetChanged();
            list.smoothScrollToPosition(adapter.getAdapter().getCount());
            return;
        case 15: // Typ palliva na jake tankoval
            showEditList(SeznamMeta.TypSeznamu.palivo, String.valueOf(vydaj.TypPalivaID));
            return;
        case 16: // Cena za litr
            type = ActivityEdit.FragEditType.cenaLitr;
            value = String.valueOf(vydaj.CenaLitr);
            break;
        case 17: // Pocet litru
            type = ActivityEdit.FragEditType.litru;
            value = String.valueOf(vydaj.PocetLitru);
            break;
        case 18: // Spocitat castku
            // Recalculates the amounts from price and litres in place, with no round trip to
            // another activity.
            countCost();
            this.adapter.notifyDataSetChanged();
        	return;
		default:
			return;
	    }
	    
        // Request code 1 makes onActivityResult send the returned text to handleEdit.
        Intent i = new Intent(this, ActivityEdit.class);
        i.putExtra("value", value);
        i.putExtra("type", type);
        this.startActivityForResult(i, 1);
	}
	
	private void showEditList(SeznamMeta.TypSeznamu type, String value)
	{
		Intent i = new Intent(this, ActivityEditList.class);
        i.putExtra("value", value);
        i.putExtra("type", type);
        // Request code 2 makes onActivityResult send the returned Seznam to handleEditList.
        this.startActivityForResult(i, 2);
	}

	@Override
	public void onHeaderLeftBtnClick()
	{
		//nic
	}

	@Override
	public void onHeaderRightBtnClick()
	{		
		vydaj.zapisVydaj(vozidloId, vozidloDruh, getSupportFragmentManager(), this);
	}
	
	@Override
	 public void onActivityResult(int requestCode, int resultCode, Intent data)
	 {
		 // A cancelled or empty return brings no data, so nothing is changed.
		 if(data == null){
			 return;
		 }
		
		 switch(requestCode){
		 case 1:
			 // edit acticity
			 ActivityEdit.FragEditType fragEditType = ActivityEdit.FragEditType.values()[resultCode];
			 handleEdit(fragEditType, data.getStringExtra("data"));
			 break;
		 case 2:
			 // edit list activity
			 handleEditList((Seznam)data.getSerializableExtra("data"));
			 break;
		 }
	 }
	
	private void handleEdit(ActivityEdit.FragEditType type, String value)
	{
		try{
		
			switch(type){
			case nazevVydaje:
				vydaj.Nazev = value;
				break;
			case misto:
				vydaj.Misto = value;
				break;
			case popis:
				vydaj.Popis = value;
				break;
			case sazbaDPH:
				// Changing the rate or the base recomputes VAT and total; changing the total
				// recomputes base and VAT; a VAT, price or litre edit is stored without
				// recalculating anything.
				vydaj.SazbaDPH = getDouble(value);
				roundCost();
				break;
			case castkaZaklad:
				vydaj.CastkaZaklad = getDouble(value);
				roundCost();
				break;
			case castkaCelkova:
				vydaj.CastkaCelkem = getDouble(value);
				roundCostWithDPH();
				break;
			case castkaDPH:
				vydaj.CastkaDPH = getDouble(value);
				break;
			case cenaLitr:
				vydaj.CenaLitr = getDouble(value);
				break;
			case litru:
				vydaj.PocetLitru = getDouble(value);
				break;
			}
			
		}catch(NumberFormatException e){
			// A value that cannot be parsed fails before the assignment, so the field keeps its
			// old value and the list is not refreshed.
			e.printStackTrace();
			return;
		}
		
		adapter.notifyDataSetChanged();
	}
	
	private Double getDouble(String value){
		
		// Accepts a comma as the decimal separator, so "12,5" parses as 12.5.
		return Double.valueOf(value == null ? value : value.replace(",", "."));
	}
	
	private void handleEditList(Seznam value)
	{
		switch(value.typ){
		case mena:
			vydaj.MenaID = value.ID;
			vydaj.Mena = value;
			break;
		case servisniUkon:
			// A selection without a value or an id clears the service task; row 5 then shows the
			// noServisId text.
			if (value.Hodnota == null || value.ID == null) {
				vydaj.ServisniUkonID = "";
				vydaj.ServnisniUkon = null;
			} else { 
			    Log.d("ServisniUkon", value.ID);
				vydaj.ServisniUkonID = value.ID;
				vydaj.ServnisniUkon = value;
			}   
			break;
		case palivo:
			// The fuel type id comes back as a string and is stored as an int next to its display
			// name.
			vydaj.TypPalivaID = Integer.valueOf(value.ID);
			vydaj.TypPalivaNazev = value.Hodnota;
			break;
        default:
            return;
		}
		
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Row layout: 0, 7 and 13 are section headers; 6 and 14 are switches; 18 is the recalculate
	 * row; all others are value rows. The first 15 rows are always shown, and the fuel rows 15-18
	 * only while Phm is set.
	 */
	class VydajDetailAdapter extends BaseAdapter
	{
		
		private LayoutInflater mInflater;
		
		public VydajDetailAdapter(Context c)
		{
			mInflater = LayoutInflater.from(c);
		}

		@Override
		public int getCount()
		{
			if(vydaj == null){
				return 0;
			}
			
			if( vydaj.Phm)
				return 19;
			else
				return 15;
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}
		
		@Override
		public boolean isEnabled(int position)
		{
			// Section headers (view type 2) cannot be clicked, so onItemClick never receives
			// positions 0, 7 or 13.
			return getItemViewType(position) != 2;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public int getItemViewType(int position)
		{
	        // Type numbers must stay in the range 0 to getViewTypeCount()-1, because ListView uses
	        // them to pick recycled views.
	        switch(position){
	        case 18:
	        	return 0; // count
	        case 0://     Zakladni informace
	        case 7://     Naklad
	        case 13:
	        	return 2; // Katagory
	        
	        case 6:// Soukromy
	        case 14:// PHM
	        	return 3; // with Switch
	        
	        // 1,2,3,4,5,8,9,10,11,12,15,16,17
	        default:
	            return 1;
	        }
		}

		@Override
		public int getViewTypeCount()
		{
			return 4;
		}
	    
		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        
	        switch (getItemViewType(position)) {
	        
	        case 0:	return inflateRecount(position, convertView, parent);
	        case 1: return inflateRest(position, convertView, parent);
	        case 2: return inflateCategory(position, convertView, parent);
	        case 3: return inflateSwitch(position, convertView, parent);
	        default:
	        	return null;
	        }
	    }
		
		/**
		 * A static row with no bound data; a tap on it is handled by onItemClick at position 18.
		 */
		private View inflateRecount(int position, View convertView, ViewGroup parent)
		{
			if(convertView == null){
				convertView = mInflater.inflate(R.layout.item_cost_recount, parent, false);
			}
			
			return convertView;
		}
		
		private View inflateRest(int position, View convertView, ViewGroup parent)
		{
			if(convertView == null){
				convertView = mInflater.inflate(R.layout.item_cost_rest, parent, false);
			}
			
			// A recycled view may have been any value row, so each case below sets title, value
			// and icon again.
			TextView title = (TextView)convertView.findViewById(R.id.costItemTitle);
    		TextView value = (TextView)convertView.findViewById(R.id.costItemValue);
    		ImageView image = (ImageView)convertView.findViewById(R.id.costItemImage);
			
			switch(position){
            case 1: // Nazev 
    			title.setText(R.string.title);
    			value.setText(vydaj.Nazev);
            	image.setImageResource(R.drawable.nazev_ico); 
                break;
            case 2: // Misto
    			title.setText(R.string.place);
    			value.setText(vydaj.Misto);
            	image.setImageResource(R.drawable.position_ico); 
                break;
            case 3: // Datum
    			title.setText(R.string.date);
    			value.setText(Utils.getCorrectTime("dd.MM.yyyy", vydaj.Datum));
            	image.setImageResource(R.drawable.datum_ico); 
                break;
            case 4: // Popis
    			title.setText(R.string.description);
    			value.setText(vydaj.Popis);
            	image.setImageResource(R.drawable.popis_ico); 
                break;
            case 5: // Servisní úkon
            	title.setText(R.string.servisId);
            	if (vydaj.ServnisniUkon != null)
            		value.setText(vydaj.ServnisniUkon.Hodnota);
            	else
            		value.setText(R.string.noServisId);
            	image.setImageResource(R.drawable.popis_ico); 
                break;
            case 8: // Mena
            	title.setText(R.string.currency);
            	// With no currency, the text is set to null so a recycled row does not keep an
            	// older value.
            	if (vydaj.Mena != null)
            		value.setText(vydaj.Mena.Hodnota);
            	else
            		value.setText(null);
            	image.setImageResource(R.drawable.mena_ico); 
                break;
            case 9: // SazbaDPH
    			title.setText(R.string.vatPercent);
    			// String.format uses the default locale, so the decimal separator shown can be a
    			// comma; getDouble accepts that form when the edited text comes back.
    			value.setText(String.format("%.1f", vydaj.SazbaDPH));
            	// Icons are cleared explicitly on amount rows, so a recycled view does not keep an
            	// icon from a text row.
            	image.setImageDrawable(null); 
                break;
            case 10: // castka zaklad
    			title.setText(R.string.price);
    			value.setText(String.format("%.2f", vydaj.CastkaZaklad));
            	image.setImageDrawable(null);
                break;
            case 11: // castka celkem
    			title.setText(R.string.total);
    			value.setText(String.format("%.2f", vydaj.CastkaCelkem));
            	image.setImageDrawable(null); 
                break;
            case 12: // castka dph
    			title.setText(R.string.vat);
    			value.setText(String.format("%.2f", vydaj.CastkaDPH));
            	image.setImageDrawable(null); 
                break;
            case 15: // Typ palliva na jake tankoval
            	title.setText(R.string.fuelType);
    			value.setText(vydaj.TypPalivaNazev);
            	image.setImageDrawable(null); 
                break;
			case 16: // Cena za litr
			    title.setText(R.string.pricePerLitre);
			    value.setText(String.format("%.2f", vydaj.CenaLitr));
			    image.setImageDrawable(null);
                break;
            case 17: // Pocet litru
                title.setText(R.string.litres);
                value.setText(String.format("%.2f", vydaj.PocetLitru));
            	image.setImageDrawable(null);
                break;
			default:
				break;
			}
			
			return convertView;
		}
		
		private View inflateSwitch(int position, View convertView, ViewGroup parent)
		{		
			if(convertView == null){
				convertView = mInflater.inflate(R.layout.item_cost_switch, parent, false);
			}
			
			ImageView image = (ImageView)convertView.findViewById(R.id.costItemImage);
			TextView text = (TextView)convertView.findViewById(R.id.costItemTitle);
			ToggleSwitcher sw = (ToggleSwitcher)convertView.findViewById(R.id.costItemSwitch);
			
			switch(position){
			case 6:// Soukromy
				image.setImageResource(R.drawable.user_ico);
				text.setText(R.string.costPrivate);
				// Only the displayed state is set here; the flag itself changes in onItemClick.
				sw.setChecked(vydaj.Soukromy);
				break;
			case 14:// PHM
				image.setImageResource(R.drawable.phm_ico);
				text.setText(R.string.fuel);
				sw.setChecked(vydaj.Phm);
				break;
			}

			return convertView;
		}
		
		private View inflateCategory(int position, View convertView, ViewGroup parent)
		{
			if(convertView == null){
				convertView = mInflater.inflate(R.layout.item_cost_category, parent, false);
			}
			
			TextView title = (TextView)convertView.findViewById(R.id.costItemTitle);

			// Header titles depend only on position, so a recycled header view is retitled each
			// time.
			switch(position){//kategorie
			case 0://     Zakladni informace
				title.setText(R.string.baseInformation);
				break;
			case 7://     Naklad
				title.setText(R.string.costTitle);
				break;
			case 13:
				title.setText(R.string.phmTitle);
				break;
			}
			
			return convertView;
		}
	}
}
