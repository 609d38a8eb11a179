/*
 * Groups int codes for lifecycle steps, trigger kinds, show kinds, open targets, creative layouts
 * and alignment, plus the shared log tag. The groups reuse the same small numbers, so an int means
 * something only together with the field it is read from: 2 is RESUME, TRIGGER_RESUME,
 * SHOW_DEFAULT, TYPE_POPUP and ALIGN_CENTER_IN_PARENTS alike.
 */
package com.ralnevan.mobagexpromotion.utils;

/**
 * Ralnevan X Promotion 常量
 */
public class MXPConstants {
	/**
	 * Ralnevan X Promotion TAG
	 */
	public static final String TAG = "RalnevanXPromotion";

	// -----------
	// 生命周期
	// -----------
	public static final int CREATE = 1;
	/**
	 * Lifecycle codes start at 1, unlike the other groups, which start at 0.
	 */
	public static final int RESUME = 2;
	public static final int PAUSE = 3;
	public static final int STOP = 4;
	// -----------

	/**
	 * 触发类型 sdk退出(支持)
	 */
	public static final int TRIGGER_EXIT = 0;

	/**
	 * 触发类型 sdk启动支持
	 */
	public static final int TRIGGER_START = 1;
	/**
	 * 触发类型 sdk返回(支持)
	 */
	public static final int TRIGGER_RESUME = 2;

	/**
	 * 触发类型 native触发
	 */
	public static final int TRIGGER_MANUAL = 3;



	/**
	 * 展示类型 刚启动
	 */
	public static final int SHOW_DEFAULT = 2;
	/**
	 * 展示类型 从后台到前台
	 */
	public static final int SHOW_RESUME = 0;

	/**
	 * 展示类型 从前台到后台
	 */
	public static final int SHOW_WINDOW = 1;

	// -----------
	// promotion数据加载类别
	// -----------
	public static final int NOT_READY = 0;

	// ---------------------
	// promotion打开type 0:网页 1:NativeStore
	// ---------------------
	public static final int OPEN_TYPE_WEBVIEW = 0;

	public static final int OPEN_TYPE_OUT = 1;

	// ---------------------
	// TYPE 0:全屏， 1:小窗，2:浮标,3:Icon列表
	// ---------------------
	public static final int TYPE_FULL_SCREEN = 0;
	public static final int TYPE_DIALOG = 1;
	public static final int TYPE_POPUP = 2;
	public static final int TYPE_ICON_LIST = 3;

	// ---------------------
	// 控件对齐方式
	// ---------------------
	public static final int ALIGN_TOP_CENTER = 0;
	/**
	 * Alignment codes run 0 to 4 with no gaps.
	 */
	public static final int ALIGN_BOTTOM_CENTER = 1;
	public static final int ALIGN_CENTER_IN_PARENTS = 2;
	public static final int ALIGN_LEFT_CENTER = 3;
	public static final int ALIGN_RIGHT_CENTER = 4;

}
