/*
 * Sends one accesstoken.authorizeToken JSON-RPC call to exchange a token for a verifier string.
 * The call goes through the Volley manager bound to the current activity. The caller gets the
 * outcome only through OnAuthorizeTokenComplete: onSuccess receives the verifier, and onError
 * receives an Error built from the error JSON by either listener.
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

public final class Auth {

  public static void authorizeToken(String token, final OnAuthorizeTokenComplete onComplete) {
    // A null token is not rejected here. It is sent as an empty string, so the request still goes
    // out.
    if (token == null) {
      token = "";
    }

    // Method
    String method = "accesstoken.authorizeToken";

    // POST BODY
    JSONObject jo = new JSONObject();
    JSONObject paramsJo = new JSONObject();
    try {
      paramsJo.put("token", token);
      jo.put("params", paramsJo);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    // Build the request
    RalnevanSocialRequest request =
        new RalnevanSocialRequest(method, jo, new SocialListener<JSONObject>() {

          @Override
          public void onGetResult(JSONObject result) {
            // optString returns an empty string when verifier is absent, so a success can carry an
            // empty value.
            onComplete.onSuccess(result.optString("verifier"));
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

  public interface OnAuthorizeTokenComplete {
    /**
     * The argument passed here is the response's verifier field.
     */
    void onSuccess(String ralnevan_user_code);

    void onError(Error error);
  }
}
