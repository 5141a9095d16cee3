package com.lanlazo.kohlrabi.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Wall-clock time in the units the records and the overlay use. Every method is static;
 * getInstance exists for the callers that go through it.
 */
public final class TimeUtil {
	private static TimeUtil instance = null;

	private TimeUtil() {
	}

	public static TimeUtil getInstance() {
		if (instance == null)
			instance = new TimeUtil();
		return instance;
	}

	/**
	 * Epoch seconds, as stored in the record tables.
	 */
	public static long getTimeSeconds() {
		return System.currentTimeMillis() / 1000;
	}

	public static long getTimeMillis() {
		return System.currentTimeMillis();
	}

	public static long getSystemMillis() {
		return System.currentTimeMillis();
	}

	/**
	 * Local midnight of today, in epoch seconds.
	 */
	public static long getTodayStartSeconds() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis() / 1000;
	}

	public static String formatNow(String pattern) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
	}
}
