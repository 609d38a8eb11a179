/*
 * Runs the CN login and OAuth token life cycle of the SDK by loading OAuth-signed URLs through a
 * CNLoginProcess and acting on the reply URLs the server sends back. A login starts with
 * checkLoginStatus or a debug login. Login replies lead to getAccessToken, whose result returns
 * through handleSessionResponse or handleTokenUpdateResponse and ends in onTokenUpdated. That
 * method stores the token, schedules a refresh at 75% of its lifetime, registers the push token
 * and, when a login is awaited, runs the post-login steps and notifies listeners. The shared
 * Credentials object, the isWaitingLoginComplete flag and the timer fields tie these paths
 * together. The class also writes and erases SDK cookies, shows the splash screen and opens other
 * apps for outgoing links.
 */
package com.ralnevan.android.cn;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnevan.mobagexpromotion.ActivityStorage;
import com.ralnevan.android.C2DMBaseReceiver;
import com.ralnevan.android.HostConfig;
import com.ralnevan.android.LoadUrlOption;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.Platform;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.TrackingReceiver;
import com.ralnevan.android.cn.autoupdate.ForceUpgradeModel;
import com.ralnevan.android.cn.sydelix.androidpn.client.NotificationService;
import com.ralnevan.android.cn.nativelogin.http.NativeLoginTask;
import com.ralnevan.android.cn.nativelogin.utils.ImageManager;
import com.ralnevan.android.cn.shortcut.ShortCutUtils;
import com.ralnevan.android.http.MbgStringRequest;
import com.ralnevan.android.http.VolleyManager;
import com.ralnevan.android.jp.JPRemoteNotificationToken;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.notification.NotifyHandler;
import com.ralnevan.android.utils.Credentials;
import com.ralnevan.android.utils.Crypt;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.OAuth;
import com.ralnevan.android.utils.UrlUtils;
import com.ralnevan.android.utils.UserAgentConfig;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one CNLoginProcess, which loads every URL here, and one Credentials object, which every
 * signed request and token update reads or writes.
 */
public class CNLoginController extends LoginController {
  /**
   * Intent extra key read in onResume; a bundle found under it is only logged and then removed
   * from the intent, so the next resume does not see it again.
   */
  static final String EXTRA_KEY = "RALNEVAN_API_CALL";
  private static final String TAG = "CNLoginController";

  /**
   * Null if CNLoginProcess could not be built, or after releaseResource; loadUrl catches and
   * prints whatever exception a load then raises.
   */
  private CNLoginProcess mLoginProcess;
  private Credentials mCredentials ;
  /**
   * Set when a push token update is wanted, either by _updateRemoteNotificationToken itself or by
   * a feedback entry, and cleared once an update has been sent.
   */
  private boolean mIsPendingUpdateToken;
  /**
   * True from the start of a login (checkLoginStatus or loginWithUsernameAndPassword) until the
   * next onTokenUpdated; only while it is set does onTokenUpdated run the post-login steps and
   * notify listeners.
   */
  private boolean isWaitingLoginComplete = false;
  Handler mSplashHandler;
  private Bitmap splashBitmap;
  /**
   * While false, kickTokenUpdater returns at once; it is switched off around parseCredentialsInfo
   * so the setAuthToken call made there schedules no timer.
   */
  boolean mTokenUpdaterSwitch = true;
  /**
   * Created by kickTokenUpdater on the calling thread's looper; timer ticks post to it, so the
   * refresh runs there and not on the timer thread. Both fields are null when no refresh is
   * scheduled.
   */
  Handler mTokenUpdaterHandler = null;
  Timer mTokenUpdateTimer = null;
  View mSplashView = null;
  /**
   * False until the first onResume, so that first resume sends no refresh request; every later
   * resume does.
   */
  boolean mHasCalledResume = false;

  /**
   * Handed to createOAuthParams; only ON_LAUNCH and ON_RESUME change the request, by setting
   * on_launch or on_resume to 1.
   */
  private enum State {
    DEFAULT,
    ON_LOGIN,
    ON_LAUNCH,
    ON_RESUME,
    ON_INIT
  };

  /**
   * Uses the application context of the current activity. An SDKException from CNLoginProcess is
   * printed and leaves mLoginProcess null; the credentials always start empty and nothing is
   * pending.
   */
  public CNLoginController() throws SDKException {
    MLog.v(TAG, "constructor of CNLoginController called");
    try {
      mLoginProcess = new CNLoginProcess(
          ActivityStorage.getInstance().getCurrent().getApplicationContext());
    } catch (SDKException e) {
        e.printStackTrace();
    }

    mCredentials = new Credentials();
    mIsPendingUpdateToken = false;
  }

  /**
   * Stores the consumer pair in the shared Credentials that every request here passes to
   * OAuth.setCredentials; the secret is masked in the log.
   */
  @Override
  public void setConsumerInfo(String consumerKey, String consumerSecret) {
    // oauth related
    MLog.v(TAG, "on setConsumerInfo(" + consumerKey + ","
        + "***" + ")");
    mCredentials.setConsumerKey(consumerKey);
    mCredentials.setConsumerSecret(consumerSecret);
  }

  /**
   * Empties the token pair so that getAccessToken signs its request without the previous token.
   */
  private void clearAuthToken() {
    MLog.d(TAG, "on clearAuthToken()");
    // TODO: move token saving function to Platform class
    mCredentials.setToken("");
    mCredentials.setTokenSecret("");
  }

  /**
   * Stores the token pair, tries to send the push registration, then restarts the refresh timer
   * for expireIn seconds. The timer step does nothing while mTokenUpdaterSwitch is off.
   */
  @Override
  public void setAuthToken(String authToken, String tokenSecret, int expireIn) {
    // oauth related
    MLog.d(TAG, "on setAuthToken(" + authToken + "," + "***" + ")");
    // TODO: move token saving function to Platform class
    mCredentials.setToken(authToken);
    mCredentials.setTokenSecret(tokenSecret);
    //Gcm
    _updateRemoteNotificationToken();
    kickTokenUpdater(expireIn);
  }

  @Override
  public void checkLoginStatus() throws SDKException {
	    // The flag must be set before the task starts, so the token that results from this check
	    // triggers the post-login steps in onTokenUpdated.
	    isWaitingLoginComplete = true;
	    NativeLoginTask.getInstance().doCheckAnnouncementTask(Ralnevan.getCurrentActivity());
  }
  
  /**
   * Sends a hidden request to /_sdk_auth on the SSL web URL with no timeout check. The token is
   * cleared before signing and the cookies are written before loading, so the server sees this
   * device's current SDK cookies. The answer comes back later as a URL for the session handlers.
   * Example: with ON_RESUME the query carries an empty on_launch, on_resume=1, game_id and
   * oauth_callback.
   */
  public void getAccessToken(State state) throws SDKException {
    // oauth related
    MLog.d(TAG, "getting access token");
    clearAuthToken();
    setSDKCookies();
    String httpMethod = "GET";
    String url = ServerConfig.getInstance().getSslWebUrl() + "/_sdk_auth";
    OAuth oauth = new OAuth();
    TreeMap<String, String> requestParameters = createOAuthParams(state);
    requestParameters.put("oauth_callback", NgCommands.NGCOMMAND_OAUTH_CALLBACK);
    oauth.setCredentials(mCredentials);
    // The bare URL goes to completeRequest and the query string from the OAuth object is appended
    // only afterwards.
    oauth.completeRequest(httpMethod, url, requestParameters);
    url += "?" + oauth.getQueryStrings();
    
    LoadUrlOption option = new LoadUrlOption();
    option.showWebView = false;
    option.showProgress = false;
    option.checkTimeout = false;
    option.waitingForNgCommand = false;
    loadUrl(url, option);
    
  }

  /**
   * Same signed-request pattern as getAccessToken, but sent to /_sdk_chk2 on the API server. It
   * keeps the current token, checks for a timeout and waits for a command reply.
   */
  public void updateAccessToken(State state) throws SDKException {
    // oauth related
    MLog.d(TAG, "update access token");
    setSDKCookies();
    String httpMethod = "GET";
    String url = GlobalVAR.API_SERVER + "/_sdk_chk2";
    OAuth oauth = new OAuth();
    TreeMap<String, String> requestParameters = createOAuthParams(state);
    oauth.setCredentials(mCredentials);
    oauth.completeRequest(httpMethod, url, requestParameters);
    url += "?" + oauth.getQueryStrings();
    
    LoadUrlOption option = new LoadUrlOption();
    option.showWebView = false;
    option.showProgress = false;
    option.checkTimeout = true;
    option.waitingForNgCommand = true;
    loadUrl(url, option);
    
  }

  /**
   * A TreeMap keeps the keys in sorted order. Both flags are always present and are empty when not
   * chosen; for example, ON_LOGIN and DEFAULT give on_launch='' and on_resume=''.
   */
  private TreeMap<String, String> createOAuthParams(State state) {
    // oauth related
    TreeMap<String, String> requestParameters = new TreeMap<String, String>();
    requestParameters.put("on_launch", state == State.ON_LAUNCH ? "1" : "");
    requestParameters.put("on_resume", state == State.ON_RESUME ? "1" : "");
    requestParameters.put("game_id", Platform.getInstance().getAppId());

    return requestParameters;
  }

  @Override
  public void setSDKCookies() {
    // The raw device id never goes into a cookie; only its SHA-1 hex does.
    String myDeviceId = Crypt.sha1Hex(Platform.getInstance().getDeviceId())  ;
    String myGameId = Platform.getInstance().getAppId();
    int myVersionCode = Platform.getInstance().getAppVersion();
    String baseUrl = GlobalVAR.API_SSL_SERVER;
    String domain = GlobalVAR.COOKIE_DOMAIN;
    String bundle_identifier = Platform.getInstance().getCanonicalizedBundleIdentifier();
    CookieManager cookieManager = CookieManager.getInstance();
    // Every cookie is set for the API SSL server under the configured cookie domain, so any host
    // in that domain receives them.
    cookieManager.setCookie(baseUrl, "SP_SDK_DEVICE_ID=" + myDeviceId + ";domain=" + domain);
    cookieManager.setCookie(baseUrl,"SP_SDK_TYPE=" + new UserAgentConfig().getTarget() +"-android" + ";domain=" + domain);
    cookieManager.setCookie(baseUrl,"SP_SDK_VERSION=" + Ralnevan.getSdkVersion() + ";domain=" + domain);
    cookieManager.setCookie(baseUrl,"SP_SDK_GAME_ID=" + myGameId+ ";domain=" + domain);
    String myPackageName = ActivityStorage.getInstance().getCurrent().getComponentName().getPackageName();
    cookieManager.setCookie(baseUrl,"SP_SDK_ANDROID_PACKAGE=" + myPackageName+ ";domain=" + domain);
    // The package name is sent under three names (ANDROID_PACKAGE, BUNDLE_IDENTIFIER and
    // APP_IDENTIFIER with an android: prefix), while the platform's canonical identifier goes
    // separately.
    cookieManager.setCookie(baseUrl,"SP_SDK_BUNDLE_IDENTIFIER="+myPackageName+ ";domain=" + domain);
    cookieManager.setCookie(baseUrl,"SP_SDK_RALNEVAN_BUNDLE_IDENTIFIER="+bundle_identifier+ ";domain=" + domain);
    cookieManager.setCookie(baseUrl,"SP_SDK_APP_IDENTIFIER=android:"+ myPackageName+ ";domain=" + domain);
    // This cookie carries the fixed text android_id, not a value read from the device.
    cookieManager.setCookie(baseUrl,"SP_SDK_A_ID=android_id"+ ";domain=" + domain);
    cookieManager.setCookie(baseUrl,"SP_SDK_VERSION_CODE="+myVersionCode+ ";domain=" + domain);
    String referrer = TrackingReceiver.getInstallReferrer(ActivityStorage.getInstance().getCurrent());
    // The referrer cookie is written only when an install referrer was stored.
    if (referrer != null) {
      cookieManager.setCookie(baseUrl,"SP_SDK_INSTALL_REFERRER="+referrer+ ";domain=" + domain);
    }
    // Syncs right away, so requests loaded next already carry the cookies.
    CookieSyncManager.getInstance().sync();
    MLog.d(baseUrl,"@@@---setSDKCookies:"+cookieManager.getCookie(baseUrl));
  }

  /**
   * No dialog exists in this controller. The callers that dismiss it, such as onLoginComplete and
   * the response handlers, run this as a no-op.
   */
  @Override
  public synchronized void showLoginDialog() throws SDKException {

  }

  public synchronized void dismissLoginDialog() {

  }

  /**
   * Pauses and then destroys the process before dropping the reference; because the field becomes
   * null, a second call does nothing.
   */
  public void releaseResource() {
    if (mLoginProcess != null) {
      mLoginProcess.onPause();
      mLoginProcess.onDestroy();
      mLoginProcess = null;
    }
  }

  /**
   * Notifies every registered listener. Unlike onTokenUpdated, it leaves them registered.
   */
  public void onLoginRequired() {
    List<Ralnevan.PlatformListener> listeners = Platform.getInstance().getPlatformListeners();
    for (Ralnevan.PlatformListener l : listeners) {
      l.onLoginRequired();
    }
  }

  /**
   * Callback for the push token update; it only logs success or the error text.
   */
  public class OnUpdateRemoteNotificationTokenComplete implements com.ralnevan.android.social.common.RemoteNotification.OnUpdateRemoteNotificationTokenComplete{
    private static final String TAG = "RemoteNotificationOnUpdateTokenComplete";

    @Override
    public void onSuccess(){
      MLog.d(TAG,"WB07-- Updated remote notification token success.");
    }

    @Override
    public void onError(com.ralnevan.android.Error error) {
      MLog.e(TAG, " OnUpdateRemoteNotificationToken failed:" + error.toString());
    }
  }

  private static void _updateToken(final JPRemoteNotificationToken token, final OnUpdateRemoteNotificationTokenComplete callback){
    com.ralnevan.android.social.common.RemoteNotification.updateToken(token, callback);
  }

  /**
   * Because the pending flag is set true first, the pending test below always passes and only the
   * registration id length picks the branch. With a non-empty id, TW sends a GCM token and clears
   * the flag, while JP does nothing. With an empty id, CN sends a C2DM token built from
   * GlobalVAR.mac, and any other region only logs, leaving the flag set. If the region cannot be
   * read, it returns before any of this.
   */
  private void _updateRemoteNotificationToken(){
    MLog.v(TAG,"_updateRemoteNotificationToken called");
    String registrationId = C2DMBaseReceiver.getRegistrationId();
    mIsPendingUpdateToken = true;
    Ralnevan.Region region = Ralnevan.Region.JP;
    try{
      region = ServerConfig.getInstance().getRegion();
    } catch (SDKException e) {
      MLog.e(TAG,"getBalanceButton error:", e);
      return;
    }
    String deviceId = Crypt.sha1Hex(Platform.getInstance().getDeviceId());
    if (registrationId.length() > 0 && mIsPendingUpdateToken) {
      if (region == Ralnevan.Region.TW){
        JPRemoteNotificationToken token = new JPRemoteNotificationToken(registrationId,
            deviceId, "tw.ralnevan.dena_db.g" + Platform.getInstance().getAppId(), "GCM");
        _updateToken(token, new OnUpdateRemoteNotificationTokenComplete());
        MLog.v(TAG, "Sending registration id to send to the server.");
        mIsPendingUpdateToken = false;
      } else if (region == Ralnevan.Region.JP) {
        //XXX jp GCM
      }
    } else {
      if(region == Ralnevan.Region.CN) {
        MLog.d(TAG,"Gobby-- _updateRemoteNotificationToken -- CN");
        JPRemoteNotificationToken token = new JPRemoteNotificationToken(GlobalVAR.mac,
            deviceId, "cn.ralnevan.dena_db.g" + Platform.getInstance().getAppId(), "C2DM");
        _updateToken(token, new OnUpdateRemoteNotificationTokenComplete());
        MLog.d(TAG, "Sending registration id to send to the server.");
        mIsPendingUpdateToken = false;
      }
      else{
        MLog.v(TAG, "registration_id length=" + registrationId.length() +  " isPendingUpdateToken=" + mIsPendingUpdateToken);
      }
    }
  }

  /**
   * Records the user id, then starts a fresh ON_LOGIN token request. An SDKException is only
   * logged, so listeners hear nothing until a token reaches onTokenUpdated.
   */
  @Override
  public void onLoginComplete(String userId) {
    dismissLoginDialog();
    setUserId(userId);

    try {
      getAccessToken(State.ON_LOGIN);
    } catch (SDKException e) {
      MLog.e(TAG, "getAccessToken error:", e);
    }
  }

  /**
   * Leaves the user id as it is; handleSessionResponse has already applied user_id when the URL
   * carried one.
   */
  public void onAlreadyLoggedIn(String userId) {
    dismissLoginDialog();

    try {
      getAccessToken(State.ON_LOGIN);
    } catch (SDKException e) {
      MLog.e(TAG, "getAccessToken error:", e);
    }
  }

  /**
   * Expects JSON shaped like
   * {"credentials":{"oauth_token":..,"oauth_token_secret":..,"expiresln":..}} or {"error":..}.
   * Empty input, unparsable JSON and a real error message each report code 500 to listeners and
   * return without touching the credentials. On success the token pair goes to setAuthToken.
   */
  public void parseCredentialsInfo(String credentialsJson) {
    // oauth related
    if (credentialsJson == null || credentialsJson.length() < 1) {
      com.ralnevan.android.Error errorCredentialsJson = new com.ralnevan.android.Error();
      errorCredentialsJson.setCode(500);
      errorCredentialsJson.setDescription("invalid sign");
      onLoginError(errorCredentialsJson);
      return;
    }
    JSONObject json = null;
    try {
      json = new JSONObject(credentialsJson);
    } catch (JSONException e) {
      MLog.e(TAG,e.toString());
    }
    if (json == null) {
      com.ralnevan.android.Error errorJson = new com.ralnevan.android.Error();
      errorJson.setCode(500);
      errorJson.setDescription("invalid sign");
      onLoginError(errorJson);
      return;
    }
    String error = json.optString("error");
    // optString gives an empty string for a missing key, and the literal text null is ignored too,
    // so only a real message counts as an error.
    if (error != null && error.length() > 0 &&!"null".equals(error.trim())) {
      com.ralnevan.android.Error e = new com.ralnevan.android.Error();
      e.setCode(500);
      e.setDescription(error);
      onLoginError(e);
      return;
    }
    JSONObject credentials = json.optJSONObject("credentials");
    String token = credentials.optString("oauth_token");
    String tokenSecret = credentials.optString("oauth_token_secret");
    // optInt yields 0 when expiresln is absent or not a number.
    int expiresln = credentials.optInt("expiresln");
    MLog.v(TAG,"successfully loading token " + token + "  " + "***");
    setAuthToken(token, tokenSecret, expiresln);
  }

  /**
   * Forwards the error to every listener and keeps them all registered.
   */
  @Override
  public void onLoginError(com.ralnevan.android.Error error) {
    List<Ralnevan.PlatformListener> listeners = Platform.getInstance().getPlatformListeners();
    for (Ralnevan.PlatformListener l : listeners) {
      l.onLoginError(error);
    }
  }

  public void parseAppInfo(String appInfoJson) {
  }

  /**
   * Takes a JSON array of entries; any entry whose type is remote_notification_token_update marks
   * a push token update as pending. A parse error is printed and leaves the flag as it was.
   */
  private void parseFeedbacks(String feedbacks) {
    try {
      JSONArray jsonArray = new JSONArray(feedbacks);
      for (int i = 0; i < jsonArray.length(); i++) {
        JSONObject entry = (JSONObject) jsonArray.get(i);
        if (entry.has("type") && entry.getString("type").equals("remote_notification_token_update"))
          mIsPendingUpdateToken = true;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Treats the reply URL as key/value pairs. user_id and feedbacks are applied first whatever else
   * the URL holds. After that only one of please_login, login_complete, credentialsInfo and
   * already_login is acted on, tested in that order.
   */
  @Override
  public void handleSessionResponse(String url) throws SDKException {
     MLog.d(TAG,"#################CNLoginController::handleSessionResponse("+url+")###############");
    Bundle urlBundle = UrlUtils.parseUrl(url);
    MLog.v(TAG,"urlBundle="+urlBundle);

    String userId = urlBundle.getString("user_id");
    if (userId != null) {
      setUserId(userId);
    }

    String feedbacks = urlBundle.getString("feedbacks");
    if (feedbacks != null) {
      parseFeedbacks(feedbacks);
    }

     if (urlBundle.containsKey("please_login")) {
       MLog.d(TAG,"####---please_login---####");
       MLog.v(TAG, "please_login received");
       // With other_user the visible SSO-begin page is opened so another account can sign in;
       // without it, listeners get onLoginRequired.
       if (urlBundle.containsKey("other_user")) {
         String loginUrl = ServerConfig.getInstance().getSslWebUrl() + "/_lg?sso=begin";
         
         LoadUrlOption option = new LoadUrlOption();
         option.showWebView = true;
         option.showProgress = true;
         option.checkTimeout = false;
         option.waitingForNgCommand = false;
         loadUrl(loginUrl, option);
         
       } else {
         onLoginRequired();
       }
     } else if (urlBundle.containsKey("login_complete")) {
       MLog.v(TAG, "login_complete: user_id=[" + userId + "]");
       onLoginComplete(userId);
     } else if (urlBundle.containsKey("credentialsInfo")) {
       MLog.v(TAG,"updating credentials info...");
       String credentialsJson = urlBundle.getString("credentialsInfo");
       String appInfoJson = urlBundle.getString("appInfo");
       String oauthExpiresIn = urlBundle.getString("oauth_expires_in");
    
       // TODO: move token saving function to Platform class
       mCredentials.setToken("");
       mCredentials.setTokenSecret("");
 
       // The switch is off during parsing so that setAuthToken inside it, which uses the JSON
       // expiresln, schedules nothing; the timer is started later by onTokenUpdated with the
       // expiry from oauth_expires_in.
       patchToggleTokenUpdater(false);
       parseCredentialsInfo(credentialsJson);
       patchToggleTokenUpdater(true);
       parseAppInfo(appInfoJson);
       dismissLoginDialog();
       
       if(mCredentials.getToken().length() == 0) {
         MLog.e(TAG,"No valid credential tokens.");
         return;
       }
 
       // Example: oauth_expires_in=7200 gives 7200, while 0, -5, abc or a missing value (parseInt
       // of null throws) all leave 3600.
       int expiresIn = 3600;  // set default value        
       try {
         expiresIn = Integer.parseInt(oauthExpiresIn);
         if (expiresIn <= 0)
           expiresIn = 3600; // set default value
       } catch (Exception e) {
         // keep the default value
       }
 
       onTokenUpdated(mCredentials.getToken(), mCredentials.getTokenSecret(), expiresIn,"");
     } else if (urlBundle.containsKey("already_login")) {
       MLog.v(TAG, "already_login: user_id=[" + userId + "]");
       dismissLoginDialog();
       MLog.v(TAG, "already_login received");
       onAlreadyLoggedIn(userId);
     }
   }

  /**
   * Reads the token pair straight from the reply URL rather than from JSON. The expiry is in
   * seconds, with the same fallback to 3600 when the value is missing, unparsable or not positive.
   */
  @Override
  public void handleTokenUpdateResponse(String url) {
     dismissLoginDialog();
     Bundle urlBundle = UrlUtils.parseUrl(url);
 
     String userId = urlBundle.getString("user_id");
     if (userId != null) {
       setUserId(userId);
     }
 
     String token = urlBundle.getString("oauth_token");
     String tokenSecret = urlBundle.getString("oauth_token_secret");
     
     // Unit:   Seconds
     int expiresIn = 3600;  // default value 
     try {
		expiresIn = Integer.parseInt(urlBundle.getString("oauth_expires_in"));
		if (expiresIn <= 0) {
		  expiresIn = 3600; // default value
		}
     }
     catch(Exception e) {
    	 // keep the default value
     }
     
     String appInfo = urlBundle.getString("app_info");
     MLog.v(TAG,"at handleTokenUpdateResponse:token" + token + ":tokenSecret:" + "***" + ":appInfo:" + appInfo);

     onTokenUpdated(token, tokenSecret, expiresIn, appInfo);
   }

  /**
   * SSO replies use the same parameters as session replies, so they are handled identically.
   */
  @Override
  public void handleSsoLoginResponse(String url) throws SDKException {
    handleSessionResponse(url);
   }

   @Override
   public void handleLoginCancelResponse(String url) throws SDKException {
     dismissLoginDialog();
   }

  /**
   * Answers the page's question of whether a target app can be launched. It resolves activities
   * for a VIEW intent on the given url and calls can_launch(n) back through the loader. n is the
   * 1-based position of the first listed package that handles the url; with no list it is 1 if any
   * app handles it; otherwise it is 0. Example: packages a:b:c with only b resolving gives
   * can_launch(2). Without a url key nothing is loaded.
   */
  @Override
  public void handleLaunchingResponse(String url) {
  	  MLog.d(TAG,"###############CNLoginController::handleLaunchingResponse("+url+")###########");
      Bundle urlBundle = UrlUtils.parseUrl(url);
      MLog.d(TAG,"!!!!!!##########urlBundle="+urlBundle+"##############!!!!!!!!!!!!!!!");
      if (urlBundle.containsKey("url")) {
          String outUrl = urlBundle.getString("url");
          Uri uri = Uri.parse(outUrl);
          Intent canLaunchIntent = new Intent(Intent.ACTION_VIEW, uri);
          List<ResolveInfo> installAppList = ActivityStorage.getInstance().getCurrent().getPackageManager().queryIntentActivities(canLaunchIntent,0);
          MLog.d(TAG,"installAppList" + installAppList);
          List<String> packageNameList = new ArrayList<String>();
          for(ResolveInfo resolveInfo :installAppList) {
              packageNameList.add(resolveInfo.activityInfo.packageName);
          }
          String[] packages = null;
          if (urlBundle.containsKey("packages")) {
            String pakagesString = urlBundle.getString("packages");
            if (pakagesString != null && pakagesString.length() > 0) {
                packages = pakagesString.split(":");
            }
          }
          // 1-based index of the first listed package that is installed, 0 if none
          int canlaunch = 0;
          if (packages != null) {
            for (int i = 0; i < packages.length; i++) {
              MLog.d(TAG,"!!!!!!!!##########packageName="+packages[i]+"###########!!!!!!!!!!");
              if (packageNameList.contains(packages[i])) {
            	  canlaunch = i + 1;
            	  break;
              }
            }
          } else if (packageNameList.size()>0) {
        	  canlaunch = 1;
          }

          String script = "javascript:can_launch("+ canlaunch +");";
          
          LoadUrlOption option = new LoadUrlOption();
          option.showWebView = false;
          option.showProgress = true;
          option.checkTimeout = true;
          option.waitingForNgCommand = false;
          loadUrl(script, option);

          return;
      } 
  }

  /**
   * Opens another app for a url from the server. The scheme ralnevan-cn-<appId> means the flow has
   * come back to this app, so it completes login with the current user id and launches nothing.
   * With no package list, the intent starts if any activity resolves it. With a list, it is pinned
   * to the first listed package that resolves and started. Otherwise nothing happens.
   */
  @Override
  public void handleOutgoingResponse(String url) {
  	  MLog.d(TAG,"##################CNLoginController::handleOutgoingResponse("+url+")###################");
      Bundle urlBundle = UrlUtils.parseUrl(url);
      MLog.d(TAG,"urlBundle="+urlBundle);
      if(urlBundle.containsKey("url")) {
          Activity ac = ActivityStorage.getInstance().getCurrent();
          String outUrl = urlBundle.getString("url");
          Uri uri = Uri.parse(outUrl);
          Intent intent = new  Intent(Intent.ACTION_VIEW,uri);
          String appId = Platform.getInstance().getAppId();
          if(intent.getScheme().equals("ralnevan-cn-"+appId))
          {
              try
              {
                  LoginController.getInstance().onLoginComplete(Platform.getInstance().getUserId());
              }
              catch (SDKException e)
              {
                  e.printStackTrace();
              }
              return;  
          }
          
          if(intent.getScheme().equals("ralnevan-cn")) {
              outUrl += "&packageName=" + ac.getPackageName();
              uri = Uri.parse(outUrl);
              intent = new Intent(Intent.ACTION_VIEW,uri);
          }

          MLog.d(TAG,"!!!!!!!!!!!!!###########handleNgcoreCommand out uri="+uri);
          MLog.d(TAG,"!!!!!!!!!!!!!###########handleNgcoreCommand out intent="+intent);
          List<ResolveInfo> installAppList = ac.getPackageManager().queryIntentActivities(intent,0);
          MLog.d(TAG,"installAppList" + installAppList);
          List<String> packageNameList = new ArrayList<String>();
          for(ResolveInfo resolveInfo :installAppList) {
              packageNameList.add(resolveInfo.activityInfo.packageName);
              MLog.d(TAG," packageNameList.add("+resolveInfo.activityInfo.packageName);
          }
          String[] packages = null;
          if(urlBundle.containsKey("packages")) {
              String packagesString = urlBundle.getString("packages");
              if (packagesString != null && packagesString.length() > 0) {
                  packages = packagesString.split(":");
              }
          }
          if (packages == null) {
            if( packageNameList.size() > 0) {
              ac.startActivity(intent);
            }
          }
          else {
            for (int i = 0; i < packages.length; i++) {
              MLog.d(TAG,"startActivity packageName="+packages[i]);
              if (packageNameList.contains(packages[i])) {
                MLog.d(TAG,"startActivity packageName found");
                intent.setPackage(packages[i]);
                ac.startActivity(intent);
                return;
              }
            }
          }
      }
  }

  /**
   * The user id lives in Platform, so other parts of the SDK read the same value.
   */
  private void setUserId(String userId) {
    Platform.getInstance().setUserId(userId);
  }

  /**
   * Every token path ends here. It stores the token, reschedules the refresh through setAuthToken,
   * and runs the post-login steps once when a login is awaited. The flag is cleared at the end in
   * every case, so later refreshes repeat none of those steps.
   */
  public void onTokenUpdated(String token, String tokenSecret, int expiresIn, String appInfo) {
    mCredentials.setToken(token);
    mCredentials.setTokenSecret(tokenSecret);
    setAuthToken(token, tokenSecret, expiresIn);
    if (isWaitingLoginComplete)
    {
        GlobalVAR.userid = Platform.getInstance().getUserId();
      
        Activity activity = ActivityStorage.getInstance().getCurrent();
        // The outer test excludes TW and the inner test picks CN, so only CN starts the push
        // service.
        if ((GlobalVAR.REGION != Ralnevan.Region.TW)) {
          if (GlobalVAR.REGION == Ralnevan.Region.CN) {
            NotificationService.startService(activity);
          }
        }
      
        //get dynamicmenu
        NotifyHandler.getInstance().getDynamicMenu();
        MLog.d(TAG,"get DynamicMenu ");
    
        MLog.d(TAG,"naked: "+GlobalVAR.nakedFlag); 
        
        //create shortcut
        if(!GlobalVAR.isShortCut && GlobalVAR.nakedFlag.equals("0")) 
        {                   
          ShortCutUtils sUtils = new ShortCutUtils(GlobalVAR.gameActivity);
          sUtils.createShortCut();
        }
      
        List<Ralnevan.PlatformListener> listeners_copy = Platform.getInstance().getPlatformListeners();
        
        MLog.d(TAG,"-----listeners_.size():---------" + listeners_copy.size());
        
        // Each listener is notified once and then removed.
        for (Ralnevan.PlatformListener l : listeners_copy) {
            l.onLoginComplete(Platform.getInstance().getUserId());
            Platform.getInstance().removePlatformListener(l);
        }
    }
      
    isWaitingLoginComplete = false;
  }

  /**
   * Returns the shared object itself, so callers see every later change to the token.
   */
  @Override
  public Credentials getCredentials() {
    // oauth related
    return mCredentials ;
  }

  @Override
  public void onPause() {
    // Stops the scheduled refresh; from the second resume on, onResume requests a new token, and
    // its arrival restarts the timer.
    stopTokenUpdater();
  }

  private void patchToggleTokenUpdater(boolean toggle) {
    mTokenUpdaterSwitch = toggle;
  }

  /**
   * Replaces any running timer. The interval is 75% of the lifetime: expiresIn 3600 gives
   * 2,700,000 ms, so the first refresh comes after that delay and then repeats at that period. It
   * must run on a thread with a Looper, because new Handler() needs one, and that thread then runs
   * each getAccessToken(DEFAULT).
   */
  private synchronized void kickTokenUpdater(final int expiresIn) {
    if (mTokenUpdaterSwitch == false) {
      MLog.d(TAG,"kickTokenUpdater() called, but this is disabled.");
      return;
    }
      
    if (null != mTokenUpdateTimer) {
      stopTokenUpdater();
    }
          
    mTokenUpdaterHandler  = new Handler();
    // Passing false makes the timer thread non-daemon.
    mTokenUpdateTimer = new Timer(false);

    final long interval = (long)(expiresIn*1000*0.75);
    mTokenUpdateTimer.scheduleAtFixedRate(new TimerTask() {
        public void run() {
          // stopTokenUpdater may clear the handler on another thread while this runs.
          Handler handler = mTokenUpdaterHandler;
          if (handler == null) {
            return;
          }
          handler.post(new Runnable(){
        	  public void run() {
        		  try {
        			  MLog.d(TAG,"The access token updating now...");
        			  getAccessToken(State.DEFAULT);
        		  } catch (SDKException e) {
        			  e.printStackTrace();
        		  }
        	  }
          });
        }
      }
    , interval // delay
    , interval // period
    );
  }

  /**
   * Cancelling stops future ticks; clearing the handler makes any tick already running return
   * without posting.
   */
  private synchronized void stopTokenUpdater() {
    if (null != mTokenUpdateTimer) {
      MLog.d(TAG,"Stop tokenUpdater.");
      mTokenUpdateTimer.cancel();
      mTokenUpdateTimer.purge();
      mTokenUpdaterHandler = null;
      mTokenUpdateTimer = null;
    }
  }

  /**
   * Inflates the splash layout and picks the landscape image when the screen is wider than tall,
   * or the portrait image otherwise, scaled to the screen width. It labels the screen SANDBOX in
   * sandbox mode and adds it over the current activity's content. After 2000 ms on this thread's
   * looper it tells Platform the splash is complete. An error while setting the image or label is
   * logged, and the view is still added.
   */
  @Override
  public void showSplashScreen() {
    MLog.v(TAG,"showing splash screen");
    mSplashView = RalnevanResource.getInstance().getLayoutForView("ralnevan_splash");
    try {
      CNServerConfig cnServerConfig = (CNServerConfig)CNServerConfig.getInstance();
      RalnevanResource resource = RalnevanResource.getInstance();
      ImageView splashImageView = (ImageView)mSplashView.findViewById(RalnevanResource.getInstance().getId("splash_imageview"));
      DisplayMetrics dm = new DisplayMetrics();
      int screenWidth, screenHeight;
      ActivityStorage.getInstance().getCurrent().getWindowManager().getDefaultDisplay().getMetrics(dm);
      screenWidth = dm.widthPixels;
      screenHeight = dm.heightPixels;
      if(screenHeight < screenWidth){
	      splashBitmap = ImageManager.getCorrectSizeBitmap(Ralnevan.getCurrentActivity(),resource.getDrawableForId("ralnevan_splash_l"),screenWidth);
	      MLog.e(TAG, "LANDSCAPE");
      } else {
	      splashBitmap = ImageManager.getCorrectSizeBitmap(Ralnevan.getCurrentActivity(),resource.getDrawableForId("ralnevan_splash_p"),screenWidth);
	      MLog.e(TAG, "PORTRAIT");
      }
      splashImageView.setImageBitmap(splashBitmap);

      if (cnServerConfig.getServerMode() == Ralnevan.ServerMode.SANDBOX) {
        TextView splash_label = (TextView)mSplashView.findViewById(RalnevanResource.getInstance().getId("splash_textview"));
        splash_label.setText("SANDBOX");
      }
    } catch (Exception e) { 
      MLog.e(TAG,e.toString());
    }
    ActivityStorage.getInstance().getCurrent().addContentView(mSplashView,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT));

    mSplashHandler = new Handler();
    mSplashHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        Platform.getInstance().onSplashComplete();
      }}, 2000);
  }

  @Override
  public void showSplashScreen(int layoutXmlId) {
  }

  /**
   * Does nothing while a forced upgrade is flagged, so the splash stays up. Otherwise, on the UI
   * thread, the bitmap is taken out of the ImageView before being recycled, so the view never
   * draws a recycled bitmap.
   */
  @Override
  public void hideSplashScreen() {
      MLog.v(TAG,"hides splash screen");
      if(ForceUpgradeModel.isForced) {
    	  return;
      }
      Ralnevan.getCurrentActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (mSplashView != null) {
            mSplashView.setVisibility(View.INVISIBLE);
            ((ImageView)mSplashView.findViewById(RalnevanResource.getInstance().getId("splash_imageview"))).setImageBitmap(null);
            if (splashBitmap != null) {
              splashBitmap.recycle();
            }
          }
        }
      });
  }

  /**
   * Turns cookie text such as 'a=1; b=2' into {a:1, b:2}; a name without '=' maps to an empty
   * string. A pair whose value contains another '=' splits into more than two parts and is
   * skipped. A null cookie string gives an empty map.
   */
  private static HashMap<String, String> getUrlCookies(String url) {
    CookieManager cookieManager = CookieManager.getInstance();
    String cookies = cookieManager.getCookie(url);
    HashMap<String,String> kvs = new HashMap<String,String>();
    if (cookies != null) {
      String[] pairs = cookies.split(";");
      for(String s : pairs) {
        String[] kv = s.split("=");
        if (kv.length == 1)
          kvs.put(kv[0].trim(), "");
        if (kv.length == 2)
          kvs.put(kv[0].trim(), kv[1].trim());
      }
    }
    return kvs;
  }
  
  /**
   * Expires each cookie currently sent to the API SSL server by rewriting it under the cookie
   * domain, then lets the manager drop expired entries; the before and after cookie text is
   * logged.
   */
  public static void eraseSdkCookie() {
    String baseUrl = GlobalVAR.API_SSL_SERVER;
    String domain = GlobalVAR.COOKIE_DOMAIN;
    CookieManager cookieManager = CookieManager.getInstance();
    MLog.d(TAG,"cookies pre:"+cookieManager.getCookie(baseUrl));
    HashMap<String,String> cookies = getUrlCookies(baseUrl);
    Set<String> keys = cookies.keySet();
    for(String key : keys) {
      MLog.v(TAG,"removing:" + key);
      // expire each cookie by setting a past date
      cookieManager.setCookie(baseUrl, key + "=null;expires=Thu, 01 Jan 1970 00:00:00 GMT;domain=" + domain );
    }
    cookieManager.removeExpiredCookie();
    MLog.d(TAG,"cookies post:"+cookieManager.getCookie(baseUrl));
  }
  
  // TODO：do we use this code ? or we should use logout _lgo to clear cookie.
  public static void clearCookie() {
    CookieSyncManager.createInstance(Ralnevan.getCurrentActivity().getApplicationContext());
    CookieManager.getInstance().removeAllCookie();
  }

  /**
   * Loads /_logout with progress shown, then clears local state. deleteUserSession empties the
   * token, stops the refresh and blanks the user id. eraseSdkCookie expires every cookie for the
   * API host, and setSDKCookies writes the SDK cookies back so later requests still identify
   * device and game. If the SSL web URL cannot be read, nothing at all is done.
   */
  @Override
  public void logout() {

    String url = "";
    try {
      url = ServerConfig.getInstance().getSslWebUrl() + "/_logout";
    } catch (SDKException e) {
      e.printStackTrace();
      return;
    }
    
    LoadUrlOption option = new LoadUrlOption();
    option.showWebView = false;
    option.showProgress = true;
    option.checkTimeout = true;
    option.waitingForNgCommand = false;
    
    loadUrl(url, option);
    
    deleteUserSession();//must invoked before setSdkCookies();
    eraseSdkCookie();
    setSDKCookies();
  }

  @Override
  public void onResume() {
    Activity activity = ActivityStorage.getInstance().getCurrent();
    Intent intent = activity.getIntent();
    MLog.d(TAG,"onResume() intent="+intent);
    MLog.d(TAG,"onResume() data="+intent.getDataString());

    Bundle extras = intent.getExtras();

    MLog.d(TAG, "Invoking intent=" + intent.toString());
    MLog.d(TAG, "Intent data=" + intent.getDataString());
    MLog.d(TAG, "Intent extras=" + intent.getExtras());

    if(extras != null ) {
      for (String key : intent.getExtras().keySet()) {
        MLog.d(TAG,key + ":" + intent.getExtras().get(key).toString());
      }
    }

    if (extras != null ) {
      // TODO: get token from extra data.
      MLog.d(TAG,"onResume() uri="+extras.getString("uri"));
      try {
        if (extras.getString("uri") != null) {
          URI uri = new URI(extras.getString("uri"));
          loginBySsoToken(getQueryMap(uri.getQuery()).get("token"));
          return;
        }
      } catch (Exception e) {
        // A bad uri or a missing query is logged here, and the method goes on to the remaining
        // cases.
        MLog.e(TAG,"failed to get token",e);
      }
    }

    Bundle b = intent.getBundleExtra(EXTRA_KEY);
    if (b != null) {
      // TODO: implements
      MLog.w(TAG,"NOT IMPLEMENTED YET!  onResume() bundle=" + b.toString());
      intent.removeExtra(EXTRA_KEY);
    }

    if (mHasCalledResume) {
      try {
        getAccessToken(State.ON_RESUME);
      } catch (SDKException e) {
        MLog.w(TAG, "updateAccessToken() failed.", e);
      }
    }
    mHasCalledResume = true;    
  }

  /**
   * Opens the SSO-end page visibly with no timeout, appending the token exactly as received; if
   * the SSL web URL cannot be read, nothing is loaded.
   */
  private void loginBySsoToken(String token) {

    String loginUrl = "";
    try {
        loginUrl = ServerConfig.getInstance().getSslWebUrl() + "/_lg?sso=end&token=" + token;
    } catch (SDKException e) {
        e.printStackTrace();
        return;
    }
    
    LoadUrlOption option = new LoadUrlOption();
    option.showWebView = true;
    option.showProgress = true;
    option.checkTimeout = false;
    option.waitingForNgCommand = false;
    
    loadUrl(loginUrl, option);
    
  }

  /**
   * Example: 'token=abc&x=' gives {token:abc, x:''}, and 'flag' gives {flag:''}. For 'a=b=c' the
   * value is b, and for a repeated name the last value wins. A null query throws here, and
   * onResume's catch logs it.
   */
  private static Map<String, String> getQueryMap(String query) {
      String[] params = query.split("&");
      Map<String, String> map = new HashMap<String, String>();
      for (String param : params) {
           String name = param.split("=")[0];
          map.put(name, param.split("=").length > 1 ? param.split("=")[1] : "");
      }
      return map;
  }

  /**
   * Every exception is printed and swallowed, so no caller here learns that a load failed.
   */
  private void loadUrl(String url, LoadUrlOption option) {
    try {
      MLog.d(TAG, "loading url:" + url);
      mLoginProcess.loadUrl(url, option);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Empties the token pair, stops the refresh and blanks the user id, but leaves listeners and
   * cookies alone.
   */
  private void deleteUserSession() {
    mCredentials.setToken("");
    mCredentials.setTokenSecret("");
    stopTokenUpdater();
    Platform.getInstance().setUserId("");
  }

  /**
   * Follows the credentialsInfo branch of handleSessionResponse, but takes the caller's expireIn
   * as it is and calls onTokenUpdated even when parsing left the token empty.
   */
  public void updatingCredentialsInfo(String credentialsJson, String appInfo, int expireIn) {
    MLog.v(TAG,"updating credentials info...");
    patchToggleTokenUpdater(false);
    parseCredentialsInfo(credentialsJson);
    patchToggleTokenUpdater(true);
    parseAppInfo(appInfo);
    onTokenUpdated(mCredentials.getToken(), mCredentials.getTokenSecret(), expireIn, "");
  }

  /**
   * Debug login: a signed GET to /_sdk_debug_auth on the SP web SSL host, carrying the id,
   * password and a fixed callback, signed with the controller's current credentials. It is sent
   * through Volley instead of the login process. The body goes to handleDebugLoginResponse, and a
   * network failure reports code 500 with the error text. The waiting flag is set first, so a
   * later onTokenUpdated runs the post-login steps.
   */
  @Override
  public void loginWithUsernameAndPassword(String username, String password){
    isWaitingLoginComplete = true;
    String url="";
    try
    {
    	url = HostConfig.getInstance().getSPWebSSLUrl() + "/_sdk_debug_auth";
    }
    catch(SDKException exe){
    	MLog.e(TAG, exe.toString());
    }
    OAuth oauth = new OAuth();
    String httpMethod = "GET";
    Credentials credentials = null;
    TreeMap<String, String> requestParameters = new TreeMap<String, String>();
    requestParameters.put("debug_login_id", username);
    requestParameters.put("debug_login_pw", password);
    requestParameters.put("oauth_callback", "ngcore:///oauth_callback");
    try {
		credentials = LoginController.getInstance().getCredentials();
	} catch (SDKException e) {
		e.printStackTrace();
	}
    oauth.setCredentials(credentials);
    oauth.completeRequest(httpMethod, url, requestParameters);
    
    url +="?"+ oauth.getQueryStrings();
    final MbgStringRequest request = new  MbgStringRequest(url, new Response.Listener<String>(){

		@Override
		public void onResponse(String response) {
			handleDebugLoginResponse(response);
		}
    	
    }, new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
          onLoginError(new com.ralnevan.android.Error(500, String.valueOf(error)));
        }
    });
    
    request.setHeader("User-Agent", "Android");
    VolleyManager.getInstance(Ralnevan.getCurrentActivity()).onRunHttp(request);
  }

/**
 * Tells every listener that login was cancelled and keeps them registered.
 */
@Override
public void onLoginCancel() {
	List<Ralnevan.PlatformListener> listeners = Platform.getInstance().getPlatformListeners();
    for (Ralnevan.PlatformListener l : listeners) {
      l.onLoginCancel();
    }
}

/**
 * Removes every platform listener, so none of the notifications above reach anyone until new ones
 * register.
 */
@Override
public void removeAllListenerByLoginListener() {
	Platform.getInstance().removeAllPlatformListeners();
}
}
