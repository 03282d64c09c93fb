/*
 * Checks a fresh install and the default values ConfigHelper returns. With permissions granted and
 * nothing saved, MainActivity must show the configuration form with its fields, and Constants must
 * hold the values read from the app's raw config. ConfigHelper is then called directly on
 * config_lan with missing or non-numeric keys to show that the caller's default comes back.
 */
package com.briretix.hr.worktimemobilelan;

import android.app.Application;
import android.view.View;

import com.briretix.hr.worktimemobilelan.activity.MainActivity;
import com.briretix.hr.worktimemobilelan.fragment.FragmentConfiguration;
import com.briretix.hr.worktimemobilelan.utils.ConfigHelper;
import com.briretix.hr.worktimemobilelan.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void freshInstallShowsTheConfigurationScreen() {
        TestSupport.grantPermissions();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no saved configuration the first screen is the configuration form, not the licence
        // check.
        TestSupport.waitFor(() -> TestSupport.screen(activity) instanceof FragmentConfiguration);

        // WorktimeMobileLan read the raw config named by the manifest's databaseType
        assertEquals("lan", Constants.APPLICATION_TYPE);
        assertEquals(1000, Constants.BLUETOOTH_DOOR_LOCK_SWITCH_OFF);
        // Each field of the form, and its save button, must exist and be shown.
        for (int id : new int[]{R.id.et_company_id, R.id.et_security_key, R.id.et_device_id, R.id.rl_save}) {
            View field = activity.findViewById(id);
            assertNotNull(field);
            assertTrue(field.isShown());
        }
    }

    @Test
    public void configKeysMissingOrMalformedGiveTheCallersDefault() {
        Application app = RuntimeEnvironment.getApplication();
        // A key missing from config_lan gives back the default passed in, for strings, integers
        // and doubles alike.
        assertEquals("x", ConfigHelper.getStringConfigValue(app, "config_lan", "no_such_key", "x"));
        assertEquals(7, ConfigHelper.getIntegerConfigValue(app, "config_lan", "no_such_key", 7));
        // check_for_nfc is a key that exists; the test expects its value not to parse as an
        // integer or a double, so both calls fall back to the default.
        assertEquals(7, ConfigHelper.getIntegerConfigValue(app, "config_lan", "check_for_nfc", 7));
        assertEquals(0.5, ConfigHelper.getDoubleConfigValue(app, "config_lan", "no_such_key", 0.5), 0);
        assertEquals(0.5, ConfigHelper.getDoubleConfigValue(app, "config_lan", "check_for_nfc", 0.5), 0);
    }
}
