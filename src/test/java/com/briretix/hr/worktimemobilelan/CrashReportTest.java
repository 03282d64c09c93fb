/*
 * Follows crash reports of the exception library from ExceptionActivity onward. It covers mailing
 * through TestSupport's SMTP server, whose received mails are read back from its /control/state
 * endpoint, storing the report in the library's SQLite table when there is no network, and
 * resending stored rows. It also checks that the report service stops itself. The mail tests point
 * the send at that server through system properties, which each test clears in finally so they do
 * not reach other tests. Each report's exception message carries a unique token so its mail or row
 * can be told apart from others.
 */
package com.briretix.hr.worktimemobilelan;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.cybedex.hr.exceptionlibrary.activity.ExceptionActivity;
import com.cybedex.hr.exceptionlibrary.database.SQLiteDBContract;
import com.cybedex.hr.exceptionlibrary.database.SQLiteDBHelper;
import com.cybedex.hr.exceptionlibrary.exception.MicroSaurusExceptionHandler;
import com.cybedex.hr.exceptionlibrary.service.ErrorReportService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.PrintWriter;
import java.io.StringWriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * MicroSaurusExceptionHandler.uncaughtException ends with System.exit(0), which would end the test
 * JVM; so these tests start ExceptionActivity with the intent the handler builds (the same extras,
 * from the same string resources) and follow the report from there.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Test
    public void anUncaughtExceptionIsMailed() throws Exception {
        // microsourus_crash_reports=true in the raw config
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof MicroSaurusExceptionHandler);
        // These system properties point the send at TestSupport's SMTP port without SSL.
        System.setProperty("mail.smtp.host", "127.0.0.1");
        System.setProperty("mail.smtp.port", String.valueOf(TestSupport.smtpPort()));
        System.setProperty("mail.smtp.ssl.enable", "false");
        try {
            // nanoTime makes the token unique, so a mail from an earlier test cannot match.
            String token = "mailed-" + System.nanoTime();
            Robolectric.buildActivity(ExceptionActivity.class, report(token)).create();

            JSONObject[] mail = new JSONObject[1];
            // The found mail is kept in the array from inside the lambda so the assertions below
            // can use it.
            TestSupport.waitFor(() -> (mail[0] = mail(token)) != null);
            assertEquals("Crash report", mail[0].getString("subject"));
            assertEquals("bugs@company.example", mail[0].getJSONArray("to").getString(0));
            assertTrue(mail[0].getString("data").contains("Application: WorkTime Mobile LAN v3.8.3"));
        } finally {
            System.clearProperty("mail.smtp.host");
            System.clearProperty("mail.smtp.port");
            System.clearProperty("mail.smtp.ssl.enable");
        }
    }

    @Test
    public void withoutAMobileNetworkTheReportIsStored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A null active network makes the device look offline, so the report is stored instead of
        // sent.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Intent report = report("stored");
        Robolectric.buildActivity(ExceptionActivity.class, report).create();

        // The library's own helper opens the database the activity writes to.
        SQLiteDatabase db = new SQLiteDBHelper(app).getReadableDatabase();
        // Exactly one row holds this report's stack trace.
        TestSupport.waitFor(() -> DatabaseUtils.queryNumEntries(db, SQLiteDBContract.TABLE_NAME,
                "stacktrace=?", new String[]{report.getStringExtra("bugReport")}) == 1);
    }

    @Test
    public void aStoredReportIsDeletedOnlyOnceItIsMailed() throws Exception {
        SQLiteDBHelper helper = new SQLiteDBHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getWritableDatabase();
        String token = "kept-" + System.nanoTime();
        // The report is stored directly in the table before any mail setting is made.
        helper.addReport(token, db);
        System.setProperty("mail.smtp.host", "127.0.0.1");
        // No server listens on the free port, so the first send fails.
        System.setProperty("mail.smtp.port", String.valueOf(TestSupport.freePort()));
        System.setProperty("mail.smtp.ssl.enable", "false");
        try {
            // The call returns true, yet one second later the row is still there because nothing
            // was mailed.
            assertTrue(helper.getReportfromTable(db));
            Thread.sleep(1000);
            assertEquals(1, DatabaseUtils.queryNumEntries(db, SQLiteDBContract.TABLE_NAME));

            // With the real SMTP port the same call mails the report and then deletes its row.
            System.setProperty("mail.smtp.port", String.valueOf(TestSupport.smtpPort()));
            assertTrue(helper.getReportfromTable(db));
            TestSupport.waitFor(() -> mail(token) != null
                    && DatabaseUtils.queryNumEntries(db, SQLiteDBContract.TABLE_NAME) == 0);
        } finally {
            System.clearProperty("mail.smtp.host");
            System.clearProperty("mail.smtp.port");
            System.clearProperty("mail.smtp.ssl.enable");
        }
    }

    @Test
    public void theReportServiceStopsItselfOnceNothingIsLeft() {
        // Started with no report stored, the service stops itself once the main looper has run.
        ErrorReportService service = Robolectric.buildService(ErrorReportService.class).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** The intent MicroSaurusExceptionHandler.uncaughtException starts for an exception. */
    private static Intent report(String message) throws Exception {
        // The printed stack trace, with the token in its message, becomes the bugReport extra.
        StringWriter trace = new StringWriter();
        new IllegalStateException(message).printStackTrace(new PrintWriter(trace));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExceptionActivity.class);
        intent.putExtra("bugReport", trace.toString());
        // Each dialog-text extra is filled from the handler's own string lookup for that key.
        for (String extra : new String[]{ExceptionActivity.DIALOG_HEADER, ExceptionActivity.DIALOG_QUESTION,
                ExceptionActivity.DIALOG_SEND, ExceptionActivity.DIALOG_DONT_SEND}) {
            intent.putExtra(extra, MicroSaurusExceptionHandler.getStringResource(extra));
        }
        return intent;
    }

    private static JSONObject mail(String token) {
        try {
            JSONArray mails = TestSupport.call("GET", "/control/state", null).getJSONArray("mails");
            for (int i = 0; i < mails.length(); i++) {
                // Quoted-printable soft line breaks "=\r\n" are removed, so a token split across
                // lines still matches.
                if (mails.getJSONObject(i).getString("data").replace("=\r\n", "").contains(token)) {
                    return mails.getJSONObject(i);
                }
            }
            return null;
        } catch (Exception e) {
            // A failing control call fails the test instead of reading as no mail.
            throw new AssertionError(e);
        }
    }
}
