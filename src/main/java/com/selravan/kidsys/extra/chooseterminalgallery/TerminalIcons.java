package com.selravan.kidsys.extra.chooseterminalgallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.selravan.kidsys.extra.ConfigPrefs;
import com.selravan.kidsys.extra.GlobalState;

import java.io.File;

/**
 * A terminal's avatar: the picture saved under userterminalid + "icon", else the default avatar
 * for its gender copied by MyApplication.copyDefaultIcons.
 */
public class TerminalIcons {

	public static String resolveIconPath(Context ctx, String userterminalid, int gender) {
		String path = ConfigPrefs.getString(ctx, userterminalid + "icon", null);
		// If the saved path's file no longer exists, the terminal falls back to the default avatar
		// rather than returning a missing file.
		if (path != null && new File(path).exists())
			return path;
		// copyDefaultIcons keeps the boy avatar in defaultBoyIconPath, the girl one in
		// defaultGirlIconPath and the plain one in defaultIconPath
		if (gender == 1)
			return GlobalState.defaultBoyIconPath;
		// Any gender other than 1 or 2, including 0, gets the plain avatar.
		if (gender == 2)
			return GlobalState.defaultGirlIconPath;
		return GlobalState.defaultIconPath;
	}

	public static Bitmap loadIcon(Context ctx, String userterminalid, int gender) {
		String path = resolveIconPath(ctx, userterminalid, gender);
		// decodeFile can still return null for an unreadable file, so callers must handle null.
		return path == null ? null : BitmapFactory.decodeFile(path);
	}

	/** Decodes a picture file sampled down to about reqWidth x reqHeight. */
	public static Bitmap loadBitmap(int reqWidth, int reqHeight, String path) {
		if (path == null)
			return null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass reads only the dimensions, without allocating pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		// Keeps doubling while the halved size still covers the request, so the decoded size never
		// falls below it. For example, 1600x1200 asked as 400x300 gives a sample of 4.
		while (opts.outWidth / (sample * 2) >= reqWidth && opts.outHeight / (sample * 2) >= reqHeight)
			sample *= 2;
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}
}
