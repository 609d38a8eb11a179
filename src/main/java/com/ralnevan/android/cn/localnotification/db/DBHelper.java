/*
 * Wraps a db4o embedded ObjectContainer held in a static field, which every instance shares. The
 * container is opened lazily at the instance's path on first use and reopened whenever it is found
 * closed. The first instance to open it decides which file is used until it is closed. Queries
 * copy their results into new ArrayLists. Writes commit after each store or delete and roll back
 * on an exception.
 */
package com.ralnevan.android.cn.localnotification.db;

import android.content.Context;
import android.util.Log;

import com.db4o.Db4oEmbedded;
import com.db4o.ObjectContainer;
import com.db4o.query.Predicate;
import com.db4o.query.Query;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DBHelper {

	private static final String LOG = "DBHelper";

	private static DBHelper mDbHelper;

	private static ObjectContainer oc = null;

	private Context mContext;

	private String path;

	public DBHelper(Context context, String path) {
		this.mContext = context;
		this.path = path;
	}

	public static DBHelper getInstance(Context context, String path) {
		if (mDbHelper == null) {
			return new DBHelper(context, path);
		}
		return mDbHelper;
	}

	/**
	 * 放在 /data/data/package name 下面
	 */
	public static DBHelper getInstance(Context context) {
		if (mDbHelper == null) {

			return new DBHelper(context, context.getDir("data",
					Context.MODE_PRIVATE)
					+ File.separator + "db4o.localnotification");
		}

		return mDbHelper;
	}

	/**
	 * If opening fails, the exception is logged and whatever oc held is returned, which is null if
	 * nothing was opened before.
	 */
	private ObjectContainer db() {

		try {
			if (oc == null || oc.ext().isClosed()) {
				oc = Db4oEmbedded
						.openFile(Db4oEmbedded.newConfiguration(), path);
			}
		} catch (Exception e) {
			Log.e(LOG, e.toString());
		}

		return oc;
	}

	/**
	 * Only the class of the sample object is used; its field values do not filter the results.
	 */
	public <T> ArrayList<T> queryAll(T t) {
		return new ArrayList<T>((List) db().query(t.getClass()));
	}

	/**
	 * Query by example, so fields of t that hold non-default values must match.
	 */
	public <T> ArrayList<T> queryConstrain(T t) {
		return new ArrayList<T>(db().queryByExample(t));
	}

	/**
	 * Loads every stored object of that class just to count them.
	 */
	public <T> int count(T t) {
		return queryAll(t).size();
	}

	public <T> ArrayList<T> queryAllSortBy(T t, boolean desc, String fieldName) {
		Query q = db().query();
		q.constrain(t);
		if (desc) {
			q.descend(fieldName).orderDescending();
		} else {
			q.descend(fieldName).orderAscending();
		}

		return new ArrayList<T>(q.execute());
	}

	/**
	 * Returns page number skip of size take. For example, with 25 objects and take 10: skip 1
	 * gives items 10 to 19, skip 2 gives items 20 to 24, and skip 3 gives an empty list because 25
	 * is not more than 30.
	 */
	public <T> ArrayList<T> queryLimit(T t, int skip, int take) {

		ArrayList<T> tempList = new ArrayList<T>(db().query(
				new Predicate(t.getClass()) {
					@Override
					public boolean match(Object et) {
						return true;
					}
				}));
		ArrayList<T> newList = new ArrayList<T>();
		if (tempList.size() > take * skip) {
			newList = new ArrayList<T>(tempList.subList(skip * take,
					tempList.size() - (skip + 1) * take >= 0 ? (skip + 1)
							* take : tempList.size()));
		}

		return newList;
	}

	/**
	 * Returns true only when both the store and the commit succeed; on an exception the
	 * transaction is rolled back and false is returned.
	 */
	public <T> boolean save(T t) {
		boolean b = false;
		try {
			db().store(t);
			db().commit();
			b = true;
		} catch (Exception e) {
			db().rollback();
			e.printStackTrace();
		}
		return b;
	}

	/**
	 * Each object is saved and committed on its own, so one failure does not stop the rest, and
	 * the results are dropped.
	 */
	public <T> void saveAll(List<T> list) {
		for (T t : list) {
			save(t);
		}
	}

	public <T> boolean del(T t) {
		boolean b = false;
		try {
			db().delete(t);
			db().commit();
			b = true;
		} catch (Exception e) {
			db().rollback();
			e.printStackTrace();
		}
		return b;
	}

	/**
	 * Commits after every delete, so a failure rolls back only the current deletion, while earlier
	 * ones stay deleted and false is returned.
	 */
	public <T> boolean delAll(T t) {
		try {
			for (T tt : queryAll(t)) {
				db().delete(tt);
				db().commit();
			}
			return true;
		} catch (Exception e) {
			db().rollback();
			e.printStackTrace();
		}
		return false;
	}

	public void close() {
		// Going through db() means a closed or never-opened container is opened first and then
		// closed.
		db().close();
	}
}
