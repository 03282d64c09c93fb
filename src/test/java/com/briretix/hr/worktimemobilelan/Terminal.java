/*
 * Shared helpers for the background-work tests. They start a terminal of company 101 behind the
 * licence, store attendance checks in the local database and a token in the preferences, and run
 * only the upload services the app asked for. They also read or drive the server through its
 * /control routes. A test typically starts a terminal, stores checks, runs the uploads and then
 * compares received() with what it stored.
 */
package com.briretix.hr.worktimemobilelan;

import android.app.Application;
import android.content.Intent;

import com.briretix.hr.worktimemobilelan.activity.MainActivity;
import com.briretix.hr.worktimemobilelan.database.crud.AttendanceRecordCRUD;
import com.briretix.hr.worktimemobilelan.database.model.AttendanceRecord;
import com.briretix.hr.worktimemobilelan.utils.PreferencesUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Helpers of the background-work tests: a terminal of company 101, its checks, the server's records. */
class Terminal {

    /**
     * The milliseconds in one day, 24 × 60 × 60 × 1000 = 86400000.
     */
    static final long DAY = 86400000L;

    /** MainActivity refused by the licence check, then behind it (validationOk) up to the user-entry screen. */
    static ActivityController<MainActivity> start(String deviceId) throws Exception {
        // Uses a 15 s wait for the entry screen instead of the default 10 s.
        return TestSupport.startBehindLicence("101", "alpha-key-101", deviceId, "LARGE", 15000);
    }

    /**
     * Runs the upload services the app asked for, not the others: ReactivateSocketService's thread
     * would reopen MainActivity.socket 10 s later, after the test has closed it.
     */
    static void runUploadServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> uploads = new ArrayList<>();
        // Drains every queued service request. Only classes whose name ends in UploadService are
        // kept; the others are discarded.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().endsWith("UploadService")) {
                uploads.add(intent);
            }
        }
        // The kept intents go back through startService so that they join the shadow queue again,
        // which runStartedServices then drains and runs.
        for (Intent upload : uploads) {
            app.startService(upload);
        }
        TestSupport.runStartedServices();
    }

    /** A check as the app stores it, for a local user; returns its Logid. */
    static int check(String deviceId, String cardNum, int userId, long createMillis, long uploadTime) {
        AttendanceRecord record = new AttendanceRecord();
        record.createMillis = createMillis;
        // The check time is written as ISO 8601 with milliseconds and a zone offset such as
        // +01:00, from the same instant as createMillis.
        record.CheckTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(createMillis);
        record.CheckType = 1;
        record.data_source = "ANDROID";
        record.Sensorid = deviceId;
        record.companyId = "101";
        record.cardNum = cardNum;
        record.source_user = userId;
        record.uploadTime = uploadTime;
        // The database returns a long row id, which is narrowed to int for the tests.
        return (int) AttendanceRecordCRUD.add(RuntimeEnvironment.getApplication(), record);
    }

    static void token(String deviceId) throws Exception {
        // Gets a token for this device from the server and stores it under jwtToken, where the app
        // reads it.
        JSONObject answer = TestSupport.call("POST", "/api/mobile/getMobileToken", new JSONObject().put("mobileUID", deviceId));
        PreferencesUtil.putStringPreference(RuntimeEnvironment.getApplication(), "jwtToken", answer.getJSONObject("result").getString("jwtToken"));
    }

    /** The server's "attendance" or "snapshots" entries from this device, by that method, since then. */
    static List<JSONObject> received(String list, String deviceId, String via, long since) throws Exception {
        // Keeps only the entries whose deviceId and via match exactly and whose receivedAt is at
        // or after since; the others in the list are ignored.
        JSONArray all = TestSupport.call("GET", "/control/state", null).getJSONArray(list);
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject entry = all.getJSONObject(i);
            if (entry.getString("deviceId").equals(deviceId) && entry.getString("via").equals(via) && entry.getLong("receivedAt") >= since) {
                found.add(entry);
            }
        }
        return found;
    }

    static JSONObject push(String deviceId, String event, Object data) throws Exception {
        // putOpt leaves data out when it is null, so an event is pushed without a payload.
        return TestSupport.call("POST", "/control/push", new JSONObject().put("deviceId", deviceId).put("event", event).putOpt("data", data));
    }
}
