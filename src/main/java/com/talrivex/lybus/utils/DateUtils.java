/*
 * Formats a duration for display.
 */
package com.talrivex.lybus.utils;

/**
 * 时间格式化
 */
public class DateUtils {

	/**
	 * 秒数转为 "X小时Y分钟" 或 "Y分钟"，如 3900 -> "1小时5分钟"，1500 -> "25分钟"
	 */
	public static String getHour(long seconds) {
		long hours = seconds / 3600;
		long minutes = (seconds % 3600) / 60;
		if (hours > 0) {
			// Zero minutes are dropped: 3600 gives "1小时". Anything under 60 seconds gives "0分钟".
			return hours + "小时" + (minutes > 0 ? minutes + "分钟" : "");
		}
		return minutes + "分钟";
	}
}
