/*
 * Opens the browse_history_db SQLite database at version 1 and creates the article_list table when
 * the database file is first made.
 */
package com.calbedor.cssn.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/***
 * CSSN浏览历史数据库 , 使用SQLiteOpenHelper辅助类
 * article_list表：对应cssn浏览过的文章集合
 */
public class BrowseHistoryDBHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "browse_history_db";
	private static final int VERSION = 1;
	
	public BrowseHistoryDBHelper(Context context){
		
		super(context, DB_NAME, null, VERSION);
	}

	public BrowseHistoryDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		// 创建文章浏览记录对应数据表
		// doc_id 文章ID , doc_title 文章标题 , save_date 保存时间
		String CREATE_ARTICLE_TABLE = "create table article_list(doc_id varchar(50),doc_title varchar(100),save_date date)";
		// The table has no primary key or unique column, so duplicate doc_id rows are allowed.
		db.execSQL(CREATE_ARTICLE_TABLE);
	}

	/**
	 * Empty, so raising VERSION would keep the old table as it is.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
}
