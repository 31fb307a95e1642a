package com.hj.dictation.view;

import android.app.TabActivity;

/**
 * Tab界面的基类
 */
public class BaseTabActivity extends TabActivity {
}
