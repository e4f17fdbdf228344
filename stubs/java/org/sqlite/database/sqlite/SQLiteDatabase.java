/*
 * Stand-in for sqlite.org's Android bindings (org.sqlite.database.sqlite), which no registry
 * serves: the members the app calls, handing on to android.database.sqlite.
 */
package org.sqlite.database.sqlite;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Hands each call to android.database.sqlite, so SQL runs on the platform's own SQLite build
 * rather than the library the sqlite.org bindings bundle.
 */
public class SQLiteDatabase {
	final android.database.sqlite.SQLiteDatabase db;

	SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
		this.db = db;
	}

	public static SQLiteDatabase openOrCreateDatabase(String path, android.database.sqlite.SQLiteDatabase.CursorFactory factory) {
		return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(path, factory));
	}

	public void execSQL(String sql) {
		db.execSQL(sql);
	}

	public void execSQL(String sql, Object[] args) {
		db.execSQL(sql, args);
	}

	public Cursor rawQuery(String sql, String[] args) {
		return db.rawQuery(sql, args);
	}

	public Cursor query(String table, String[] columns, String selection, String[] args, String groupBy, String having, String orderBy) {
		return db.query(table, columns, selection, args, groupBy, having, orderBy);
	}

	public long insert(String table, String nullColumnHack, ContentValues values) {
		return db.insert(table, nullColumnHack, values);
	}

	public int update(String table, ContentValues values, String where, String[] args) {
		return db.update(table, values, where, args);
	}

	public int delete(String table, String where, String[] args) {
		return db.delete(table, where, args);
	}

	public void beginTransaction() {
		db.beginTransaction();
	}

	public void endTransaction() {
		db.endTransaction();
	}

	public String getPath() {
		return db.getPath();
	}

	public void close() {
		db.close();
	}
}
