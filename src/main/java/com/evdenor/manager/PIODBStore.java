/*
 * Keeps the cached inbox in one SQLite database, reached through a single instance that holds the
 * application context. Each message is a row of InboxMessage keyed by its id, and each form link
 * is a row of FormLink keyed by the message id. Every column is stored as text. Reads hand back
 * rows as lists of ContentValues. Writes go straight to the writable database with no transaction
 * around them, so each call commits on its own.
 */
package com.evdenor.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The local message-center database: the cached inbox messages and their form links.
 */
class PIODBStore extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "pio_message_center.db";
    private static final int DATABASE_VERSION = 1;

    private static PIODBStore INSTANCE;

    private PIODBStore(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    static synchronized PIODBStore getInstance(Context context) {
        // Synchronized creation with the application context gives every caller the same helper.
        if (INSTANCE == null) {
            INSTANCE = new PIODBStore(context.getApplicationContext());
        }
        return INSTANCE;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE InboxMessage (id TEXT PRIMARY KEY, icon_url TEXT, richmessage_url TEXT, "
                + "subject TEXT, expiry_ts TEXT, deeplink_url TEXT, richmessage_html TEXT, sent_ts TEXT, "
                + "message TEXT, message_center_name TEXT, device_id TEXT, user_id TEXT, expiry_datetime TEXT, "
                + "fetch_datetime TEXT, custom_key_value_pairs TEXT, readStatus TEXT, readStatusTimestamp TEXT)");
        // The primary key allows one form link per message; a second insertOrReplace for that
        // message replaces the first.
        db.execSQL("CREATE TABLE FormLink (messageID TEXT PRIMARY KEY, form_link TEXT, expiry_datetime TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // The rows of a query, empty when none matches; null on an SQLite error.
    List<ContentValues> get(String sql) {
        // The statement takes no bound arguments, so any values must already be in the SQL text.
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, null)) {
            return toList(cursor);
        } catch (SQLiteException e) {
            PIOLogger.v("PIODBS g " + e.getMessage());
            return null;
        }
    }

    // The first row whose column has the value, or null.
    ContentValues get(String table, String column, String value) {
        // Unlike the raw query, this binds the value and stops at one row, and an SQLite error is
        // not caught here.
        try (Cursor cursor = getReadableDatabase().query(table, null, column + " = ?",
                new String[]{value}, null, null, null, "1")) {
            List<ContentValues> rows = toList(cursor);
            return rows.isEmpty() ? null : rows.get(0);
        }
    }

    private static List<ContentValues> toList(Cursor cursor) {
        List<ContentValues> rows = new ArrayList<>();
        while (cursor.moveToNext()) {
            ContentValues row = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, row);
            rows.add(row);
        }
        return rows;
    }

    void delete(String table) {
        getWritableDatabase().delete(table, null, null);
    }

    // Runs the given delete statement on the table.
    void delete(String table, String sql) {
        // Runs through execSQL, so it must be a single statement that returns no rows.
        getWritableDatabase().execSQL(sql);
    }

    // Deletes the rows whose column holds one of the values.
    void delete(String table, String column, String[] values) {
        // Skipping the call avoids building "IN ()", which SQLite rejects.
        if (values == null || values.length == 0) {
            return;
        }
        // Three values, for example, give "IN (?,?,?)", and each value is bound.
        String placeholders = String.join(",", Collections.nCopies(values.length, "?"));
        getWritableDatabase().delete(table, column + " IN (" + placeholders + ")", values);
    }

    void insertOrReplace(String table, ContentValues values) {
        // REPLACE deletes the clashing row before inserting, so any column missing from values
        // comes back NULL, not kept.
        getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    void update(String table, String column, String value, ContentValues values) {
        // Columns missing from values keep their old contents, unlike insertOrReplace.
        getWritableDatabase().update(table, values, column + " = ?", new String[]{value});
    }

    int getCount(String table, String selection, String[] selectionArgs) {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), table, selection, selectionArgs);
    }
}
