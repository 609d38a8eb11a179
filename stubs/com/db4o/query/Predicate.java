/*
 * Stand-in for db4o's com.db4o.query.Predicate (native query): the objects of the extent class for
 * which match answers true.
 */
package com.db4o.query;

import java.io.Serializable;

public abstract class Predicate<ExtentType> implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Class<? extends ExtentType> extentType;

	public Predicate(Class<? extends ExtentType> extentType) {
		this.extentType = extentType;
	}

	public Class<? extends ExtentType> extentType() {
		return extentType;
	}

	public abstract boolean match(ExtentType candidate);
}
