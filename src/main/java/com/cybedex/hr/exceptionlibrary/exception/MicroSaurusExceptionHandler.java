/*
 * Uncaught-exception handler that turns a crash into an emailed report. uncaughtException writes
 * the throwable's stack trace to a string and starts ExceptionActivity with that trace and four
 * dialog strings looked up by name, then exits the process. The activity calls back into sendEmail
 * or saveToDatabase. Each of those builds the report with createReport and hands the mail or the
 * insert to a new thread. The static context is set by the constructor and by both of those calls,
 * and it is read by the resource lookups, the preference dump and the database helper.
 */
package com.cybedex.hr.exceptionlibrary.exception;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;

import com.cybedex.hr.exceptionlibrary.activity.ExceptionActivity;
import com.cybedex.hr.exceptionlibrary.database.SQLiteDBContract;
import com.cybedex.hr.exceptionlibrary.database.SQLiteDBHelper;
import com.cybedex.hr.exceptionlibrary.utils.Constants;
import com.cybedex.hr.exceptionlibrary.utils.GMailSender;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

public class MicroSaurusExceptionHandler implements java.lang.Thread.UncaughtExceptionHandler  {

	/**
	 * Every static helper here reads this field, so the constructor, sendEmail or saveToDatabase
	 * must set it first; each call replaces the previous value.
	 */
	public static Context context;
	public static final String TAG = MicroSaurusExceptionHandler.class.getName();

	public MicroSaurusExceptionHandler(Context context) {
		MicroSaurusExceptionHandler.context = context; // App context
	}

    public static void sendEmail(String stacktrace, Context context){
		try
		{
			MicroSaurusExceptionHandler.context = context;
			// The report is built on the calling thread. If a string resource is missing, this
			// throws, the outer catch prints it, and no mail thread is started.
			final Spanned spanned = createReport(stacktrace,context);
			// Mail goes out on its own thread. Failures there are only logged, and a stored copy of the
			// trace is deleted only once the mail is sent.
			Thread mailThread = new Thread(){
			    public void run(){
			    	try{
			    		GMailSender sender = new GMailSender(Constants.gmailLogInMail, Constants.gmailLogInPass);
			    		sender.sendMail(MicroSaurusExceptionHandler.getStringResource("bugreport_subject"), spanned.toString(), Constants.gmailLogInMail, "bugs@company.example");
			    		SQLiteDBHelper dbh = new SQLiteDBHelper(MicroSaurusExceptionHandler.context);
			    		SQLiteDatabase database = dbh.getWritableDatabase();
			    		// The delete matches on the raw trace, not on the HTML report, because the
			    		// raw trace is what addReport stored.
			    		database.delete(SQLiteDBContract.TABLE_NAME, SQLiteDBContract.COLUMN_STACKTRACE + "=?", new String[]{stacktrace});
			    		database.close();
			    		dbh.close();
					}catch (Exception ex) {
			            Log.e("SendMail", ex.getMessage(), ex);
			        }
			    }
			};
			mailThread.start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
     }

    public static void saveToDatabase(String stacktrace, Context context){
		try
		{	
			MicroSaurusExceptionHandler.context = context;
			// The report is built here even though only the raw trace is saved, so a missing
			// resource makes this throw and nothing is stored.
			final Spanned spanned = createReport(stacktrace,context);
			Thread saveThread = new Thread(){
			    public void run(){
			    	try{		    		
			    		spanned.toString();
			    		SQLiteDBHelper dbh = new SQLiteDBHelper(MicroSaurusExceptionHandler.context);
			    		SQLiteDatabase database = dbh.getWritableDatabase();
			    		dbh.addReport(stacktrace, database);
			    		database.close();
			    		dbh.close();     		    		
					}catch (Exception ex) {
			            Log.e("SaveToDatabase", ex.getMessage(), ex);
			        }
			    }
			};
			saveThread.start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
     }
	
	public static String getStringResource(String stringName) throws Exception {
		// getIdentifier returns 0 when the app package has no string of that name, and that is the
		// only case that throws here; for example, a missing bugreport_subject makes createReport
		// fail.
		int resourceId = context.getResources().getIdentifier(stringName, "string", context.getPackageName());
		if (resourceId != 0)
			return context.getString(resourceId);
		else
			throw new Exception("Resource '" + context.getPackageName() + ":string/" + stringName + "'. Please put the resource in strings.xml");
	}
	
	public static String[] getStringArrayResource(String stringName) throws Exception {
		int resourceId = context.getResources().getIdentifier(stringName, "array", context.getPackageName());
		if (resourceId != 0)
			return context.getResources().getStringArray(resourceId);
		else
			throw new Exception("Resource '" + context.getPackageName() + ":string/" + stringName + "'. Please put the resource in strings.xml");
	}
	
    protected static String logConfigParams(Boolean inHTML) {
        String buf = "***PARAMS***" + (inHTML?"<br>":"\n");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        Map<String, ?> keyList = prefs.getAll();

        // The size check is needed because the do-while calls next() before hasNext(); with no
        // preferences, next() would throw NoSuchElementException.
        if (keyList.size() > 0) {
	        Iterator<String> keyI = keyList.keySet().iterator();

	        do {
	            String keyName = keyI.next();
	            try {
	            // A null preference value throws on toString, and the empty catch then drops that
	            // key from the list.
	            buf += keyName + " => " + keyList.get(keyName).toString() + (inHTML?"<br>":"\n");
	            } catch (Exception ignet) {
	            }
	        } while (keyI.hasNext());
        }

        return buf;
    }
    
	private static Spanned createReport(String stacktrace, Context context) throws Exception{
		String report = "";			
		report += "<b>" + MicroSaurusExceptionHandler.getStringResource("bugreport_subject") + "</b><br>";
	    report += "Report created: " + new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.S").format(new Date()) + "<br><br>";
	    report += "<b>Application: " + getStringResource("app_name") + " v" + getAppVersion(context) + "</b><br><br>";
	    report += "Device: " + Build.DEVICE + "<br>";
	    report += "Manufacturer: " + Build.MANUFACTURER + "<br>";
	    report += "Model: " + Build.MODEL + "<br>";
	    report += "Product name: " + Build.PRODUCT + "<br>";
	    report += "Android version: " + Build.VERSION.RELEASE + "<br><br>";
	    report += logConfigParams(true) + "<br><br>";
	    report += "<b>Stack trace: </b><br>";
	    // Html.fromHtml treats plain newlines as spaces, so they become <br> to keep one frame per
	    // line; the trace is escaped first, so frames such as <init> are kept as text.
	    report += TextUtils.htmlEncode(stacktrace).replace("\n", "<br>");

		return Html.fromHtml(report);
	}

	

	/**
	 * Returns an empty string when the package manager can't find this package, so the header then
	 * ends in a bare "v".
	 */
	private static String getAppVersion(Context context) {
		String app_ver = "";
		try {
			app_ver = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return app_ver;		
	}
	
	@Override
	public void uncaughtException(Thread t, Throwable e) {
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		// The trace goes into a string first so that it can travel as an intent extra.
		e.printStackTrace(printWriter);
		String stacktrace = result.toString();
		printWriter.close();
		try{
			Log.e(TAG, "CustomExceptionHandler: " + e);
			// If any of the four dialog strings is missing, getStringResource throws before
			// startActivity, the catch logs the error, and the crash is neither mailed nor stored.
			Intent intent = new Intent(context,ExceptionActivity.class);
			intent.putExtra("bugReport", stacktrace);
			intent.putExtra(ExceptionActivity.DIALOG_HEADER, getStringResource(ExceptionActivity.DIALOG_HEADER));
			intent.putExtra(ExceptionActivity.DIALOG_QUESTION, getStringResource(ExceptionActivity.DIALOG_QUESTION));
			intent.putExtra(ExceptionActivity.DIALOG_SEND, getStringResource(ExceptionActivity.DIALOG_SEND));
			intent.putExtra(ExceptionActivity.DIALOG_DONT_SEND, getStringResource(ExceptionActivity.DIALOG_DONT_SEND));
			// NEW_TASK is required to start an activity from a context that is not an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
		}
		catch(Exception popupException){
			Log.e(TAG, "Unhandled Errors Error: ", popupException);
		}
		// The process ends whether or not the launch succeeded, so the trace survives only in the
		// intent extra.
		System.exit(0);
	}

}
