/*
 * Opens the app's SQLite database and keeps its schema current. A fresh install gets all three
 * tables from DBInfo's full create statements, while an older file is brought forward step by step
 * from its stored version.
 */
package com.selroto.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper {
    public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                    int version) {
        super(context, name, factory, version);
    }

    public DBHelper(Context context) {
        this(context, DBInfo.DB.DB_NAME, null, DBInfo.DB.VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Called only when no database file exists yet; the create statements already hold every
        // column that the upgrade steps add, so both paths reach the same schema.
        db.execSQL(DBInfo.Table.CREATR_USER_TABLE);
        db.execSQL(DBInfo.Table.CREATR_MARKSHEET_TABLE);
        db.execSQL(DBInfo.Table.CREATR_OSVE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("db",oldVersion+"------"+newVersion);
        // Example: oldVersion 2 with newVersion 5 enters at case 2 and adds create_time and
        // signature_save, then remark, then creates the osvestudentinfo table.
        switch(oldVersion)
        {
            // each step falls through to the next, up to newVersion
            case 1:
                if(newVersion >= 2)
                {
                    db.execSQL("alter table studentinfo add column "+DBInfo.Table.UID+" text");
                }
            case 2:
                if(newVersion >= 3)
                {
                    db.execSQL("alter table marksheet add column "+DBInfo.Table.CreateTime+" text");
                    db.execSQL("alter table studentinfo add column "+DBInfo.Table.SIGNATURESAVE+" BLOB");
                }
            case 3:
                if(newVersion >= 4)
                {
                    db.execSQL("alter table studentinfo add column "+DBInfo.Table.Remark+" text");
                }
            case 4:
                if(newVersion >= 5)
                {
                    // The statement uses "if not exists", so it does not fail if the table is
                    // already present.
                    db.execSQL(DBInfo.Table.CREATR_OSVE_TABLE);
                }
                break;
        }
    }

}
