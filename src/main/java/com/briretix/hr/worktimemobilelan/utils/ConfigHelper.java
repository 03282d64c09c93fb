/*
 * Reads typed values from a .properties file stored as a raw resource and found by name at
 * runtime. Each getter reloads the file on every call. A file that cannot be found or opened is
 * logged and gives the caller's default. The shorter overloads use "", -1, -1 and false as
 * defaults. The integer getter treats a missing key as a parse failure. The double and boolean
 * getters put the default's text in place of a missing key before parsing.
 */
package com.briretix.hr.worktimemobilelan.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ConfigHelper {
    private static final String TAG = "ConfigHelper";

    public static String getStringConfigValue(Context context, String configName,
                                              String name) {
        // With the empty-string default, a missing key cannot be told apart from a key set to an
        // empty value.
        return getStringConfigValue(context, configName, name, "");
    }

    public static String getStringConfigValue(Context context, String configName,
                                              String name, String defaultValue) {
        try {
            Properties properties = loadProperties(context, configName);
            // A key that is missing from the file, or a file that cannot be found or opened,
            // gives defaultValue.
            return properties.getProperty(name, defaultValue);
        } catch (Resources.NotFoundException nfe) {
            Log.e(TAG, "Unable to find config file: " + nfe.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "Opening config file failed");
        }
        return defaultValue;
    }

    public static int getIntegerConfigValue(Context context, String configName,
                                            String name) {
        // -1 doubles as the not-found marker, so it cannot be told apart from a configured -1.
        return getIntegerConfigValue(context, configName, name, -1);
    }

    public static int getIntegerConfigValue(Context context, String configName,
                                            String name, int defaultValue) {
        try {
            Properties properties = loadProperties(context, configName);
            // A missing or non-numeric value throws NumberFormatException, which gives
            // defaultValue.
            return Integer.parseInt(properties.getProperty(name));
        } catch (Resources.NotFoundException nfe) {
            Log.e(TAG, "Unable to find config file: " + nfe.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "Opening config file failed");
        } catch (NumberFormatException ignored) {

        }
        return defaultValue;
    }

    public static double getDoubleConfigValue(Context context, String configName,
                                              String name) {
        // -1 widens to -1.0, which is returned for a missing key, an unparsable value or an
        // unreadable file.
        return getDoubleConfigValue(context, configName, name, -1);
    }

    public static double getDoubleConfigValue(Context context, String configName,
                                              String name, double defaultValue) {
        try {
            Properties properties = loadProperties(context, configName);
            // A missing key gives defaultValue, and bad text throws NumberFormatException, which
            // gives defaultValue too.
            return Double.parseDouble(properties.getProperty(name, String.valueOf(defaultValue)));
        } catch (Resources.NotFoundException nfe) {
            Log.e(TAG, "Unable to find config file: " + nfe.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "Opening config file failed");
        } catch (NumberFormatException ignored) {

        }
        return defaultValue;
    }

    public static boolean getBooleanConfigValue(Context context, String configName,
                                                String name) {
        // With false as the default, a missing key and an explicit "false" read the same.
        return getBooleanConfigValue(context, configName, name, false);
    }

    public static boolean getBooleanConfigValue(Context context, String configName,
                                                String name, boolean defaultValue) {
        try {
            Properties properties = loadProperties(context, configName);
            // parseBoolean does not throw. A missing key gives defaultValue; any text other than
            // "true" (any case) gives false.
            return Boolean.parseBoolean(properties.getProperty(name, String.valueOf(defaultValue)));
        } catch (Resources.NotFoundException nfe) {
            Log.e(TAG, "Unable to find config file: " + nfe.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "Opening config file failed");
        }
        return defaultValue;
    }

    /**
     * getIdentifier returns 0 when no raw resource has this name. openRawResource(0) then throws
     * Resources.NotFoundException, which every getter catches and turns into its default.
     */
    private static Properties loadProperties(Context context, String configName) throws IOException {
        final InputStream rawResource = context.getResources().openRawResource(
                context.getResources().getIdentifier(configName, "raw", context.getPackageName()));

        final Properties properties = new Properties();
        properties.load(rawResource);
        rawResource.close();
        return properties;
    }

}
