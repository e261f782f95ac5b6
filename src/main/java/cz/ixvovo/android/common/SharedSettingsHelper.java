/*
 * Reads and writes the application's default SharedPreferences, fetched again on each call through
 * KJPda.getApplication, so callers need no Context. Writes use apply, which changes the in-memory
 * values at once and saves to disk in the background. A missing key reads as false, or true
 * through getValueBooleanTrue, as "" for strings and as 0 for ints.
 */
package cz.ixvovo.android.common;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cz.ixvovo.android.KJPda;

/**
 * The app's saved settings (the default shared preferences).
 */
public enum SharedSettingsHelper {
    INSTANCE;

    /**
     * Not kept in a field; each call asks PreferenceManager for the instance again.
     */
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(KJPda.getApplication());
    }

    public boolean getValueBoolean(String key) {
        return prefs().getBoolean(key, false);
    }

    public boolean getValueBooleanTrue(String key) {
        return prefs().getBoolean(key, true);
    }

    public void saveValueBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public String getValueString(String key) {
        return prefs().getString(key, "");
    }

    public void saveValueString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public void saveValueLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public int getValueInt(String key) {
        return prefs().getInt(key, 0);
    }

    /**
     * The speed and inactivity ranges are written under fixed keys that getValueInt reads as 0
     * while unset.
     */
    public void saveSpeedMidRange(int speed) {
        prefs().edit().putInt("speedMidRange", speed).apply();
    }

    public void saveSpeedMaxRange(int speed) {
        prefs().edit().putInt("speedMaxRange", speed).apply();
    }

    public void saveTimeInactiveMid(int minutes) {
        prefs().edit().putInt("timeInactiveMid", minutes).apply();
    }

    public void saveTimeInactiveMax(int minutes) {
        prefs().edit().putInt("timeInactiveMax", minutes).apply();
    }

    /**
     * The traffic distance of the logged-in user, 0 when not set.
     */
    public int getTrafficDistanceForUser() {
        // The key carries the saved userNameSave, e.g. user "user1" reads "trafficDistance_user1",
        // so each user keeps their own value.
        return getValueInt("trafficDistance_" + getValueString("userNameSave"));
    }

    public void setTrafficDistanceForUser(int distance) {
        prefs().edit().putInt("trafficDistance_" + getValueString("userNameSave"), distance).apply();
    }

    /**
     * Favourites are kept here too, so they survive the store's wipe at login.
     */
    public void setFavouriteVehicle(int vozidloId, boolean favourite) {
        // Stored under "favourite_" plus the id, the key SaveTask reads when it inserts a new
        // vehicle.
        saveValueBoolean("favourite_" + vozidloId, favourite);
    }
}
