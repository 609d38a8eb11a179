package com.ralnevan.android.bank;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.http.VolleyManager;
import com.ralnevan.android.social.utils.RalnevanSocialRequest;
import com.ralnevan.android.social.utils.SocialErrorListener;
import com.ralnevan.android.social.utils.SocialListener;
import com.ralnevan.android.utils.MLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The methods in the Inventory class are used for getting item information.
 */
public final class Inventory {
	private static final String TAG = "Inventory";
	
	/**
	 * An interface that has two methods: onSuccess() and onError(); when getting
	 * item information succeeds, onSuccess() is called; if getting
	 * item information failed, onError() will be called.
	 */
	public interface OnGetItemComplete {
		/**
		 * This method is called when item information is gotten successfully.
		 * <p>
		 * 
		 * @param item
		 *            The Item object that has been retrieved successfully.
		 */
		public void onSuccess(ItemData item);

		/**
		 * This method is called when getting item information failed.
		 * <p>
		 * 
		 * @param error
		 */
		public void onError(com.ralnevan.android.Error error);
	}

	/**
	 * Gets the information of an item.
	 * <p>
	 * 
	 * @sdk.tag async
	 * @param itemId
	 *            (String) The ID of the item.
	 * @param onComplete
	 *            (OnGetItemComplete) A callback to respond to the item
	 *            information result.
	 */
	public static void getItem(String itemId, final OnGetItemComplete onComplete) {
		// A null or empty itemId fails with code 400 and no request is sent; onError is called
		// before getItem returns, on the caller's thread.
		if (itemId == null || itemId.length() < 1) {
			com.ralnevan.android.Error error = new com.ralnevan.android.Error();
			error.setCode(400);
			error.setDescription("Invalid Params : itemId is empty");
			onComplete.onError(error);
			return;
		}

		JSONObject postBody = new JSONObject();
		JSONObject paramsJo = new JSONObject();
		JSONArray fieldsArray = new JSONArray();
		// Builds {"params":{"itemId":…,"fields":["id","price","imageUrl","name","description"]}};
		// ItemData.createFromJson is given whatever the server returns for this request.
		String[] fields = { "id", "price", "imageUrl",
				"name", "description" };
		for (String field : fields) {
			fieldsArray.put(field);
		}

		try {
			paramsJo.put("itemId", itemId);
			paramsJo.put("fields", fieldsArray);
			postBody.put("params", paramsJo);
		} catch (JSONException e) {
			MLog.e(TAG, e.toString());
		}

		// Both listeners end in onError: one for an error object in the social response, the other
		// for errors reported through SocialErrorListener.
		RalnevanSocialRequest request = new RalnevanSocialRequest(
				"bankinventory.get", postBody,
				new SocialListener<JSONObject>() {

					@Override
					public void onGetResult(JSONObject result) {
						onComplete.onSuccess(
								ItemData.createFromJson(result));
					}

					@Override
					public void onGetError(JSONObject error) {
						onComplete.onError(com.ralnevan.android.Error.createFromJson(error));
					}
				}, new SocialErrorListener() {

					@Override
					public void onGetError(JSONObject json) {
						onComplete.onError(com.ralnevan.android.Error.createFromJson(json));
					}
				});

		// The request is handed to the VolleyManager for the current activity; results arrive
		// later through the listeners above.
		VolleyManager.getInstance(Ralnevan.getCurrentActivity()).onRunHttp(request);
	}
}
