/*
 * Singleton facade that a host app calls from its activity lifecycle to drive cross-promotion ads.
 * initalization measures the screen, loads stored or server promotion data and starts a background
 * service. onResume and window focus then record which position in the app the current activity
 * holds and ask MXPDataContaint for a start, resume or exit ad accordingly. Lifecycle state, flags
 * and settings live in static fields of MXPController and MXPGlobalVAR, shared with the data
 * layer.
 */
package com.ralnevan.mobagexpromotion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.WindowManager.BadTokenException;

import com.ralnevan.mobagexpromotion.data.LoadNativeData;
import com.ralnevan.mobagexpromotion.data.MXPController;
import com.ralnevan.mobagexpromotion.data.MXPDataContaint;
import com.ralnevan.mobagexpromotion.data.ServerData;
import com.ralnevan.mobagexpromotion.exception.MXPDataNullException;
import com.ralnevan.mobagexpromotion.exception.MXPInitFailedException;
import com.ralnevan.mobagexpromotion.exception.MXPNullContextException;
import com.ralnevan.mobagexpromotion.exception.MXPScreenPixelsException;
import com.ralnevan.mobagexpromotion.utils.MLog;
import com.ralnevan.mobagexpromotion.utils.MXPConstants;
import com.ralnevan.mobagexpromotion.utils.MXPPreferencesUtils;

public class RalnevanXPromotion {
	/**
	 * Values stored in MXPGlobalVAR.screenOrientation by initalization.
	 */
	public static final int LANDSCAPE = 0, PORTRAIT = 1;

	private final String LOG_TAG = "RalnevanXPromotion";
	static private RalnevanXPromotion pm = null;

	private RalnevanXPromotion() {}

	public void onCreate() {
		MXPController.activityLiveStatus = MXPConstants.CREATE;
		MLog.i(LOG_TAG, "RalnevanPromotion.onCreate()");
	}
	

	public void onPause() {
		MXPController.activityLiveStatus = MXPConstants.PAUSE;
		MLog.i(LOG_TAG, "RalnevanPromotion.onPause()");
	}

	/**
	 * The flags and current activity are stored first, so requestAD below reads this activity's
	 * position rather than the previous one's.
	 */
	public void onResume(Activity activity, boolean isStart, boolean isMiddle,
			boolean isLast) {
		setCurrentActivity(activity, isStart, isMiddle, isLast);
		MXPController.activityLiveStatus = MXPConstants.RESUME;
		requestAD(MXPConstants.SHOW_RESUME);
		MLog.i(LOG_TAG, "RalnevanPromotion.onResume()");
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			requestAD(MXPConstants.SHOW_WINDOW);
		}
		MLog.i(LOG_TAG, "RalnevanPromotion.onWindowFocusChanged()");
	}

	/**
	 * Chooses the ad from the start, middle and last flags in order: start alone gives a start ad,
	 * last alone an exit ad, and neither start nor last a resume ad. Start with middle gives a
	 * start ad the first time and resume ads after, via isFirstActivityShowed. Middle with last
	 * gives a resume ad only while that flag is unset. Start with last and no middle requests
	 * nothing.
	 */
	private void requestAD(int scene) {
		try {
			if (MXPController.isStartActivity
					&& !MXPController.isMiddleActivity
					&& !MXPController.isLastActivity) {
				MXPDataContaint.getInstance().requestStartAD(
						getCurrentActivity(), scene);
				return;
			}
			if (!MXPController.isMiddleActivity && MXPController.isLastActivity
					&& !MXPController.isStartActivity) {
				MXPDataContaint.getInstance().requestExitAD(
						getCurrentActivity(), scene);
				return;
			}
			if (!MXPController.isLastActivity && !MXPController.isStartActivity) {
				MXPDataContaint.getInstance().requestResumeAD(
						getCurrentActivity(), scene);
				return;
			}
			if (MXPController.isMiddleActivity
					&& !MXPController.isLastActivity) {
				if (!MXPController.isFirstActivityShowed) {
					MXPController.isFirstActivityShowed = true;
					MXPDataContaint.getInstance().requestStartAD(
							getCurrentActivity(), scene);
					return;
				}
				MXPDataContaint.getInstance().requestResumeAD(
						getCurrentActivity(), scene);
				return;
			}
			if (MXPController.isMiddleActivity
					&& MXPController.isLastActivity&& !MXPController.isFirstActivityShowed) {
				MXPDataContaint.getInstance().requestResumeAD(getCurrentActivity(), scene);
				return;
			}
		} catch (MXPNullContextException e) {
			e.printStackTrace();
			return;
		}
	}

	public void onStop() {
		MXPController.activityLiveStatus = MXPConstants.STOP;
		MLog.i(LOG_TAG, "RalnevanPromotion.onStop()");
	}

	/**
	 * Stops the service started by initalization using the same action and package, then clears
	 * the data container and drops this instance so the next getInstance builds a fresh one.
	 */
	public void onDestroy(Context context) {
		context.stopService(new Intent("com.ralnevan.mobagexpromotion.DataControlService").setPackage(context.getPackageName()));
		MXPDataContaint.recycle();
		MXPDataContaint.getInstance().onDestroy();
		pm = null;
		LoadNativeData.onDestroy();
		MLog.i(LOG_TAG, "RalnevanPromotion.onDestroy()");
	}

	public static RalnevanXPromotion getInstance() {
		if (pm == null) {
			pm = new RalnevanXPromotion();
		}
		return pm;
	}


	/**
	 * Does nothing unless MXPController.enabled is true, so setEnabled(false) beforehand disables
	 * it. Resources are registered through the Context overload, so the R class reflection and
	 * market xml read do not run here.
	 */
	public void initalization(Activity context) throws MXPInitFailedException,
	MXPScreenPixelsException{
		if (MXPController.enabled) {
			registerRalnevanResource(context);
			ActivityStorage.getInstance().setCurrent(context);

			DisplayMetrics dm = new DisplayMetrics();
			ActivityStorage.getInstance().getCurrent().getWindowManager()
			.getDefaultDisplay().getMetrics(dm);

			if (MXPPreferencesUtils.getImmunityBeginTime(context) == 0L) {
				MXPPreferencesUtils.setImmunityBeginTime(context);
			}
			MXPGlobalVAR.init(context);
			MXPGlobalVAR.screenHeight = dm.heightPixels;
			MXPGlobalVAR.screenWidth = dm.widthPixels;
			if (MXPGlobalVAR.screenHeight == 0
					|| MXPGlobalVAR.screenWidth == 0) {
				throw new MXPScreenPixelsException();
			}
			// Width greater than height is landscape; a square screen, e.g. 1080 by 1080, counts
			// as portrait.
			MXPGlobalVAR.screenOrientation = (MXPGlobalVAR.screenWidth > MXPGlobalVAR.screenHeight) ? LANDSCAPE
					: PORTRAIT;
					MLog.i(LOG_TAG, "screenHeight:" + MXPGlobalVAR.screenHeight);
					MLog.i(LOG_TAG, "screenWidth:" + MXPGlobalVAR.screenWidth);
					MLog.i(LOG_TAG, "screenOrientation:"
							+ MXPGlobalVAR.screenOrientation);
					// Marked inited only after the screen size has passed the zero check.
					MXPController.isInited = true;
					// Stored data is loaded first; if that leaves MXPController.isDataExist false,
					// promotions are fetched from the server instead.
					if (MXPPreferencesUtils.isDataExist(context)) {
						LoadNativeData.getInstance().loadAllExistData(context);
						if (!MXPController.isDataExist) {
							ServerData.loadPromotionsFromServer(context);
						}
					} else {
						if (MXPPreferencesUtils.getImmunityBeginTime(context) == 0L) {
							MXPPreferencesUtils.setImmunityBeginTime(context);
						}
						ServerData.loadPromotionsFromServer(context);
					}

					// The service is started by its action, limited to the app's own package,
					// matching the intent used in onDestroy.
					context.startService(new Intent("com.ralnevan.mobagexpromotion.DataControlService").setPackage(context.getPackageName()));
					MLog.i(LOG_TAG, "Ralnevan X-Promotion initalization completed");
		}
	}


	public void setCurrentActivity(Activity context,
			boolean isFirstActivity, boolean isMidActivity,
			boolean islastActivity) {
		MXPController.isStartActivity = isFirstActivity;
		MXPController.isMiddleActivity = isMidActivity;
		MXPController.isLastActivity = islastActivity;
		ActivityStorage.getInstance().setCurrent(context);
		MLog.i(LOG_TAG, "RalnevanPromotion.setCurrentActivity(); isFirstActivity:"
				+ isFirstActivity + " isMiddleActivity:"+isMidActivity+" isLastActivity:"+islastActivity);
	}


	/**
	 * Throws instead of returning null, so requestAD can skip when no activity has been set.
	 */
	public Activity getCurrentActivity() throws MXPNullContextException {
		Activity context = ActivityStorage.getInstance().getCurrent();
		if (context == null) {
			throw new MXPNullContextException();
		}
		return context;
	}

	/**
	 * custom methods
	 */
	public void setEnabled(boolean isEnabled) {
		MXPController.enabled = isEnabled;
	}

	public void setImmunity(int minute) {
		MXPController.immunity = minute;
	}

	public void setStartInterval(int minute) {
		MXPController.interval_start = minute;
	}

	public void setEndInterval(int minute) {
		MXPController.interval_end = minute;
	}

	public void setOnResumeInterval(int minute) {
		MXPController.interval_resume = minute;
	}


	public void setUserId(String uid) {
		MXPGlobalVAR.userId = uid;
		MLog.d(LOG_TAG, "RalnevanPromotion.setUserId:"+uid);
	}

	public void setProductionConsumerSecret(String pcs) {
		MXPGlobalVAR.productionConsumerSecret = pcs;
		MLog.d(LOG_TAG, "RalnevanPromotion.setProductionConsumerSecret");
	}

	public void setSandboxConsumerSecret(String scs) {
		MXPGlobalVAR.sandboxConsumerSecret = scs;
		MLog.d(LOG_TAG, "RalnevanPromotion.setSandboxConsumerSecret");
	}

	public void setAffcode(String affcode) {
		MXPGlobalVAR.mAffcode = affcode;
		MLog.d(LOG_TAG, "RalnevanPromotion.setAffcode:"+affcode);
	}

	public void setGameId(String gameId) {
		MXPGlobalVAR.gameId = gameId;
		MLog.d(LOG_TAG, "RalnevanPromotion.setGameId:"+gameId);
	}

	/**
	 * Any exception from initialization is caught and only logged at info level, so callers get no
	 * sign of failure.
	 */
	public void registerRalnevanResource(Context context){
		MXPResource R = MXPResource.getInstance();
		try {
			R.initialize(context);
		} catch (Exception e) {
			MLog.i(LOG_TAG, "Resource h");
		} 
	}
	
	/**
	 * A missing R class or nested class is likewise only logged here, and the singleton may then
	 * be partly set up.
	 */
	public void registerRalnevanResource(Activity context, String resClassName){
		MXPResource R = MXPResource.getInstance();
		try {
			R.initialize(context, resClassName);
		} catch (Exception e) {
			MLog.i(LOG_TAG, "Resource h");
		} 
	}
	
	
	public void requestExitAD(Activity activity) throws BadTokenException {
		MXPDataContaint.getInstance().requestExitAD(activity, MXPConstants.SHOW_DEFAULT);
	}


	public void requestManualAD(Activity activity)
	throws BadTokenException, MXPDataNullException {
		MXPDataContaint.getInstance().requestManualAD(activity);
	}


	public void requestManualAD(Activity activity, int type)
	throws MXPDataNullException {
		MXPDataContaint.getInstance().requestManualAD(activity,
				type);
	}
}
