/*
 * Static wrappers around the app's default SharedPreferences for int, float-backed double, String,
 * long and boolean values. Every call first applies the defaults from R.xml.preferences, then
 * reads with the given fallback or writes with apply().
 */
package com.briretix.hr.worktimemobilelan.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.briretix.hr.worktimemobilelan.R;

public class PreferencesUtil {

    /**
     * Missing keys read as 0.
     */
    public static int getIntPreference(final Context context, final String name) {
        return getIntPreference(context, name, 0);
    }

    public static int getIntPreference(final Context context, final String name, final int defaultValue) {
        // With readAgain false, setDefaultValues writes the XML defaults only if they have not
        // been applied before. Values already stored are never overwritten, and repeat calls do
        // little work.
        PreferenceManager.setDefaultValues(context, R.xml.preferences, false);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        // Reading a key stored under another type throws ClassCastException, so each key must
        // always be written and read with the same type.
        return sharedPref.getInt(name, defaultValue);
    }

    public static void putIntPreference(final Context context, final String name, final int value) {
        PreferenceManager.setDefaultValues(context, R.xml.preferences, false);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // read right after this call already sees the new value.
        sharedPref.edit().putInt(name, value).apply();
    }

    public static double getDoublePreference(final Context context, final String name) {
        return getDoublePreference(context, name, 0);
    }

    /**
     * The value is held as a float and widened on read, so precision beyond float is lost; storing
     * 0.1 reads back as about 0.10000000149.
     */
    public static double getDoublePreference(final Context context, final String name, final float defaultValue) {
        PreferenceManager.setDefaultValues(context, R.xml.preferences, false);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPref.getFloat(name, defaultValue);
    }

    /**
     * Takes a float, so callers holding a double must narrow it before storing.
     */
    public static void putDoublePreference(final Context context, final String name, final float value) {
        PreferenceManager.setDefaultValues(context, R.xml.preferences, false);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        sharedPref.edit().putFloat(name, value).apply();
    }

    public static String getStringPreference(final Context context, final String name) {
        return getStringPreference(context, name, "");
    }

    /**
     * A stored value wins over defaultValue. A key whose XML default was applied returns that XML
     * default rather than the fallback passed here.
     */
    public static String getStringPreference(final Context context, final String name, final String defaultValue) {
        PreferenceManager.setDefaultValues(context, R.xml.preferences, false);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPref.getString(name, defaultValue);
    }

    public static void putStringPreference(final Context context, final String name, final String value) {
        PreferenceManager.setDefaultValues(context, R.xml.preferences, false);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        sharedPref.edit().putString(name, value).apply();
    }

    /**
     * Delegates to the three-argument form with 0L as the fallback.
     */
    public static long getLongPreference(final Context context, final String name) {
        PreferenceManager.setDefaultValues(context, R.xml.preferences, false);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        return getLongPreference(context, name, 0L);
    }

    public static long getLongPreference(final Context context, final String name, final long defaultValue) {
        PreferenceManager.setDefaultValues(context, R.xml.preferences, false);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPref.getLong(name, defaultValue);
    }

    public static void putLongPreference(final Context context, final String name, final long value) {
        PreferenceManager.setDefaultValues(context, R.xml.preferences, false);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        sharedPref.edit().putLong(name, value).apply();
    }

    /**
     * Missing keys read as false.
     */
    public static boolean getBooleanPreference(final Context context, final String name) {
        return getBooleanPreference(context, name, false);
    }

    public static boolean getBooleanPreference(final Context context, final String name, final boolean defaultValue) {
        PreferenceManager.setDefaultValues(context, R.xml.preferences, false);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPref.getBoolean(name, defaultValue);
    }

    public static void putBooleanPreference(final Context context, final String name, final boolean value) {
        PreferenceManager.setDefaultValues(context, R.xml.preferences, false);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        sharedPref.edit().putBoolean(name, value).apply();
    }
}
