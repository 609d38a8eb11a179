/*
 * Holds one InMobi app id in a static field and uses it to start the InMobi ad tracker. setAppId
 * must run before doInmobiInit, which returns early while the id is null or empty. clear resets
 * the id, so a later init does nothing until a new id is set.
 */
package com.sydelix.advertise.inmobi;

import android.content.Context;

import com.sydelix.advertise.utils.AdertiseMLog;
import com.inmobi.adtracker.androidsdk.IMAdTracker;
import com.inmobi.commons.IMCommonUtil;

public class RalnevanInmobiUtility {
    private static RalnevanInmobiUtility mInmobiUtility = null;
    private static String mAppId = null;
    private RalnevanInmobiUtility() {}
    
    public static RalnevanInmobiUtility getInstance(){
        if(mInmobiUtility == null){
            mInmobiUtility = new RalnevanInmobiUtility();
        }
        return mInmobiUtility;
    }
    
    public void setAppId(String appId) {
    	mAppId = appId;
    }
    
    public String getAppId() {
    	return mAppId;
    }
    
    public void doInmobiInit(Context context) {
    	if(context == null) return;
    	if(mAppId == null || mAppId.equals("")) {
    		return;
    	}
		try {
			// Tracker is initialized.
			// use IMCommonUtil.LOG_LEVEL.DEBUG to see the debug logs.
			IMCommonUtil.setLogLevel(IMCommonUtil.LOG_LEVEL.DEBUG);
			
			// The download goal is reported on the same tracker right after it is initialized with
			// the stored id.
			IMAdTracker.getInstance().init(context, mAppId);
			IMAdTracker.getInstance().reportAppDownloadGoal();
			AdertiseMLog.d("RalnevanInmobiUtility", "appid = " +mAppId);
			AdertiseMLog.w("RalnevanInmobiUtility", "Inmobi is set!");
			
		}catch (Exception ex) {
			// Any failure from the SDK calls is logged and swallowed, so the caller never sees an
			// exception. If init throws, the goal report is skipped.
			AdertiseMLog.i("RalnevanInmobiUtility", "@@Inmobi " + ex.toString());
			ex.printStackTrace();
		}
    }
    
    
    public void clear() {
    	mAppId = null;
    }
}
