/*
 * Reads and writes app settings in the private preferences file named by Const.PREFS_APP_FLAG.
 */
package com.hj.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 偏好设置工具类，键名见Const的PREFS_*
 */
public class PrefsUtil {

	private static SharedPreferences getPrefs(Context ctx) {
		return ctx.getSharedPreferences(Const.PREFS_APP_FLAG, Context.MODE_PRIVATE);
	}

	/**
	 * 当前语种下标（Const.langParams），默认4即全部语种
	 */
	public static int getLangIndex(Context ctx) {
		// The default of 4 applies until saveLangIndex has run once.
		return getPrefs(ctx).getInt(Const.PREFS_LANG, 4);
	}

	public static void saveLangIndex(Context ctx, int langIndex) {
		// commit writes before returning; the success flag it returns is ignored here.
		getPrefs(ctx).edit().putInt(Const.PREFS_LANG, langIndex).commit();
	}

	/**
	 * 是否需要显示内容辅助，首次使用时为true
	 */
	public static boolean getNeedHelp(Context ctx) {
		return getPrefs(ctx).getBoolean(Const.PREFS_NEED_HELP, true);
	}
}
