/*
 * Shows the about layout, with the version label set to the about_version string followed by the
 * version name that Utils returns.
 */
package com.hj.dictation.view;

import android.os.Bundle;
import android.widget.TextView;

import com.hj.dictation_news.R;
import com.hj.utils.Utils;

/**
 * 关于界面
 */
public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		TextView tv_version = (TextView) findViewById(R.id.tv_about_version);
		tv_version.setText(getString(R.string.about_version) + Utils.getVersionName(this));
	}
}
