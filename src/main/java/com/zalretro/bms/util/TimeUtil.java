package com.zalretro.bms.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time formatting for charts, lists and the dashboard.
 */
public class TimeUtil {

	/**
	 * Formats a time in milliseconds with a SimpleDateFormat pattern, e.g. "MM-dd" gives "03-01".
	 */
	public static String getFormatTime(long time, String pattern) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
	}

	/**
	 * Hour and minute of a time in milliseconds, e.g. "14:05".
	 */
	public static String getHourAndMin(long time) {
		return getFormatTime(time, "HH:mm");
	}

	/**
	 * A duration in hours as hours and minutes: 2.5 gives "2:30".
	 */
	public static String formatTimeHourMin(float hours) {
		int minutes = (int) (hours * 60);
		return String.format(Locale.US, "%d:%02d", minutes / 60, minutes % 60);
	}
}
