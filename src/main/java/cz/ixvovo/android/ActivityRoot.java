package cz.ixvovo.android;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's own screens.
 */
public class ActivityRoot extends FragmentActivity {
}
