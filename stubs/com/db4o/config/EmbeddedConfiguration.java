/*
 * Stand-in for db4o's com.db4o.config.EmbeddedConfiguration. The callers pass it through without
 * setting anything, so it holds nothing.
 */
package com.db4o.config;

public interface EmbeddedConfiguration {
}
