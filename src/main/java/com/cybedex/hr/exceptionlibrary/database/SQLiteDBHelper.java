/*
 * Opens Optimapper.db through SQLiteOpenHelper and runs operations on the report table, each on a
 * database the caller has already opened. The handler builds one helper per background task, gets
 * a writable database, calls addReport or deletes a row, then closes both. getReportfromTable goes
 * the other way: it hands each stored trace back to the handler's sendEmail, which deletes that
 * row once its mail is sent. The context for that callback is kept in a static field.
 */
package com.cybedex.hr.exceptionlibrary.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.cybedex.hr.exceptionlibrary.exception.MicroSaurusExceptionHandler;

public class SQLiteDBHelper extends SQLiteOpenHelper {
	private static final String TAG = SQLiteDBHelper.class.getName();
	
	/**
	 * This field is shared by all instances and is overwritten by each constructor, so
	 * getReportfromTable passes sendEmail the context of the helper built most recently.
	 */
	private static Context context;
	
	public SQLiteDBHelper(Context context) {
        super(context, SQLiteDBContract.DATABASE_NAME, null, SQLiteDBContract.DATABASE_VERSION);
        SQLiteDBHelper.context = context;
        Log.v("DATABASE OPERATIONS", "Database operation started.");
    }

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SQLiteDBContract.CREATE_TABLE);
	}

	public void addReport(String stacktrace, SQLiteDatabase db){
		ContentValues values = new ContentValues();
		values.put(SQLiteDBContract.COLUMN_STACKTRACE, stacktrace);
        // Because stacktrace is the primary key, inserting a trace that is already stored leaves
        // the table unchanged; the call then returns -1 instead of throwing.
        long newRowId = db.insertWithOnConflict(SQLiteDBContract.TABLE_NAME , null, values,SQLiteDatabase.CONFLICT_IGNORE);
        Log.v(TAG, "New row id: "+newRowId);
     }
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade drops every stored report before recreating the table; with DATABASE_VERSION
		// at 1, this runs only once that number is raised.
		db.execSQL(SQLiteDBContract.DROP_TABLE);
		onCreate(db);
	}
	//Brise sve retke u tablici
	public void deleteAllFromTable(SQLiteDatabase db){
		db.delete(SQLiteDBContract.TABLE_NAME, null, null);
	}
	
	public void dropTable(SQLiteDatabase db){
		db.execSQL(SQLiteDBContract.DROP_TABLE);
	}
	
	public void viewAllfromTable(SQLiteDatabase db){
    	Cursor c = db.rawQuery(" SELECT " + SQLiteDBContract.COLUMN_STACKTRACE + " FROM " + SQLiteDBContract.TABLE_NAME, null);
        StringBuffer buffer = new StringBuffer();
            if(c.moveToFirst()){
                do{
                 buffer.append(c.getString(0) + "\n");
                }while(c.moveToNext());
            }
            c.close();
    	
        System.out.print("All from table: \n" + buffer.toString());
    }

    /**
     * Mails each stored trace on its own; sendEmail deletes its row once that mail is sent, so a
     * row whose mail fails stays for a later call. Returns false if any step throws, else true.
     */
    public boolean getReportfromTable(SQLiteDatabase db){
    	Cursor c = db.rawQuery(" SELECT " + SQLiteDBContract.COLUMN_STACKTRACE + " FROM " + SQLiteDBContract.TABLE_NAME, null);
        StringBuffer buffer = new StringBuffer();
            if(c.moveToFirst()){
            	try {
                do{
                 buffer.append(c.getString(0) + "\n");
                 MicroSaurusExceptionHandler.sendEmail(c.getString(0),context);
                }while(c.moveToNext());
                c.close();
                System.out.print("Report from table: \n" + buffer.toString());
            	}catch (Exception ex) {
                    Log.e("Not getting report", ex.getMessage(), ex);
                    return false;
                }
            }
            return true;
    }

}
