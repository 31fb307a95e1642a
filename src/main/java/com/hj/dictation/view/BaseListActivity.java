/*
 * Base for list screens. A subclass can swallow the hardware search key by setting onSearchEnable
 * to false.
 */
package com.hj.dictation.view;

import android.app.ListActivity;
import android.view.KeyEvent;

/**
 * 列表界面的基类
 */
public class BaseListActivity extends ListActivity {

	/** 为false时不响应设备的搜索键；界面自己的搜索按钮不受影响 */
	protected boolean onSearchEnable = true;

	/**
	 * Returning true consumes the key, so the default search handling never runs. Every other key
	 * goes to ListActivity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_SEARCH && !onSearchEnable) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
