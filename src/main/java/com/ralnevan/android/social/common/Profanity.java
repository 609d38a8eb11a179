/*
 * Sends one text to the server's "profanity.check" method and reports the answer through
 * OnCheckProfanityComplete; the request runs through the current activity's VolleyManager, and the
 * call returns before the callback.
 */
package com.ralnevan.android.social.common;

import com.ralnevan.android.Error;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.http.VolleyManager;
import com.ralnevan.android.social.utils.RalnevanSocialRequest;
import com.ralnevan.android.social.utils.SocialErrorListener;
import com.ralnevan.android.social.utils.SocialListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server ("profanity.check") whether a text holds a word it does not allow.
 */
public final class Profanity {
  public interface OnCheckProfanityComplete {
    /**
     * Receives true when the text holds a word that is not allowed.
     */
    void onSuccess(boolean isProfane);

    void onError(Error error);
  }

  public static void checkProfanity(String text, final OnCheckProfanityComplete onComplete) {
    JSONObject jo = new JSONObject();
    JSONObject paramsJo = new JSONObject();
    try {
      // A null text is sent as an empty string, so the request always carries "text".
      paramsJo.put("text", text == null ? "" : text);
      jo.put("params", paramsJo);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    RalnevanSocialRequest request =
        new RalnevanSocialRequest("profanity.check", jo, new SocialListener<JSONObject>() {

          @Override
          public void onGetResult(JSONObject result) {
            // optBoolean gives false when the result has no "profane" member, so a missing answer
            // reads as not profane.
            onComplete.onSuccess(result.optBoolean("profane"));
          }

          @Override
          public void onGetError(JSONObject errorResponse) {
            // This error path and the error listener below report the same way, with an Error
            // built from the error response.
            onComplete.onError(Error.createFromJson(errorResponse));
          }
        }, new SocialErrorListener() {
          @Override
          public void onGetError(JSONObject errorResponse) {
            onComplete.onError(Error.createFromJson(errorResponse));
          }
        });

    VolleyManager.getInstance(Ralnevan.getCurrentActivity()).onRunHttp(request);
  }
}
