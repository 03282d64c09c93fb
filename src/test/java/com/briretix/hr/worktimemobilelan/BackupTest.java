/*
 * Robolectric tests of the attendance backup. Past days' records are written to one JSON file per
 * UTC day under WorkTimeApp on external storage, after which uploaded records leave the database
 * and today's records wait; the server can also ask for a date range to be resent. Each test binds
 * the database helper to the application, seeds records through Terminal.check and derives day
 * starts from the backup's own next trigger, so the expected file names follow the same day
 * boundaries the code uses. The ids helper reads a day's file back and returns its Logids in file
 * order.
 */
package com.briretix.hr.worktimemobilelan;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.briretix.hr.worktimemobilelan.activity.MainActivity;
import com.briretix.hr.worktimemobilelan.database.crud.AttendanceRecordCRUD;
import com.briretix.hr.worktimemobilelan.receiver.AttendanceBackupReceiver;
import com.briretix.hr.worktimemobilelan.utils.AttendanceBackupUtil;
import com.briretix.hr.worktimemobilelan.utils.DatabaseHelperUtil;
import com.briretix.hr.worktimemobilelan.utils.PreferencesUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import static com.briretix.hr.worktimemobilelan.Terminal.DAY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    private static final String DEVICE = "DEV-A2";
    private static final long HOUR = 3600000L;

    @Test
    public void pastDaysAreBackedUpAtStartAndResentOnRequest() throws Exception {
        DatabaseHelperUtil.setDataBaseHelper(RuntimeEnvironment.getApplication());
        // The next scheduled backup minus one day gives the start of the current day, the boundary
        // the backup uses to cut its files.
        long today = AttendanceBackupUtil.calculateNextMillis() - DAY;
        // A nonzero last argument marks the record uploaded; uploaded and pending fall on the same
        // day two days back, so they share one file.
        int uploaded = Terminal.check(DEVICE, "3735928559", 11, today - 2 * DAY + HOUR, 1234L);
        int pending = Terminal.check(DEVICE, "305419896", 12, today - 2 * DAY + 2 * HOUR, 0);
        int yesterday = Terminal.check(DEVICE, "305419896", 12, today - DAY + HOUR, 0);
        int todays = Terminal.check(DEVICE, "305419896", 12, System.currentTimeMillis(), 0);
        // Taken after the seeding, so received() below counts only what the terminal sends from
        // this point on.
        long since = System.currentTimeMillis();

        ActivityController<MainActivity> controller = Terminal.start(DEVICE);
        try {
            // Starting the activity is enough to back up both past days; the uploaded record is in
            // its file yet already gone from the database.
            assertEquals(Arrays.asList(uploaded, pending), ids(today - 2 * DAY));
            assertEquals(Arrays.asList(yesterday), ids(today - DAY));
            assertNull(AttendanceRecordCRUD.getById(uploaded));

            Terminal.push(DEVICE, "getDateAttendance", new JSONObject().put("deviceId", DEVICE)
                    .put("dateTime1", utc("yyyy-MM-dd", today - 2 * DAY) + "T00:00:00.000Z")
                    .put("dateTime2", utc("yyyy-MM-dd", today - DAY) + "T23:59:59.000Z"));
            // Resent records leave the database, so only today's check remains once the request
            // has been handled.
            TestSupport.waitFor(() -> AttendanceRecordCRUD.count("") == 1);
            // The uploaded record is resent too, although the database no longer holds it, so the
            // resend reads the days' files.
            assertEquals(new HashSet<>(Arrays.asList(uploaded, pending, yesterday)), Terminal.received("attendance", DEVICE, "saveFailedAttendance", since)
                    .stream().map(entry -> entry.optJSONObject("record").optInt("Logid")).collect(Collectors.toSet()));
            assertEquals(todays, AttendanceRecordCRUD.getList("").get(0).Logid);
        } finally {
            TestSupport.end(controller);
        }
    }

    @Test
    public void eachPastDaySinceTheLastBackupGoesToItsFileAndTodayWaits() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DatabaseHelperUtil.setDataBaseHelper(app);
        long today = AttendanceBackupUtil.calculateNextMillis() - DAY;
        // Placed on the first and the last millisecond of the same day, these two land in one
        // file, so a day's file covers the whole day.
        int dayStart = Terminal.check(DEVICE, "1", 11, today - 3 * DAY, 0);
        int dayEnd = Terminal.check(DEVICE, "2", 11, today - 2 * DAY - 1, 0);
        int uploaded = Terminal.check(DEVICE, "3", 11, today - DAY, 555L);
        int todays = Terminal.check(DEVICE, "4", 11, System.currentTimeMillis(), 0);

        // no backup yet: from the oldest check's day up to yesterday
        AttendanceBackupUtil.backup(app);
        assertEquals(Arrays.asList(dayStart, dayEnd), ids(today - 3 * DAY));
        assertEquals(Arrays.asList(uploaded), ids(today - DAY));
        // Two files, not three: the day between them has no records and gets none.
        assertEquals(2, files().size());
        assertNull(AttendanceRecordCRUD.getById(uploaded));
        // jsonTime stamps when a record was backed up; today's record keeps 0.
        long stamp = AttendanceRecordCRUD.getById(dayStart).jsonTime;
        assertTrue(stamp > 0);
        assertEquals(0, AttendanceRecordCRUD.getById(todays).jsonTime);

        // last backup three days ago: those days again (stamps kept), not the day before
        files().forEach(File::delete);
        int late = Terminal.check(DEVICE, "5", 11, today - 2 * DAY + HOUR, 0);
        int older = Terminal.check(DEVICE, "6", 11, today - 4 * DAY + HOUR, 0);
        // With the last backup inside the day three back, the run starts at that day: it rewrites
        // that day and the day of late, skips older's day four back, and yesterday, empty once its
        // uploaded record left, gets no file.
        PreferencesUtil.putLongPreference(app, "lastBackup", today - 3 * DAY + HOUR);
        AttendanceBackupUtil.backup(app);
        assertEquals(Arrays.asList(dayStart, dayEnd), ids(today - 3 * DAY));
        assertEquals(Arrays.asList(late), ids(today - 2 * DAY));
        assertEquals(2, files().size());
        assertEquals(stamp, AttendanceRecordCRUD.getById(dayStart).jsonTime);
        assertEquals(0, AttendanceRecordCRUD.getById(older).jsonTime);
        // Each run moves lastBackup to today or later, so the next run starts from there.
        assertTrue(PreferencesUtil.getLongPreference(app, "lastBackup", 0) >= today);
    }

    @Test
    public void theAlarmBacksUpYesterdayAndBooksTheNextMidnight() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DatabaseHelperUtil.setDataBaseHelper(app);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        AttendanceBackupUtil.init(app);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm fires 10 ms after the computed day boundary, and the receiver books the next
        // one the same way.
        assertEquals(AttendanceBackupUtil.calculateNextMillis() + 10L, alarm.triggerAtTime);
        assertEquals(AttendanceBackupReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // as at midnight: the last backup ran yesterday
        long today = AttendanceBackupUtil.calculateNextMillis() - DAY;
        int yesterday = Terminal.check(DEVICE, "1", 11, today - DAY + HOUR, 0);
        // One millisecond into yesterday, so only yesterday lies between the last backup and
        // today.
        PreferencesUtil.putLongPreference(app, "lastBackup", today - DAY + 1);
        alarms.fireAlarm(alarm);
        // Delivers the receiver's broadcast, which runs the backup and schedules the next alarm
        // before the assertions below.
        ShadowLooper.idleMainLooper();

        assertEquals(Arrays.asList(yesterday), ids(today - DAY));
        assertEquals(AttendanceBackupUtil.calculateNextMillis() + 10L, alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    private static List<File> files() {
        File[] files = new File(Environment.getExternalStorageDirectory(), "WorkTimeApp").listFiles();
        // listFiles returns null when the folder was never created, which counts here as no files.
        return files == null ? new ArrayList<>() : Arrays.asList(files);
    }

    /** The Logids in the backup file of the UTC day starting at dayStart, named yyyyMMdd.json. */
    private static List<Integer> ids(long dayStart) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "WorkTimeApp/" + utc("yyyyMMdd", dayStart) + ".json");
        // The file name is the failure message, so a missing day is named in the report.
        assertTrue(file.getName(), file.exists());
        JSONArray records = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < records.length(); i++) {
            ids.add(records.getJSONObject(i).getInt("Logid"));
        }
        return ids;
    }

    private static String utc(String pattern, long millis) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Without UTC the formatter would use the default time zone, and a day start near midnight
        // could map to the wrong file name.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(millis);
    }
}
