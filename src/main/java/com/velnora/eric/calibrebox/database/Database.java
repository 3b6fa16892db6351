package com.velnora.eric.calibrebox.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.CancellationSignal;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.velnora.eric.calibrebox.CalibreBoxApplication;

import java.util.Arrays;

/**
 * Wraps an SQLiteDatabase and can optionally attach the local database as "local".
 */
public final class Database {

    /**
     * Null whenever the database is closed.
     */
    SQLiteDatabase db;
    boolean attached;

    Database() {
        attached = false;
    }

    /**
     * Closes this database or does nothing if there is no underlying database.
     */
    public synchronized void close() {
        if (db != null) {
            if (db.isOpen()) {
                db.close();
            }
            CalibreBoxApplication.warmUp();
            db = null;
            // Reset so that the next open database can attach local again.
            attached = false;
        }
    }

    /**
     * Returns whether this database performs any operations or if any call to it will just result in a nop.
     *
     * @return true if the database performs operations, false otherwise
     */
    public final boolean isOpen() {
        return (db != null && db.isOpen());
    }

    public synchronized boolean attachLocal(Context c) {
        if (!attached && (db != null && db.isOpen())) {
            String path = LocalBooksHelper.databasePath(c);
            try {
                // The path is placed inside single quotes, so it must not contain one.
                db.execSQL("ATTACH '" + path + "' AS local");
                attached = true;
            } catch (RuntimeException e) {
                // getAttachedDbs lists main as well. More than one entry means another database is
                // already attached, which is taken as success.
                if (db.getAttachedDbs().size() <= 1) {
                    Log.e("DB", "Exception when attaching local", e);
                    Crashlytics.logException(e);
                    attached = false;
                } else {
                    attached = true;
                }
            }
        }
        return attached;
    }

    /**
     * Queries the database using rawQuery and provides some basic error handling and null-safety.
     *
     * @param sql      the query without args
     * @param args     the arguments, which will be set to the same value
     * @param argCount the number of arguments
     * @return the cursor, or null if the query did not succeed.
     */
    public final Cursor query(String sql, String args, int argCount, CancellationSignal signal) {
        // Returns null when closed or on any error, so callers must check for null.
        if (!isOpen()) {
            return null;
        }

        // Every placeholder gets the same value. argCount must equal the number of "?" in sql, or
        // the query fails and null is returned.
        String[] argArr = new String[argCount];
        Arrays.fill(argArr, args);
        try {
            // The cancellation signal takes effect only from API 16 and is ignored below it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                return db.rawQuery(sql, argArr, signal);
            } else {
                return db.rawQuery(sql, argArr);
            }
        } catch (Exception e) {
            e.printStackTrace();
            //TODO: log silently
        }
        return null;
    }

    public final Cursor query(String sql, String args, int argCount) {
        return query(sql, args, argCount, null);
    }

    public final void execSql(String sql) {
        if (!isOpen()) {
            return;
        }
        // Errors are swallowed, so the caller cannot tell whether the statement ran.
        try {
            db.execSQL(sql);
        } catch (Exception e) {
            //don't crash when executing invalid sql
        }
    }
}
