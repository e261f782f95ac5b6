package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Firebase Analytics (not served here): keeps the last screen and the logged events, and logs them.
 */
public class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    public String currentScreen;
    public final List<String> events = new ArrayList<>();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        // The params are dropped here, while the library logs them with the event.
        events.add(name);
        Log.i("FirebaseAnalytics", "event " + name);
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        currentScreen = screenName;
        Log.i("FirebaseAnalytics", "screen " + screenName);
    }
}
