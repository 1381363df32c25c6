/*
 * Exposes the two tables of the cache database through content URIs: a URI ending in pedometer or
 * account is matched to the table of the same name. Each operation passes its selection, values
 * and sort order straight to SQLiteDatabase. The database is opened once in onCreate through the
 * shared CacheDbHelper and reused by every later call. A URI that matches neither path falls
 * through every switch, so the operation touches no table.
 */
package com.selravan.kidsys.extra.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class CacheContentProvider extends ContentProvider {
    public static final Uri PEDOMETER_URI = Uri
            .parse("content://cache.com.selravan.kidsys.myrope/pedometer");
    public static final Uri ACCOUNT_URI = Uri
            .parse("content://cache.com.selravan.kidsys.myrope/account");
    /**
     * Shared by all instances; the static block registers both paths under the one authority
     * before any match is attempted.
     */
    private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int PEDOMETER = 1;
    private static final int ACCOUNT = 2;
    private SQLiteDatabase database;

    static {
        uriMatcher.addURI("cache.com.selravan.kidsys.myrope", "pedometer", PEDOMETER);
        uriMatcher.addURI("cache.com.selravan.kidsys.myrope", "account", ACCOUNT);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
     
        switch (uriMatcher.match(uri)) {
            case PEDOMETER:
                database.delete("pedometer", selection, selectionArgs);
                break;
          
            case ACCOUNT:
                database.delete("account", selection, selectionArgs);
                break;
        }
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        
            switch (uriMatcher.match(uri)) {
                case PEDOMETER:
                    database.insert("pedometer", "", values);
                    break;
           
                case ACCOUNT:
                    database.insert("account", "", values);
                    break;
            }
      
        return null;
    }

    @Override
    public boolean onCreate() {
        // A writable handle is taken here so later calls need no open step; every other method
        // depends on this having run.
        database = CacheDbHelper.getInstance(getContext()).getWritableDatabase();
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // Stays null for an unmatched URI, so callers must check for null before reading it.
        Cursor cursor = null;

        switch (uriMatcher.match(uri)) {
            case PEDOMETER:
                cursor = database.query("pedometer", projection, selection, selectionArgs, null, null, sortOrder);
                break;
        
            case ACCOUNT:
                cursor = database.query("account", projection, selection, selectionArgs, null, null, sortOrder);
                break;
        }
        return cursor;

    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        switch (uriMatcher.match(uri)) {
            case PEDOMETER:
                database.update("pedometer", values, selection, selectionArgs);
                break;
           
            case ACCOUNT:
                database.update("account", values, selection, selectionArgs);
                break;
        }
        return 0;
    }

}
