/*
 * On application start, logs the build version and reads the application type from the manifest
 * metadata. It then uses that type to pick a config section named "config_" plus the type, and
 * copies the section's values into static fields on Constants. These reads must follow the
 * metadata lookup, because every section name is built from APPLICATION_TYPE. Finally it installs
 * the crash handler when the config enables it and stores the server folder preference.
 */
package com.briretix.hr.worktimemobilelan;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.cybedex.hr.exceptionlibrary.exception.MicroSaurusExceptionHandler;
import com.briretix.hr.worktimemobilelan.utils.ConfigHelper;
import com.briretix.hr.worktimemobilelan.utils.Constants;
import com.briretix.hr.worktimemobilelan.utils.PreferencesUtil;

/**
 *  Setup application configuration.
 *
 *  Setup exception handler (if that is enabled in configuration file).
 */

public class WorktimeMobileLan extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        int app_ver = BuildConfig.VERSION_CODE; //versionCode
        StringBuilder version = new StringBuilder();

        version.append(BuildConfig.VERSION_NAME);

        Log.d("Versions", "onCreate: " + app_ver);
        Log.d("Versions", "onCreate: " + version);


        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            // If the package lookup throws, this assignment is skipped and APPLICATION_TYPE keeps
            // whatever value it already held.
            Constants.APPLICATION_TYPE = bundle.getString(Constants.APPLICATION_TYPE_BY_CONF);
        } catch (PackageManager.NameNotFoundException nnfe) {
            nnfe.printStackTrace();
        }

        // Every read below uses the same section name built by string concatenation, so a type of
        // "x" reads "config_x", and a null type reads "config_null".
        Constants.CHECK_FOR_NFC = ConfigHelper.getBooleanConfigValue(this, "config_"+Constants.APPLICATION_TYPE, Constants.CHECK_FOR_NFC_BY_CONF);
        Constants.SECURITY_ADMIN_PASS_PHRASE = ConfigHelper.getStringConfigValue(this, "config_"+Constants.APPLICATION_TYPE, Constants.SECURITY_ADMIN_PASS_PHRASE_BY_CONF, "");
        Constants.STATIC_ADMIN_CARD_1 = ConfigHelper.getStringConfigValue(this, "config_"+Constants.APPLICATION_TYPE, Constants.STATIC_ADMIN_CARD_1_BY_CONF, "");
        Constants.STATIC_ADMIN_CARD_2 = ConfigHelper.getStringConfigValue(this, "config_"+Constants.APPLICATION_TYPE, Constants.STATIC_ADMIN_CARD_2_BY_CONF, "");
        Constants.WRITE_LOG = ConfigHelper.getBooleanConfigValue(this, "config_"+Constants.APPLICATION_TYPE, Constants.WRITE_LOG_BY_CONF, false);
        Constants.PERSISTENT_LOG = ConfigHelper.getBooleanConfigValue(this, "config_"+Constants.APPLICATION_TYPE, Constants.PERSISTENT_LOG_BY_CONF, false);
        Constants.BLUETOOTH_DOOR_LOCK_SWITCH_OFF = ConfigHelper.getIntegerConfigValue(this, "config_"+Constants.APPLICATION_TYPE, Constants.BLUETOOTH_DOOR_LOCK_SWITCH_OFF_BY_CONF, 1000);

        // When enabled, uncaught exceptions on any thread that has no handler of its own go to
        // MicroSaurusExceptionHandler, which is built with this application.
        if (ConfigHelper.getBooleanConfigValue(this, "config_"+Constants.APPLICATION_TYPE, Constants.MICROSOURUS_CRASH_REPORTS_BY_CONF)) {
            Thread.setDefaultUncaughtExceptionHandler(new MicroSaurusExceptionHandler(this));
        }

        // This is written on every start, so it replaces any value the preference held before.
        PreferencesUtil.putStringPreference(this, "serverFolderLocation", "api/mobile");

    }

}
