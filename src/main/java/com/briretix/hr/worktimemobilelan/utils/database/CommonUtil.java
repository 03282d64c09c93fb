/*
 * Puts a long value into a JSON object under a key, printing and swallowing any JSONException
 * instead of throwing.
 */
package com.briretix.hr.worktimemobilelan.utils.database;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtil {

    public static void fillJSON(JSONObject json, String key, long value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
