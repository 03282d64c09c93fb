/*
 * Shared support for the tests and the launcher. It starts the stubs/server Node process once per
 * JVM and calls its routes. It waits by idling the main looper while network threads run, and it
 * controls which requested services run. It also performs the start behind the licence and ends
 * each test. All HTTP helpers use the static serverPort, so server() must have run before call().
 * Service requests collect in the shadow application's queue: runStartedServices, awaitStart and
 * dropServices each drain it in their own way. end() orders its drains so that a late
 * ReactivateSocketService request can't reach the next test.
 */
package com.briretix.hr.worktimemobilelan;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.briretix.hr.worktimemobilelan.activity.MainActivity;
import com.briretix.hr.worktimemobilelan.fragment.BaseFragmentUserEntry;
import com.briretix.hr.worktimemobilelan.fragment.FragmentNoStatuses;
import com.briretix.hr.worktimemobilelan.services.ReactivateSocketService;
import com.briretix.hr.worktimemobilelan.utils.PreferencesUtil;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test and launcher support: the stand-in server of stubs/server (one per JVM), waiting while the
 * main looper runs, the services the app asks the host to start, the start behind the licence and
 * the end of a test, and what a screen shows.
 */
public class TestSupport {

    /**
     * These are granted on the shadow application so the app's permission checks pass without a
     * dialog.
     */
    public static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_BOOT_COMPLETED,
            Manifest.permission.WAKE_LOCK, Manifest.permission.REORDER_TASKS,
            Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN};

    /**
     * A value of 0 means no server is known yet; -DserverPort names one that is already running,
     * and server() then starts nothing.
     */
    private static int serverPort = Integer.getInteger("serverPort", 0);
    private static int smtpPort = Integer.getInteger("smtpPort", 2525);

    public static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
    }

    /** Starts stubs/server once per JVM (unless -DserverPort names a running one) and returns its port. */
    public static synchronized int server() throws Exception {
        // Only the first call starts the process; synchronized keeps two threads from starting two
        // servers.
        if (serverPort == 0) {
            int port = freePort();
            smtpPort = freePort();
            Process process = new ProcessBuilder("node", "stubs/server/server.js", String.valueOf(port),
                    String.valueOf(Integer.getInteger("covidPort", 443)),
                    String.valueOf(smtpPort))
                    .redirectErrorStream(true)
                    .redirectOutput(new File("target/stand-in-server.log"))
                    .start();
            // The shutdown hook kills the Node process when the JVM exits, so no server outlives
            // the test run.
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            long end = System.currentTimeMillis() + 15000;
            // Polls /control/state every 100 ms for up to 15 s. serverPort is set before each try
            // because call() reads it, and reset to 0 on failure so a failed start leaves no port
            // set.
            while (true) {
                try {
                    serverPort = port;
                    call("GET", "/control/state", null);
                    break;
                } catch (Exception e) {
                    serverPort = 0;
                    // Stops waiting once the deadline passes or the process has died, and keeps
                    // the last error as the cause.
                    if (System.currentTimeMillis() > end || !process.isAlive()) {
                        throw new IllegalStateException("stand-in server did not start", e);
                    }
                    Thread.sleep(100);
                }
            }
        }
        return serverPort;
    }

    /** The port of the stand-in's SMTP host (2525, or -DsmtpPort, when -DserverPort names a running server). */
    public static synchronized int smtpPort() throws Exception {
        // Calls server() first, so the port returned is the one handed to the Node process.
        server();
        return smtpPort;
    }

    /** A port where nothing listens. */
    public static int freePort() throws Exception {
        // Binding port 0 lets the system choose a free port; the socket closes on return, leaving
        // the port unused.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Calls the stand-in server (its control routes) and returns the JSON answer. */
    public static JSONObject call(String method, String path, JSONObject body) throws Exception {
        // The server isn't started here; serverPort is used as it is, so server() must have run
        // first.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + serverPort + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = c.getResponseCode();
        // For a status of 400 or more the body comes from the error stream. Either way it must be
        // a JSON object, or the constructor throws.
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The preferences a user's save on the configuration screen leaves, pointing at the stand-in. */
    public static void saveConfiguration(String companyId, String securityKey, String deviceId, String deviceSize) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferencesUtil.putStringPreference(app, "serverProtocol", "http");
        // server() starts the server if needed, so the app is always pointed at a port that
        // answers.
        PreferencesUtil.putStringPreference(app, "serverUrl", "127.0.0.1:" + server());
        PreferencesUtil.putStringPreference(app, "companyId", companyId);
        PreferencesUtil.putStringPreference(app, "securityKey", securityKey);
        PreferencesUtil.putStringPreference(app, "deviceId", deviceId);
        PreferencesUtil.putStringPreference(app, "deviceSize", deviceSize);
    }

    /** Runs the main looper until the condition holds, while network threads work. */
    public static void waitFor(BooleanSupplier condition, long timeoutMillis) {
        // Each pass idles the main looper, checks the condition, checks the deadline, then sleeps
        // 20 ms. The condition is tested at least once even with a timeout of 0, and threads that
        // post during the sleep have their callbacks run on the next pass.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + timeoutMillis + " ms");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void waitFor(BooleanSupplier condition) {
        // The default wait is 10 s.
        waitFor(condition, 10000);
    }

    /** Runs, as the Android host would, each service the app has asked to start since the last call. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The class is loaded by the name in the intent's component. Each request builds a new
            // service instance, then runs create and startCommand with flags 0 and startId 1.
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        }
    }

    /** Drops the services the app asked to start: the host runs only those a test names. */
    public static void dropServices() {
        // Each call removes one request, until the queue is empty.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            // dropped
        }
    }

    /** Waits until the app asks to start a service of this class, dropping the other requests. */
    public static Intent awaitStart(Class<? extends Service> cls, long timeoutMillis) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        List<Intent> asked = new ArrayList<>();
        waitFor(() -> {
            // Stops draining at the first match, so later requests stay queued; non-matching
            // requests drained before it are lost.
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
    public static <T extends Service> ServiceController<T> runWhenStarted(Class<T> cls, long timeoutMillis) {
        // Creates and starts the service from the intent the app made, with flags 0 and startId 1.
        return Robolectric.buildService(cls, awaitStart(cls, timeoutMillis)).create().startCommand(0, 1);
    }

    /** Creates MainActivity on the saved configuration and waits for the licence's refusal screen. */
    public static ActivityController<MainActivity> startRefused() {
        // Permissions are granted first, so the start skips the dialog and goes on to the licence
        // check.
        grantPermissions();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> screen(controller.get()) instanceof FragmentNoStatuses);
        return controller;
    }

    /**
     * Starts behind the licence: the configuration a user saved, the licence's refusal, then what a
     * passed check calls (validationOk), up to the resumed entry screen.
     */
    public static ActivityController<MainActivity> startBehindLicence(String companyId, String securityKey, String deviceId, String deviceSize) throws Exception {
        return startBehindLicence(companyId, securityKey, deviceId, deviceSize, 10000);
    }

    public static ActivityController<MainActivity> startBehindLicence(String companyId, String securityKey, String deviceId, String deviceSize,
                                                                      long timeoutMillis) throws Exception {
        saveConfiguration(companyId, securityKey, deviceId, deviceSize);
        ActivityController<MainActivity> controller = startRefused();
        MainActivity activity = controller.get();
        activity.validationOk();
        // BaseFragmentUserEntry covers both the large and the small entry screens; the screen must
        // also be resumed before its views are read.
        waitFor(() -> screen(activity) instanceof BaseFragmentUserEntry && screen(activity).isResumed(), timeoutMillis);
        return controller;
    }

    /**
     * Ends a test: destroys the activity, which disconnects its socket. The socket's disconnect
     * listener asks for ReactivateSocketService a second later: waiting for it keeps it out of the
     * next test. The requests made before are dropped first (startSocket asks for the service too,
     * and the wait must not take that request for the late one), the others after.
     */
    public static void end(ActivityController<MainActivity> controller) {
        // Read before destroy, because destroying the activity disconnects the socket.
        boolean connected = MainActivity.socket != null && MainActivity.socket.connected();
        dropServices();
        controller.pause().stop().destroy();
        if (connected) {
            // Only a connected socket's disconnect leads to the late request, so without one there
            // would be nothing to wait for and the wait would time out.
            awaitStart(ReactivateSocketService.class, 5000);
        }
        dropServices();
    }

    /** The fragment MainActivity shows in main_fragment_container. */
    public static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    /** The message of the error screen (FragmentNoStatuses). */
    public static String errorMessage(MainActivity activity) {
        return text(activity, R.id.tv_unsuccess_config);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idles the main looper after the click so the work the click handler posts runs before
        // the caller checks the screen.
        ShadowLooper.idleMainLooper();
    }

    /** The drawable resource the image view with this id below root shows. */
    public static int icon(View root, int id) {
        // Reads the resource id the shadow drawable was created from; the image must have been set
        // from a resource.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    public static int icon(Activity activity, int id) {
        return icon(activity.getWindow().getDecorView(), id);
    }

    /** The visible text of a screen, one view per line. */
    public static String screenText(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // A view that isn't shown is skipped together with its whole subtree.
        if (!view.isShown()) {
            return;
        }
        // Non-empty text is written as it is; otherwise a hint is written in brackets, so an empty
        // field with the hint "Name" gives "[Name]".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof TextView && ((TextView) view).getHint() != null) {
            text.append('[').append(((TextView) view).getHint()).append("]\n");
        }
        // Children are visited in order, so the lines follow the layout from top to bottom of the
        // view tree.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
