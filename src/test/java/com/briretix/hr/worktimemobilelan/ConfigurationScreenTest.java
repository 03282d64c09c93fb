/*
 * Drives the configuration screen of MainActivity under Robolectric by setting field text and
 * clicking views. It reads back the toast each save shows, the stored preferences, view visibility
 * and the screen that follows. Most tests start the activity fresh on the configuration screen;
 * behindTheLicence instead starts a terminal that has passed the licence check against
 * TestSupport's server and opens the configuration from there. Clicks are followed by
 * TestSupport.waitFor so posted work runs before the next step, and tearDown ends whichever
 * controller the test left in the field. The OK path of the exit dialog ends the process, so it
 * runs in a JVM of its own.
 */
package com.briretix.hr.worktimemobilelan;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.briretix.hr.worktimemobilelan.activity.MainActivity;
import com.briretix.hr.worktimemobilelan.activity.QRCodeScannerActivity;
import com.briretix.hr.worktimemobilelan.database.crud.AttendanceStatusCRUD;
import com.briretix.hr.worktimemobilelan.database.crud.CompanyConfigCRUD;
import com.briretix.hr.worktimemobilelan.database.crud.UserCRUD;
import com.briretix.hr.worktimemobilelan.database.model.CompanyConfig;
import com.briretix.hr.worktimemobilelan.fragment.FragmentConfiguration;
import com.briretix.hr.worktimemobilelan.fragment.FragmentNoStatuses;
import com.briretix.hr.worktimemobilelan.utils.DialogUtil;
import com.briretix.hr.worktimemobilelan.utils.PreferencesUtil;
import com.budiyev.android.codescanner.CodeScanner;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.polyak.iconswitch.IconSwitch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static com.briretix.hr.worktimemobilelan.TestSupport.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The configuration screen (jobs J3 to J8). */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationScreenTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void tearDown() {
        // A test that fails before start leaves controller null, and there is then nothing to end.
        if (controller != null) {
            TestSupport.end(controller);
        }
    }

    // J3: each message of the validation on its own bad input, then a good own-server entry is
    // saved and the licence check runs (the stand-in refuses: error screen).
    @Test
    public void saveValidatesEachFieldThenStoresTheEntryAndChecksTheLicence() throws Exception {
        // The port of TestSupport's local server, entered later as the own-server port.
        int port = TestSupport.server();
        start();
        // An empty form is refused first on the device ID.
        assertEquals("Enter the device ID.", save());
        type(R.id.et_company_id, "101");
        assertEquals("Enter the security key.", save());
        // Company ID and key are asked for as a pair: with either one filled the other is
        // required, even while the device ID is still empty.
        type(R.id.et_company_id, "");
        type(R.id.et_security_key, "alpha-key-101");
        assertEquals("Enter the company ID.", save());
        type(R.id.et_company_id, "101");
        // The leading space and trailing newline are trimmed on save, as the stored "DEV-A1"
        // shows.
        type(R.id.et_device_id, " DEV-A1\n");
        // Switching to own server makes protocol, address and port required.
        click(R.id.swc_choose_package);
        assertEquals("Choose the protocol.", save());
        type(R.id.actv_server_protocol, "http");
        assertEquals("Enter the server address.", save());
        // An address containing a space fails the format check.
        type(R.id.et_server_ip, "stand in");
        assertEquals("The server address is not valid.", save());
        type(R.id.et_server_ip, "127.0.0.1");
        assertEquals("Enter the server port.", save());
        // 65536 is one past the largest TCP port number, so it is refused.
        type(R.id.et_server_port, "65536");
        assertEquals("The server port is not valid.", save());
        type(R.id.et_server_port, String.valueOf(port));

        // With every field valid the save toast appears, and the entries are stored before the
        // licence check runs.
        assertEquals("Saving the configuration…", save());
        assertEquals("RIGHT", pref("choosePackage"));
        assertEquals("http", pref("serverProtocol"));
        // Address and port are stored together as one host:port string.
        assertEquals("127.0.0.1:" + port, pref("serverUrl"));
        assertEquals("101", pref("companyId"));
        assertEquals("alpha-key-101", pref("securityKey"));
        assertEquals("DEV-A1", pref("deviceId"));
        // TestSupport's server refuses the activation, so the screen ends on the error screen with
        // this message.
        waitForErrorScreen("The device could not be activated.");
    }

    // J3: the cloud / own server switch: own server shows empty server fields, cloud the fixed
    // host, and a cloud save stores the fixed host whatever was typed.
    @Test
    public void packageSwitchShowsOwnServerFieldsAndCloudSavesTheFixedHost() {
        start();
        assertEquals(View.GONE, view(R.id.ll_server_data).getVisibility());
        // A fresh install is on cloud: the server fields are hidden but already hold the fixed
        // protocol, host and port.
        assertEquals("https app.timeclock.example 443", serverFields());

        click(R.id.swc_choose_package);
        assertEquals(View.VISIBLE, view(R.id.ll_server_data).getVisibility());
        // Own server clears all three fields, leaving only the two joining spaces of serverFields.
        assertEquals("  ", serverFields());

        type(R.id.et_server_ip, "10.0.0.5");
        // Switching back restores the fixed values and drops the typed address.
        click(R.id.swc_choose_package);
        assertEquals(View.GONE, view(R.id.ll_server_data).getVisibility());
        assertEquals("https app.timeclock.example 443", serverFields());

        // The address typed again here is ignored, because a cloud save stores the fixed host.
        type(R.id.et_server_ip, "10.0.0.5");
        type(R.id.et_device_id, "DEV-A1");
        // A device ID alone, without company ID and key, is enough for this save.
        assertEquals("Saving the configuration…", save());
        assertEquals("LEFT", pref("choosePackage"));
        assertEquals("https", pref("serverProtocol"));
        assertEquals("app.timeclock.example:443", pref("serverUrl"));
        // the fixed host is not this machine's: the licence check cannot reach it
        waitForErrorScreen("The server data is incorrect.");
    }

    // J3: the device size and access-control switches, what they show and what a save stores
    // (a device id without company id and key passes).
    @Test
    public void deviceSizeAndAccessControlSwitchesShowTheirSettingsAndAreSaved() throws Exception {
        start();
        // a fresh install is LARGE without access control: no relay
        assertEquals(View.VISIBLE, view(R.id.ll_large_device_config).getVisibility());
        assertEquals(View.GONE, view(R.id.ll_small_device_config).getVisibility());
        assertEquals(View.GONE, view(R.id.ll_bluetooth_container).getVisibility());

        // LARGE with access control offers the relay; without it, the relay is cleared
        click(R.id.swc_large_device_access_control);
        assertEquals(View.VISIBLE, view(R.id.ll_bluetooth_container).getVisibility());
        type(R.id.et_bluetooth_device_name, "Relay");
        type(R.id.et_bluetooth_device_address, "00:11:22:33:44:55");
        click(R.id.swc_large_device_access_control);
        assertEquals(View.GONE, view(R.id.ll_bluetooth_container).getVisibility());
        assertEquals("", text(R.id.et_bluetooth_device_name) + text(R.id.et_bluetooth_device_address));

        // SMALL always offers the relay; access control (LEFT) hides the status choice
        click(R.id.swc_device_size);
        assertEquals(View.GONE, view(R.id.ll_large_device_config).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.ll_small_device_config).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.ll_bluetooth_container).getVisibility());
        assertEquals(View.GONE, view(R.id.ll_small_device_status).getVisibility());
        // One click switches the small access control over, which shows the status choice.
        click(R.id.swc_small_device_access_control);
        assertEquals(View.VISIBLE, view(R.id.ll_small_device_status).getVisibility());
        // The status switch is flipped once; the save stores this as accessControlStatus 1.
        click(R.id.swc_small_device_status);
        type(R.id.et_bluetooth_device_name, "Relay");
        type(R.id.et_bluetooth_device_address, "00:11:22:33:44:55");

        // Own server on TestSupport's port lets the save pass validation and reach the licence
        // check.
        ownServer("DEV-A1");
        assertEquals("Saving the configuration…", save());
        // The expected values are those the save derives from the small-device switches as set
        // above.
        assertEquals("SMALL", pref("deviceSize"));
        assertEquals("NO", pref("accessControl"));
        assertEquals("COMBINED", pref("checkType"));
        assertEquals(1, PreferencesUtil.getIntPreference(app(), "accessControlStatus", -1));
        assertEquals("Relay", pref("bluetoothDeviceName"));
        assertEquals("00:11:22:33:44:55", pref("bluetoothDeviceAddress"));
        waitForErrorScreen("The device could not be activated.");
    }

    // J3: rl_exit is hidden until a configuration is saved; from a saved one it leaves the
    // screen through the licence check.
    @Test
    public void exitIsHiddenOnAFreshInstallAndLeavesThroughTheLicenceCheck() throws Exception {
        start();
        // INVISIBLE rather than GONE, so the exit control keeps its place in the layout.
        assertEquals(View.INVISIBLE, view(R.id.rl_exit).getVisibility());
        // Ends this first activity so a second one can start once a configuration is saved.
        controller.pause().stop().destroy();

        TestSupport.saveConfiguration("101", "alpha-key-101", "DEV-A1", "SMALL");
        // With a saved configuration the activity opens on the error screen, since the licence
        // check fails, and iv_config leads from there to the configuration.
        start(FragmentNoStatuses.class);
        click(R.id.iv_config);
        assertTrue(screen(activity) instanceof FragmentConfiguration);
        // The saved device ID is loaded into the form.
        assertEquals("DEV-A1", text(R.id.et_device_id));
        // Exit runs the licence check again, and it fails again.
        click(R.id.rl_exit);
        waitForErrorScreen("The device could not be activated.");
    }

    // J4: a scanned {"config":{...}} fills the fields when the screen resumes.
    @Test
    public void scannedConfigurationFillsTheFieldsWhenTheScreenResumes() {
        // Registers a camera so the scanner activity has one to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        start();
        click(R.id.rl_qr_code);
        // The intent the screen used to start the scanner; it is reused to build that activity and
        // to route its result back.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Pausing and stopping mirrors the screen going to the background while the scanner is in
        // front.
        controller.pause().stop();

        ActivityController<QRCodeScannerActivity> scanner = Robolectric.buildActivity(QRCodeScannerActivity.class, scan).setup();
        // The scanner's mCodeScanner field is read by reflection so a result can be fed in without
        // a camera frame.
        CodeScanner codeScanner = ReflectionHelpers.getField(scanner.get(), "mCodeScanner");
        assertTrue(codeScanner.decode(new Result("{\"config\":{\"protocol\":\"http\",\"ip\":\"192.168.1.20\","
                + "\"port\":\"8081\",\"mobileUID\":\"DEV-A2\",\"tenantId\":\"101\",\"tenantPass\":\"alpha-key-101\","
                + "\"cloud\":false}}", null, null, BarcodeFormat.QR_CODE)));
        // A successful decode finishes the scanner with its result.
        assertTrue(scanner.get().isFinishing());
        controller.restart();
        // The scanner's result code and intent are delivered to the configuration activity as the
        // answer to the request it started.
        shadowOf(activity).receiveResult(scan, shadowOf(scanner.get()).getResultCode(), shadowOf(scanner.get()).getResultIntent());
        scanner.pause().stop().destroy();
        controller.resume();
        // Lets the work queued by the resume run before the fields are read.
        TestSupport.waitFor(() -> true);

        // "cloud":false selects own server, the RIGHT side of the switch.
        assertEquals(IconSwitch.Checked.RIGHT, ((IconSwitch) view(R.id.swc_choose_package)).getChecked());
        assertEquals(View.VISIBLE, view(R.id.ll_server_data).getVisibility());
        assertEquals("http 192.168.1.20 8081", serverFields());
        assertEquals("101", text(R.id.et_company_id));
        assertEquals("alpha-key-101", text(R.id.et_security_key));
        assertEquals("DEV-A2", text(R.id.et_device_id));
    }

    // J5: btn_force_config fetches the configuration (shown with its counts) and the statuses.
    @Test
    public void forceConfigFetchesConfigurationAndStatuses() throws Exception {
        behindTheLicence();
        // One setting is changed and one status deleted, so the forced fetch must update one
        // setting and add one status back.
        CompanyConfig name = CompanyConfigCRUD.getByConfigName("companyName");
        name.configValue = "Old name";
        CompanyConfigCRUD.update(name);
        int statuses = AttendanceStatusCRUD.getAll().size();
        AttendanceStatusCRUD.delete((int) AttendanceStatusCRUD.getAll().get(0).status);

        click(R.id.btn_force_config);
        // The counts are stored, received, added and updated settings: 11 stored and 11 received,
        // none added, and the changed company name updated.
        TestSupport.waitFor(() -> text(R.id.tv_force_config).equals("Configuration: 11 stored, 11 received, 0 added, 1 updated")
                && AttendanceStatusCRUD.getAll().size() == statuses);
        // The fetched company name replaces the changed one in its field.
        assertEquals("Beta Foods Ltd", text(R.id.et_company_name));
    }

    // J6: btn_force_user asks for the users over the socket and shows the counts (the users the
    // connect fetched are stored first: UserSocket reads the ack's "data").
    @Test
    public void forceUserFetchesTheUsersOverTheSocket() throws Exception {
        behindTheLicence();
        // The connect made behind the licence stores users 21 and 22; deleting 21 leaves the
        // forced fetch exactly one user to add.
        TestSupport.waitFor(() -> UserCRUD.countAll() == 2);
        UserCRUD.delete(21);
        // views are the UI thread's: the label is written there, not on the socket's thread
        List<Thread> writers = new CopyOnWriteArrayList<>();
        ((TextView) view(R.id.tv_force_user)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                writers.add(Thread.currentThread());
            }
        });

        click(R.id.btn_force_user);
        TestSupport.waitFor(() -> text(R.id.tv_force_user).startsWith("Users: 2 stored, 2 received, 1 added,"));
        // The list holds exactly one thread, so the label changed once, on the main looper's
        // thread.
        assertEquals(Collections.singletonList(Looper.getMainLooper().getThread()), writers);
    }

    // J7: the relay search lists what discovery finds (once each, a nameless device too); a pick,
    // allowed once the discovery has finished, fills the name and address.
    @Test
    public void relaySearchListsFoundDevicesAndAPickFillsTheRelay() {
        start();
        // Access control on shows the relay container that holds the search.
        click(R.id.swc_large_device_access_control);
        click(R.id.rl_bluetooth_device_search);
        assertTrue(view(R.id.popup_bluetooth_device_list).isShown());
        // Opening the popup starts Bluetooth discovery on the default adapter.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        found(null, "CC:DD:EE:FF:00:11");
        found("Relay A", "00:11:22:33:44:55");
        found("Relay B", "66:77:88:99:AA:BB");
        // The repeated address is listed once, so four broadcasts give three rows.
        found("Relay A", "00:11:22:33:44:55");
        RecyclerView devices = (RecyclerView) view(R.id.rv_devices);
        assertEquals(3, devices.getAdapter().getItemCount());
        // The nameless device, found first, shows an empty name.
        assertEquals("", ((TextView) devices.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        // A pick while discovery still runs is ignored and the popup stays open.
        devices.getChildAt(1).performClick();
        TestSupport.waitFor(() -> true);
        assertTrue(view(R.id.popup_bluetooth_device_list).isShown());

        // Ending discovery hides the progress wheel, after which a pick is accepted.
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        TestSupport.waitFor(() -> view(R.id.progress_wheel).getVisibility() == View.GONE);
        // The third row is Relay B; picking it fills name and address and closes the popup.
        devices.getChildAt(2).performClick();
        TestSupport.waitFor(() -> !view(R.id.popup_bluetooth_device_list).isShown());
        assertEquals("Relay B", text(R.id.et_bluetooth_device_name));
        assertEquals("66:77:88:99:AA:BB", text(R.id.et_bluetooth_device_address));
    }

    // J8: btn_exit_app asks first; Cancel keeps the app.
    @Test
    public void exitAppAsksForConfirmationAndCancelKeepsTheApp() {
        start();
        click(R.id.btn_exit_app);
        // The dialog the click just opened.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Close the application?", shadowOf(dialog).getMessage().toString());
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // Cancel only dismisses the dialog; the activity keeps running on the configuration
        // screen.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.waitFor(() -> true);
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        assertTrue(screen(activity) instanceof FragmentConfiguration);
    }

    // J8: OK ends the process. Seen from outside: a JVM of its own runs OkEndsTheProcess, and its
    // shutdown hook names the code that called System.exit.
    @Test
    public void exitAppOkEndsTheProcess() throws Exception {
        // Starts java from this JVM's home with the same classpath and the flag the child test
        // checks; JUnitCore then runs only OkEndsTheProcess.
        Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "-Dexit.child=true",
                "-Drobolectric.usePreinstrumentedJars=false",
                "org.junit.runner.JUnitCore", OkEndsTheProcess.class.getName())
                .redirectErrorStream(true).start();
        // Reads the merged stdout and stderr until the child closes them, so the hook's line is
        // included.
        String output = new String(child.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // waitFor returns false if the child is still alive after five minutes.
        assertTrue(child.waitFor(5, TimeUnit.MINUTES));
        // The child's output serves as the assertion message, so a failure shows what it printed.
        assertTrue(output, output.contains("System.exit from DialogUtil"));
        // JUnitCore exits non-zero when its test fails, so 0 together with the hook's line means
        // System.exit(0) ended the child.
        assertEquals(output, 0, child.exitValue());
    }

    /** Run only by exitAppOkEndsTheProcess, in a JVM of its own (its name keeps it out of the test run). */
    @RunWith(RobolectricTestRunner.class)
    public static class OkEndsTheProcess {
        @Test
        public void ok() {
            // Fails unless started by exitAppOkEndsTheProcess, which sets exit.child.
            assertEquals("true", System.getProperty("exit.child"));
            // At shutdown the hook looks for a thread whose stack holds both java.lang.Shutdown
            // and a DialogUtil frame, i.e. the thread that called System.exit from DialogUtil.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                    if (Arrays.stream(stack).anyMatch(e -> e.getClassName().equals("java.lang.Shutdown"))
                            && Arrays.stream(stack).anyMatch(e -> e.getClassName().startsWith(DialogUtil.class.getName()))) {
                        System.out.println("System.exit from DialogUtil");
                    }
                }
            }));
            // A plain instance that JUnit does not manage, so tearDown never runs on it; the
            // process end is what stops it.
            ConfigurationScreenTest screen = new ConfigurationScreenTest();
            screen.start();
            screen.click(R.id.btn_exit_app);
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestSupport.waitFor(() -> true);
            // Reached only if the OK click did not end the process, and it makes the child exit
            // non-zero.
            throw new AssertionError("the process is still running");
        }
    }

    /** The configuration screen reached from a running terminal (DEV-B1, SMALL, users 21 and 22). */
    private void behindTheLicence() throws Exception {
        // Starts with company ID, key, device ID and size through TestSupport, then opens the
        // configuration from the running screen and waits until it shows.
        controller = TestSupport.startBehindLicence("202", "beta-key-202", "DEV-B1", "SMALL");
        activity = controller.get();
        activity.goToConfigurationFragment();
        TestSupport.waitFor(() -> screen(activity) instanceof FragmentConfiguration);
    }

    private void found(String name, String address) {
        // getRemoteDevice gives the device for the address; its shadow takes the name, null
        // included, before the ACTION_FOUND broadcast carries it.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        app().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        TestSupport.waitFor(() -> true);
    }

    private void ownServer(String deviceId) throws Exception {
        type(R.id.et_device_id, deviceId);
        click(R.id.swc_choose_package);
        type(R.id.actv_server_protocol, "http");
        type(R.id.et_server_ip, "127.0.0.1");
        type(R.id.et_server_port, String.valueOf(TestSupport.server()));
    }

    private String serverFields() {
        // Joined with single spaces, so three empty fields give "  ".
        return text(R.id.actv_server_protocol) + " " + text(R.id.et_server_ip) + " " + text(R.id.et_server_port);
    }

    private void waitForErrorScreen(String message) {
        TestSupport.waitFor(() -> screen(activity) instanceof FragmentNoStatuses
                && TestSupport.screenText(activity).contains(message));
    }

    private void start() {
        start(FragmentConfiguration.class);
    }

    private void start(Class<? extends Fragment> first) {
        // Permissions are granted before the activity is built and set up.
        TestSupport.grantPermissions();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Waits until the screen shown is of the expected fragment class.
        TestSupport.waitFor(() -> first.isInstance(screen(activity)));
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    private void click(int id) {
        view(id).performClick();
        // waitFor with an always-true condition is used to let the work the click posted run
        // before the test goes on.
        TestSupport.waitFor(() -> true);
    }

    /** Taps save and returns the toast it shows. */
    private String save() {
        // Reset first so a save that shows no toast does not return an older one.
        ShadowToast.reset();
        click(R.id.rl_save);
        return ShadowToast.getTextOfLatestToast();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static String pref(String name) {
        return PreferencesUtil.getStringPreference(app(), name);
    }
}
