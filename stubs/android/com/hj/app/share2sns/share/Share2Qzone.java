// Stand-in for the sharing library's qzone authorization page: opening it counts as the user
// authorizing the app, so it saves a token for "qzone" and closes.
package com.hj.app.share2sns.share;

import android.app.Activity;
import android.os.Bundle;

import com.hj.app.share2sns.utils.IsTokenExpired;

public class Share2Qzone extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IsTokenExpired.saveToken(this, "qzone");
		finish();
	}
}
