/*
 * Models a coin balance and fetches it. getBalance sends a bankbalance.get call through the shared
 * Volley manager. On success it builds a Balance with createFromJson, which creates the object and
 * fills it through setFromJson. Errors from both the result listener and the error listener are
 * turned into an Error and given to OnGetBalanceComplete.onError.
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

public class Balance {
  public String state;
  public int limitation;
  public int balance;

  public static Balance createFromJson(JSONObject json) {
    Balance balance = new Balance();
    balance.setFromJson(json);

    return balance;
  }

  /**
   * Missing keys leave state as an empty string and both numbers as 0, so a partial response still
   * produces an object.
   */
  public void setFromJson(JSONObject json) {
    state = json.optString("state");

    limitation = json.optInt("limitation");
    balance = json.optInt("balance");
  }

  public static void getBalance(final OnGetBalanceComplete onComplete) {
    // Method
    String method = "bankbalance.get";

    // POST BODY
    JSONObject jo = new JSONObject();
    JSONObject paramsJo = new JSONObject();
    try {
      // The app and currency values are fixed literals, so callers cannot choose which app or
      // currency is queried.
      paramsJo.put("appId", "@app");
      paramsJo.put("currencyId", "coin");

      jo.put("params", paramsJo);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    // Build the request
    RalnevanSocialRequest request =
        new RalnevanSocialRequest(method, jo, new SocialListener<JSONObject>() {

          @Override
          public void onGetResult(JSONObject result) {
            // The whole result object is parsed, so state, limitation and balance must be
            // top-level keys of the result.
            Balance balance = Balance.createFromJson(result);
            onComplete.onSuccess(balance);
          }

          @Override
          public void onGetError(JSONObject errorResponse) {
            onComplete.onError(Error.createFromJson(errorResponse));
          }
        }, new SocialErrorListener() {
          @Override
          public void onGetError(JSONObject errorResponse) {
            onComplete.onError(Error.createFromJson(errorResponse));
          }
        });

    // Start the request
    VolleyManager.getInstance(Ralnevan.getCurrentActivity()).onRunHttp(request);
  }

  public interface OnGetBalanceComplete {
    void onSuccess(Balance balance);

    void onError(Error error);
  }
}
