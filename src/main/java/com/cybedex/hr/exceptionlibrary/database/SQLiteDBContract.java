/*
 * Schema constants shared by SQLiteDBHelper and the handler for a single table of crash traces.
 */
package com.cybedex.hr.exceptionlibrary.database;

public class SQLiteDBContract {
	public static final String TABLE_NAME = "optimapper_error_reports";
	public static final String ID = "id"; 
	public static final String COLUMN_STACKTRACE = "stacktrace";
	
	public static final String DATABASE_NAME = "Optimapper.db";
	public static final int DATABASE_VERSION = 1;

	/**
	 * The stacktrace text is the primary key, so the deletes after mailing match on it and a
	 * repeated trace stays one row.
	 */
	public static final String CREATE_TABLE = " CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ( "
			+ ID + " integer, " + COLUMN_STACKTRACE + " text primary key );";
	
	static final String DROP_TABLE = " DROP TABLE IF EXISTS " + TABLE_NAME;
			
	private SQLiteDBContract() {}
}
