/*
 * Checks a remote JSON reply for a newer version code and, if one is found, shows a dialog that
 * offers to download the APK. update and autoUpdate share the path getVersionCode, ifUpdate,
 * downStart, and differ only in the toast shown when the app is already current. ifUpdate stores
 * the description in des and the link in Const.APKURL, which downStart reads later, so it must run
 * first. The network request runs on the calling thread, and downStart needs a thread with no
 * Looper yet, which it blocks until the dialog is dismissed.
 */
package com.hj.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.json.JSONObject;

public class UpdateApk {
	private final static String TAG = "UpdateApk";
	/**
	 * Set from the reply's desc field and shown as the dialog text; it keeps its last value
	 * between checks.
	 */
	private static String des = "";
	/**
	 * 功能:检查是否需要更新，已是最新版本时给出提示
	 * 
	 * @param cx
	 */
	public static void update(final Context cx) {
		// 获取当前版本，若不成功，退出更新
		int version = getVersionCode(cx);
		// 0 means the package info could not be read, so no request is made.
		if (version == 0) {
			return;
		}

		// 更新URL
		String url = "https://api.example/app/api/mobile_Update.ashx?action=update&appname=a_txk_news";

		// 判断文件是否需要更新
		if (ifUpdate(url, version) == true) {
			downStart(cx);
		} else {
			Utils.showToastShort(cx, "您的软件是最新版本，无需更新");
		}
	}

	/**
	 * 功能:程序启动时被自动调用，以确定是否更新
	 * 
	 * @param cx
	 */
	public static void autoUpdate(final Context cx) {
		// 获取当前版本，若不成功，退出更新
		int version = getVersionCode(cx);
		if (version == 0) {
			return;
		}

		// 更新URL
		String url = "https://api.example/app/api/mobile_Update.ashx?action=update&appname=a_txk_news";

		// 判断文件是否需要更新
		if (ifUpdate(url, version) == true) {
			downStart(cx);
		}
	}

	/**
	 * 功能:获取本机软件版本号
	 * 
	 * @param cx
	 * @return
	 */
	private static int getVersionCode(final Context cx) {
		int version = 0;
		PackageManager packageManager = cx.getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(
					cx.getPackageName(), 0);
			version = packageInfo.versionCode; // 获取版本号
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Utils.showToastShort(cx, "无法获取版本信息");
		}
		return version;
	}

	/**
	 * 功能:判断是否需要更新
	 * 
	 * @param url
	 *            :更新URL
	 * @param version
	 * @return
	 */
	private static boolean ifUpdate(String url, int version) {

		String result = HttpUtil.getStringWithoutParams(url);

		LogUtil.i(TAG,"UpdateApk->获取到的JSON为" + result);

		int ver = 0; // 软件版本号
		String apkUrl = "";
		try {
			// An empty or non-JSON reply, or a missing ver, url or desc key, throws here and
			// reports no update.
			JSONObject dataJson = new JSONObject(result);
			
			ver = dataJson.getInt("ver");
			apkUrl = dataJson.getString("url");
			des = dataJson.getString("desc"); 
			Const.APKURL = apkUrl;
			} catch (Exception e) {
			return false;
		}

		LogUtil.i(TAG,"网络获取的 Ver：" + ver + "  apkUrl：" +  apkUrl);

		// Reports an update only when the server version is strictly greater: local 12 and server
		// 13 gives true, while 13 and 13 gives false.
		if (version < ver)
			return true;

		return false;
	}

	/**
	 * 描述：开始更新提示及流程
	 */
	private static void downStart(final Context cx) {
		// Gives this thread a message loop so the dialog can run; Looper.loop() below blocks until
		// the dismiss listener quits it.
		Looper.prepare();
		AlertDialog.Builder dialog = new AlertDialog.Builder(cx);
		dialog.setTitle("发现新版本");
		if(StringUtil.isBlank(des)){
			dialog.setMessage("检测到新版本，是否开始更新？");
		}else{
			dialog.setMessage(des);
		}
		dialog.setPositiveButton("更新", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
				dialog.dismiss();
				// Uses the link that ifUpdate stored.
				Utils.download(cx,Const.APKURL);
			}
		});

		// Cancel does nothing itself; the dialog still closes, and the dismiss listener ends the
		// loop.
		dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		dialog.show().setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Quitting here lets Looper.loop() return, so downStart and its caller go on.
				Looper.myLooper().quit();
			}
		});
		Looper.loop();
	}
}
