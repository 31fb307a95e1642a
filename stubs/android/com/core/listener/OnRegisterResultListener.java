// Stand-in for the registration library's result callbacks, as RegistrationActivity implements
// them: each step calls its begin method, then success or failure with a message.
package com.core.listener;

import android.graphics.Bitmap;

public interface OnRegisterResultListener {

	public void getVericationCodeBegin();

	public void getVericationCodeFail(String message);

	public void getVericationCodeSuccess(Bitmap bm);

	public void registerBegin();

	public void registerFail(String message);

	public void registerSuccess(String userid);

	public void verificationBegin();

	public void verificationFail(String message);

	public void verificationSuccess(String value);
}
