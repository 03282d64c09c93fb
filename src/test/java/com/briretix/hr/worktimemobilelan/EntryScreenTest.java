/*
 * Drives MainActivity under Robolectric up to the entry screen and checks its header: the date and
 * time labels, the synchronisation, Wi-Fi, server and Bluetooth icons with the popups they open,
 * the help and card-number popups, the status legend and the analytics file. Each test calls open
 * first, which stores the controller and the activity in the fields, and the @After hook hands
 * that controller to TestSupport.end. The helpers start, view, text and scanCard are static so
 * that other test classes can reuse them. The tests change state from outside the screen, through
 * broadcasts, database rows, shadowed system services or the test server's control calls, and then
 * wait for the icon or text to follow.
 */
package com.briretix.hr.worktimemobilelan;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.briretix.hr.worktimemobilelan.activity.MainActivity;
import com.briretix.hr.worktimemobilelan.database.crud.AttendanceRecordCRUD;
import com.briretix.hr.worktimemobilelan.database.model.AttendanceRecord;
import com.briretix.hr.worktimemobilelan.fragment.FragmentUserEntry;
import com.briretix.hr.worktimemobilelan.services.DateAndTimeService;
import com.briretix.hr.worktimemobilelan.utils.PreferencesUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import static com.briretix.hr.worktimemobilelan.TestSupport.click;
import static com.briretix.hr.worktimemobilelan.TestSupport.icon;
import static com.briretix.hr.worktimemobilelan.TestSupport.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The entry screen's header: clock, status icons and their popups, help, card number, legend, analytics. */
@RunWith(RobolectricTestRunner.class)
public class EntryScreenTest {

    /**
     * Set by open for each test and handed to TestSupport.end after it, so every test must call
     * open before it touches the activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity a;

    /**
     * The configuration a user saved (LARGE: company 101, DEV-A1; SMALL: company 202, DEV-B1), the
     * licence refusal, then what a passed check calls, up to the entry screen.
     */
    static ActivityController<MainActivity> start(String size) throws Exception {
        // Any size other than LARGE, not just SMALL, gets the second company's values: 202,
        // beta-key-202 and DEV-B1. The size string itself is passed on unchanged.
        boolean large = size.equals("LARGE");
        return TestSupport.startBehindLicence(large ? "101" : "202", large ? "alpha-key-101" : "beta-key-202", large ? "DEV-A1" : "DEV-B1", size);
    }

    /**
     * Looks the child up inside the popup's own view, so ids that repeat in several popups, such
     * as tv_close or tv_title, resolve to that popup's copy and not to the first match in the
     * whole activity.
     */
    static View view(MainActivity a, int popupId, int id) {
        return a.findViewById(popupId).findViewById(id);
    }

    static String text(MainActivity a, int popupId, int id) {
        return ((TextView) view(a, popupId, id)).getText().toString();
    }

    /** A card as the Q5 reader broadcasts it. */
    static void scanCard(String number) throws Exception {
        // Sent as an application-wide broadcast, not a local one, with the card number wrapped in
        // a JSON string under nfcScannerCardNumber inside the nfcScannerCardData extra.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.briretix.com.perform.nfcscan")
                .putExtra("nfcScannerCardData", new JSONObject().put("nfcScannerCardNumber", number).toString()));
        TestSupport.waitFor(() -> true);
    }

    private void addUnsentCheck() {
        // Only the user and the check time are set, so uploadTime keeps its default. The sync icon
        // turning to ic_sync_problem and the analytics total counting this row both rely on it
        // being unsent.
        AttendanceRecord record = new AttendanceRecord();
        record.source_user = 11;
        record.CheckTime = "2024-01-02T08:00:00+01:00";
        AttendanceRecordCRUD.add(a, record);
    }

    private void open(String size) throws Exception {
        controller = start(size);
        a = controller.get();
    }

    @After
    public void end() {
        TestSupport.end(controller);
    }

    @Test
    public void clockFollowsTheDateAndTimeService() throws Exception {
        open("LARGE");
        // The test starts the service itself and destroys it in the finally block, so a failing
        // wait does not leave it running into the next test.
        ServiceController<DateAndTimeService> service = TestSupport.runWhenStarted(DateAndTimeService.class, 10000);
        try {
            // Built from the current date with the dd.MM.yyyy pattern the label is expected to
            // use. The time label only has to match two digits, a colon and two digits, because
            // its minute can change during the wait.
            String today = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
            TestSupport.waitFor(() -> today.equals(TestSupport.text(a, R.id.tv_date))
                    && TestSupport.text(a, R.id.tv_time).matches("\\d\\d:\\d\\d"));
        } finally {
            service.destroy();
        }
    }

    @Test
    public void clockReachesTheShownEntryScreenOnly() throws Exception {
        open("LARGE");
        controller.pause().resume();
        // The label is captured while the entry screen is shown, so that after the switch to the
        // configuration screen the same view object can be checked for not having been updated.
        TextView date = a.findViewById(R.id.tv_date);
        now("01.01.2030");
        assertEquals("01.01.2030", date.getText().toString());
        a.goToConfigurationFragment();
        TestSupport.waitFor(() -> !(screen(a) instanceof FragmentUserEntry));
        // Sent only after the entry screen has gone. The old label still showing the first date
        // proves the receiver no longer updates it.
        now("02.01.2030");
        assertEquals("01.01.2030", date.getText().toString());
    }

    private void now(String date) {
        // A local broadcast with action NOW and the date text under the date extra. The tests pick
        // far-off dates so that the real clock cannot produce the same text.
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("NOW").putExtra("date", date));
        TestSupport.waitFor(() -> true);
    }

    @Test
    public void statusIconsShowTheStateAndOpenTheirPopups() throws Exception {
        open("LARGE");

        // synchronisation: nothing pending, then a check kept for upload
        assertEquals(R.drawable.ic_sync, icon(a, R.id.iv_synchronization_status));
        // With no rows stored, the title says everything is synchronized. Each popup is closed
        // through its own tv_close before the next click, so every popup is read fresh.
        click(a, R.id.iv_synchronization_status);
        assertEquals("All data is synchronized.", text(a, R.id.popup_synchronization_status, R.id.tv_title));
        view(a, R.id.popup_synchronization_status, R.id.tv_close).performClick();
        // Storing one unsent row is enough to flip the icon. The popup then offers tv_synchronize.
        addUnsentCheck();
        TestSupport.waitFor(() -> icon(a, R.id.iv_synchronization_status) == R.drawable.ic_sync_problem);
        click(a, R.id.iv_synchronization_status);
        assertEquals("Some data is not synchronized yet.", text(a, R.id.popup_synchronization_status, R.id.tv_title));
        assertTrue(view(a, R.id.popup_synchronization_status, R.id.tv_synchronize).isShown());
        view(a, R.id.popup_synchronization_status, R.id.tv_close).performClick();

        // Wi-Fi: connected, lost, back (the connectivity broadcast)
        assertEquals(R.drawable.ic_wifi, icon(a, R.id.iv_wifi_status));
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be put back after the outage. Setting null makes
        // the shadowed manager report no active network, and the CONNECTIVITY_ACTION broadcast
        // makes the screen read that state again.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.waitFor(() -> icon(a, R.id.iv_wifi_status) == R.drawable.ic_wifi_off);
        click(a, R.id.iv_wifi_status);
        assertEquals("The device is not connected to the network.", text(a, R.id.popup_wifi_status, R.id.tv_title));
        assertTrue(view(a, R.id.popup_wifi_status, R.id.tv_warning).isShown());
        view(a, R.id.popup_wifi_status, R.id.tv_close).performClick();
        shadowOf(cm).setActiveNetworkInfo(network);
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.waitFor(() -> icon(a, R.id.iv_wifi_status) == R.drawable.ic_wifi);

        // server: up, dropped by the server, reconnected from the popup
        TestSupport.waitFor(() -> icon(a, R.id.iv_server_status) == R.drawable.ic_server_on);
        click(a, R.id.iv_server_status);
        assertEquals("The server is reachable.", text(a, R.id.popup_server_status, R.id.tv_message));
        assertFalse(view(a, R.id.popup_server_status, R.id.iv_reconnect).isShown());
        view(a, R.id.popup_server_status, R.id.tv_close).performClick();
        // The control call drops DEV-A1, the device id of the LARGE configuration. The icon then
        // turns to ic_server_off, and the popup shows iv_reconnect, which was hidden while the
        // server was reachable.
        TestSupport.call("POST", "/control/disconnect", new JSONObject().put("deviceId", "DEV-A1"));
        TestSupport.waitFor(() -> icon(a, R.id.iv_server_status) == R.drawable.ic_server_off);
        click(a, R.id.iv_server_status);
        assertEquals("The server is not reachable.", text(a, R.id.popup_server_status, R.id.tv_message));
        assertTrue(view(a, R.id.popup_server_status, R.id.iv_reconnect).isShown());
        // the reconnect runs the startup chain again, which puts up a new entry screen
        Fragment before = screen(a);
        view(a, R.id.popup_server_status, R.id.iv_reconnect).performClick();
        // The fragment's identity, not its class, proves that a new entry screen replaced the old
        // one. The new screen must also be resumed and show the server as reachable again.
        TestSupport.waitFor(() -> screen(a) != before && screen(a).isResumed()
                && icon(a, R.id.iv_server_status) == R.drawable.ic_server_on);
    }

    @Test
    public void bluetoothIconFollowsTheRelayConnection() throws Exception {
        // The enabled adapter and the saved relay address must both be in place before open,
        // because the screen connects while it starts. SMALL is the screen that shows iv_bluetooth
        // here.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        PreferencesUtil.putStringPreference(RuntimeEnvironment.getApplication(), "bluetoothDeviceAddress", "00:11:22:33:44:55");
        open("SMALL");
        assertTrue(a.findViewById(R.id.iv_bluetooth).isShown());
        TestSupport.waitFor(() -> icon(a, R.id.iv_bluetooth) == R.drawable.ic_bluetooth_on);
        // Stopping the activity's Bluetooth service is what drops the connection, and the icon
        // must follow to ic_bluetooth_off.
        a.mBTService.stop();
        TestSupport.waitFor(() -> icon(a, R.id.iv_bluetooth) == R.drawable.ic_bluetooth_off);
    }

    @Test
    public void helpAndCardNumberPopups() throws Exception {
        open("LARGE");
        click(a, R.id.iv_help);
        assertTrue(a.findViewById(R.id.popup_need_help).isShown());
        view(a, R.id.popup_need_help, R.id.tv_close).performClick();

        click(a, R.id.iv_card_number);
        assertTrue(a.findViewById(R.id.popup_nfc_card_number).isShown());
        // The number is scanned while the card-number popup is open. The popup must then show it
        // both as sent and in its hex field.
        scanCard("3735928559");
        assertEquals("3735928559", text(a, R.id.popup_nfc_card_number, R.id.tv_nfc_card_number));
        assertEquals("EFBEADDE", text(a, R.id.popup_nfc_card_number, R.id.tv_nfc_card_number_hex));
    }

    @Test
    public void statusLegendListsTheStoredStatuses() throws Exception {
        open("LARGE");
        click(a, R.id.rl_which_status_to_choose);
        assertTrue(a.findViewById(R.id.popup_which_status_to_choose).isShown());

        // Rows are listed in the order the adapter returns them, and icons[i] is the drawable for
        // status i, so the row at position i must carry status_i.
        String[][] rows = {{"Arrival", "Arrival at work"}, {"Departure", "Departure from work"}, {"Break", "Break"},
                {"Official leave", "Leaving on official business"}, {"Business trip in", "Arrival from business travel"},
                {"Business trip out", "Leaving on business travel"}};
        int[] icons = {R.drawable.status_0, R.drawable.status_1, R.drawable.status_2, R.drawable.status_3,
                R.drawable.status_4, R.drawable.status_5};
        RecyclerView list = a.findViewById(R.id.rclv_which_status_to_choose);
        RecyclerView.Adapter adapter = list.getAdapter();
        assertEquals(rows.length, adapter.getItemCount());
        for (int i = 0; i < rows.length; i++) {
            // Each row is created and bound directly through the adapter, so every position is
            // checked whether or not the list has laid that row out.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            View row = holder.itemView;
            // The row's title is also the message of the icon assertion, so a failure names the
            // status whose icon is wrong.
            assertEquals(rows[i][0], ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
            assertEquals(rows[i][1], ((TextView) row.findViewById(R.id.tv_description)).getText().toString());
            // the icon of the status's button
            assertEquals(rows[i][0], icons[i], icon(row, R.id.iv_icon));
        }
    }

    @Test
    public void logoClickWritesTheAnalyticsFile() throws Exception {
        open("LARGE");
        // Two unsent rows and no snapshot rows, so the file must report 2 attendance records and 0
        // snapshot records.
        addUnsentCheck();
        addUnsentCheck();
        click(a, R.id.iv_logo);
        // The logo click writes analytics.json under WorkTimeApp in external storage, and the test
        // reads it back as UTF-8 JSON.
        File file = new File(Environment.getExternalStorageDirectory(), "WorkTimeApp/analytics.json");
        JSONObject analytics = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertEquals(2, analytics.getInt("attendanceRecordsTotal"));
        assertEquals(0, analytics.getInt("snapshotRecordsTotal"));
    }
}
