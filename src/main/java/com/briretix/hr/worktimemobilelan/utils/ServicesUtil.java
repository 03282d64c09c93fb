/*
 * Helpers used by services: request results go out as broadcasts whose action is a caller-given
 * tag, with an optional JSON body as a string extra. checkServiceRunning scans the running
 * services for a given class. handleExpiredToken reads a Volley error's status through VolleyUtil
 * and, on 401, broadcasts TOKEN_EXPIRED_BROADCAST_INTENT.
 */
package com.briretix.hr.worktimemobilelan.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.volley.VolleyError;

import org.json.JSONObject;

public class ServicesUtil {

    public static final String BROADCAST_ITEM_EXTRA                         = "ITEM_EXTRA";
    public static final String TOKEN_CAN_NOT_BE_RETRIEVED_BROADCAST_INTENT  = "TOKEN_CAN_NOT_BE_RETRIEVED_BROADCAST";
    public static final String TOKEN_EXPIRED_BROADCAST_INTENT               = "TOKEN_EXPIRED_BROADCAST";

    /**
     * Broadcast response intent with pre-determined tag of the relevant item
     */
    public static void sendBroadcastRequestResult(Context ctx, String tag){
        // Passing null sends the intent with no extra at all.
        sendBroadcastRequestResult(ctx, tag, null);
    }

    /**
     * Broadcast response intent with extra data with pre-determined tag of the relevant item
     */
    public static void sendBroadcastRequestResult(Context ctx, String tag, JSONObject responseBody){
        Intent localIntent = new Intent(tag);

        if(responseBody != null){
            // Receivers read the body back as a string under BROADCAST_ITEM_EXTRA and must parse
            // it into JSON themselves.
            localIntent.putExtra(BROADCAST_ITEM_EXTRA, responseBody.toString());
        }

        ctx.sendBroadcast(localIntent);
    }

    /**
     * Check if running service
     */
    @SuppressWarnings("deprecation")
    public static boolean checkServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service, so the whole list is checked against
        // the fully qualified class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static void handleExpiredToken(Context context, Exception err){
        // The cast requires err to be a VolleyError; the status is the HTTP code, or one mapped
        // from the error type when there is no network response.
        int status = VolleyUtil.parseVolleyErrorStatus((VolleyError) err);
        Log.d("TESTER", "error status: " + status);

        //Unauthorized - notify listeners that the token expired
        if(status == 401){
            sendBroadcastRequestResult(context, TOKEN_EXPIRED_BROADCAST_INTENT);
        }
    }

}
