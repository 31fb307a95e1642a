package com.hj.dictation_news;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
