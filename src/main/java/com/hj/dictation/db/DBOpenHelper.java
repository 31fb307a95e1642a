/*
 * Defines an SQLite schema of six tables and seven indexes and hands out shared database handles.
 * onCreate and onUpgrade both end in createDB. An upgrade first drops every index and table, so
 * any version change discards all stored rows. A lazily created static helper backs
 * getWriteDataBase and getReadDataBase, which each open their database once and return that same
 * object afterwards.
 */
package com.hj.dictation.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.hj.dictation.bean.ProConst;
import com.hj.dictation.bean.ShelfConst;
import com.hj.utils.LogUtil;

/**
 * 数据库帮助类，负责建库、升级及获取数据库实例
 *
 */
public class DBOpenHelper extends SQLiteOpenHelper {

	//数据库版本，每次更改数据库要对版本进行更改
	private static final int DATABASE_VERSION=10;
	private static final String TAG="DBOpenHelper";
	
	/**
	 * These fields are static, so once created the helper and the two cached handles below live
	 * for the whole process.
	 */
	private static DBOpenHelper helper=null;
	//可写数据库
	private static SQLiteDatabase sqLite_Wirte_Database = null;
	//只读数据库
	private static SQLiteDatabase sqLite_Read_Database = null;
	
	/**
	 * 数据库创建语句
	 */
	//创建课程SQL语句
	private static final String CREATE_PRO_TABLE="CREATE TABLE IF NOT EXISTS "
					+DBConst.TABLE_PRO+" ( "
					+ProConst.ID+" INTEGER PRIMARY KEY,"
					+ProConst.NAME+" NVARCHAR(100),"
					+ProConst.LOGO+" VARCHAR(200),"
					+ProConst.LANG+" VARCHAR(4),"
					+ProConst.SUMMARY+" TEXT,"
					+ProConst.LEVEL+" INTEGER)";
	
	//课程ID索引
	private static final String CREATE_PRO_ID_INDEX="CREATE INDEX pro_"+ProConst.ID+"_index ON "
					+DBConst.TABLE_PRO+"("+ProConst.ID+")";
	
	//创建听写文章表SQL语句
	private static final String CREATE_DIC_TABLE="CREATE TABLE IF NOT EXISTS "
					+DBConst.TABLE_ITEMS
					+"(ID INTEGER PRIMARY KEY,"
					+"CateID INTEGER,"
					+"CateName VARCHAR(40),"
					+"Lang VARCHAR(4),"
					+"cTitle TEXT,"
					+"sTitle TEXT,"
					+"AudioUrl VARCHAR(200),"
					+"Duration INTEGER,"
					+"ListenLevel INTEGER,"
					+"Summary TEXT,"
					+"Source TEXT,"
					+"Trans TEXT,"
					+"ReleaseDate VARCHAR(100),"
					+"Tags TEXT,"
					+"ListenCount INTEGER,"
					+"CommentCount INTEGER,"
					+"SubjectID INTEGER,"
					+"ListenHY INTEGER,"
					+"Annotation TEXT)";
	
	//听写文章ID索引
	private static final String CREATE_ITEM_ID_INDEX="CREATE INDEX item_ID_index ON "
					+DBConst.TABLE_ITEMS+"(ID)";

	//听写文章Lang索引
	private static final String CREATE_ITEM_LANG_INDEX="CREATE INDEX item_Lang_index ON "
					+DBConst.TABLE_ITEMS+"(Lang)";
	
	//听写文章ListenLevel索引
	private static final String CREATE_ITEM_LEVEL_INDEX="CREATE INDEX item_ListenLevel_index ON "
					+DBConst.TABLE_ITEMS+"(ListenLevel)";
	
	//创建中间表SQL语句
	private static final String CREATE_REL_TABLE="CREATE TABLE IF NOT EXISTS "
					+DBConst.TABLE_RELATION+"(_id INTEGER PRIMARY KEY,"
					+"pro_id INTEGER,"
					+"item_id INTEGER, "
					+"unique_key VARCHAR(100) UNIQUE)";
	
	//课程ID索引
	private static final String CREATE_PROID_REL_INDEX="CREATE INDEX rel_pro_id_index ON "
					+DBConst.TABLE_RELATION+"(pro_id)";
	
	//创建用户课程表语句
	private static final String CREATE_MYPRO_TABLE="CREATE TABLE IF NOT EXISTS "
					+DBConst.TABLE_MYPRO+"(_id INTEGER PRIMARY KEY,"
					+"pro_id INTEGER,"
					+"user_id INTEGER, "
					+"unique_key VARCHAR(100) UNIQUE)";
	
	//用户ID索引
	private static final String CREATE_PROID_MYPRO_INDEX="CREATE INDEX pro_user_id_index ON "
					+DBConst.TABLE_MYPRO+"(user_id)";
	
	//创建用户历史表语句
	private static final String CREATE_HIST_TABLE="CREATE TABLE IF NOT EXISTS "
					+DBConst.TABLE_HIST+"(ID INTEGER PRIMARY KEY,"
					+"ArticleID INTEGER,"
					+"UserID INTEGER, "
					+"UserName VARCHAR(100),"
					+"ArticleTitle TEXT,"
					+"ListenContent TEXT,"
					+"ErrorWords TEXT,"
					+"ErrorWordNum INTEGER,"
					+"ListenTime INTEGER,"
					+"Score INTEGER,"
					+"Bounty INTEGER,"
					+"NoteContent TEXT,"
					+"DateAdded "
					+"VARCHAR(100),Lang VARCHAR(4) )";
	
	//用户ID索引
	private static final String CREATE_HIST_INDEX="CREATE INDEX hist_UserID_index ON "
					+DBConst.TABLE_HIST+"(UserID)";
	
	//创建用户书架表语句
	private static final String CREATE_SHELVES_TABLE="CREATE TABLE IF NOT EXISTS "
					+DBConst.TABLE_SHELVES
					+"("+ProConst.ID+" INTEGER PRIMARY KEY,"
					+ShelfConst.IS_LOCK+" INTEGER,"
					+ProConst.NAME+" NVARCHAR(100),"
					+ProConst.LOGO+" VARCHAR(200),"
					+ProConst.LANG+" VARCHAR(4),"
					+ProConst.SUMMARY+" TEXT,"
					+ProConst.LEVEL+" INTEGER)";
	
	/**
	 * 删除索引语句
	 */
	private static final String DROP_PRO_ID_INDEX="DROP INDEX pro_"+ProConst.ID+"_index";
	/**
	 * None of these DROP INDEX statements has IF EXISTS, so SQLite raises an error if a named
	 * index is missing when onUpgrade runs.
	 */
	private static final String DROP_ITEM_ID_INDEX="DROP INDEX item_ID_index";
	private static final String DROP_ITEM_LANG_INDEX="DROP INDEX item_Lang_index";
	private static final String DROP_ITEM_LEVEL_INDEX="DROP INDEX item_ListenLevel_index";
	private static final String DROP_PROID_REL_INDEX="DROP INDEX rel_pro_id_index";
	private static final String DROP_HIST_INDEX="DROP INDEX hist_UserID_index";
	private static final String DROP_PROID_MYPRO_INDEX="DROP INDEX pro_user_id_index";
	
	/**
	 * 构造函数
	 * @param context
	 */
	public DBOpenHelper(Context context) {
		// A null cursor factory selects default cursors. The framework compares DATABASE_VERSION
		// with the version stored in the file to choose between onCreate, onUpgrade or neither.
		super(context, DBConst.DB_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * 创建数据库的方法
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// A new database file gets the same schema as an upgraded one because both paths share
		// createDB.
		createDB(db);
		LogUtil.d(TAG, "数据库创建完毕");
	}
	
	/**
	 * 升级数据库的方法
	 * 思路：将索引删除，先删除表再重新建表，再添加索引
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		//第一步：删除索引
		db.execSQL(DROP_ITEM_ID_INDEX);
		db.execSQL(DROP_ITEM_LANG_INDEX);
		db.execSQL(DROP_ITEM_LEVEL_INDEX);
		db.execSQL(DROP_PRO_ID_INDEX);
		db.execSQL(DROP_PROID_MYPRO_INDEX);
		db.execSQL(DROP_PROID_REL_INDEX);
		db.execSQL(DROP_HIST_INDEX);
		//第二步：删除表
		db.execSQL("DROP TABLE IF EXISTS "+DBConst.TABLE_PRO);
		// The tables are dropped with IF EXISTS, so a table missing from an older schema does not
		// stop the upgrade.
		db.execSQL("DROP TABLE IF EXISTS "+DBConst.TABLE_ITEMS);
		db.execSQL("DROP TABLE IF EXISTS "+DBConst.TABLE_MYPRO);
		db.execSQL("DROP TABLE IF EXISTS "+DBConst.TABLE_HIST);
		db.execSQL("DROP TABLE IF EXISTS "+DBConst.TABLE_RELATION);
		db.execSQL("DROP TABLE IF EXISTS "+DBConst.TABLE_SHELVES);
		//第三步：重新建立数据库
		createDB(db);
		// This is logged only after createDB returns, so a missing message means a drop or create
		// statement threw.
		LogUtil.d(TAG, "数据库删除并重新建立");
	}
	
	/**
	 * 统一创建数据库
	 * @param db
	 */
	private void createDB(SQLiteDatabase db){
		//创建数据库表
		db.execSQL(CREATE_PRO_TABLE);
		db.execSQL(CREATE_DIC_TABLE);
		// The relation and user course tables declare unique_key UNIQUE, so SQLite rejects a
		// second row with the same key unless the insert chooses another conflict rule.
		db.execSQL(CREATE_REL_TABLE);
		db.execSQL(CREATE_HIST_TABLE);
		db.execSQL(CREATE_MYPRO_TABLE);
		// The shelves table reuses the course column names from ProConst and adds the IS_LOCK
		// column.
		db.execSQL(CREATE_SHELVES_TABLE);
		//创建索引
		db.execSQL(CREATE_PRO_ID_INDEX);
		// Indexes are created after all tables because each CREATE INDEX needs its table to exist.
		// Without IF NOT EXISTS, an index that is already present makes the statement fail.
		db.execSQL(CREATE_ITEM_ID_INDEX);
		db.execSQL(CREATE_ITEM_LANG_INDEX);
		db.execSQL(CREATE_ITEM_LEVEL_INDEX);
		db.execSQL(CREATE_PROID_REL_INDEX);
		db.execSQL(CREATE_HIST_INDEX);
		db.execSQL(CREATE_PROID_MYPRO_INDEX);
	}
	
	public static DBOpenHelper getInstance(Context context){
		// Only the first caller's context is kept; later calls return the existing helper and
		// ignore their argument.
		if(helper==null){
			helper=new DBOpenHelper(context);
		}
		return helper;
	}
	
	/**
	 * 取得WritableDatabase
	 * @param context
	 * @return
	 */
	public static SQLiteDatabase getWriteDataBase(Context context){
		// The handle is opened on first use and then returned for every later call, so callers
		// share one SQLiteDatabase object.
		if(sqLite_Wirte_Database==null){
			// Both branches end with a helper in place; getInstance creates one when none exists
			// yet.
			if(helper!=null){
				sqLite_Wirte_Database=helper.getWritableDatabase();
			}else{
				helper=DBOpenHelper.getInstance(context);
				sqLite_Wirte_Database=helper.getWritableDatabase();
			}
		}
		return sqLite_Wirte_Database;
	}
	
	/**
	 * 取得ReadableDatabase
	 * @param context
	 * @return
	 */
	public static SQLiteDatabase getReadDataBase(Context context){
		// Like the writable handle, this one is opened only once. SQLiteOpenHelper returns the
		// writable database here unless the file can only be opened read-only.
		if(sqLite_Read_Database==null){
			if(helper!=null){
				sqLite_Read_Database=helper.getReadableDatabase();
			}else{
				helper=DBOpenHelper.getInstance(context);
				sqLite_Read_Database=helper.getReadableDatabase();
			}
		}
		return sqLite_Read_Database;
	}

}
