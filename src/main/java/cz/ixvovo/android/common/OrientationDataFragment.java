/*
 * A fragment with no UI that setRetainInstance keeps across configuration changes, holding one
 * flag that the main screen sets and reads back.
 */
package cz.ixvovo.android.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Headless retained fragment of the main screen: remembers whether the map tab was chosen, so it
 * comes back after the activity is recreated.
 */
public class OrientationDataFragment extends Fragment {

    private boolean mapChosen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance is not destroyed when the activity is recreated, so mapChosen
        // survives rotation but not the end of the process.
        setRetainInstance(true);
    }

    public void setMapChosen(boolean mapChosen) {
        this.mapChosen = mapChosen;
    }

    public boolean isMapChosen() {
        return mapChosen;
    }
}
