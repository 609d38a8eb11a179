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
        // Requires setCurrent to have stored a non-null activity, because this log line
        // dereferences it.
        MLog.i("RalnevanXPromotion", "Current Activity name is :" + mActivity.getClass().getName());
		return mActivity;
	}
	
	public void setCurrent(Activity activity){
		mActivity = activity;
	}


}
