/*
 * Empty shadows for TabHost and its TabSpec override no methods, so the real TabHost code runs
 * wherever these shadows are used.
 */
package com.hj.dictation;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow only records the tabs and never shows their activities. This
 * phone runs the real TabHost (and TabSpec) instead, so a TabActivity shows the activity of its
 * current tab.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
