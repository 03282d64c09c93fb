/*
 * Static holder shared by the whole app. setDataBaseHelper must run first, because until then the
 * getters return null and checkTablesState throws. checkTablesState compares the real database
 * with an in-memory one that DatabaseHelper.onCreate builds, then adds what the real one lacks. It
 * never drops or changes existing tables or columns.
 */
package com.briretix.hr.worktimemobilelan.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.briretix.hr.worktimemobilelan.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the application's one DatabaseHelper and its one Volley request queue.
 */
public class DatabaseHelperUtil {

    private static Context appContext;
    private static DatabaseHelper dataBaseHelper;
    private static RequestQueue queue;

    /**
     * Creates the helper and the queue once per application; later calls with the same
     * application keep them.
     */
    public static void setDataBaseHelper(Context context) {
        Context app = context.getApplicationContext();
        // Keyed on the application context, so a second call from another activity of the same app
        // keeps everything. Only a new Application object replaces them, and the old queue is
        // stopped first so its threads end.
        if (app != appContext) {
            if (queue != null) {
                queue.stop();
            }
            appContext = app;
            dataBaseHelper = new DatabaseHelper(app);
            // Volley sends through OkHttpStack, so each request's own timeout applies.
            queue = Volley.newRequestQueue(app, new OkHttpStack());
        }
    }

    public static DatabaseHelper getDataBaseHelper() {
        return dataBaseHelper;
    }

    public static RequestQueue getQueue() {
        return queue;
    }

    /**
     * Brings a database made by an older version up to what DatabaseHelper.onCreate makes now: the
     * expected schema is built in memory by that same onCreate, then every missing table is
     * created and every missing column added.
     */
    public static void checkTablesState() {
        SQLiteDatabase db = dataBaseHelper.getWritableDatabase();
        // A null path opens an in-memory database that disappears when closed.
        SQLiteDatabase expected = SQLiteDatabase.create(null);
        // onCreate runs here only to build tables in memory, so it must touch nothing but the
        // database it is given.
        dataBaseHelper.onCreate(expected);

        // Leaves out SQLite's own tables, such as sqlite_sequence, which appear as a side effect
        // and cannot be created by hand.
        Cursor tables = expected.rawQuery("SELECT name, sql FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite%'", null);
        while (tables.moveToNext()) {
            String table = tables.getString(0);
            List<String> present = getColumnNames(db, table);
            if (present.isEmpty()) {
                db.execSQL(tables.getString(1));
                continue;
            }
            Cursor columns = expected.rawQuery("PRAGMA table_info(" + table + ")", null);
            while (columns.moveToNext()) {
                String column = columns.getString(columns.getColumnIndex("name"));
                if (!present.contains(column)) {
                    // Only the name and declared type are copied, not defaults, NOT NULL or key
                    // clauses, and existing rows get NULL in the new column.
                    db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + " " + columns.getString(columns.getColumnIndex("type")));
                }
            }
            columns.close();
        }
        tables.close();
        expected.close();
    }

    private static List<String> getColumnNames(SQLiteDatabase db, String table) {
        List<String> names = new ArrayList<>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        while (cursor.moveToNext()) {
            names.add(cursor.getString(cursor.getColumnIndex("name")));
        }
        cursor.close();
        return names;
    }
}
