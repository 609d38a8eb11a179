/*
 * Defines the contract for a process-wide login controller. A subclass installed through
 * setInstance performs logins, dialogs, cookie and token handling, and reports each outcome
 * through onLoginComplete, onLoginError or onLoginCancel. getInstance throws until setInstance has
 * been called. The one concrete method parses a debug login answer and routes it to those
 * callbacks.
 */
package com.ralnevan.android;

import org.json.JSONException;
import org.json.JSONObject;

import com.ralnevan.android.http.VolleyManager;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.Credentials;
import com.ralnevan.android.utils.MLog;

public abstract class LoginController {
    public static LoginController getInstance() throws SDKException {
        if (sInstance == null) {
            throw new SDKException("LoginController is not initialized yet.");
        }
        return sInstance;
    }
    
    /**
     * Replaces the shared controller; passing null makes getInstance throw again.
     */
    public static void setInstance(LoginController loginController) {
        sInstance = loginController;
    }
    
    private static LoginController sInstance = null;

    public abstract void loginWithUsernameAndPassword(String userName, String password);

    /**
     * The answer of the debug login ({"user_id": …}, or an error object): the session cookie that
     * it sets is kept, and the login completes for that user or ends in onLoginError.
     */
    protected void handleDebugLoginResponse(String response) {
        // The cookie is saved before parsing, so it is kept even when the answer is an error or is
        // not JSON.
        VolleyManager.getInstance(Ralnevan.getCurrentActivity()).saveCookie();
        JSONObject json = null;
        try {
            json = new JSONObject(response);
        } catch (JSONException e) {
            MLog.e("LoginController", e.toString());
        }
        // Unparseable text and an "error" key both go to onLoginError. For unparseable text,
        // Error.createFromJson receives null.
        if (json == null || json.has("error")) {
            onLoginError(Error.createFromJson(json == null ? null : json.optJSONObject("error")));
            return;
        }
        // optString yields "" when user_id is absent, so success is then reported with an empty
        // id.
        onLoginComplete(json.optString("user_id"));
    }
    
    public abstract void showLoginDialog() throws SDKException;
  
    public abstract void logout();
    public abstract void setSDKCookies();

    public abstract void checkLoginStatus() throws SDKException;
    
    public abstract void onLoginComplete(String userId);
    public abstract void onLoginError(Error error);
    public abstract void onLoginCancel();
    
    public abstract void handleLoginCancelResponse(String message) throws SDKException;
    public abstract void handleLaunchingResponse(String message);
    public abstract void handleSsoLoginResponse(String message) throws SDKException;
    public abstract void handleSessionResponse(String message) throws SDKException;
    public abstract void handleTokenUpdateResponse(String message);
    public abstract void handleOutgoingResponse(String message);
    
    public abstract void onResume();
    public abstract void onPause();
    
    public abstract void removeAllListenerByLoginListener();
    
    public abstract Credentials getCredentials();

    public abstract void showSplashScreen();
    public abstract void hideSplashScreen();
    public abstract void showSplashScreen(int layoutXmlId);
    
    public abstract void setAuthToken(String token, String secret, int expiresIn);
    public abstract void setConsumerInfo(String key, String secret);
}
