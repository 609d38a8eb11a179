/*
 * Reads an ad configuration JSON string and starts each ad SDK it has an id for. execute pulls out
 * the "madhouse" and "inmobi" values and passes each one to a helper that returns at once on a
 * missing or empty id. The two helpers run independently, so a string with only one key still
 * starts that SDK. One shared instance is created lazily by getInstance.
 */
package com.sydelix.advertise;

import android.content.Context;
import android.content.Intent;

import com.sydelix.advertise.inmobi.RalnevanInmobiUtility;
import com.sydelix.advertise.optimad.OptiMadTrackingCode;
import com.sydelix.advertise.optimad.OptiMadTrackingCodeListener;
import com.sydelix.advertise.utils.AdertiseMLog;

import org.json.JSONException;
import org.json.JSONObject;

public class RalnevanAdvertise {
	private static RalnevanAdvertise mAdvertiseBase = null;
	private RalnevanAdvertise() {
	}
	
	public static RalnevanAdvertise getInstance() {
		if (mAdvertiseBase == null) {
			mAdvertiseBase = new RalnevanAdvertise();
		}
		return mAdvertiseBase;
	}
	
	public void execute(Context context, String advertiseString) {
		if(context == null) return;
		// The literal text "null", in any letter case, is rejected like an empty string before any
		// parsing.
		if(advertiseString == null || advertiseString.equals("") || advertiseString.equalsIgnoreCase("null")) return;
		// json format
		//{"madhouse": "111111", "inmobi": "2222222"}
		String madhouseString = null;
		String inmobiString = null;
		try {
			JSONObject jsonObject = new JSONObject(advertiseString);
			if(jsonObject.has("madhouse")) {
				madhouseString = jsonObject.getString("madhouse");
			}
			if(jsonObject.has("inmobi")) {
				inmobiString = jsonObject.getString("inmobi");
			}
		} catch (JSONException e) {
			// On malformed JSON the error is only logged. Any id not yet read stays null, and the
			// two calls below still run but return early for a null id.
			e.printStackTrace();
			AdertiseMLog.w("RalnevanAdvertise", "Something wrong with ralnevan advertise string = " + advertiseString);
		}

		doOptiMad(context, madhouseString);
		doInmobi(context, inmobiString);
	}

	private void doMillennial(Context context, String appID) {
	}
	
	private void doOptiMad(Context context, String appid) {
		if(context == null) return;
		if(appid == null || appid.equals("")) return;
		OptiMadTrackingCode omtc = OptiMadTrackingCode.getInstance();
		// A new listener is made on each call and replaces any earlier one on the shared tracking
		// object before startTracking. Status for this start therefore goes to this listener.
		RalnevanOptiMadListener optiMadListener = new RalnevanOptiMadListener();
		// the tracking result is reported through "void onTrackingStatus(int status)" of this listener
		omtc.setTrackingListener(optiMadListener);
		omtc.startTracking(context, appid);
	}
	
	private void doMetaps(Context context, JSONObject metapsObject) {
	}
	
	public void doResume(Context context) {
	}
	
	private void doTapjoy(Context context, JSONObject tapjoyObject) {
	}
	
	private void doFacebook(Context context, String appid) {
	}
	
	private void doInmobi(Context context, String appid) {
		if(context == null) return;
		if(appid == null || appid.equals("")) return;
		//Set Inmobi AppID
		RalnevanInmobiUtility.getInstance().setAppId(appid);
		// The id must be set first, because doInmobiInit reads the stored id and does nothing
		// while it is null or empty.
		RalnevanInmobiUtility.getInstance().doInmobiInit(context);

	}

	class RalnevanOptiMadListener implements OptiMadTrackingCodeListener{

		@Override
		public void onTrackingStatus(int status) {
			AdertiseMLog.w("RalnevanAdvertise", "opti is set! status code is " + status);
			
		}
		
	}
	
	
	// callback method
	public void onReceiveIntallReferrer(Context context, Intent intent) {
		if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
	    }
	}
	
	public void doClear() {
	}
}
