/*
 * This is the static entry point a game uses to set up and drive the SDK. initialize registers
 * layout and drawable ids, stores the app credentials and reads an optional internal JSON debug
 * config. It then pushes the root activity and installs the server-config, login, confirm-dialog
 * and web-dialog singletons for the chosen region, and finally marks the platform ready. The
 * lifecycle hooks forward to the platform, data collection, alliance, cross-promotion and
 * advertising modules and keep a shared paused flag. The current activity is shared through
 * ActivityStack and ActivityStorage, and the region branches in init read it, so the push must
 * come before them.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Environment;
import android.util.Log;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.sydelix.advertise.RalnevanAdvertise;
import com.sydelix.alliance.RalnevanAlliance;
import com.ralnevan.android.cn.CNConfirmDialogController;
import com.ralnevan.android.cn.CNLoginController;
import com.ralnevan.android.cn.CNServerConfig;
import com.ralnevan.android.cn.CNWebDialogController;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.cn.datacollect.DataCollectCenter;
import com.ralnevan.android.cn.sydelix.androidpn.client.CommonUtilities;
import com.ralnevan.android.cn.dynamicmenubar.DynamicMenuBarController;
import com.ralnevan.android.cn.utils.Utility;
import com.ralnevan.android.cn.widget.CNSlideDialog;
import com.ralnevan.android.jp.JPConfirmDialogController;
import com.ralnevan.android.jp.JPLoginController;
import com.ralnevan.android.jp.JPServerConfig;
import com.ralnevan.android.jp.JPWebDialogController;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.cn.CNHostConfig;
import com.ralnevan.android.social.common.Session;
import com.ralnevan.android.social.tw.TWHostConfig;
import com.ralnevan.android.unity3d.OnLogoutListener;
import com.ralnevan.android.unity3d.RalnevanEvent;
import com.ralnevan.android.unity3d.RalnevanEventListener;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.PreferencesUtils;
import com.ralnevan.mobagexpromotion.ActivityStack;
import com.ralnevan.mobagexpromotion.ActivityStorage;
import com.ralnevan.mobagexpromotion.RalnevanXPromotion;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Ralnevan {
    private static final String TAG = "Ralnevan";

    /**
     * This is the XML start tag that getPlatformEnvironment looks for. Its PLATFORM_ENV attribute
     * carries the environment name.
     */
    private static final String NATIVE_SDK_INIT_VALUE_TAG = "native_sdk_init_value";
    private static final String PLATFORM_ENV = "platformEnv";
    /**
     * These are the only two environment names that map to a named mode. Any other value becomes
     * RESERVED0.
     */
    private static final String SANDBOX_ENV = "SANDBOX";
    private static final String PRODUCTION_ENV = "PRODUCTION";

    /**
     * The flag starts true, so isRootActivityPaused reports paused until the first onResume or
     * onRestart. onPause and onStop set it back to true.
     */
    private static boolean _rootActivityPaused = true;

    public static MarketCode getMarketCode() {
        return Platform.getInstance().getMarketCode();
    }
    
    public static String getSdkVersion() {
        return Platform.getInstance().getSdkVersion();
    }

    public static void loginWithUsernameAndPassword(String user, String pass) {
        try {
            LoginController.getInstance().loginWithUsernameAndPassword(user, pass);
        } catch (SDKException e) {
            MLog.e(TAG, e.toString());
        }
    }

    /**
     * Setting the current activity right after the push keeps ActivityStorage pointing at the top
     * of the stack.
     */
    public static void pushActivity(Activity activity) {
        ActivityStack.getInstance().push(activity);
        ActivityStorage.getInstance().setCurrent(activity);
    }

    public static void popActivity(Activity activity) {
        ActivityStack.getInstance().popIfMe(activity);
        // After the pop attempt, storage is reset to whatever the stack now has on top, so it
        // follows the stack rather than the argument.
        ActivityStorage.getInstance().setCurrent(ActivityStack.getInstance().peek());
    }

    public static Activity getCurrentActivity() {
        return ActivityStorage.getInstance().getCurrent();
    }

    public static void setCurrentActivity(Activity activity) {
        // Unlike pushActivity, this leaves the stack alone but also passes the activity on to the
        // alliance module.
        ActivityStorage.getInstance().setCurrent(activity);
        RalnevanAlliance.getInstance().setCurrentActivity(activity);
    }

    private static void registerResources(int splash, int close, int coinBlue, int coinWhite, int marketCode) {
        Platform.getInstance().registerResources(splash, close, coinBlue, coinWhite, marketCode);
    }

    /**
     * The order matters. Resource ids and credentials come first, then the debug config and log
     * level, then the activity push, Platform setup and the host config. After that come the
     * region controllers, and last come the development host overrides, which need the
     * ServerConfig installed by init.
     */
    public static void initialize(final Region region, final ServerMode serverMode, final String consumerKey, final String consumerSecret, String appId, final Activity rootActivity)
            throws PackageManager.NameNotFoundException, ClassNotFoundException, XmlPullParserException, IOException {
        RalnevanResource R = RalnevanResource.getInstance();
        // The five ids are looked up by resource name through RalnevanResource and handed to
        // Platform in the parameter order registerResources expects.
        registerResources(R.getLayoutForId("ralnevan_splash"), R.getDrawableForId("ralnevan_close"),
                R.getDrawableForId("ralnevan_coin_blue"), R.getDrawableForId("ralnevan_coin_white"), 
                            R.getXmlForId("ralnevan_market"));
        GlobalVAR.gameId = appId;
        // The credentials are persisted to common preferences only when the root activity is not a
        // RalnevanActivity.
        if (!(rootActivity instanceof RalnevanActivity)) {
            PreferencesUtils pUtils = new PreferencesUtils(rootActivity);
            pUtils.setCommonString("mbga_appid", appId);
            pUtils.setCommonString("mbga_consumerKey", consumerKey);
            pUtils.setCommonString("mbga_consumerSecret", consumerSecret);
        }
        // This is null when the internal file is absent or its text is not valid JSON. Both
        // setupLogLevel and loadHostConfigForDevelopment accept null.
        JSONObject developmentConfig = loadDevelopmentConfig(rootActivity);

        // The log flags are set before the verbose dump below, so that dump obeys the file's
        // VerboseLogEnabled setting.
        setupLogLevel(developmentConfig);
        MLog.v(TAG, "developmentConfig:" + developmentConfig);


        // The push has to precede init, because init's CN and TW branches take the application
        // context from ActivityStorage's current activity.
        pushActivity(rootActivity);
        CookieSyncManager.createInstance(rootActivity.getApplication().getApplicationContext());
        // Initialize Platform.
        Platform.getInstance().initialize(rootActivity, appId, region, serverMode, consumerKey, consumerSecret);

        // US matches none of these branches, so for US the value installed as the HostConfig
        // instance stays null.
        HostConfig hostConfig = null;
        if(region.equals(Region.CN)){
            hostConfig = new CNHostConfig();
        }else if (region.equals(Region.JP)) {
            // JP reads the same hosts as CN.
            hostConfig = new CNHostConfig();
        }else if(region.equals(Region.TW)){
        	hostConfig = new TWHostConfig();
        }

        HostConfig.setInstance(hostConfig);
        // A failure to load the host config is only logged, and initialization goes on.
        try {
            HostConfig.getInstance().loadConfig(serverMode);
        } catch (SDKException e) {
                MLog.e(TAG, "HostConfig is not initialized.", e);
        }

        Session.getInstance().setCarrier(Platform.getInstance().getCarrier());

        init(region, serverMode, consumerKey, consumerSecret, appId);
        // This runs after HostConfig.loadConfig, so the JSON host values overwrite those chosen
        // for serverMode. It also runs after init, because it calls refresh on the ServerConfig
        // that init installs.
        loadHostConfigForDevelopment(region, serverMode, developmentConfig);
        // Initialize global variables
        GlobalVAR.initServerVariable();

    }

    /**
     * Each region branch sets the GlobalVAR region and installs a ServerConfig, then a
     * LoginController, a ConfirmDialogController and a WebDialogController. An SDKException inside
     * a branch is logged, and the controllers after it in that branch stay unset.
     */
    private static void init(final Region region, final ServerMode serverMode, final String consumerKey,
            final String consumerSecret, String appId) {
        if (region == Region.JP) {
            new GlobalVAR().setRegion(Region.JP);

            JPServerConfig config = new JPServerConfig(region);
            config.setServerMode(serverMode);
            ServerConfig.setInstance(config);

            try {
                JPLoginController loginController = new JPLoginController();
                loginController.setConsumerInfo(consumerKey, consumerSecret);

                // Only the JP controller receives the splash layout id that initialize registered.
                // The CN controller's showSplashScreen takes no argument.
                loginController.showSplashScreen(Platform.getInstance().getSplashLayoutId());
                LoginController.setInstance(loginController);

                ConfirmDialogController.setInstance(new JPConfirmDialogController());

                final JPWebDialogController webDialogController = new JPWebDialogController();
                webDialogController.registerResources(Platform.getInstance().getCloseButtonId());
                WebDialogController.setInstance(webDialogController);

            } catch (SDKException e) {
                MLog.e(TAG, "initialize error:", e);
            }

        } else if (region == Region.CN) {
            new GlobalVAR().setRegion(Region.CN);

            CNServerConfig config = new CNServerConfig(region);
            config.setServerMode(serverMode);
            ServerConfig.setInstance(config);

            try {
                CNLoginController loginController = new CNLoginController();
                loginController.setConsumerInfo(consumerKey, consumerSecret);
                loginController.showSplashScreen();
                // CN hides the splash right after showing it when GlobalVAR.hideSplash is exactly
                // "1". The null check comes first, so an unset value keeps the splash up.
                if (GlobalVAR.hideSplash != null && GlobalVAR.hideSplash.equals("1")) {
                    loginController.hideSplashScreen();
                }
                LoginController.setInstance(loginController);

                ConfirmDialogController.setInstance(new CNConfirmDialogController());

                final CNWebDialogController webDialogController = new CNWebDialogController();
                webDialogController.registerResources(Platform.getInstance().getCloseButtonId());
                WebDialogController.setInstance(webDialogController);
            } catch (SDKException e) {
                MLog.e(TAG, "initialize error:", e);
            }
            // This write sits outside the try, so XMPP_REGION is stored even when controller setup
            // threw.
            PreferencesUtils pUtils = new PreferencesUtils(ActivityStorage.getInstance().getCurrent()
                    .getApplicationContext());
            pUtils.setCommonString("XMPP_REGION", region.name());
        }else if (region == Region.TW) {
            new GlobalVAR().setRegion(Region.TW);

            // TW reuses CNServerConfig and passes its own region to it.
            CNServerConfig config = new CNServerConfig(region);
            config.setServerMode(serverMode);
            ServerConfig.setInstance(config);
            
            // TW stores XMPP_REGION and starts GCM registration before building the controllers,
            // so both happen even if the login controller fails.
            PreferencesUtils pUtils = new PreferencesUtils(ActivityStorage.getInstance().getCurrent().getApplicationContext());
            pUtils.setCommonString("XMPP_REGION",region.name());

            CommonUtilities.initializeGCMRegister(getCurrentActivity(),serverMode);
            
            try {
                CNLoginController loginController = new CNLoginController();
                loginController.setConsumerInfo(consumerKey, consumerSecret);
                loginController.showSplashScreen();
                LoginController.setInstance(loginController);

                ConfirmDialogController.setInstance(new CNConfirmDialogController());

                final CNWebDialogController webDialogController = new CNWebDialogController();
                webDialogController.registerResources(Platform.getInstance().getCloseButtonId());
                WebDialogController.setInstance(webDialogController);
            } catch (SDKException e) {
                MLog.e(TAG, "initialize error:", e);
            }
        }

        // The ready flag is set whatever happened above, including logged SDKExceptions and a
        // region with no branch. isInitialized reports this flag.
        Platform.getInstance().setReady(true);
    }

    public static void tick(){}

    public static void registerTick() {
        Platform.getInstance().registerTick();
    }

    public static void registerRalnevanResource(Activity activity,String class_Resouce){

        RalnevanResource R = RalnevanResource.getInstance();
        // If resource initialization fails, only a debug line is logged and setup continues.
        try{  R.initialize(activity);}
        catch(Exception e){
            Log.d(TAG,"Resource h");
        }

        // The user-agent string is taken from a throwaway WebView built on the application
        // context.
        GlobalVAR.userAgent = new WebView(activity.getApplicationContext()).getSettings().getUserAgentString();
        GlobalVAR.init(activity);

        // Initialize Datacollect
        DataCollectCenter.getInstance().init(activity.getApplicationContext());

        // Data collection is initialized first, then device, network and game info are gathered in
        // that order.
        DataCollectCenter dc = DataCollectCenter.getInstance();
        // get Device Info
        dc.getDeviceInfo();
        // get NetWork Status
        dc.getNetWorkStatus();
        // get Game Info
        dc.getGameInfo();
    }


    public static void addPlatformListener(final PlatformListener listener) {
        Platform.getInstance().addPlatformListener(listener);
    }

    public static void removePlatformListener(final PlatformListener listener) {
        Platform.getInstance().removePlatformListener(listener);
    }

    /**
     * The listener hears the login events as RalnevanEvents: it is registered as a platform
     * listener that turns each login callback (and the dashboard's close) into its event.
     */
    public static void addListener(final RalnevanEventListener listener) {
        addPlatformListener(new PlatformListener() {
            @Override
            public void onLoginRequired() {
                listener.onEvent(new RalnevanEvent(RalnevanEvent.LOGIN_REQUIRED, null));
            }

            @Override
            public void onDashboardClose() {
                listener.onEvent(new RalnevanEvent(RalnevanEvent.DASHBOARD_WILL_CLOSE, null));
            }

            @Override
            public void onLoginComplete(String userId) {
                listener.onEvent(new RalnevanEvent(RalnevanEvent.LOGIN_COMPLETE, userId));
            }

            @Override
            public void onLoginError(Error error) {
                listener.onEvent(new RalnevanEvent(RalnevanEvent.LOGIN_ERROR, error));
            }

            @Override
            public void onLoginCancel() {
                listener.onEvent(new RalnevanEvent(RalnevanEvent.LOGIN_CANCEL, null));
            }

            // User freeze, splash completion and account switch produce no event for a
            // RalnevanEventListener.
            @Override
            public void onUserFreeze() {
            }

            @Override
            public void onSplashComplete() {
            }

            @Override
            public void onSwitchAccount() {
            }
        });
    }

    /**
     * Asks the user to confirm; yes logs out through the login controller (which ends the session
     * at once), drops the sign-on token kept on the device (as the portal's logout does, so the
     * next login check asks for a login) and completes, no keeps the login and cancels. Without a
     * dialog or a login controller nothing is logged out, which also answers as a cancel.
     */
    public static void logout(final OnLogoutListener listener) {
        try {
            // The dialog has an empty title, a logout confirmation question, and confirm and
            // cancel button labels.
            ConfirmDialogController.getInstance().showConfirmYesNoDialog("", "确定要退出登录吗？", "确定", "取消",
                    new ConfirmDialogController.YesNoOnClickListener() {
                @Override
                public void onClickYes() {
                    // Logout and token removal share one try. If logout throws, the token stays
                    // and the listener gets a cancel, and the return keeps onLogoutComplete from
                    // firing as well.
                    try {
                        LoginController.getInstance().logout();
                        Utility.removeToken();
                    } catch (SDKException e) {
                        MLog.e(TAG, e.toString());
                        listener.onLogoutCancel();
                        return;
                    }
                    listener.onLogoutComplete();
                }

                @Override
                public void onClickNo() {
                    listener.onLogoutCancel();
                }
            });
        } catch (SDKException e) {
            MLog.e(TAG, e.toString());
            listener.onLogoutCancel();
        }
    }

    public static void checkLoginStatus() {
        try {
            // This goes through CNLoginController.getInstance for every region.
            CNLoginController.getInstance().checkLoginStatus();
        } catch (SDKException e) {
            MLog.e(TAG, e.toString());
        }
    }

    public static void showLoginDialog() {
        try {
            LoginController.getInstance().showLoginDialog();
        } catch (SDKException e) {
            MLog.e(TAG, e.toString());
        }
    }

    public static void showLogoutDialog(final OnLogoutComplete onComplete) {
        // This adapts OnLogoutComplete to OnLogoutListener: a completed logout calls onSuccess and
        // a cancel calls onCancel.
        logout(new OnLogoutListener() {
            @Override
            public void onLogoutComplete() {
                onComplete.onSuccess();
            }

            @Override
            public void onLogoutCancel() {
                onComplete.onCancel();
            }
        });
    }

    public static void hideSplashScreen() {
        try {
            LoginController.getInstance().hideSplashScreen();
        } catch (SDKException e) {
            // Here a failure is printed as a stack trace rather than logged through MLog.
            e.printStackTrace();
        }
    }

    public static boolean isRootActivityPaused() {
        return _rootActivityPaused;
    }

    public static void onCreate() {
        // The menu-bar reference taken here is released by unRegRef in onStop.
        DynamicMenuBarController.regRef();
        
        // Initialize Xpromotion
        RalnevanXPromotion.getInstance().onCreate();
    }

    public static void onPause() {
        // The flag is set before anything else, so it reads paused even if a later step fails.
        _rootActivityPaused = true;
        Platform.getInstance().pause();

        try {
            // Both controllers sit in one try, so if the login controller is unavailable, the web
            // dialog's onPause is skipped.
            LoginController.getInstance().onPause();
        
            WebDialogController.getInstance().onPause();

        } catch (SDKException e) {
            e.printStackTrace();
        }
        
        // Stop Datacollect 
        DataCollectCenter.getInstance().end();

        // stop alliance access
        RalnevanAlliance.getInstance().onPause(Ralnevan.getCurrentActivity());
        
        // Stop Xpromotion
        RalnevanXPromotion.getInstance().onPause();
    }

    public static void onResume() {
        // onResume undoes onPause. It restarts data collection and resumes cross-promotion with
        // launch tracking, bubble and floating display all on, then advertising and alliance, each
        // with the current activity.
        _rootActivityPaused = false;
        Platform.getInstance().resume();

        // Start Datacollect 
        DataCollectCenter.getInstance().start();

        // Resume Xpromotion
        RalnevanXPromotion.getInstance().onResume(Ralnevan.getCurrentActivity(),
    			true /*trackLaunch*/, 
    			true /*isShowBubble*/,
    			true /*isShowFloating*/);
        
        // Use RalnevanAdvertise
        RalnevanAdvertise.getInstance().doResume(Ralnevan.getCurrentActivity());

        // start alliance access
        RalnevanAlliance.getInstance().onResume(getCurrentActivity());
    }
    
    public static void onWindowFocusChanged(boolean hasFocus) {
    	RalnevanXPromotion.getInstance().onWindowFocusChanged(hasFocus);
    }

    public static void onDestroy() {
        RalnevanXPromotion.getInstance().onDestroy(Ralnevan.getCurrentActivity());
    }

    public static void onStop() {
        _rootActivityPaused = true;
        Platform.getInstance().stop();
        // The helper is destroyed once and then nulled, so a later onStop skips it.
        if(GlobalVAR.sdkHelper!=null){
            GlobalVAR.sdkHelper.destroy();
            GlobalVAR.sdkHelper = null;
        }

    	DynamicMenuBarController.unRegRef();
    	DynamicMenuBarController.recycleRes();//recycle resources
        // Destroy Datacollect 
        DataCollectCenter.getInstance().destroy();
        
        // The alliance module is torn down here in onStop, and onDestroy only notifies
        // cross-promotion.
        RalnevanAlliance.getInstance().onDestory(Ralnevan.getCurrentActivity());
        RalnevanXPromotion.getInstance().onStop();
    }

    public static void onRestart() {
        // This clears the paused flag and restarts the platform without resuming the other modules
        // that onResume handles.
        _rootActivityPaused = false;
        Platform.getInstance().restart();
    }

    public static boolean isInitialized() {
        return Platform.getInstance().isReady();
    }

    private static boolean checkExistDebugFile() {
        // This marker file in the root of external storage enables debug logging only when no
        // internal JSON config was loaded.
        final File sd = Environment.getExternalStorageDirectory();
        final String path = sd.getAbsolutePath() + "/.ralnevan.debug";
        return new File(path).exists();
    }

    /**
     * The config is read from the app's private files directory. The method returns null when the
     * file is missing or its text does not parse as JSON.
     */
    public static JSONObject loadDevelopmentConfig(Context context) {
        final File filesDir = context.getFilesDir();
        final String path = filesDir.getAbsolutePath() + "/.ralnevan.debug.internal.json";
        final File file = new File(path);

        JSONObject developmentConfig = null;
        if (file.exists()) {
            BufferedReader buf = null;
            StringBuffer jsonString = new StringBuffer();
            try {
                buf = new BufferedReader(new FileReader(path));
                // readLine drops line endings, so lines are joined with nothing between them. JSON
                // tolerates that as long as no string value spans lines.
                while (buf.ready()) {
                    jsonString.append(buf.readLine());
                }
            } catch (FileNotFoundException e) {
                MLog.v(TAG, "file read error:", e);
            } catch (IOException e) {
                MLog.v(TAG, "file read error:", e);
            } finally {
                if (buf != null) {
                    try {
                        buf.close();
                    } catch (IOException e) {
                        MLog.v(TAG, "file read error:", e);
                    }
                }
            }
            // Parsing runs even after a read error logged above, on whatever text was gathered
            // before it.
            try {
                developmentConfig = new JSONObject(jsonString.toString());
            } catch (JSONException e) {
                MLog.e(TAG, "json serialize error:", e);
            }
        } else {
            MLog.v(TAG, "internal config file not found");
        }

        return developmentConfig;
    }

    /**
     * Overrides apply only in RESERVED0 mode and need the path regions, then the region name, then
     * hostConfig. For example, region CN reads developmentConfig.regions.CN.hostConfig. A missing
     * key throws JSONException, which is logged, and nothing is changed.
     */
    private static void loadHostConfigForDevelopment(final Region region, final ServerMode serverMode,
            JSONObject developmentConfig) {
        if (serverMode != ServerMode.RESERVED0) { // INTERNAL
            MLog.v(TAG, "loadHostConfigForDevelopment skiped.  servermode is mismatch:" + serverMode);
            return;
        }
        if (developmentConfig == null) {
            MLog.v(TAG, "Internal development config not found.");
            return;
        }

        try {
            JSONObject regions = developmentConfig.getJSONObject("regions");
            JSONObject region_selected = regions.getJSONObject(region.toString());
            JSONObject hostConfig = region_selected.getJSONObject("hostConfig");
            HostConfig.getInstance().loadConfigFromJson(hostConfig);
            // notify
            ServerConfig.getInstance().refresh();
        } catch (SDKException e) {
            MLog.e(TAG, "Config is not initialized.", e);
        } catch (JSONException e) {
            MLog.e(TAG, e.toString());
        }
    }

    private static void setupLogLevel(JSONObject developmentConfig) {
        // Without a JSON config, debug logging turns on only when the marker file exists, and
        // verbose logging is left as it was.
        if (developmentConfig == null) {
            if (checkExistDebugFile()) {
                MLog.setDebugLogEnabled(true);
            }
        } else {
            // With a JSON config, both flags come from it and default to false, and the marker
            // file is ignored.
            MLog.setDebugLogEnabled(developmentConfig.optBoolean("DebugLogEnabled", false));
            MLog.setVerboseLogEnabled(developmentConfig.optBoolean("VerboseLogEnabled", false));
        }
    }
    
    /**
     * The environment name comes from the platformEnv attribute of the first native_sdk_init_value
     * tag in the XML. A platformEnv key in the internal JSON config overrides it. The result is
     * mapped to a mode, saved as XMP_ENV in client_preferences and copied to CNSlideDialog.
     */
    public static ServerMode getPlatformEnvironment(Activity activity, int resourceId)throws XmlPullParserException, IOException{
        XmlResourceParser xrp = activity.getApplicationContext().getResources().getXml(resourceId);
        
        ServerMode environmentValue = ServerMode.SANDBOX;
        String value = "";
        while(xrp.getEventType() != XmlPullParser.END_DOCUMENT){
            // The scan stops at the first matching start tag, so any later native_sdk_init_value
            // tags are ignored.
            if(xrp.getEventType() == XmlPullParser.START_TAG && xrp.getName().equals(NATIVE_SDK_INIT_VALUE_TAG)){
                value = xrp.getAttributeValue(null, PLATFORM_ENV);
                break;
            }
            xrp.next();
        }
        xrp.close();
        
        //for internal build develop circle
        JSONObject developmentConfig = loadDevelopmentConfig(activity);
        if (developmentConfig != null) {
            // optString keeps the XML value when the JSON has no platformEnv key.
            value = developmentConfig.optString(PLATFORM_ENV, value);
        }

        SharedPreferences sharedPref = activity.getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // The raw value is written first. The else branch below replaces it with "RESERVED0", and
        // nothing is saved until the commit.
        editor.putString("XMP_ENV", value);
        
        // Matching is exact and case-sensitive. "PRODUCTION" gives PRODUCTION, while "production"
        // or any other text falls to RESERVED0.
        if(value.equals(SANDBOX_ENV)){
            environmentValue = (ServerMode.SANDBOX);
        }else if(value.equals(PRODUCTION_ENV)){
            environmentValue = (ServerMode.PRODUCTION);
        }else{
            environmentValue = (ServerMode.RESERVED0);
            editor.putString("XMP_ENV", "RESERVED0");
        }

        editor.commit();
        CNSlideDialog.serverMode = environmentValue;
        return environmentValue;
    }

    /* Enums */

    public enum ServerMode {
        /**
         * toInt skips UNKNOWN, so RESERVED0 through RESERVED3 map to 2 through 5 even though their
         * ordinals are 3 through 6. UNKNOWN maps to -1.
         */
        SANDBOX, PRODUCTION, UNKNOWN, RESERVED0, RESERVED1, RESERVED2, RESERVED3; // reserved

        public int toInt() {
            switch (this) {
            case SANDBOX:
                return 0;
            case PRODUCTION:
                return 1;
            case RESERVED0:
                return 2;
            case RESERVED1:
                return 3;
            case RESERVED2:
                return 4;
            case RESERVED3:
                return 5;
            default:
                return -1;
            }
        }

        /**
         * fromInt inverts toInt by subtracting one from the reserved ordinals. For input 2,
         * RESERVED0's ordinal 3 minus 1 equals 2, so RESERVED0 is returned. Inputs such as -1 or 6
         * log a warning and give UNKNOWN.
         */
        public static ServerMode fromInt(int i) {
            if (i == SANDBOX.ordinal()) {
                return SANDBOX;
            } else if (i == PRODUCTION.ordinal()) {
                return PRODUCTION;
            } else if (i == RESERVED0.ordinal() - 1) { // RESERVED 0 should be 2
                return RESERVED0;
            } else if (i == RESERVED1.ordinal() - 1) { // RESERVED 1 should be 3
                return RESERVED1;
            } else if (i == RESERVED2.ordinal() - 1) { // RESERVED 2 should be 4
                return RESERVED2;
            } else if (i == RESERVED3.ordinal() - 1) { // RESERVED 3 should be 5
                return RESERVED3;
            }
            MLog.w(TAG, "unknown server mode:" + Integer.toString(i));
            return UNKNOWN;
        }
    }

    public enum Region {
        US, JP, CN, TW;

        /**
         * The match is case-sensitive against toString. fromString("CN") gives CN, while "cn" or
         * an unknown name logs an error and falls back to JP.
         */
        public static Region fromString(String value) {
            for (Region r : Region.values()) {
                if (value.equals(r.toString())) {
                    return r;
                }
            }
            MLog.e(TAG, "unknown region:" + value);
            return JP;
        }

        @Override
        public String toString() {
            switch (this) {
            case US:
                return "US";
            case JP:
                return "JP";
            case CN:
                return "CN";
            case TW:
                return "TW";
            default:
                MLog.e(TAG, "unknown region:" + this);
                return "JP";
            }
        }

        /**
         * Ordinals run US 0, JP 1, CN 2, TW 3. Any other number logs an error and gives JP.
         */
        public static Region fromInt(int i) {
            for (Region r : Region.values()) {
                if (i == r.ordinal()) {
                    return r;
                }
            }
            MLog.e(TAG, "unknown region:" + i);
            return JP;
        }
    }
    
    public enum MarketCode {
        RALNEVAN, GOOGLE_ANDROID_MARKET;

        /**
         * The short codes returned here are the same ones fromString accepts.
         */
        @Override
        public String toString() {
            switch (this) {
            case RALNEVAN:
                return "mbga";
            case GOOGLE_ANDROID_MARKET:
                return "amkt";
            default:
                return "mbga";
            }
        }

        public static MarketCode fromString(String value) {
            // Null, empty or blank input returns RALNEVAN without a warning.
            if (value == null || value.trim().length() == 0) {
                return RALNEVAN;
            }
            // The input is trimmed and lowercased before matching, so " AMKT " gives
            // GOOGLE_ANDROID_MARKET. An unrecognized code logs a warning and falls back to
            // RALNEVAN.
            final String code = value.trim().toLowerCase();
            if (code.equals("amkt")) {
                return GOOGLE_ANDROID_MARKET;
            } else if (code.equals("mbga")) {
                return RALNEVAN;
            } else {
                MLog.w(TAG, "unknown market code:" + value);
                return RALNEVAN;
            }
        }
    }

    /* callbacks */

    public interface OnLogoutComplete {
        public void onSuccess();

        public void onCancel();
    }

    /**
     * addListener forwards five of these eight callbacks as events and leaves the last three
     * empty.
     */
    public interface PlatformListener {
        public void onLoginRequired();

        public void onDashboardClose();

        public void onLoginComplete(String userId);

        public void onLoginError(final Error error);

        public void onLoginCancel();

        public void onUserFreeze();

        public void onSplashComplete();

        public void onSwitchAccount();
    }

}
