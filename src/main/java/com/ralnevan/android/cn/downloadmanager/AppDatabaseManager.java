/*
 * Keeps one SQLite table of download records, one row per app download, and maps each row to an
 * AppInfoBean. A single shared helper is handed out by getInstance. The three select methods read
 * rows with the same sixteen-column projection, ordered by id, and insert, update and deleteById
 * write them. Every data method is synchronized on that shared helper and closes the database
 * before returning, so each call opens it afresh. The url column is unique, which lets callers
 * look a download up by its url.
 */
package com.ralnevan.android.cn.downloadmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class AppDatabaseManager extends SQLiteOpenHelper {
	/**
	 * The single helper returned by getInstance, created on the first call and then reused
	 * whatever context later calls pass.
	 */
	private static AppDatabaseManager adm;
	public static String DATABASE_NAME = "appdownload.db";
	public static int DATABASE_VERSION = 1;
	public static final String TABLE_NAME = "APP_INFO_TBL";
	/**
	 * Column names shared by the table definition, the query projections and the ContentValues
	 * that insert and update write.
	 */
	public final static String ID = "id";
	public final static String APP_ID = "app_id";
	public final static String APP_NAME = "app_name";
	public final static String ICON_URL = "icon_url";
	public final static String URL = "url";
	public final static String LOCATION = "location";
	public final static String FILE_NAME = "file_name";
	public final static String FILE_PATH = "file_path";
	public final static String PERCENTAGE = "percentage";
	public final static String COMPLETE_SIZE = "complete_size";
	public final static String LENGTH = "length";
	public final static String DESCRIPTION = "description";
	public final static String STATUS = "status";
	public final static String PACKAGE_NAME = "package_name";
	public final static String VERSION_CODE = "version_code";
	public final static String VERSION_NAME = "version_name";


	private AppDatabaseManager(Context context) {  
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public static AppDatabaseManager getInstance(Context context) {
		if (adm == null) {
			// The caller's context is wrapped in a DatabaseContext before it reaches the helper,
			// and only on the first call; later contexts are ignored.
			adm = new AppDatabaseManager(new DatabaseContext(context));
		}
		return adm;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLite assigns id. Because url is UNIQUE, a second row with the same url is rejected.
		// Columns declared as number get numeric affinity, so sizes and status are stored as
		// numbers.
		String str_sql = "CREATE TABLE " + TABLE_NAME + "(" + 
			ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
			APP_ID + " text," + 
			APP_NAME + " text," + 
			ICON_URL + " text," +
			URL + " text UNIQUE," + 
			LOCATION + " text," + 
			FILE_NAME + " text," + 
			FILE_PATH + " text," +
			PERCENTAGE + " number," + 
			COMPLETE_SIZE + " number," + 
			LENGTH + " number," + 
			DESCRIPTION + " text," + 
			STATUS + " number," +
			PACKAGE_NAME + " text," +
			VERSION_CODE + " number," +
			VERSION_NAME + " text " + ");";

		db.execSQL(str_sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public  synchronized List<AppInfoBean> selectAll() {
		List<AppInfoBean> abList = new ArrayList<AppInfoBean>();

		// Each name's position here is the index the loop reads it from, id at 0 through
		// version_name at 15, so a new column must take the same position in the reads below.
		String[] columns = new String[] {
				ID, 
				APP_ID, 
				APP_NAME, 
				ICON_URL, 
				URL, 
				LOCATION, 
				FILE_NAME,
				FILE_PATH, 
				PERCENTAGE, 
				COMPLETE_SIZE, 
				LENGTH,
				DESCRIPTION, 
				STATUS,
				PACKAGE_NAME,
				VERSION_CODE,
				VERSION_NAME};
		String selection = null;
		String[] selectionArgs = null;
		String groupBy = null;
		String having = null;
		String orderBy = ID + " ASC";
		String limit = null;

		// With every filter argument null, this reads the whole table, lowest id first.
		Cursor c = this.getReadableDatabase().query(TABLE_NAME, columns, selection, selectionArgs, groupBy, having, orderBy,
				limit);

		// count bounds the loop. On an empty table it is 0, so the result of moveToFirst never
		// matters because the loop body never runs.
		int count = c.getCount();

		c.moveToFirst();

		for (int i = 0; i < count; i++) {
			int id = c.getInt(0);  
			long appid = c.getLong(1);
			String appname = c.getString(2);
			String iconurl = c.getString(3);
			String url = c.getString(4);
			String location = c.getString(5);
			String filename = c.getString(6);
			String filepath = c.getString(7);
			int percentage = c.getInt(8);
			long completesize = c.getLong(9);
			long length = c.getLong(10);
			String description = c.getString(11);
			int status = c.getInt(12);
			String packageName = c.getString(13);
			int versionCode = c.getInt(14);
			String versionName = c.getString(15);

			AppInfoBean ab = new AppInfoBean(id, appid, appname, iconurl, url, location, filename, filepath, percentage,
					completesize, length, description, status, packageName, versionCode, versionName);
			abList.add(ab);
			
			c.moveToNext();
		}

		c.close();
		// Closing here means the next call reopens the database; because the method is
		// synchronized, no other call on this helper can be mid-query when the close happens.
		this.getReadableDatabase().close();

		return abList;
	}
	
	public  synchronized List<AppInfoBean> selectByStatus(int status) {
		List<AppInfoBean> abList = new ArrayList<AppInfoBean>();

		String[] columns = new String[] {
				ID, 
				APP_ID, 
				APP_NAME, 
				ICON_URL, 
				URL, 
				LOCATION, 
				FILE_NAME, 
				FILE_PATH, 
				PERCENTAGE, 
				COMPLETE_SIZE,
				LENGTH, 
				DESCRIPTION, 
				STATUS,
				PACKAGE_NAME,
				VERSION_CODE,
				VERSION_NAME};
		// The status is bound as text, so 2 becomes "2"; the column's numeric affinity makes
		// SQLite compare it as the number 2.
		String selection = STATUS + "=?";
		String[] selectionArgs = new String[] {String.valueOf(status)};
		String groupBy = null;
		String having = null;
		String orderBy = ID + " ASC";
		String limit = null;

		Cursor c = this.getReadableDatabase().query(TABLE_NAME, columns, selection, selectionArgs, groupBy, having, orderBy,
				limit);

		int count = c.getCount();

		c.moveToFirst();

		for (int i = 0; i < count; i++) {
			int id = c.getInt(0);  
			long appid = c.getLong(1);
			String appname = c.getString(2);
			String iconurl = c.getString(3);
			String url = c.getString(4);
			String location = c.getString(5);
			String filename = c.getString(6);
			String filepath = c.getString(7);
			int percentage = c.getInt(8);
			long completesize = c.getLong(9);
			long length = c.getLong(10);
			String description = c.getString(11);
			int status_ = c.getInt(12);
			String packageName = c.getString(13);
			int versionCode = c.getInt(14);
			String versionName = c.getString(15);

			AppInfoBean ab = new AppInfoBean(id, appid, appname, iconurl, url, location, filename, filepath, percentage,
					completesize, length, description, status_, packageName, versionCode, versionName);
			abList.add(ab);
			
			c.moveToNext();
		}

		c.close();
		this.getReadableDatabase().close();

		return abList;
	}

	public  synchronized List<AppInfoBean> selectByUrl(String appurl) {
		List<AppInfoBean> abList = new ArrayList<AppInfoBean>();

		String[] columns = new String[] {
				ID, 
				APP_ID, 
				APP_NAME, 
				ICON_URL, 
				URL, 
				LOCATION, 
				FILE_NAME, 
				FILE_PATH, 
				PERCENTAGE, 
				COMPLETE_SIZE, 
				LENGTH, 
				DESCRIPTION, 
				STATUS,
				PACKAGE_NAME,
				VERSION_CODE,
				VERSION_NAME};
		String selection = URL + "=?";
		// Because url is UNIQUE, the list holds at most one row for a given url; String.valueOf
		// turns a null url into the text "null".
		String[] selectionArgs = new String[] {String.valueOf(appurl)};
		String groupBy = null;
		String having = null;
		String orderBy = ID + " ASC";
		String limit = null;

		Cursor c = this.getReadableDatabase().query(TABLE_NAME, columns, selection, selectionArgs, groupBy, having, orderBy,
				limit);

		int count = c.getCount();

		c.moveToFirst();

		for (int i = 0; i < count; i++) {
			int id = c.getInt(0);  
			long appid = c.getLong(1);
			String appname = c.getString(2);
			String iconurl = c.getString(3);
			String url = c.getString(4);
			String location = c.getString(5);
			String filename = c.getString(6);
			String filepath = c.getString(7);
			int percentage = c.getInt(8);
			long completesize = c.getLong(9);
			long length = c.getLong(10);
			String description = c.getString(11);
			int status = c.getInt(12);
			String packageName = c.getString(13);
			int versionCode = c.getInt(14);
			String versionName = c.getString(15);

			AppInfoBean ab = new AppInfoBean(id, appid, appname, iconurl, url, location, filename, filepath, percentage,
					completesize, length, description, status, packageName, versionCode, versionName);
			abList.add(ab);
			
			c.moveToNext();
		}

		c.close();
		this.getReadableDatabase().close();

		return abList;
	}

	/**
	 * Throws IllegalArgumentException on null. The id is not written, so SQLite assigns it.
	 * Returns the new row id. A url that is already stored throws SQLiteConstraintException, which
	 * CNCommunityWebViewClient catches to report the app as already queued.
	 */
	public synchronized long insert(AppInfoBean ab) {
		if (ab == null) {
			throw new IllegalArgumentException("AppInfoBean");
		}
		
		ContentValues values = new ContentValues();

		values.put(APP_ID, ab.getAppId());
		values.put(APP_NAME, ab.getAppName());
		values.put(ICON_URL, ab.getIconUrl());
		values.put(URL, ab.getUrl());
		values.put(LOCATION, ab.getLocation());
		values.put(FILE_NAME, ab.getFileName());
		values.put(FILE_PATH, ab.getFilePath());
		values.put(PERCENTAGE, ab.getPercentage());
		values.put(COMPLETE_SIZE, ab.getCompleteSize());
		values.put(LENGTH, ab.getLength());
		values.put(DESCRIPTION, ab.getDescription());
		values.put(STATUS, ab.getStatus());
		values.put(PACKAGE_NAME, ab.getPackageName());
		values.put(VERSION_CODE, ab.getVersionCode());
		values.put(VERSION_NAME, ab.getVersionName());

		// values always carries fifteen entries, so the empty null-column argument never takes
		// effect.
		long ret = this.getWritableDatabase().insertOrThrow(TABLE_NAME, "", values);
		this.getWritableDatabase().close();
		return ret;
	}
	
	/**
	 * Throws IllegalArgumentException on null. Otherwise it overwrites every column except id in
	 * the row whose id equals ab.getId(), and returns the number of rows changed: 0 when no row
	 * has that id, else 1, since id is the primary key.
	 */
	public synchronized long update(AppInfoBean ab) {
		if (ab == null) {
			throw new IllegalArgumentException("AppInfoBean");
		}
		
		ContentValues values = new ContentValues();

		values.put(APP_ID, ab.getAppId());
		values.put(APP_NAME, ab.getAppName());
		values.put(ICON_URL, ab.getIconUrl());
		values.put(URL, ab.getUrl());
		values.put(LOCATION, ab.getLocation());
		values.put(FILE_NAME, ab.getFileName());
		values.put(FILE_PATH, ab.getFilePath());
		values.put(PERCENTAGE, ab.getPercentage());
		values.put(COMPLETE_SIZE, ab.getCompleteSize());
		values.put(LENGTH, ab.getLength());
		values.put(DESCRIPTION, ab.getDescription());
		values.put(STATUS, ab.getStatus());
		values.put(PACKAGE_NAME, ab.getPackageName());
		values.put(VERSION_CODE, ab.getVersionCode());
		values.put(VERSION_NAME, ab.getVersionName());

		String whereClause = ID + "=?";
		String[] whereArgs = new String[] {String.valueOf(ab.getId())};

		long ret = this.getWritableDatabase().update(TABLE_NAME, values, whereClause, whereArgs);
		this.getWritableDatabase().close();
		return ret;
	}

	/**
	 * Removes the row with this id; an id with no matching row deletes nothing and raises no
	 * error.
	 */
	public synchronized void deleteById(int id) {
		String whereClause = ID + "=?";
		String[] whereArgs = new String[] { String.valueOf(id) };
		this.getWritableDatabase().delete(TABLE_NAME, whereClause, whereArgs);
		this.getWritableDatabase().close();
	}
}
