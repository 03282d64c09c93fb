/*
 * Uploads a given list of attendance records to the server in chunks and updates local storage
 * from the server's reply. doInBackground splits the records into JSON arrays of a configured
 * size, wraps each array through JSONUtil and posts it to the "saveFailedAttendance" endpoint at
 * the stored server URL, using the shared Volley queue. For each id the server confirms, the local
 * record is deleted if it has a jsonTime; otherwise it is stamped with an upload time if it has
 * none. Records in a failed chunk are left as they were, and the error goes to the expired-token
 * handler.
 */
package com.briretix.hr.worktimemobilelan.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.briretix.hr.worktimemobilelan.database.crud.AttendanceRecordCRUD;
import com.briretix.hr.worktimemobilelan.database.model.AttendanceRecord;
import com.briretix.hr.worktimemobilelan.database.util.CompanyConfigUtil;
import com.briretix.hr.worktimemobilelan.interfaces.VolleyCallback;
import com.briretix.hr.worktimemobilelan.utils.DatabaseHelperUtil;
import com.briretix.hr.worktimemobilelan.utils.JSONUtil;
import com.briretix.hr.worktimemobilelan.utils.PreferencesUtil;
import com.briretix.hr.worktimemobilelan.utils.ServicesUtil;
import com.briretix.hr.worktimemobilelan.utils.VolleyUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttendanceAsyncTask extends AsyncTask<String, Void, String> {
    private static final String TAG = "NFCTagAsyncTask";
    public Context ctx;
    /**
     * Supplied by the caller and read only by index; the reply handling looks records up again by
     * id instead of using this list.
     */
    private List<AttendanceRecord> attendanceRecord;
    /**
     * Ignores unknown JSON fields and is used only to read the ids array of a reply.
     */
    private ObjectMapper mapper;


    public AttendanceAsyncTask(Context ctx, List<AttendanceRecord> attendanceRecord) {
        this.ctx = ctx;
        this.attendanceRecord = attendanceRecord;
        this.mapper = new ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    }


    @Override
    protected void onPreExecute() {

    }

    @Override
    protected String doInBackground(String... params) {
        List<JSONArray> chunckedData = new ArrayList<>();
        JSONArray records = new JSONArray();
        for(int i=0;i<attendanceRecord.size();i++){
            // A new chunk starts at each multiple of the configured size. With a size of 100 and
            // 250 records, chunks are closed at i=100 and i=200, and the last 50 are added after
            // the loop, giving chunks of 100, 100 and 50. The size must be positive, because a
            // modulo by 0 throws.
            if(i % CompanyConfigUtil.getIntValue("attendanceChunkSizeForSend", 100) == 0){
                if(records.length() >0){
                    chunckedData.add(records);
                }
                records = new JSONArray();
            }
            records.put(attendanceRecord.get(i).toJSON());
        }
        // The final array is always added, so an empty input still yields one empty chunk.
        chunckedData.add(records);

        for(JSONArray data: chunckedData){
            JSONObject json = JSONUtil.toJSONObject(data);
            if (json != null) {
                VolleyCallback volleyCallback = new VolleyCallback() {
                    @Override
                    public void VolleyPostResponse(JSONObject json) {
                        try {
                            // Only a reply whose status equals RESPONSE_CODE_SUCCESS changes the
                            // database; any parse failure in this block is swallowed and leaves
                            // the records untouched.
                            if (json.getInt("status") == VolleyUtil.RESPONSE_CODE_SUCCESS) {
                                List<Integer> ids = Arrays.asList(mapper.readValue(json.getJSONArray("ids").toString(), Integer[].class));
                                Log.d("TESTER", "AttendanceAsyncTask");
                                for (int id : ids) {
                                    AttendanceRecord ar = AttendanceRecordCRUD.getById(id);
                                    Log.d("TESTER", id+"");
                                    // A record with jsonTime set is removed outright. A record
                                    // without one is kept and marked uploaded once, and a record
                                    // that already has an uploadTime is not changed.
                                    if (ar != null && ar.jsonTime > 0) {
                                        Log.d("TESTER", "delete record");
                                        AttendanceRecordCRUD.delete(ctx, id);
                                    } else if(ar != null && ar.uploadTime==0){
                                        Log.d("TESTER", "update record");
                                        ar.uploadTime = System.currentTimeMillis();
                                        AttendanceRecordCRUD.update(ctx, ar);
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void VolleyOnErrorResponse(Exception ex) {
                        ServicesUtil.handleExpiredToken(ctx, ex);
                    }
                };

                VolleyUtil.volleyPostRequest(volleyCallback, json, ctx, PreferencesUtil.getStringPreference(ctx, "serverUrl", ""), "saveFailedAttendance", DatabaseHelperUtil.getQueue());

            }
        }
        // Returned whatever the server answers; onPostExecute does nothing with it.
        return "OK";
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(String json) {


    }


}
