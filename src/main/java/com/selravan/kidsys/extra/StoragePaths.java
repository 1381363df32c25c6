package com.selravan.kidsys.extra;

import android.os.Environment;

/**
 * App folders on external storage, without a trailing "/" (callers append "/" + name).
 */
public class StoragePaths {
	/**
	 * Read once when the class loads; all four folders share this root.
	 */
	private static final String ROOT = Environment.getExternalStorageDirectory().getAbsolutePath() + "/kidsys";
	public static String iconDir = ROOT + "/icon";
	public static String tempDir = ROOT + "/temp";
	public static String chatDir = ROOT + "/chat";
	public static String imgDir = ROOT + "/img";
}
