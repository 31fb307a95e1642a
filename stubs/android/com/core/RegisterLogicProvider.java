// Stand-in for the registration library, a sign-in service that is not rebuilt. It registers the
// account on the service stand-in (stubs/server), which the login dialog then accepts, and checks
// the SMS code that the stand-in "sent". The verification image is a blank placeholder and any
// typed code is taken.
package com.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.core.listener.OnRegisterResultListener;
import com.hj.utils.HttpUtil;

import java.util.HashMap;
import java.util.Map;

public class RegisterLogicProvider {
	private static final String REGISTER_URL = "http://t.example/service/android/register.ashx";
	private static final String VERIFY_URL = "http://t.example/service/android/verify_mobile.ashx";
	private static final String NETWORK_FAILED = "网络连接失败，请检查后重试";

	private static RegisterLogicProvider instance;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnRegisterResultListener listener;
	private String action = "";
	private String email = "";
	private String mobile = "";
	private String source = "";
	private String userName = "";
	private String userPwd = "";
	private String verificationCode = "";

	public static synchronized RegisterLogicProvider getInstance() {
		if (instance == null) {
			instance = new RegisterLogicProvider();
		}
		return instance;
	}

	public void setOnRegisterResultListener(OnRegisterResultListener listener) {
		this.listener = listener;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getAction() {
		return action;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setMethod(String method) {
		// the stand-in always posts
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public void setTimeOut(int seconds) {
		// the stand-in uses HttpUtil's defaults
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setUserPwd(String userPwd) {
		this.userPwd = userPwd;
	}

	public void setVerificationCode(String verificationCode) {
		this.verificationCode = verificationCode;
	}

	public void showVerificationCode() {
		listener.getVericationCodeBegin();
		final Bitmap blank = Bitmap.createBitmap(80, 32, Bitmap.Config.ARGB_8888);
		blank.eraseColor(Color.LTGRAY);
		handler.post(new Runnable() {
			public void run() {
				listener.getVericationCodeSuccess(blank);
			}
		});
	}

	public void register() {
		listener.registerBegin();
		final Map<String, String> params = new HashMap<String, String>();
		params.put("UserName", userName);
		params.put("Password", userPwd);
		params.put("Email", email);
		params.put("Mobile", mobile);
		params.put("Action", action);
		params.put("VerifyCode", verificationCode);
		params.put("Source", source);
		post(REGISTER_URL, params, new Result() {
			public void done(String answer) {
				if (answer != null && answer.matches("\\d+")) {
					listener.registerSuccess(answer);
				} else {
					listener.registerFail(answer == null ? NETWORK_FAILED : answer);
				}
			}
		});
	}

	public void verificationMobileCode(int userId, int code) {
		listener.verificationBegin();
		Map<String, String> params = new HashMap<String, String>();
		params.put("UserID", Integer.toString(userId));
		params.put("Code", Integer.toString(code));
		post(VERIFY_URL, params, new Result() {
			public void done(String answer) {
				if ("1".equals(answer)) {
					listener.verificationSuccess(answer);
				} else {
					listener.verificationFail(answer == null ? NETWORK_FAILED : answer);
				}
			}
		});
	}

	private interface Result {
		void done(String answer);
	}

	/** Posts off the UI thread and hands the trimmed answer (null when none came) back on it. */
	private void post(final String url, final Map<String, String> params, final Result result) {
		new Thread() {
			public void run() {
				final String answer = HttpUtil.getStringUsePost(url, params);
				handler.post(new Runnable() {
					public void run() {
						result.done(answer == null || answer.trim().length() == 0 ? null : answer.trim());
					}
				});
			}
		}.start();
	}
}
