/*
 * Application subclass that stores its own instance in a static field from the constructor, so
 * static helpers anywhere can reach resources, the content resolver and analytics. On startup it
 * initialises ACRA crash reporting, with the form key read from resources and reports routed to a
 * HockeySender. It also creates the Firebase Analytics instance and starts App Center with its
 * analytics and crash modules. The remaining static methods convert dp and sp sizes to pixels,
 * classify the screen as tablet or not, read string resources and resolve theme attributes. All of
 * these static methods dereference the stored instance, so they work only once the constructor has
 * run.
 */
package cz.ixvovo.android;

import android.content.ContentResolver;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.multidex.MultiDexApplication;
import android.util.TypedValue;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Hlavní třída KJPda aplikace zajišťuje kořenový kontext android aplikace.
 */
@ReportsCrashes(
        formKey = "", // set at runtime in onCreate
        mode = ReportingInteractionMode.NOTIFICATION,
        resNotifTickerText = R.string.crash_notif_ticker_text,
        resNotifTitle = R.string.crash_notif_title,
        resNotifText = R.string.crash_notif_text,
        resNotifIcon = android.R.drawable.stat_notify_error,
        resDialogText = R.string.crash_dialog_text,
        resDialogIcon = android.R.drawable.ic_dialog_info,
        resDialogTitle = R.string.crash_dialog_title,
        resDialogCommentPrompt = R.string.crash_dialog_comment_prompt,
        resDialogOkToast = R.string.crash_dialog_ok_toast
)

public class KJPda extends MultiDexApplication {


    /**
     * Assigned in the constructor rather than in onCreate, so it is already non-null while the
     * framework is still setting the application up.
     */
    private static KJPda application;

    public KJPda() {
        super();
        application = this;
    }
    
    /**
     * Built lazily by getDefaultTracker and reused on later calls.
     */
    private Tracker mTracker;

    /**
     * Static and assigned in onCreate, so it is null before the application's onCreate has run.
     */
    public static FirebaseAnalytics mFirebaseAnalytics;

    public static KJPda getApplication() {
        return application;
    }
    
    @Override
    public void onCreate() {

        super.onCreate();

        // The following line triggers the initialization of ACRA
        ACRA.init(this);
        // The annotation's formKey is empty, and this line replaces it with the resource value
        // once ACRA has been initialised.
        ACRA.getConfig().setFormKey(getResources().getString(R.string.formKey));
        ACRA.getErrorReporter().setReportSender(new HockeySender());
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // nastaveni MS Appcentru
        AppCenter.start(getApplication(), getApplication().getString(R.string.appCenter), Analytics.class, Crashes.class);

    }

    public static ContentResolver getResolver() {
        return application.getContentResolver();
    }

    public static boolean isTablet() {
        // screenLayout packs several fields, and the mask keeps only the size bucket; large,
        // xlarge and undefined sizes all fall through to true.
        int screenSize = application.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        switch (screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return false;
            default:
                return true;
        }
    }

    /**
     * Metoda vrací výsledky velikosti
     */
    public static int convertToDp(float size) {
        Resources r = KJPda.getApplication().getResources();
        // applyDimension multiplies by the display density and the cast truncates, e.g. 10.5 dp at
        // density 1.5 gives 15.75, returned as 15.
        int px = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, size, r.getDisplayMetrics());
        return px;
    }


    /**
     * Converts dp in pixels
     */
    public static int dpToPx(int dp) {
        // Rounds instead of truncating, so 5 dp at density 1.75 (8.75) gives 9, where convertToDp
        // would give 8.
        return Math.round(dp * KJPda.getApplication().getResources().getDisplayMetrics().density);
    }

    public static int convertToSp(float size) {
        Resources r = KJPda.getApplication().getResources();
        // SP scaling also applies the user's font scale, so the result can differ from convertToDp
        // for the same size; the cast truncates.
        int px = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                size,
                r.getDisplayMetrics()
        );

        return px;
    }

    /**
     * Vrací Textový řetězec uložený v strings.xml.
     *
     * @return provider
     */
    public static String getProvideAuthority() {
        return getApplication().getString(R.string.authority);
    }

    /**
     * Vrací Textový řetězec uložený v strings.xml.
     */
    public static String getServerAddress() {
        return getApplication().getString(R.string.webService);
    }
    
    public static int getThemeAtributte(Resources.Theme Theme, int id) {
        // With a one-element attribute array, index 0 is the requested id; getResourceId returns 0
        // when the theme does not set the attribute, and the finally block recycles the array even
        // if the read throws.
        TypedArray a = Theme.obtainStyledAttributes(new int[]{id});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * Metoda pro získání instance sledovače pro analytics
     *
     */
    public synchronized Tracker getDefaultTracker() {
        // The synchronized method ensures that concurrent first calls create only one tracker.
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(getResources().getString(R.string.gaTrackerID));
        }
        return mTracker;
    }

    public FirebaseAnalytics getFirebaseAnalytics() {
        // Returns the static field set in onCreate, so the result is the same for every caller.
        return this.mFirebaseAnalytics;
    }

}
