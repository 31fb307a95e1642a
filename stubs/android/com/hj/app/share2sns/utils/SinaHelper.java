// Stand-in for the sharing library's sina client: it logs the text that would be posted and
// sends nothing.
package com.hj.app.share2sns.utils;

import android.content.Context;
import android.util.Log;

public class SinaHelper {

	public SinaHelper(Context ctx) {
	}

	public void sendWeibo(String content) {
		Log.i("share2sns", "sina: " + content);
	}
}
