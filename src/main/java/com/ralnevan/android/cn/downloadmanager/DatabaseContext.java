package com.ralnevan.android.cn.downloadmanager;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * Context given to AppDatabaseManager so that the download database lives with the downloaded
 * files (FileUtils' storage, directory DB_DIR) instead of the app's private database directory.
 */
public class DatabaseContext extends ContextWrapper {

	public static final String DB_DIR = ".ralnevan_app_db/";

	public DatabaseContext(Context base) {
		super(base);
	}

	@Override
	public File getDatabasePath(String name) {
		File dir = new File(FileUtils.getInstance(getBaseContext()).getPath(DB_DIR));
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return new File(dir, name);
	}

	/**
	 * Older SQLiteOpenHelpers open the database through these rather than getDatabasePath.
	 */
	@Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
		return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), factory);
	}

	@Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory,
			DatabaseErrorHandler errorHandler) {
		return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name).getPath(), factory, errorHandler);
	}
}
