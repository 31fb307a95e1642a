/*
 * Key names shared by Program's fields and the JSON keys that JsonProvider reads when it builds a
 * Program.
 */
package com.hj.dictation.bean;

/**
 * 节目的字段名，数据库列名与服务端JSON键名相同
 */
public class ProConst {
	public static final String ID = "ID";
	public static final String NAME = "Name";
	public static final String LOGO = "Logo";
	public static final String LANG = "Lang";
	public static final String SUMMARY = "Summary";
	public static final String LEVEL = "Level";
}
