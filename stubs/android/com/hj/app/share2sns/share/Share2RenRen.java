// Stand-in for the sharing library's renren authorization page: opening it counts as the user
// authorizing the app, so it saves a token for "renren" and closes.
package com.hj.app.share2sns.share;

import android.app.Activity;
import android.os.Bundle;

import com.hj.app.share2sns.utils.IsTokenExpired;

public class Share2RenRen extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IsTokenExpired.saveToken(this, "renren");
		finish();
	}
}
