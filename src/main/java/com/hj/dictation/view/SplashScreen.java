/*
 * Shows a splash image for about two seconds, then opens ShelvesActivity and finishes. An
 * AsyncTask runs auto-login and sends a statistics request in the background. Meanwhile a separate
 * thread polls the elapsed time every 500 ms against the start time recorded in onCreate. The two
 * run independently, so the next screen can open before login or the statistics call completes.
 */
package com.hj.dictation.view;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.widget.LinearLayout;

import com.hj.dictation_news.R;
import com.hj.utils.Const;
import com.hj.utils.HttpUtil;
import com.hj.utils.LogUtil;
import com.hj.utils.PrefsUtil;
import com.quavivik.widget.registration.Login;
import com.umeng.analytics.MobclickAgent;

public class SplashScreen extends BaseActivity {
	
	private static final String TAG = "SplashActivity";
	/**
	 * Start time in milliseconds, written on the UI thread in onCreate before SkipThread starts,
	 * and read by that thread.
	 */
	private long time = 0;
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
	    super.onCreate( savedInstanceState );
	    setContentView(R.layout.splash_screen);
	    initView();
		time = System.currentTimeMillis();
		LogUtil.i(TAG, "初始时间：" + Long.toString(time));
	    try {
	    	new WorkTheard().execute("");
	    	Thread skipThread = new SkipThread();   
	    	skipThread.start();
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    
	    MobclickAgent.onError(this);  //捕获程序异常
	}
	
	private void initView() {
		final LinearLayout ll_splash = (LinearLayout)findViewById(R.id.ll_splash);
		ll_splash.setBackgroundResource(R.drawable.splash);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * 自动登陆的初始化
	 */
	private void loginMethod() { 
		Login login = new Login(this);
		login.autoLoginWithoutNetwork();
	}
	
	/**
	 * 工作线程,处理 登陆 和 统计 的发送
	 */
	class WorkTheard extends AsyncTask<String, Void, String> {
		@Override 
		protected String doInBackground(String... params) {
			// Both calls run off the UI thread; the statistics result is only logged, and the task
			// returns null.
			loginMethod();
			String result = HttpUtil.sendTongJi(SplashScreen.this);
			LogUtil.i(TAG, "统计发送返回结果：" + result);
			return null;
		}
	}
	
	class SkipThread extends Thread {
		public void run() {
			boolean isSuccess = true;
			// Looper.prepare gives this thread a message queue. Its looper is quit before Looper.loop
			// at the end, so the loop only runs what is queued and the thread ends after the launch.
			Looper.prepare();
			// Read on this thread before the launch, so the value is in place when the next screen
			// opens.
			Const.NEED_HELP = PrefsUtil.getNeedHelp(SplashScreen.this);
			while (isSuccess && !isFinishing()) { // 用户在闪屏期间返回则不再进入下一页
				long curTime = System.currentTimeMillis();
				LogUtil.i(TAG, "curTime:" + Long.toString(curTime));
				// Polling every 500 ms, the first check past 2000 ms triggers the launch: checks
				// at about 0, 500, 1000, 1500 and 2000 ms fail and the one near 2500 ms succeeds,
				// so the switch comes roughly 2000 to 2500 ms after onCreate.
				if (curTime - time > 2000) {
					// Clearing the flag ends the loop after this launch, so ShelvesActivity starts
					// only once.
					isSuccess = false;
					Intent i_goList = new Intent(SplashScreen.this, ShelvesActivity.class);
					startActivity(i_goList);
					finish();
				} else {
					try {
						sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			Looper.myLooper().quitSafely();
			Looper.loop();
		}
	}
}
