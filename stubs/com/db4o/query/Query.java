/*
 * Stand-in for db4o's com.db4o.query.Query (SODA): the members that the project's DBHelper classes
 * call.
 */
package com.db4o.query;

import com.db4o.ObjectSet;

public interface Query {

	/**
	 * On the root: a Class keeps objects of that class, any other object is used as an example
	 * (see ObjectContainer.queryByExample). On a node from descend: the field must equal the value.
	 */
	Constraint constrain(Object constraint);

	/**
	 * The node of the named field of the stored objects.
	 */
	Query descend(String fieldName);

	/**
	 * Sorts the result by the field of this node.
	 */
	Query orderAscending();

	Query orderDescending();

	/**
	 * Runs the whole query, from whichever node it is called.
	 */
	<T> ObjectSet<T> execute();
}
