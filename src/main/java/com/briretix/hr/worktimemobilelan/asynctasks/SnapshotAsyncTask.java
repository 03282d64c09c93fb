/*
 * Sends every stored snapshot that has no upload time to the server, with each snapshot's file
 * embedded in its record. send reads the rows with uploadTime=0 and splits them into JSON arrays
 * of a configured size. Before posting each chunk, it fills every record in place with the file's
 * Base64 content, an MD5 checksum of that text and the current time. Each chunk goes to the
 * "saveFailedSnapshoots" endpoint on the shared Volley queue, and each id in a successful reply is
 * deleted locally.
 */
package com.briretix.hr.worktimemobilelan.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.briretix.hr.worktimemobilelan.database.crud.SnapshotRecordCRUD;
import com.briretix.hr.worktimemobilelan.database.model.SnapshotRecord;
import com.briretix.hr.worktimemobilelan.database.util.CompanyConfigUtil;
import com.briretix.hr.worktimemobilelan.interfaces.VolleyCallback;
import com.briretix.hr.worktimemobilelan.utils.DatabaseHelperUtil;
import com.briretix.hr.worktimemobilelan.utils.FileUtils;
import com.briretix.hr.worktimemobilelan.utils.JSONUtil;
import com.briretix.hr.worktimemobilelan.utils.MD5;
import com.briretix.hr.worktimemobilelan.utils.PreferencesUtil;
import com.briretix.hr.worktimemobilelan.utils.ServicesUtil;
import com.briretix.hr.worktimemobilelan.utils.VolleyUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SnapshotAsyncTask extends AsyncTask<String, Void, String> {
    private static final String TAG = "NFCTagAsyncTask";
    public Context ctx;
    /**
     * Ignores unknown JSON fields and only reads the ids array of a reply.
     */
    private ObjectMapper mapper;


    public SnapshotAsyncTask(Context ctx) {
        this.ctx = ctx;
        this.mapper = new ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    }


    @Override
    protected void onPreExecute() {

    }

    @Override
    protected String doInBackground(String... params) {
        // The result is "OK" even when nothing was sent or every request fails.
        send();
        return "OK";
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(String json) {

    }

    private void send() {
        // Only rows never marked uploaded are picked up. Confirmed rows are deleted rather than
        // marked, so rows from a failed chunk stay in this selection for a later run.
        List<SnapshotRecord> dbData = SnapshotRecordCRUD.getList(" WHERE uploadTime=0");
        List<JSONArray> chunckedData = new ArrayList<>();
        JSONArray records = new JSONArray();
        for(int i=0;i<dbData.size();i++){
            // A new chunk starts at each multiple of the configured size, 20 by default: 45 rows
            // give chunks of 20, 20 and 5, and no rows give one empty chunk. The size must be
            // positive, because a modulo by 0 throws.
            if(i % CompanyConfigUtil.getIntValue("snapshotChunkSizeForSend", 20) ==0){
                if(records.length() >0){
                    chunckedData.add(records);
                }
                records = new JSONArray();
            }
            records.put(dbData.get(i).toJSON());
        }
        chunckedData.add(records);

        for(JSONArray data: chunckedData){
            for (int i = 0; i < data.length(); i++) {
                // Each record of this chunk gets its file content before the chunk is wrapped and
                // posted.
                handleFileData(data, i);
            }
            JSONObject json = JSONUtil.toJSONObject(data);
            if (json != null) {
                VolleyCallback volleyCallback = new VolleyCallback() {
                    @Override
                    public void VolleyPostResponse(JSONObject json) {
                        try {
                            Log.d("TESTER",  json.toString());
                            // Only a successful status deletes rows, and every id in the reply is
                            // deleted, whichever chunk it came from.
                            if (json.getInt("status") == VolleyUtil.RESPONSE_CODE_SUCCESS) {
                                List<Integer> ids = Arrays.asList(mapper.readValue(json.getJSONArray("ids").toString(), Integer[].class));
                                for (int id : ids) {
                                    SnapshotRecordCRUD.delete(ctx, id);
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

                VolleyUtil.volleyPostRequest(volleyCallback, json, ctx, PreferencesUtil.getStringPreference(ctx, "serverUrl", ""), "saveFailedSnapshoots", DatabaseHelperUtil.getQueue());

            }
        }

    }

    /**
     * Adds the file under data, its checksum and the current upload time to the record at index i
     * of the array being sent. The checksum is the MD5 of the same string stored under data. Any
     * failure, such as a missing snapshotName or an unreadable file, is printed and leaves the
     * later fields unset, and the record is still sent.
     */
    private void handleFileData(JSONArray json, int i) {
        try {

            String fileContent = FileUtils.getBase64(ctx, json.getJSONObject(i).getString("snapshotName"));
            json.getJSONObject(i).put("data", fileContent);
            json.getJSONObject(i).put("checksum", MD5.getMd5(fileContent));
            json.getJSONObject(i).put("uploadTime", System.currentTimeMillis());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
