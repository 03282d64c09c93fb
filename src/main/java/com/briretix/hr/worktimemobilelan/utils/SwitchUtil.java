/*
 * Converts booleans to and from the exact strings "true" and "false".
 */
package com.briretix.hr.worktimemobilelan.utils;

public class SwitchUtil {

    public static boolean getValue(String val) {
        // Case-sensitive, so "TRUE" yields false; a null string throws.
        if (val.equals("true")) {
            return true;
        }
        return false;
    }

    public static String setValue(Boolean val) {
        // A null Boolean throws when unboxed here.
        if (val == true) {
            return "true";
        } else {
            return "false";
        }
    }
}
