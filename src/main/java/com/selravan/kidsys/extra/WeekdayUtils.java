package com.selravan.kidsys.extra;

import java.util.Calendar;

/** Week masks as the watch stores them: bit0 = Sunday ... bit6 = Saturday. */
public class WeekdayUtils {

	/** Today's bit: the default week when the user ticks no day. */
	public static int getWeekdayMask() {
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so Wednesday (4) gives 1 << 3 = 8.
		return 1 << (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1);
	}
}
