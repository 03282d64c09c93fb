/*
 * Static data access for the attendance table, all through the shared helper returned by
 * DatabaseHelperUtil. Every write (add, update, delete) sends a "DATABASE_UPDATE_LISTENER"
 * broadcast so that listeners can reload. add also trims the table: cyclicDelete counts the rows
 * and, for each row over the configured limit, asks findFirst for the lowest uploaded Logid and
 * deletes it. The list and count readers append a caller-supplied SQL fragment straight after the
 * table name. Two private mappers convert between AttendanceRecord and the column names defined in
 * the schema.
 */
package com.briretix.hr.worktimemobilelan.database.crud;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.briretix.hr.worktimemobilelan.database.model.AttendanceRecord;
import com.briretix.hr.worktimemobilelan.database.util.CompanyConfigUtil;
import com.briretix.hr.worktimemobilelan.utils.DatabaseHelperUtil;

import java.util.ArrayList;
import java.util.List;

public class AttendanceRecordCRUD {

    /**
     * Returns the new Logid, or -1 when SQLiteDatabase.insert fails. Trimming runs after the
     * insert, so the new row is counted against the limit. The new row itself is not removed
     * unless its uploadTime is above 0.
     */
    public static long add(Context context, AttendanceRecord record) {
        SQLiteDatabase db = DatabaseHelperUtil.getDataBaseHelper().getWritableDatabase();
        long rowInsert = db.insert("attendance", null, fillObjectToContentValues(record));
        // Each trimmed row goes through delete, which broadcasts on its own, so a single add can
        // send several broadcasts.
        cyclicDelete(context);
        executeBroadcastSend(context);

        return rowInsert;
    }

    public static int update(Context context, AttendanceRecord record) {
        SQLiteDatabase db = DatabaseHelperUtil.getDataBaseHelper().getWritableDatabase();
        // Matches on Logid and overwrites every other column from the record; the return value is
        // 0 when no row has that Logid.
        int rowsUpdated = db.update("attendance", fillObjectToContentValues(record), "Logid = ?", new String[]{String.valueOf(record.getLogid())});
        executeBroadcastSend(context);
        return rowsUpdated;
    }

    private static void executeBroadcastSend(Context context) {
        // Receivers must register for this exact action string to be told about attendance
        // changes.
        Intent i = new Intent("DATABASE_UPDATE_LISTENER");
        context.sendBroadcast(i);
    }

    /**
     * Rewrites the AUTOINCREMENT counter for attendance in SQLITE_SEQUENCE. SQLite gives the next
     * row one more than the larger of seq and the highest existing Logid: with value 500 and a
     * highest Logid of 120, the next insert gets 501. If no attendance row has been inserted yet,
     * there is no sequence row and the UPDATE changes nothing. Errors are printed and swallowed.
     */
    public static void changeAI(Context context, int value) {
        try {
            String q = "UPDATE SQLITE_SEQUENCE SET seq = " + value + " WHERE name = 'attendance'";
            Log.d("SQL TEST", q);
            // Opens the database file by path with a separate SQLiteDatabase rather than using the
            // helper's connection.
            SQLiteDatabase dbh = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(DatabaseHelperUtil.getDataBaseHelper().getDatabaseName()), null);
            dbh.execSQL(q);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Removes the oldest uploaded records once the configured maximum is exceeded
    private static void cyclicDelete(Context context) {
        int count = 0;
        Cursor cursor = null;
        try {
            String countQuery = "SELECT COUNT(*) as count FROM attendance";
            SQLiteDatabase db = DatabaseHelperUtil.getDataBaseHelper().getWritableDatabase();
            cursor = db.rawQuery(countQuery, null);
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(cursor.getColumnIndex("count"));
            }

            // Example: with 105 rows and maxAttendanceRecords 100, the loop runs 5 times, and each
            // pass deletes the current lowest uploaded Logid. If fewer than 5 uploaded rows exist,
            // findFirst returns -1 on the remaining passes, nothing more is deleted, and the table
            // stays above the limit.
            if (count > CompanyConfigUtil.getLongValue("maxAttendanceRecords") ) {
                // count is not decremented inside the loop, so the number of passes is fixed at
                // count minus the limit. The limit is read from CompanyConfigUtil again on each
                // check.
                for (int i = 0; i < count - CompanyConfigUtil.getLongValue("maxAttendanceRecords"); i++) {
                    int rb = findFirst();
                    if (rb != -1) {
                        delete(context, rb);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including one in the config lookup, is printed and ends trimming; the
            // row that add already inserted stays.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Looks for the lowest Logid among uploaded rows; -1 means there is none or the query failed.
     */
    private static int findFirst() {
        Cursor cursor = null;
        int rb = -1;
        try {
            // uploadTime > 0 limits deletion candidates to rows that have already been uploaded;
            // rows with uploadTime 0 are never trimmed here.
            String countQuery = "SELECT (MIN(Logid)) as min  FROM attendance WHERE uploadTime > 0";
            SQLiteDatabase db = DatabaseHelperUtil.getDataBaseHelper().getWritableDatabase();
            cursor = db.rawQuery(countQuery, null);
            // MIN over no matching rows still returns one row holding NULL, so moveToFirst
            // succeeds and the isNull check is what leaves rb at -1.
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(cursor.getColumnIndex("min"))) {
                rb = cursor.getInt(cursor.getColumnIndex("min"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return rb;
    }

    /**
     * Logid is left out, so on insert SQLite assigns the key, and on update the key is never
     * rewritten.
     */
    private static ContentValues fillObjectToContentValues(AttendanceRecord object) {
        ContentValues values = new ContentValues();
        values.put("source_id", object.getSource_id());
        values.put("source_user", object.getSource_user());
        values.put("CheckTime", object.getCheckTime());
        values.put("source_time", object.getSource_time());
        values.put("CheckType", object.getCheckType());
        values.put("source_type", object.getSource_type());
        values.put("data_source", object.getData_source());
        values.put("GEOIP", object.getGEOIP());
        values.put("Sensorid", object.getSensorid());
        values.put("uploadTime", object.getUploadTime());
        values.put("jsonTime", object.getJsonTime());
        values.put("snapshot", object.getSnapshot());
        values.put("licenceId", object.getLicenceId());
        values.put("companyId", object.getCompanyId());
        values.put("cardNum", object.getCardNum());
        values.put("mdbPin", object.getMdbPin());
        values.put("qrCodeId", object.getQrCodeId());
        values.put("locationId", object.getLocationId());
        values.put("createMillis", object.getCreateMillis());
        return values;
    }

    /**
     * rowId is a Logid value. The broadcast is sent whether or not a row matched.
     */
    public static void delete(Context context , int rowId) {
        SQLiteDatabase db = DatabaseHelperUtil.getDataBaseHelper().getWritableDatabase();
        db.delete("attendance", "Logid = ?", new String[]{String.valueOf(rowId)});
        executeBroadcastSend(context);
    }

    /**
     * Returns null both when no row has this Logid and when the query throws.
     */
    public static AttendanceRecord getById(long rb) {
        Cursor cursor = null;
        AttendanceRecord record = null;
        try {
            SQLiteDatabase db = DatabaseHelperUtil.getDataBaseHelper().getWritableDatabase();
            cursor = db.query("attendance",
                    new String[]{"Logid",
                            "source_id",
                            "source_user", "CheckTime",
                            "source_time", "CheckType",
                            "source_type", "data_source",
                            "GEOIP", "Sensorid",
                            "uploadTime", "jsonTime",
                            "snapshot", "licenceId",
                            "companyId", "cardNum",
                            "mdbPin", "qrCodeId",
                            "locationId", "createMillis"
                    },
                    "Logid=?",
                    new String[]{String.valueOf(rb)}, null, null, null, null);

            if (cursor.moveToFirst()) {
                record = fillFromCursorToObject(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return record;
    }

    /**
     * Returns the record with the smallest createMillis. An empty table makes get(0) throw
     * IndexOutOfBoundsException, which is caught and turned into null.
     */
    public static AttendanceRecord getFirst() {
        try {
            // The fragment starts with a space because it is concatenated directly after
            // "attendance".
            return getList(" ORDER BY createMillis", 1, -1).get(0);
        } catch (Exception e) {
            return null;
        }
    }

    public static List<AttendanceRecord> getList(String whereClause) {
        return getList(whereClause, -1, -1);
    }

    /**
     * whereClause must begin with a space, and -1 leaves out LIMIT or OFFSET. Example: getList("
     * WHERE uploadTime = 0", 10, 20) runs "SELECT * FROM attendance WHERE uploadTime = 0 LIMIT 10
     * OFFSET 20". A failing query is printed and gives an empty list, or a partial one if the
     * error happens while reading rows.
     */
    public static List<AttendanceRecord> getList(String whereClause, int limit, int offset) {
        AttendanceRecord record;
        List<AttendanceRecord> recordsList = new ArrayList<>();
        Cursor cursor = null;
        try {
            String sqlQuery = "SELECT * FROM attendance"
                    + whereClause
                    + (limit != -1 ? " LIMIT " + limit : "")
                    + (offset != -1 ? " OFFSET " + offset : "");
            Log.d("TESTER", sqlQuery);
            SQLiteDatabase db = DatabaseHelperUtil.getDataBaseHelper().getWritableDatabase();
            cursor = db.rawQuery(sqlQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    record = fillFromCursorToObject(cursor);
                    recordsList.add(record);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return recordsList;
    }

    public static int count(String whereClause) {
        Cursor cursor = null;
        int count = 0;
        try {
            // Same leading-space rule as getList, e.g. " WHERE uploadTime = 0". Any error returns
            // 0, which looks the same as an empty result.
            String countQuery = "SELECT COUNT(*) as count FROM attendance" + whereClause;
            SQLiteDatabase db = DatabaseHelperUtil.getDataBaseHelper().getWritableDatabase();
            cursor = db.rawQuery(countQuery, null);
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(cursor.getColumnIndex("count"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * The arguments follow the AttendanceRecord constructor's parameter order. The cursor must
     * carry every listed column, as both getById's projection and SELECT * do; a missing column
     * makes getColumnIndex return -1 and the getter throw.
     */
    private static AttendanceRecord fillFromCursorToObject(Cursor cursor) {
        return new AttendanceRecord(
                cursor.getInt(cursor.getColumnIndex("Logid")),
                cursor.getInt(cursor.getColumnIndex("source_id")),
                cursor.getInt(cursor.getColumnIndex("source_user")),
                cursor.getString(cursor.getColumnIndex("CheckTime")),
                cursor.getString(cursor.getColumnIndex("source_time")),
                cursor.getInt(cursor.getColumnIndex("CheckType")),
                cursor.getInt(cursor.getColumnIndex("source_type")),
                cursor.getString(cursor.getColumnIndex("data_source")),
                cursor.getString(cursor.getColumnIndex("GEOIP")),
                cursor.getString(cursor.getColumnIndex("Sensorid")),
                cursor.getLong(cursor.getColumnIndex("uploadTime")),
                cursor.getLong(cursor.getColumnIndex("jsonTime")),
                cursor.getString(cursor.getColumnIndex("snapshot")),
                cursor.getInt(cursor.getColumnIndex("licenceId")),
                cursor.getString(cursor.getColumnIndex("companyId")),
                cursor.getString(cursor.getColumnIndex("cardNum")),
                cursor.getString(cursor.getColumnIndex("mdbPin")),
                cursor.getInt(cursor.getColumnIndex("qrCodeId")),
                cursor.getInt(cursor.getColumnIndex("locationId")),
                cursor.getLong(cursor.getColumnIndex("createMillis"))
        );
    }
}
