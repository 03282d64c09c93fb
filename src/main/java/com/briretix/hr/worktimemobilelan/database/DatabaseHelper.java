/*
 * Declares the app's local SQLite schema through SQLiteOpenHelper: the first time the database
 * file is opened, onCreate creates six tables (user, attendance, snapshot, attendanceStatus,
 * companyConfig, serverError). The table and column names here are the ones the CRUD classes put
 * into their raw SQL and ContentValues. When the stored version is lower than DATABASE_VERSION,
 * onUpgrade drops the user table and runs onCreate again.
 */
package com.briretix.hr.worktimemobilelan.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper compares this number with the one stored in the database file and calls
     * onUpgrade when this one is higher, so raising it is what triggers a schema change on
     * existing installs.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "userEntry_db";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLite accepts type names such as BIT, BIGINT, TIMESTAMP and VARCHAR through type
        // affinity. BIGINT gets INTEGER affinity, VARCHAR gets TEXT, and BIT and TIMESTAMP get
        // NUMERIC, so these columns are not enforced the way they would be in other databases.
        String CREATE_USER_TABLE = "CREATE TABLE user(rb INTEGER PRIMARY KEY AUTOINCREMENT,Userid INTEGER,companyId INTEGER,Name TEXT,Cardnum TEXT,mdbId TEXT,mdbPin TEXT,active BIT,updateTime BIGINT)";
        // Logid is AUTOINCREMENT, so SQLite keeps an 'attendance' row in SQLITE_SEQUENCE, which
        // AttendanceRecordCRUD.changeAI rewrites. uploadTime and createMillis are the columns that
        // trimming and getFirst order and filter on.
        String CREATE_ATTENDANCE_TABLE = "CREATE TABLE attendance(Logid INTEGER PRIMARY KEY AUTOINCREMENT,source_id INTEGER,source_user INTEGER,CheckTime TIMESTAMP,source_time TIMESTAMP,CheckType INTEGER,source_type INTEGER,data_source VARCHAR,GEOIP VARCHAR,Sensorid VARCHAR,uploadTime BIGINT,jsonTime BIGINT,snapshot VARCHAR,licenceId INTEGER,companyId INTEGER,cardNum VARCHAR,mdbPin VARCHAR,qrCodeId INTEGER, locationId INTEGER, createMillis INTEGER)";
        String CREATE_SNAPSHOT_TABLE = "CREATE TABLE snapshot(rb INTEGER PRIMARY KEY AUTOINCREMENT,snapshotName TEXT,uploadTime BIGINT,saveTime BIGINT,licenceId INTEGER,companyId INTEGER,attendanceId INTEGER)";
        String CREATE_ATTENDANCE_STATUS_TABLE = "CREATE TABLE attendanceStatus(rb INTEGER PRIMARY KEY AUTOINCREMENT,status INTEGER,label TEXT,color TEXT)";
        String CREATE_COMPANY_CONFIG_TABLE = "CREATE TABLE companyConfig(rb INTEGER PRIMARY KEY AUTOINCREMENT,updateDate BIGINT,configName TEXT,configValue TEXT)";
        String CREATE_SERVER_ERROR_TABLE = "CREATE TABLE serverError(rb INTEGER PRIMARY KEY AUTOINCREMENT,code INTEGER,text TEXT,millis BIGINT)";

        db.execSQL(CREATE_USER_TABLE);
        db.execSQL(CREATE_ATTENDANCE_TABLE);
        db.execSQL(CREATE_SNAPSHOT_TABLE);
        db.execSQL(CREATE_ATTENDANCE_STATUS_TABLE);
        db.execSQL(CREATE_COMPANY_CONFIG_TABLE);
        db.execSQL(CREATE_SERVER_ERROR_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS user");
        // Runs the whole schema creation again after the user table has been dropped.
        onCreate(db);
    }
}
