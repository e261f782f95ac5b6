/*
 * Shows one track's data as four line charts. It first loads the track row by its id, then the
 * track's point list. The Polohy list feeds two charts (speed and altitude), and the Otacky and
 * StavyNadrze lists feed one chart each; either of those two charts is hidden when its list is
 * empty. Each chart swaps its statistics panel for a selected-value panel while a value is
 * highlighted. The Trasa read by the first loader is kept in a field and read again when the
 * second loader delivers, so the two loaders must finish in that order.
 */
package cz.ixvovo.android;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.FAScreen;
import cz.ixvovo.android.common.SaveTask;
import cz.ixvovo.android.common.TextFormatter;
import cz.ixvovo.android.model.Bod;
import cz.ixvovo.android.model.SeznamBodu;
import cz.ixvovo.android.model.Trasa;
import cz.ixvovo.android.provider.SeznamBoduMeta;
import cz.ixvovo.android.provider.TrasyMeta;
import cz.ixvovo.android.view.LineChartGraph;

import java.util.List;

/**
 * One instance is made per track through newInstance; it acts as loader callback for both its
 * loaders and as listener for the save task started when the points are requested.
 */
public class FragTrackGraph extends FragmentRoot
		implements LoaderManager.LoaderCallbacks<Cursor>, SaveTask.OnSaveTaskEndListener 
{
    /**
     * Package-private chart views, assigned in onCreateView and filled in onLoadFinished once the
     * point list arrives.
     */
    LineChartGraph mLineChartRychlost;
    LineChartGraph mLineChartVyska;
    LineChartGraph mLineChartOtacky;
    LineChartGraph mLineChartNadrz;
    private TextView mTextViewAverageSpeed;
    private TextView mTextViewMaxSpeed;

    private TextView mTextViewMinVyska;
    private TextView mTextViewMaxVyska;

    private TextView mTextViewAverageOtacky;
    private TextView mTextViewMaxOtacky;

    private TextView mTextViewAverageStavyNadrze;
    private TextView mTextViewMaxStavyNadrze;

    private TextView mTextViewOtackyTitle;
    private TextView mTextViewNadrzTitle;

    /**
     * Track id read from the arguments in onCreate; it is also the id of the first loader.
     */
    int trasaId;
    int bodyLoaderId;
    long minTime;

    /**
     * Set only when the track loader returns a row; the point-list branch of onLoadFinished reads
     * its average speed.
     */
    Trasa trasa;

    // informace u celkove hodnoty grafu vlevo nahore:
    LinearLayout mLayoutStatisticSpeed;
    LinearLayout mLayoutStatisticVyska;
    LinearLayout mLayoutStatisticOtacky;
    LinearLayout mLayoutStatisticNadrz;

    // informace o zvolene (highlighted) hodnote uprostred grafu:
    LinearLayout mLayoutSelectedSpeed;
    LinearLayout mLayoutSelectedVyska;
    LinearLayout mLayoutSelectedOtacky;
    LinearLayout mLayoutSelectedNadrz;

    // Create a new instance of FragTrackGraph
    public static FragTrackGraph newInstance(int trackId) {
        // Built through a Bundle so the id is kept when the system recreates the fragment;
        // onCreate reads the same "trackId" key back.
        FragTrackGraph f = new FragTrackGraph();

        // Supply id as an argument.
        Bundle args = new Bundle();
        args.putInt("trackId", trackId);
        f.setArguments(args);
        Log.e("FragTrackGraph", "newInstance - " + trackId);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trasaId = getArguments().getInt("trackId");
        // Second loader id for this track's point list. It is negative and below -1, so it is no
        // track's id (the other loaders of the activity use those) and not the pager's -1.
        bodyLoaderId = -trasaId - 1;
        Log.e("FragTrackGraph", "onCreate - " + trasaId);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Uses the activity's loader manager, so loader ids are shared with the other fragments of
        // that activity; initLoader hands back an existing loader with the same id rather than
        // starting a new one.
        getActivity().getSupportLoaderManager().initLoader(trasaId, null, this);
        Log.e("FragTrackGraph", "onActivityCreated - " + trasaId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.track_detail_graphs, container, false);
        Log.e("FragTrackGraph", "onCreateView - " + trasaId);

        mLayoutStatisticNadrz = (LinearLayout)v.findViewById(R.id.layout_statistic_nadrz);
        mLayoutStatisticOtacky = (LinearLayout)v.findViewById(R.id.layout_statistic_otacky);
        mLayoutStatisticSpeed = (LinearLayout)v.findViewById(R.id.layout_statistic_speed);
        mLayoutStatisticVyska = (LinearLayout)v.findViewById(R.id.layout_statistic_vyska);
        
        mLayoutSelectedNadrz = (LinearLayout)v.findViewById(R.id.layout_selected_nadrz);
        mLayoutSelectedOtacky = (LinearLayout)v.findViewById(R.id.layout_selected_otacky);
        mLayoutSelectedSpeed = (LinearLayout)v.findViewById(R.id.layout_selected_speed);
        mLayoutSelectedVyska = (LinearLayout)v.findViewById(R.id.layout_selected_vyska);
        
        // RYCHLOST ------------------------------------------------------------------------------------------------------------------------------------
        mLineChartRychlost = (LineChartGraph) v.findViewById(R.id.line_chart_polohy);
        // Each chart gets its own marker instance, built from the same layout.
        CustomMarkerView mv = new CustomMarkerView(getActivity(), R.layout.custom_marker_view_layout);
        mLineChartRychlost.setMarkerView(mv);

        // Highlighting a value hides the statistics panel and shows the selected panel; clearing
        // the highlight restores the statistics panel. The other three charts repeat this pattern
        // with their own panels.
        mLineChartRychlost.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
                Log.e("onValueSelected", ""+e.getVal());
                mLayoutStatisticSpeed.setVisibility(View.GONE);
                mLayoutSelectedSpeed.setVisibility(View.VISIBLE);
                TextView text = (TextView)mLayoutSelectedSpeed.findViewById(R.id.text_actual_selected_speed);
                // The raw float is shown through string concatenation, with no unit and no fixed
                // number of decimals.
                text.setText(""+e.getVal());
            }
            @Override
            public void onNothingSelected() {
                mLayoutStatisticSpeed.setVisibility(View.VISIBLE);
                mLayoutSelectedSpeed.setVisibility(View.GONE);
            }
        });

        // VYSKA ------------------------------------------------------------------------------------------------------------------------------------
        mLineChartVyska = (LineChartGraph) v.findViewById(R.id.line_chart_vyska);
        CustomMarkerView mv_vyska = new CustomMarkerView(getActivity(), R.layout.custom_marker_view_layout);
        mLineChartVyska.setMarkerView(mv_vyska);

        mLineChartVyska.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
                Log.e("onValueSelected", ""+e.getVal());
                mLayoutStatisticVyska.setVisibility(View.GONE);
                mLayoutSelectedVyska.setVisibility(View.VISIBLE);
                TextView text = (TextView)mLayoutSelectedVyska.findViewById(R.id.text_actual_selected_vyska);
                text.setText(""+e.getVal());
            }
            @Override
            public void onNothingSelected() {
                mLayoutStatisticVyska.setVisibility(View.VISIBLE);
                mLayoutSelectedVyska.setVisibility(View.GONE);
            }
        });

        // OTACKY ------------------------------------------------------------------------------------------------------------------------------------
        mLineChartOtacky = (LineChartGraph) v.findViewById(R.id.line_chart_otacky);
        CustomMarkerView mv_otacky = new CustomMarkerView(getActivity(), R.layout.custom_marker_view_layout);
        mLineChartOtacky.setMarkerView(mv_otacky);

        mLineChartOtacky.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
                Log.e("onValueSelected", ""+e.getVal());

                mLayoutStatisticOtacky.setVisibility(View.GONE);
                mLayoutSelectedOtacky.setVisibility(View.VISIBLE);
                TextView text = (TextView)mLayoutSelectedOtacky.findViewById(R.id.text_actual_selected_otacky);
                text.setText(""+e.getVal());
            }
            @Override
            public void onNothingSelected() {
                mLayoutStatisticOtacky.setVisibility(View.VISIBLE);
                mLayoutSelectedOtacky.setVisibility(View.GONE);
            }
        });

        // NADRZ ------------------------------------------------------------------------------------------------------------------------------------
        mLineChartNadrz = (LineChartGraph) v.findViewById(R.id.line_chart_nadrz);
        CustomMarkerView mv_nadrz = new CustomMarkerView(getActivity(), R.layout.custom_marker_view_layout);
        mLineChartNadrz.setMarkerView(mv_nadrz);
        
        mLineChartNadrz.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
                Log.e("onValueSelected", ""+e.getVal());
                mLayoutStatisticNadrz.setVisibility(View.GONE);
                mLayoutSelectedNadrz.setVisibility(View.VISIBLE);
                TextView text = (TextView)mLayoutSelectedNadrz.findViewById(R.id.text_actual_selected_nadrz);
                text.setText(""+e.getVal());
            }
            @Override
            public void onNothingSelected() {
                mLayoutStatisticNadrz.setVisibility(View.VISIBLE);
                mLayoutSelectedNadrz.setVisibility(View.GONE);
            }
        });

        
        // ----------------------------------------------------------------------------------------------------------------------------------------------

        mTextViewAverageSpeed = (TextView)v.findViewById(R.id.text_average_speed);
        mTextViewMaxSpeed = (TextView)v.findViewById(R.id.text_max_speed);

        // The view held in mTextViewMinVyska is the one with id text_average_vyska; onLoadFinished
        // passes it in the same argument slot where the other charts get their average view.
        mTextViewMinVyska = (TextView)v.findViewById(R.id.text_average_vyska);
        mTextViewMaxVyska = (TextView)v.findViewById(R.id.text_max_vyska);

        mTextViewAverageOtacky = (TextView)v.findViewById(R.id.text_average_otacky);
        mTextViewMaxOtacky = (TextView)v.findViewById(R.id.text_max_otacky);

        mTextViewAverageStavyNadrze = (TextView)v.findViewById(R.id.text_average_nadrz);
        mTextViewMaxStavyNadrze = (TextView)v.findViewById(R.id.text_max_nadrz);
        mTextViewOtackyTitle = (TextView)v.findViewById(R.id.otacky_title);
        mTextViewNadrzTitle = (TextView)v.findViewById(R.id.nadrz_title);
        
        return v;
    }
    
    /**
     * Hides the chart, both panels and the title, so nothing of this chart takes space; it is used
     * when the rpm list is null or empty.
     */
    private void hideGrafOtacky(){
    	mLineChartOtacky.setVisibility(View.GONE);
    	mLayoutSelectedOtacky.setVisibility(View.GONE);
    	mLayoutStatisticOtacky.setVisibility(View.GONE);
    	mTextViewOtackyTitle.setVisibility(View.GONE);
        
    }
    /**
     * Counterpart for the tank chart, used when StavyNadrze is null or empty.
     */
    private void hideGrafNadrze(){
        mLineChartNadrz.setVisibility(View.GONE);
        mLayoutSelectedNadrz.setVisibility(View.GONE);
        mLayoutStatisticNadrz.setVisibility(View.GONE);
        mTextViewNadrzTitle.setVisibility(View.GONE);
        
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.e("FragTrackGraph", "onResume - " + trasaId);
    	// Reports this screen to Firebase Analytics each time the fragment resumes.
    	KJPda.getApplication().getFirebaseAnalytics().setCurrentScreen(getActivity(), FAScreen.ZobrazeniGrafuKTrase.toString(), null);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
   		// Chooses the query by loader id: trasaId loads the track row, bodyLoaderId loads the
   		// point list of the same track, and any other id gives no loader.
   		if(id == trasaId) // trasa
       		return TrasyMeta.getTrasaLoader(trasaId, getActivity());
   		else if(id == bodyLoaderId) // seznam bodu (na jednu trasu)
            return SeznamBoduMeta.getSeznamById(getActivity(), trasaId);
   		return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

    	if(loader.getId() == trasaId) // Trasa
    	{
   	        Log.e("FragTrackGraph", "onLoadFinished - trasa: " + trasaId);
   	 	   	// An empty cursor leaves trasa unset and starts no point loader, so the charts stay
   	 	   	// empty.
   	 	   	if(cursor.moveToFirst())
   	        {
                trasa = TrasyMeta.makeTrasa(cursor);
                // The activity is null once the fragment is detached; in that case nothing more is
                // requested.
                if(getActivity() != null)
                {
	                // Requests the track's points with this fragment as the listener;
	                // onSaveTaskEnd only dismisses the progress dialog.
	                trasa.getBodyTrasy(getActivity().getSupportFragmentManager(), this, trasaId);
	                // Destroying the loader before initLoader forces a new query each time the
	                // track row is delivered. initLoader alone would hand back the cursor cached
	                // under bodyLoaderId.
	                getActivity().getSupportLoaderManager().destroyLoader(bodyLoaderId);
	                getActivity().getSupportLoaderManager().initLoader(bodyLoaderId, null, this);
                }
            }
    	}
    	else if(loader.getId() == bodyLoaderId) // seznam bodu (na jednu trasu)
    	{
	        // Dismisses the progress dialog as soon as points arrive, even when the cursor turns
	        // out to be empty.
	        DialogHelper.INSTANCE.dismissProgressDialog();
 	        if(cursor.moveToFirst())
 	        {
 	 		    SeznamBodu seznamBodu = SeznamBoduMeta.make(cursor);
 	 		    // rychlost a vyska ---------------------------------------------------------------------
 	 		    if(seznamBodu != null)
 	 		    {
					// Raw List; it is passed straight to setOwnData in the first argument.
					List polohyList = seznamBodu.Polohy;
		 		    if(polohyList != null && polohyList.size() > 0) {
		 	 		    Log.e("FragTrackGraph", trasaId + " - onLoadFinished - seznamBodu count: " + polohyList.size());
		
		                // line graf: rychlost
		                mTextViewAverageSpeed.setText(TextFormatter.formatTrackDetailText(getActivity(), String.format("%.1f", trasa.getAverageSpeed()), "km/h")); // nerespektuje jednotky?
		
		                // chartLine
		                Log.e("LineChart", "setOwnData rychlost a vyska");
		                // Position-based charts pass the list first and null as the Bod list. The
		                // rpm and tank charts below do the reverse. The two colour strings differ
		                // only in their leading alpha part.
		                mLineChartRychlost.setOwnData(polohyList, LineChartGraph.TypeGraph.RYCHLOST, null, mTextViewMaxSpeed, mTextViewAverageSpeed, "#44BBBF", "#8844BBBF");
		
		                // line graf: vyska (na stejnych datech:)
		                mLineChartVyska.setOwnData(polohyList, LineChartGraph.TypeGraph.VYSKA, null, mTextViewMaxVyska, mTextViewMinVyska, "#ff0000", "#88ff0000");
                    }

		            List<Bod> otackyList = seznamBodu.Otacky;
		 		    // Only a null or empty list hides this chart. An empty Polohy list, by
		 		    // contrast, leaves the speed and altitude charts visible but unfilled.
		 		    if(otackyList != null && otackyList.size() > 0) 
		 		    {
		                mLineChartOtacky.setOwnData(null, LineChartGraph.TypeGraph.OTACKY, otackyList, mTextViewMaxOtacky, mTextViewAverageOtacky, "#0000ff", "#880000ff");
		 		    }
		 		    else { hideGrafOtacky(); }

		            List<Bod> nadrzList = seznamBodu.StavyNadrze;
		 		    if(nadrzList != null && nadrzList.size() > 0) 
		 		    {
			 		    // line graf: stavy nadrze
		                mLineChartNadrz.setOwnData(null, LineChartGraph.TypeGraph.STAV_NADRZE, nadrzList, mTextViewMaxStavyNadrze, mTextViewAverageStavyNadrze, "#ffff00", "#88ffff00");
		 		    }
		 		    else { hideGrafNadrze(); }
 	 		    }
 	        }
    	}
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {}

	@Override
	public void onSaveTaskEnd(Object result, SaveTask.SaveTaskType taskType) {
		// Dismisses the progress dialog for every task type; the switch has no case.
		DialogHelper.INSTANCE.dismissProgressDialog();
        switch(taskType)
        {

        }
	}

	/**
	 * A unit change does not reload or redraw the charts here.
	 */
	@Override
	public void onUnitChanged() {
    }
	
	/**
	 * Inner (non-static) class, so each instance holds a reference to this fragment; it shows the
	 * highlighted value as plain text.
	 */
	class CustomMarkerView extends MarkerView {

	    private TextView tvContent;

	    public CustomMarkerView(Context context, int layoutResource) {
	        super(context, layoutResource);
	        // this markerview only displays a textview
	        tvContent = (TextView) findViewById(R.id.tvContent);
	    }

	    // callbacks everytime the MarkerView is redrawn, can be used to update the
	    // content (user-interface)
	    @Override
	    public void refreshContent(Entry e, Highlight highlight) {

	        // Same unformatted float text as the selected-value panels.
	        tvContent.setText(""+e.getVal()); // set the entry-value as the display text
	    }

	    /**
	     * A negative offset of half the width centres the marker on the point: a marker 80 px wide
	     * returns -40.
	     */
	    @Override
	    public int getXOffset() {
	        // this will center the marker-view horizontally	    	
	        return -(getWidth() / 2);
	    }

	    /**
	     * A marker 30 px high returns -30, so its bottom edge sits on the value.
	     */
	    @Override
	    public int getYOffset() {
	        // this will cause the marker-view to be above the selected value
	        return -getHeight();
	    }
	}
}
