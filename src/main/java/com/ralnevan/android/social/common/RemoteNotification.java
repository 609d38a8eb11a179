/*
 * Gives game code one static entry point for remote notifications. Listener registration, payload
 * extraction and status-bar display are passed straight to C2DMBaseReceiver. The send,
 * get-enabled, set-enabled and token-update calls each build a JSON body of the form
 * {"params":{...}} and post it as a RalnevanSocialRequest through the VolleyManager of the current
 * activity. Each call reports through its own callback interface: the listener's result path calls
 * onSuccess, and both the listener's error path and the separate SocialErrorListener convert the
 * error JSON with Error.createFromJson and call onError. The three calls other than updateToken
 * act only when GlobalVAR.REGION is CN or TW, and the class keeps no state beyond its log tag.
 */
package com.ralnevan.android.social.common;

import android.content.Context;
import android.content.Intent;

import com.ralnevan.android.C2DMBaseReceiver;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.http.VolleyManager;
import com.ralnevan.android.jp.JPRemoteNotificationToken;
import com.ralnevan.android.social.utils.RalnevanSocialRequest;
import com.ralnevan.android.social.utils.SocialErrorListener;
import com.ralnevan.android.social.utils.SocialListener;
import com.ralnevan.android.utils.MLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteNotification {

	private final static String TAG = "RemoteNotification";
	
	private RemoteNotification() {
		// prevent instances.
	}
	
	/**
	 * Register a RemoteNotificationListener
	 * @param listener
	 */
	public static void setListener( RemoteNotificationListener listener ){
		// This class keeps no reference to the listener; storing it is left entirely to
		// C2DMBaseReceiver.
		C2DMBaseReceiver.setListener( listener );
	}
	
	/**
	 * helper method for extracting the RemoteNotificationPayload from the Intent
	 * @param intent
	 */
	public static RemoteNotificationPayload extractPayloadFromIntent(Intent intent){
		return C2DMBaseReceiver.extractPayloadFromIntent(intent);
	}
	
	/**
	 * helper method for creating StatusBarNotification within the RemoteNotificationListener.handleReceive()
	 * @param context	Context
	 * @param intent	Intent
	 */
	public static void displayStatusBarNotification(Context context, Intent intent){
		C2DMBaseReceiver.displayStatusBarNotification(context, intent);
	}
	
	/**
	 * the callback for the call to send
	 */
	public interface OnSendComplete {
		public abstract void onSuccess( RemoteNotificationResponse results );
		public abstract void onError( com.ralnevan.android.Error error );
	}
	
	/**
	 * sends a RemoteNotification to a user
	 * @param recipientId	the recipient
	 * @param payload		the payload of data
	 * @param onComplete	the callback
	 */
	public static void send(String recipientId, RemoteNotificationPayload payload, final OnSendComplete onComplete) {
		
		// Region gate: outside CN and TW nothing is built or sent and onComplete is never called,
		// so callers in other regions get neither success nor error.
		if (GlobalVAR.REGION == Ralnevan.Region.CN||GlobalVAR.REGION == Ralnevan.Region.TW) {

			// The body built below is
			// {"params":{"appId":"@app","recipientId":<recipientId>,"groupId":"@all","remoteNotification":{"payload":<payload
			// JSON>}}}.
			JSONObject postBody = new JSONObject();
			JSONObject paramsJo = new JSONObject();
			JSONObject notifacationJo = new JSONObject();
			try {
				paramsJo.put("appId", "@app");
				paramsJo.put("recipientId", recipientId);
				paramsJo.put("groupId", "@all");
				notifacationJo.put("payload", payload.toJsonObject());
				paramsJo.put("remoteNotification", notifacationJo);			
				postBody.put("params", paramsJo);
				
			} catch (JSONException e) {
				// A JSONException is only logged; the request below is still built and sent with
				// whatever the body held at that point.
				MLog.e( TAG, e.toString() );
			}
			
			RalnevanSocialRequest request = new RalnevanSocialRequest(
					"remotenotification.send", postBody,
					new SocialListener< JSONObject >(){
						@Override
						public void onGetResult( JSONObject result ) {
							// The reply is copied into a new RemoteNotificationResponse by
							// fromJsonObject before onSuccess, so the callback receives the parsed
							// object rather than the raw JSON.
							RemoteNotificationResponse remoteNotificationResponse = new RemoteNotificationResponse();
							remoteNotificationResponse.fromJsonObject(result);
							onComplete.onSuccess(remoteNotificationResponse);
						}
						@Override
						public void onGetError(JSONObject errorJo) {
							onComplete.onError(com.ralnevan.android.Error.createFromJson(errorJo));		
						}
					}, new SocialErrorListener() {
						@Override
						public void onGetError(JSONObject errorJo) {
							// Both error routes end in the same Error.createFromJson conversion,
							// so the callback alone does not show whether the error came from the
							// listener or from the SocialErrorListener.
							onComplete.onError(com.ralnevan.android.Error.createFromJson(errorJo));		
						}
					});
			// The VolleyManager is looked up with Ralnevan.getCurrentActivity() at the moment of
			// the call, not when the class loads.
			VolleyManager.getInstance(Ralnevan.getCurrentActivity()).onRunHttp( request );

		}
	}
	
	/**
	 * the callback for the call to getRemoteNotificationsEnabled
	 * @see getRemoteNotificationsEnabled
	 */
	public interface OnGetRemoteNotificationsEnabledComplete{
		/**
		 * @param enabled	whether remote notifications are enabled
		 */
		public abstract void onSuccess( boolean enabled );
		public abstract void onError( com.ralnevan.android.Error error );
	}
	
	public static void getRemoteNotificationsEnabled( final OnGetRemoteNotificationsEnabledComplete onComplete ){
		
		if (GlobalVAR.REGION == Ralnevan.Region.CN||GlobalVAR.REGION == Ralnevan.Region.TW) {
			
			JSONObject postBody = new JSONObject();
			JSONObject paramsJo = new JSONObject();
			// Only "state" is requested, so the body is
			// {"params":{"appId":"@app","userId":"@me","fields":["state"]}}.
			JSONArray fieldsArray = new JSONArray();
			fieldsArray.put("state");
			try {
				paramsJo.put("appId", "@app");
				paramsJo.put("userId", "@me");
				paramsJo.put("fields", fieldsArray);
				postBody.put("params", paramsJo);
				
			} catch (JSONException e) {
				MLog.e( TAG, e.toString() );
			}
			
			RalnevanSocialRequest request = new RalnevanSocialRequest(
					"remotenotification.getConfig", postBody,
					new SocialListener< JSONObject >(){
						@Override
						public void onGetResult( JSONObject result ) {
							// optBoolean gives false when "state" is absent or cannot be read as a
							// boolean, so such a reply is reported as disabled.
							onComplete.onSuccess( result.optBoolean("state") );
						}
						@Override
						public void onGetError(JSONObject errorJo) {
							onComplete.onError(com.ralnevan.android.Error.createFromJson(errorJo));		
						}
					}, new SocialErrorListener() {
						@Override
						public void onGetError(JSONObject errorJo) {
							onComplete.onError(com.ralnevan.android.Error.createFromJson(errorJo));		
						}
					});
			VolleyManager.getInstance(Ralnevan.getCurrentActivity()).onRunHttp( request );
		}
	}
	
	/**
	 * the callback for the call to setRemoteNotificationsEnabled
	 * @see setRemoteNotificationsEnabled
	 */
	public interface OnSetRemoteNotificationsEnabledComplete{
		public abstract void onSuccess( );
		public abstract void onError( com.ralnevan.android.Error error );
	}
	
	/**
	 * set/unset the RemoteNotification state
	 * @param enabled	whether it's enabled or not
	 * @param onComplete	the callback
	 */
	public static void setRemoteNotificationsEnabled( boolean enabled, final OnSetRemoteNotificationsEnabledComplete onComplete ){
		
		if (GlobalVAR.REGION == Ralnevan.Region.CN||GlobalVAR.REGION == Ralnevan.Region.TW) {
			
			JSONObject postBody = new JSONObject();
			JSONObject paramsJo = new JSONObject();
			JSONObject stateJo = new JSONObject();
			try {
				paramsJo.put("appId", "@app");
				paramsJo.put("userId", "@me");
				// The flag is nested under "config", so enabling sends
				// {"params":{"appId":"@app","userId":"@me","config":{"state":true}}}.
				stateJo.put("state", enabled);
				paramsJo.put("config", stateJo);			
				postBody.put("params", paramsJo);
				
			} catch (JSONException e) {
				MLog.e( TAG, e.toString() );
			}
			
			RalnevanSocialRequest request = new RalnevanSocialRequest(
					"remotenotification.updateConfig", postBody,
					new SocialListener< JSONObject >(){
						@Override
						public void onGetResult( JSONObject result ) {
							// The reply body is not read; any result that reaches this path counts
							// as success.
							onComplete.onSuccess();
						}
						@Override
						public void onGetError(JSONObject errorJo) {
							onComplete.onError(com.ralnevan.android.Error.createFromJson(errorJo));		
						}
					}, new SocialErrorListener() {
						@Override
						public void onGetError(JSONObject errorJo) {
							onComplete.onError(com.ralnevan.android.Error.createFromJson(errorJo));		
						}
					});
			VolleyManager.getInstance(Ralnevan.getCurrentActivity()).onRunHttp( request );
		}
	}
	
	
	
	public interface OnUpdateRemoteNotificationTokenComplete{
		public abstract void onSuccess( );
		public abstract void onError( com.ralnevan.android.Error error );
	}
	
	/**
	 * Unlike the other three server calls, this one has no region gate and is sent in every
	 * region.
	 */
	public static void updateToken(JPRemoteNotificationToken token, final OnUpdateRemoteNotificationTokenComplete onComplete){
		
		JSONObject postBody = new JSONObject();
		JSONObject paramsJo = new JSONObject();
		try {
			paramsJo.put("appId", "@app");
			paramsJo.put("userId", "@me");
			paramsJo.put("token", token.toJsonObject());
			postBody.put("params", paramsJo);
			
		} catch (JSONException e) {
			MLog.e( TAG, e.toString() );
		}
		
		RalnevanSocialRequest request = new RalnevanSocialRequest(
				"remotenotification.updateToken", postBody,
				new SocialListener< JSONObject >(){
					@Override
					public void onGetResult( JSONObject result ) {
						// The null check serves only the log line; onSuccess is called either way.
						if(result!=null){
							MLog.d( TAG, "remote notification result:" +result.toString());
						}else{
							MLog.d( TAG, "remote notification result: null");
						}
						onComplete.onSuccess();
					}
					@Override
					public void onGetError(JSONObject errorJo) {
						onComplete.onError(com.ralnevan.android.Error.createFromJson(errorJo));		
					}
				}, new SocialErrorListener() {
					@Override
					public void onGetError(JSONObject errorJo) {
						onComplete.onError(com.ralnevan.android.Error.createFromJson(errorJo));		
					}
				});
		MLog.i( TAG, "remotenotification.updateToken begin---" );
		VolleyManager.getInstance(Ralnevan.getCurrentActivity()).onRunHttp( request );
	}

	/**
	 * listener that handles received remote notifications
	 */
	public interface RemoteNotificationListener {
		/**
		 * Receives the Context and Intent of the delivered message; the same Intent can be passed
		 * to extractPayloadFromIntent and displayStatusBarNotification.
		 */
		public abstract void handleReceive( Context context, Intent intent );
	}
}
