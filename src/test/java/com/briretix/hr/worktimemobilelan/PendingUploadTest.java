/*
 * Checks how unsent attendance rows and photo files leave the device. The first test runs a
 * terminal, lets the upload services send on connect, then has the server push requests for failed
 * checks and snapshots, and finally verifies what the server received. The second test runs
 * AttendanceAsyncTask and SnapshotAsyncTask directly and counts the size of each request's data
 * array. Rows come from Terminal.check, which returns the row id used for later lookups, and
 * photos come from photo, which pairs a file with its SnapshotRecord. Both tests wait on database
 * counts, file existence and the sync icon rather than on the tasks themselves.
 */
package com.briretix.hr.worktimemobilelan;

import android.app.Application;
import android.os.AsyncTask;

import com.briretix.hr.worktimemobilelan.activity.MainActivity;
import com.briretix.hr.worktimemobilelan.asynctasks.AttendanceAsyncTask;
import com.briretix.hr.worktimemobilelan.asynctasks.SnapshotAsyncTask;
import com.briretix.hr.worktimemobilelan.database.crud.AttendanceRecordCRUD;
import com.briretix.hr.worktimemobilelan.database.crud.CompanyConfigCRUD;
import com.briretix.hr.worktimemobilelan.database.crud.SnapshotRecordCRUD;
import com.briretix.hr.worktimemobilelan.database.model.AttendanceRecord;
import com.briretix.hr.worktimemobilelan.database.model.CompanyConfig;
import com.briretix.hr.worktimemobilelan.database.model.SnapshotRecord;
import com.briretix.hr.worktimemobilelan.utils.DatabaseHelperUtil;
import com.briretix.hr.worktimemobilelan.utils.PhotoHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import static com.briretix.hr.worktimemobilelan.TestSupport.icon;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PendingUploadTest {

    private static final String DEVICE = "DEV-A2";

    @Test
    public void pendingChecksAndPhotosAreSentOnConnectAndOnRequest() throws Exception {
        // Taken before the terminal starts, so the lists read from the server at the end hold only
        // entries sent from this point on.
        long since = System.currentTimeMillis();
        ActivityController<MainActivity> controller = Terminal.start(DEVICE);
        try {
            MainActivity activity = controller.get();
            int first = Terminal.check(DEVICE, "3735928559", 11, System.currentTimeMillis(), 0);
            File photo = photo("first.jpg");
            Terminal.runUploadServices();
            // The first upload is done when the row has an upload time and its photo file is gone.
            // The sync icon must then be back to ic_sync.
            TestSupport.waitFor(() -> AttendanceRecordCRUD.getById(first).uploadTime > 0 && !photo.exists());
            assertEquals(R.drawable.ic_sync, icon(activity, R.id.iv_synchronization_status));

            int second = Terminal.check(DEVICE, "305419896", 12, System.currentTimeMillis(), 0);
            File another = photo("second.jpg");
            // The icon first shows the new row as pending. The two pushes then ask the device for
            // its failed attendance and failed snapshots.
            TestSupport.waitFor(() -> icon(activity, R.id.iv_synchronization_status) == R.drawable.ic_sync_problem);
            Terminal.push(DEVICE, "getFailedDateAttendanceAll", null);
            Terminal.push(DEVICE, "getFailedSnapshots", new JSONObject().put("deviceId", DEVICE));
            TestSupport.waitFor(() -> AttendanceRecordCRUD.getById(second).uploadTime > 0 && SnapshotRecordCRUD.count("") == 0
                    && icon(activity, R.id.iv_synchronization_status) == R.drawable.ic_sync);
            assertFalse(another.exists());

            // Both users' checks must reach the server, the first on connect and the second on
            // request, and both photos must arrive with a matching checksum.
            assertEquals(new HashSet<>(Arrays.asList(11, 12)), Terminal.received("attendance", DEVICE, "saveFailedAttendance", since)
                    .stream().map(entry -> entry.optInt("userId")).collect(Collectors.toSet()));
            List<JSONObject> photos = Terminal.received("snapshots", DEVICE, "saveFailedSnapshoots", since);
            assertEquals(2, photos.size());
            assertTrue(photos.get(0).optBoolean("checksumOk") && photos.get(1).optBoolean("checksumOk"));
        } finally {
            TestSupport.end(controller);
        }
    }

    @Test
    public void checksAndPhotosGoInChunksAndTheReturnedIdsMarkOrDeleteTheirRows() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.saveConfiguration("101", "alpha-key-101", DEVICE, "LARGE");
        // No activity is started in this test, so the database helper is set up by hand before the
        // first CRUD call.
        DatabaseHelperUtil.setDataBaseHelper(app);
        Terminal.token(DEVICE);
        // With a chunk size of 2 for both kinds, five attendance rows go out as 2 + 2 + 1 requests
        // and three photos as 2 + 1. The sorted chunk lists assert exactly this.
        CompanyConfigCRUD.add(new CompanyConfig(0, 0, "attendanceChunkSizeForSend", "2"));
        CompanyConfigCRUD.add(new CompanyConfig(0, 0, "snapshotChunkSizeForSend", "2"));
        // The request queue's finished callback fills this list while the test thread polls it,
        // hence a copy-on-write list. A request body that is not JSON with a data array fails the
        // test through the AssertionError.
        List<Integer> chunks = new CopyOnWriteArrayList<>();
        DatabaseHelperUtil.getQueue().addRequestFinishedListener(request -> {
            try {
                chunks.add(new JSONObject(new String(request.getBody(), StandardCharsets.UTF_8)).getJSONArray("data").length());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        long now = System.currentTimeMillis();
        int plain = Terminal.check(DEVICE, "3735928559", 11, now, 0);
        // Same card, user and time as plain. Only the jsonTime set below tells the two rows apart.
        int inBackupFile = Terminal.check(DEVICE, "3735928559", 11, now, 0);
        // Created with 1234 as its last argument. After the upload its uploadTime must still be
        // exactly 1234, while plain gets a time at or after now.
        int sentBefore = Terminal.check(DEVICE, "305419896", 12, now, 1234L);
        Terminal.check(DEVICE, "305419896", 12, now, 0);
        Terminal.check(DEVICE, "305419896", 12, now, 0);
        AttendanceRecord written = AttendanceRecordCRUD.getById(inBackupFile);
        written.jsonTime = now;
        AttendanceRecordCRUD.update(app, written);

        // The task is given every row, including the one that already has an upload time, so all
        // five appear in the chunks. The returned ids then delete the row with jsonTime set and
        // mark the rest, which leaves four rows.
        new AttendanceAsyncTask(app, AttendanceRecordCRUD.getList("")).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        TestSupport.waitFor(() -> AttendanceRecordCRUD.count(" WHERE uploadTime=0") == 0 && chunks.size() == 3);
        // the chunks go out at once, so they may finish in any order
        assertEquals(Arrays.asList(1, 2, 2), chunks.stream().sorted().collect(Collectors.toList()));
        assertTrue(AttendanceRecordCRUD.getById(plain).uploadTime >= now);
        assertNull(AttendanceRecordCRUD.getById(inBackupFile));
        assertEquals(1234L, AttendanceRecordCRUD.getById(sentBefore).uploadTime);
        assertEquals(4, AttendanceRecordCRUD.count(""));

        // Cleared so that the snapshot requests are counted on their own.
        chunks.clear();
        File[] files = {photo("a.jpg"), photo("b.jpg"), photo("c.jpg")};
        new SnapshotAsyncTask(app).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        TestSupport.waitFor(() -> SnapshotRecordCRUD.count("") == 0 && chunks.size() == 2);
        assertEquals(Arrays.asList(1, 2), chunks.stream().sorted().collect(Collectors.toList()));
        for (File file : files) {
            assertFalse(file.exists());
        }
    }

    /** A photo as PhotoHandler keeps it: base64 text in cameraImages, and its unsent row. */
    private static File photo(String name) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The parent folder is created first because the photo directory may not exist yet in a
        // fresh test. The row carries only the file name.
        File file = new File(PhotoHandler.getDir(app), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("/9j/" + name).getBytes(StandardCharsets.US_ASCII));
        SnapshotRecord record = new SnapshotRecord();
        record.snapshotName = name;
        SnapshotRecordCRUD.add(app, record);
        return file;
    }
}
