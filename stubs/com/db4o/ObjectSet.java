/*
 * Stand-in for db4o's com.db4o.ObjectSet: a query result, used by the callers as a List.
 */
package com.db4o;

import java.util.List;

public interface ObjectSet<T> extends List<T> {
}
