/*
 * Serializes a location fix or an error to JSON text and sends it to Unity's RalnevanCallback
 * object under separate success and error message names.
 */
package com.ralnevan.android.unity3d;

import android.location.Location;
import android.util.Log;

import com.ralnevan.android.social.cn.LBS;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

	/**
	 * Forwards location results to the Unity object "RalnevanCallback" as strings.
	 */
	class UnityProxyLocationListener implements LBS.OnGetLocationComplete {
	/**
	 * Only longitude, latitude, altitude and accuracy are sent. If building the JSON fails, the
	 * exception is logged and Unity gets no message for this fix.
	 */
	public void onSuccess(Location location) {
		try {
			JSONObject json = new JSONObject();
			json.put("longitude", location.getLongitude());
			json.put("latitude", location.getLatitude());
			json.put("altitude", location.getAltitude());
			json.put("accuracy", location.getAccuracy());
			UnityPlayer.UnitySendMessage("RalnevanCallback", "OnGetLocationCompleteSuccess", json.toString());
		} catch (JSONException e) {
			Log.e("RalnevanUnitySocialMethod", "json serialize error:", e);
		}
	}
	
	public void onError(com.ralnevan.android.Error error) {
		// The error is sent as the text of its toJson form.
		UnityPlayer.UnitySendMessage("RalnevanCallback", "OnGetLocationCompleteError", error.toJson().toString());
	}
}
