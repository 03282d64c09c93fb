/*
 * Writes a day-by-day JSON backup of attendance records to a folder on external storage, and can
 * send backed-up days back to the server on request. backup counts whole days since the
 * "lastBackup" preference, or since the first record when there is none. It writes one
 * yyyyMMdd.json file per day that has records, then deletes uploaded records and stamps jsonTime
 * on the rest. init runs a backup at once and arms an alarm for AttendanceBackupReceiver. The
 * "getDateAttendance" listener reads the files for a date range back and passes their records to
 * AttendanceAsyncTask.
 */
package com.briretix.hr.worktimemobilelan.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.briretix.hr.worktimemobilelan.asynctasks.AttendanceAsyncTask;
import com.briretix.hr.worktimemobilelan.database.crud.AttendanceRecordCRUD;
import com.briretix.hr.worktimemobilelan.database.model.AttendanceRecord;
import com.briretix.hr.worktimemobilelan.receiver.AttendanceBackupReceiver;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class AttendanceBackupUtil {

    public static final String ROOT_FOLDER_NAME = "WorkTimeApp";
    public static final String FILE_DATE_FORMAT = "yyyyMMdd";

    public static void init(Context context) {
        backup(context);
        // The alarm is set 10 ms after the next UTC day boundary returned by calculateNextMillis.
        scheduleBackup(context, calculateNextMillis() + 10L);
    }

    public static void createSendBackupListener(final Context context, Socket mSocket) {
        mSocket.on("getDateAttendance", new Emitter.Listener() {

            @Override
            public void call(Object... args) {
                try {
                    Log.d("TESTER_SOCKET", "getDateAttendance");

                    // Exactly one payload argument is expected; anything else is ignored.
                    if (args.length == 0 || args.length > 1) {
                        return;
                    }

                    JSONObject json = new JSONObject(args[0].toString());
                    Log.d("TESTER_TIME", json.toString());

                    // When the request names a device, only the device whose UUID matches answers;
                    // a request without deviceId is answered by every device.
                    if (json.has("deviceId")) {
                        if (!DeviceUtils.findDeviceUUID(context).equals(json.getString("deviceId"))) {
                            Log.d("TESTER_TIME", "Not same device!");
                            return;
                        }
                    }

                    // Only the part before "T" of each timestamp is parsed, so the time of day is
                    // dropped and both ends become midnight in the device's default time zone.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

                    sendBackupedDataInRange(
                            context,
                            simpleDateFormat.parse(json.getString("dateTime1").split("T")[0]),
                            simpleDateFormat.parse(json.getString("dateTime2").split("T")[0]));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
    }


    /**
     * Rounds the current time down to a multiple of 86,400,000 ms and adds one day, giving the
     * next midnight in UTC, not local time. For example, now = 129,600,000 leaves 43,200,000 over,
     * drops to 86,400,000 and returns 172,800,000.
     */
    public static long calculateNextMillis() {
        long nowMillis = System.currentTimeMillis();
        long ammount = nowMillis % 86400000L;
        nowMillis -= ammount;
        nowMillis += 86400000L;

        return nowMillis;
    }

    public static void scheduleBackup(Context context, long nextMillis) {
        Intent intent = new Intent(context, AttendanceBackupReceiver.class);

        // The fixed request code and intent give the same PendingIntent each time, so a newer
        // alarm set with it replaces the earlier one.
        final PendingIntent pIntent = PendingIntent.getBroadcast(context.getApplicationContext(),
                234324243, intent, 0);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // set() fires once at this wall-clock time and wakes the device; it does not repeat by
        // itself.
        alarm.set(AlarmManager.RTC_WAKEUP, nextMillis, pIntent);
    }


    public static void backup(Context context) {
        long lastBackupMillis = PreferencesUtil.getLongPreference(context, "lastBackup", -1);


        // Start of the current UTC day: the next boundary minus one day.
        long todayStartMillis = AttendanceBackupUtil.calculateNextMillis() - 86400000L;
        long daysCount = 0;

        // With no earlier backup, counting starts at the first record's createMillis. With no
        // records, or a createMillis of 0 or less, daysCount stays 0.
        if (lastBackupMillis == -1) {
            AttendanceRecord firstRecord = AttendanceRecordCRUD.getFirst();

            if (firstRecord != null && firstRecord.createMillis > 0) {
                daysCount = DateUtil.countDaysDifference(firstRecord.createMillis, todayStartMillis);
            }
        } else {
            daysCount = DateUtil.countDaysDifference(lastBackupMillis, todayStartMillis);
        }

        Log.d("TESTER_TIME", "differenceInDays: " + daysCount);

        // Nothing to write, but lastBackup still moves to now.
        if (daysCount == 0) {
            PreferencesUtil.putLongPreference(context, "lastBackup", System.currentTimeMillis());
            return;
        }

        SimpleDateFormat formatter = new SimpleDateFormat(FILE_DATE_FORMAT);
        ObjectMapper mapper = new ObjectMapper();

        File folder = new File(Environment.getExternalStorageDirectory(), ROOT_FOLDER_NAME);

        if (!folder.exists()) {
            folder.mkdirs();
        }


        // Walks backward one whole day per pass, never touching today. With todayStart =
        // 172,800,000, i = 0 covers 86,400,000 to 172,799,999 (yesterday) and i = 1 covers the day
        // before.
        for (int i = 0; i < daysCount; i++) {
            long startTime = todayStartMillis - ((i + 1) * 86400000L);
            long endTime = todayStartMillis - (i * 86400000L) - 1;


            List<AttendanceRecord> attendanceRecords =
                    AttendanceRecordCRUD.getList(" WHERE createMillis>=" + startTime + " AND createMillis<=" + endTime);


            // Days without records get no file; getDataForDate later reads such a day as empty.
            if (attendanceRecords.size() > 0) {
                try {
                    // File is named after the middle of the day to stay on the right date
                    File txtFile = new File(folder, formatter.format(startTime + 43200000L) + ".json");
                    // FileWriter opens without append mode, so an existing file for that day is
                    // replaced.
                    FileWriter fileWriter = new FileWriter(txtFile);

                    fileWriter.append(mapper.writeValueAsString(attendanceRecords));
                    fileWriter.flush();
                    fileWriter.close();

                    Log.d("TESTER", "AttendanceBackupUtil");

                    // Runs only after the file is written; an exception while writing skips this
                    // for that day. Uploaded records leave the database. Records not yet uploaded
                    // stay, and get jsonTime only the first time they land in a backup.
                    for (AttendanceRecord attendanceRecord : attendanceRecords) {
                        Log.d("TESTER", attendanceRecord.Logid + "");

                        if (attendanceRecord.uploadTime > 0) {
                            Log.d("TESTER", "delete record");
                            AttendanceRecordCRUD.delete(context, attendanceRecord.Logid);
                        } else {
                            if (attendanceRecord.jsonTime == 0) {
                                Log.d("TESTER", "update record");
                                attendanceRecord.jsonTime = System.currentTimeMillis();
                                AttendanceRecordCRUD.update(context, attendanceRecord);
                            }
                        }
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }


        // lastBackup moves to now even when some day's file failed to write.
        PreferencesUtil.putLongPreference(context, "lastBackup", System.currentTimeMillis());
    }


    private static void sendBackupedDataInRange(Context context, Date from, Date to) throws Exception {
        // The codes use the same yyyyMMdd pattern as backup's file names, so each code maps to at
        // most one file.
        List<String> dateCodes = DateUtil.getDatesBetween(from, to, "yyyyMMdd", true);
        File folder = new File(Environment.getExternalStorageDirectory(), "WorkTimeApp");

        if (!folder.exists()) {
            Log.d("TESTER_TIME", "Folder do not exist!");
            return;
        }

        ObjectMapper mapper = new ObjectMapper();

        List<AttendanceRecord> records = new ArrayList<AttendanceRecord>();

        for (String dateCode : dateCodes) {
            records.addAll(getDataForDate(folder, dateCode, mapper));
        }

        Log.d("TESTER_TIME", "records size: " + records.size());

        // Records from all days go out as one batch; nothing starts when no file held records.
        if (records.size() > 0) {
            AttendanceAsyncTask task = new AttendanceAsyncTask(context, records);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private static List<AttendanceRecord> getDataForDate(File folder, String dateCode, ObjectMapper mapper) {
        try {
            File file = new File(folder, dateCode + ".json");

            // A missing file, or any read or parse error below, gives an empty list, so one bad
            // day does not stop the others.
            if (!file.exists()) {
                Log.d("TESTER_TIME", "Nothing found for date " + dateCode);
                return new ArrayList<AttendanceRecord>();
            }

            FileInputStream fis;
            fis = new FileInputStream(file);
            InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
            BufferedReader bufferedReader = new BufferedReader(isr);

            StringBuilder sb = new StringBuilder();
            String line;

            // readLine drops line breaks. The file holds the single-line JSON that backup wrote
            // with a default ObjectMapper, so joining the lines keeps it intact.
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }
            bufferedReader.close();

            Log.d("TESTER_TIME", sb.toString());

            return mapper.readValue(sb.toString(), new TypeReference<List<AttendanceRecord>>() {
            });
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<AttendanceRecord>();
        }
    }

}
