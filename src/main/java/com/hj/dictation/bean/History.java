/*
 * Keeps one dictation record as a map from column name to text. It is filled one column at a time
 * through set, and the getters read fixed keys from that map.
 */
package com.hj.dictation.bean;

import java.util.HashMap;

/**
 * 一条听写记录，各字段按列名保存，列名与数据库hist表及服务端JSON键名相同
 */
public class History {

	/**
	 * When JsonProvider fills a record, it sets every key in this list. A key that is missing or
	 * null in the JSON is stored as an empty string.
	 */
	public static final String[] COLUMNS = { "ID", "ArticleID", "UserID", "UserName", "ArticleTitle",
			"ListenContent", "ErrorWords", "ErrorWordNum", "ListenTime", "Score", "Bounty",
			"NoteContent", "DateAdded", "Lang" };

	private final HashMap<String, String> values = new HashMap<String, String>();

	/**
	 * A later value replaces an earlier one for the same column. A getter returns null for a
	 * column that was never set.
	 */
	public void set(String column, String value) {
		values.put(column, value);
	}

	public String getArticleId() {
		return values.get("ArticleID");
	}

	public String getArticleTitle() {
		return values.get("ArticleTitle");
	}

	public String getLang() {
		return values.get("Lang");
	}

	public String getScore() {
		return values.get("Score");
	}

	@Override
	public String toString() {
		return getArticleId() + " " + getArticleTitle();
	}
}
