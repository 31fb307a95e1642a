/*
 * Turns server responses into beans. Each public method POSTs through HttpUtil, parses the body as
 * a JSON array and builds one bean per element by copying a fixed key list. parseArray and
 * getString are shared by all three methods: a blank body or one that is not an array gives null,
 * and a missing or null key gives an empty string. Program JSON that is already held as a string
 * can go through getProgramDataFromJson.
 */
package com.hj.dictation.json;

import com.hj.dictation.bean.History;
import com.hj.dictation.bean.ItemDetail;
import com.hj.dictation.bean.ProConst;
import com.hj.dictation.bean.Program;
import com.hj.utils.HttpUtil;
import com.hj.utils.LogUtil;
import com.hj.utils.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 向服务端POST请求并解析返回的JSON。服务端返回对象数组，键为各列名。
 * 未取得数据或数据不是JSON数组时返回null。
 */
public class JsonProvider {
	private static final String TAG = "JsonProvider";

	/**
	 * 获取听写文章列表
	 */
	public static List<ItemDetail> getItemData(String url, Map<String, String> params) {
		// A null result here means a blank or non-array body. An empty JSON array instead gives an
		// empty list.
		JSONArray array = parseArray(HttpUtil.getStringUsePost(url, params));
		if (array == null) {
			return null;
		}
		List<ItemDetail> list = new ArrayList<ItemDetail>();
		for (int i = 0; i < array.length(); i++) {
			// optJSONObject returns null for an element that is not an object. getString then
			// fills every column with an empty string, so such an element still adds a bean.
			JSONObject obj = array.optJSONObject(i);
			ItemDetail item = new ItemDetail();
			for (String column : ItemDetail.COLUMNS) {
				item.set(column, getString(obj, column));
			}
			list.add(item);
		}
		return list;
	}

	/**
	 * 获取节目列表
	 */
	public static List<Program> getProgramData(String url, Map<String, String> params) {
		// Fetching and parsing are separate steps, so the same parsing also serves JSON that is
		// already in hand.
		return getProgramDataFromJson(HttpUtil.getStringUsePost(url, params));
	}

	/**
	 * 解析节目列表的JSON
	 */
	public static List<Program> getProgramDataFromJson(String json) {
		JSONArray array = parseArray(json);
		if (array == null) {
			return null;
		}
		List<Program> list = new ArrayList<Program>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.optJSONObject(i);
			Program pro = new Program();
			pro.ID = getString(obj, ProConst.ID);
			pro.Name = getString(obj, ProConst.NAME);
			pro.Logo = getString(obj, ProConst.LOGO);
			pro.Lang = getString(obj, ProConst.LANG);
			pro.Summary = getString(obj, ProConst.SUMMARY);
			pro.Level = getString(obj, ProConst.LEVEL);
			list.add(pro);
		}
		return list;
	}

	/**
	 * 获取用户的听写记录
	 */
	public static List<History> getHistData(String url, Map<String, String> params) {
		JSONArray array = parseArray(HttpUtil.getStringUsePost(url, params));
		if (array == null) {
			return null;
		}
		List<History> list = new ArrayList<History>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.optJSONObject(i);
			History hist = new History();
			for (String column : History.COLUMNS) {
				hist.set(column, getString(obj, column));
			}
			list.add(hist);
		}
		return list;
	}

	/**
	 * Blank text returns null without parsing. Text that is not a JSON array, such as a JSON
	 * object or a bare number, is logged and also returns null.
	 */
	private static JSONArray parseArray(String json) {
		if (StringUtil.isBlank(json)) {
			return null;
		}
		try {
			return new JSONArray(json);
		} catch (JSONException e) {
			LogUtil.e(TAG, "不是JSON数组：" + e.toString());
			return null;
		}
	}

	/** 缺少的键和null都取空串 */
	private static String getString(JSONObject obj, String key) {
		// isNull is true both for an absent key and for JSON null, so neither reaches optString.
		// Numbers and booleans come back as their text, so 90 becomes "90".
		if (obj == null || obj.isNull(key)) {
			return "";
		}
		return obj.optString(key);
	}
}
