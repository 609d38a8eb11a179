package com.ralnevan.android.bank;

import com.ralnevan.android.utils.MLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item of the bank inventory, with the keys that bankinventory.get is asked for.
 */
public class ItemData {
	private static final String TAG = "ItemData";

	private final static String KEY_ID = "id";
	private final static String KEY_NAME = "name";
	private final static String KEY_PRICE = "price";
	private final static String KEY_DESCRIPTION = "description";
	private final static String KEY_IMAGE_URL = "imageUrl";

	private String mId;
	private String mName;
	private int mPrice;
	private String mDescription;
	private String mImageUrl;

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		this.mId = id;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public int getPrice() {
		return mPrice;
	}

	public void setPrice(int price) {
		this.mPrice = price;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		this.mDescription = description;
	}

	public String getImageUrl() {
		return mImageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.mImageUrl = imageUrl;
	}

	/**
	 * A null json (a transaction item without its item object) gives an empty ItemData.
	 */
	public static ItemData createFromJson(JSONObject json) {
		ItemData item = new ItemData();
		if (json != null) {
			item.setFromJson(json);
		}
		return item;
	}

	private void setFromJson(JSONObject json) {
		this.setId(json.optString(KEY_ID, null));
		this.setName(json.optString(KEY_NAME, null));
		this.setPrice(json.optInt(KEY_PRICE));
		this.setDescription(json.optString(KEY_DESCRIPTION, null));
		this.setImageUrl(json.optString(KEY_IMAGE_URL, null));
	}

	/**
	 * Unset (null) strings are left out; an item that only has an id writes the id and the price.
	 */
	public JSONObject toJsonObject() {
		JSONObject jo = new JSONObject();
		try {
			jo.put(KEY_ID, mId);
			jo.put(KEY_NAME, mName);
			jo.put(KEY_PRICE, mPrice);
			jo.put(KEY_DESCRIPTION, mDescription);
			jo.put(KEY_IMAGE_URL, mImageUrl);
		} catch (JSONException e) {
			MLog.e(TAG, e.toString());
		}
		return jo;
	}
}
