package com.ralnevan.android.cn.datauploader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The upload server's JSON answer, e.g.
 * {"req_id":"<the req_id sent>","result_code":0,"result_text":"ok","unique_id":123}.
 * req_id and result_code must be present; result_text and unique_id may be left out (a failure
 * has no unique_id).
 */
public class DataUploadResponse {

	private String requestID;

	private int resultCode;

	private String resultText;

	private int uniqueID;

	public void parser(JSONObject json) throws JSONException {
		requestID = json.getString("req_id");
		resultCode = json.getInt("result_code");
		resultText = json.optString("result_text");
		uniqueID = json.optInt("unique_id");
	}

	public String getRequestID() {
		return requestID;
	}

	/**
	 * 0 is success (DataUploadHelper.UPLOAD_SUCCESS_RESULT_CODE).
	 */
	public int getResultCode() {
		return resultCode;
	}

	public String getResultText() {
		return resultText;
	}

	/**
	 * The id the server gave the uploaded item.
	 */
	public int getUniqueID() {
		return uniqueID;
	}
}
