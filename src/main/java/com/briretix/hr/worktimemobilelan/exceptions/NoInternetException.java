/*
 * A Volley error signalling no network, carrying VolleyUtil's no-internet response code and an
 * optional message that defaults to empty.
 */
package com.briretix.hr.worktimemobilelan.exceptions;

import com.android.volley.VolleyError;
import com.briretix.hr.worktimemobilelan.utils.VolleyUtil;

public class NoInternetException extends VolleyError {
    int statusCode = VolleyUtil.RESPONSE_CODE_NO_INTERNET;
    String message = "";

    public NoInternetException(String message) {

        this.message = message;
    }

    public NoInternetException() {

    }

}
