/*
 * Holds a single method, onLoadData, whose body is empty, so calling it has no effect.
 */
package com.ralnevan.mobagexpromotion.net;

/**
 * Promotion配置加载类
 */
public class DataController {
	
	public void onLoadData() {
	}

}
