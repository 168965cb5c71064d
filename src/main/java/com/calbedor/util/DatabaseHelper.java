/*
 * Creates and opens the app's SQLite database through SQLiteOpenHelper: on first open it runs two
 * CREATE TABLE statements, one for channels and one for collected documents. The two shorter
 * constructors fix the version at 1 and use either the default file name or one the caller gives.
 */
package com.calbedor.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper{
	
	/**
	 * Default file name for the one-argument constructor; the two-argument constructor opens a
	 * separate file holding the same two tables.
	 */
	private final static String DB_NAME = "TRS_READER_DB";
	
	/**
	 *新建栏目表
	 */
	private final String createChannelsTable = "CREATE TABLE IF NOT EXISTS "+CHANNELS_TABLE_NAME+" " +
			"(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
			"channel_id INTEGER," +
			"name varchar," +
			"type varchar," +
			"lmt_time varchar," +
			"icon_url varchar," +
			"url varchar," +
			"position INTEGER," +
			"ky varchar," +
			"st varchar" +
			" )"; 
	
	/**
	 * 栏目表名
	 */
	public final static String CHANNELS_TABLE_NAME = "channels_tb";
	
	/**
	 *新建收藏表
	 */
	private final String createCollectionsTable = "CREATE TABLE IF NOT EXISTS "
			+ COLLECTIONS_TABLE_NAME
			+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "document_id varchar," + "name varchar," + "abstrcat varchar,"
			+ "author varchar," + "time varchar," + "icon varchar,"
			+ "url varchar," + "channel_id varchar" +
			 ")";

	/**
	 * 收藏表名
	 */
	public final static String COLLECTIONS_TABLE_NAME = "collections_tb";
	
	public DatabaseHelper(Context _context, String _name, SQLiteDatabase.CursorFactory _factory, int _version)
	{
		super(_context,_name,_factory,_version);
	}
	
	public DatabaseHelper(Context _context)
	{
		this(_context,DB_NAME , null, 1);
	}
	public DatabaseHelper(Context _context,String _dbname)
	{
		this(_context,_dbname , null, 1);
	}
	@Override
	public void onCreate(SQLiteDatabase _db)
	{
		_db.execSQL(createChannelsTable);
		_db.execSQL(createCollectionsTable);
	}
	/**
	 * Left empty, so a version above 1 passed through the four-argument constructor only makes
	 * SQLiteOpenHelper record the new version, leaving both tables unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion)
	{
		
	}

}
