/*
 * Stores browse history in the article_list table and reads it back as maps with the keys docId,
 * docTitle and saveDate, the same keys add(map) reads. Every method builds its own
 * BrowseHistoryDBHelper, opens the database for one statement and closes it, so no connection is
 * shared between calls. deleteAll is built on getAll plus one deleteByDocId call per row, not on a
 * single statement.
 */
package com.calbedor.cssn.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

/***
 * 浏览历史记录对应数据对应的增删改查
 */
public class ArticleService {

	/***
	 * 新增数据
	 */
	public static void add(Context context, HashMap<String, Object> map) {

		// 保存SQL语句
		String sql = "insert into article_list(doc_id, doc_title, save_date) " + "values(?, ?, ?)";
		BrowseHistoryDBHelper dbHelper = new BrowseHistoryDBHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// String.valueOf turns a missing map key into the text "null", so that text is stored
		// rather than an SQL NULL.
		db.execSQL(sql, new Object[]{String.valueOf(map.get("docId")), String.valueOf(map.get("docTitle")),
				String.valueOf(map.get("saveDate"))});
		db.close();// 关闭数据库
	}
	
	/***
	 * 重载add方法 , 允许使用SQLite内置的ContentValues类
	 */
	public static void add(Context context, ContentValues values){
		
		BrowseHistoryDBHelper dbHelper = new BrowseHistoryDBHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Passing doc_id as the null-column hack lets an empty ContentValues still insert a row,
		// with doc_id left NULL.
		db.insert("article_list", "doc_id", values);
		db.close();// 关闭数据库
	}
	
	/***
	 * 获取全部浏览记录
	 */
	public static ArrayList<HashMap<String, Object>> getAll(Context context){
		
		BrowseHistoryDBHelper dbHelper = new BrowseHistoryDBHelper(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// No selection or order is given, so every row comes back in whatever order SQLite returns
		// them.
		Cursor cursor = db.query("article_list", null, null, null, null, null, null);
		
		// 创建返回的数据对象
		ArrayList<HashMap<String, Object>> articleList = new ArrayList<HashMap<String, Object>>();
		
		// 添加查询到的数据
		while(cursor.moveToNext()){
			
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("docId", cursor.getString(cursor.getColumnIndex("doc_id")));
			map.put("docTitle", cursor.getString(cursor.getColumnIndex("doc_title")));
			map.put("saveDate", cursor.getString(cursor.getColumnIndex("save_date")));
			articleList.add(map);
		}
		cursor.close();
		db.close();
		
		return articleList;
	}
	
	/***
	 * 根据docId获取数据
	 */
	public static HashMap<String, Object> searchByDocId(Context context, String docId){
		
		BrowseHistoryDBHelper dbHelper = new BrowseHistoryDBHelper(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// doc_id has no unique constraint, so several rows may match; only the first one read
		// below is returned, and an empty map means no match.
		Cursor cursor = db.query("article_list", null, "doc_id=?", new String[]{docId}, null, null, null);
		
		// 创建返回的数据对象
		HashMap<String, Object> map = new HashMap<String, Object>();
		
		// 添加查询到的第一条数据
		if(cursor.moveToNext()){
			
			map.put("docId", cursor.getString(cursor.getColumnIndex("doc_id")));
			map.put("docTitle", cursor.getString(cursor.getColumnIndex("doc_title")));
			map.put("saveDate", cursor.getString(cursor.getColumnIndex("save_date")));
		}
		cursor.close();
		db.close();
		
		return map;
	}
	
	/***
	 * 删除特定docId的记录
	 */
	public static int deleteByDocId(Context context, String id){
		
		// 删除数据库表对应记录
		BrowseHistoryDBHelper helper = new BrowseHistoryDBHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		// Every row with this doc_id is removed; res is the number of rows deleted, 0 when none
		// matched.
		int res = db.delete("article_list", "doc_id=?", new String[]{id});
		db.close();
		
		return res;
	}
	
	/***
	 * 清空数据
	 */
	public static void deleteAll(Context context){
		
		// 获取数据集合 , 逐一删除
		ArrayList<HashMap<String, Object>> list = getAll(context);
		// If two rows share a doc_id, the first call deletes both and the second returns 0; each
		// call opens and closes the database again.
		for(int i = 0; i < list.size(); i++)
			deleteByDocId(context, (String)list.get(i).get("docId"));
	}
}
