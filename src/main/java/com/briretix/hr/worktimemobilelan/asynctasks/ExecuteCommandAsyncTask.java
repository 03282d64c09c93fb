/*
 * Sends locally stored attendance and snapshot records to the server in pages, on a background
 * thread. doInBackground picks one of four senders from an action string. Each sender counts the
 * matching records and works out the number of pages. It then fetches each page by offset and
 * limit, serializes it with Gson and posts it through VolleyUtil to the "serverUrl" preference.
 * Each post's callback reads the acknowledged ids with Jackson and starts a
 * DatabaseOperationsAsyncTask that stamps their upload time. onPostExecute frees UploadService
 * once the sender loop has finished issuing posts.
 */
package com.briretix.hr.worktimemobilelan.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.briretix.hr.worktimemobilelan.database.crud.AttendanceRecordCRUD;
import com.briretix.hr.worktimemobilelan.database.crud.SnapshotRecordCRUD;
import com.briretix.hr.worktimemobilelan.database.model.AttendanceRecord;
import com.briretix.hr.worktimemobilelan.database.model.SnapshotRecord;
import com.briretix.hr.worktimemobilelan.interfaces.VolleyCallback;
import com.briretix.hr.worktimemobilelan.services.UploadService;
import com.briretix.hr.worktimemobilelan.utils.DatabaseHelperUtil;
import com.briretix.hr.worktimemobilelan.utils.FileUtils;
import com.briretix.hr.worktimemobilelan.utils.PreferencesUtil;
import com.briretix.hr.worktimemobilelan.utils.VolleyUtil;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class ExecuteCommandAsyncTask extends AsyncTask<String, Void, String> {

    private static final String TAG = "NFCTagAsyncTask";

    public static final String ACTION_GET_ATTENDANCE = "getAttendance";
    public static final String ACTION_GET_ALL_SNAPSHOTS = "getAllSnapshots";
    public static final String ACTION_NOT_UPLOADED_ATTENDANCE = "notUploadedAttendance";
    public static final String ACTION_NOT_UPLOADED_SNAPSHOTS = "notUploadedSnapshots";

    public Context ctx;
    TextView status;
    TextView image;
    RelativeLayout container;
    /**
     * The mapper ignores unknown JSON properties, and every response callback in this class uses
     * it to read the returned "ids" array into Integer[].
     */
    private ObjectMapper mapper;

    public ExecuteCommandAsyncTask(Context context) {
        this.ctx = context;

        //configure object mapper object
        mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {

        // An action string matching none of the four constants does nothing and still returns
        // "OK".
        if(params[0].equals(ACTION_GET_ATTENDANCE)){
            getAttendance();
        }
        else if(params[0].equals(ACTION_GET_ALL_SNAPSHOTS)){
            getSnapshots();
        }
        else if(params[0].equals(ACTION_NOT_UPLOADED_ATTENDANCE)){
            notUploadedAttendance();
        }
        else if(params[0].equals(ACTION_NOT_UPLOADED_SNAPSHOTS)){
            sendNotUploadedSnapshots();
        }

        return "OK";
    }

    @Override
    protected void onProgressUpdate(Void... voids) {
        super.onProgressUpdate(voids);
    }

    @Override
    protected void onPostExecute(String result) {
        // This runs on the UI thread after doInBackground returns. Nothing here waits for the
        // server callbacks of the posts issued in doInBackground.
        UploadService.resetIsFree();
    }

    public void getAttendance() {
        int start = 0;
        // Page size for attendance. Plain records are small, so one post carries up to 13000 of
        // them.
        int step = 13000;
        int elementsNotSaved = AttendanceRecordCRUD.getAttendanceCountTotal();
        if(elementsNotSaved == 0){
            Log.d("TESTER", "No attendance to save!");
        } else {
            // Rounds up so a partial last page is still sent. For example, 26500 records give
            // 26500 / 13000 = 2.04, so 3 runs at offsets 0, 13000 and 26000.
            int runs = (int) Math.ceil(elementsNotSaved / (double) step);
            if (runs == 0)
                runs = 1;

            for(int i = 0; i < runs; i++) {
                // Reads up to step records starting at start. start is then moved one page forward
                // for the next run.
                List<AttendanceRecord> attendanceRecordList = AttendanceRecordCRUD.getAllWithLimit(start, step);
                start += step;
                final Gson gson = new Gson();

                // A new callback is made for each page, so each server reply only acknowledges the
                // ids from its own batch. Success means "status" equals RESPONSE_CODE_SUCCESS; a
                // failure status only logs the server's "result" text.
                VolleyCallback volleyCallback = new VolleyCallback() {
                    @Override
                    public void VolleyPostResponse(String result) {
                        try {
                            JSONObject json = new JSONObject(result);
                            if (json.getInt("status") == VolleyUtil.RESPONSE_CODE_SUCCESS) {
                                //response was successful
                                //get ids and update database
                                List<Integer> ids = Arrays.asList(mapper.readValue(json.getJSONArray("ids").toString(), Integer[].class));
                                DatabaseOperationsAsyncTask task = new DatabaseOperationsAsyncTask(ctx, ids);
                                // Uses THREAD_POOL_EXECUTOR so the update runs in parallel,
                                // instead of waiting behind other AsyncTasks on the default serial
                                // executor.
                                task.executeOnExecutor(THREAD_POOL_EXECUTOR, DatabaseOperationsAsyncTask.ACTION_UPDATE_ATTENDANCE);
                            } else {
                                //error status, log the result
                                Log.d("TESTER", json.getString("result"));
                            }
                        } catch (Exception e) {
                            // A missing "status" or "ids" field, or a malformed body, ends up
                            // here. The records of that page then keep no upload time.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void VolleyOnErrorResponse(String error) {
                        Log.d("debugApp", error);
                    }
                };

                // The whole page is sent as one JSON array, using the model's field names as Gson
                // produces them.
                String json = gson.toJson(attendanceRecordList);
                VolleyUtil.volleyPostRequest(volleyCallback,
                        json,
                        ctx,
                        PreferencesUtil.getStringPreference(ctx, "serverUrl", ""), "saveFailedAttendance",
                        DatabaseHelperUtil.getQueue());
                Log.d("TESTER", gson.toJson(attendanceRecordList));
            }
        }
    }

    /**
     * Sends every stored snapshot, uploaded or not. Pages are much smaller (100) because each
     * record carries a Base64 image.
     */
    public void getSnapshots(){
        int start = 0;
        int step = 100;
        int elementsNotSaved = SnapshotRecordCRUD.getSnapshotCount();
        if(elementsNotSaved == 0){
            Log.d("TESTER", "No snapshots to save!");
        }
        else {
            int runs = (int) Math.ceil(elementsNotSaved / (double) step);
            if (runs == 0)
                runs = 1;

            for (int i = 0; i < runs; i++) {
                List<SnapshotRecord> snapshotRecordList = SnapshotRecordCRUD.getAllWithLimit(start, step);
                for (SnapshotRecord record : snapshotRecordList) {
                    // Loads the image file named by snapshotName and stores its Base64 text in
                    // data, so the image travels inside the JSON body.
                    String encodedImage = FileUtils.getBase64(ctx, record.snapshotName);
                    record.data = encodedImage;
                }
                start += step;
                final Gson gson = new Gson();

                VolleyCallback volleyCallback = new VolleyCallback() {
                    @Override
                    public void VolleyPostResponse(String result) {
                        try {
                            JSONObject json = new JSONObject(result);
                            if (json.getInt("status") == VolleyUtil.RESPONSE_CODE_SUCCESS) {
                                //response was successful
                                //get ids and update database
                                List<Integer> ids = Arrays.asList(mapper.readValue(json.getJSONArray("ids").toString(), Integer[].class));
                                DatabaseOperationsAsyncTask task = new DatabaseOperationsAsyncTask(ctx, ids);
                                task.executeOnExecutor(THREAD_POOL_EXECUTOR, DatabaseOperationsAsyncTask.ACTION_UPDATE_SNAPSHOTS);
                            } else {
                                //error status, log the result
                                Log.d("TESTER", json.getString("result"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Transport errors for snapshot pages are not logged, so a failed page is only
                    // noticed when its records remain without an upload time.
                    @Override
                    public void VolleyOnErrorResponse(String error) {

                    }
                };

                String json = gson.toJson(snapshotRecordList);
                // Snapshot pages go to the "saveFailedSnapshoots" endpoint, spelled exactly as the
                // server path is given here.
                VolleyUtil.volleyPostRequest(volleyCallback,
                        json,
                        ctx,
                        PreferencesUtil.getStringPreference(ctx, "serverUrl", ""), "saveFailedSnapshoots",
                        DatabaseHelperUtil.getQueue());
            }
        }
    }

    /**
     * Same paging and callback flow as getAttendance, but it counts and fetches only records the
     * CRUD layer reports as not uploaded.
     */
    public void notUploadedAttendance() {
        int start = 0;
        int step = 13000;
        int elementsNotSaved = AttendanceRecordCRUD.getAttendanceCountNotUploaded();
        if(elementsNotSaved == 0){
            Log.d("TESTER", "No attendance to save!");
        } else {
            int runs = (int) Math.ceil(elementsNotSaved / (double) step);
            if (runs == 0)
                runs = 1;

            for(int i = 0; i < runs; i++) {
                // Pages are taken with the same offset stepping as getAttendance, over the
                // not-uploaded query.
                List<AttendanceRecord> attendanceRecordList = AttendanceRecordCRUD.getAllNotUploadedWithLimit(start, step);
                start += step;
                final Gson gson = new Gson();

                VolleyCallback volleyCallback = new VolleyCallback() {
                    @Override
                    public void VolleyPostResponse(String result) {
                        try {
                            JSONObject json = new JSONObject(result);
                            if (json.getInt("status") == VolleyUtil.RESPONSE_CODE_SUCCESS) {
                                //response was successful
                                //get ids and update database
                                List<Integer> ids = Arrays.asList(mapper.readValue(json.getJSONArray("ids").toString(), Integer[].class));
                                DatabaseOperationsAsyncTask task = new DatabaseOperationsAsyncTask(ctx, ids);
                                task.executeOnExecutor(THREAD_POOL_EXECUTOR, DatabaseOperationsAsyncTask.ACTION_UPDATE_ATTENDANCE);
                            } else {
                                //error status, log the result
                                Log.d("TESTER", json.getString("result"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void VolleyOnErrorResponse(String error) {
                    }
                };

                String json = gson.toJson(attendanceRecordList);
                // Posts to the same "saveFailedAttendance" endpoint as getAttendance, so the
                // server handles both the full and the not-uploaded batches the same way.
                VolleyUtil.volleyPostRequest(volleyCallback,
                        json,
                        ctx,
                        PreferencesUtil.getStringPreference(ctx, "serverUrl", ""), "saveFailedAttendance",
                        DatabaseHelperUtil.getQueue());
            }
        }
    }

    /**
     * Works like getSnapshots but is limited to not-uploaded snapshots. It also sets uploadTime on
     * each record before sending, so the posted JSON carries the send time. The local rows only
     * change after the server acknowledges their ids.
     */
    public void sendNotUploadedSnapshots(){
        int start = 0;
        int step = 100;
        int elementsNotSaved = SnapshotRecordCRUD.getSnapshotCountNotUploaded();
        if(elementsNotSaved == 0){
            Log.d("TESTER", "No snapshots to save!");
        }
        else {
            int runs = (int) Math.ceil(elementsNotSaved / (double) step);
            if (runs == 0)
                runs = 1;

            for (int i = 0; i < runs; i++) {
                List<SnapshotRecord> snapshotRecordList = SnapshotRecordCRUD.getAllNotUploadedWithLimit(start, step);
                // A null page is skipped, so nothing is posted for that run.
                if(snapshotRecordList != null){
                    for (SnapshotRecord record : snapshotRecordList) {
                        String encodedImage = FileUtils.getBase64(ctx, record.snapshotName);
                        record.data = encodedImage;
                        // This only changes the in-memory copies being serialized. The stored
                        // timestamps are written later by DatabaseOperationsAsyncTask, using its
                        // own clock reading.
                        record.uploadTime = System.currentTimeMillis();
                    }
                    start += step;
                    final Gson gson = new Gson();

                    VolleyCallback volleyCallback = new VolleyCallback() {
                        @Override
                        public void VolleyPostResponse(String result) {
                            try {
                                JSONObject json = new JSONObject(result);
                                if (json.getInt("status") == VolleyUtil.RESPONSE_CODE_SUCCESS) {
                                    //response was successful
                                    //get ids and update database
                                    List<Integer> ids = Arrays.asList(mapper.readValue(json.getJSONArray("ids").toString(), Integer[].class));
                                    DatabaseOperationsAsyncTask task = new DatabaseOperationsAsyncTask(ctx, ids);
                                    // Acknowledged snapshot ids are stamped through
                                    // ACTION_UPDATE_SNAPSHOTS, so the snapshot table is updated
                                    // rather than the attendance table.
                                    task.executeOnExecutor(THREAD_POOL_EXECUTOR, DatabaseOperationsAsyncTask.ACTION_UPDATE_SNAPSHOTS);
                                } else {
                                    //error status, log the result
                                    Log.d("TESTER", json.getString("result"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void VolleyOnErrorResponse(String error) {

                        }
                    };

                    String json = gson.toJson(snapshotRecordList);
                    VolleyUtil.volleyPostRequest(volleyCallback,
                            json,
                            ctx,
                            PreferencesUtil.getStringPreference(ctx, "serverUrl", ""), "saveFailedSnapshoots",
                            DatabaseHelperUtil.getQueue());
                }
            }
        }
    }
}
