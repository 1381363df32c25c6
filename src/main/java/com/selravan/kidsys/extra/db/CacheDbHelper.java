/*
 * Creates and opens the cache.db SQLite file at schema version 1, defining the pedometer and
 * account tables the provider works on, and hands out one shared helper instance.
 */
package com.selravan.kidsys.extra.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CacheDbHelper extends SQLiteOpenHelper {
    private static CacheDbHelper instance;

    public CacheDbHelper(Context context) {
        super(context, "cache.db", null, 1);
    }

    public static CacheDbHelper getInstance(Context context) {
        // Built on the first call; later calls return the same helper and ignore their context
        // argument.
        if (instance == null) {
            instance = new CacheDbHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Both tables use an autoincrement _id, which CacheDao looks up to choose between update
        // and insert.
        db.execSQL("CREATE TABLE pedometer( _id integer primary key autoincrement,userid text,terminalid text,type integer,result text)");
        db.execSQL("CREATE TABLE account( _id integer primary key autoincrement,userid text,type integer,result text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
