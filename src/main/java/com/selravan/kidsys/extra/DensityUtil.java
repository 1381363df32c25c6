package com.selravan.kidsys.extra;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Density helpers. The three dp converters are the same conversion under the names the callers
 * use; the no-argument ones read the system display metrics, as their callers have no Context.
 */
public class DensityUtil {

	public static int dip2px(Context context, float dp) {
		// Adding 0.5 rounds to the nearest pixel before truncation. For example, 3 dp at density
		// 1.5 is 4.5 + 0.5, which gives 5.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int dipToPx(Context context, float dp) {
		return dip2px(context, dp);
	}

	public static int dpToPx(Context context, float dp) {
		return dip2px(context, dp);
	}

	/** Screen width in pixels. */
	public static int getScreenWidth() {
		// A value of 0 or less means GlobalState has no width yet, so the system metrics are used.
		if (GlobalState.screenWidth > 0) {
			return GlobalState.screenWidth;
		}
		return Resources.getSystem().getDisplayMetrics().widthPixels;
	}

	/** Wheel item text size in pixels: 18 sp. */
	public static int getTextSize() {
		DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
		// scaledDensity includes the user's font scale, so the size follows the font-size setting.
		return (int) (18 * dm.scaledDensity + 0.5f);
	}

	/** Wheel text size in pixels for the time wheels: 18 sp, as getTextSize. */
	public static int getTimeWheelTextSize() {
		return getTextSize();
	}
}
