/*
 * Holds the one shelf-table column name that is not a program field.
 */
package com.hj.dictation.bean;

/**
 * 书架表在节目字段之外的列名
 */
public class ShelfConst {
	public static final String IS_LOCK = "IsLock";
}
