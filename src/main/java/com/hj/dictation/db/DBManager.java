/*
 * Saves and loads articles in the items table, mapping each ItemDetail to one row and using
 * ItemDetail.COLUMNS as the column list in both directions. Writes for a whole list run in one
 * transaction. Reads build a parameterised IN clause from the requested IDs. Database handles come
 * from DBOpenHelper and are not closed here.
 */
package com.hj.dictation.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.hj.dictation.bean.ItemDetail;

import java.util.ArrayList;
import java.util.List;

/**
 * 听写文章的本地存取（已下载音频对应的文章）
 */
public class DBManager {
	private Context ctx;

	public DBManager(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * 保存文章，ID已存在时替换
	 */
	public void insertItems(List<ItemDetail> items) {
		// The whole list is committed once. If any insert throws, endTransaction runs without
		// setTransactionSuccessful and every row of this batch is rolled back.
		SQLiteDatabase db = DBOpenHelper.getWriteDataBase(ctx);
		db.beginTransaction();
		try {
			for (ItemDetail item : items) {
				ContentValues values = new ContentValues();
				for (String column : ItemDetail.COLUMNS) {
					values.put(column, item.get(column));
				}
				// CONFLICT_REPLACE deletes the existing row that clashes on a unique key before
				// inserting, so saving an article again overwrites all its columns.
				db.insertWithOnConflict(DBConst.TABLE_ITEMS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 按ID读取已保存的文章，未保存的ID被忽略
	 */
	public List<ItemDetail> getItemsByIds(List<String> ids) {
		List<ItemDetail> result = new ArrayList<ItemDetail>();
		// An empty list would build the invalid clause ID IN (), so the method returns an empty
		// result first.
		if (ids.isEmpty()) {
			return result;
		}
		// Adds one placeholder per ID, so three IDs give ID IN (?,?,?). The IDs are bound as
		// arguments rather than pasted into the SQL.
		StringBuilder where = new StringBuilder("ID IN (");
		for (int i = 0; i < ids.size(); i++) {
			where.append(i == 0 ? "?" : ",?");
		}
		where.append(")");
		SQLiteDatabase db = DBOpenHelper.getReadDataBase(ctx);
		Cursor cursor = db.query(DBConst.TABLE_ITEMS, ItemDetail.COLUMNS, where.toString(),
				ids.toArray(new String[ids.size()]), null, null, null);
		try {
			// Rows come back in cursor order, not in the order of ids. An ID repeated in the input
			// still matches its row only once.
			while (cursor.moveToNext()) {
				ItemDetail item = new ItemDetail();
				for (int i = 0; i < ItemDetail.COLUMNS.length; i++) {
					// Cursor index i matches COLUMNS[i] because the same array was passed as the
					// projection.
					item.set(ItemDetail.COLUMNS[i], cursor.getString(i));
				}
				result.add(item);
			}
		} finally {
			cursor.close();
		}
		return result;
	}
}
