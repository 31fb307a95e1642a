/*
 * Signs a user in against a remote login service and keeps the session in static RegConst fields
 * and a private SharedPreferences file. showLoginDialog collects the credentials and passes them
 * to loginMethod. loginMethod records them on the instance and starts LoginTask, which posts the
 * MD5-hashed password off the UI thread. On a positive numeric reply the task sets the login
 * state, persists it through savePrefs and notifies the LoginCompleteListener.
 * autoLoginWithoutNetwork restores the state from stored prefs without any request, and logout
 * clears the static state and the stored password.
 */
package com.quavivik.widget.registration;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.hj.dictation_news.R;
import com.hj.utils.HttpUtil;
import com.hj.utils.LogUtil;
import com.hj.utils.StringUtil;
import com.hj.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class Login {
	private static final String TAG = "widget_registration_Login";

	private Context ctx;
	private SharedPreferences prefs;
	private ProgressDialog progressDialog;

	private boolean isRemember = false;
	/**
	 * Set on each call by loginMethod. When true, the task shows no progress dialog or toasts, and
	 * savePrefs keeps the password but leaves the stored remember flag as it is.
	 */
	private boolean isFromAutoLogin = false;

	private String username;
	/**
	 * The password exactly as typed, kept only so savePrefs can store it; the request carries its
	 * MD5 hash instead.
	 */
	private String pwd_mingwen;

	private LoginCompleteListener loginListener = null;

	/**
	 * Callbacks fired by LoginTask after a successful login and by logout; both are skipped while
	 * no listener is set.
	 */
	public interface LoginCompleteListener {
		public void loginSuccess();

		public void logoutSuccess();
	}

	public Login(Context ctx) {
		this.ctx = ctx;
		this.prefs = ctx.getSharedPreferences(RegConst.APP_FLAG,
				Context.MODE_PRIVATE);
	}

	public void setLoginListener(LoginCompleteListener listener) {
		this.loginListener = listener;
	}

	private void savePrefs() {
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString(RegConst.PREFS_USERNAME, username);
		// The password is written only for a remembered login or an auto-login; otherwise an empty
		// string overwrites any saved one.
		prefsEditor.putString(RegConst.PREFS_PASSWORD, isRemember || isFromAutoLogin ? pwd_mingwen : "");
		// Runs after onPostExecute has set RegConst.userId from the server reply, so the new id is
		// the one stored.
		prefsEditor.putString(RegConst.PREFS_USERID, RegConst.userId);
		// An auto-login has no checkbox input, so it keeps whatever remember choice is already
		// stored.
		if (isFromAutoLogin == false) {
			prefsEditor.putBoolean(RegConst.PREFS_IS_REMEMBER, isRemember);
		}
		prefsEditor.commit();
	}

	/**
	 * Keeps the username and user id but drops the password and the remember flag, so the next
	 * dialog opens with only the name filled in.
	 */
	public void emptyPref() {
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString(RegConst.PREFS_PASSWORD,"");
		prefsEditor.putBoolean(RegConst.PREFS_IS_REMEMBER, false);
		prefsEditor.commit();
	}

	public void showLoginDialog() {
		// 账号和密码的sharedPreferences
		final SharedPreferences account = ctx.getSharedPreferences(
				RegConst.APP_FLAG, Context.MODE_PRIVATE);
		AlertDialog loginDialog = new AlertDialog.Builder(ctx).create();
		View loginView = View.inflate(ctx, R.layout.widget_registration_login_dialog, null);
		final EditText user = (EditText) loginView
				.findViewById(R.id.login_userid);
		final EditText pwd = (EditText) loginView
				.findViewById(R.id.login_password);
		final CheckBox remember = (CheckBox) loginView
				.findViewById(R.id.login_remember_info);

		loginDialog.setView(loginView);
		user.setText(account.getString(RegConst.PREFS_USERNAME, ""));
		// The box starts checked every time, but the password is prefilled only if the stored
		// remember flag is true.
		remember.setChecked(true);
		if (account.getBoolean(RegConst.PREFS_IS_REMEMBER, false)) {
			pwd.setText(account.getString(RegConst.PREFS_PASSWORD, ""));
		}

		loginDialog.setButton(DialogInterface.BUTTON_POSITIVE,
				ctx.getText(R.string.login),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Captured here because savePrefs reads it only after the asynchronous
						// login returns.
						isRemember = remember.isChecked();
						String username = user.getText().toString();
						String password = pwd.getText().toString();
						if (username.equals("")) {
							Toast.makeText(ctx, R.string.accountIsEmpty, Toast.LENGTH_SHORT).show();
						} else if (password.equals("")) {
							Toast.makeText(ctx, R.string.passwordIsEmpty, Toast.LENGTH_SHORT).show();
						} else {
							loginMethod(username, password, false);/* 调用登录方法 */
							dialog.dismiss();
						}
					}
				});
		loginDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				ctx.getText(R.string.register),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent i_goRegister = new Intent(ctx, RegistrationActivity.class);
						ctx.startActivity(i_goRegister);
					}
				});
		loginDialog.show();
	}

	public void autoLoginWithoutNetwork() {
		boolean autoLogin = prefs.getBoolean(RegConst.PREFS_IS_REMEMBER, false);
		// With no remembered login, the session is cleared through logout, which also fires
		// logoutSuccess.
		if (autoLogin == false) {
			this.logout();
		} else {
			String userName = prefs.getString(RegConst.PREFS_USERNAME, "");
			String password = prefs.getString(RegConst.PREFS_PASSWORD, "");
			String userId = prefs.getString(RegConst.PREFS_USERID, "");

			// 本地存储的登录信息完整时视为已登录
			if (userName.length() != 0 && password.length() != 0
					&& userId.length() != 0) {
				// Reached only when name, password and id are all non-empty; no server check is
				// made, and if any value is missing the current login state is left unchanged.
				RegConst.isLogin = true;
				RegConst.userId = userId;
				RegConst.userName = userName;
			}
		}
	}

	public void logout() {
		RegConst.isLogin = false;
		RegConst.userName = "";
		RegConst.userId = "";
		emptyPref();
		if (loginListener != null) {
			loginListener.logoutSuccess();
		}
	}
	
	public void loginMethod(String username, String password,
			boolean isFromAutoLogin) {
		// Blank input stops here with a toast and sends no request, and the instance fields keep
		// their previous values.
		if (StringUtil.isBlank(username) || StringUtil.isBlank(password)) {
			Utils.showToastShort(ctx, R.string.username_and_pwd_cant_empty);
			return;
		}
		// Params
		this.username = username;
		this.pwd_mingwen = password;
		this.isFromAutoLogin = isFromAutoLogin;
		Map<String, String> params = new HashMap<String, String>();
		params.put("UserName", username);
		// Only the hash goes over the wire; pwd_mingwen keeps the typed password for savePrefs.
		params.put("Pwd", StringUtil.MD5(password));

		// Login Task
		LoginTask loginTask = new LoginTask();
		loginTask.execute(params);
	}

	class LoginTask extends AsyncTask<Map<String, String>, Void, String> {
		// method:post
		@Override
		protected String doInBackground(Map<String, String>... params) {
			// -1 is the failure marker: any exception from the POST leaves it in place, and
			// onPostExecute treats negative values as a network failure.
			String loginResult = "-1";
			try {
				loginResult = HttpUtil.getStringUsePost(
						"https://t.example/service/android/login.ashx", params[0]);
			} catch (Exception e) {
				loginResult = "-1";
				e.printStackTrace();
			}
			LogUtil.w(TAG, "loginTask中发送POST请求登录，返回结果：" + loginResult);

			return loginResult;
		}

		@Override
		protected void onPostExecute(String result) {
			// Paired with onPreExecute, which creates the dialog only for logins that are not
			// auto-logins.
			if (!isFromAutoLogin) {
				progressDialog.dismiss();
			}
			if (StringUtil.isBlank(result)) {
				if (isFromAutoLogin == false)
					Utils.showToastShort(ctx, "网络连接失败，请检查后重试");
			} else {
				// A reply that isn't an integer keeps -1 and takes the negative branch below.
				int returnId = -1;
				try {
					returnId = Integer.parseInt(result);
				} catch (NumberFormatException e) {
					LogUtil.e(TAG, "登录请求返回的数据不能转换为int");
				}
				// A positive reply is the user id itself. For example, a reply of "4821" sets
				// RegConst.userId to "4821" before savePrefs stores it.
				if (returnId > 0) { // 登录成功
					LogUtil.e(TAG, "登录成功！");
					RegConst.isLogin = true;
					RegConst.userName = username;
					RegConst.userId = Integer.toString(returnId);
					savePrefs();
					if (isFromAutoLogin == false) {
						Utils.showToastShort(ctx, "登录成功");
					}
					if (loginListener != null) // 登录监听不为空，执行回调
						loginListener.loginSuccess();
				} else if (returnId == 0) {
					if (isFromAutoLogin == false)
						Utils.showToastShort(ctx, "示例用户名或密码错误");
				} else if (returnId < 0) {
					if (isFromAutoLogin == false)
						Utils.showToastShort(ctx, "网络连接失败，请检查后重试");
				}
			}
		}

		@Override
		protected void onPreExecute() {
			// 显示progressDialog
			if (!isFromAutoLogin) {
				progressDialog = new ProgressDialog(ctx);
				progressDialog.setMessage(ctx.getText(R.string.onVerifying));
				progressDialog.show();
			}
		}

	}
}
