package cz.ixvovo.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import cz.ixvovo.android.model.Seznam;
import cz.ixvovo.android.view.FragHeader;

/**
 * A trip's detail and graphs, paged; the header's save saves the detail's changes.
 */
public class ActivityViewPagerTrackDetail extends ActivityRoot implements FragTrackDetail.OnSaveChangeListener,
        FragHeader.EditListener {

    private FragHeader header;
    private FragTrackDetail detail;
    private boolean possibleExit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_detail);
        header = FragHeader.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.header, header).commit();

        int trackId = getIntent().getIntExtra("trackId", 0);
        detail = FragTrackDetail.newInstance(getIntent().getIntExtra("vozidloId", 0), trackId);
        final FragTrackGraph graph = FragTrackGraph.newInstance(trackId);
        ((ViewPager) findViewById(R.id.trackPager)).setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? detail : graph;
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        header.setupForEdit();
        header.setEditListener(this);
    }

    /**
     * Routes the detail's picks: 2 a list item (or, from the purpose list's own button, a typed
     * purpose), 4 a typed value, 6 back from the trip's map.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 6) {
            detail.reload();
        }
        if (data == null) {
            return;
        }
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
        detail.onHeaderRightBtnClick();
    }
}
