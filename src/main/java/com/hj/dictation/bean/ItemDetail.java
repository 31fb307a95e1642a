/*
 * Keeps one article as a map from column name to text. COLUMNS is the key list for JSON parsing in
 * JsonProvider and for both the insert values and the query projection in DBManager, so its order
 * is the order of the cursor columns. The class is Serializable so it can travel as an Intent
 * extra under Const.BUNDLE_ITEM_DETAIL.
 */
package com.hj.dictation.bean;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 听写文章，各字段按列名保存，列名与数据库items表及服务端JSON键名相同
 */
public class ItemDetail implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Adding a name here adds it to DBManager's ContentValues and query projection, so the items
	 * table needs a matching column or those calls fail.
	 */
	public static final String[] COLUMNS = { "ID", "CateID", "CateName", "Lang", "cTitle", "sTitle",
			"AudioUrl", "Duration", "ListenLevel", "Summary", "Source", "Trans", "ReleaseDate", "Tags",
			"ListenCount", "CommentCount", "SubjectID", "ListenHY", "Annotation" };

	/**
	 * HashMap is Serializable, so the whole map is carried along when the article is serialized.
	 */
	private final HashMap<String, String> values = new HashMap<String, String>();

	/**
	 * Returns null for a column that was never set, and for one read back from the database as SQL
	 * NULL.
	 */
	public String get(String column) {
		return values.get(column);
	}

	public void set(String column, String value) {
		values.put(column, value);
	}

	public String getId() {
		return get("ID");
	}

	public String getcTitle() {
		return get("cTitle");
	}

	public String getsTitle() {
		return get("sTitle");
	}

	public String getLang() {
		return get("Lang");
	}

	public String getAudioUrl() {
		return get("AudioUrl");
	}

	public String getDuration() {
		return get("Duration");
	}

	public String getListenLevel() {
		return get("ListenLevel");
	}

	public String getSummary() {
		return get("Summary");
	}

	public String getSource() {
		return get("Source");
	}

	public String getTrans() {
		return get("Trans");
	}

	public String getAnnotation() {
		return get("Annotation");
	}

	public String getReleaseDate() {
		return get("ReleaseDate");
	}

	public String getListenCount() {
		return get("ListenCount");
	}

	@Override
	public String toString() {
		return getId() + " " + getcTitle();
	}
}
