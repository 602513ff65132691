/*
 * Reads go straight to SharedPreferences, so a value staged with CommitMode.None is invisible to
 * the getters until a later Apply or remove. For example, putInt(k, 1, None) followed by getInt(k,
 * 0) returns 0 when k was unset. Every write method is synchronized on this object because they
 * all share the pending editor.
 */
package app.support;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.talradex.worldmessage.state.WorldMessage;

/**
 * The app's settings, kept in the default shared preferences of the application. Writes with
 * CommitMode.None are staged on one pending editor; the next write with CommitMode.Apply (or
 * remove) applies them all together.
 */
public class Preferences {

    /**
     * None stages the change; Apply applies it, with everything staged before it.
     */
    public enum CommitMode {
        None,
        Apply
    }

    private final SharedPreferences prefs;
    /**
     * Null whenever nothing is staged; edit() creates it on the first staged write and
     * finish(Apply) drops it after applying.
     */
    private SharedPreferences.Editor pending = null;

    public Preferences() {
        prefs = PreferenceManager.getDefaultSharedPreferences(WorldMessage.getInstance());
    }

    private SharedPreferences.Editor edit() {
        if (pending == null) {
            pending = prefs.edit();
        }
        return pending;
    }

    /**
     * Every caller runs edit() just before this, so pending is never null here; with None the
     * editor stays open for later writes.
     */
    private void finish(CommitMode mode) {
        if (mode == CommitMode.Apply) {
            pending.apply();
            pending = null;
        }
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public synchronized void putInt(String key, int value, CommitMode mode) {
        edit().putInt(key, value);
        finish(mode);
    }

    public float getFloat(String key, float defValue) {
        return prefs.getFloat(key, defValue);
    }

    public synchronized void putFloat(String key, float value, CommitMode mode) {
        edit().putFloat(key, value);
        finish(mode);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public synchronized void putBoolean(String key, boolean value, CommitMode mode) {
        edit().putBoolean(key, value);
        finish(mode);
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    /**
     * Same as getString.
     */
    public String readString(String key, String defValue) {
        return getString(key, defValue);
    }

    /**
     * Like getString; with emptyAsDefault set, a stored empty string also gives defValue.
     */
    public String readStringValue(String key, String defValue, boolean emptyAsDefault) {
        String value = getString(key, defValue);
        // A missing key already gives defValue through getString; this check adds the stored-empty
        // case, and a null defValue passes through unchanged.
        if (emptyAsDefault && value != null && value.isEmpty()) {
            return defValue;
        }
        return value;
    }

    public synchronized void putString(String key, String value, CommitMode mode) {
        edit().putString(key, value);
        finish(mode);
    }

    /**
     * Removes the key and applies it, with any staged changes.
     */
    public synchronized void remove(String key) {
        // remove always applies, so it also flushes every value staged with None before it.
        edit().remove(key);
        finish(CommitMode.Apply);
    }
}
