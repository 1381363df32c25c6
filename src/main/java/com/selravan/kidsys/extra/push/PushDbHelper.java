/*
 * Creates and upgrades push.db, the database behind MyContentProvider, through one shared
 * SQLiteOpenHelper. onCreate builds all ten tables at schema version 5, and onUpgrade adds the
 * tables that later versions introduced, chosen by the old version. Most tables carry the userid,
 * terminalid and isread columns that PushDataQuery filters on, while chat is keyed by fromid and
 * toid.
 */
package com.selravan.kidsys.extra.push;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PushDbHelper extends SQLiteOpenHelper {

	/**
	 * One instance per process, so the provider and any other caller share one helper and the
	 * database it opens.
	 */
	private static PushDbHelper instance;

	/**
	 * Runs only when push.db does not yet exist; a table added here for new installs also needs a
	 * matching branch in onUpgrade for existing ones.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE authpass( _id integer primary key autoincrement,"
				+ "userid text,"
				+ "terminalid text,"
				+ "isread integer, "
				+ "ispass integer,"
				+ "imei text ,"
				+ "time text,"
				+ "date text)");
		db.execSQL("CREATE TABLE authphone( _id integer primary key autoincrement,"
				+ "userid text,"
				+ "terminalid text,"
				+ "isread integer, "
				+ "isauth integer,"
				+ "imei text ,"
				+ "time text,"
				+ "logid text,"
				+ "phone text,"
				+ "date text)");
		db.execSQL("CREATE TABLE ownerchange( _id integer primary key autoincrement,"
				+ "userid text,"
				+ "terminalid text,"
				+ "isread integer,"
				+ "imei text ,"
				+ "time text,"
				+ "date text)");
		db.execSQL("CREATE TABLE kickuser( _id integer primary key autoincrement,"
				+ "userid text,"
				+ "terminalid text,"
				+ "isread integer,"
				+ "imei text ,"
				+ "time text,"
				+ "date text)");
		db.execSQL("CREATE TABLE ischager( _id integer primary key autoincrement,"
				+ "userid text,"
				+ "terminalid text,"
				+ "isread integer,"
				+ "userterminalname text,"
				+ "ischager integer ,"
				+ "time text,"
				+ "date text)");
		db.execSQL("CREATE TABLE islowbat( _id integer primary key autoincrement,"
				+ "userid text,"
				+ "terminalid text,"
				+ "isread integer,"
				+ "userterminalname text,"
				+ "islowbat integer ,"
				+ "time text,"
				+ "date text)");
		db.execSQL("CREATE TABLE pushfencing( _id integer primary key autoincrement,"
				+ "userid text,"
				+ "terminalid text,"
				+ "isread integer,"
				+ "origilng integer,"
				+ "origilat integer, "
				+ " userterminalname text,"
				+ "notice integer ,"
				+ "time text,"
				+ "pushdesc text,"
				+ "fencingid text,"
				+ "fencingname text,"
				+ "date text)");
		db.execSQL("CREATE TABLE sosmsg( _id integer primary key autoincrement,"
				+ "userid text,"
				+ "terminalid text,"
				+ "isread integer,"
				+ "userterminalname text,"
				+ "origilng integer ,"
				+ "origilat integer,"
				+ "pushdesc text ,"
				+ "time text,"
				+ "date text)");
		// chat has no userid or terminalid column, so the PushDataQuery helpers cannot be used on
		// it.
		db.execSQL("CREATE TABLE chat("
				+ " _id integer primary key autoincrement,"
				+ "fromid text,"
				+ "toid text,"
				+ "time text,"
				+ "content text,"
				+ "status integer,"
				+ "isread integer,"
				+ "duration integer,"
				+ "type integer)");
		db.execSQL("CREATE TABLE detachnotice( _id integer primary key autoincrement,"
				+ "userid text,"
				+ "terminalid text,"
				+ "isread integer,"
				+ "userterminalname text,"
				+ "isdetached integer ,"
				+ "time text,"
				+ "date text,"
				+ "origilng integer,"
				+ "origilat integer)");
	}

	/**
	 * Runs for files older than version 5 and creates tables cumulatively by old version: from 2,
	 * kickuser, chat and detachnotice; from 3, chat and detachnotice; from 4, detachnotice only.
	 * No existing table is altered or dropped.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if(oldVersion < 4){
			if(oldVersion < 3){
				db.execSQL("CREATE TABLE kickuser( _id integer primary key autoincrement,"
						+ "userid text,"
						+ "terminalid text,"
						+ "isread integer,"
						+ "imei text ,"
						+ "time text,"
						+ "date text)");
			}
			db.execSQL("CREATE TABLE chat("
					+ " _id integer primary key autoincrement,"
					+ "fromid text,"
					+ "toid text,"
					+ "time text,"
					+ "content text,"
					+ "status integer,"
					+ "isread integer,"
					+ "duration integer,"
					+ "type integer)");
		}
		// Sits outside the version check, so every upgrade path creates detachnotice; this holds
		// because onUpgrade runs only below version 5, before the table exists.
		db.execSQL("CREATE TABLE detachnotice( _id integer primary key autoincrement,"
				+ "userid text,"
				+ "terminalid text,"
				+ "isread integer,"
				+ "userterminalname text,"
				+ "isdetached integer ,"
				+ "time text,"
				+ "date text,"
				+ "origilng integer,"
				+ "origilat integer)");
	}

	/**
	 * The version number 5 must be raised together with a new branch in onUpgrade whenever the
	 * schema changes.
	 */
	private PushDbHelper(Context context) {
		super(context, "push.db", null, 5);
	}

	/**
	 * Creates the helper on the first call with that call's context and returns the same one on
	 * every later call.
	 */
	public static PushDbHelper getInstance(Context context) {
		if (instance == null) {
			instance = new PushDbHelper(context);
		}
		return instance;
	}

}
