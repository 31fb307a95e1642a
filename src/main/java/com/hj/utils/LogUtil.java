/*
 * Thin pass-through to android.util.Log with one method per level, giving callers a single place
 * where logging can be changed.
 */
package com.hj.utils;

import android.util.Log;

/**
 * 日志工具类，统一转交给android.util.Log
 */
public class LogUtil {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void v(String tag, String msg) {
		Log.v(tag, msg);
	}
}
