/*
 * Preference keys for saved login details, plus the process-wide login state. isLogin, userId and
 * userName are plain mutable statics that every screen shares, and the tests assign them directly.
 */
package com.quavivik.widget.registration;

/**
 * 登录状态及登录信息的偏好键
 */
public class RegConst {
	/** 登录信息所在的SharedPreferences文件名 */
	public static final String APP_FLAG = "widget_registration";

	public static final String PREFS_USERNAME = "username";
	public static final String PREFS_PASSWORD = "password";
	public static final String PREFS_USERID = "userid";
	public static final String PREFS_IS_REMEMBER = "is_remember";

	/** 当前登录状态，整个进程共用 */
	public static boolean isLogin = false;
	/**
	 * Empty while logged out. The logout test expects userId and userName to be empty together
	 * again.
	 */
	public static String userId = "";
	public static String userName = "";

	public static boolean getIsLogin() {
		return isLogin;
	}
}
