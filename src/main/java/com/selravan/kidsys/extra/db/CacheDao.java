/*
 * Caches text results per user in the pedometer and account tables through the content provider,
 * each row tagged with a numeric type. Pedometer rows also carry a terminal id and use types 1054,
 * 1055 and 1056; account rows use type 999. Every save first looks up the _id of an existing row
 * with the same keys and updates it, inserting only when none is found. Reads take the result
 * column of the first matching row, and the typed reads then parse that text into a result object
 * with NetworkHelper.parseResult. Each public method does nothing and returns its default when a
 * required argument is null.
 */
package com.selravan.kidsys.extra.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.selravan.kidsys.extra.NetworkHelper;
import com.selravan.kidsys.extra.net.QueryStepDayListResult;
import com.selravan.kidsys.extra.net.QueryStepHourListResult;

public class CacheDao {

    /**
     * Account rows have no terminalid column, so this variant omits it.
     */
    private static ContentValues buildValues(String userid, int type, String result) {
        ContentValues cv = new ContentValues();
        cv.put("userid", userid);
        cv.put("type", type);
        cv.put("result", result);
        return cv;
    }

    private static ContentValues buildValuesWithTerminal(String userid, String terminalId, int type, String result) {
        ContentValues cv = new ContentValues();
        cv.put("userid", userid);
        cv.put("terminalid", terminalId);
        cv.put("type", type);
        cv.put("result", result);
        return cv;
    }

    public static QueryStepHourListResult queryStepHourList(Context context, String userId, String terminalId) {
        QueryStepHourListResult result = null;
        if (userId != null && terminalId != null && context != null) {
            // The type code is bound as the string "1055"; SQLite applies the integer column's
            // numeric affinity to the bound text, so it compares equal to the stored integer 1055.
            result = queryTypedResult(context, CacheContentProvider.PEDOMETER_URI, "userid=? and terminalid=? and type = ?", new String[]{userId, terminalId, "1055"}, QueryStepHourListResult.class);
        }
        return result;
    }

    private static <T> T queryTypedResult(Context context, Uri uri, String selection, String[] selectionArgs,
                                          Class<T> clazz) {
        // No row (null) and empty text both skip parsing and give null.
        String response = queryResultText(context, uri, selection, selectionArgs);
        T result = null;
        if (!TextUtils.isEmpty(response)) {
            result = NetworkHelper.parseResult(clazz, response);
        }
        return result;
    }

    private static String queryId(Context context, Uri uri, String selection, String[] selectionArgs) {
        return queryColumn(context, uri, selection, selectionArgs, "_id");
    }

    /**
     * Projects only the requested column and reads it as a string from the first row; no row or a
     * null cursor gives null, and if several rows match only the first is seen. The cursor is
     * closed before returning.
     */
    private static String queryColumn(Context context, Uri uri, String selection, String[] selectionArgs, String columnName) {
        String id = null;
        Cursor cursor = context.getContentResolver().query(uri, new String[]{columnName}, selection, selectionArgs, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getString(0);
            }
            cursor.close();
        }
        return id;
    }

    /**
     * The "2D" default applies only when context or userId is null; once the query runs, a missing
     * row makes the result null.
     */
    public static String queryAccountData(Context context, String userId) {
        String accountData = "2D";
        if (context != null && userId != null) {
            accountData = queryResultText(context, CacheContentProvider.ACCOUNT_URI, "userid=? and type = ?", new String[]{userId, "999"});
        }
        return accountData;
    }

    /**
     * The id from queryId decides the write: non-null updates that single row by _id, null inserts
     * a new row.
     */
    private static void saveValues(Context context, Uri uri, ContentValues values, String id) {
        if (id != null) {
            context.getContentResolver().update(uri, values, "_id=?", new String[]{id});
        } else {
            context.getContentResolver().insert(uri, values);
        }
    }

    public static void saveStepCount(Context context, String userId, String terminalId, int count) {
        if (userId != null && terminalId != null && context != null) {
            String id = queryId(context, CacheContentProvider.PEDOMETER_URI, "userid=? and terminalid=? and type = ?", new String[]{userId, terminalId, "1054"});
            // The count is stored as decimal text, e.g. 1234 becomes "1234", and is read back as
            // text by queryStepCount.
            ContentValues cv = buildValuesWithTerminal(userId, terminalId, 1054, count + "");
            saveValues(context, CacheContentProvider.PEDOMETER_URI, cv, id);
        }
    }

    public static void saveStepHourList(Context context, String userId, String terminalId, String result) {
        if (userId != null && terminalId != null && context != null) {
            String id = queryId(context, CacheContentProvider.PEDOMETER_URI, "userid=? and terminalid=? and type = ?", new String[]{userId, terminalId, "1055"});
            ContentValues cv = buildValuesWithTerminal(userId, terminalId, 1055, result);
            saveValues(context, CacheContentProvider.PEDOMETER_URI, cv, id);
        }
    }

    public static QueryStepDayListResult queryDayList(Context context,
                                                      String userId, String terminalId) {
        QueryStepDayListResult result = null;
        if (userId != null && terminalId != null && context != null) {
            result = queryTypedResult(context, CacheContentProvider.PEDOMETER_URI, "userid=? and terminalid=? and type = ?", new String[]{userId, terminalId, "1056"}, QueryStepDayListResult.class);
        }
        return result;
    }

    private static String queryResultText(Context context, Uri uri, String selection, String[] selectionArgs) {
        return queryColumn(context, uri, selection, selectionArgs, "result");
    }

    public static void saveDayList(Context context, String userId, String terminalId, String result) {
        if (userId != null && terminalId != null && context != null) {
            String id = queryId(context, CacheContentProvider.PEDOMETER_URI, "userid=? and terminalid=? and type = ?", new String[]{userId, terminalId, "1056"});
            ContentValues cv = buildValuesWithTerminal(userId, terminalId, 1056, result);
            saveValues(context, CacheContentProvider.PEDOMETER_URI, cv, id);
        }
    }

    public static String queryStepCount(Context context, String userId, String terminalId) {
        String result = "0";
        if (userId != null && terminalId != null && context != null) {
            result = queryResultText(context, CacheContentProvider.PEDOMETER_URI, "userid=? and terminalid=? and type = ?", new String[]{userId, terminalId, "1054"});
            // Both a missing row and an empty stored value fall back to "0".
            if (TextUtils.isEmpty(result)) {
                result = "0";
            }
        }
        return result;
    }

    public static void saveAccount(Context context, String userId, String result) {
        if (context != null && userId != null) {
            // Same update-or-insert path as the pedometer saves, keyed by userid and type 999 with
            // no terminal.
            String id = queryId(context, CacheContentProvider.ACCOUNT_URI, "userid=? and type = ?", new String[]{userId, "999"});
            ContentValues cv = buildValues(userId, 999, result);
            saveValues(context, CacheContentProvider.ACCOUNT_URI, cv, id);
        }
    }
}
