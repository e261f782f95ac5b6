/*
 * Passes the inflation arguments straight up; all drawing and state come from ToggleSwitcher.
 */
package cz.ixvovo.android.view;

import android.content.Context;
import android.util.AttributeSet;

/** Switch for the "stay logged in" option; looks and behaves like {@link ToggleSwitcher}. */
public class ToggleSwitcherStay extends ToggleSwitcher {

    public ToggleSwitcherStay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
