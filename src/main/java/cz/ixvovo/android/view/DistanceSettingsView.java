/*
 * Adds nothing to LinearLayout; its only constructor takes attributes, so it is meant to be
 * inflated from a layout.
 */
package cz.ixvovo.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** Container of the map's traffic distance settings; MapMenu only toggles its visibility. */
public class DistanceSettingsView extends LinearLayout {

    public DistanceSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
