/*
 * SQLite helper over cachelog.db; get looks up one cached value by name and type.
 */
package com.taldeza.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** Cached values by name and type. */
public class CacheLog extends SQLiteOpenHelper {

	public CacheLog(Context context) {
		super(context, "cachelog.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE cachelog (name TEXT, type INTEGER, value TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Returns a one-element array with the first matching value, or "" when no row matches. If the
	 * same name and type appear more than once, only the row the cursor gives first is returned.
	 */
	public String[] get(String name, int type) {
		Cursor c = getReadableDatabase().rawQuery(
				"SELECT value FROM cachelog WHERE name = ? AND type = ?",
				new String[] { name, String.valueOf(type) });
		try {
			return new String[] { c.moveToFirst() ? c.getString(0) : "" };
		} finally {
			c.close();
			// Also closes the helper's database, so each get opens it again.
			close();
		}
	}
}
