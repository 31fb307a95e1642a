/*
 * A GridView that measures itself tall enough for every row, so an enclosing ScrollView does all
 * the scrolling.
 */
package com.hj.dictation.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 放在ScrollView中的GridView，不滚动，按内容高度显示全部行
 */
public class NoScrollbarGridView extends GridView {

	public NoScrollbarGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// AT_MOST with a very large limit makes GridView measure all its rows. The shift keeps
		// that limit inside MeasureSpec's 30-bit size field.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
