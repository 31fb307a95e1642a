// Stand-in for the analytics SDK's MobclickAgent: the app calls it to report errors and screen
// visits. Nothing is collected or sent; every call does nothing.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void onError(Context context) {
	}

	/**
	 * Umeng's real agent starts timing a session or page visit here, while this stub keeps no
	 * session state at all.
	 */
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
