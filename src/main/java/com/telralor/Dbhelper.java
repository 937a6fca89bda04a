/*
 * SQLite cache of fetched JSON bodies: table fkct keyed by t and h, and table youxiapp keyed by
 * id, both created on first open of database version 1. Inserts always add a new row and never
 * replace one. Each select returns a cursor over the body column limited to one row, which the
 * caller must close.
 */
package com.telralor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Dbhelper extends SQLiteOpenHelper {
	private static final String dbname = "fkct";
	private static final String tbname = "fkct";
	private static final String appname = "youxiapp";
	public Dbhelper(Context context) {
		// Version 1 with no upgrade steps, so onCreate only runs when the database file is first
		// made.
		super(context, dbname, null,1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = "create table if not exists fkct (t integer,h integer,body text)";
		db.execSQL(sql);
		sql = "create table if not exists youxiapp (id integer,body text)";
		db.execSQL(sql);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	public void droptable(){
	}
	
	// insert and insertapp store nothing for a failed fetch (a null body), so the next opening fetches again.
	public void insert(int t,int h,String body) {
		if(body==null)return;
		SQLiteDatabase db = getReadableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("t", t);
		cv.put("h", h);
		cv.put("body", body);
		db.insert(tbname, null, cv);
	}
	
	public Cursor select(int t, int h) {
		SQLiteDatabase db = getReadableDatabase();
		String[] columns = { "body" };
		// Example: select(3, 5) filters with "t=3 and h=5"; the values are ints, so they go
		// straight into the clause.
		String selection = "t="+String.valueOf(t)+" and h="+String.valueOf(h);
		// The LIMIT clause rides on the orderBy text, so at most one row comes back; when one key
		// has several rows they all share t, so the order gives no rule for which one is returned.
		String orderBy = "t desc limit 0,1";
		Cursor c = db.query(tbname, columns, selection, null, null, null,
				orderBy);
		return c;
	}
	
	public void insertapp(int id,String body) {
		if(body==null)return;
		SQLiteDatabase db = getReadableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("id", id);
		cv.put("body", body);
		db.insert(appname, null, cv);
	}
	
	public Cursor selectapp(int id) {
		SQLiteDatabase db = getReadableDatabase();
		String[] columns = { "body" };
		String selection = "id="+String.valueOf(id);
		String orderBy = "id desc limit 0,1";
		Cursor c = db.query(appname, columns, selection, null, null, null,
				orderBy);
		return c;
	}

}
