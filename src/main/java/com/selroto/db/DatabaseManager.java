/*
 * Reference-counts one SQLiteDatabase behind a process-wide singleton. initializeInstance must run
 * before getInstance, and each openDatabase needs a matching closeDatabase so the count can return
 * to zero.
 */
package com.selroto.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One database shared by all threads: it is opened by the first user and closed when the last
 * user calls closeDatabase.
 */
public class DatabaseManager {
    private static DatabaseManager instance;
    private static SQLiteOpenHelper mDatabaseHelper;
    private int mOpenCounter;
    private SQLiteDatabase mDatabase;

    /**
     * Only the first call stores the helper; later calls, even with another helper, change
     * nothing.
     */
    public static synchronized void initializeInstance(SQLiteOpenHelper helper) {
        if (instance == null) {
            instance = new DatabaseManager();
            mDatabaseHelper = helper;
        }
    }

    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(DatabaseManager.class.getSimpleName()
                    + " is not initialized, call initializeInstance(..) first.");
        }
        return instance;
    }

    /**
     * Only the opener that brings the count to 1 asks the helper for the database; later callers
     * get the same handle.
     */
    public synchronized SQLiteDatabase openDatabase() {
        mOpenCounter++;
        if (mOpenCounter == 1) {
            mDatabase = mDatabaseHelper.getWritableDatabase();
        }
        return mDatabase;
    }

    /**
     * The handle is closed only when the count lands exactly on zero, so it stays valid for every
     * opener still holding it.
     */
    public synchronized void closeDatabase() {
        mOpenCounter--;
        if (mOpenCounter == 0) {
            mDatabase.close();
        }
    }
}
