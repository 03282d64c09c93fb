package com.briretix.hr.worktimemobilelan;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.briretix.hr.worktimemobilelan.activity.MainActivity;
import com.briretix.hr.worktimemobilelan.fragment.FragmentNoStatuses;
import com.briretix.hr.worktimemobilelan.fragment.FragmentUserEntry;
import com.briretix.hr.worktimemobilelan.fragment.FragmentUserEntrySmall;
import com.briretix.hr.worktimemobilelan.services.ReactivateSocketService;
import com.briretix.hr.worktimemobilelan.utils.PreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1 and J2: the start, the licence refusal, and the startup chain behind the licence. */
@RunWith(RobolectricTestRunner.class)
public class StartupChainTest {

    static final String[] LARGE_LABELS = {"Arrival", "Departure", "Break", "Official leave",
            "Business trip out", "Business trip in", "Break"};

    /** Creates MainActivity on the saved configuration and waits for the licence's refusal screen. */
    static ActivityController<MainActivity> startRefused() {
        TestSupport.grantPermissions();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.waitFor(() -> screen(controller.get()) instanceof FragmentNoStatuses);
        return controller;
    }

    /** Starts behind the licence: what a passed check calls, after the user's saved configuration. */
    static ActivityController<MainActivity> startBehindLicence() {
        ActivityController<MainActivity> controller = startRefused();
        controller.get().validationOk();
        return controller;
    }

    static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String errorMessage(MainActivity activity) {
        return text(activity, R.id.tv_unsuccess_config);
    }

    static String string(int id, Object... args) {
        return android.text.Html.fromHtml(RuntimeEnvironment.getApplication().getString(id, args)).toString();
    }

    /** Drops the services the app asked to start: the host runs only those a test names. */
    static void dropServices() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            // dropped
        }
    }

    /** Waits until the app asks to start a service of this class, dropping the other requests. */
    static Intent awaitStart(Class<? extends Service> cls, long timeoutMillis) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        List<Intent> asked = new ArrayList<>();
        TestSupport.waitFor(() -> {
            for (Intent intent; asked.isEmpty() && (intent = app.getNextStartedService()) != null; ) {
                if (intent.getComponent().getClassName().equals(cls.getName())) {
                    asked.add(intent);
                }
            }
            return !asked.isEmpty();
        }, timeoutMillis);
        return asked.get(0);
    }

    /** Runs a service the app asked for, as the host would. */
    static <T extends Service> ServiceController<T> runWhenStarted(Class<T> cls, long timeoutMillis) {
        return Robolectric.buildService(cls, awaitStart(cls, timeoutMillis)).create().startCommand(0, 1);
    }

    /**
     * Destroys the activity, which disconnects its socket. The socket's disconnect listener asks
     * for ReactivateSocketService a second later: waiting for it keeps it out of the next test.
     */
    static void end(ActivityController<MainActivity> controller) {
        boolean connected = MainActivity.socket != null && MainActivity.socket.connected();
        controller.pause().stop().destroy();
        if (connected) {
            awaitStart(ReactivateSocketService.class, 5000);
        }
        dropServices();
    }

    @Test
    public void licenceRefusalAfterThePermissionsShowsTheErrorScreenAndStartsNothing() throws Exception {
        TestSupport.saveConfiguration("101", "alpha-key-101", "DEV-A1", "LARGE");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        TestSupport.grantPermissions();
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);

        TestSupport.waitFor(() -> screen(activity) instanceof FragmentNoStatuses);
        assertEquals(string(R.string.device_configuration_activation_error), errorMessage(activity));
        // the refusal alone decides: no socket was started behind it
        for (Intent intent; (intent = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
            assertFalse(intent.getComponent().getClassName().endsWith("ReactivateSocketService"));
        }
        end(controller);
    }

    @Test
    public void largeEntryScreenShowsTheServerStatusesInTheirPlacesAndItsLocations() throws Exception {
        TestSupport.saveConfiguration("101", "alpha-key-101", "DEV-A1", "LARGE");
        ActivityController<MainActivity> controller = startBehindLicence();
        MainActivity activity = controller.get();
        TestSupport.waitFor(() -> screen(activity) instanceof FragmentUserEntry && screen(activity).isResumed());

        for (int place = 1; place <= 7; place++) {
            int id = activity.getResources().getIdentifier("tv_status_" + place, "id", activity.getPackageName());
            assertEquals("place " + place, LARGE_LABELS[place - 1], text(activity, id));
        }
        Spinner locations = activity.findViewById(R.id.spi_location);
        assertTrue(locations.isShown());
        assertEquals(2, locations.getAdapter().getCount());
        end(controller);
    }

    @Test
    public void smallEntryScreenShowsTheServerFoodStatus() throws Exception {
        TestSupport.saveConfiguration("202", "beta-key-202", "DEV-B1", "SMALL");
        PreferencesUtil.putStringPreference(RuntimeEnvironment.getApplication(), "checkType", "COMBINED");
        ActivityController<MainActivity> controller = startBehindLicence();
        MainActivity activity = controller.get();
        TestSupport.waitFor(() -> screen(activity) instanceof FragmentUserEntrySmall && screen(activity).isResumed());

        assertTrue(activity.findViewById(R.id.ll_status).isShown());
        assertTrue(activity.findViewById(R.id.ll_food).isShown());
        assertEquals("Meal", text(activity, R.id.tv_food));
        end(controller);
    }

    @Test
    public void wrongCompanySecurityOrDeviceKeyShowsItsMessage() throws Exception {
        String[][] cases = {
                {"999", "alpha-key-101", "DEV-A1", "wrong_company_key"},
                {"101", "not-the-key", "DEV-A1", "wrong_security_key"},
                {"101", "alpha-key-101", "DEV-B1", "wrong_device_key"}};
        for (String[] c : cases) {
            TestSupport.saveConfiguration(c[0], c[1], c[2], "LARGE");
            ActivityController<MainActivity> controller = startBehindLicence();
            MainActivity activity = controller.get();
            int id = activity.getResources().getIdentifier(c[3], "string", activity.getPackageName());
            TestSupport.waitFor(() -> screen(activity) instanceof FragmentNoStatuses
                    && errorMessage(activity).equals(string(id)));
            end(controller);
        }
    }

    @Test
    public void serverDownShowsContactUsOrTheOfflineEntryScreenFromStoredStatuses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        TestSupport.saveConfiguration("101", "alpha-key-101", "DEV-A1", "LARGE");
        String serverUrl = PreferencesUtil.getStringPreference(app, "serverUrl");

        // nothing stored yet: the "contact us" error screen
        PreferencesUtil.putStringPreference(app, "serverUrl", "127.0.0.1:" + closed);
        ActivityController<MainActivity> controller = startDown();
        MainActivity first = controller.get();
        TestSupport.waitFor(() -> screen(first) instanceof FragmentNoStatuses
                && errorMessage(first).equals(string(R.string.user_entry_no_status_contact_us, "101", "DEV-A1")));
        end(controller);

        // a start with the server up stores its statuses, places, config and locations
        PreferencesUtil.putStringPreference(app, "serverUrl", serverUrl);
        controller = startBehindLicence();
        MainActivity online = controller.get();
        TestSupport.waitFor(() -> screen(online) instanceof FragmentUserEntry);
        end(controller);

        // the server down again: the entry screen from what is stored
        PreferencesUtil.putStringPreference(app, "serverUrl", "127.0.0.1:" + closed);
        controller = startDown();
        MainActivity offline = controller.get();
        TestSupport.waitFor(() -> screen(offline) instanceof FragmentUserEntry && screen(offline).isResumed());
        for (int place = 1; place <= 7; place++) {
            int id = offline.getResources().getIdentifier("tv_status_" + place, "id", offline.getPackageName());
            assertEquals("place " + place, LARGE_LABELS[place - 1], text(offline, id));
        }
        assertEquals(2, ((Spinner) offline.findViewById(R.id.spi_location)).getAdapter().getCount());
        end(controller);
    }

    /**
     * With the server down the licence check can't answer and its refusal screen shows. The test
     * goes on as the error screen's home button does with a passing check: the screen is removed
     * and the passed check's validationOk() runs.
     */
    private static ActivityController<MainActivity> startDown() {
        ActivityController<MainActivity> controller = startRefused();
        MainActivity activity = controller.get();
        activity.getSupportFragmentManager().beginTransaction().remove(screen(activity)).commitNow();
        activity.validationOk();
        return controller;
    }
}
