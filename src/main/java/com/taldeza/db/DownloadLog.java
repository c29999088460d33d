/*
 * Keeps download tasks in downloadlog.db, one row per temp file name. insert starts or replaces a
 * task. getInfoByPath reads back the original link, end position and stat as a DownloadInfo. The
 * updateInfos overloads record progress and stat by name. delete removes a row only when both link
 * and name match.
 */
package com.taldeza.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.taldeza.lib.DownloadInfo;

/**
 * One row per download task, keyed by its temp file name. Stats: 0 pause asked, 10 running,
 * 2 paused, 1 stopped.
 */
public class DownloadLog extends SQLiteOpenHelper {

	public DownloadLog(Context context) {
		super(context, "downloadlog.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// name is the primary key, which the replace in insert relies on to keep one row per task.
		db.execSQL("CREATE TABLE downloadlog (name TEXT PRIMARY KEY, link TEXT, orglink TEXT,"
				+ " startpos INTEGER, endpos INTEGER, completed INTEGER, stat INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void insert(String name, String link, String orgLink, int stat) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("link", link);
		values.put("orglink", orgLink);
		values.put("stat", stat);
		// A row with the same name is replaced, so a reinstall resets link and stat and drops the
		// old end position and completed count.
		getWritableDatabase().insertWithOnConflict("downloadlog", null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Returns null when no row has this name.
	 */
	public DownloadInfo getInfoByPath(String name) {
		Cursor c = getReadableDatabase().rawQuery(
				"SELECT orglink, endpos, stat FROM downloadlog WHERE name = ?",
				new String[] { name });
		try {
			return c.moveToFirst() ? new DownloadInfo(c.getString(0), c.getLong(1), c.getInt(2))
					: null;
		} finally {
			c.close();
		}
	}

	/**
	 * threadId, link and type are not stored; only the end position, completed size and stat of
	 * the named row change.
	 */
	public void updateInfos(int threadId, long endPos, long completeSize, String link,
			String name, int stat, int type) {
		ContentValues values = new ContentValues();
		values.put("endpos", endPos);
		values.put("completed", completeSize);
		values.put("stat", stat);
		update(values, name);
	}

	/**
	 * Only the completed size changes; the stat stays as it was.
	 */
	public void updateInfos(int threadId, long completeSize, String link, String name, int type) {
		ContentValues values = new ContentValues();
		values.put("completed", completeSize);
		update(values, name);
	}

	private void update(ContentValues values, String name) {
		// Rows are matched by name only; if no row has that name, nothing changes.
		getWritableDatabase().update("downloadlog", values, "name = ?", new String[] { name });
	}

	public void delete(String link, String name) {
		// Both values must match: a row with this name but another link is kept.
		getWritableDatabase().delete("downloadlog", "link = ? AND name = ?",
				new String[] { link, name });
	}
}
