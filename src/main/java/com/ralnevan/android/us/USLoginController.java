/*
 * Overrides each LoginController callback shown here with an empty body, so calling any of them
 * returns at once with no effect and no exception. This holds even for the methods declared to
 * throw SDKException. The only method with a result is getCredentials, which returns null. Callers
 * that use this controller must therefore handle a null Credentials and must not rely on login,
 * session, token, cookie, splash or listener calls having changed any state.
 */
package com.ralnevan.android.us;

import com.ralnevan.android.LoginController;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.Credentials;

public class USLoginController extends LoginController {
    @Override
    public void checkLoginStatus() throws SDKException {

    }

    @Override
    public void showLoginDialog() throws SDKException {

    }

    @Override
    public void handleSessionResponse(String url) throws SDKException {

    }

    @Override
    public void handleTokenUpdateResponse(String url) {

    }

    @Override
    public void setConsumerInfo(String key, String secret) {

    }

    @Override
    public void setAuthToken(String token, String tokenSecret, int expiresIn) {

    }

    /**
     * Always null, so any caller that dereferences the result without a check throws a
     * NullPointerException.
     */
    @Override
    public Credentials getCredentials() {
        return null;
    }

    @Override
    public void setSDKCookies() {

    }

    @Override
    public void showSplashScreen(int layoutXmlId) {

    }

    @Override
    public void hideSplashScreen() {

    }

    @Override
    public void logout() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void handleSsoLoginResponse(String url) {

    }

    @Override
    public void onLoginComplete(String userId) {

    }

    @Override
    public void handleLaunchingResponse(String url) {

    }

    @Override
    public void handleOutgoingResponse(String url) {

    }

    @Override
    public void handleLoginCancelResponse(String url) {

    }

    @Override
    public void showSplashScreen() {

    }

    @Override
    public void onLoginError(com.ralnevan.android.Error err) {

    }

    @Override
    public void onLoginCancel() {

    }

    @Override
    public void removeAllListenerByLoginListener() {

    }

    @Override
    public void loginWithUsernameAndPassword(String userName, String password) {

    }
}
