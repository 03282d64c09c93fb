/*
 * Tests the app's session with the test server under Robolectric: a token refresh after the server
 * expires a device's tokens, the error screen for a device without a token, the reconnect of a
 * dropped socket by ReactivateSocketService or by the server popup, and Volley requests made
 * without a queue. Each session scenario begins with startEntry, which waits for the connected
 * server icon and then empties the queue of service requests. After that, only the services a test
 * names through runWhenStarted ever run. The server's /control routes cause the failures, and
 * end(controller) closes each test so that late service requests don't reach the next one.
 */
package com.briretix.hr.worktimemobilelan;

import android.app.Application;

import androidx.fragment.app.Fragment;

import com.android.volley.NetworkDispatcher;
import com.briretix.hr.worktimemobilelan.activity.MainActivity;
import com.briretix.hr.worktimemobilelan.interfaces.VolleyCallback;
import com.briretix.hr.worktimemobilelan.services.JwtTokenService;
import com.briretix.hr.worktimemobilelan.services.ReactivateSocketService;
import com.briretix.hr.worktimemobilelan.utils.DatabaseHelperUtil;
import com.briretix.hr.worktimemobilelan.utils.PreferencesUtil;
import com.briretix.hr.worktimemobilelan.utils.VolleyUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static com.briretix.hr.worktimemobilelan.StartupChainTest.errorScreenBehindLicence;
import static com.briretix.hr.worktimemobilelan.StartupChainTest.string;
import static com.briretix.hr.worktimemobilelan.TestSupport.dropServices;
import static com.briretix.hr.worktimemobilelan.TestSupport.end;
import static com.briretix.hr.worktimemobilelan.TestSupport.icon;
import static com.briretix.hr.worktimemobilelan.TestSupport.runWhenStarted;
import static com.briretix.hr.worktimemobilelan.TestSupport.screen;
import static com.briretix.hr.worktimemobilelan.TestSupport.startBehindLicence;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J26 and J27: the token refresh after a 401, and the socket's reconnect after the server drops it. */
@RunWith(RobolectricTestRunner.class)
public class ServerSessionTest {

    /**
     * Waiting for ic_server_on means the socket has connected. Dropping the queued service starts
     * only after that leaves the queue empty, so a later runWhenStarted sees only requests made
     * from this point on.
     */
    private static ActivityController<MainActivity> startEntry(String company, String key, String device, String size) throws Exception {
        ActivityController<MainActivity> controller = startBehindLicence(company, key, device, size);
        TestSupport.waitFor(() -> serverIcon(controller.get()) == R.drawable.ic_server_on);
        dropServices();
        return controller;
    }

    /**
     * Tests compare this resource id with R.drawable.ic_server_on or ic_server_off to read the
     * socket state from the screen.
     */
    private static int serverIcon(MainActivity activity) {
        return icon(activity, R.id.iv_server_status);
    }

    /** The HTTP status the server gives a call made with this token. */
    private static int statusWith(String token) throws Exception {
        // The request goes straight to the server with the given bearer token and leaves the app
        // out, so the result shows what the server itself accepts: 401 for the token from before
        // the expiry, 200 for the refreshed one.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + TestSupport.server()
                + "/api/mobile/getAttendanceStatuses").openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Authorization", "Bearer " + token);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write("{}".getBytes(StandardCharsets.UTF_8));
        }
        // Only the status code is read, so a 401 comes back as a number and doesn't throw the
        // exception that getInputStream would.
        return c.getResponseCode();
    }

    /**
     * The server closes this device's socket from its side, which the app must see as a
     * disconnect.
     */
    private static void drop(String device) throws Exception {
        TestSupport.call("POST", "/control/disconnect", new JSONObject().put("deviceId", device));
    }

    @Test
    public void expiredTokenIsReplacedByTheTokenService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> controller = startEntry("202", "beta-key-202", "DEV-B1", "SMALL");
        MainActivity activity = controller.get();
        String old = PreferencesUtil.getStringPreference(app, "jwtToken");
        // After this control call the server refuses the device's stored token, so the next
        // authorised call from the app gets a 401.
        TestSupport.call("POST", "/control/expireTokens", new JSONObject().put("deviceId", "DEV-B1"));

        // a check-in meets the 401
        activity.nfcLogic("4027431614");
        // The check-in's 401 makes the app ask for JwtTokenService. It runs only here, because
        // startEntry dropped every earlier request.
        ServiceController<JwtTokenService> service = runWhenStarted(JwtTokenService.class, 10000);
        // Polls until the stored preference differs from the token saved before the expiry, which
        // means the service has written a new one.
        TestSupport.waitFor(() -> !PreferencesUtil.getStringPreference(app, "jwtToken").equals(old));
        String fresh = PreferencesUtil.getStringPreference(app, "jwtToken");
        // The old token must still be refused while the new one is accepted, which proves a new
        // token was stored and the old one wasn't just sent again.
        assertEquals(401, statusWith(old));
        assertEquals(200, statusWith(fresh));
        assertTrue(MainActivity.hasToken);
        // The service stops itself once the token is stored; waiting for that keeps it from still
        // running when end() destroys the activity.
        TestSupport.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        end(controller);
    }

    @Test
    public void deviceWithoutTokenShowsTheNoJwtScreen() throws Exception {
        // Device DEV-A9 gets no token from the server, so the startup chain stops on the error
        // screen, and its message names that device.
        errorScreenBehindLicence("101", "alpha-key-101", "DEV-A9", string(R.string.user_entry_no_jwt_contact_us, "DEV-A9"));
    }

    @Test
    public void droppedSocketTurnsTheServerIconOffAndTheServiceReconnectsIt() throws Exception {
        ActivityController<MainActivity> controller = startEntry("101", "alpha-key-101", "DEV-A2", "LARGE");
        MainActivity activity = controller.get();
        // The entry screen from before the drop is kept so the test can require a different,
        // resumed fragment later, which shows the startup chain ran again.
        Fragment before = screen(activity);
        drop("DEV-A2");
        TestSupport.waitFor(() -> serverIcon(activity) == R.drawable.ic_server_off);

        // The disconnect makes the app ask for ReactivateSocketService. It runs only once started
        // here, within 10 s of that request.
        ServiceController<ReactivateSocketService> service = runWhenStarted(ReactivateSocketService.class, 10000);
        // connected again: the startup chain runs again and ends on a new entry screen
        TestSupport.waitFor(() -> serverIcon(activity) == R.drawable.ic_server_on && screen(activity) != before
                && screen(activity).isResumed(), 20000);
        // the service ends once it sees the socket connected
        TestSupport.waitFor(() -> shadowOf(service.get()).isStoppedBySelf(), 20000);
        end(controller);
    }

    @Test
    public void serverPopupReconnectsADroppedSocket() throws Exception {
        ActivityController<MainActivity> controller = startEntry("101", "alpha-key-101", "DEV-A2", "LARGE");
        MainActivity activity = controller.get();
        Fragment before = screen(activity);
        drop("DEV-A2");
        TestSupport.waitFor(() -> serverIcon(activity) == R.drawable.ic_server_off);

        // A click on the server icon opens the popup. Its reconnect button must be visible before
        // it is clicked, or the click would prove nothing.
        activity.findViewById(R.id.iv_server_status).performClick();
        assertTrue(activity.findViewById(R.id.iv_reconnect).isShown());
        activity.findViewById(R.id.iv_reconnect).performClick();
        // Reconnecting through the popup must also rerun the startup chain, seen as the on icon
        // and a new, resumed entry screen.
        TestSupport.waitFor(() -> serverIcon(activity) == R.drawable.ic_server_on && screen(activity) != before
                && screen(activity).isResumed());
        end(controller);
    }

    /**
     * Counts the live Volley NetworkDispatcher threads. Each RequestQueue that starts adds its own
     * dispatchers, so a higher count would mean a new queue was created.
     */
    private static long dispatchers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void requestsWithoutAQueueGoThroughTheAppsQueue() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The database helper is set on the application before VolleyUtil is called here without
        // any activity.
        DatabaseHelperUtil.setDataBaseHelper(app);
        // The count before the requests is the baseline; any queue started by the three calls
        // below would raise it.
        long before = dispatchers();
        List<JSONObject> answers = new ArrayList<>();
        VolleyCallback callback = new VolleyCallback() {
            public void VolleyPostResponse(JSONObject response) {
                answers.add(response);
            }

            public void VolleyOnErrorResponse(Exception error) {
                answers.add(new JSONObject());
            }
        };
        // Three requests with a null queue argument: if each one built its own queue, the
        // dispatcher count would grow by three queues' worth.
        for (int i = 0; i < 3; i++) {
            VolleyUtil.volleyPostRequest(callback, new JSONObject().put("mobileUID", "DEV-A1"), app,
                    "http://127.0.0.1:" + TestSupport.server() + "/api/mobile/getMobileToken", null, 5000);
        }
        // The error callback adds an empty object, so failed calls still count toward three and
        // the wait ends; the assertion on the third answer then catches the failure.
        TestSupport.waitFor(() -> answers.size() == 3);
        assertTrue(answers.get(2).getJSONObject("result").has("jwtToken"));
        // No more dispatchers than before means the requests went through a queue that already
        // existed rather than one made per call.
        assertTrue(dispatchers() <= before);
    }
}
