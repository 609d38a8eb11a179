/*
 * Wraps an embedded db4o object file in the app's private data directory. One static
 * ObjectContainer is opened lazily by db() and reopened whenever it is found closed. The write and
 * delete methods commit and then close it, while the query methods leave it open.
 */
package com.ralnevan.mobagexpromotion.db;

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

    /**
     * Static, so every DBHelper instance works on the same container.
     */
    private static ObjectContainer oc = null;
    private Context mContext;
    private static DBHelper mDbHelper;
    private String path;

    public DBHelper(Context context, String path) {
        this.mContext = context;
        this.path = path;
    }

    public synchronized static DBHelper getInstance(Context context) {
        if (mDbHelper == null) {
            mDbHelper = new DBHelper(context,
                    context.getDir("data", Context.MODE_PRIVATE)
                            + File.separator + "db4o.xpromotion");
        }
        return mDbHelper;
    }

   private synchronized ObjectContainer db() {
       try {
    	   // If opening throws, the error is only logged and the old value is returned, which is
    	   // null before the first successful open.
    	   if (oc == null || oc.ext().isClosed()) {
    		   oc = Db4oEmbedded.openFile(Db4oEmbedded.newConfiguration(), path);
    	   }
       } catch (Exception e) {
    	   Log.e(LOG, e.toString());
       }
       return oc;
    }

	@SuppressWarnings("unchecked")
	public <T> ArrayList<T> queryAll(T t) {
		// Matches by class alone, so every stored object of t's class is returned.
		return new ArrayList<T>(db().query((Class<T>) t.getClass()));
	}

    public <T> ArrayList<T> queryConstrain(T t) {
		// Uses t as a template: fields left at their default value are not compared.
		return new ArrayList<T>(db().queryByExample(t));
    }

	public <T> int count(T t) {
		return queryAll(t).size();
	}

	public <T> ArrayList<T> queryAllSortBy(T t, boolean isDesc, String sortBy) {
		Query query = db().query();
		query.constrain(t);
		if (isDesc)
			query.descend(sortBy).orderDescending();
		else
			query.descend(sortBy).orderAscending();
		return new ArrayList<T>(query.execute());
	}

	@SuppressWarnings({ "serial", "unchecked", "rawtypes" })
	public <T> ArrayList<T> queryLimit(T t, int index, int count) {
		ArrayList<T> all = new ArrayList<T>(db().query(
				new Predicate(t.getClass()) {
					@Override
					public boolean match(Object arg0) {
						return true;
					}
				}));
		// Pages are zero-based. With 25 objects and count 10, index 2 gives end 25 and returns
		// objects 20 to 24, while index 3 fails 25 > 30 and returns an empty list.
		if (all.size() > count * index) {
			int end = all.size() - (index+1) * count >= 0 ? (index+1) * count
					: all.size();
			return new ArrayList<T>(all.subList(index * count, end));
		} else {
			return new ArrayList<T>();
		}
	}

	public <T> boolean save(T t) {
		try {
		    // Each call commits on its own; on error the container is rolled back, and in both
		    // cases it is closed, so the next access reopens the file.
		    db().store(t);
            db().commit();
            return true;
		} catch (Exception e) {
            db().rollback();

			e.printStackTrace();
		} finally {
			close();
		}
		return false;
	}

	public <T> void saveAll(List<T> ts) {
		// Every item commits and closes separately, and failed saves are not reported to the
		// caller.
		for (T t : ts) {
			save(t);
		}
	}

	public <T> boolean del(T t) {
		try {
		    db().delete(t);
		    db().commit();
            return true;
		} catch (Exception e) {
		    db().rollback();
			e.printStackTrace();
		} finally {
			close();
		}
		return false;
	}

	public <T> boolean delAll(T t) {
		try {
			ArrayList<T> all = queryAll(t);
			for (T t2 : all) {
			    db().delete(t2);
			}
			// All deletes of the class share one commit, so on an exception none of them are kept.
			db().commit();
			return true;
		} catch (Exception e) {
			db().rollback();
			e.printStackTrace();
		} finally {
			close();
		}
		return false;
	}

	public void close() {
	    // Goes through db(), so closing a container that is already closed first reopens the file.
	    db().close();
	}
}
