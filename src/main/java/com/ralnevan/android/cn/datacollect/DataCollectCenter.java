/*
 * Records play-session events and posts them to the collection server. getInstance gives one
 * shared object, and init must give it a Context before start or end, because the network state
 * and the package name are read from that Context. start stamps the session start and posts a
 * "start" event; end posts an "end" event with the same start time, the end time and the length,
 * then closes the session. Device info is gathered once and cached until destroy, while network
 * and game info are read again for every event. Each event is sent asynchronously and its result
 * is only logged.
 */
package com.ralnevan.android.cn.datacollect;

import android.content.Context;

import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.utils.Utility;
import com.ralnevan.android.utils.HttpConfig;
import com.ralnevan.android.utils.HttpUtils;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.RalnevanConstant;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects the device, network and game information and the start and end of each play session
 * (from Ralnevan.onResume to Ralnevan.onPause), and posts each start and end as JSON to
 * RalnevanConstant.DATA_COLLECT_URL.
 */
public class DataCollectCenter {
	private static final String TAG = "DataCollectCenter";
	private static final String EVENT_START = "start";
	private static final String EVENT_END = "end";

	/**
	 * Created lazily on the first getInstance call and kept for the life of the process.
	 */
	private static DataCollectCenter instance;

	private Context mContext;
	private JSONObject mDeviceInfo;
	private String mNetWorkStatus;
	private JSONObject mGameInfo;
	/**
	 * 0 means no session is open; end relies on this.
	 */
	private long mStartTime = 0;

	/**
	 * Synchronized so that two threads calling first at the same time get the same object.
	 */
	public static synchronized DataCollectCenter getInstance() {
		if (instance == null) {
			instance = new DataCollectCenter();
		}
		return instance;
	}

	public void init(Context context) {
		mContext = context;
	}

	/**
	 * The device fields that GlobalVAR.init read.
	 */
	public JSONObject getDeviceInfo() {
		JSONObject device = new JSONObject();
		try {
			device.put("device_name", GlobalVAR.deviceName);
			device.put("device_id", GlobalVAR.deviceId);
			device.put("platform_os", GlobalVAR.platformOs);
			device.put("platform_os_version", GlobalVAR.platformOsVersion);
			device.put("imei", GlobalVAR.imei);
			device.put("imsi", GlobalVAR.imsi);
			device.put("mac", GlobalVAR.mac);
			device.put("android_id", GlobalVAR.androidId);
			device.put("serialno", GlobalVAR.serialno);
			device.put("advertising_id", GlobalVAR.advertisingId);
			device.put("carrier", GlobalVAR.carrier);
			device.put("screen_width", GlobalVAR.screenWidth);
			device.put("screen_height", GlobalVAR.screenHeight);
		} catch (JSONException e) {
			MLog.e(TAG, "json serialize error:", e);
		}
		// Cached so that send builds the device block once until destroy clears it.
		mDeviceInfo = device;
		return device;
	}

	/**
	 * "WIFI", "Mobile" or "Unknown".
	 */
	public String getNetWorkStatus() {
		mNetWorkStatus = Utility.getNetworkState(mContext);
		return mNetWorkStatus;
	}

	public JSONObject getGameInfo() {
		JSONObject game = new JSONObject();
		try {
			game.put("game_id", GlobalVAR.gameId);
			game.put("package_name", mContext.getPackageName());
			game.put("app_version", GlobalVAR.appVersion);
			game.put("affcode", GlobalVAR.affcode);
			game.put("channel_id", GlobalVAR.channelid);
			game.put("sdk_version", GlobalVAR.sdkVersion);
			// JSONObject.put with a null value removes the key, so a null region, like any other
			// null field here, is left out of the JSON.
			game.put("region", GlobalVAR.REGION == null ? null : GlobalVAR.REGION.name());
		} catch (JSONException e) {
			MLog.e(TAG, "json serialize error:", e);
		}
		mGameInfo = game;
		return game;
	}

	/**
	 * A play session starts.
	 */
	public void start() {
		mStartTime = System.currentTimeMillis();
		send(EVENT_START, mStartTime, 0);
	}

	/**
	 * The play session ends; sends its start, end and length in seconds.
	 */
	public void end() {
		// An end with no start, or a second end in a row, sends nothing.
		if (mStartTime == 0) {
			MLog.d(TAG, "end without start");
			return;
		}
		long startTime = mStartTime;
		// Reset before sending so that a repeated end is ignored.
		mStartTime = 0;
		send(EVENT_END, startTime, System.currentTimeMillis());
	}

	/**
	 * Drops the session and the collected information; the next start collects them again.
	 */
	public void destroy() {
		mStartTime = 0;
		mDeviceInfo = null;
		mNetWorkStatus = null;
		mGameInfo = null;
	}

	private void send(String event, long startTime, long endTime) {
		if (mDeviceInfo == null) {
			getDeviceInfo();
		}
		// The network and the game id can change after init, so both are read again.
		getNetWorkStatus();
		getGameInfo();
		JSONObject body = new JSONObject();
		try {
			body.put("event", event);
			body.put("start_time", startTime);
			// A start event passes 0, so it carries no end_time or duration.
			if (endTime > 0) {
				body.put("end_time", endTime);
				// Integer division truncates, e.g. a start of 1,000,000 ms and an end of 1,065,500
				// ms give 65 seconds.
				body.put("duration", (endTime - startTime) / 1000);
			}
			// A null user id drops the key, as with the other fields.
			body.put("user_id", GlobalVAR.userid);
			body.put("device", mDeviceInfo);
			body.put("network", mNetWorkStatus);
			body.put("game", mGameInfo);
		} catch (JSONException e) {
			MLog.e(TAG, "json serialize error:", e);
		}
		// The POST is asynchronous, so start and end return at once; the event is not queued or
		// sent again if the request fails.
		HttpConfig config = new HttpConfig(RalnevanConstant.DATA_COLLECT_URL, HttpConfig.NetMethod.ASYNC,
				HttpConfig.HttpMethod.POST, HttpConfig.ResponseMethod.RP_STRING);
		config.setRequestParams(HttpConfig.ParamMethod.JSON, null, body.toString());
		new HttpUtils().startAsync(config, new HttpUtils.ResponseListener() {
			@Override
			public void onSuccess(String response) {
				MLog.d(TAG, "data sent");
			}

			// The response is asked for as a string (RP_STRING), so this stream callback has
			// nothing to do.
			@Override
			public void onSuccess(InputStream stream) {
			}

			@Override
			public void onFail(String error) {
				MLog.d(TAG, "data not sent: " + error);
			}
		});
	}
}
