/*
 * Holds one shared activity reference in a singleton that is created on the first getInstance
 * call. setCurrent replaces the reference, and getCurrent logs its class name before returning it.
 */
package com.ralnevan.mobagexpromotion;

import android.app.Activity;

import com.ralnevan.mobagexpromotion.utils.MLog;

public class ActivityStorage {
	
	private static ActivityStorage sInstance;
	
	private Activity mActivity;
	
	private ActivityStorage(){
		mActivity = null;
	}
	
	public static ActivityStorage getInstance(){
		if(sInstance == null){
			sInstance = new ActivityStorage();
		}
		return sInstance;
	}
	
	public Activity getCurrent(){
        // May return null: the core stores null after popping its last activity.
        MLog.i("RalnevanXPromotion", "Current Activity name is :" + (mActivity == null ? null : mActivity.getClass().getName()));
		return mActivity;
	}
	
	/**
	 * Accepts null, which getCurrent then logs and returns as is.
	 */
	public void setCurrent(Activity activity){
		mActivity = activity;
	}


}
