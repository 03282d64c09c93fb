/*
 * Holds the recipient address for error report mail and the sender login. Each login value is
 * taken from a system property when that property is set, and otherwise from the given default.
 */
package com.cybedex.hr.exceptionlibrary.utils;

/**
 * Constant declarations for email settings used to send error report to server
 */

public class Constants {

    //email to send reports
    public final static String DebugMail = "bug@reports.example";

    //login email and password: the system properties mail.smtp.user and mail.smtp.password, else these defaults
    public static final String gmailLogInMail = System.getProperty("mail.smtp.user", "reporter@mail.example");
    /**
     * Both values are read once at class initialization, so later changes to the properties are
     * not seen.
     */
    public static final String gmailLogInPass = System.getProperty("mail.smtp.password", "YOUR_MAIL_PASSWORD");
}
