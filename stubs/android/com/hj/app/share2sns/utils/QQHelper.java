// Stand-in for the sharing library's qq client: it logs the text that would be posted and
// sends nothing.
package com.hj.app.share2sns.utils;

import android.content.Context;
import android.util.Log;

public class QQHelper {

	public QQHelper(Context ctx) {
	}

	public void sendWeibo(String content) {
		Log.i("share2sns", "qq: " + content);
	}
}
