/*
 * Static helpers for the companyConfig table, a name-to-value store with an update timestamp per
 * entry. Lookups and updates use configName as the key, while rb is only read back into the model.
 * The table does not enforce unique names, so callers decide between add and update themselves.
 * Errors are not caught, and nothing is broadcast on change.
 */
package com.briretix.hr.worktimemobilelan.database.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.briretix.hr.worktimemobilelan.database.model.CompanyConfig;
import com.briretix.hr.worktimemobilelan.utils.DatabaseHelperUtil;

import java.util.ArrayList;
import java.util.List;

public class CompanyConfigCRUD {

    /**
     * Does not check for an existing name. Adding a name twice leaves two rows, and
     * getByConfigName returns whichever one SQLite yields first.
     */
    public static long add(CompanyConfig entity) {
        SQLiteDatabase db = DatabaseHelperUtil.getDataBaseHelper().getWritableDatabase();
        long rowInsert = db.insert("companyConfig", null, fillObjectToContentValues(entity));
        return rowInsert;
    }

    public static int update(CompanyConfig entity) {
        SQLiteDatabase db = DatabaseHelperUtil.getDataBaseHelper().getWritableDatabase();
        // Rewrites every row with this configName and returns how many there were; 0 means the
        // name is not stored yet.
        int rowsUpdated = db.update("companyConfig", fillObjectToContentValues(entity),
                "configName = ?",
                new String[]{String.valueOf(entity.getConfigName())});
        return rowsUpdated;
    }

    private static ContentValues fillObjectToContentValues(CompanyConfig entity) {
        ContentValues values = new ContentValues();
        // configName is included in the values, so update writes it back unchanged, because the
        // WHERE clause already matched on it.
        values.put("updateDate", entity.getUpdateDate());
        values.put("configName", entity.getConfigName());
        values.put("configValue", entity.getConfigValue());

        return values;
    }

    /**
     * Returns null when no row has this name. The name is passed as a bound argument, not
     * concatenated into the SQL.
     */
    public static CompanyConfig getByConfigName(String configName) {
        SQLiteDatabase db = DatabaseHelperUtil.getDataBaseHelper().getWritableDatabase();
        Cursor cursor = db.query("companyConfig",
                new String[]{
                        "rb",
                        "updateDate",
                        "configName",
                        "configValue"},
                "configName=?",
                new String[]{configName}, null, null, null, null);

        if (cursor == null) return null;

        if (cursor != null && !cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        CompanyConfig entity = fillFromCursorToObject(cursor);
        cursor.close();
        return entity;
    }

    public static List<CompanyConfig> getAll() {
        List<CompanyConfig> entities = new ArrayList<>();
        CompanyConfig entity;
        // No ORDER BY, so row order is whatever SQLite returns.
        String sqlQuery = "SELECT * FROM companyConfig";
        SQLiteDatabase db = DatabaseHelperUtil.getDataBaseHelper().getWritableDatabase();
        Cursor cursor = db.rawQuery(sqlQuery, null);
        if (cursor.moveToFirst()) {
            do {
                entity = fillFromCursorToObject(cursor);
                entities.add(entity);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return entities;
    }

    private static CompanyConfig fillFromCursorToObject(Cursor cursor) {
        return new CompanyConfig(
                cursor.getInt(cursor.getColumnIndex("rb")),
                cursor.getLong(cursor.getColumnIndex("updateDate")),
                cursor.getString(cursor.getColumnIndex("configName")),
                cursor.getString(cursor.getColumnIndex("configValue"))
        );
    }

    /**
     * Returns the number of stored config rows, 0 for an empty table, with duplicate names counted
     * separately. The backticks quote the alias that getColumnIndex looks up.
     */
    public static long countAll() {
        String sqlQuery = "SELECT count(*) AS `count` FROM companyConfig";
        SQLiteDatabase db = DatabaseHelperUtil.getDataBaseHelper().getWritableDatabase();
        Cursor cursor = db.rawQuery(sqlQuery, null);
        long count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getLong(cursor.getColumnIndex("count"));
        }
        cursor.close();
        return count;
    }
}
