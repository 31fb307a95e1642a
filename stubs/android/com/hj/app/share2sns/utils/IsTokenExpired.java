// Stand-in for the social-network sharing library: tells whether the app holds an authorization
// token for a network ("sina", "qq", "qzone", "renren", "kaixin"). The Share2... stand-in
// activities save the tokens; no network is contacted.
package com.hj.app.share2sns.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class IsTokenExpired {
	private static final String PREFS = "share2sns_tokens";

	private final Context ctx;

	public IsTokenExpired(Context ctx) {
		this.ctx = ctx;
	}

	/** @return 1 when a token for that network is saved, 0 when none is */
	public int expiredOrNot(String name) {
		return prefs(ctx).contains(name) ? 1 : 0;
	}

	/** Called by the authorization stand-ins once the user has "authorized" the app. */
	public static void saveToken(Context ctx, String name) {
		prefs(ctx).edit().putString(name, "stand-in-token").commit();
	}

	private static SharedPreferences prefs(Context ctx) {
		return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
