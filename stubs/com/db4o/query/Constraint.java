/*
 * Stand-in for db4o's com.db4o.query.Constraint, returned by Query.constrain.
 */
package com.db4o.query;

public interface Constraint {
}
