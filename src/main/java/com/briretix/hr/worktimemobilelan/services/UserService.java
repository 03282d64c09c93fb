/*
 * Keeps the local user table in step with the server by asking, on a timer, for users changed
 * since the last successful sync. Each pass records the current time as a pending mark, sends it
 * with the stored "lastUpdateUser" time to "getUserData", and, once a non-empty result arrives,
 * hands the users to UserUtil and promotes the pending mark to "lastUpdateUser". The static mapper
 * and context are set in onStartCommand, which checkForUserChanges relies on. Request errors go to
 * ServicesUtil.handleExpiredToken.
 */
package com.briretix.hr.worktimemobilelan.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.briretix.hr.worktimemobilelan.database.model.User;
import com.briretix.hr.worktimemobilelan.dtos.GetUserDTO;
import com.briretix.hr.worktimemobilelan.interfaces.VolleyCallback;
import com.briretix.hr.worktimemobilelan.utils.DatabaseHelperUtil;
import com.briretix.hr.worktimemobilelan.utils.PreferencesUtil;
import com.briretix.hr.worktimemobilelan.utils.ServicesUtil;
import com.briretix.hr.worktimemobilelan.utils.VolleyUtil;
import com.briretix.hr.worktimemobilelan.utils.database.CompanyConfigUtil;
import com.briretix.hr.worktimemobilelan.utils.database.UserUtil;

import java.util.List;

import org.json.JSONObject;

public class UserService extends Service {

    private static final String TAG = DateAndTimeService.class.getSimpleName();
    private static Context ctx = null;
    private static ObjectMapper mapper;
    private final IBinder binder = new UserService.LocalBinder();

    private volatile boolean running = false; // Flag this as true when the service is running and/or not to stop it.
    private volatile Thread thread = null;


    public class LocalBinder extends Binder {
        public UserService getService() {
            return UserService.this;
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
                    checkForUserChanges(ctx, generateJsonForRequest());
                    try {
                        Thread.sleep(CompanyConfigUtil.getLongValue("userUpdateInterval"));
                    } catch (InterruptedException e) {
                        Log.v(TAG, " User Service interrupted");
                    }
                } while (running && thread == Thread.currentThread());
            }
        });
        thread.start();

        return Service.START_NOT_STICKY;
    }

    /**
     * Saves the request time under "tempUpdateUserMillis" before sending, so the reply handler can
     * commit the same moment; with no stored "lastUpdateUser" the window starts at 0.
     */
    private JSONObject generateJsonForRequest() {
        long millis = System.currentTimeMillis();
        PreferencesUtil.putLongPreference(ctx, "tempUpdateUserMillis", millis);
        GetUserDTO dto = new GetUserDTO(PreferencesUtil.getLongPreference(ctx, "lastUpdateUser", 0),
                millis);
        return dto.toJSON();
    }

    /**
     * Static and using the static mapper, so it needs a prior onStartCommand even when called from
     * outside.
     */
    public static void checkForUserChanges(Context context, JSONObject jsonObject) {
        VolleyCallback volleyCallback = new VolleyCallback() {
            @Override
            public void VolleyPostResponse(JSONObject response) {
                try {
                    // An empty result leaves "lastUpdateUser" unchanged, so the next request asks
                    // again from the same starting time.
                    if (response.getJSONArray("result").length() > 0) {
                        UserUtil.checkForChanges(mapper.readValue(response.getString("result"), new TypeReference<List<User>>() {}));
                        // Committed only after checkForChanges returns; if parsing or applying
                        // throws, the mark is not moved and the same window is asked for again.
                        PreferencesUtil.putLongPreference(context, "lastUpdateUser", PreferencesUtil.getLongPreference(context, "tempUpdateUserMillis", 0));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void VolleyOnErrorResponse(Exception error) {
                // Uses the service's static context, not the context passed in.
                ServicesUtil.handleExpiredToken(ctx, error);
            }
        };

        VolleyUtil.volleyPostRequest(volleyCallback,
                jsonObject,
                context,
                PreferencesUtil.getStringPreference(context, "serverUrl", ""),
                "getUserData",
                DatabaseHelperUtil.getQueue());
    }
}
