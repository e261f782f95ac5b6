/*
 * A RelativeLayout holding the map's control buttons. It wires them to itself after inflation,
 * forwards clicks and toggles to a MapMenuListener, and shows or hides buttons according to a
 * MapMenuMode. setUpForMode records the mode that onCheckedChanged reads when the menu toggle is
 * expanded, so it must run before the menu is opened. A Handler re-posts mHandlerTask every 30
 * seconds to refresh the map while a refresh toggle is checked by a tap. Visibility changes go
 * through setVisibilitySafe, so a view absent from the inflated layout is skipped.
 */
package cz.ixvovo.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import cz.ixvovo.android.R;

public class MapMenu extends RelativeLayout implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
	@SuppressWarnings("unused")
	private static final String TAG = "MapMenu";
	/**
	 * Receiver of user commands; while it is null, clicks and toggles only change this menu's own
	 * appearance, visibility and window flags.
	 */
	private MapMenuListener mListener;
	private ToggleButton toggleMenu, toggleDistance;
	public ToggleButton mapSearch, mapRefresh;
	private SpeedLegend legend;
	private Button showTrack, showPosition;
	private ToggleButton toggleFullscreen;
	private ImageButton toggleLayers, mapMyLocation, mapNavigate;
	private ToggleButton mapTrafficSettings, mapTrafficRefresh;
	private DistanceSettingsView distanceView;
	/**
	 * Mode last passed to setUpForMode, read when the menu toggle is checked to choose which
	 * buttons reappear; it is null until setUpForMode runs.
	 */
	private MapMenuMode mMode;
	/**
	 * Created in onFinishInflate and bound to the inflating thread's looper, where mHandlerTask
	 * then runs.
	 */
	private Handler mHandler;

	public MapMenu(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Removes pending posts of mHandlerTask but leaves the refresh toggle's checked state and the
	 * keep-screen-on flag unchanged.
	 */
	public void stopAutorefreshingMap()
	{
		stopAutorefreshMap();
	}

	/**
	 * Restarts the cycle after a 30 s delay instead of refreshing at once; calling it while a post
	 * is pending starts a second chain, and mHandler is null before onFinishInflate.
	 */
	public void delayedAutorefreshingMap()
	{
		mHandler.postDelayed(mHandlerTask, 30000);
	}

	/**
	 * Looks up each child by id and registers this view as a click listener for plain buttons and
	 * as a checked-change listener for toggles; mHandler is also created here, so the refresh
	 * methods depend on inflation having finished.
	 */
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		mHandler = new Handler();

		mapMyLocation = (ImageButton) findViewById(R.id.showMyLocation);
		if (mapMyLocation != null)
			mapMyLocation.setOnClickListener(this);
		toggleLayers = (ImageButton) findViewById(R.id.toogleLayers);
		if (toggleLayers != null)
			toggleLayers.setOnClickListener(this);
		mapSearch = (ToggleButton) findViewById(R.id.mapSearch);
		if (mapSearch != null)
			mapSearch.setOnCheckedChangeListener(this);
		mapNavigate = (ImageButton) findViewById(R.id.mapNavigate);
		if (mapNavigate != null)
			mapNavigate.setOnClickListener(this);
		toggleMenu = (ToggleButton) findViewById(R.id.menuToogle);
		if (toggleMenu != null)
			toggleMenu.setOnCheckedChangeListener(this);
		showTrack = (Button) findViewById(R.id.showTrack);
		if (showTrack != null)
			showTrack.setOnClickListener(this);
		showPosition = (Button) findViewById(R.id.showPosition);
		if (showPosition != null)
			showPosition.setOnClickListener(this);
		toggleFullscreen = (ToggleButton) findViewById(R.id.fullscreenMap);
		if (toggleFullscreen != null)
			toggleFullscreen.setOnCheckedChangeListener(this);
		mapRefresh = (ToggleButton) findViewById(R.id.refreshMap);
		if (mapRefresh != null)
			mapRefresh.setOnCheckedChangeListener(this);
		mapTrafficRefresh = (ToggleButton) findViewById(R.id.refreshTrafficMap);
		if (mapTrafficRefresh != null)
			mapTrafficRefresh.setOnCheckedChangeListener(this);
		mapTrafficSettings = (ToggleButton) findViewById(R.id.mapTrafficSettings);
		if (mapTrafficSettings != null)
			mapTrafficSettings.setOnCheckedChangeListener(this);

		legend = (SpeedLegend) findViewById(R.id.speedLegend);
		distanceView = (DistanceSettingsView) findViewById(R.id.distanceView);
		// toggleDistance gets its own listener, which only shows or hides distanceView; routed
		// through the shared onCheckedChanged it would fall into the last branch and be treated as
		// the menu toggle.
		toggleDistance = (ToggleButton) findViewById(R.id.mapDistanceSettings);
		if (toggleDistance != null)
		{
			toggleDistance.setOnCheckedChangeListener(new OnCheckedChangeListener()
			{

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					setVisibilitySafe(distanceView, isChecked ? View.VISIBLE : View.GONE);
				}
			});
		}
	}

	/**
	 * Refreshes through the listener and then re-posts itself 30000 ms later, giving an endless
	 * cycle that lasts until stopAutorefreshMap removes it.
	 */
	Runnable mHandlerTask = new Runnable()
	{
		@Override
		public void run()
		{
			if (mListener != null)
				mListener.refreshMap();

			mHandler.postDelayed(mHandlerTask, 30000);
		}
	};

	/**
	 * Runs the task synchronously, so the first refresh happens immediately and the next one 30 s
	 * later.
	 */
	void startAutorefreshMap()
	{
		if (mHandlerTask != null)
			mHandlerTask.run();
	}

	/**
	 * removeCallbacks drops every pending post of this task, which ends the cycle; the mHandler
	 * check covers calls made before inflation.
	 */
	void stopAutorefreshMap()
	{
		if (mHandler != null && mHandlerTask != null)
			mHandler.removeCallbacks(mHandlerTask);
	}

	public void setMapMenuListener(MapMenuListener listener)
	{
		this.mListener = listener;
	}

	public DistanceSettingsView getDistanceView()
	{
		return distanceView;
	}

	@Override
	public void onClick(View v)
	{
		// Read once per click; only in portrait do the show-position and show-track buttons
		// re-anchor the fullscreen toggle, above mapNavigate or mapSearch respectively.
		int orientation = getResources().getConfiguration().orientation;
		switch (v.getId())
		{
			case R.id.showMyLocation:
				if (mListener != null)
					mListener.showMyLocation();
				break;
			case R.id.toogleLayers:
				if (mListener != null)
					mListener.toggleMapLayers();
				break;
			case R.id.refreshMap:
			case R.id.refreshTrafficMap:
				if (mListener != null)
					mListener.refreshMap();
				break;
			case R.id.showPosition:
				if (mListener != null)
					mListener.showPosition();
				if (orientation != Configuration.ORIENTATION_LANDSCAPE)
				{
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) toggleFullscreen.getLayoutParams();
					// addRule fills the single ABOVE slot, replacing any anchor set earlier here
					// or by setUpForMode.
					params.addRule(ABOVE, R.id.mapNavigate);
					toggleFullscreen.setLayoutParams(params);
				}
				break;
			case R.id.showTrack:
				if (mListener != null)
					mListener.showTrack();
				if (orientation != Configuration.ORIENTATION_LANDSCAPE)
				{
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) toggleFullscreen.getLayoutParams();
					params.addRule(ABOVE, R.id.mapSearch);
					toggleFullscreen.setLayoutParams(params);
				}
				break;
			case R.id.mapNavigate:
				if (mListener != null)
					mListener.navigateToPosition();
				break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{		
		// Any id not matched by the branches below falls into the last branch, which handles the
		// menu toggle.
		if (buttonView.getId() == R.id.refreshMap || buttonView.getId() == R.id.refreshTrafficMap)
		{
			// isPressed separates a user tap from setChecked called in code: only a tap checking
			// the toggle keeps the screen on and starts the cycle, while any other change,
			// including a programmatic check, clears the flag and stops it; the cast requires the
			// context to be an Activity.
			if (isChecked && buttonView.isPressed())
			{
				((Activity) getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				startAutorefreshMap();
			}
			else
			{
				((Activity) getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				stopAutorefreshMap();
			}
		}
		else if (buttonView.getId() == R.id.fullscreenMap)
		{
			buttonView.setBackgroundResource(isChecked ? R.drawable.fullscreen_inverse_btn : R.drawable.fullscreen_btn);
			if (mListener != null)
				mListener.showFullscreen(isChecked);
		}
		else if (buttonView.getId() == R.id.mapTrafficSettings)
		{
			buttonView.setBackgroundResource(isChecked ? R.drawable.doprava_icon_active : R.drawable.doprava_icon);
			if (mListener != null)
				mListener.showTraffic(isChecked);
		}
		else if(buttonView.getId() == R.id.mapSearch)
		{
			buttonView.setBackgroundResource(isChecked ? R.drawable.maptools_search_icon_active2x : R.drawable.maptools_search_icon2x);
			if (mListener != null)
			{
				// search and stopSearch follow the toggle's checked state, so unchecking mapSearch
				// in code also calls stopSearch.
				if (isChecked)
					mListener.search();
				else
					mListener.stopSearch();
			}
		}
		else
		{
			// Collapsing hides every control, including the distance panel; expanding restores
			// only the set listed for mMode, so any button not named for that mode keeps its
			// current visibility.
			if(isChecked == false)
			{
				setVisibilitySafe(mapSearch, GONE);
				setVisibilitySafe(mapNavigate, GONE);
				setVisibilitySafe(mapMyLocation, GONE);
				setVisibilitySafe(toggleLayers, GONE);
				setVisibilitySafe(showTrack, GONE);
				setVisibilitySafe(showPosition, GONE);
				setVisibilitySafe(legend, GONE);
				setVisibilitySafe(toggleDistance, GONE);
				setVisibilitySafe(distanceView, GONE);
				setVisibilitySafe(toggleFullscreen, GONE);
				setVisibilitySafe(mapRefresh, GONE);
				setVisibilitySafe(mapTrafficRefresh, GONE);
				setVisibilitySafe(mapTrafficSettings, GONE);
			}
			else
			{
				// mMode must already be set by setUpForMode, because switching on a null mode
				// throws NullPointerException.
				switch (mMode)
				{
					case position:
						setVisibilitySafe(mapSearch, VISIBLE);
						setVisibilitySafe(mapNavigate, VISIBLE);
						setVisibilitySafe(mapMyLocation, VISIBLE);
						setVisibilitySafe(showTrack, VISIBLE);
						setVisibilitySafe(showPosition, VISIBLE);
						setVisibilitySafe(toggleFullscreen, VISIBLE);
						setVisibilitySafe(mapRefresh, VISIBLE);
						setVisibilitySafe(mapTrafficSettings, VISIBLE);
						setVisibilitySafe(toggleLayers, VISIBLE);
						break;
					case track:
						setVisibilitySafe(mapSearch, VISIBLE);
						setVisibilitySafe(legend, VISIBLE);
						setVisibilitySafe(mapMyLocation, VISIBLE);
						setVisibilitySafe(toggleLayers, VISIBLE);
						setVisibilitySafe(showTrack, VISIBLE);
						setVisibilitySafe(showPosition, VISIBLE);
						setVisibilitySafe(toggleFullscreen, VISIBLE);
						setVisibilitySafe(mapRefresh, VISIBLE);
						setVisibilitySafe(mapTrafficSettings, VISIBLE);
						break;
					case traffic:
						setVisibilitySafe(mapMyLocation, VISIBLE);
						setVisibilitySafe(toggleLayers, VISIBLE);
						setVisibilitySafe(toggleDistance, VISIBLE);
						// The distance panel reappears only if its toggle was left checked, which
						// keeps the panel in step with that toggle.
						if (toggleDistance.isChecked())
							setVisibilitySafe(distanceView, VISIBLE);
						setVisibilitySafe(showTrack, GONE);
						setVisibilitySafe(showPosition, GONE);
						setVisibilitySafe(mapSearch, GONE);
						setVisibilitySafe(toggleFullscreen, VISIBLE);
						setVisibilitySafe(mapTrafficRefresh, VISIBLE);
						setVisibilitySafe(mapTrafficSettings, VISIBLE);
						break;
					case morePositions:
						setVisibilitySafe(mapSearch, VISIBLE);
						setVisibilitySafe(mapMyLocation, VISIBLE);
						setVisibilitySafe(toggleLayers, VISIBLE);
						setVisibilitySafe(showTrack, GONE);
						setVisibilitySafe(showPosition, GONE);
						setVisibilitySafe(toggleFullscreen, VISIBLE);
						setVisibilitySafe(mapTrafficSettings, VISIBLE);
						break;
					case simpleTrack:
						setVisibilitySafe(mapNavigate, GONE);
						setVisibilitySafe(showTrack, GONE);
						setVisibilitySafe(showPosition, GONE);
						setVisibilitySafe(mapSearch, GONE);
						setVisibilitySafe(mapMyLocation, VISIBLE);
						setVisibilitySafe(toggleLayers, VISIBLE);
						setVisibilitySafe(legend, VISIBLE);
						setVisibilitySafe(toggleFullscreen, VISIBLE);
						setVisibilitySafe(mapTrafficSettings, GONE);
						break;
					case nearestUnitPosition:
						setVisibilitySafe(mapSearch, VISIBLE);
						setVisibilitySafe(mapMyLocation, VISIBLE);
						setVisibilitySafe(mapNavigate, VISIBLE);
						setVisibilitySafe(toggleLayers, VISIBLE);
						setVisibilitySafe(showTrack, GONE);
						setVisibilitySafe(showPosition, GONE);
						setVisibilitySafe(toggleFullscreen, VISIBLE);
						setVisibilitySafe(mapTrafficSettings, VISIBLE);
						break;
					case trafficCustomMap:
						setVisibilitySafe(mapMyLocation, VISIBLE);
						setVisibilitySafe(toggleLayers, VISIBLE);
						setVisibilitySafe(showTrack, GONE);
						setVisibilitySafe(showPosition, GONE);
						setVisibilitySafe(mapSearch, GONE);
						setVisibilitySafe(toggleFullscreen, VISIBLE);
						setVisibilitySafe(mapTrafficSettings, VISIBLE);
						break;
				}
			}
		}
	}

	/**
	 * findViewById returns null for ids missing from the inflated layout, and such views are
	 * silently skipped here.
	 */
	public void setVisibilitySafe(View view, int visibility)
	{
		if (view != null)
			view.setVisibility(visibility);
	}

	/**
	 * Requires the layout to contain speedLegend, because legend is dereferenced without a check.
	 */
	public void setupSpeedLegend(double maxSpeed)
	{
		legend.setupSpeedLegend(maxSpeed);
	}

	/**
	 * Adjusts visibility for the new mode without resetting what the previous mode showed. Buttons
	 * tied to the menu appear only while toggleMenu is checked, and in portrait the fullscreen
	 * toggle is anchored above a view chosen per mode. Storing mode last lets onCheckedChanged
	 * rebuild the same set when the menu is reopened.
	 */
	public void setUpForMode(String mapName, MapMenuMode mode)
	{
		int orientation = getResources().getConfiguration().orientation;
		switch (mode)
		{
			case position:
				if (toggleMenu.isChecked())
				{
					setVisibilitySafe(mapNavigate, VISIBLE);
					setVisibilitySafe(showTrack, VISIBLE);
					setVisibilitySafe(showPosition, VISIBLE);
					setVisibilitySafe(mapRefresh, VISIBLE);
				}
				setVisibilitySafe(legend, GONE);
				break;
			case track:
				if (toggleMenu.isChecked())
				{
					setVisibilitySafe(legend, VISIBLE);
					setVisibilitySafe(showTrack, VISIBLE);
					setVisibilitySafe(showPosition, VISIBLE);
					if (orientation != Configuration.ORIENTATION_LANDSCAPE)
					{
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) toggleFullscreen.getLayoutParams();
						params.addRule(ABOVE, R.id.mapSearch);
						toggleFullscreen.setLayoutParams(params);
					}
					setVisibilitySafe(mapRefresh, VISIBLE);
				}
				setVisibilitySafe(mapNavigate, GONE);
				break;
			case simpleTrack:
				setVisibilitySafe(mapNavigate, GONE);
				setVisibilitySafe(showTrack, GONE);
				setVisibilitySafe(showPosition, GONE);
				setVisibilitySafe(mapSearch, GONE);
				setVisibilitySafe(mapTrafficSettings, GONE);
				if (toggleMenu.isChecked())
					setVisibilitySafe(legend, VISIBLE);
				if (orientation != Configuration.ORIENTATION_LANDSCAPE)
				{
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) toggleFullscreen.getLayoutParams();
					// The anchor depends on the map name: "OpenLayersTrackMap" anchors above
					// menuToogle and any other name above toogleLayers; mapName must not be null
					// here.
					params.addRule(ABOVE, mapName.equals("OpenLayersTrackMap") ? R.id.menuToogle : R.id.toogleLayers);
					toggleFullscreen.setLayoutParams(params);
				}
				break;
			case nearestUnitPosition:
				if (toggleMenu.isChecked())
				{
					setVisibilitySafe(mapSearch, VISIBLE);
					setVisibilitySafe(mapNavigate, VISIBLE);
				}
				setVisibilitySafe(legend, GONE);
				setVisibilitySafe(showTrack, GONE);
				setVisibilitySafe(showPosition, GONE);
				break;
			case traffic:
				if (toggleMenu.isChecked())
				{
					setVisibilitySafe(toggleDistance, VISIBLE);
					if (toggleDistance.isChecked())
						setVisibilitySafe(distanceView, VISIBLE);
				}
				// Set in both directions, so calling this with the menu collapsed also hides the
				// traffic refresh toggle.
				setVisibilitySafe(mapTrafficRefresh, toggleMenu.isChecked() ? VISIBLE : GONE);
				if (orientation != Configuration.ORIENTATION_LANDSCAPE) 
				{
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) toggleFullscreen.getLayoutParams();
					params.addRule(ABOVE, R.id.toogleLayers);
					toggleFullscreen.setLayoutParams(params);
				}
				break;
			case morePositions:
				if (toggleMenu.isChecked())
					setVisibilitySafe(mapSearch, VISIBLE);
				setVisibilitySafe(legend, GONE);
				setVisibilitySafe(showTrack, GONE);
				setVisibilitySafe(showPosition, GONE);
				if (orientation != Configuration.ORIENTATION_LANDSCAPE)
				{
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) toggleFullscreen.getLayoutParams();
					params.addRule(ABOVE, R.id.mapSearch);
					toggleFullscreen.setLayoutParams(params);
				}
				break;
			case trafficCustomMap:
				if (orientation != Configuration.ORIENTATION_LANDSCAPE) 
				{
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) toggleFullscreen.getLayoutParams();
					params.addRule(ABOVE, R.id.toogleLayers);
					toggleFullscreen.setLayoutParams(params);
				}
				break;
		}
		mMode = mode;
	}

	/**
	 * Selects which buttons setUpForMode and the menu-expand branch of onCheckedChanged show.
	 */
	public static enum MapMenuMode
	{
		position, track, traffic, simpleTrack, morePositions, nearestUnitPosition, trafficCustomMap;
	}

	/**
	 * Callbacks for the host; refreshMap is called by mHandlerTask every 30 s while auto-refresh
	 * runs, and search or stopSearch follow the mapSearch toggle's checked state.
	 */
	public static interface MapMenuListener
	{
		public void showMyLocation();

		public void toggleMapLayers();

		public void showPosition();

		public void showTrack();

		public void refreshMap();

		public void showTraffic(boolean visible);

		public void showFullscreen(boolean fullscreen);

		public void navigateToPosition();
		
		public void search();
		
		public void stopSearch();
	}
}
