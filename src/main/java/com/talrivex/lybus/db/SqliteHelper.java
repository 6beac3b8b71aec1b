/*
 * Wraps one app-private SQLite file, "lybus.db", behind a lazily created shared helper. Each
 * operation first calls getWriteDataBase to reopen the file, runs its statements and then closes
 * the handle. queryData is the exception: it hands the open database back beside its cursor, so
 * the caller closes both after reading. The static sqlite field holds the handle these methods
 * share. The two cleanTbale overloads empty a table, either by dropping it or by deleting one
 * line's rows, and then recreate the gj_ad, gj_xianlu and host tables if they are absent.
 */
package com.talrivex.lybus.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import java.util.List;

public class SqliteHelper {

	/**
	 * Process-wide instance from newInstance; it stays null if construction threw, so callers can
	 * receive null.
	 */
	private static SqliteHelper sqlitehelper = null;
	private Context context;
	/**
	 * Reassigned on each getWriteDataBase call; a non-null value is what lets getWriteDataBase
	 * open the file again.
	 */
	private static SQLiteDatabase sqlite = null;

	/**
	 * Opening here sets sqlite, which must be non-null before getWriteDataBase will open anything.
	 */
	private SqliteHelper(Context context) {
		this.context = context;
		sqlite = context.openOrCreateDatabase("lybus.db",
				Context.MODE_PRIVATE, null);
	}

	/**
	 * The context of the first successful call is kept and later ones are ignored; after a failed
	 * construction null is returned and the next call tries again.
	 */
	public static SqliteHelper newInstance(Context context) {
		if (sqlitehelper != null) {
			return sqlitehelper;
		} else {
			try {
				sqlitehelper = new SqliteHelper(context);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return sqlitehelper;
		}
	}

	/**
	 * Returns a fresh handle, also stored in sqlite, or null when sqlite was never set or opening
	 * threw.
	 */
	public SQLiteDatabase getWriteDataBase() {
		SQLiteDatabase db = null;
		try {
			if (sqlite != null) {
				sqlite = context.openOrCreateDatabase("lybus.db",
						Context.MODE_PRIVATE, null);
				db = sqlite;
			}
		} catch (Exception e) {
		}
		return db;
	}
	
	/**
	 * True only when the database was open, writable and execSQL did not throw; param is bound
	 * only when it has at least one element.
	 */
	public boolean executeData(String sql, Object[] param) {
		boolean ret = false;
		SQLiteDatabase db = this.getWriteDataBase();
		if (db != null) {
			try {
				if (db.isOpen() && !db.isReadOnly()) {
					if (param != null && param.length > 0) {
						db.execSQL(sql, param);
					} else {
						db.execSQL(sql);
					}
					ret = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (db != null) {
					db.close();
					// sqlite holds the same handle that getWriteDataBase returned as db.
					sqlite.close();

				}
			}
		}
		return ret;
	}
	
	/**
	 * 批量执行。
	 * 执行语句是唯一的，参数是动态的。
	 * @param sql
	 * @param params
	 */
	public boolean executeBatch(String sql, List<Object[]> params) {
		boolean ret = false;
		// A null statement counts as success with nothing run.
		if (sql == null) {
			ret = true;
		} else {
			SQLiteDatabase db = this.getWriteDataBase();
			if (db != null && db.isOpen() && !db.isReadOnly()) {
				try {
					// A null or empty list returns true without executing; for params [[1], []]
					// the statement runs once with 1 bound, then once unbound.
					if (params != null && params.size() > 0) {
						for (Object[] tp : params) {
							if (tp != null && tp.length > 0) {
								db.execSQL(sql, tp);
							} else {
								db.execSQL(sql);
							}
						}
					}
					ret = true;
				} catch (Exception e) {
					// The first failing element returns false, while earlier executions stay
					// applied because no transaction wraps the loop.
					return false;
				} finally {
					if (db != null) {
						db.close();
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * The cursor is null when the database is missing or closed, sql is null, or rawQuery throws,
	 * including when param is not a String[] at runtime.
	 */
	public Pair<Cursor , SQLiteDatabase> queryData(String sql, Object[] param) {
		SQLiteDatabase db = this.getWriteDataBase();
		Cursor cur = null;
		if (db != null && db.isOpen()) {
			if (sql != null) {
				try {
					if (param != null && param.length > 0) {
						cur = db.rawQuery(sql, (String[])param);
					} else {
						cur = db.rawQuery(sql, null);
					}
				} catch (Exception e) {
					return new Pair<Cursor , SQLiteDatabase>(cur,db); 
				}
			}
		}
		return new Pair<Cursor , SQLiteDatabase>(cur,db);
	}
	/**
	 * Drops the named table, then recreates any missing app tables, so the dropped one comes back
	 * empty; exceptions are ignored.
	 */
	public void cleanTbale(String clean){
		try {
			SQLiteDatabase db=this.getWriteDataBase();
			if(clean!=null){
				db.execSQL("drop table "+clean);
			}
			db.execSQL("CREATE TABLE IF NOT EXISTS gj_ad(id INTEGER PRIMARY KEY,imagePath varchar(255),name varchar(255),publisher varchar(255),url varchar(4000),xianlu_id int,showtime int)");
			db.execSQL("CREATE TABLE IF NOT EXISTS gj_xianlu(id INTEGER PRIMARY KEY,xlh varchar(5),zm ntext,bz varchar(400),time varcahr(30),sm varchar(200), bzf varchar(400),zmf ntext)");
			db.execSQL("CREATE TABLE IF NOT EXISTS host(id INTEGER PRIMARY KEY,time varchar(30),bs varchar(5),kh varchar(6),xlh varchar(5),stationName nvarchar(16),cph varchar(10))");
		} catch (Exception e) {
			
		}finally{
			sqlite.close();
		}
		
	}
	/**
	 * Deletes only rows whose xlh equals lineNmae, bound as a parameter, then ensures the three
	 * tables exist.
	 */
	public void cleanTbale(String clean,String lineNmae){
		try {
			SQLiteDatabase db=this.getWriteDataBase();
			if(clean!=null){
				db.execSQL("delete from "+clean+" where xlh= ?", new Object[] { lineNmae });
			}
			db.execSQL("CREATE TABLE IF NOT EXISTS gj_ad(id INTEGER PRIMARY KEY,imagePath varchar(255),name varchar(255),publisher varchar(255),url varchar(4000),xianlu_id int,showtime int)");
			db.execSQL("CREATE TABLE IF NOT EXISTS gj_xianlu(id INTEGER PRIMARY KEY,xlh varchar(5),zm ntext,bz varchar(400),time varcahr(30),sm varchar(200), bzf varchar(400),zmf ntext)");
			db.execSQL("CREATE TABLE IF NOT EXISTS host(id INTEGER PRIMARY KEY,time varchar(30),bs varchar(5),kh varchar(6),xlh varchar(5),stationName nvarchar(16),cph varchar(10))");
		} catch (Exception e) {
			
		}finally{
			sqlite.close();
		}
		
	}
}
