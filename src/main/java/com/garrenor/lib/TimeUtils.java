package com.garrenor.lib;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 时间显示。时间为 "yyyy-MM-dd HH:mm:ss"，或秒数（全是数字时）；无法解析时原样返回
 */
public class TimeUtils {

	private static Date parse(String date) throws Exception {
		if (date.matches("\\d+")) {
			return new Date(Long.parseLong(date) * 1000);
		}
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(date);
	}

	/** 刚刚 / N分钟前 / N小时前 / 昨天 HH:mm / MM-dd HH:mm / yyyy-MM-dd */
	public static String formatTime(String date) {
		try {
			Date d = parse(date);
			long diff = (System.currentTimeMillis() - d.getTime()) / 1000;
			if (diff < 60) {
				return "刚刚";
			} else if (diff < 3600) {
				return diff / 60 + "分钟前";
			} else if (diff < 86400 && daysAgo(d) == 0) {
				return diff / 3600 + "小时前";
			} else if (daysAgo(d) == 1) {
				return "昨天 " + new SimpleDateFormat("HH:mm", Locale.CHINA).format(d);
			} else if (sameYear(d)) {
				return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(d);
			}
			return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(d);
		} catch (Exception e) {
			return date;
		}
	}

	/** 个人时间线用：今天 / 昨天 / M月d日 / yyyy年M月d日 */
	public static String formatTime2(String date) {
		try {
			Date d = parse(date);
			int days = daysAgo(d);
			if (days == 0) {
				return "今天";
			} else if (days == 1) {
				return "昨天";
			}
			return new SimpleDateFormat(sameYear(d) ? "M月d日" : "yyyy年M月d日", Locale.CHINA).format(d);
		} catch (Exception e) {
			return date;
		}
	}

	private static Calendar dayStart(Date d) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	private static int daysAgo(Date d) {
		return (int) Math.round((dayStart(new Date()).getTimeInMillis() - dayStart(d).getTimeInMillis()) / 86400000.0);
	}

	private static boolean sameYear(Date d) {
		return dayStart(d).get(Calendar.YEAR) == dayStart(new Date()).get(Calendar.YEAR);
	}
}
