/*
 * Serves the tables of push.db through content URIs under one authority, mapping each path segment
 * to a table by a numeric code from a shared UriMatcher. Insert, bulk insert, query, update and
 * delete all go to the one writable database opened in onCreate. Writes to most tables notify
 * observers of the root CONTENT_URI, chat writes notify CHAT_URI, and kickuser writes notify no
 * one. Chat rows can only be inserted here: query, update and delete have no case for code 9, so
 * they fall to their defaults as any unmatched URI does.
 */
package com.selravan.kidsys.extra.push;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class MyContentProvider extends ContentProvider {

	/**
	 * Root of the authority; each table URI below is this plus one path segment, and most writes
	 * announce their changes on this root rather than on the table's own URI.
	 */
	public static final Uri CONTENT_URI = Uri
			.parse("content://push.com.selravan.kidsys.myrope");
	public static final Uri AUTH_PASS_URI = Uri
			.parse("content://push.com.selravan.kidsys.myrope/authpass");
	public static final Uri AUTH_PHONE_URI = Uri
			.parse("content://push.com.selravan.kidsys.myrope/authphone");
	public static final Uri OWNER_CHANGE_URI = Uri
			.parse("content://push.com.selravan.kidsys.myrope/ownerchange");
	public static final Uri KICK_USER_URI=Uri
			.parse("content://push.com.selravan.kidsys.myrope/kickuser");
	/**
	 * The path is spelled ischager, as are the matcher entry and the table name, so all three must
	 * keep that spelling together.
	 */
	public static final Uri IS_CHARGER_URI = Uri
			.parse("content://push.com.selravan.kidsys.myrope/ischager");
	public static final Uri IS_LOW_BAT_URI = Uri
			.parse("content://push.com.selravan.kidsys.myrope/islowbat");
	public static final Uri PUSH_FENCING_URI = Uri
			.parse("content://push.com.selravan.kidsys.myrope/pushfencing");

	public static final Uri SOS_MSG_URI = Uri
			.parse("content://push.com.selravan.kidsys.myrope/sosmsg");
	public static final Uri CHAT_URI = Uri
			.parse("content://push.com.selravan.kidsys.myrope/chat");
	public static final Uri DETACH_NOTICE_URI = Uri
			.parse("content://push.com.selravan.kidsys.myrope/detachnotice");

	// The names SecurityActivity uses for the same tables (and the root it observes).
	public static final Uri POWER_OFF_URI = AUTH_PASS_URI;
	public static final Uri AUTH_URI = AUTH_PHONE_URI;
	public static final Uri APPOINT_URI = OWNER_CHANGE_URI;
	public static final Uri CHARGER_URI = IS_CHARGER_URI;
	public static final Uri LOW_BATTERY_URI = IS_LOW_BAT_URI;
	public static final Uri FENCING_URI = PUSH_FENCING_URI;
	public static final Uri SOS_URI = SOS_MSG_URI;
	public static final Uri DETACH_URI = DETACH_NOTICE_URI;
	public static final Uri NOTIFY_URI = CONTENT_URI;

	/**
	 * Static and filled once in the static block; the codes it returns (1 to 10, or NO_MATCH for
	 * any other URI) are what every operation below switches on.
	 */
	private static UriMatcher uriMatcher;
	/**
	 * Set in onCreate from the PushDbHelper singleton; every operation dereferences it, so none
	 * can run before onCreate.
	 */
	private SQLiteDatabase database;
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

		uriMatcher
				.addURI("push.com.selravan.kidsys.myrope", "authpass", 1);
		uriMatcher.addURI("push.com.selravan.kidsys.myrope", "authphone", 2);
		uriMatcher
				.addURI("push.com.selravan.kidsys.myrope", "ownerchange", 3);
		uriMatcher.addURI("push.com.selravan.kidsys.myrope", "kickuser", 8);
		uriMatcher.addURI("push.com.selravan.kidsys.myrope", "ischager", 4);
		uriMatcher.addURI("push.com.selravan.kidsys.myrope", "islowbat", 5);
		uriMatcher
				.addURI("push.com.selravan.kidsys.myrope", "pushfencing", 6);
		uriMatcher.addURI("push.com.selravan.kidsys.myrope", "sosmsg", 7);
		uriMatcher.addURI("push.com.selravan.kidsys.myrope", "chat", 9);
		uriMatcher.addURI("push.com.selravan.kidsys.myrope", "detachnotice", 10);

	}

	/**
	 * Writes the whole array into the matched table in one transaction and returns the row count,
	 * or 0 when the URI is unmatched or any row fails. Example: three values for .../sosmsg match
	 * code 7, insertAll("sosmsg") returns 3, and observers of CONTENT_URI are notified once for
	 * the batch, not once per row.
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		int length = 0;
		switch (uriMatcher.match(uri)) {
		case 1:
			length = insertAll("authpass", values);
			this.getContext().getContentResolver()
					.notifyChange(CONTENT_URI, null);
			break;
		case 2:
			length = insertAll("authphone", values);
			this.getContext().getContentResolver()
					.notifyChange(CONTENT_URI, null);
			break;
		case 3:
			length = insertAll("ownerchange", values);
			this.getContext().getContentResolver()
					.notifyChange(CONTENT_URI, null);
			break;
		case 4:
			length = insertAll("ischager", values);
			this.getContext().getContentResolver()
					.notifyChange(CONTENT_URI, null);
			break;
		case 5:
			length = insertAll("islowbat", values);
			this.getContext().getContentResolver()
					.notifyChange(CONTENT_URI, null);
			break;
		case 6:
			length = insertAll("pushfencing", values);
			this.getContext().getContentResolver()
					.notifyChange(CONTENT_URI, null);
			break;
		case 7:
			length = insertAll("sosmsg", values);
			this.getContext().getContentResolver()
					.notifyChange(CONTENT_URI, null);
			break;
	    // Kick-user rows are stored without any change notification, so observers learn of them
	    // only by querying again.
	    case 8:
			length = insertAll("kickuser", values);
			break;
		case 9:
			length = insertAll("chat", values);
			// Chat writes are announced on CHAT_URI instead of the root that the other notifying
			// tables use.
			this.getContext().getContentResolver()
			.notifyChange(CHAT_URI, null);
			break;
		case 10:
			length = insertAll("detachnotice", values);
			this.getContext().getContentResolver()
					.notifyChange(CONTENT_URI, null);
			break;
		default:
			break;
		}
		return length;
	}
	/**
	 * Begins and ends its own transaction, so callers must not hold one open. The null check never
	 * fails for the literal table names bulkInsert passes.
	 */
	private int insertAll(String table, ContentValues[] values) {
		int length = 0;

		if (null != table) {

			database.beginTransaction();
			try {
				for (ContentValues value : values) {

					long result = database.insert(table, "", value);

					// a failed row rolls back the whole batch
					if (result < 0) {
						// Returning here skips setTransactionSuccessful, so endTransaction in the
						// finally block undoes the rows this batch already inserted.
						return 0;
					}
				}
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
			// Reached only after the commit, so the count equals the rows written; an empty array
			// commits nothing and yields 0.
			length = values.length;
		}
		return length;
	}

	/**
	 * Deletes matching rows from the mapped table but returns 0 whatever was removed and notifies
	 * no observer; chat (code 9) and unmatched URIs delete nothing.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		switch (uriMatcher.match(uri)) {
		case 1:
			database.delete("authpass", selection, selectionArgs);
			break;
		case 2:
			database.delete("authphone", selection, selectionArgs);
			break;
		case 3:
			database.delete("ownerchange", selection, selectionArgs);
			break;
		case 4:
			database.delete("ischager", selection, selectionArgs);
			break;
		case 5:
			database.delete("islowbat", selection, selectionArgs);
			break;
		case 6:
			database.delete("pushfencing", selection, selectionArgs);
			break;
		case 7:
			database.delete("sosmsg", selection, selectionArgs);
			break;
		case 8:
			database.delete("kickuser", selection, selectionArgs);
			break;
		case 10:
			database.delete("detachnotice", selection, selectionArgs);
			break;
		default:
			break;
		}
		return 0;
	}

	/**
	 * Returns null for every URI, so no MIME type is reported.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Inserts one row, ignores the row id the database returns and hands back the URI it was
	 * given; an unmatched URI inserts nothing yet still returns that URI.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		switch (uriMatcher.match(uri)) {
		case 1:
			database.insert("authpass", "", values);
			getContext().getContentResolver().notifyChange(CONTENT_URI, null);
			break;
		case 2:
			database.insert("authphone", "", values);
			getContext().getContentResolver().notifyChange(CONTENT_URI, null);
			break;
		case 3:
			database.insert("ownerchange", "", values);
			getContext().getContentResolver().notifyChange(CONTENT_URI, null);
			break;
		case 4:
			database.insert("ischager", "", values);
			getContext().getContentResolver().notifyChange(CONTENT_URI, null);
			break;
		case 5:
			database.insert("islowbat", "", values);
			getContext().getContentResolver().notifyChange(CONTENT_URI, null);
			break;
		case 6:
			database.insert("pushfencing", "", values);
			getContext().getContentResolver().notifyChange(CONTENT_URI, null);
			break;
		case 7:
			database.insert("sosmsg", "", values);
			getContext().getContentResolver().notifyChange(CONTENT_URI, null);
			break;
		case 8:
			database.insert("kickuser", "", values);
			break;
		case 9:
			database.insert("chat", "", values);
			getContext().getContentResolver().notifyChange(CHAT_URI, null);
			break;
		case 10:
			database.insert("detachnotice", "", values);
			getContext().getContentResolver().notifyChange(CONTENT_URI, null);
			break;
		default:
			break;
		}
		return uri;
	}
	

	/**
	 * getWritableDatabase runs PushDbHelper's onCreate or onUpgrade when the file is new or at an
	 * older version, so the tables exist before any request is served.
	 */
	@Override
	public boolean onCreate() {
		database = PushDbHelper.getInstance(getContext()).getWritableDatabase();
		return false;
	}

	/**
	 * Returns a cursor over the mapped table with no grouping or having; chat and unmatched URIs
	 * give null, which the PushDataQuery helpers treat as no rows.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		switch (uriMatcher.match(uri)) {
		case 1:
			cursor = database.query("authpass", projection, selection,
					selectionArgs, null, null, sortOrder);
			break;
		case 2:
			cursor = database.query("authphone", projection, selection,
					selectionArgs, null, null, sortOrder);
			break;
		case 3:
			cursor = database.query("ownerchange", projection, selection,
					selectionArgs, null, null, sortOrder);
			break;
		case 4:
			cursor = database.query("ischager", projection, selection,
					selectionArgs, null, null, sortOrder);
			break;
		case 5:
			cursor = database.query("islowbat", projection, selection,
					selectionArgs, null, null, sortOrder);
			break;
		case 6:
			cursor = database.query("pushfencing", projection, selection,
					selectionArgs, null, null, sortOrder);
			break;
		case 7:
			cursor = database.query("sosmsg", projection, selection,
					selectionArgs, null, null, sortOrder);
			break;
		case 8:
			cursor = database.query("kickuser", projection, selection,
					selectionArgs, null, null, sortOrder);
			break;
		case 10:
			cursor = database.query("detachnotice", projection, selection,
					selectionArgs, null, null, sortOrder);
			break;
		default:
			break;
		}
		return cursor;
	}

	/**
	 * Updates rows in the mapped table, returns 0 however many changed and notifies no observer;
	 * chat and unmatched URIs change nothing.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		switch (uriMatcher.match(uri)) {
		case 1:

			database.update("authpass", values, selection, selectionArgs);
			break;
		case 2:

			database.update("authphone", values, selection, selectionArgs);
			break;
		case 3:

			database.update("ownerchange", values, selection, selectionArgs);
			break;
		case 4:

			database.update("ischager", values, selection, selectionArgs);
			break;
		case 5:

			database.update("islowbat", values, selection, selectionArgs);
			break;
		case 6:

			database.update("pushfencing", values, selection, selectionArgs);
			break;
		case 7:

			database.update("sosmsg", values, selection, selectionArgs);
			break;
		case 8:
			
			database.update("kickuser", values, selection, selectionArgs);
			break;
		case 10:
			database.update("detachnotice", values, selection, selectionArgs);
			break;
		default:
			break;
		}
		return 0;
	}

}
