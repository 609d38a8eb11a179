/*
 * Defines the callback interfaces for creating, updating and listing text data entries, together
 * with TextdataEntry, a mutable holder of nine entry fields. TextdataEntry converts to and from
 * JSON. Both directions use the same key constants, so an object produced by toJsonObject can be
 * read back by setFromJson.
 */
package com.ralnevan.android.social.jp;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JP Textdata package
 */
public final class Textdata {

	private final static String TAG = "JP::Textdata";
	private final static Object NAMESPACE = "Social.JP.Textdata";

	/**
	 *  OnCreateEntryComplete bind to callback function
	 */
	public interface OnCreateEntryComplete {
		public abstract void onSuccess( TextdataEntry entry );
		public abstract void onError( com.ralnevan.android.Error error );
	}

	/**
	 *  OnUpdateEntryComplete bind to callback function
	 */
	public interface OnUpdateEntryComplete {
		public abstract void onSuccess();
		public abstract void onError( com.ralnevan.android.Error error );
	}
	
	
	/**
	 *  OnGetEntriesComplete bind to callback function
	 */
	public interface OnGetEntriesComplete {
		public abstract void onSuccess( ArrayList< TextdataEntry > textdataEntries );
		public abstract void onError( com.ralnevan.android.Error error );
	}
	

	/**
	 *  TextdataEntry is class to define , you need to translate the value into string
	 */
	public final static class TextdataEntry {
		/**
		 * These keys are shared by setFromJson and toJsonObject, so changing one renames the field
		 * both when parsing and when writing.
		 */
		private final static String KEY_ENTRY_ID = "id";
		private final static String KEY_GROUP_NAME = "groupName";
		private final static String KEY_PARENT_ID = "parentId";
		private final static String KEY_WRITER_ID = "writerId";
		private final static String KEY_OWNER_ID = "ownerId";
		private final static String KEY_DATA = "data";
		private final static String KEY_STATUS = "status";
		private final static String KEY_PUBLISH = "publish";
		private final static String KEY_UPDATED = "updated";
		
		/**
		 * Each field starts at the value that optString or optInt returns for a missing key, "" or
		 * 0, so a new entry matches one parsed from an empty object.
		 */
		String mEntryId = "";
		String mGroupName = "";
		String mParentId = "";
		String mWriterId = "";
		String mOwnerId = "";
		String mData = "";
		/**
		 * status is the only numeric field; it is read with optInt and written as an int.
		 */
		int mStatus = 0;
		String mPublish = "";
		String mUpdated = "";

		public String getEntryId() {
			return mEntryId;
		}

		public void setEntryId(String entryId) {
			this.mEntryId = entryId;
		}

		public String getGroupName() {
			return mGroupName;
		}

		public void setGroupName(String groupName) {
			this.mGroupName = groupName;
		}

		public String getParentId() {
			return mParentId;
		}

		public void setParentId(String parentId) {
			this.mParentId = parentId;
		}

		public String getWriterId() {
			return mWriterId;
		}

		public void setWriterId(String writerId) {
			this.mWriterId = writerId;
		}

		public String getOwnerId() {
			return mOwnerId;
		}

		public void setOwnerId(String ownerId) {
			this.mOwnerId = ownerId;
		}

		public String getData() {
			return mData;
		}

		public void setData(String data) {
			this.mData = data;
		}

		public int getStatus() {
			return mStatus;
		}

		public void setStatus(int status) {
			this.mStatus = status;
		}

		public String getPublish() {
			return mPublish;
		}

		public void setPublish(String publish) {
			this.mPublish = publish;
		}

		public String getUpdated() {
			return mUpdated;
		}
		
		public void setUpdated(String updated) {
			this.mUpdated = updated;
		}
		
		/**
		 * create data formate from json to textdata
		 * @param entryJo	JSON object to read the entry from
		 */
		public static TextdataEntry createFromJson(JSONObject entryJo) {
			// A fresh entry is filled from entryJo, so any key missing from entryJo leaves its
			// field at the default.
			TextdataEntry entry = new TextdataEntry();
			entry.setFromJson( entryJo );
			return entry;
		}

		
		/**
		 * Overwrites all nine fields, including those absent from entryJo, which are reset to ""
		 * or 0; for {"id":"5"} the entry gets id "5", status 0 and empty strings for the rest.
		 */
		public void setFromJson( JSONObject entryJo ){
			setEntryId( entryJo.optString( KEY_ENTRY_ID ) );
			setGroupName( entryJo.optString( KEY_GROUP_NAME ) );
			setParentId( entryJo.optString( KEY_PARENT_ID ) );
			setWriterId( entryJo.optString( KEY_WRITER_ID ) );
			setOwnerId( entryJo.optString( KEY_OWNER_ID ) );
			setData( entryJo.optString( KEY_DATA ) );
			setStatus( entryJo.optInt( KEY_STATUS ) );
			setPublish( entryJo.optString( KEY_PUBLISH ) );
			setUpdated( entryJo.optString( KEY_UPDATED ) );
		}

		/**
		 * @return	JSONObject object
		 */
		public JSONObject toJsonObject() {
			// Each field is put under its key, empty strings included, so an untouched entry still
			// produces all nine keys.
			JSONObject jo = new JSONObject();
			try {
				jo.put(KEY_ENTRY_ID, getEntryId());
				jo.put(KEY_GROUP_NAME, getGroupName());
				jo.put(KEY_PARENT_ID, getParentId());
				jo.put(KEY_WRITER_ID, getWriterId());
				jo.put(KEY_OWNER_ID, getOwnerId());
				jo.put(KEY_DATA, getData());
				jo.put(KEY_STATUS, getStatus());
				jo.put(KEY_PUBLISH, getPublish());
				jo.put(KEY_UPDATED, getUpdated());
				
			} catch (JSONException e) {
				// The exception is only printed, and the object is returned holding the keys put
				// before it.
				e.printStackTrace();
			}
			return jo;
		}	
		
	}
}
