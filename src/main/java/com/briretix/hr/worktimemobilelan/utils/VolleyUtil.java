package com.briretix.hr.worktimemobilelan.utils;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.briretix.hr.worktimemobilelan.R;
import com.briretix.hr.worktimemobilelan.database.util.CompanyConfigUtil;
import com.briretix.hr.worktimemobilelan.exceptions.NoInternetException;
import com.briretix.hr.worktimemobilelan.interfaces.VolleyCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Builds service urls, sends JSON requests through Volley and maps Volley errors to numeric status
 * codes.
 */
public class VolleyUtil {

    public static final String PROTOCOL_DEFAULT = "https";

    /** General Response Codes **/
    public static final int RESPONSE_CODE_SUCCESS               = 200;
    public static final int RESPONSE_CODE_NOT_FOUND             = 404;
    public static final int RESPONSE_CODE_TIMEOUT               = 408;

    /** Volley Response Codes **/
    public static final int RESPONSE_CODE_CONNECTION_LOST       = 12163;
    public static final int RESPONSE_CODE_FORBIDDEN             = 403;
    public static final int RESPONSE_CODE_INTERNAL_ERROR        = 12004;
    public static final int RESPONSE_CODE_SERVICE_UNAVAILABLE   = 503;
    public static final int RESPONSE_CODE_INVALID_SERVER_RESPONSE = 12152;

    /** CUSTOM Response Codes **/
    public static final int RESPONSE_CODE_NO_INTERNET           = 90000;

    /** Timeouts **/
    public static final int SERVER_CALL_TIMEOUT_DEFAULT         = 1500;

    /**
     * POST REQUEST PREDEFINED URL
     * Volley POST request to the server url stored in the preferences.
     * @param jobject Json object containing request parameters
     * @param ctx Application context
     * @param tag Service name (The name of the method on the server)
     * */
    public static void volleyPostRequest(VolleyCallback volleyCallback, JSONObject jobject, Context ctx, String tag, RequestQueue requestQueue) {
        // If no serverUrl is stored, the host part of the url is empty.
        volleyPostRequest(volleyCallback, jobject, ctx, PreferencesUtil.getStringPreference(ctx, "serverUrl", ""), tag, requestQueue);
    }

    /**
     * POST REQUEST
     * Volley POST request - builds the service url from the server url and the stored protocol and folder.
     * @param jobject Json object containing request parameters
     * @param ctx Application context
     * @param serverUrl Wanted server url
     * @param tag Service name (The name of the method on the server)
     * */
    public static void volleyPostRequest(VolleyCallback volleyCallback, JSONObject jobject, Context ctx, String serverUrl, String tag, RequestQueue requestQueue) {

        String folderLocation   = PreferencesUtil.getStringPreference(ctx, "serverFolderLocation", "");
        String url              = PreferencesUtil.getStringPreference(ctx, "serverProtocol", PROTOCOL_DEFAULT) +
                                  "://" +
                                  serverUrl +
                                  (folderLocation.length() > 0 && !folderLocation.startsWith("/") ? "/" : "") +
                                  folderLocation +
                                  "/" +
                                  tag;

        //Get single call timeout
        int timeout = getTimeoutByRequestName(tag);

        volleyRequest(Request.Method.POST, volleyCallback, jobject, ctx, url, requestQueue, timeout);
    }

    /**
     * POST REQUEST CUSTOM URL
     * Volley POST request to a full service url.
     * @param jobject Json object containing request parameters
     * @param ctx Application context
     * @param url Wanted server service url
     * */
    public static void volleyPostRequest(VolleyCallback volleyCallback, JSONObject jobject, Context ctx, String url, RequestQueue requestQueue, int callTimeout) {
        // callTimeout is used as given, not looked up by tag.
        volleyRequest(Request.Method.POST, volleyCallback, jobject, ctx, url, requestQueue, callTimeout);
    }

    /**
     * GET REQUEST
     * Volley GET request - builds the service url from the server url and the stored protocol and folder.
     * @param ctx Application context
     * @param serverUrl Required predefined server url
     * @param tag Service name (The name of the method on the server)
     * */
    public static void volleyGetRequest(VolleyCallback volleyCallback, Context ctx, String serverUrl, String tag, RequestQueue requestQueue) {

        String folderLocation   = PreferencesUtil.getStringPreference(ctx, "serverFolderLocation", "");
        String url              = PreferencesUtil.getStringPreference(ctx, "serverProtocol", PROTOCOL_DEFAULT) +
                                  "://" +
                                  serverUrl +
                                  (folderLocation.length() > 0 && !folderLocation.startsWith("/") ? "/" : "") +
                                  folderLocation +
                                  "/" +
                                  tag;

        //Get single call timeout
        int timeout = getTimeoutByRequestName(tag);

        // GET requests never carry a body.
        volleyRequest(Request.Method.GET, volleyCallback, null, ctx, url, requestQueue, timeout);
    }

    /**
     * Volley request - sends the request and forwards the response or error to the callback.
     * @param method Call method (GET or POST ONLY)
     * @param jobject Json object containing request parameters
     * @param ctx Application context
     * @param url Server url
     * */
    private static void volleyRequest(int method, final VolleyCallback volleyCallback, final JSONObject jobject, final Context ctx, final String url, RequestQueue requestQueue, int callTimeout) {

        // A url ending in checkConnection is sent even when the local connectivity check fails.
        // Any other url fails at once with NoInternetException through the error callback, and
        // nothing is queued.
        if(!url.endsWith("checkConnection") && !DeviceUtils.checkConnection(ctx)){
            //We don't have connection means we shouldn't send request at all
            volleyCallback.VolleyOnErrorResponse(new NoInternetException(ctx.getString(R.string.volley_util_connection_lost)));
            return;
        }

        // Without a caller-supplied queue, the application's one queue is used (made once if needed).
        if(requestQueue == null){
            //use the shared queue
           DatabaseHelperUtil.setDataBaseHelper(ctx);
           requestQueue = DatabaseHelperUtil.getQueue();
        }

        Log.d("TESTER", url.trim());
        LoggingUtil.log("url: " + url.trim());
        if(jobject != null) {
            LoggingUtil.log("request: " + jobject.toString());
        }

        Response.Listener<JSONObject> response_listener = new Response.Listener<JSONObject>() {
           @Override
           public void onResponse(JSONObject response) {
               LoggingUtil.log("response: " + response.toString());
               volleyCallback.VolleyPostResponse(response);
           }
        };

        Response.ErrorListener error_listener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                volleyCallback.VolleyOnErrorResponse(error);
            }
        };

        // Volley reads the headers when it performs the request, so they use the token and tenant
        // values stored at that moment.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(method, url, jobject, response_listener, error_listener){

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> authParams = new HashMap<>();
                authParams.put("Authorization", "Bearer " + PreferencesUtil.getStringPreference(ctx, "jwtToken"));

                //Multi tenant headers, sent only when set
                String companyId = PreferencesUtil.getStringPreference(ctx, "companyId");
                Log.d("TESTER", "companyId: " + companyId);
                // The tenant headers are left out entirely when their stored values are empty.
                if(companyId.length() > 0){
                    authParams.put("tenant-id", companyId);
                }

                String tenantPass = PreferencesUtil.getStringPreference(ctx, "securityKey");
                if(tenantPass.length() > 0){
                    authParams.put("tenant-pass", tenantPass);
                }

                return authParams;
            }
        };

        //single attempt with the given timeout, no retries
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(callTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Responses are never cached. The clear below also empties the cache for every other
        // request that shares this queue.
        jsObjRequest.setShouldCache(false);
        requestQueue.getCache().clear();
        requestQueue.add(jsObjRequest);
    }

    /**
     * Get specific request timeout based on request specification
     * Bulk upload requests use the bulk timeout, all others the general timeout.
     */
    private static int getTimeoutByRequestName(String requestName){
        // The match is exact and case-sensitive, so a tag must equal one of these names letter for
        // letter to get the bulk timeout.
        if(
               requestName.equals("saveFailedAttendance")
            || requestName.equals("saveFailedSnapshoots")
        ){
            // Values are in milliseconds: 30000 for bulk calls and 1500 by default for all others.
            return CompanyConfigUtil.getIntValue("serverBulkCallTimeout", 30000);
        }
        else{
            return CompanyConfigUtil.getIntValue("serverCallTimeout", SERVER_CALL_TIMEOUT_DEFAULT);
        }
    }

    public static int parseVolleyErrorStatus(VolleyError vErr){
        try{
            // When the server replied, its HTTP status is returned. With no response,
            // networkResponse is null, the access throws, and the error type picks the code
            // instead.
            return vErr.networkResponse.statusCode;
        }
        catch (Exception ex){
            //no network response - map the error type to a status code
            if(vErr instanceof TimeoutError){
                return RESPONSE_CODE_TIMEOUT;
            }
            else if(vErr instanceof NoConnectionError){
                return RESPONSE_CODE_CONNECTION_LOST;
            }
            else if(vErr instanceof AuthFailureError){
                return RESPONSE_CODE_FORBIDDEN;
            }
            else if(vErr instanceof ServerError){
                return RESPONSE_CODE_INTERNAL_ERROR;
            }
            else if(vErr instanceof NetworkError){
                return RESPONSE_CODE_SERVICE_UNAVAILABLE;
            }
            else if(vErr instanceof ParseError){
                return RESPONSE_CODE_INVALID_SERVER_RESPONSE;
            }
            else if(vErr instanceof NoInternetException){
                return RESPONSE_CODE_NO_INTERNET;
            }
            else{
                // Unknown error types get the same code as ServerError.
                return RESPONSE_CODE_INTERNAL_ERROR;
            }
        }
    }

    public static JSONObject createResponse(int status, String message){
        JSONObject response = new JSONObject();
        try {
            response.put("status", status);
            // A null message leaves the message key out of the object.
            response.put("message", message);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

}
