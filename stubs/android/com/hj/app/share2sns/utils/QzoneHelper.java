// Stand-in for the sharing library's qzone client: it logs the text that would be posted and
// sends nothing.
package com.hj.app.share2sns.utils;

import android.content.Context;
import android.util.Log;

public class QzoneHelper {

	public QzoneHelper(Context ctx) {
	}

	public void sendZone(String content) {
		Log.i("share2sns", "qzone: " + content);
	}
}
