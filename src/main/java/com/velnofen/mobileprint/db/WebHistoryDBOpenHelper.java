/*
 * Creates and opens the SQLite database for history entries. It has one table holding an
 * autoincrement id plus title, URL, date and time, each stored as required text. The schema is
 * built in onCreate on first open.
 */
package com.velnofen.mobileprint.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class WebHistoryDBOpenHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "HIS_DATA";

    public static final String DB_HIS_TABLE_NAME = "his_tbl";

    public WebHistoryDBOpenHelper(Context context) {
        // SQLiteOpenHelper compares this version, 1, with the stored one: a new file gets
        // onCreate, and a lower stored version goes to onUpgrade.
        super(context, DB_NAME, null, 1);
    }

    public class HisColumns {
        public static final String _ID = "id";
        public static final String TITLE = "title";
        public static final String URL = "url";
        public static final String DATE = "date";
        public static final String TIME = "time";
    }

    /**
     * Runs only when the database file is first created; later opens skip it, so schema changes
     * here do not reach existing installs.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // テーブル作成
        db.execSQL(
                "create table " + DB_HIS_TABLE_NAME + " ("
                        + HisColumns._ID
                        + " integer primary key autoincrement not null, "
                        + HisColumns.TITLE + " text not null, "
                        + HisColumns.URL + " text not null, "
                        + HisColumns.DATE + " text not null, "
                        + HisColumns.TIME + " text not null"

                        + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }
}
