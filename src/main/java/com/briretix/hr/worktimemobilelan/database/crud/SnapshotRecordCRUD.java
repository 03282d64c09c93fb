/*
 * Stores snapshot rows in the local SQLite "snapshot" table and keeps their image files in step
 * with them. Writes go through fillObjectToContentValues and reads through fillFromCursorToObject.
 * Every change ends with an app-wide broadcast of the DATABASE_UPDATE_LISTENER action, so
 * listeners can reload. Each add trims the table through cyclicDelete, which uses findFirst to
 * pick the lowest-rb uploaded row and delete to drop both that row and its picture file. All
 * methods share the helper's writable database.
 */
package com.briretix.hr.worktimemobilelan.database.crud;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.briretix.hr.worktimemobilelan.database.model.SnapshotRecord;
import com.briretix.hr.worktimemobilelan.database.util.CompanyConfigUtil;
import com.briretix.hr.worktimemobilelan.utils.DatabaseHelperUtil;
import com.briretix.hr.worktimemobilelan.utils.PhotoHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SnapshotRecordCRUD {

    private static final String SNAPSHOT_TABLE_NAME = "snapshot";
    private static final String SNAPSHOT_RB = "rb";
    private static final String SNAPSHOT_SNAPSHOT_NAME = "snapshotName";
    private static final String SNAPSHOT_UPLOAD_TIME = "uploadTime";
    private static final String SNAPSHOT_SAVE_TIME = "saveTime";
    private static final String SNAPSHOT_LICENCEID = "licenceId";
    private static final String SNAPSHOT_COMPANYID = "companyId";
    private static final String SNAPSHOT_ATTENDANCEID = "attendanceId";
    private static final String DATABASE_UPDATE_LISTENER = "DATABASE_UPDATE_LISTENER";
    /**
     * Looked up through CompanyConfigUtil.getLongValue as the maximum number of snapshot rows kept
     * after each add.
     */
    private static final String CONF_MAX_SNAPSHOT_RECORDS = "maxSnapshootRecords";

    /**
     * saveTime is stamped with the current time before the insert, overwriting any value the
     * caller set. Trimming runs after the insert, so the new row counts towards the cap. It
     * removes only uploaded rows, so a fresh row whose uploadTime is 0 is never the one deleted.
     * Returns the insert's row id, which SQLiteDatabase.insert reports as -1 on failure.
     */
    public static long add(Context context, SnapshotRecord entity) {
        SQLiteDatabase database = DatabaseHelperUtil.getDataBaseHelper().getWritableDatabase();
        entity.saveTime = System.currentTimeMillis();
        long id = database.insert(SNAPSHOT_TABLE_NAME, null, fillObjectToContentValues(entity));
        cyclicDelete(context);
        executeBroadcastSend(context);
        return id;
    }


    /**
     * Rows are matched by rb, and the values written never include rb, so the key stays unchanged.
     * saveTime is written from the entity rather than restamped. The broadcast is sent even when
     * no row matched.
     */
    public static int update(Context context, SnapshotRecord entity) {
        SQLiteDatabase database = DatabaseHelperUtil.getDataBaseHelper().getWritableDatabase();
        int rowsUpdated = database.update(SNAPSHOT_TABLE_NAME, fillObjectToContentValues(entity), SNAPSHOT_RB + " = ?",
                new String[] { String.valueOf(entity.getRb()) });
        executeBroadcastSend(context);
        return rowsUpdated;
    }

    /**
     * rb is left out, so insert leaves it to the database and update uses it only in the WHERE
     * clause.
     */
    private static ContentValues fillObjectToContentValues(SnapshotRecord entity) {
        ContentValues values = new ContentValues();
        values.put(SNAPSHOT_SNAPSHOT_NAME, entity.snapshotName);
        values.put(SNAPSHOT_UPLOAD_TIME, entity.uploadTime);
        values.put(SNAPSHOT_SAVE_TIME, entity.saveTime);
        values.put(SNAPSHOT_LICENCEID, entity.licenceId);
        values.put(SNAPSHOT_COMPANYID, entity.companyId);
        values.put(SNAPSHOT_ATTENDANCEID, entity.attendanceId);
        return values;
    }

    /**
     * Sends a bare action with no extras, so receivers learn only that the table changed, not
     * which row.
     */
    private static void executeBroadcastSend(Context context){
        Intent intent = new Intent(DATABASE_UPDATE_LISTENER);
        context.sendBroadcast(intent);
    }

    // Removes the oldest uploaded snapshots while the table holds more than the configured maximum.
    private static void cyclicDelete(Context context) {

        // Example: with a maximum of 100 and 103 rows, the loop runs three times, each pass
        // deleting the current lowest uploaded rb. The bound re-reads the config value on every
        // pass. If findFirst finds no uploaded row it returns -1 and that pass deletes nothing, so
        // the table can stay above the cap. Each delete sends its own broadcast. Errors are
        // printed and swallowed, so add still returns its id.
        Cursor cursor = null;
        try {
            String COUNT_ALL_QUERY = "SELECT COUNT(*) as count FROM " + SNAPSHOT_TABLE_NAME;
            cursor = DatabaseHelperUtil.getDataBaseHelper().getWritableDatabase().rawQuery(COUNT_ALL_QUERY, null);

            int count = 0;
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(cursor.getColumnIndex("count"));
            }
            if (count > CompanyConfigUtil.getLongValue(CONF_MAX_SNAPSHOT_RECORDS)) {

                for (int i = 0; i < (count - CompanyConfigUtil.getLongValue(CONF_MAX_SNAPSHOT_RECORDS)); i++) {
                    int first = findFirst();
                    if (first != -1) {
                        delete(context, first);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null){
                cursor.close();
            }
        }
    }

    private static int findFirst() {
        int id = -1;
        Cursor cursor = null;
        try {
            // MIN over an empty set still yields one row holding NULL, which is why the null check
            // below is needed before reading the column. Rows with an uploadTime of 0 or less are
            // never chosen.
            String MIN_ID_QUERY = "SELECT (MIN(" + SNAPSHOT_RB + ")) as min  " +
                    "FROM " + SNAPSHOT_TABLE_NAME + " " +
                    "WHERE " + SNAPSHOT_UPLOAD_TIME + " > 0";
            cursor = DatabaseHelperUtil.getDataBaseHelper().getWritableDatabase().rawQuery(MIN_ID_QUERY, null);
            if (cursor.moveToFirst() && !cursor.isNull(cursor.getColumnIndex("min"))) {
                id = cursor.getInt(cursor.getColumnIndex("min"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null){
                cursor.close();
            }
        }
        return id;
    }


    /**
     * The row is read first to get its image file name. An unknown id returns early, with no
     * delete and no broadcast. The file is removed from PhotoHandler.getDir after the row is gone,
     * and the result of the file delete is ignored.
     */
    public static void delete(Context context, int id) {
        SnapshotRecord snapshotRecord = getById(id);
        if (snapshotRecord == null) {
            return;
        }
        SQLiteDatabase database = DatabaseHelperUtil.getDataBaseHelper().getWritableDatabase();
        database.delete(SNAPSHOT_TABLE_NAME, SNAPSHOT_RB + " = ?", new String[] { String.valueOf(id) });

        File pictureFileDir = PhotoHandler.getDir(context);
        File image = new File(pictureFileDir, snapshotRecord.snapshotName);
        if ( image.exists()) {
            image.delete();
        }
        executeBroadcastSend(context);
    }

    /**
     * Returns null when no row has this rb or the query throws, so callers must handle null.
     */
    public static SnapshotRecord getById(long id) {
        SQLiteDatabase database = null;
        SnapshotRecord entity = null;
        Cursor cursor = null;
        try {
            database = DatabaseHelperUtil.getDataBaseHelper().getWritableDatabase();
            cursor = database.query(SNAPSHOT_TABLE_NAME, new String[] { SNAPSHOT_RB, SNAPSHOT_SNAPSHOT_NAME, SNAPSHOT_UPLOAD_TIME, SNAPSHOT_SAVE_TIME,
                    SNAPSHOT_LICENCEID, SNAPSHOT_COMPANYID, SNAPSHOT_ATTENDANCEID }, SNAPSHOT_RB + "=?",
                    new String[] { String.valueOf(id) }, null, null, null, null);
            if (cursor.moveToFirst()) {
                entity = fillFromCursorToObject(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null){
                cursor.close();
            }
        }
        return entity;
    }

    /**
     * If several rows share the attendance id, only the first row the cursor returns is used.
     * Returns null when none match.
     */
    public static SnapshotRecord getByAttendanceId(long attendanceId) {
        SQLiteDatabase database = null;
        SnapshotRecord entity = null;
        Cursor cursor = null;
        try {
            database = DatabaseHelperUtil.getDataBaseHelper().getWritableDatabase();
            cursor = database.query(SNAPSHOT_TABLE_NAME, new String[] { SNAPSHOT_RB, SNAPSHOT_SNAPSHOT_NAME, SNAPSHOT_UPLOAD_TIME, SNAPSHOT_SAVE_TIME,
                            SNAPSHOT_LICENCEID, SNAPSHOT_COMPANYID, SNAPSHOT_ATTENDANCEID }, SNAPSHOT_ATTENDANCEID + "=?",
                    new String[] { String.valueOf(attendanceId) }, null, null, null, null);
            if (cursor.moveToFirst()) {
                entity = fillFromCursorToObject(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null){
                cursor.close();
            }
        }
        return entity;
    }

    public static List<SnapshotRecord> getList(String queryClause) {
        return getList(queryClause, -1, -1);
    }

    /**
     * queryClause is appended right after the table name, so it must begin with a space, e.g. "
     * WHERE uploadTime = 0". Passing -1 omits LIMIT or OFFSET. For example, getList(" ORDER BY
     * rb", 10, 20) builds "SELECT * FROM snapshot ORDER BY rb LIMIT 10 OFFSET 20". An error yields
     * an empty or partly filled list instead of an exception.
     */
    public static List<SnapshotRecord> getList(String queryClause, int limitRb, int offsetRb) {
        List<SnapshotRecord> entities = new ArrayList<SnapshotRecord>();
        Cursor cursor = null;
        try {
            String QUERY_ALL_ASC = "SELECT * FROM " + SNAPSHOT_TABLE_NAME
                    + queryClause
                    + (limitRb != -1 ? (" LIMIT " + limitRb) : "")
                    + (offsetRb != -1 ? (" OFFSET " + offsetRb) : "");
            cursor = DatabaseHelperUtil.getDataBaseHelper().getWritableDatabase().rawQuery(QUERY_ALL_ASC, null);
            if (cursor.moveToFirst()) {
                do {
                    entities.add(fillFromCursorToObject(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null){
                cursor.close();
            }
        }
        return entities;
    }

    /**
     * Uses the same leading-space clause convention as getList. Returns 0 both on error and when
     * nothing matches.
     */
    public static int count(String queryClause) {
        Cursor cursor = null;
        int count = 0;
        try {
            String COUNT_ALL_QUERY = "SELECT COUNT(*) as count FROM " + SNAPSHOT_TABLE_NAME + queryClause;
            cursor = DatabaseHelperUtil.getDataBaseHelper().getWritableDatabase().rawQuery(COUNT_ALL_QUERY, null);
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(cursor.getColumnIndex("count"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null){
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Columns are found by name, so the cursor must contain all seven columns, but their order
     * does not matter.
     */
    private static SnapshotRecord fillFromCursorToObject(Cursor cursor) {
        SnapshotRecord entity;
        entity = new SnapshotRecord(cursor.getInt(cursor.getColumnIndex(SNAPSHOT_RB)),
                cursor.getString(cursor.getColumnIndex(SNAPSHOT_SNAPSHOT_NAME)),
                cursor.getLong(cursor.getColumnIndex(SNAPSHOT_UPLOAD_TIME)),
                cursor.getLong(cursor.getColumnIndex(SNAPSHOT_SAVE_TIME)),
                cursor.getInt(cursor.getColumnIndex(SNAPSHOT_LICENCEID)),
                cursor.getString(cursor.getColumnIndex(SNAPSHOT_COMPANYID)),
                cursor.getInt(cursor.getColumnIndex(SNAPSHOT_ATTENDANCEID)));
        return entity;
    }
}
