/*
 * Writes info and error messages to the Android log under one fixed tag, replacing a null message
 * so the call does not fail.
 */
package com.talrivex.lybus.utils;

import android.util.Log;

/**
 * 日志输出
 */
public class LogHelper {
	private static final String TAG = "lybus";

	public static void log(String msg) {
		Log.i(TAG, msg == null ? "null" : msg);
	}

	public static void logerror(String msg, Exception e) {
		Log.e(TAG, msg == null ? "" : msg, e);
	}
}
