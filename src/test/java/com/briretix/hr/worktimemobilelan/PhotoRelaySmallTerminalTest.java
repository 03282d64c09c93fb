/*
 * Exercises three features through CheckInTest's terminal: a photo stored with each check and sent
 * with its checksum, the Bluetooth door relay switched on and off around a check, and the SMALL
 * terminal's status, meal and access-control modes. Preferences are written before
 * CheckInTest.start so the activity reads them while it starts, and CheckInTest.end in the @After
 * hook tears the terminal down. The relay tests reach the socket through the Bluetooth service's
 * connected thread by reflection. They then read the bytes the app writes to that socket from the
 * shadow socket's output sink.
 */
package com.briretix.hr.worktimemobilelan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;

import com.briretix.hr.worktimemobilelan.activity.MainActivity;
import com.briretix.hr.worktimemobilelan.asynctasks.BluetoothRelayAsyncTask;
import com.briretix.hr.worktimemobilelan.database.crud.SnapshotRecordCRUD;
import com.briretix.hr.worktimemobilelan.database.model.AttendanceRecord;
import com.briretix.hr.worktimemobilelan.database.model.SnapshotRecord;
import com.briretix.hr.worktimemobilelan.fragment.FragmentUserEntrySmall;
import com.briretix.hr.worktimemobilelan.utils.Constants;
import com.briretix.hr.worktimemobilelan.utils.PhotoHandler;
import com.briretix.hr.worktimemobilelan.utils.PreferencesUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import static com.briretix.hr.worktimemobilelan.CheckInTest.onServer;
import static com.briretix.hr.worktimemobilelan.CheckInTest.records;
import static com.briretix.hr.worktimemobilelan.CheckInTest.result;
import static com.briretix.hr.worktimemobilelan.CheckInTest.shown;
import static com.briretix.hr.worktimemobilelan.CheckInTest.tapTag;
import static com.briretix.hr.worktimemobilelan.TestSupport.click;
import static com.briretix.hr.worktimemobilelan.TestSupport.icon;
import static com.briretix.hr.worktimemobilelan.TestSupport.screen;
import static com.briretix.hr.worktimemobilelan.TestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J16 photo with each check, J17 door relay, J18 the SMALL terminal. */
@RunWith(RobolectricTestRunner.class)
public class PhotoRelaySmallTerminalTest {

    /**
     * Card number of the tag that the SMALL terminal tests tap.
     */
    static final long PETRA = 4027431614L;

    @After
    public void stop() {
        CheckInTest.end();
    }

    @Test
    public void photoIsSavedSentWithItsChecksumAndDeleted() throws Exception {
        MainActivity activity = CheckInTest.start();
        click(activity, R.id.ll_status_1);
        tapTag(CheckInTest.ANA);
        assertTrue(result(activity));

        AttendanceRecord record = records().get(0);
        // The photo row is linked to the check by its Logid. Its file name is the check's snapshot
        // value plus .jpg, and it carries the company id of the 101 configuration.
        SnapshotRecord photo = SnapshotRecordCRUD.getByAttendanceId(record.Logid);
        assertEquals(record.snapshot + ".jpg", photo.snapshotName);
        assertEquals("101", photo.companyId);
        File file = new File(PhotoHandler.getDir(activity), photo.snapshotName);
        assertTrue(file.length() > 0);

        // sent after serverCallTimeout + 1000 ms
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        // After the main looper has been advanced, the upload counts as done once the row count
        // reaches zero and the file is gone.
        TestSupport.waitFor(() -> SnapshotRecordCRUD.count("") == 0);
        assertFalse(file.exists());
        // The server state lists every snapshot it took, and the loop keeps the entry whose record
        // names this photo. That entry must carry a passing checksum and the check's Logid as
        // attendanceId. The check stored on the server must carry the same snapshot value.
        JSONArray snapshots = TestSupport.call("GET", "/control/state", null).getJSONArray("snapshots");
        JSONObject sent = null;
        for (int i = 0; i < snapshots.length(); i++) {
            if (snapshots.getJSONObject(i).getJSONObject("record").getString("snapshotName").equals(photo.snapshotName)) {
                sent = snapshots.getJSONObject(i);
            }
        }
        assertTrue(sent.getBoolean("checksumOk"));
        assertEquals(record.Logid, sent.getJSONObject("record").getInt("attendanceId"));
        assertEquals(record.snapshot, onServer(record).getString("snapshot"));
    }

    @Test
    public void relayIsReconnectedAndSwitchedOnAndOffAfterACheck() throws Exception {
        // relay() starts the terminal itself, so this test reads the activity from
        // CheckInTest.controller instead of starting it again.
        InputStream relay = relay();
        MainActivity activity = CheckInTest.controller.get();
        click(activity, R.id.ll_status_1);
        tapTag(CheckInTest.ANA);
        assertTrue(result(activity));
        switchedOnAndOff(relay);
    }

    // the door is locked again also when the relay's hold is cut (the task cancelled while it waits)
    @Test
    public void relayIsSwitchedOffWhenItsHoldIsCut() throws Exception {
        InputStream relay = relay();
        // A static constant changed for this test. The long hold keeps the task waiting when
        // cancel(true) arrives.
        Constants.BLUETOOTH_DOOR_LOCK_SWITCH_OFF = 5000;
        BluetoothRelayAsyncTask task = new BluetoothRelayAsyncTask(screen(CheckInTest.controller.get()));
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Four written bytes mean the task is past its first write and into the hold, so the
        // cancel cuts the hold and the last four bytes must still follow.
        TestSupport.waitFor(() -> written(relay) >= 4);
        task.cancel(true);
        switchedOnAndOff(relay);
    }

    /** Starts LARGE with access control and the relay connected; returns what is written to it. */
    private static InputStream relay() throws Exception {
        // The adapter, access control, and the relay's name and address are all set before the
        // terminal starts. The wait on ic_bluetooth_on makes sure the connected thread exists
        // before reflection reads it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        PreferencesUtil.putStringPreference(RuntimeEnvironment.getApplication(), "accessControl", "YES");
        PreferencesUtil.putStringPreference(RuntimeEnvironment.getApplication(), "bluetoothDeviceName", "Door relay");
        PreferencesUtil.putStringPreference(RuntimeEnvironment.getApplication(), "bluetoothDeviceAddress", "00:11:22:AA:BB:CC");
        MainActivity activity = CheckInTest.start();
        assertTrue(shown(activity, R.id.iv_bluetooth));
        TestSupport.waitFor(() -> icon(activity, R.id.iv_bluetooth) == R.drawable.ic_bluetooth_on);

        // mConnectedThread and socket are private fields read by name. The socket's remote address
        // proves that the saved relay is the device that was connected.
        Object connection = ReflectionHelpers.getField(activity.mBTService, "mConnectedThread");
        BluetoothSocket socket = ReflectionHelpers.getField(connection, "socket");
        assertEquals("00:11:22:AA:BB:CC", socket.getRemoteDevice().getAddress());
        return shadowOf(socket).getOutputStreamSink();
    }

    private static int written(InputStream relay) {
        try {
            // available() on the sink serves as the count of bytes written so far.
            return relay.available();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void switchedOnAndOff(InputStream relay) throws Exception {
        // Exactly eight bytes must be written in this order: the first four before the hold and
        // the last four after it.
        TestSupport.waitFor(() -> written(relay) >= 8);
        byte[] written = new byte[8];
        assertEquals(8, relay.read(written));
        assertArrayEquals(new byte[]{(byte) 0xA0, 0x01, 0x01, (byte) 0xA2, (byte) 0xA0, 0x01, 0x00, (byte) 0xA1}, written);
    }

    @Test
    public void smallTerminalSendsItsStatusAndTheFoodStatusForOneCheck() throws Exception {
        // Both preferences are set before start. COMBINED shows the status and meal buttons, and
        // status 1 is the one sent when no button is pressed.
        PreferencesUtil.putStringPreference(RuntimeEnvironment.getApplication(), "checkType", "COMBINED");
        PreferencesUtil.putIntPreference(RuntimeEnvironment.getApplication(), "accessControlStatus", 1);
        MainActivity activity = CheckInTest.start("202", "beta-key-202", "DEV-B1", "SMALL");
        assertTrue(screen(activity) instanceof FragmentUserEntrySmall);
        assertTrue(shown(activity, R.id.ll_status));
        // the server's label for status 1, not the built-in one nor another company's
        assertEquals("Out", text(activity, R.id.tv_status));
        assertEquals("Meal", text(activity, R.id.tv_food));

        // Choosing the meal applies to the next tap only. That check is sent with CheckType 7, and
        // after endBlink a second tap of the same tag is sent with CheckType 1.
        click(activity, R.id.ll_food);
        tapTag(PETRA);
        assertTrue(result(activity));
        assertEquals("Petra Novak", text(activity, R.id.tv_status_check_successful_user));
        assertEquals(7, onServer(records().get(0)).getInt("CheckType"));

        CheckInTest.endBlink();
        tapTag(PETRA);
        // The second tap makes a second row, and the wait covers its upload before its server copy
        // is read.
        TestSupport.waitFor(() -> records().size() == 2 && records().get(1).uploadTime > 0);
        assertEquals(1, onServer(records().get(1)).getInt("CheckType"));
    }

    @Test
    public void smallTerminalInAccessControlModeChecksWithoutAStatus() throws Exception {
        PreferencesUtil.putStringPreference(RuntimeEnvironment.getApplication(), "checkType", "ACCESS_CONTROL");
        MainActivity activity = CheckInTest.start("202", "beta-key-202", "DEV-B1", "SMALL");
        // In ACCESS_CONTROL mode neither the status button nor the meal button is shown, and a tap
        // is sent with Integer.MIN_VALUE as its CheckType.
        assertFalse(shown(activity, R.id.ll_status));
        assertFalse(shown(activity, R.id.ll_food));

        tapTag(PETRA);
        assertTrue(result(activity));
        assertEquals(Integer.MIN_VALUE, onServer(records().get(0)).getInt("CheckType"));
    }
}
