/*
 * Callback pair for a request: a JSON response on success, an exception on error.
 */
package com.briretix.hr.worktimemobilelan.interfaces;

import org.json.JSONObject;

public interface VolleyCallback {
    void VolleyPostResponse(JSONObject response);
    void VolleyOnErrorResponse(Exception e);
}
