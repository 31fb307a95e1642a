/*
 * Hosts three tabs, each running its own activity (history, subscriptions, local audio), and
 * switches them with three radio buttons instead of the tab indicators. onCreate starts on tab 0
 * when the network is up and on tab 2 otherwise. Each button click selects the matching tab, and
 * setTextColor highlights the chosen button.
 */
package com.hj.dictation.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TabHost;

import com.hj.dictation_news.R;
import com.hj.utils.LogUtil;
import com.hj.utils.Utils;

public class MyDictation extends BaseTabActivity implements View.OnClickListener {

	private static final String TAG = "MyDictation";
	
	// Tab控件
	private static TabHost mTabHost;               
	
	// 顶部rbtn控件
    private static RadioButton rbtn_mine;
    /**
     * These fields are static, so they are shared across instances and overwritten each time
     * onCreate runs.
     */
    private static RadioButton rbtn_favorite;
    private static RadioButton rbtn_localMedia;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_dictation);

		rbtn_mine = (RadioButton) findViewById(R.id.rbtn_mydictation_mine);
		rbtn_favorite = (RadioButton) findViewById(R.id.rbtn_mydictation_favorite);
		rbtn_localMedia = (RadioButton) findViewById(R.id.rbtn_mydictation_localMedia);

		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		// setup() must run before any addTab call on a TabHost found by id.
		mTabHost.setup();

		// 使用Tab方式时，需要一个Intent维护Tab里的动作
		Intent i_goMyHist = new Intent().setClass(this, MyHistory.class);
		TabHost.TabSpec spec = mTabHost.newTabSpec("myhist")
				.setIndicator("我的听写", null).setContent(i_goMyHist);
		// Tabs are added in order 0, 1, 2; onClick and setTextColor rely on these indices.
		mTabHost.addTab(spec);

		Intent i_goMyProgram = new Intent().setClass(this, MyProgram.class);
		TabHost.TabSpec spec2 = mTabHost.newTabSpec("myProgram")
				.setIndicator("我的订阅", null).setContent(i_goMyProgram);
		mTabHost.addTab(spec2);

		Intent i_goLocalMedia = new Intent().setClass(this, MyDownload.class);
		TabHost.TabSpec spec3 = mTabHost.newTabSpec("MyDownload")
				.setIndicator("本地音频", null).setContent(i_goLocalMedia);
		mTabHost.addTab(spec3);

		rbtn_mine.setOnClickListener(this);
		rbtn_favorite.setOnClickListener(this);
		rbtn_localMedia.setOnClickListener(this);

		// Without network the local audio tab is shown first, because it is the one that works
		// offline.
		if (Utils.isNetwork(this)) {
			mTabHost.setCurrentTab(0);
			rbtn_mine.setChecked(true);
			setTextColor(0);
		} else {
			mTabHost.setCurrentTab(2);
			rbtn_localMedia.setChecked(true);
			setTextColor(2);
			LogUtil.i(TAG, "无网，显示本地音频");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onClick(View v) {
		// Clicks from any other view id do nothing.
		switch (v.getId()) {
		case R.id.rbtn_mydictation_mine:
			mTabHost.setCurrentTab(0);
			setTextColor(0);
			break;
		case R.id.rbtn_mydictation_favorite:
			mTabHost.setCurrentTab(1);
			setTextColor(1);
			break;
		case R.id.rbtn_mydictation_localMedia:
			mTabHost.setCurrentTab(2);
			setTextColor(2);
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * The selected index turns white and the other two black; an index outside 0 to 2 changes
	 * nothing.
	 */
	private void setTextColor(int index) {
		switch (index) {
		case 0:
			rbtn_mine.setTextColor(getResources().getColor(R.color.white));
			rbtn_favorite.setTextColor(getResources().getColor(R.color.black));
			rbtn_localMedia.setTextColor(getResources().getColor(R.color.black));
			break;
		case 1:
			rbtn_mine.setTextColor(getResources().getColor(R.color.black));
			rbtn_favorite.setTextColor(getResources().getColor(R.color.white));
			rbtn_localMedia.setTextColor(getResources().getColor(R.color.black));
			break;
		case 2:
			rbtn_mine.setTextColor(getResources().getColor(R.color.black));
			rbtn_favorite.setTextColor(getResources().getColor(R.color.black));
			rbtn_localMedia.setTextColor(getResources().getColor(R.color.white));
			break;
		}
	}
	
}
