/*
 * Puts a long into a JSON object, printing and swallowing any JSONException so the summary
 * builders need no try block.
 */
package com.briretix.hr.worktimemobilelan.database.util;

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
