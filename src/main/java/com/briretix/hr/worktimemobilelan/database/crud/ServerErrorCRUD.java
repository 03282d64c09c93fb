/*
 * Stores server error records in the SQLite table "serverError" and reads them back as ServerError
 * objects. Every method gets its database from DatabaseHelperUtil, so that helper must be ready
 * before any call. Rows map to objects through the column names rb, code, text and millis, and rb
 * is the key that getById and delete match on.
 */
package com.briretix.hr.worktimemobilelan.database.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.briretix.hr.worktimemobilelan.database.model.ServerError;
import com.briretix.hr.worktimemobilelan.utils.DatabaseHelperUtil;

import java.util.ArrayList;
import java.util.List;

public class ServerErrorCRUD {

    /**
     * Returns the row id that SQLiteDatabase.insert reports, which is -1 when the insert fails; rb
     * is not put, so the table supplies it.
     */
    public static long add(ServerError entity) {
        ContentValues contentValues;

        SQLiteDatabase db = DatabaseHelperUtil.getDataBaseHelper().getWritableDatabase();

        contentValues = fillObjectToContentValues(entity);
        long id = db.insert("serverError", null, contentValues);

        return id;
    }

    private static ContentValues fillObjectToContentValues(ServerError entity) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("code", entity.getCode());
        contentValues.put("text", entity.getText());
        contentValues.put("millis", entity.getMillis());

        return contentValues;
    }

    /**
     * An empty orderBy, with limit and offset at -1, adds nothing to the query.
     */
    public static List<ServerError> getList(String where) {
        return getList(where, -1, -1, "");
    }

    public static List<ServerError> getList(String where, String orderBy) {
        return getList(where, -1, -1, orderBy);
    }


    /**
     * where and orderBy are pasted straight after the table name, so each must be empty or begin
     * with a space, as in " WHERE code=500". A value of -1 leaves out its clause; limit 10 with
     * offset 20 adds " LIMIT 10 OFFSET 20". A query error is printed and yields the rows read so
     * far, often an empty list.
     */
    public static List<ServerError> getList(String where, int limit, int offset, String orderBy) {
        Cursor cursor = null;
        List<ServerError> entities = new ArrayList<>();

        try {
            String sql = "SELECT * FROM serverError" + where + orderBy + (limit != - 1 ? " LIMIT " + limit : "") + (offset != -1 ? " OFFSET " + offset : "");

            SQLiteDatabase db = DatabaseHelperUtil.getDataBaseHelper().getWritableDatabase();
            cursor = db.rawQuery(sql, null);

            if (cursor.moveToFirst()) {
                do {
                    entities.add(fillFromCursorToObject(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return entities;
    }

    /**
     * Returns null both when no row has this rb and when the query throws.
     */
    public static ServerError getById(long id) {
        ServerError entity = null;
        Cursor cursor = null;

        try {
            SQLiteDatabase db = DatabaseHelperUtil.getDataBaseHelper().getWritableDatabase();
            cursor = db.query("serverError", new String[]{"rb", "code", "text", "millis"}, "rb=?", new String[]{String.valueOf(id)}, null, null, null, null);
            if (cursor.moveToFirst()) {
                entity = fillFromCursorToObject(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return entity;
    }

    /**
     * Needs all four columns in the cursor, which SELECT * and the column list in getById both
     * give.
     */
    private static ServerError fillFromCursorToObject(Cursor cursor) {
        ServerError result = new ServerError(cursor.getInt(cursor.getColumnIndex("rb")),
                cursor.getInt(cursor.getColumnIndex("code")),
                cursor.getString(cursor.getColumnIndex("text")),
                cursor.getLong(cursor.getColumnIndex("millis")));
        return result;
    }

    public static void delete(int id) {
        SQLiteDatabase db = DatabaseHelperUtil.getDataBaseHelper().getWritableDatabase();
        db.delete("serverError", "rb = ?", new String[]{String.valueOf(id)});
    }
}
