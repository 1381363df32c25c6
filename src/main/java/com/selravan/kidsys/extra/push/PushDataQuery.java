/*
 * Static helpers that read and delete push records through a ContentResolver, so callers get
 * counts and lists without writing SQL. Most unread counters select the isread column for one
 * terminal and user and count the rows whose value is 0. The detach counter filters isread in the
 * query instead and uses the cursor's count. The list builders turn rows into
 * UserReadResult.KickUser or SecurityActivity.MessageItem objects by column position, and a null
 * id short-circuits to 0, an empty list or no call.
 */
package com.selravan.kidsys.extra.push;

import android.content.ContentResolver;
import android.database.Cursor;

import com.selravan.kidsys.activity.SecurityActivity;
import com.selravan.kidsys.extra.net.UserReadResult;

import java.util.ArrayList;
import java.util.List;

public class PushDataQuery {


	/**
	 * Scans the cursor and counts in Java rather than in SQL. Example: rows with isread 0, 1, 0
	 * for this terminal and user give 2.
	 */
	public static int countUnreadChargers(ContentResolver contentR,
			String userId, String terminalId) {
		int count = 0;
		// Without both ids no query is made and the count stays 0.
		if (userId != null && terminalId != null) {
			// Selection arguments follow the placeholders: terminalId fills the first, userId the
			// second.
			Cursor cursor = contentR.query(MyContentProvider.IS_CHARGER_URI,
					new String[] { "isread" },
					"terminalid = ? and userid = ?", new String[] {
							terminalId, userId }, null);
			// The provider's query returns null for unmatched URIs, so the cursor is checked
			// before the scan and closed after it.
			if (cursor != null) {
				while (cursor.moveToNext()) {
					if (cursor.getInt(0) == 0) {
						count++;
					}
				}
				cursor.close();
			}
		}
		return count;
	}

	/**
	 * Same scan as countUnreadChargers, over the authphone table.
	 */
	public static int countUnreadAuthPhone(ContentResolver contentR,
			String userId, String terminalId) {
		int count = 0;
		if (userId != null && terminalId != null) {
			Cursor cursor = contentR.query(MyContentProvider.AUTH_PHONE_URI,
					new String[] { "isread" },
					"terminalid = ? and userid = ?", new String[] {
							terminalId, userId }, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					if (cursor.getInt(0) == 0) {
						count++;
					}
				}
				cursor.close();
			}
		}
		return count;
	}

	/**
	 * Same scan, over the sosmsg table.
	 */
	public static int countUnreadSos(ContentResolver contentResolver,
			String userId, String terminalId) {
		int count = 0;
		if (userId != null && terminalId != null) {
			Cursor cursor = contentResolver.query(MyContentProvider.SOS_MSG_URI,
					new String[] { "isread" },
					"terminalid = ? and userid = ?", new String[] {
							terminalId, userId }, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					if (cursor.getInt(0) == 0) {
						count++;
					}
				}
				cursor.close();
			}
		}
		return count;
	}

	/**
	 * Same scan, over the ownerchange table.
	 */
	public static int countUnreadOwnerChange(ContentResolver contentResolver,
			String userId, String terminalId) {
		int count = 0;
		if (userId != null && terminalId != null) {
			Cursor cursor = contentResolver.query(MyContentProvider.OWNER_CHANGE_URI,
					new String[] { "isread" },
					"terminalid = ? and userid = ?", new String[] {
							terminalId, userId }, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					if (cursor.getInt(0) == 0) {
						count++;
					}
				}
				cursor.close();
			}
		}
		return count;
	}

	/**
	 * Same scan, over the pushfencing table.
	 */
	public static int countUnreadFencing(ContentResolver contentResolver,
			String userId, String terminalId) {
		int count = 0;
		if (userId != null && terminalId != null) {
			Cursor cursor = contentResolver.query(MyContentProvider.PUSH_FENCING_URI,
					new String[] { "isread" },
					"terminalid = ? and userid = ?", new String[] {
							terminalId, userId }, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					if (cursor.getInt(0) == 0) {
						count++;
					}
				}
				cursor.close();
			}
		}
		return count;
	}
	/**
	 * Removes every kick-user row for this user across all terminals; nothing is returned, since
	 * the provider's delete reports 0.
	 */
	public static void deleteKickUsers(ContentResolver contentResolver,String userId){
		if(userId!=null){
			contentResolver.delete(MyContentProvider.KICK_USER_URI, "userid = ?", new String[]{userId});
		}
	}
	/**
	 * Same scan, over the islowbat table.
	 */
	public static int countUnreadLowBat(ContentResolver contentResolver,
			String userId, String terminalId) {
		int count = 0;
		if (userId != null && terminalId != null) {
			Cursor cursor = contentResolver.query(MyContentProvider.IS_LOW_BAT_URI,
					new String[] { "isread" },
					"terminalid = ? and userid = ?", new String[] {
							terminalId, userId }, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					if (cursor.getInt(0) == 0) {
						count++;
					}
				}
				cursor.close();
			}
		}
		return count;
	}
	/**
	 * Rows come back newest first because they are ordered by descending _id; a null userId or a
	 * null cursor gives an empty list, never null.
	 */
	public static List<UserReadResult.KickUser> getKickUsers(ContentResolver contentResolver,
			String userId) {
		List<UserReadResult.KickUser> items = new ArrayList<UserReadResult.KickUser>();
		if (userId != null) {
			Cursor cursor = contentResolver.query(MyContentProvider.KICK_USER_URI,
					new String[] { "imei", "terminalid", "time"},
					"userid = ?", new String[] {userId },
					"_id desc");
			if (cursor != null) {
				while (cursor.moveToNext()) {
					UserReadResult.KickUser item = new UserReadResult.KickUser();
					
					//make sure the order be correct
					item.imei = cursor.getString(0);
					item.terminalid = cursor.getString(1);
					item.time = cursor.getString(2);
					items.add(item);
				}
				cursor.close();
			}
		}
		return items;
	}

	/**
	 * Filters on isread in the selection and reads getCount instead of scanning, so only the _id
	 * column is fetched.
	 */
	public static int countUnreadDetachNotices(
			ContentResolver contentResolver, String userId, String terminalId) {
		int count = 0;
		if (userId != null && terminalId != null) {
			Cursor cursor = contentResolver.query(
					MyContentProvider.DETACH_NOTICE_URI, new String[] { "_id" },
					"terminalid = ? and userid = ? and isread= ?", new String[] {
							terminalId, userId,"0" }, null);
			if (cursor != null) {
				count = cursor.getCount();
				cursor.close();
			}
		}
		return count;
	}

	/**
	 * Builds one MessageItem of type 9 per detach-notice row for the pair, read and unread alike,
	 * in the order the table returns them.
	 */
	public static List<SecurityActivity.MessageItem> getDetachNotices(
			ContentResolver contentResolver, String userId,String terminalId) {
		List<SecurityActivity.MessageItem> items = new ArrayList<SecurityActivity.MessageItem>();
		if (userId != null&&terminalId!=null) {
			Cursor cursor = contentResolver.query(MyContentProvider.DETACH_NOTICE_URI,
					new String[] { "_id", "isread", "userterminalname","isdetached","time","date","origilng","origilat" },
					"terminalid = ? and userid = ?", new String[] {
							terminalId, userId }, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					SecurityActivity.MessageItem item = new SecurityActivity.MessageItem();
					item.type = 9;
					// Indexes follow the projection above: 0 _id, 1 isread, 2 userterminalname, 4
					// time, 5 date, 6 origilng, 7 origilat; reordering the projection means
					// changing these.
					item.id = cursor.getString(0);
					item.isRead = cursor.getInt(1);
					// The stored terminal name is prefixed to a fixed sentence, so a name X gives
					// "X' watch has been removed,please pay attention".
					item.title = cursor.getString(2) + "' watch has been removed,please pay attention";
					item.time = cursor.getString(4);
					item.date = cursor.getLong(5);
					// Coordinates are read with getInt, in line with the integer columns in the
					// schema.
					item.longitude = cursor.getInt(6);
					item.latitude = cursor.getInt(7);
					
					items.add(item);
				}
				cursor.close();
			}
		}
		return items;
	}


}
