/*
 * Routes login, logout and activity lifecycle events to a per-channel utility class picked by a
 * channel key. For a supported key, executeLogin records the key, loads the class named in
 * channelUtilityMap by reflection, gets its instance through a static getInstance and calls its
 * initial method. The later logout and lifecycle methods use the recorded key to decide which
 * reflective call, if any, to make. execute instead opens an intent described by a URI for a
 * result, after storing the user agent and cookie domain in static fields. One shared instance is
 * created lazily.
 */
package com.sydelix.alliance;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

import com.sydelix.alliance.utils.AllianceMLog;
import com.ralnevan.android.cn.RalnevanResource;

import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.util.HashMap;

public class RalnevanAlliance {
	private static final String TAG = "RalnevanAlliance"; 
	/**
	 * Written by execute and held in public static fields, so any class can read the values last
	 * passed in. They stay null until execute runs.
	 */
	public static String USER_AGENT;
	public static String COOKIE_DOMAIN;
	
	private Activity mActivity;
	private Activity gameActivity;
	/**
	 * Set by executeLogin. While it keeps this default value, lifecycle calls do nothing and
	 * executeLogout reports success without calling any utility.
	 */
	private String mChannelName = "non_naked"; //default

	private static RalnevanAlliance mAllianceBase = null;
	
	/**
	 * Passed to startActivityForResult in execute, so the caller's onActivityResult sees request
	 * code 1 for the launched intent.
	 */
	public static final int ALLIANCE_REQUEST_CODE = 1;

	public static final int ALLIANCE_COIN_HIST_REFRESH_CODE = 9;

	/**
	 * Maps a channel key to the fully qualified class name loaded by reflection. Each class named
	 * here must expose a public static getInstance plus the methods the dispatchers look up;
	 * otherwise the call fails and is only logged or reported to a listener.
	 */
	private HashMap<String, String> channelUtilityMap;
	
	private void initUtilityMap() {
		channelUtilityMap = new HashMap<String, String>();
		// A key accepted by executeLogin must also be in this map. A missing entry makes the class
		// name null, Class.forName then throws, and allianceLogin reports that as a failed login.
		channelUtilityMap.put("anzhi", "com.sydelix.anzhi.AnzhiUtility");
		channelUtilityMap.put("appchina", "com.sydelix.appchina.AppChinaUtility");
		channelUtilityMap.put("downjoy", "com.sydelix.downjoy.DownjoyUtility");
		channelUtilityMap.put("duoku", "com.sydelix.duoku.DuokuUtility");
		channelUtilityMap.put("fgwan", "com.sydelix.fgwan.FgwanUtility");
		channelUtilityMap.put("huawei", "com.sydelix.huawei.HuaweiUtility");
		channelUtilityMap.put("ifox", "com.sydelix.ifox.IfoxUtility");
		channelUtilityMap.put("lenovo", "com.sydelix.lenovo.LenovoUtility");
		channelUtilityMap.put("menhu", "com.sydelix.menhu.MenhuUtility");
		channelUtilityMap.put("mumayi", "com.sydelix.mumayi.MumayiUtility");
		channelUtilityMap.put("mzw", "com.sydelix.mzw.MzwUtility");
		channelUtilityMap.put("nine_one", "com.sydelix.nineone.NineOneUtility");
		channelUtilityMap.put("oppo", "com.sydelix.nearme.NearMeUtility");
		channelUtilityMap.put("paojiao", "com.sydelix.paojiao.PaojiaoUtility");
		channelUtilityMap.put("qihu", "com.sydelix.qihoopay.QihooUtility");
		channelUtilityMap.put("sanqiwan", "com.sydelix.sanqiwan.SanqiwanUtility");
		channelUtilityMap.put("sina", "com.sydelix.sina.SinaUtility");
		channelUtilityMap.put("sogou", "com.sydelix.sogou.SogouUtility");
		channelUtilityMap.put("tencentmyapp", "com.sydelix.tencent.TencentUtility");
		channelUtilityMap.put("uc", "com.sydelix.uc.UcUtility");
		channelUtilityMap.put("wdj", "com.sydelix.wdj.WdjUtility");
		channelUtilityMap.put("xiaomi", "com.sydelix.xiaomi.XiaomiUtility");
		channelUtilityMap.put("aligame", "com.sydelix.ali.AliUtility");
		channelUtilityMap.put("pps", "com.sydelix.pps.PpsUtility");
		channelUtilityMap.put("ewanport", "com.sydelix.ewanport.EwanPortUtility");
		
	}

	private RalnevanAlliance() {
		AllianceMLog.w(TAG, "RalnevanAlliance_CN_Common v1.0");
		// The map is built once here, so every dispatcher on the shared instance reads the same
		// table.
		initUtilityMap();
	}

	public static RalnevanAlliance getInstance() {
		if (mAllianceBase == null) {
			mAllianceBase = new RalnevanAlliance();
		}
		return mAllianceBase;
	}

	public void setCurrentActivity(Activity activity) {
		mActivity = activity;
	}

	public Activity getCurrentActivity() {
		return mActivity;
	}

	public void setGameActivity(Activity game_activity) {
		gameActivity = game_activity;
	}

	public Activity getGameActivity() {
		return gameActivity;
	}

	public void execute(final Activity activity, final String strurl,
			final String userAgent, final String domain) {
		AllianceMLog.d(TAG, "execute!");

		try {
			// The activity is stored before parsing, so getCurrentActivity returns it even if the
			// URI then fails to parse.
			setCurrentActivity(activity);
			// 1.initialize the Ralnevan Resource
			RalnevanResource.getInstance().initialize(activity);

			// 2. store user agent & cookie domain
			USER_AGENT = userAgent;
			COOKIE_DOMAIN = domain;

			// 3. start Alliance
			final Intent mintent = Intent.parseUri(strurl, 0);
			if (mintent != null) {
				AllianceMLog.d(TAG, "mintent=" + mintent);
				activity.startActivityForResult(mintent, ALLIANCE_REQUEST_CODE);
			}
		} catch (URISyntaxException e) { 
			AllianceMLog.e(TAG, e.toString());
		} catch (ActivityNotFoundException e) {
			AllianceMLog.e(TAG, e.toString());
		}
	}

	public void executeLogin(Activity activity, String strongChannel, String clientId,RalnevanAllianceLoginCompleteListener completeListener) {
		// The key is stored before it is checked, so an unsupported key also replaces the recorded
		// channel. Later lifecycle calls then match no branch, and logout reports an error.
		// strongChannel must not be null, since equals is called on it.
		mChannelName = strongChannel;
		
		// This list and channelUtilityMap hold the same 25 keys, so adding a channel means adding
		// it to both.
		if (strongChannel.equals("qihu") ||
			strongChannel.equals("nine_one") ||
			strongChannel.equals("wdj") ||
			strongChannel.equals("uc") ||
			strongChannel.equals("downjoy") ||
			strongChannel.equals("appchina") ||
			strongChannel.equals("oppo") ||
			strongChannel.equals("sogou") ||
			strongChannel.equals("fgwan") ||
			strongChannel.equals("xiaomi") ||
			strongChannel.equals("anzhi") ||
			strongChannel.equals("sina") ||
			strongChannel.equals("duoku") ||
			strongChannel.equals("mzw") ||
			strongChannel.equals("menhu") ||
			strongChannel.equals("sanqiwan")||
			strongChannel.equals("ifox")||
			strongChannel.equals("paojiao")||
			strongChannel.equals("lenovo")||
			strongChannel.equals("huawei")||
			strongChannel.equals("tencentmyapp")||
			strongChannel.equals("mumayi")||
			strongChannel.equals("aligame") ||
			strongChannel.equals("pps") ||
			strongChannel.equals("ewanport")
			) {

			allianceLogin(activity, strongChannel, clientId, completeListener);

		} else {
			AllianceMLog.e(TAG, "Fatal Error: not found " + strongChannel
					+ " login function! Please check and try again");
			// An unsupported key is reported to the listener right away, with false and a message
			// naming the key.
			completeListener.onLoginComplete(false, "not found " + strongChannel + " login function");
		}
	}

	public void executeLogout(Activity activity, RalnevanAllianceLogoutCompleteListener complete_listener) {

		// Only three channels have a logout call. Any other recorded key, including one that
		// logged in successfully, gets false with an error message.
		if (mChannelName.equals("non_naked")) {
			complete_listener.onLogoutComplete(true, null);
		} else if (mChannelName.equals("wdj")) {
			allianceLogout(activity, mChannelName, complete_listener);
		} else if (mChannelName.equals("downjoy")) {
			allianceLogout(activity, mChannelName, complete_listener);
		} else if (mChannelName.equals("uc")) {
			allianceLogout(activity, mChannelName, complete_listener);
		} else {
			AllianceMLog.e(TAG,
					"Logout Error: the affcode was not right! Please check and try again");
			complete_listener.onLogoutComplete(false, "the affcode was not right");
		}
	}

	private void allianceLogin(Activity activity, String strongChannel, String clientId,
			RalnevanAllianceLoginCompleteListener complete_listener) {
		try {
			//1. use reflection to new object (XXXUtility)
			String className = channelUtilityMap.get(strongChannel);
			AllianceMLog.d(TAG, "login class name: " + className);
			Class utility_clazz = Class.forName(className);
			Method getInstance_method = utility_clazz.getMethod("getInstance");
			// getInstance is static, so invoke ignores the class object passed as the receiver.
			// obj is the instance that initial is then called on.
			Object obj = getInstance_method.invoke(utility_clazz);
			
			//2. invoke args of each sub-utility
			Method initial_method = utility_clazz.getMethod("initial", Activity.class, String.class, RalnevanAllianceLoginCompleteListener.class);
			initial_method.invoke(obj, activity, clientId, complete_listener);
			
			AllianceMLog.i(TAG, strongChannel + " executeLogin");
		} catch (Exception e) {
			// Any reflection failure ends here, as does any exception thrown inside initial
			// (wrapped as InvocationTargetException). It is reported as a failed login with the
			// exception text.
			AllianceMLog.e(TAG, strongChannel + " executeLogin " + e.toString());
			e.printStackTrace();
			complete_listener.onLoginComplete(false, e.toString());
		}
	}

	private void allianceLogout(Activity activity, String strongChannel,
			RalnevanAllianceLogoutCompleteListener complete_listener) {
		try {
			//1. use reflection to new object (XXXUtility)
			String className = channelUtilityMap.get(strongChannel);
			AllianceMLog.d(TAG, "logout class name: " + className);
			Class utility_clazz = Class.forName(className);
			Method getInstance_method = utility_clazz.getMethod("getInstance");
			Object obj = getInstance_method.invoke(utility_clazz);
			
			//2. invoke args of each sub-utility
			Method logout_method = utility_clazz.getMethod("logout", Activity.class, RalnevanAllianceLogoutCompleteListener.class);
			logout_method.invoke(obj, activity, complete_listener);
			
			AllianceMLog.i(TAG, strongChannel + " executeLogout");
		} catch (Exception e) {
			// Handled the same way as login: failures, including exceptions from the utility's
			// logout, reach the listener as onLogoutComplete(false, text).
			AllianceMLog.e(TAG, strongChannel + " executeLogout " + e.toString());
			e.printStackTrace();
			complete_listener.onLogoutComplete(false, e.toString());
		}
	}
	
	/**
	 * Calls a lifecycle hook with no result on the current channel's utility. bWithActivity picks
	 * between the signature with one Activity argument and the one with no arguments. Errors are
	 * only logged, so a missing hook never stops the host lifecycle.
	 */
	private void allianceOnMethod(String methodName, Activity activity, boolean bWithActivity, String strongChannel) {
		try {
			//1. use reflection to new object (XXXUtility)
			String className = channelUtilityMap.get(strongChannel);
			AllianceMLog.d(TAG, strongChannel + " " + methodName + "; with activity: "+bWithActivity+"; class name: " + className);
			Class utility_clazz = Class.forName(className);
			Method getInstance_method = utility_clazz.getMethod("getInstance");
			Object obj = getInstance_method.invoke(utility_clazz);
			
			//2. invoke args of each sub-utility
			if (bWithActivity)
			{
				// The flag must match the utility's declared signature. With true, getMethod looks
				// only for methodName(Activity), so a utility declaring methodName() instead
				// throws NoSuchMethodException, which is logged below.
				Method method = utility_clazz.getMethod(methodName, Activity.class);
				method.invoke(obj, activity);
			}
			else
			{
				Method method = utility_clazz.getMethod(methodName);
				method.invoke(obj);
			}
		} catch (Exception e) {
			AllianceMLog.e(TAG, strongChannel + " "+methodName+" "+e.toString());
			e.printStackTrace();
		}
	}

	public void onCreate(Activity activity) {
		// Only three channels have an onCreate hook. All other keys, and the default, do nothing
		// here.
		if (mChannelName.equals("nine_one")) {
			allianceOnMethod("onCreate", activity, true, mChannelName);
		} else if (mChannelName.equals("duoku")) {
			allianceOnMethod("onCreate", activity, true, mChannelName);
		} else if (mChannelName.equals("anzhi")) {
			allianceOnMethod("onCreate", activity, true, mChannelName);
		}
	}

	public void onResume(Activity activity) {
		if (mChannelName.equals("non_naked")) {

		} else if (mChannelName.equals("downjoy")) {
			allianceOnMethod("onResume", activity, true, mChannelName);
		} else if (mChannelName.equals("oppo")) {
			allianceOnMethod("onResume", activity, true, mChannelName);
		} else if (mChannelName.equals("uc")) {
			allianceOnMethod("onResume", activity, true, mChannelName);
		} else if (mChannelName.equals("nine_one")) {
			allianceOnMethod("onResume", activity, true, mChannelName);
		} else if (mChannelName.equals("anzhi")) {
			allianceOnMethod("onResume", activity, false, mChannelName);
		} else if (mChannelName.equals("menhu")) {
			allianceOnMethod("onResume", activity, true, mChannelName);
		} else if (mChannelName.equals("qihu")) {
			// For this channel no reflective call is made; the activity is only stored so that
			// getGameActivity returns it.
			setGameActivity(activity);
		} else if (mChannelName.equals("wdj")) {
			allianceOnMethod("onResume", activity, true, mChannelName);
		} else if (mChannelName.equals("tencentmyapp")) {
			allianceOnMethod("onResume", activity, false, mChannelName);
		} else if (mChannelName.equals("sogou")) {
			allianceOnMethod("onResume", activity, true, mChannelName);
			// This channel both runs its hook and stores the activity as the game activity.
			setGameActivity(activity);
		} else if (mChannelName.equals("aligame")) {
			allianceOnMethod("onResume", activity, false, mChannelName);
		} else if (mChannelName.equals("huawei")) {
			allianceOnMethod("onResume", activity, false, mChannelName);
		} else if (mChannelName.equals("ewanport")) {
			allianceOnMethod("onResume", activity, true, mChannelName);
		}
	}

	/**
	 * Each branch records whether that channel's onPause takes the activity. Nine of the eleven
	 * pass false, so for them the utility's onPause with no arguments is called.
	 */
	public void onPause(Activity activity) {
		if (mChannelName.equals("non_naked")) {

		} else if (mChannelName.equals("downjoy")) {
			allianceOnMethod("onPause", activity, false, mChannelName);
		} else if (mChannelName.equals("oppo")) {
			allianceOnMethod("onPause", activity, true, mChannelName);
		} else if (mChannelName.equals("nine_one")) {
			allianceOnMethod("onPause", activity, false, mChannelName);
		} else if (mChannelName.equals("anzhi")) {
			allianceOnMethod("onPause", activity, false, mChannelName);
		} else if (mChannelName.equals("menhu")) {
			allianceOnMethod("onPause", activity, false, mChannelName);
		} else if (mChannelName.equals("tencentmyapp")) {
			allianceOnMethod("onPause", activity, false, mChannelName);
		} else if (mChannelName.equals("sogou")) {
			allianceOnMethod("onPause", activity, false, mChannelName);
		} else if (mChannelName.equals("aligame")) {
			allianceOnMethod("onPause", activity, false, mChannelName);
		} else if (mChannelName.equals("huawei")) {
			allianceOnMethod("onPause", activity, false, mChannelName);
		} else if (mChannelName.equals("wdj")) {
			allianceOnMethod("onPause", activity, true, mChannelName);
		} else if (mChannelName.equals("ewanport")) {
			allianceOnMethod("onPause", activity, false, mChannelName);
		}
	}

	/**
	 * Dispatches to the utility method spelled "onDestroy". Keys not listed, including the
	 * default, do nothing.
	 */
	public void onDestory(Activity activity) {
		if (mChannelName.equals("non_naked")) {

		} else if (mChannelName.equals("downjoy")) {
			allianceOnMethod("onDestroy", activity, false, mChannelName);
		} else if (mChannelName.equals("uc")) {
			allianceOnMethod("onDestroy", activity, true, mChannelName);
		} else if (mChannelName.equals("duoku")) {
			allianceOnMethod("onDestroy", activity, true, mChannelName);
		} else if (mChannelName.equals("nine_one")) {
			allianceOnMethod("onDestroy", activity, false, mChannelName);
		} else if (mChannelName.equals("mzw")) {
			allianceOnMethod("onDestroy", activity, true, mChannelName);
		} else if (mChannelName.equals("anzhi")) {
			allianceOnMethod("onDestroy", activity, true, mChannelName);
		} else if (mChannelName.equals("lenovo")) {
			allianceOnMethod("onDestroy", activity, true, mChannelName);
		} else if (mChannelName.equals("paojiao")) {
			allianceOnMethod("onDestroy", activity, false, mChannelName);
		} else if (mChannelName.equals("qihu")) {
			allianceOnMethod("onDestroy", activity, true, mChannelName);
		} else if (mChannelName.equals("wdj")) {
			allianceOnMethod("onDestroy", activity, true, mChannelName);
		} else if (mChannelName.equals("tencentmyapp")) {
			allianceOnMethod("onDestroy", activity, true, mChannelName);
		} else if (mChannelName.equals("sogou")) {
			allianceOnMethod("onDestroy", activity, true, mChannelName);
		} else if (mChannelName.equals("aligame")) {
			allianceOnMethod("onDestroy", activity, false, mChannelName);
		} else if (mChannelName.equals("huawei")) {
			allianceOnMethod("onDestroy", activity, false, mChannelName);
		} else if (mChannelName.equals("sanqiwan")) {
			allianceOnMethod("onDestroy", activity, false, mChannelName);
		} else if (mChannelName.equals("ewanport")) {
			allianceOnMethod("onDestroy", activity, true, mChannelName);
		}
	}
	
	public void showToast(Activity activity, String strMessage) {
		Toast.makeText(activity, strMessage, Toast.LENGTH_SHORT).show();
	}

}
