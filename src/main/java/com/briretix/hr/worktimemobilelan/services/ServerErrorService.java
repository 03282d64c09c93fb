/*
 * Sends locally stored server errors to the server in batches and deletes the ones the server
 * confirms. Each start replaces the shared mapper and context and begins a worker that, every
 * userUpdateInterval ms, reads all ServerError rows through ServerErrorCRUD and posts them to
 * "sendError". The server's reply lists the rb ids it accepted, and only those rows are removed.
 * Rows the server does not confirm, including all rows of a failed request, stay in the table and
 * are sent again on the next pass.
 */
package com.briretix.hr.worktimemobilelan.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.briretix.hr.worktimemobilelan.database.crud.ServerErrorCRUD;
import com.briretix.hr.worktimemobilelan.database.model.ServerError;
import com.briretix.hr.worktimemobilelan.interfaces.VolleyCallback;
import com.briretix.hr.worktimemobilelan.utils.DatabaseHelperUtil;
import com.briretix.hr.worktimemobilelan.utils.JSONUtil;
import com.briretix.hr.worktimemobilelan.utils.PreferencesUtil;
import com.briretix.hr.worktimemobilelan.utils.VolleyUtil;
import com.briretix.hr.worktimemobilelan.utils.database.CompanyConfigUtil;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerErrorService extends Service {

    /**
     * Recreated on each start with unknown JSON properties ignored, so extra fields in the reply
     * do not fail parsing.
     */
    private static ObjectMapper mapper;
    private static Context ctx = null;
    private final IBinder binder = new LocalBinder();
    private volatile boolean running = false; // Flag this as true when the service is running and/or not to stop it.
    private volatile Thread thread = null;

    public class LocalBinder extends Binder {
        public ServerErrorService getService() {
            return ServerErrorService.this;
        }
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        running = true;
        ctx = this;

        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                do {
                    // Runs at once, then after every userUpdateInterval ms, until running turns
                    // false or a later start has begun a worker of its own.
                    sendServerErrors(ctx);
                    try {
                        Thread.sleep(CompanyConfigUtil.getLongValue("userUpdateInterval"));
                    } catch (InterruptedException e) {
                        Log.v("TESTER", " SERVER error Service interrupted");
                    }
                } while (running && thread == Thread.currentThread());
            }
        });
        thread.start();

        return Service.START_NOT_STICKY;
    }


    /**
     * An empty table sends no request at all.
     */
    private void sendServerErrors(Context context) {
        List<ServerError> errors = ServerErrorCRUD.getList("");
        if (errors.size() > 0) {
            VolleyCallback volleyCallback = new VolleyCallback() {
                @Override
                public void VolleyPostResponse(JSONObject response) {
                    try {
                        if (response.getInt("status") == VolleyUtil.RESPONSE_CODE_SUCCESS) {

                            // Reads the "ids" array as integers; a non-success status deletes
                            // nothing.
                            List<Integer> ids = Arrays.asList(mapper.readValue(response.getJSONArray("ids").toString(), Integer[].class));
                            for (int id : ids) {
                                // Looking each id up first skips ids with no stored row, such as
                                // ones already deleted by an earlier reply.
                                ServerError e = ServerErrorCRUD.getById(id);
                                if (e != null) {
                                    ServerErrorCRUD.delete(e.getRb());
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void VolleyOnErrorResponse(Exception error) {
                    // A failed request only logs, leaving every row for the next pass.
                    Log.d("TESTER", "error: " + error.toString());
                }
            };

            VolleyUtil.volleyPostRequest(volleyCallback,
                    JSONUtil.toJSONObject(convertToJSONArray(errors)),
                    context,
                    PreferencesUtil.getStringPreference(context, "serverUrl", ""),
                    "sendError",
                    DatabaseHelperUtil.getQueue());
        }
    }


    private JSONArray convertToJSONArray(List<ServerError> records) {
        JSONArray array = new JSONArray();
        for (ServerError record : records) {
            array.put(record.toJSON());
        }
        return array;
    }
}
