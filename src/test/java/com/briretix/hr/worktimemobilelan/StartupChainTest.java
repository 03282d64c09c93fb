/*
 * Tests the start of MainActivity up to the licence check and the startup chain that validationOk
 * runs after it. Each test saves a configuration, creates the activity, and either answers the
 * permission request itself or uses TestSupport's start, which shows the refusal screen. From
 * there it removes that screen and calls validationOk as a passed check would. Assertions read the
 * fragment in the main container, the error message, the status labels and the locations spinner.
 * With the server port closed, the same steps check the error screen before any data is stored and
 * the offline entry screen after a successful start has stored it.
 */
package com.briretix.hr.worktimemobilelan;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Spinner;

import com.briretix.hr.worktimemobilelan.activity.MainActivity;
import com.briretix.hr.worktimemobilelan.fragment.FragmentNoStatuses;
import com.briretix.hr.worktimemobilelan.fragment.FragmentUserEntry;
import com.briretix.hr.worktimemobilelan.fragment.FragmentUserEntrySmall;
import com.briretix.hr.worktimemobilelan.utils.PreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

import io.socket.client.Socket;

import static com.briretix.hr.worktimemobilelan.TestSupport.end;
import static com.briretix.hr.worktimemobilelan.TestSupport.errorMessage;
import static com.briretix.hr.worktimemobilelan.TestSupport.screen;
import static com.briretix.hr.worktimemobilelan.TestSupport.startBehindLicence;
import static com.briretix.hr.worktimemobilelan.TestSupport.startRefused;
import static com.briretix.hr.worktimemobilelan.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1 and J2: the start, the licence refusal, and the startup chain behind the licence. */
@RunWith(RobolectricTestRunner.class)
public class StartupChainTest {

    /**
     * The labels expected in tv_status_1 to tv_status_7, in that order. "Break" appears at both
     * place 3 and place 7.
     */
    static final String[] LARGE_LABELS = {"Arrival", "Departure", "Break", "Official leave",
            "Business trip in", "Business trip out", "Break"};

    /**
     * Fills the resource's format arguments, then passes the result through Html.fromHtml so any
     * markup in the resource is removed, matching the plain text the TextView shows.
     */
    static String string(int id, Object... args) {
        return android.text.Html.fromHtml(RuntimeEnvironment.getApplication().getString(id, args)).toString();
    }

    /** Starts behind the licence on this LARGE configuration and waits for the error screen with this message. */
    static void errorScreenBehindLicence(String companyId, String securityKey, String deviceId, String message) throws Exception {
        // The configuration is saved before the activity is created, because the start reads it
        // from the preferences.
        TestSupport.saveConfiguration(companyId, securityKey, deviceId, "LARGE");
        ActivityController<MainActivity> controller = startRefused();
        MainActivity activity = controller.get();
        // validationOk is what a passed licence check calls. Calling it directly skips the refusal
        // and runs the startup chain against the server.
        activity.validationOk();
        TestSupport.waitFor(() -> screen(activity) instanceof FragmentNoStatuses && errorMessage(activity).equals(message));
        end(controller);
    }

    @Test
    public void licenceRefusalAfterThePermissionsShowsTheErrorScreenAndStartsNothing() throws Exception {
        TestSupport.saveConfiguration("101", "alpha-key-101", "DEV-A1", "LARGE");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The permission request the activity made during setup. It is answered below as granted
        // for every permission.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The shadow application grants the permissions too, so checks of granted permissions
        // agree with the result passed in.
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

    /** Answers the permission dialog as the system does, every permission with this result. */
    private static void answer(MainActivity activity, ShadowActivity.IntentForResult asked, int result) {
        // The system's permission request intent carries the permission names. The reply carries
        // those names and a results array of the same length, all set to one value.
        String[] names = asked.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        Arrays.fill(results, result);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    @Test
    public void deniedPermissionsAreNotAskedAgainAndTheStartGoesOn() throws Exception {
        TestSupport.saveConfiguration("101", "alpha-key-101", "DEV-A1", "LARGE");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Every permission is denied; the start must still reach the error screen.
        answer(activity, shadowOf(activity).getNextStartedActivityForResult(), PackageManager.PERMISSION_DENIED);

        TestSupport.waitFor(() -> screen(activity) instanceof FragmentNoStatuses);
        // Null means the activity started no second permission dialog after the denial.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        end(controller);
    }

    @Test
    public void screenRecreatedDuringThePermissionDialogAsksTheLicenceOnce() throws Exception {
        TestSupport.saveConfiguration("101", "alpha-key-101", "DEV-A1", "LARGE");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity.IntentForResult asked = shadowOf(controller.get()).getNextStartedActivityForResult();
        // The recreated activity replaces the one that asked, while the permission dialog's intent
        // stays the same.
        controller.recreate();  // e.g. the device turned while the dialog is open
        TestSupport.grantPermissions();
        // The answer goes to the new activity, even though the old one made the request.
        answer(controller.get(), asked, PackageManager.PERMISSION_GRANTED);

        TestSupport.waitFor(() -> screen(controller.get()) instanceof FragmentNoStatuses);
        // Counts log lines under the tag TESTER that end with /activateDevice. Exactly one means
        // the licence was asked once across both activity instances.
        assertEquals(1, ShadowLog.getLogsForTag("TESTER").stream().filter(l -> l.msg.endsWith("/activateDevice")).count());
        end(controller);
    }

    @Test
    public void largeEntryScreenShowsTheServerStatusesInTheirPlacesAndItsLocations() throws Exception {
        ActivityController<MainActivity> controller = startBehindLicence("101", "alpha-key-101", "DEV-A1", "LARGE");
        MainActivity activity = controller.get();
        assertTrue(screen(activity) instanceof FragmentUserEntry);

        // Place 1 is checked against index 0 and place 7 against index 6; each view id is looked
        // up by its name, tv_status_N.
        for (int place = 1; place <= 7; place++) {
            int id = activity.getResources().getIdentifier("tv_status_" + place, "id", activity.getPackageName());
            assertEquals("place " + place, LARGE_LABELS[place - 1], text(activity, id));
        }
        Spinner locations = activity.findViewById(R.id.spi_location);
        assertTrue(locations.isShown());
        // Two locations from the server must reach the spinner's adapter.
        assertEquals(2, locations.getAdapter().getCount());
        end(controller);
    }

    @Test
    public void smallEntryScreenShowsTheServerFoodStatus() throws Exception {
        // checkType is stored as COMBINED before the start, and the small entry screen is then
        // expected to show both the status row and the food row.
        PreferencesUtil.putStringPreference(RuntimeEnvironment.getApplication(), "checkType", "COMBINED");
        ActivityController<MainActivity> controller = startBehindLicence("202", "beta-key-202", "DEV-B1", "SMALL");
        MainActivity activity = controller.get();
        assertTrue(screen(activity) instanceof FragmentUserEntrySmall);

        assertTrue(activity.findViewById(R.id.ll_status).isShown());
        assertTrue(activity.findViewById(R.id.ll_food).isShown());
        assertEquals("Meal", text(activity, R.id.tv_food));
        end(controller);
    }

    @Test
    public void wrongCompanySecurityOrDeviceKeyShowsItsMessage() throws Exception {
        // Each row holds the company id, security key and device id, with exactly one of them
        // wrong, plus the name of the string resource with the expected message.
        String[][] cases = {
                {"999", "alpha-key-101", "DEV-A1", "wrong_company_key"},
                {"101", "not-the-key", "DEV-A1", "wrong_security_key"},
                {"101", "alpha-key-101", "DEV-B1", "wrong_device_key"}};
        Application app = RuntimeEnvironment.getApplication();
        for (String[] c : cases) {
            // The message's resource id is looked up by name, so each row can name its string
            // resource as plain text.
            errorScreenBehindLicence(c[0], c[1], c[2], string(app.getResources().getIdentifier(c[3], "string", app.getPackageName())));
        }
    }

    @Test
    public void serverDownShowsContactUsOrTheOfflineEntryScreenFromStoredStatuses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // freePort has already closed its socket, so connections to this port are refused.
        int closed = TestSupport.freePort();
        TestSupport.saveConfiguration("101", "alpha-key-101", "DEV-A1", "LARGE");

        // nothing stored yet: the "contact us" error screen
        PreferencesUtil.putStringPreference(app, "serverUrl", "127.0.0.1:" + closed);
        ActivityController<MainActivity> controller = startDown();
        MainActivity first = controller.get();
        TestSupport.waitFor(() -> screen(first) instanceof FragmentNoStatuses
                && errorMessage(first).equals(string(R.string.user_entry_no_status_contact_us, "101", "DEV-A1")));
        end(controller);

        // a start with the server up stores its statuses, places, config and locations
        controller = startBehindLicence("101", "alpha-key-101", "DEV-A1", "LARGE");
        assertTrue(screen(controller.get()) instanceof FragmentUserEntry);
        end(controller);

        // the server down again: the entry screen from what is stored
        PreferencesUtil.putStringPreference(app, "serverUrl", "127.0.0.1:" + closed);
        controller = startDown();
        MainActivity offline = controller.get();
        // Waiting for the fragment to be resumed ensures its views are laid out before the labels
        // are read.
        TestSupport.waitFor(() -> screen(offline) instanceof FragmentUserEntry && screen(offline).isResumed());
        for (int place = 1; place <= 7; place++) {
            int id = offline.getResources().getIdentifier("tv_status_" + place, "id", offline.getPackageName());
            assertEquals("place " + place, LARGE_LABELS[place - 1], text(offline, id));
        }
        // Both locations must come back from storage, not from the server.
        assertEquals(2, ((Spinner) offline.findViewById(R.id.spi_location)).getAdapter().getCount());
        end(controller);
    }

    @Test
    public void anotherStartClosesTheSocketStillTryingTheDownServer() throws Exception {
        TestSupport.saveConfiguration("101", "alpha-key-101", "DEV-A1", "LARGE");
        PreferencesUtil.putStringPreference(RuntimeEnvironment.getApplication(), "serverUrl", "127.0.0.1:" + TestSupport.freePort());
        ActivityController<MainActivity> controller = startDown();
        MainActivity activity = controller.get();
        TestSupport.waitFor(() -> screen(activity) instanceof FragmentNoStatuses);
        // The socket from the first chain, still trying the closed port.
        Socket old = MainActivity.socket;
        // Removing the error screen and calling validationOk starts the chain a second time, as
        // the error screen's home button does.
        activity.getSupportFragmentManager().beginTransaction().remove(screen(activity)).commitNow();
        activity.validationOk();
        // The second chain must replace the static socket and leave the old one inactive, so the
        // two never try the port at the same time.
        TestSupport.waitFor(() -> MainActivity.socket != old && !old.isActive());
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
