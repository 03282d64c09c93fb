/*
 * Fetches a JWT for this device from the server and retries until it succeeds or a configured
 * number of failures is reached. onStartCommand resets the error count and starts a worker that
 * calls serviceFunctionality and then sleeps jwtInterval (3000 ms by default). Each call posts the
 * device UUID to getMobileToken through Volley. The callback either stores the token and sets
 * MainActivity.hasToken, or counts an error. Success, too many errors or onDestroy clear the
 * static running flag, which ends the loop and stops the service.
 */
package com.briretix.hr.worktimemobilelan.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.briretix.hr.worktimemobilelan.activity.MainActivity;
import com.briretix.hr.worktimemobilelan.database.util.CompanyConfigUtil;
import com.briretix.hr.worktimemobilelan.interfaces.VolleyCallback;
import com.briretix.hr.worktimemobilelan.utils.DatabaseHelperUtil;
import com.briretix.hr.worktimemobilelan.utils.DeviceUtils;
import com.briretix.hr.worktimemobilelan.utils.JSONUtil;
import com.briretix.hr.worktimemobilelan.utils.PreferencesUtil;
import com.briretix.hr.worktimemobilelan.utils.ServicesUtil;
import com.briretix.hr.worktimemobilelan.utils.VolleyUtil;

import org.json.JSONObject;

public class JwtTokenService extends Service {

    /**
     * Static and volatile because the Volley callbacks, the worker thread and onDestroy all read
     * or write it.
     */
    private static volatile boolean running = false;
    private final IBinder binder = new LocalBinder();
    /**
     * Holds the newest worker. An older thread sees that it no longer matches and leaves its loop,
     * so a restart does not leave two loops polling.
     */
    private static volatile Thread t = null;
    private static Context ctx = null;
    private static final String TAG = DateAndTimeService.class.getSimpleName();
    /**
     * Counts failures since the last start and is reset to 0 in onStartCommand.
     */
    private static int errorCounter = 0;

    /**
     * Kill service when application exit.
     */
    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    /**
     * Main service background worker trigger.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ctx = this;
        running = true;
        errorCounter = 0;
        t = new Thread(new Runnable() {
            public void run() {
                do {
                    serviceFunctionality();
                    // The sleep is skipped once running is cleared, so the thread can exit without
                    // waiting a full interval.
                    if (running) {
                        try {
                            // The interval is read on every pass, so a changed config value
                            // applies to the next wait.
                            Thread.sleep(CompanyConfigUtil.getLongValue("jwtInterval", 3000));
                        } catch (InterruptedException e) {
                            Log.v(TAG, "Service interrupted");
                        }
                    }
                } while (running && t == Thread.currentThread());
                Log.d("TESTER","Kill service: JwtTokenService");
                stopSelf();
            }
        });
        t.start();
        return START_NOT_STICKY;
    }

    /**
     * Main service background worker.
     */
    public static void serviceFunctionality() {
        if (!running) {
            return;
        }
        // With no connection, no request is sent and no error is counted, so time offline does not
        // use up attempts.
        if (!MainActivity.hasConnection) {
            return;
        }
        JSONObject jsonResult = new JSONObject();
        JSONUtil.addToJSONObject(jsonResult, "mobileUID", DeviceUtils.findDeviceUUID(ctx));
        VolleyCallback volleyCallback = new VolleyCallback() {
            @Override
            public void VolleyPostResponse(JSONObject response) {
                Log.d("TESTER","json: token response received");
                try {
                    // Success needs a non-empty result object whose status equals
                    // RESPONSE_CODE_SUCCESS. A missing result or jwtToken throws and is counted as
                    // an error, like a bad status.
                    if (response.getJSONObject("result").length() > 0 && response.getJSONObject("result").getInt("status") == VolleyUtil.RESPONSE_CODE_SUCCESS) {
                        PreferencesUtil.putStringPreference(ctx, "jwtToken", response.getJSONObject("result").getString("jwtToken"));
                        MainActivity.hasToken = true;
                        running = false;
                    } else {
                        handleErrors();
                    }
                } catch (Exception e) {
                    handleErrors();
                }
            }

            @Override
            public void VolleyOnErrorResponse(Exception e) {
                Log.d("TESTER","error: " + e.toString());
                handleErrors();
            }
        };
        // serverUrl defaults to an empty string. The request is asynchronous, so the worker goes
        // on to sleep and may send the next request before this response arrives.
        VolleyUtil.volleyPostRequest(volleyCallback, jsonResult, ctx, PreferencesUtil.getStringPreference(ctx, "serverUrl", ""), "getMobileToken", DatabaseHelperUtil.getQueue());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private static void handleErrors() {
        errorCounter++;
        // With the default of 5, the fifth failure stops the loop and sends
        // TOKEN_CAN_NOT_BE_RETRIEVED_BROADCAST. Any later failure from a request already in flight
        // also meets the limit and sends it again.
        if (errorCounter >= CompanyConfigUtil.getIntValue("jwtNumberOfInvalidAttempts", 5)) {
            running = false;
            ServicesUtil.sendBroadcastRequestResult(ctx, "TOKEN_CAN_NOT_BE_RETRIEVED_BROADCAST");
        }
    }

    public class LocalBinder extends Binder {
        public JwtTokenService getService() {
            return JwtTokenService.this;
        }
    }
}
