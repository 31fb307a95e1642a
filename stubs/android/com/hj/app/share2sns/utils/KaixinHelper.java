// Stand-in for the sharing library's kaixin client: it logs the text that would be posted and
// sends nothing.
package com.hj.app.share2sns.utils;

import android.content.Context;
import android.util.Log;

public class KaixinHelper {

	public KaixinHelper(Context ctx) {
	}

	public void sendRecord(String content) {
		Log.i("share2sns", "kaixin: " + content);
	}
}
