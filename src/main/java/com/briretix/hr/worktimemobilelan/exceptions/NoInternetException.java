package com.briretix.hr.worktimemobilelan.exceptions;

import com.android.volley.VolleyError;

public class NoInternetException extends VolleyError {
    int statusCode = 90000;
    String message = "";

    /**
     * Keeps the text in this class's own field; the superclass constructor never receives it.
     */
    public NoInternetException(String message) {

        this.message = message;
    }

    public NoInternetException() {

    }

}
