/*
 * Static helpers that read and write typed values in the private SharedPreferences file named
 * "config". Each method first opens that file into the shared static prefs if it is still null, so
 * the Context passed to the first call is the one used. Writes go through apply(), which saves to
 * disk in the background, while the getters see the new value at once.
 */
package com.selravan.kidsys.extra;

import android.content.Context;
import android.content.SharedPreferences;

public class ConfigPrefs {
	/**
	 * Shared by every call; it stays null until the first put or get opens the "config" file.
	 */
	public static SharedPreferences prefs;

	public static void putInt2(Context ctx, String name, int value) {
		if (prefs == null)
			prefs = ctx.getSharedPreferences("config", ctx.MODE_PRIVATE);
		// apply() returns before the disk write finishes; a getter called right after still reads
		// the new value.
		prefs.edit().putInt(name, value).apply();
	}

	public static void putString2(Context ctx, String name, String value) {
		if (prefs == null)
			prefs = ctx.getSharedPreferences("config", ctx.MODE_PRIVATE);
		prefs.edit().putString(name, value).apply();
	}

	public static void putBoolean2(Context ctx, String name, boolean value) {
		if (prefs == null)
			prefs = ctx.getSharedPreferences("config", ctx.MODE_PRIVATE);
		prefs.edit().putBoolean(name, value).apply();
	}

	public static int getInt(Context ctx, String name, int defValue) {
		if (prefs == null)
			prefs = ctx.getSharedPreferences("config", ctx.MODE_PRIVATE);
		return prefs.getInt(name, defValue);
	}

	public static String getString(Context ctx, String name, String defValue) {
		if (prefs == null)
			prefs = ctx.getSharedPreferences("config", ctx.MODE_PRIVATE);
		return prefs.getString(name, defValue);
	}

	public static boolean getBoolean(Context ctx, String string, boolean b) {
		if (prefs == null)
			prefs = ctx.getSharedPreferences("config", ctx.MODE_PRIVATE);
		return prefs.getBoolean(string, b);
	}
}
