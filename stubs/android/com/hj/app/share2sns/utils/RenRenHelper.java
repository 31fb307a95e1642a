// Stand-in for the sharing library's renren client: it logs the text that would be posted and
// sends nothing.
package com.hj.app.share2sns.utils;

import android.content.Context;
import android.util.Log;

public class RenRenHelper {

	public RenRenHelper(Context ctx) {
	}

	public void updateStatus(String content) {
		Log.i("share2sns", "renren: " + content);
	}
}
