/*
 * Checked exception that logs an error through MLog.e in its constructor; DisplayImage throws it
 * when no bitmap is yet available.
 */
package com.ralnevan.mobagexpromotion.exception;

import com.ralnevan.mobagexpromotion.utils.MLog;

/**
 * 图片加载失败异常
 */
public class MXPImageLoadFailedException extends Exception{

	private static final long serialVersionUID = 1L;
	
	/**
	 * 创建一个图片加载失败异常
	 */
	public MXPImageLoadFailedException(){
		MLog.e("ImageLoadFailedException", "Failed to load Ralnevan X-Promotion Image!");
	}

}
