package com.cybedex.hr.exceptionlibrary.utils;

/**
 * Constant declarations for email settings used to send error report to server
 */

public class Constants {

    //email to send reports
    public final static String DebugMail = "bug@reports.example";

    //login email and password
    public static final String gmailLogInMail = "reporter@mail.example";
    public static final String gmailLogInPass = "PASSWORD_PLACEHOLDER";
}
