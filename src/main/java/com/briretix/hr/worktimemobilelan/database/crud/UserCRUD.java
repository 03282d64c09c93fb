/*
 * Reads and writes rows of the local SQLite "user" table through static methods over the helper's
 * writable database. Writes map a User through fillObjectToContentValues. Lookups build SQL and
 * return the first row, mapped by fillFromCursorToObject, mostly via findSingleByQuery. update and
 * delete match on Userid, while getUser matches on the rb column, so callers must pass the right
 * kind of id. Unlike snapshot changes, no broadcast is sent here.
 */
package com.briretix.hr.worktimemobilelan.database.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.briretix.hr.worktimemobilelan.database.model.User;
import com.briretix.hr.worktimemobilelan.utils.DatabaseHelperUtil;

import java.util.ArrayList;
import java.util.List;

public class UserCRUD {

    private static final String USER_TABLE_NAME = "user";
    private static final String USER_RB = "rb";
    private static final String USER_USERID = "Userid";
    private static final String USER_COMPANYID = "companyId";
    private static final String USER_NAME = "Name";
    private static final String USER_CARDNUM = "Cardnum";
    private static final String USER_MDB_ID = "mdbId";
    private static final String USER_MDB_PIN = "mdbPin";
    private static final String USER_ACTIVE = "active";
    private static final String USER_UPDATE_TIME = "updateTime";

    /**
     * updateTime is set to the current time before the insert, replacing the caller's value.
     * Returns the new row id, or -1 if the insert fails.
     */
    public static long add(User entity) {
        SQLiteDatabase database = DatabaseHelperUtil.getDataBaseHelper().getWritableDatabase();
        entity.updateTime = System.currentTimeMillis();
        return database.insert(USER_TABLE_NAME, null, fillObjectToContentValues(entity));
    }

    /**
     * Matches on Userid. updateTime is written from the entity unchanged, so callers who want a
     * fresh stamp must set it themselves. Returns the number of rows updated, which is 0 when the
     * Userid is unknown.
     */
    public static int update(User entity) {
        SQLiteDatabase database = DatabaseHelperUtil.getDataBaseHelper().getWritableDatabase();
        return database.update(USER_TABLE_NAME, fillObjectToContentValues(entity), USER_USERID + " = ?",
                new String[] { String.valueOf(entity.getUserid()) });
    }

    /**
     * rb is never written, so insert leaves it to the database.
     */
    private static ContentValues fillObjectToContentValues(User entity) {
        ContentValues values = new ContentValues();
        values.put(USER_USERID, entity.getUserid());
        values.put(USER_COMPANYID, entity.getCompanyId());
        values.put(USER_ACTIVE, entity.getActive());
        values.put(USER_NAME, entity.getName());
        values.put(USER_CARDNUM, entity.getCardnum());
        values.put(USER_MDB_ID, entity.getMdbId());
        values.put(USER_MDB_PIN, entity.getMdbPin());
        values.put(USER_UPDATE_TIME, entity.getUpdateTime());
        return values;
    }

    /**
     * Looks up by rb, not Userid. Returns null when no row matches, and the cursor is closed on
     * both paths.
     */
    public static User getUser(long id) {
        SQLiteDatabase database = DatabaseHelperUtil.getDataBaseHelper().getWritableDatabase();
        Cursor cursor = database.query(USER_TABLE_NAME, new String[] { USER_RB, USER_USERID, USER_COMPANYID, USER_NAME, USER_CARDNUM, USER_MDB_ID, USER_MDB_PIN,
                USER_ACTIVE, USER_UPDATE_TIME }, USER_RB + "=?", new String[] { String.valueOf(id) }, null, null, null, null);
        if (cursor == null) {
            return null;
        } else {
            if (cursor != null && !cursor.moveToFirst()) {
                cursor.close();
                return null;
            }
        }
        User user = fillFromCursorToObject(cursor);
        cursor.close();
        return user;
    }

    /**
     * The numeric id is placed directly into the SQL text. Returns the first matching row or null.
     */
    public static User getByUserId(long userid) {
        String QUERY = "SELECT * FROM " + USER_TABLE_NAME + " WHERE " + USER_USERID + "=" + userid;
        return findSingleByQuery(QUERY, null);
    }

    public static List<User> getAllUsers() {
        List<User> entities = new ArrayList<User>();
        String QUERY = "SELECT * FROM " + USER_TABLE_NAME;
        Cursor cursor = DatabaseHelperUtil.getDataBaseHelper().getWritableDatabase().rawQuery(QUERY, null);
        if (cursor.moveToFirst()) {
            do {
                entities.add(fillFromCursorToObject(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return entities;
    }

    /**
     * queryData is appended as raw SQL after "active=1 AND", so it must be a complete SQL
     * condition. Only active rows can be returned.
     */
    public static User getActiveUserByForData(String queryData) {
        String QUERY = "SELECT * FROM " + USER_TABLE_NAME + " WHERE " + USER_ACTIVE + "=1 AND " + queryData;
        return findSingleByQuery(QUERY, null);
    }

    /**
     * The card number is bound as a parameter. Only rows with active=1 match, and when card
     * numbers repeat, the first row wins.
     */
    public static User getActiveUserByCardUID(String cardUID) {
        String QUERY = "SELECT * FROM " + USER_TABLE_NAME + " WHERE " + USER_CARDNUM + "=?" + " AND " + USER_ACTIVE + "=1";
        return findSingleByQuery(QUERY, new String[] { String.valueOf(cardUID) });
    }

    /**
     * Same lookup as above but without the active filter, so inactive users are returned too.
     */
    public static User getUserByCardUID(String cardUID) {
        String QUERY = "SELECT * FROM " + USER_TABLE_NAME + " WHERE " + USER_CARDNUM + "=?";
        return findSingleByQuery(QUERY, new String[] { String.valueOf(cardUID) });
    }

    /**
     * Returns null for an empty result. Otherwise it maps only the first row and closes the cursor
     * before returning.
     */
    private static User findSingleByQuery(String QUERY, String[] selectionArgs) {
        Cursor cursor = DatabaseHelperUtil.getDataBaseHelper().getWritableDatabase().rawQuery(QUERY, selectionArgs);
        if (cursor == null) {
            return null;
        } else {
            if (cursor != null && !cursor.moveToFirst()) {
                cursor.close();
                return null;
            }
        }
        User user = fillFromCursorToObject(cursor);
        cursor.close();
        return user;
    }

    /**
     * active is stored as an integer, and any value above 0 becomes true.
     */
    private static User fillFromCursorToObject(Cursor cursor) {
        User entity;
        entity = new User(cursor.getInt(cursor.getColumnIndex(USER_RB)), cursor.getInt(cursor.getColumnIndex(USER_USERID)),
                cursor.getString(cursor.getColumnIndex(USER_COMPANYID)), cursor.getString(cursor.getColumnIndex(USER_NAME)),
                cursor.getString(cursor.getColumnIndex(USER_CARDNUM)), cursor.getString(cursor.getColumnIndex(USER_MDB_ID)),
                cursor.getString(cursor.getColumnIndex(USER_MDB_PIN)), (cursor.getInt(cursor.getColumnIndex(USER_ACTIVE)) > 0),
                cursor.getLong(cursor.getColumnIndex(USER_UPDATE_TIME)));
        return entity;
    }

    /**
     * Counts every row, active or not.
     */
    public static long countAll() {
        String COUNT_ALL_QUERY = "SELECT count(*) AS \"count\" FROM " + USER_TABLE_NAME;
        Cursor cursor = DatabaseHelperUtil.getDataBaseHelper().getWritableDatabase().rawQuery(COUNT_ALL_QUERY, null);
        long count = 0L;
        if (cursor.moveToFirst()) {
            count = cursor.getLong(cursor.getColumnIndex("count"));
        }
        cursor.close();
        return count;
    }

    /**
     * The parameter is matched against Userid, not rb. An rb value of the kind getUser takes would
     * therefore delete a different user or none.
     */
    public static void delete(int id) {
        SQLiteDatabase database = DatabaseHelperUtil.getDataBaseHelper().getWritableDatabase();
        database.delete(USER_TABLE_NAME, USER_USERID + " = ?", new String[] { String.valueOf(id) });
    }

}
