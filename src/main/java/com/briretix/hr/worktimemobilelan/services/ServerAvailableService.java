/*
 * Polls the server's "checkConnection" endpoint on a background loop and turns the answers into
 * service control and status broadcasts. onStartCommand sets the shared static context and resets
 * the success count, then the loop calls isServerAvailable every checkConnectionInterval ms until
 * onDestroy clears running. Answers arrive later in Volley callbacks, which raise or reset the
 * shared count and start or stop the other services through MainActivity. Both outcomes broadcast
 * on "SERVER_STATUS_BROADCAST".
 */
package com.briretix.hr.worktimemobilelan.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.android.volley.VolleyError;
import com.briretix.hr.worktimemobilelan.activity.MainActivity;
import com.briretix.hr.worktimemobilelan.interfaces.VolleyCallback;
import com.briretix.hr.worktimemobilelan.utils.DatabaseHelperUtil;
import com.briretix.hr.worktimemobilelan.utils.PreferencesUtil;
import com.briretix.hr.worktimemobilelan.utils.ServicesUtil;
import com.briretix.hr.worktimemobilelan.utils.VolleyUtil;
import com.briretix.hr.worktimemobilelan.utils.database.CompanyConfigUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerAvailableService extends Service {

    private static final String TAG = ServerAvailableService.class.getSimpleName();
    /**
     * Static so the static check and its callbacks can reach it; isServerAvailable needs
     * onStartCommand to have set it first.
     */
    private static Context ctx = null;
    /**
     * Successful checks since the last failure or start; shared by every callback.
     */
    private static int successCounter = 0;

    private final IBinder binder = new LocalBinder();
    private boolean running = false; // Flag this as true when the service is running and/or not to stop it.
    private Thread thread = null;


    public class LocalBinder extends Binder {
        public ServerAvailableService getService() {
            return ServerAvailableService.this;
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

        running = true;
        ctx = this;
        successCounter = 0;

        // The sleep length is read anew each pass, so a changed interval applies from the next
        // wait.
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                do {
                    isServerAvailable();
                    try {
                        Thread.sleep(CompanyConfigUtil.getLongValue("checkConnectionInterval"));
                    } catch (InterruptedException e) {
                        Log.v(TAG, " User Service interrupted");
                    }
                } while (running);
            }
        });
        thread.start();

        return Service.START_NOT_STICKY;
    }

    public static void isServerAvailable() {
        VolleyCallback volleyCallback = new VolleyCallback() {
            @Override
            public void VolleyPostResponse(JSONObject response) {
                try {
                    if (response.getBoolean("result")) {
                        // Fires only when the count reaches exactly 3, so the fourth and later
                        // successes send no new start.
                        if (++successCounter == 3) {
                            MainActivity.startServices();
                        }
                        ServicesUtil.sendBroadcastRequestResult(ctx, "SERVER_STATUS_BROADCAST", VolleyUtil.createResponse(VolleyUtil.RESPONSE_CODE_SUCCESS, response.getString("message")));
                    } else {
                        serverErrorHandler(VolleyUtil.createResponse(VolleyUtil.RESPONSE_CODE_INTERNAL_ERROR, response.getString("message")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void VolleyOnErrorResponse(Exception error) {
                // The error is cast to VolleyError, so this callback expects only Volley errors.
                serverErrorHandler(VolleyUtil.createResponse(VolleyUtil.parseVolleyErrorStatus((VolleyError) error), "Error"));
            }
        };

        VolleyUtil.volleyGetRequest(
                volleyCallback,
                ctx,
                PreferencesUtil.getStringPreference(ctx, "serverUrl", ""),
                "checkConnection",
                DatabaseHelperUtil.getQueue());
    }


    /**
     * Resets the count only if it was above zero: success, success, then failure takes it 2 to 0
     * and calls stopServices, while repeated failures at 0 only broadcast.
     */
    private static void serverErrorHandler(JSONObject response) {
        Log.d("TESTER", response.toString());
        if (successCounter > 0) {
            successCounter = 0;
            MainActivity.stopServices();
        }
        ServicesUtil.sendBroadcastRequestResult(ctx, "SERVER_STATUS_BROADCAST", response);
    }

}
