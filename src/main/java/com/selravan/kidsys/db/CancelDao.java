/*
 * Keeps one result string per json and type pair in the cancel table: saveResult updates the row
 * when the pair already exists and inserts one otherwise, and getResult reads it back. saveResult
 * and getResult hold a shared lock while they work; hasCancel and updateResult take none and run
 * under that lock when saveResult calls them.
 */
package com.selravan.kidsys.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.locks.ReentrantLock;

/*
 * cancel 表的读写，按 json 和 type 保存返回结果
 */
public class CancelDao {

	/**
	 * Set by the first getInstance call, which fixes the context used to open the database.
	 */
	public static CancelDao instance;
	private DatabaseHelper helper;
	private SQLiteDatabase db;
	private ReentrantLock lock = new ReentrantLock();
	
	public CancelDao(Context context){
		helper = new DatabaseHelper(context);
		db = helper.getWritableDatabase();
	}
	
	public static CancelDao getInstance(Context context){
		
		if (instance == null)  
			instance = new CancelDao(context);
		
		return instance;
	}
	
	public void saveResult(String json, String type, String result){
		lock.lock();
		if (db != null){
			if (hasCancel(json, type))
				updateResult(json, type, result);
			else{
				Object args[] = new Object[] { json, type, result };
				String sql = "insert into cancel (json,type,result) values (?,?,?)"; 
				try {
					db.execSQL(sql, args);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		lock.unlock();
	}
	
	public boolean hasCancel(String json, String type){
		
		String sql = "select  * from cancel where json=? and type=?";
		Cursor c = db.rawQuery(sql, new String[] { json, type });
		// True when at least one row matches the pair.
		if (c != null && c.getCount() > 0)
			c.close();
		else{
			c.close();
			return false;
		}
		
		return true;
	}
	
	public String getResult(String json, String type){
		Cursor c = null;
		String result = null;
		
		lock.lock();
		try {
			String sql = "select * from cancel where json=? and type=?";
			c = db.rawQuery(sql, new String[] { json, type });
			if (c != null && c.getCount() > 0) {
				while(c.moveToNext()){
					// Index 3 is the result column after _id, json and type; if several rows
					// match, the last one read is returned.
					result = c.getString(3);
				}
			}else
				result = null;
			
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		lock.unlock();
		
		return result;
	}
	
	public void updateResult(String json, String type, String result){
		
		Object args[] = new Object[] { result, json, type };
		String sql = "update cancel set result=? where json=? and type=?";
		try {
			db.execSQL(sql, args);
		} catch (Exception e) {
			e.printStackTrace();
		}
	};
}
