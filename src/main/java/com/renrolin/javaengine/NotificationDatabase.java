/*
 * Stores scheduled notification records in a local SQLite table, one row per badge number. The
 * constructor opens a writable database immediately, creating or rebuilding the table through the
 * helper. updateNotify writes a row, the delete methods remove one or all rows, and
 * queryAllNotifications returns a cursor over every row. Failures are printed and swallowed, so
 * callers get no signal beyond a null cursor.
 */
package com.renrolin.javaengine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class NotificationDatabase {
	
	private static final String TAG = "NotificationDatabase";

	/**
	 * Raising this number makes the helper call onUpgrade, which discards all stored rows.
	 */
	private static final int DATABASE_VERSION = 4;
	private static final String DATABASE_NAME = "notification_db.db";
	private static final String NOTIFY_HISTORY_TABLE_NAME = "notify";

	/**
	 * The badge number is the row's INTEGER PRIMARY KEY, named _id as Android's CursorAdapter
	 * requires.
	 */
	public static final String HISTORY_BADGE_NUMBER_COL = "_id";
	public static final String HISTORY_DELAY_COL = "delay";
	public static final String HISTORY_MESSAGE_COL = "message";
	public static final String HISTORY_CAPTION_COL = "caption";
	public static final String HISTORY_ICON_ID_COL = "icon_id";
	public static final String HISTORY_APP_CLASS_COL = "app_class";

	/**
	 * The order matches the column indices 0 to 5 noted in createTable, so cursor readers can use
	 * fixed indices.
	 */
	private static final String[] HISTORY_COLUMNS = { HISTORY_BADGE_NUMBER_COL, HISTORY_DELAY_COL, HISTORY_MESSAGE_COL,
			HISTORY_CAPTION_COL, HISTORY_ICON_ID_COL, HISTORY_APP_CLASS_COL, };
	
	private DatabaseHelper mDatabaseHelper;
	private SQLiteDatabase mDb;

	private class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createTable(db);	
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version mismatch drops and recreates the table instead of migrating it, losing
			// existing rows.
			if (oldVersion != DATABASE_VERSION) {
				Log.w(TAG, "Database upgrade from old: " + oldVersion + " to: " + newVersion);
				db.execSQL("DROP TABLE IF EXISTS " + NOTIFY_HISTORY_TABLE_NAME);
				createTable(db);
			}
		}

		private void createTable(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + NOTIFY_HISTORY_TABLE_NAME
				+ "(" + HISTORY_BADGE_NUMBER_COL + " INTEGER PRIMARY KEY" // 0, key
				+ ", " + HISTORY_DELAY_COL + " INTEGER" // 1
				+ ", " + HISTORY_MESSAGE_COL + " TEXT" // 2
				+ ", " + HISTORY_CAPTION_COL + " TEXT" // 3
				+ ", " + HISTORY_ICON_ID_COL + " INTEGER" // 4
				+ ", " + HISTORY_APP_CLASS_COL + " TEXT" // 5
				+ ")");
		}
	}
	
	public NotificationDatabase(Context context) {
		mDatabaseHelper = new DatabaseHelper(context);
		// Opening here runs onCreate or onUpgrade on first use, so construction does disk I/O.
		mDb = mDatabaseHelper.getWritableDatabase();
	}
	
	public void close() {		
		try {
			// Closing the helper also closes mDb; later calls on this instance then fail inside
			// their try blocks and are only printed.
			mDatabaseHelper.close();
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void insertNotify(final int id, final long delay, final String message, final String caption,
			final int iconId, final Class<?> appClass) {
		try {
			final ContentValues values = new ContentValues();
			values.put(HISTORY_BADGE_NUMBER_COL, id);
			values.put(HISTORY_DELAY_COL, delay);
			values.put(HISTORY_MESSAGE_COL, message);
			values.put(HISTORY_CAPTION_COL, caption);
			values.put(HISTORY_ICON_ID_COL, iconId);
			// Stores the class name. A null appClass throws here and is caught, so nothing is
			// written.
			values.put(HISTORY_APP_CLASS_COL, appClass.getName());
			// replace is insert-or-replace on the primary key: calling updateNotify(5, …) twice
			// leaves one row with id 5 holding the second call's values.
			mDb.replace(NOTIFY_HISTORY_TABLE_NAME, null, values);
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public synchronized void deleteItemById(final int id) {
		try {
			mDb.delete(NOTIFY_HISTORY_TABLE_NAME, HISTORY_BADGE_NUMBER_COL + "=?",
					new String[] { String.valueOf(id) });
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public synchronized void deleteAll() {
		try {
			mDb.delete(NOTIFY_HISTORY_TABLE_NAME , null, null);
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Synchronized with the delete methods on this instance so writes do not interleave;
	 * queryAllNotifications is not synchronized.
	 */
	public synchronized void updateNotify(final int id, final long delay, final String message, final String caption,
			final int iconId, final Class<?> appClass) {
		insertNotify(id, delay, message, caption, iconId, appClass);
	}
	
	/**
	 * The caller owns the returned cursor and must close it; null means the query threw.
	 */
	public Cursor queryAllNotifications() {
		Cursor cursor = null;
		try {
			cursor = mDb.query(NOTIFY_HISTORY_TABLE_NAME, // table
					HISTORY_COLUMNS, // column names
					null, // WHERE
					null, // args to WHERE
					null, // group by
					null, // having
					null); // order by
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return cursor;
	}
}
