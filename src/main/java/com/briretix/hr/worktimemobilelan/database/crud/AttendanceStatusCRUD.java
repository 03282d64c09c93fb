/*
 * Static helpers for the attendanceStatus table, which pairs a status number with a label and a
 * color. update, getByStatus and delete all match on the status column rather than the rb key. The
 * table has no unique constraint on status, so adding an existing status creates a second row, and
 * update and delete then act on every such row. There is no exception handling or broadcast here,
 * so SQLite errors reach the caller.
 */
package com.briretix.hr.worktimemobilelan.database.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.briretix.hr.worktimemobilelan.database.model.AttendanceStatus;
import com.briretix.hr.worktimemobilelan.utils.DatabaseHelperUtil;

import java.util.ArrayList;
import java.util.List;

public class AttendanceStatusCRUD {

    /**
     * Returns the new rb, or -1 when the insert fails.
     */
    public static long add(AttendanceStatus entity) {
        SQLiteDatabase db = DatabaseHelperUtil.getDataBaseHelper().getWritableDatabase();
        long rowInsert = db.insert("attendanceStatus", null, fillObjectToContentValues(entity));
        return rowInsert;
    }

    public static int update(AttendanceStatus entity) {
        SQLiteDatabase db = DatabaseHelperUtil.getDataBaseHelper().getWritableDatabase();
        // Returns the number of rows rewritten; 0 means no row had this status, so nothing was
        // stored.
        int rowsUpdated = db.update("attendanceStatus", fillObjectToContentValues(entity),
                "status = ?",
                new String[]{String.valueOf(entity.getStatus())});
        return rowsUpdated;
    }

    private static ContentValues fillObjectToContentValues(AttendanceStatus entity) {
        ContentValues values = new ContentValues();
        values.put("status", entity.getStatus());
        values.put("label", entity.getLabel());
        values.put("color", entity.getColor());

        return values;
    }

    /**
     * Returns the first row with this status, or null when there is none.
     */
    public static AttendanceStatus getByStatus(long status) {
        SQLiteDatabase db = DatabaseHelperUtil.getDataBaseHelper().getWritableDatabase();
        Cursor cursor = db.query("attendanceStatus",
                new String[]{"rb", "status",
                        "label", "color"},
                "status=?",
                new String[]{String.valueOf(status)}, null, null, null, null);

        if (cursor == null) return null;

        if (cursor != null && !cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        AttendanceStatus entity = fillFromCursorToObject(cursor);
        cursor.close();
        return entity;
    }

    public static List<AttendanceStatus> getAll() {
        List<AttendanceStatus> recordsList = new ArrayList<>();
        AttendanceStatus entity;
        // Ordered by status ascending, so callers get the statuses in numeric order.
        String sqlQuery = "SELECT * FROM attendanceStatus ORDER BY status";
        SQLiteDatabase db = DatabaseHelperUtil.getDataBaseHelper().getWritableDatabase();
        Cursor cursor = db.rawQuery(sqlQuery, null);
        if (cursor.moveToFirst()) {
            do {
                entity = fillFromCursorToObject(cursor);
                recordsList.add(entity);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return recordsList;
    }

    /**
     * Both getByStatus and getAll select all four columns that this mapping reads.
     */
    private static AttendanceStatus fillFromCursorToObject(Cursor cursor) {
        return new AttendanceStatus(
                cursor.getInt(cursor.getColumnIndex("rb")),
                cursor.getInt(cursor.getColumnIndex("status")),
                cursor.getString(cursor.getColumnIndex("label")),
                cursor.getString(cursor.getColumnIndex("color"))
        );
    }

    public static void delete(int status) {
        SQLiteDatabase db = DatabaseHelperUtil.getDataBaseHelper().getWritableDatabase();
        db.delete("attendanceStatus", "status = ?", new String[]{String.valueOf(status)});
    }
}
