package com.ralnevan.android.cn.downloadmanager;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Where the download manager keeps its files: on external storage while it is mounted, otherwise
 * in the app's files directory. The storage state is read on each call, as it can change.
 */
public class FileUtils {

	private Context mContext;

	private FileUtils(Context context) {
		mContext = context;
	}

	public static FileUtils getInstance(Context context) {
		return new FileUtils(context);
	}

	/**
	 * Returns the absolute path of dirName under the storage root, e.g. ".ralnevan_app_cn/" gives
	 * "/sdcard/.ralnevan_app_cn/". The caller creates the directory.
	 */
	public String getPath(String dirName) {
		File root;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			root = Environment.getExternalStorageDirectory();
		} else {
			root = mContext.getFilesDir();
		}
		return root.getAbsolutePath() + File.separator + dirName;
	}
}
