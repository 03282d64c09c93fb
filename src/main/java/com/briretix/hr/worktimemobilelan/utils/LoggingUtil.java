/*
 * Sends debug-level log lines to Logcat only while Constants.WRITE_LOG is true, using the tag
 * TESTER when none is given.
 */
package com.briretix.hr.worktimemobilelan.utils;

import android.util.Log;

public class LoggingUtil {
//write your log only with this method, do not use android.util.Log anywhere
    public static void log(String log) {
        log("TESTER", log);
    }
    public static void log(String tag,String log) {
        if (Constants.WRITE_LOG){
            Log.d(tag, log);

        }
    }
}
