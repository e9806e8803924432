/*
 * Creates and opens the SQLite database that holds favorite entries. It has one table with an
 * autoincrement id and required title and URL text columns, built in onCreate when the database
 * file does not exist yet.
 */
package com.velnofen.mobileprint.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class WebFavoriteDBOpenHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "FAV_DATA";

    public static final String DB_FAV_TABLE_NAME = "fav_tbl";

    public WebFavoriteDBOpenHelper(Context context) {
        // SQLiteOpenHelper compares version 2 with the stored version to choose between onCreate
        // for a new file and onUpgrade for an older one.
        super(context, DB_NAME, null, 2);
    }

    public class FavColumns {
        public static final String _ID = "id";
        public static final String TITLE = "title";
        public static final String URL = "url";
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL(
                "create table " + DB_FAV_TABLE_NAME + " ("
                        + FavColumns._ID
                        + " integer primary key autoincrement not null, "
                        + FavColumns.TITLE + " text not null, "
                        + FavColumns.URL + " text not null"

                        + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }
}
