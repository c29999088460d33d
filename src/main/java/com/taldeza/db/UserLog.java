/*
 * SQLite helper over userlog.db. insertNewLog adds one row per call, and checkIfLogExists counts
 * the rows with a given uri.
 */
package com.taldeza.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** What was downloaded (or failed to), one row a file. */
public class UserLog extends SQLiteOpenHelper {

	public UserLog(Context context) {
		super(context, "userlog.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE userlog (title TEXT, artist TEXT, album TEXT, type TEXT,"
				+ " uri TEXT, count INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public boolean checkIfLogExists(String uri) {
		// True when at least one row has this uri, whatever its count column holds.
		return DatabaseUtils.queryNumEntries(getReadableDatabase(), "userlog", "uri = ?",
				new String[] { uri }) > 0;
	}

	public void insertNewLog(String title, String artist, String album, String type,
			String uri, int count) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("artist", artist);
		values.put("album", album);
		values.put("type", type);
		values.put("uri", uri);
		values.put("count", count);
		// Plain insert with no key, so logging the same uri twice gives two rows; checkIfLogExists
		// can tell beforehand.
		getWritableDatabase().insert("userlog", null, values);
	}
}
