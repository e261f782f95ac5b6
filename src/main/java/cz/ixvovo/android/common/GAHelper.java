/*
 * Static helpers that report screen views and user actions to Google Analytics through the
 * application's default tracker, and also log actions to Firebase Analytics.
 */
package cz.ixvovo.android.common;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import cz.ixvovo.android.KJPda;

public class GAHelper
{
    public static void sendScreenName(final GAScreen screenName)
    {
        // setScreenName stays on the tracker, so the screen-view hit sent next carries this name.
        Tracker defaultTracker = KJPda.getApplication().getDefaultTracker();
        defaultTracker.setScreenName(screenName.toString());
        defaultTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public static void sendAction(final GAAction action)
    {
        KJPda.getApplication().getDefaultTracker().send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction(action.toString())
                .build());

        // Depends on GAAction and FAAction listing their constants in the same order, because the
        // ordinal picks the Firebase event; an ordinal of 4 or more throws
        // ArrayIndexOutOfBoundsException.
        FAAction faAction = FAAction.values()[action.ordinal()];

        KJPda.getApplication().getFirebaseAnalytics().logEvent(faAction.toString(), null);
    }
}
