/*
 * Opens kidsystem.db at schema version 1 through SQLiteOpenHelper and, when the file is first
 * created, builds its seven tables, including the cancel table that CancelDao reads and writes.
 * onUpgrade drops four of those tables and then runs onCreate again.
 */
package com.selravan.kidsys.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	public DatabaseHelper(Context context) {
		// SQLiteOpenHelper calls onUpgrade only when this version number is raised above the one
		// stored in the file.
		super(context, "kidsystem.db", null, 1);
	}

	/**
	 * Runs once, on first creation; SQLite derives each column's type affinity from the declared
	 * type name and does not enforce it.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		//电量表
		db.execSQL("CREATE TABLE  logtable(_id INTEGER PRIMARY KEY AUTOINCREMENT,userterminalid VARCHAR(50),chager INTERGER,lowbat INTERGER,origilng LONG,origilat LONG,terminalid VARCHAR(50),date VARCHAR(50))");
		//授权表
		db.execSQL("CREATE TABLE authpasstable(_id INTEGER PRIMARY KEY AUTOINCREMENT,userterminalid VARCHAR(50),imei VARCHAR(50),ispass INTERGER,terminalid VARCHAR(50),date VARCHAR(50))");
		db.execSQL("CREATE TABLE  authphonetable(_id INTEGER PRIMARY KEY AUTOINCREMENT,imei VARCHAR(50),phone VARCHAR(50),date VARCHAR(50))");
		//取消表
		db.execSQL("CREATE TABLE cancel(_id INTEGER PRIMARY KEY AUTOINCREMENT,json VARCHAR(10000),type VARCHAR(100),result VARCHAR(10000))");
		//监护日志
		db.execSQL("CREATE TABLE custody_log(_id INTEGER PRIMARY KEY AUTOINCREMENT,content VARCHAR(50),imei VARCHAR(50),userterminalid VARCHAR(50),terminalidname VARCHAR(50),fencingname VARCHAR(50),terminalid VARCHAR(50),time VARCHAR(50))");
		//系统日志
		db.execSQL("CREATE TABLE system_log(_id INTEGER PRIMARY KEY AUTOINCREMENT,state INTEGER,imei VARCHAR(50),ispass INTERGER,userterminalid VARCHAR(50),terminalidname VARCHAR(50),terminalid VARCHAR(50),phone VARCHAR(50),type INTEGER,time VARCHAR(50))");
		//新消息
		db.execSQL("CREATE TABLE new_message(_id INTEGER PRIMARY KEY AUTOINCREMENT,state INTEGER,terminalid VARCHAR(50))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only logtable, authpasstable, authphonetable and cancel are dropped, and their rows are
		// lost.
		db.execSQL("DROP TABLE IF EXISTS logtable");
		db.execSQL("DROP TABLE IF EXISTS authpasstable");
		db.execSQL("DROP TABLE IF EXISTS authphonetable");
		db.execSQL("DROP TABLE IF EXISTS cancel");
		onCreate(db);
	}

}
