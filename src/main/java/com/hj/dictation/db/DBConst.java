/*
 * Names the SQLite database file and its six tables. Queries use these constants, for example
 * DBManager for its reads and writes of the items table.
 */
package com.hj.dictation.db;

/**
 * 数据库名和表名
 */
public class DBConst {
	public static final String DB_NAME = "dictation.db";

	public static final String TABLE_PRO = "pro";
	public static final String TABLE_ITEMS = "items";
	public static final String TABLE_RELATION = "pro_item";
	public static final String TABLE_MYPRO = "my_pro";
	public static final String TABLE_HIST = "hist";
	public static final String TABLE_SHELVES = "shelves";
}
