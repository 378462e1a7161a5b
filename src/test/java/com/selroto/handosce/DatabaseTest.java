/*
 * Checks the SQLite schema kept by DBHelper: a fresh database from DatabaseManager holds its three
 * tables with the columns named in DBInfo, and files made at schema versions 4 and 1 reach version
 * 5 with the tables and columns that later steps add. Each upgrade test creates an old file
 * through an anonymous subclass whose onCreate builds only the old tables, closes it, then reopens
 * the same file at version 5 so that SQLiteOpenHelper calls onUpgrade instead of onCreate.
 */
package com.selroto.handosce;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selroto.db.DBHelper;
import com.selroto.db.DBInfo;
import com.selroto.db.DatabaseManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DatabaseTest extends AppTest {

    @Test
    public void freshInstallHoldsEveryTable() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Each pair is a table and one of its columns; writing a value and reading it back proves
        // both exist.
        String[][] rows = {{"studentinfo", DBInfo.Table.NAME}, {"marksheet", DBInfo.Table.MARKSHEETNAME},
                {"osvestudentinfo", DBInfo.Table.Student_ID_OSVE}};
        for (String[] row : rows) {
            ContentValues values = new ContentValues();
            values.put(row[1], "a");
            // insertOrThrow throws SQLException on a missing table or column, where insert would
            // return -1 and the test would go on.
            db.insertOrThrow(row[0], null, values);
            Cursor cursor = db.query(row[0], new String[]{row[1]}, null, null, null, null, null);
            assertTrue(cursor.moveToFirst());
            assertEquals("a", cursor.getString(0));
            cursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    @Test
    public void upgradeFromFourCreatesTheExamTable() {
        DBHelper old = new DBHelper(RuntimeEnvironment.getApplication(), "old.db", null, 4) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL(DBInfo.Table.CREATR_USER_TABLE);
                db.execSQL(DBInfo.Table.CREATR_MARKSHEET_TABLE);
            }
        };
        // Closing leaves the file stamped with version 4, so the next helper finds an older
        // version and upgrades it.
        old.getWritableDatabase().close();
        SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication(), "old.db", null, 5).getWritableDatabase();
        Cursor cursor = db.rawQuery("select name from sqlite_master where name = ?", new String[]{"osvestudentinfo"});
        assertTrue(cursor.moveToFirst());
        cursor.close();
        db.close();
    }

    @Test
    public void upgradeFromOneTakesEveryLaterStep() {
        DBHelper first = new DBHelper(RuntimeEnvironment.getApplication(), "first.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("create table studentinfo(_id integer primary key autoincrement, name text)");
                db.execSQL("create table marksheet(_id integer primary key autoincrement, marksheet BLOB)");
            }
        };
        first.getWritableDatabase().close();
        SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication(), "first.db", null, 5).getWritableDatabase();
        ContentValues score = new ContentValues();
        // These columns are added by later steps; each insertOrThrow fails if any step between 1
        // and 5 was skipped.
        score.put(DBInfo.Table.UID, "a");
        score.put(DBInfo.Table.SIGNATURESAVE, new byte[]{1});
        score.put(DBInfo.Table.Remark, "a");
        db.insertOrThrow("studentinfo", null, score);
        ContentValues sheet = new ContentValues();
        sheet.put(DBInfo.Table.CreateTime, "a");
        db.insertOrThrow("marksheet", null, sheet);
        ContentValues exam = new ContentValues();
        exam.put(DBInfo.Table.Student_ID_OSVE, "a");
        db.insertOrThrow("osvestudentinfo", null, exam);
        db.close();
    }
}
