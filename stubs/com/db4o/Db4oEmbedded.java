/*
 * Stand-in for db4o's com.db4o.Db4oEmbedded (the db4o object database is served by no registry).
 * Opens the small file-backed object store of com.db4o.internal.FileObjectContainer.
 */
package com.db4o;

import com.db4o.config.EmbeddedConfiguration;
import com.db4o.internal.FileObjectContainer;

public class Db4oEmbedded {

	public static EmbeddedConfiguration newConfiguration() {
		return new EmbeddedConfiguration() {
		};
	}

	/**
	 * Opens the store kept in the file at path, creating the file when it does not exist.
	 */
	public static ObjectContainer openFile(EmbeddedConfiguration config, String path) {
		return new FileObjectContainer(path);
	}
}
