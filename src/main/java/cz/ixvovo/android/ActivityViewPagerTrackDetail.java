/*
 * A loader on TrasyMeta's list feeds a FragmentStatePagerAdapter that makes one page per trip. The
 * detail and graph buttons flip the trasa flag, and the adapter then rebuilds every page of the
 * other kind. setPrimaryItem records the page on screen. The header's right button and activity
 * results reach that page only when it is a FragTrackDetail.
 */
package cz.ixvovo.android;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import cz.ixvovo.android.model.Seznam;
import cz.ixvovo.android.provider.TrasyMeta;
import cz.ixvovo.android.view.FragHeader;

/**
 * The current vehicle's trips, paged from the one tapped; each page shows the trip's detail or,
 * switched to graphs, its graphs. A trip's detail and graphs share loader ids on this activity,
 * so only one of the two lives at a time. The header's save saves the shown detail.
 */
public class ActivityViewPagerTrackDetail extends ActivityRoot implements FragTrackDetail.OnSaveChangeListener,
        FragTrackDetail.OnTabChangeListener, FragHeader.EditListener, LoaderManager.LoaderCallbacks<Cursor> {

    /** The trip list's loader; trip loaders use the trip ids. */
    private static final int TRIPS = -1;

    private FragHeader header;
    private ViewPager pager;
    private TripPagerAdapter adapter;
    /**
     * Owned by the loader: set in onLoadFinished and dropped in onLoaderReset; while it is null
     * the adapter counts 0 pages.
     */
    private Cursor trips;
    /**
     * The page on screen, set by the adapter's setPrimaryItem; it may be a FragTrackGraph, so
     * every use checks its type.
     */
    private Fragment shown;
    /**
     * true shows trip details and false graphs; read by getItem and getItemPosition.
     */
    private boolean trasa = true;
    /**
     * Only stored and reported back through the FragHeader.EditListener pair.
     */
    private boolean possibleExit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_detail);
        header = FragHeader.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.header, header).commit();

        adapter = new TripPagerAdapter();
        pager = (ViewPager) findViewById(R.id.trackPager);
        pager.setAdapter(adapter);
        findViewById(R.id.trackTabDetail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTabChange(true);
            }
        });
        findViewById(R.id.trackTabGraphs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTabChange(false);
            }
        });
        // Only the trip-list loader is started here; onCreateLoader ignores the id.
        getSupportLoaderManager().initLoader(TRIPS, null, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Repeated on every start, after the header transaction from onCreate, so the header is in
        // edit mode with this activity as its listener.
        header.setupForEdit();
        header.setEditListener(this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return TrasyMeta.getListLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Only the first load jumps, without animation, to the tapped trip's position (0 if the
        // extra is missing); later reloads keep the current page.
        boolean first = trips == null;
        trips = cursor;
        adapter.notifyDataSetChanged();
        if (first) {
            pager.setCurrentItem(getIntent().getIntExtra("position", 0), false);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        trips = null;
    }

    @Override
    public void onTabChange(boolean trasa) {
        // notifyDataSetChanged makes the adapter ask getItemPosition for each page, which drops
        // pages of the other kind.
        this.trasa = trasa;
        adapter.notifyDataSetChanged();
    }

    /**
     * Routes the shown detail's picks: 2 a list item (or, from the purpose list's own button, a
     * typed purpose), 4 a typed value, 6 back from the trip's map.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (!(shown instanceof FragTrackDetail)) {
            return;
        }
        FragTrackDetail detail = (FragTrackDetail) shown;
        // Back from the trip's map reloads the detail even when no data came with the result.
        if (requestCode == 6) {
            detail.reload();
        }
        if (data == null) {
            return;
        }
        // Example: RESULT_OK (-1) from the purpose list opens the typed-purpose editor with the
        // current purpose; any other code that comes with data passes on the picked Seznam.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            detail.showEdit(ActivityEdit.FragEditType.ucelTrasy, detail.getEditTrasa().ucel);
        } else if (requestCode == 2) {
            detail.handleEditList((Seznam) data.getSerializableExtra("data"));
        } else if (requestCode == 4 && resultCode >= 0) {
            detail.handleEdit(ActivityEdit.FragEditType.values()[resultCode], data.getStringExtra("data"));
        }
    }

    @Override
    public boolean isPossibleExitActivity() {
        return possibleExit;
    }

    @Override
    public void setPossibleExitActivity(boolean possibleExit) {
        this.possibleExit = possibleExit;
    }

    @Override
    public void onHeaderLeftBtnClick() {
    }

    @Override
    public void onHeaderRightBtnClick() {
        if (shown instanceof FragTrackDetail) {
            ((FragTrackDetail) shown).onHeaderRightBtnClick();
        }
    }

    /**
     * One page a trip of the list, its detail or its graphs.
     */
    private class TripPagerAdapter extends FragmentStatePagerAdapter {

        TripPagerAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public int getCount() {
            return trips == null ? 0 : trips.getCount();
        }

        @Override
        public Fragment getItem(int position) {
            // Builds the page from the trip at that cursor row, keeping only its ID.
            trips.moveToPosition(position);
            int trasaId = TrasyMeta.makeLiteTrasa(trips).ID;
            // The vehicle id comes from the intent, 0 when missing.
            return trasa ? FragTrackDetail.newInstance(getIntent().getIntExtra("vozidloId", 0), trasaId)
                    : FragTrackGraph.newInstance(trasaId);
        }

        @Override
        public int getItemPosition(Object page) {
            // Example: after switching to graphs (trasa false), a FragTrackDetail page gives true
            // against false, so POSITION_NONE, and getItem replaces it; a FragTrackGraph page
            // stays.
            return (page instanceof FragTrackDetail) == trasa ? POSITION_UNCHANGED : POSITION_NONE;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object page) {
            super.setPrimaryItem(container, position, page);
            // Called on each page change, so shown follows the visible page for the header button
            // and activity results.
            shown = (Fragment) page;
        }
    }
}
