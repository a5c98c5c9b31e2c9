/*
 * Formats epoch-millisecond times for display: format gives the full date with minutes, and
 * friendDate picks a text by how old the time is, using relative phrases within the last day and
 * dates after that.
 */
package com.dormevio.zhiyue.android.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date texts for articles and comments. Times are milliseconds since the epoch.
 */
public class DateUtils {

	static final long MINUTE = 60 * 1000L;
	static final long HOUR = 60 * MINUTE;

	/** e.g. "2012-05-03 14:20" */
	public static String format(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time));
	}

	/**
	 * A short relative text: "刚刚" under a minute, "N分钟前" under an hour, "N小时前" under a day,
	 * then "MM-dd HH:mm" within this year and format(time) before it.
	 */
	public static String friendDate(long time) {
		// A future time gives a negative diff, so it reads as "刚刚". For example, 90 minutes ago is
		// 5400000 ms, which is under a day, and 5400000 / HOUR truncates to "1小时前".
		long diff = System.currentTimeMillis() - time;
		if (diff < MINUTE)
			return "刚刚";
		if (diff < HOUR)
			return (diff / MINUTE) + "分钟前";
		if (diff < 24 * HOUR)
			return (diff / HOUR) + "小时前";
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(time);
		if (then.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR))
			return new SimpleDateFormat("MM-dd HH:mm").format(new Date(time));
		return format(time);
	}
}
