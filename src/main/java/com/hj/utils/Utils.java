/*
 * Static helpers used across the app: toasts, confirm and loading dialogs, device, version and
 * connectivity queries, and intents that open screens or URLs. Most of the class is paired
 * broadcast helpers. Each send method builds an Intent with one Const action, plus extras for
 * some, and sends it through the given Context. The matching get...IntentFilter method returns a
 * filter for that same action, so a receiver registered with it gets what the sender broadcasts.
 * Connectivity checks all go through checkNetworkInfo, whose two-character code isWLAN and
 * isNetwork read. No state is kept; every method works only on its arguments and system services.
 */
package com.hj.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import com.hj.dictation.data.OnDialogButtonClick;
import com.hj.dictation.view.AboutActivity;
import com.hj.dictation_news.R;
import com.quavivik.widget.moreapp.RecommendMoreActivity;

/**
 * 常用的一些工具函数
 */
public class Utils {
	

	/** 
	 * 显示短时间的提示信息
	 * @param String  提示信息
	 */
	public static void showToastShort(Context con,String message){
		Toast.makeText(con, message, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * 显示短时间的提示信息（资源id）
	 * @param con
	 * @param messageId
	 */
	public static void showToastShort(Context con,int messageId){
		// The int overloads treat the number as a string resource id, so a value that is not a
		// resource makes Toast fail to load the text.
		Toast.makeText(con, messageId, Toast.LENGTH_SHORT).show();
	}
	
	/** 
	 * 显示长时间的提示信息
	 * @param String  提示信息
	 */
	public static void showToastLong(Context con,String message){
		Toast.makeText(con, message, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * 显示长时间的提示信息（资源id）
	 * @param con
	 * @param messageId
	 */
	public static void showToastLong(Context con,int messageId){
		Toast.makeText(con, messageId, Toast.LENGTH_LONG).show();
	}

	/**
	 * 用户自定义显示的时间
	 * @param messageId
	 * @param duration
	 */
	public static void showToast(Context con,int messageId,int duration){
		// duration is passed straight to Toast, so it should be Toast.LENGTH_SHORT or
		// Toast.LENGTH_LONG, as the other helpers use.
		Toast.makeText(con, messageId, duration).show();
	}
	
	/**
	 * 在不同的Activity中，发送提示信息
	 * @param ctx
	 * @param messageId
	 * @param duration
	 */
	public static void sendToastBroadcast(Context ctx,int messageId,int duration){
		// Nothing is shown here: a receiver registered with getToastIntentFilter must read the
		// Const.MESSAGEID and Const.DURATION extras and show the toast itself, so any code holding
		// a Context can hand a message to that receiver.
		Intent i_toast = new Intent();
		i_toast.putExtra(Const.DURATION, duration);
	    i_toast.putExtra(Const.MESSAGEID, messageId);
		i_toast.setAction(Const.ACTION_TOAST);
		ctx.sendBroadcast(i_toast);
	}
	
	/**
	 * 获取接受提示信息的IntentFilter
	 * @param ctx
	 * @return
	 */
	public static IntentFilter getToastIntentFilter(Context ctx){
		// Matches only Const.ACTION_TOAST, the action sendToastBroadcast sets.
		IntentFilter intentFilter = new IntentFilter();  
        intentFilter.addAction(Const.ACTION_TOAST); 
		return intentFilter;
	}
	
	/**
	 * Shows a confirm/cancel dialog at once; a title or message that StringUtil.isBlank rejects is
	 * left out rather than set empty. Both buttons dismiss the dialog before calling listener, so
	 * listener must be non-null and its callback runs with the dialog already closed.
	 */
	public static void AlertDialog(String title,String message,Context con,final OnDialogButtonClick listener){
		AlertDialog.Builder ab = new AlertDialog.Builder(con);
        if(!StringUtil.isBlank(title)) ab.setTitle(title);
        if(!StringUtil.isBlank(message)) ab.setMessage(message);
        ab.setPositiveButton(R.string.button_confirm,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {
                        dialog.dismiss();
                        listener.onPositiveButtonClick();
                    }
                });      
        ab.setNegativeButton(R.string.button_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {
                        dialog.dismiss();
                        listener.onNegativeButtonClick();
                    }
                });        
        // create() and show() run immediately, so con must be able to host a dialog, such as a
        // running Activity.
        ab.create().show();
	}
	
	/**
	 * 得到系统信息
	 * @return
	 */
	public static String getSystemInfo(){
		// Model and release are joined by one space; a model "M1" on release "4.0" gives "M1 4.0".
		return new StringBuilder(String.valueOf(Build.MODEL)).append(" ").append(Build.VERSION.RELEASE).toString();
	}
	
	/**
	 * 获取本地的Mac地址
	 * @param con
	 * @return
	 */
	public static String getLocalMacAddress(Context con) {
		// Goes through the Wi-Fi system service and returns WifiInfo.getMacAddress() exactly as
		// reported.
		WifiManager wifi = (WifiManager) con
		.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		return info.getMacAddress();
	} // end of method getLocalMacAddress

	/**
	 * 判断是否正在使用WLAN
	 * @return the WLAN状态
	 */
	public static boolean isWLAN(Context ctx) {
		// True for "01" and "11", that is whenever the second, Wi-Fi digit is 1, whatever the
		// mobile state.
		boolean isWLAN = false;
		String result = checkNetworkInfo(ctx);
		if("01".equals(result) || "11".equals(result))
			isWLAN=true;
		return isWLAN;
	}

	/**
	 * 判断当前网络是否可用
	 * @param ctx
	 * @return 判断结果
	 */
	public static boolean isNetwork(Context ctx){
		// Only "00", neither mobile nor Wi-Fi connected or connecting, counts as no network; every
		// other code returns true.
		boolean netIsEnabled = true;
		String result = checkNetworkInfo(ctx);
		if(result.equals("00")){
			netIsEnabled= false;
		}
		return netIsEnabled;
	}

	/**
	 * Builds a two-character code: the first digit is mobile data and the second is Wi-Fi, each
	 * "1" when that network is CONNECTED or CONNECTING and "0" otherwise. Example: Wi-Fi connected
	 * and no mobile link gives "0"+"1" = "01".
	 */
	public static String checkNetworkInfo(Context ctx) {
		String g3="0",wlan="0";
		ConnectivityManager conMan = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(conMan==null)
		{
			LogUtil.e("Utils", "ConnectivityManager==null");
			return "10";
		}
		
		NetworkInfo mobileInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE); // null without a mobile radio
		NetworkInfo wifiInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI); // null without wifi
		// A missing network type is mapped to UNKNOWN, so it falls through to "0" instead of
		// dereferencing null.
		NetworkInfo.State mobile = mobileInfo == null ? NetworkInfo.State.UNKNOWN : mobileInfo.getState();
		NetworkInfo.State wifi = wifiInfo == null ? NetworkInfo.State.UNKNOWN : wifiInfo.getState();
		// CONNECTING counts as up, so a link still being set up already reports 1.
		if(mobile==NetworkInfo.State.CONNECTED||mobile==NetworkInfo.State.CONNECTING){
			g3 = "1";
			
		}
		if(wifi==NetworkInfo.State.CONNECTED||wifi==NetworkInfo.State.CONNECTING){
			wlan = "1";
		}
		return g3+wlan;
	}
	
    /**
     * 获取当前的版本名称
     * @return
     */
    public static String getVersionName(Context con) {
		// 获取packagemanager的实例
		String version="1.0";
    	// version stays "1.0" only when the lookup throws NameNotFoundException; on success it
    	// becomes packInfo.versionName.
    	PackageManager packageManager = con.getPackageManager();
		// getPackageName()是当前应用的包名
		PackageInfo packInfo;
		try {
			// Flags 0 asks for the basic PackageInfo only, which already holds versionName.
			packInfo = packageManager.getPackageInfo(con.getPackageName(),
					0);
			version = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	} // end of method getVersionName

    /**
     * Drawable→Bitmap 
     * @param d
     * @return
     */
    public static Bitmap drawableToBitmap(Drawable d){
    	// A null drawable yields null. Any other drawable is cast to BitmapDrawable, so passing
    	// another Drawable subclass throws ClassCastException.
    	if(d == null) {      
    		return null;      
    	}        
		return ((BitmapDrawable)d).getBitmap();
	}
    
    /**
     * 发送登陆成功的广播
     * @param ctx
     */
    public static void sendLoginBroadcast(Context ctx) {
		Intent i_loginSuccess = new Intent();   
        // No extras are attached; receivers using getLoginIntentFilter learn only that the event
        // happened.
        i_loginSuccess.setAction(Const.ACTION_LOGIN);   
        ctx.sendBroadcast(i_loginSuccess);
	}
    
    /**
     * 获取登陆成功的IntentFilter对象
     * @return
     */
    public static IntentFilter getLoginIntentFilter() {
    	IntentFilter intentFilter = new IntentFilter();  
        intentFilter.addAction(Const.ACTION_LOGIN); 
		return intentFilter;
	}
    
    /**
     * 发送开始登陆的广播
     * @param ctx
     */
    public static void sendStartLoginBroadcast(Context ctx) {
		Intent i_loginSuccess = new Intent();   
        i_loginSuccess.setAction(Const.ACTION_START_LOGIN);   
        ctx.sendBroadcast(i_loginSuccess);
	}
    
    /**
     * 获取开始登陆的IntentFilter对象
     * @return
     */
    public static IntentFilter getStartLoginIntentFilter() {
    	IntentFilter intentFilter = new IntentFilter();  
        intentFilter.addAction(Const.ACTION_START_LOGIN); 
		return intentFilter;
	}
    
    /**
     * 发送刷新列表的广播
     * @param ctx
     */
    public static void sendRefreshBroadcast(Context ctx) {
		Intent i_refresh = new Intent();   
        i_refresh.setAction(Const.ACTION_REFRESH);    
        ctx.sendBroadcast(i_refresh);
	}
    
    /**
     * 获取刷新列表的IntentFilter对象
     * @return
     */
    public static IntentFilter getRefreshIntentFilter() {
    	IntentFilter intentFilter = new IntentFilter();  
    	intentFilter.addAction(Const.ACTION_REFRESH); 
		return intentFilter;
	}
    
    /**
     * 发送刷新我的节目列表的广播
     * @param ctx
     */
    public static void sendRefreshMyProgramBroadcast(Context ctx) {
		Intent i_refresh = new Intent();   
        i_refresh.setAction(Const.ACTION_RELOAD);    
        ctx.sendBroadcast(i_refresh);

	}
    
    /**
     * 获取刷新我的节目列表的IntentFilter对象
     * @return
     */
    public static IntentFilter getRefreshMyProgramIntentFilter() {
    	// Matches both ACTION_RELOAD and ACTION_REFRESH, so a receiver using this filter also
    	// reacts to sendRefreshBroadcast. A receiver using getRefreshIntentFilter does not react
    	// to sendRefreshMyProgramBroadcast.
    	IntentFilter intentFilter = new IntentFilter();  
    	intentFilter.addAction(Const.ACTION_RELOAD); 
    	intentFilter.addAction(Const.ACTION_REFRESH); 
		return intentFilter;
	}
    
    /**
     * 发送文件下载完成的广播
     * @param ctx
     * @param result
     * @param id
     */
    public static void sendDownloadCompleteBroadcast(Context ctx,int result,String id) {
    	LogUtil.d("Utils", "发送下载完成广播，此时result="+result);
		Intent i_down = new Intent();   
        i_down.setAction(Const.ACTION_DOWNACTION);    
        // result goes under Const.ACTION_DOWNLOAD_EXTRA_NAME as an int and id under
        // Const.ACTION_DOWNLOAD_EXTRA_ID as a String; receivers must read them with those keys and
        // types.
        i_down.putExtra(Const.ACTION_DOWNLOAD_EXTRA_NAME,result);
        i_down.putExtra(Const.ACTION_DOWNLOAD_EXTRA_ID,id);
        ctx.sendBroadcast(i_down);
	}
    
    /**
     * 获取下载文件完成事件的IntentFilter对象
     * @return
     */
    public static IntentFilter getDownloadCompleteIntentFilter() {
    	IntentFilter intentFilter = new IntentFilter();  
    	intentFilter.addAction(Const.ACTION_DOWNACTION); 
		return intentFilter;
	}
    
    /**
     * 发送退出的广播
     * @param ctx
     */
    public static void sendExitBroadcast(Context ctx) {
		Intent i_exit = new Intent();   
        // Every receiver registered with getExitIntentFilter gets this; how to exit is left to
        // each of them.
        i_exit.setAction(Const.ACTION_EXIT);    
        ctx.sendBroadcast(i_exit);
	}
    
    /**
     * 获取退出的IntentFilter对象
     * @param ctx
     * @return
     */
    public static IntentFilter getExitIntentFilter(Context ctx) {
    	IntentFilter intentFilter = new IntentFilter();  
    	intentFilter.addAction(Const.ACTION_EXIT); 
		return intentFilter;
	}
    
    /**
     * 发送我的下载项目长按的广播
     * @param ctx
     */
    public static void sendMyDownloadItemLongClickBroadcast(Context ctx,int postion) {
		Intent i_longClick = new Intent();   
		// The row position travels as an int under Const.POSITON and must be read back as an int.
		i_longClick.putExtra(Const.POSITON, postion);
        i_longClick.setAction(Const.ACTION_ONMYDOWNLOADITEMLONGCLICK);    
        ctx.sendBroadcast(i_longClick);
	}
    
    /**
     * 获取我的下载项目长按的IntentFilter对象
     * @param ctx
     * @return
     */
    public static IntentFilter getMyDownloadItemLongClickIntentFilter(Context ctx) {
    	IntentFilter intentFilter = new IntentFilter();  
    	intentFilter.addAction(Const.ACTION_ONMYDOWNLOADITEMLONGCLICK); 
		return intentFilter;
	}
    
    /**
     * 发送删除我的下载项目的广播
     * @param ctx
     */
    public static void sendMyDownloadDeleteBroadcast(Context ctx,int postion) {
		Intent i_delete = new Intent();   
		// Uses the same Const.POSITON key as the long-click broadcast; the two events differ only
		// by action.
		i_delete.putExtra(Const.POSITON, postion);
        i_delete.setAction(Const.ACTION_MYDOWNLOADDELETE);    
        ctx.sendBroadcast(i_delete);
	}
    
    /**
     * 获取删除我的下载项目的IntentFilter对象
     * @param ctx
     * @return
     */
    public static IntentFilter getMyDownloadDeleteIntentFilter(Context ctx) {
    	IntentFilter intentFilter = new IntentFilter();  
    	intentFilter.addAction(Const.ACTION_MYDOWNLOADDELETE); 
		return intentFilter;
	}
    
    /**
     * 根据传入的文本，生成一个对话框
     * @param con
     * @param loadingMsg
     * @return
     */
    public static ProgressDialog createLoadingDialog(Context con,CharSequence loadingMsg) {
		ProgressDialog mProgressDialog;
		mProgressDialog = new ProgressDialog(con);
		mProgressDialog.setMessage(loadingMsg);
		// The spinner has no progress value, and the dialog is returned unshown, so the caller
		// must call show() and later dismiss().
		mProgressDialog.setIndeterminate(true);
		return mProgressDialog;
	} // createLoadingDialog
    
    /**
     * 根据传入的文本资源ID，生成一个对话框
     * @param con
     * @param resId
     * @return
     */
    public static ProgressDialog createLoadingDialog(Context con,int resId) {
		ProgressDialog mProgressDialog;
		mProgressDialog = new ProgressDialog(con);
		// The text comes from getText, so any styling in the string resource is kept.
		mProgressDialog.setMessage(con.getText(resId));
		mProgressDialog.setIndeterminate(true);
		return mProgressDialog;
	} // createLoadingDialog
    
    public static boolean isSDCardEnabled()
	{
		boolean bRet = false;
		// Only MEDIA_MOUNTED counts; a card mounted read-only, removed or shared reports false.
		String sdStatus = Environment.getExternalStorageState();
		if (sdStatus.equals(Environment.MEDIA_MOUNTED)) // 手机存在sd，并可进行读写
		{
			bRet = true; 
		}
		return bRet;
	}
    
    public static void enterMoreActivity(Context ctx){
    	 // A plain explicit Intent without FLAG_ACTIVITY_NEW_TASK, so ctx is expected to be an
    	 // Activity; the same holds for the other launch helpers below.
    	 Intent i_goMore = new Intent(ctx,RecommendMoreActivity.class);  
         ctx.startActivity(i_goMore);
    }
    
    public static void enterAboutActivity(Context ctx){
   	 Intent i_goAbout = new Intent(ctx,AboutActivity.class);  
        ctx.startActivity(i_goAbout);
    }
    /**
     * 交给系统下载新版本的安装包
     */
    public static void download(Context context, String url) {
		// The URL goes to whatever app handles ACTION_VIEW for it, and that app does the download;
		// nothing here tracks progress or completion. If no app can handle the URI, startActivity
		// throws ActivityNotFoundException.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		context.startActivity(intent);
	}

    /**
     * 进入反馈页面
     */
    public static void goFeedbackPage(Context context) {
		Uri uri = Uri.parse("http://m.feedback.example/feedback/?alias=a_txk_news");
		// A fixed page address is opened in an external viewer through ACTION_VIEW.
		Intent intent = new Intent(Intent.ACTION_VIEW, uri); 
		context.startActivity(intent);
	}
    
}
