/*
 * Stand-in for db4o's com.db4o.ObjectContainer: the members that the project's DBHelper classes
 * call. Implemented by com.db4o.internal.FileObjectContainer.
 */
package com.db4o;

import com.db4o.ext.ExtObjectContainer;
import com.db4o.query.Predicate;
import com.db4o.query.Query;

public interface ObjectContainer {

	ExtObjectContainer ext();

	/**
	 * All stored objects of the class or of its subclasses.
	 */
	<T> ObjectSet<T> query(Class<T> clazz);

	/**
	 * Stored objects of the template's class whose values equal every field of the template that
	 * is not null, zero or false.
	 */
	<T> ObjectSet<T> queryByExample(Object template);

	Query query();

	<T> ObjectSet<T> query(Predicate<T> predicate);

	/**
	 * Inserts an object that this session does not know yet, or updates the one it knows.
	 */
	void store(Object obj);

	void delete(Object obj);

	void commit();

	void rollback();

	/**
	 * Commits and closes. Returns false when the container was already closed.
	 */
	boolean close();
}
