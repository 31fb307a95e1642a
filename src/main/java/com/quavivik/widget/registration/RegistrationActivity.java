/*
 * Runs a multi-step registration screen built on a ViewFlipper. The email and mobile buttons pick
 * a mode and open the form on child 1; the back key returns to child 0. reg checks the form
 * locally, then configures the shared RegisterLogicProvider singleton and calls register. The
 * provider reports back through the OnRegisterResultListener callbacks here, which toggle progress
 * dialogs, the captcha spinner and the flipper page: child 2 after a mobile sign-up, child 3 after
 * an email sign-up or a verified SMS code. Mobile mode is read throughout from whether rl_mobile
 * is shown.
 */
package com.quavivik.widget.registration;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.core.RegisterLogicProvider;
import com.core.listener.OnRegisterResultListener;
import com.hj.dictation_news.R;
import com.hj.utils.LogUtil;

public class RegistrationActivity extends Activity implements OnRegisterResultListener{
	
	ViewFlipper vf;
	EditText
		edit_account,
		edit_password,
		edit_confirm_psw,
		edit_email,
		edit_mobile,
		edit_verifyCode,
		edit_msgVerifyCode;
	Button
		button_register,
		button_mobile,
		button_email,
		button_verify,
		button_back,
		button_activate;
	LinearLayout
		register_ll_reg,
		ll_activate;

	ImageView verifyImage, iv_regtitle;
	ProgressBar imageLoading;
	RelativeLayout rl_mobile;
	RegisterLogicProvider mLogicProvider;
	
	/**
	 * Shared by registerBegin and verificationBegin; the fail and success callbacks dismiss
	 * whichever dialog was created last.
	 */
	ProgressDialog progressDialog;

	Resources res;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.widget_registration_regactivity);
		
		res = this.getResources();
		vf = (ViewFlipper) findViewById(R.id.register_viewflipper);
		
		imageLoading = (ProgressBar)findViewById(R.id.verifyImage_loading);
		
		edit_account = (EditText) findViewById(R.id.register_edit_account);
		edit_password = (EditText) findViewById(R.id.register_edit_password);
		edit_confirm_psw = (EditText) findViewById(R.id.register_edit_confirm_psw);
		edit_email = (EditText) findViewById(R.id.register_edit_email);
		edit_mobile = (EditText) findViewById(R.id.register_edit_mobile);
		edit_verifyCode = (EditText) findViewById(R.id.register_edit_verifyCode);
		edit_msgVerifyCode = (EditText) findViewById(R.id.register_edit_msgVerifyCode);
		
		register_ll_reg = (LinearLayout)findViewById(R.id.register_ll_reg);
		iv_regtitle = (ImageView) findViewById(R.id.iv_reg_regimage);
		
		rl_mobile = (RelativeLayout) findViewById(R.id.register_rl_phone);
		
		verifyImage = (ImageView) findViewById(R.id.register_verifyImage);
		// mLogicProvider is assigned later in onCreate, which works because a click can only
		// arrive after onCreate returns.
		verifyImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mLogicProvider.showVerificationCode();
			}
		});

		button_email = (Button)findViewById(R.id.register_button_email);
		button_email.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				iv_regtitle.setBackgroundResource(R.drawable.reg_use_email);
				// Hiding rl_mobile is what selects email mode, because reg and registerSuccess
				// both test rl_mobile.isShown().
				rl_mobile.setVisibility(View.GONE);
				vf.setDisplayedChild(1);
				mLogicProvider.showVerificationCode();
			}
		});
		
		button_mobile = (Button)findViewById(R.id.register_button_mobile);
		button_mobile.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				iv_regtitle.setBackgroundResource(R.drawable.reg_use_phone);
				// Showing rl_mobile selects mobile mode and makes the mobile field required in
				// reg.
				rl_mobile.setVisibility(View.VISIBLE);
				vf.setDisplayedChild(1);
				mLogicProvider.showVerificationCode();
			}
		});
		
		button_register = (Button)findViewById(R.id.register_button_register);
		button_register.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				reg();
			}
		});
		// Assigned here for the verify handler; the field itself is declared further down the
		// class.
		imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE); 
		button_verify = (Button)findViewById(R.id.register_button_verify);
		button_verify.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				msgVerify();
			}
		});
		
		button_back = (Button)findViewById(R.id.register_button_back);
		button_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent();
				it.putExtra("account", edit_account.getText().toString().trim());
				it.putExtra("password", edit_password.getText().toString().trim());
				// Hands the trimmed account and password to the caller as extras under result code
				// 205, then closes the screen.
				setResult(205, it);
				RegistrationActivity.this.finish();
			}
		});

		mLogicProvider = RegisterLogicProvider.getInstance();
		// Registering this activity as the listener routes every provider callback below to this
		// screen.
		mLogicProvider.setOnRegisterResultListener(this);
		
		/*启系邮箱*/
		ll_activate = (LinearLayout)findViewById(R.id.register_ll_activate);
		ll_activate.setVisibility(View.GONE);
		
		button_activate = (Button)findViewById(R.id.register_button_activate);
		button_activate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does something only after registerSuccess has matched a known mailbox domain;
				// otherwise the URL stays empty and the tap is ignored.
				if(!"".equals(mailboxLoginUrl)){
					Uri uri = Uri.parse(mailboxLoginUrl);
					Intent intent = new Intent(Intent.ACTION_VIEW,uri);
					startActivity(intent);
				}
			}
		});
		
	}
	
	private void msgVerify(){
		if(TextUtils.isEmpty(edit_msgVerifyCode.getText().toString().trim())){
			Toast.makeText(RegistrationActivity.this, R.string.pleaseInputVerifyCode, 1000).show();
		}else{
			try{
				// userId comes from registerSuccess. While it is still empty, or if the typed code
				// isn't numeric, parseInt throws and the catch shows the wrong-code toast instead
				// of calling the provider.
				mLogicProvider.verificationMobileCode(Integer.parseInt(userId),
						Integer.parseInt(edit_msgVerifyCode.getText().toString().trim()));
			}catch (Exception e) {
				Toast.makeText(RegistrationActivity.this, R.string.verifyCodeIsWrong, 1000).show();
			}
		}
	}
	
	/**
	 * Checks the fields in a fixed order and stops at the first failure with a toast: account,
	 * password, confirmation, email, mobile (mobile mode only), captcha, then whether the two
	 * passwords match.
	 */
	private void reg(){
		String account = edit_account.getText().toString().trim();
		String password = edit_password.getText().toString().trim();
		String passwordConfirm = edit_confirm_psw.getText().toString().trim();
		// Both bounds are exclusive, so an account needs 3 to 11 characters after trimming: "ab"
		// fails and "abc" passes.
		if (!TextUtils.isEmpty(account) && verifyingLength(account, 2, 12)) {
			// The length must exceed 5, so a password needs at least 6 characters; the
			// confirmation follows the same rule.
			if (!TextUtils.isEmpty(password) && verifyingLength(password, 5)) {
				if (!TextUtils.isEmpty(passwordConfirm)
						&& verifyingLength(passwordConfirm, 5)) {
					// Email is required in both modes and goes to the provider even for a mobile
					// registration.
					if (TextUtils.isEmpty(edit_email.getText().toString().trim())) {
						Toast.makeText(RegistrationActivity.this, R.string.emailIsEmpty,
								1000).show();
					} else {
						if (rl_mobile.isShown() && TextUtils
										.isEmpty(edit_mobile.getText()
												.toString().trim())) {
							Toast.makeText(RegistrationActivity.this,
									R.string.phoneIsEmpty, 1000).show();
						} else {
							if (TextUtils.isEmpty(edit_verifyCode.getText().toString().trim())) {
								Toast.makeText(RegistrationActivity.this, R.string.verifyCodeIsEmpty,
										1000).show();
							} else {
								if (!edit_password.getText().toString().trim()
										.equals(edit_confirm_psw.getText()
												.toString().trim())) {
									Toast.makeText(RegistrationActivity.this,
											R.string.passwordIsEqual, 1000).show();
								} else {
									if (rl_mobile.isShown()) {
										mLogicProvider.setAction("register_by_mobile");
									} else {
										mLogicProvider.setAction("register_by_email");
									}
									// email is saved only for email registration, so that
									// registerSuccess can match its domain afterwards.
									if (mLogicProvider.getAction().equals(
											"register_by_email")) {
										email = edit_email.getText().toString()
												.trim();
									}
									mLogicProvider.setEmail(edit_email.getText()
											.toString().trim());
									mLogicProvider.setMethod("POST");
									mLogicProvider.setMobile(edit_mobile.getText()
											.toString().trim());
									mLogicProvider.setSource("a_txk");
									mLogicProvider.setTimeOut(5);
									mLogicProvider.setUserName(edit_account.getText()
											.toString().trim());
									mLogicProvider.setUserPwd(edit_password.getText()
											.toString().trim());
									mLogicProvider
											.setVerificationCode(edit_verifyCode
													.getText().toString().trim());
									mLogicProvider.register();
								}
							}
						}
					}
				} else {
					Toast.makeText(RegistrationActivity.this, R.string.confirmpswIsEmpty, 1000).show();
				}
			} else {
				Toast.makeText(RegistrationActivity.this, R.string.passwordIsEmpty, 1000).show();
			}
		} else {
			Toast.makeText(RegistrationActivity.this, R.string.accountIsEmpty, 1000).show();
		}
	}
	
	/**
	 * One value means length > num[0]; two values mean num[0] < length < num[1]; any other number
	 * of values returns false.
	 */
	private boolean verifyingLength(String content, int ... num){
		boolean result = false;
		int length = content.trim().length();
		if(num.length == 1){
			if(length > num[0]){
				result = true;
			}
		}
		if(num.length == 2){
			if(length > num[0] && length < num[1]){
				result = true;
			}
		}
		return result;
	}

	@Override
	public void getVericationCodeBegin() {
		// Replaces the captcha image with a spinner while a new code loads; the fail and success
		// callbacks restore the image.
		imageLoading.setVisibility(View.VISIBLE);
		verifyImage.setVisibility(View.GONE);
	}

	@Override
	public void getVericationCodeFail(String message) {
		imageLoading.setVisibility(View.GONE);
		verifyImage.setVisibility(View.VISIBLE);
		Toast.makeText(this, "获取验证码失败", 1000).show();
	}

	@Override
	public void getVericationCodeSuccess(Bitmap bm) {
		imageLoading.setVisibility(View.GONE);
		verifyImage.setVisibility(View.VISIBLE);
		verifyImage.setImageBitmap(bm);
	}
	
	//按下回退按钮
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On the form page, back returns to child 0 with a right-slide animation instead of
		// closing the activity. It then sets the left-slide pair again for the next forward move;
		// on any other page the key is handled normally.
		if(vf.getDisplayedChild()==1 && keyCode == KeyEvent.KEYCODE_BACK){
			AnimationSet	animationSet= (AnimationSet) AnimationUtils.loadAnimation(this, R.anim.push_right_out);
			AnimationSet	animationSet_in= (AnimationSet) AnimationUtils.loadAnimation(this, R.anim.push_right_in);
			vf.setInAnimation(animationSet_in);			
			vf.setOutAnimation(animationSet);		
			vf.setDisplayedChild(0);
			
			AnimationSet	animationSet2 = (AnimationSet) AnimationUtils.loadAnimation(this, R.anim.push_left_out);
			AnimationSet	animationSet2_in = (AnimationSet) AnimationUtils.loadAnimation(this, R.anim.push_left_in);
			vf.setInAnimation(animationSet2_in);			
			vf.setOutAnimation(animationSet2);			
		}else{
			return super.onKeyDown(keyCode, event);	
		}
		return true;
	}

	@Override
	public void registerBegin() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(res.getString(R.string.onRegistering));
		progressDialog.show();
		// Swallowing the back key keeps the dialog up until registerFail or registerSuccess
		// dismisses it.
		progressDialog.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_BACK){
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public void registerFail(String message) {
		progressDialog.dismiss();
		Toast.makeText(this, message, 1000).show();
	}

	/**
	 * Server-issued id set by registerSuccess and read by msgVerify; it stays empty until
	 * registration succeeds.
	 */
	String userId = "";
	
	@Override
	public void registerSuccess(String userid) {
		userId = userid;
		progressDialog.dismiss();
		// Mobile sign-ups go on to the SMS code page, while email sign-ups skip it and land on the
		// final page.
		if (rl_mobile.isShown()) {
			vf.setDisplayedChild(2);
		} else {
			LogUtil.d("zhuce","注册完成，注册类型是" + mLogicProvider.getAction());
			if (mLogicProvider.getAction().equals("register_by_email")) {
				LogUtil.d("zhuce","注册类型是邮件，邮件地址是:" + email);
				// Matches the address against known webmail domains by substring. A match stores
				// that service's login page and reveals the activate button; an unknown domain
				// leaves the button hidden.
				if (email.indexOf("@qq.") != -1) {
					mailboxLoginUrl = "http://mail.qq.com";
					showButton();
				} else if (email.indexOf("@126.") != -1) {
					mailboxLoginUrl = "http://mail.126.com";
					showButton();
				} else if (email.indexOf("@163.") != -1) {
					mailboxLoginUrl = "http://mail.163.com";
					showButton();
				} else if (email.indexOf("@gmail.") != -1) {
					mailboxLoginUrl = "http://mail.google.com";
					showButton();
				} else if (email.indexOf("@sina.") != -1) {
					mailboxLoginUrl = "http://mail.sina.com.cn";
					showButton();
				} else if (email.indexOf("@yahoo.") != -1) {
					mailboxLoginUrl = "http://mail.cn.yahoo.com";
					showButton();
				} else if (email.indexOf("@hotmail.") != -1 ||
						email.indexOf("@live.") != -1) {
					mailboxLoginUrl = "http://mail.live.com";
					showButton();
				}
			}
			vf.setDisplayedChild(3);
		}
	}
	
	private String email = "";
	private String mailboxLoginUrl = "";
	public void showButton(){
		ll_activate.setVisibility(View.VISIBLE);
	}

	@Override
	public void verificationBegin() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(res.getString(R.string.onVerifying));
		progressDialog.show();
		// Uses the same back-key guard as registerBegin, which holds until verificationFail or
		// verificationSuccess dismisses the dialog.
		progressDialog.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_BACK){
					return true;
				}
				return false;
			}
		});
	}
	
	private InputMethodManager imm = null; 

	@Override
	public void verificationFail(String message) {
		progressDialog.dismiss();
		Toast.makeText(this, message, 1000).show();
	}

	@Override
	public void verificationSuccess(String value) {
		// A verified SMS code ends the mobile path on the same final page the email path reaches.
		progressDialog.dismiss();
		vf.setDisplayedChild(3);
	}
}
