/*
 * Holds process-wide SDK state for the host app in one lazily created instance, and passes
 * region-specific work to a Regional implementation. initialize must run first: it records the
 * activity and app id, derives the device id, carrier, app version and market code, creates the
 * listener list and picks the Regional object for CN, TW or JP. The lifecycle calls pause, resume,
 * stop and restart share the mOnPause and mRequestedRegisterTick flags with the built-in tick
 * timer. Each listener event is passed on to all registered PlatformListeners in the order they
 * were added. loadKeyValueXml and the key-event check are static helpers that keep no state.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Xml;
import android.view.KeyEvent;

import com.ralnevan.android.cn.CNPlatform;
import com.ralnevan.android.cn.sydelix.androidpn.client.NotifacationQueue;
import com.ralnevan.android.jp.JPPlatform;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.notification.AnnouncementQueue;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.social.common.Session;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.PreferencesUtils;
import com.ralnevan.mobagexpromotion.ActivityStorage;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Platform
{
    private static final String TAG = "Platform";
    
    /**
     * Created by getInstance on first use and never reset here.
     */
    private static Platform sInstance = null;
    private String mAppId;
    private String mUserId;
    private String mDeviceId;
    private String mCarrier;
    private Ralnevan.MarketCode mMarketCode = Ralnevan.MarketCode.RALNEVAN;
    private int mAppVersion;
    private String mSdkVersion;
    private boolean mIsReady;
    /**
     * Set only for CN, TW and JP in initialize and left as it was for other regions, which is why
     * stop, restart and onBillingSupported check it for null first.
     */
    private Regional mRegional;
    /**
     * Null until the first initialize, and replaced by a new empty list on each later initialize,
     * so listeners added earlier are dropped.
     */
    List<Ralnevan.PlatformListener> listeners;
    private Activity mActivity;
    private String clientType;
    private int mSplashLayoutId;
    private int mCloseButtonId;
    private int mCoinBlueId;
    private int mCoinWhiteId;
    private int mMarketId;

    /**
     * Lets resume tell its first call apart from later ones.
     */
    private boolean mHasCalledOnResume = false;
    
    public static Platform getInstance()
    {
        // The outer check avoids taking the lock once the instance exists. The inner check, done
        // under the class lock, keeps two first callers from each creating an instance.
        if ( sInstance == null )
        {
            synchronized ( Platform.class )
            {
                if ( sInstance == null ) sInstance = new Platform();
            }
        }
        return sInstance;
    }

    /**
     * Package-private. It only stores resource ids, and the getters below return them unchanged.
     */
    void registerResources(
            int splashLayoutId,
            int closeButtonId,
            int coinBlueId,
            int coinWhiteId,
            int marketId)
    {
        mSplashLayoutId = splashLayoutId;
        mCloseButtonId = closeButtonId;
        mCoinBlueId = coinBlueId;
        mCoinWhiteId = coinWhiteId;
        mMarketId = marketId;
    }

    public int getSplashLayoutId()
    {
        return mSplashLayoutId;
    }

    public int getCloseButtonId()
    {
        return mCloseButtonId;
    }

    public int getCoinBlueId()
    {
        return mCoinBlueId;
    }

    public int getCoinWhiteId()
    {
        return mCoinWhiteId;
    }

    public void initialize(Activity activity, String appId, Ralnevan.Region region, Ralnevan.ServerMode serverMode,
                   String consumerKey, String consumerSecret) throws PackageManager.NameNotFoundException, ClassNotFoundException, XmlPullParserException, IOException
    {
        // initialize
        mActivity = activity;

        // app id
        mAppId = appId;
        
        // Only CN and TW store the app id in shared preferences, under the XMPP_APPID key.
        if(region == Ralnevan.Region.CN || region == Ralnevan.Region.TW)
        {
            PreferencesUtils sp = new PreferencesUtils(activity.getApplicationContext());
            sp.setCommonString("XMPP_APPID", appId);    
        }
        
        // device id
        calcDeviceId(activity);

        // carrier
        calcCarrier(activity);

        // app version
        calcAppVersion(activity);

        // market code
        calcMarketCode(activity);
        
        listeners = new java.util.ArrayList<Ralnevan.PlatformListener>();
        
        // region
        switch (region) {
        // CN and TW use the same CNPlatform class. US and any other region fall to default and
        // leave mRegional unchanged.
        case CN:
            mRegional = new CNPlatform(activity);
            break;

        case TW:
            mRegional = new CNPlatform(activity);
            break;
            
        case JP:
            mRegional = new JPPlatform(activity);
            break;

        default:
            break;
        }

        // Readiness is cleared on every initialize and becomes true only through setReady.
        mIsReady = false;
        
        mSdkVersion = "1.3.9";
        clientType = "ppunity";
        MLog.i(TAG, "Client Type:\t " + clientType);
        MLog.i(TAG, "SDK Version:\t " + mSdkVersion);
        MLog.i(TAG, "Build Hash:\t\t gb25f639");
    
        MLog.i(TAG, "Server Mode:\t " + serverMode);
        MLog.i(TAG, "App ID:\t\t\t " + appId);
        
        // register consumer information.
        Session.getInstance().setConsumer(consumerKey, consumerSecret);
    }

    public String getSdkVersion()
    {
        return mSdkVersion;
    }

    public String getClientType()
    {
        return clientType;
    }
    
    public void setReady(boolean ready)
    {
        mIsReady = ready;
    }

    public boolean isReady()
    {
        return mIsReady;
    }

    public String getAppId()
    {
        return mAppId;
    }

    //    For android
    //
    //       * PackageName (e.g. "com.ralnevan.android.jp.somegame") is unique for an app in Market installed in a device
    //
    public String getCanonicalizedBundleIdentifier()
    {
        // Reads the package from ActivityStorage's current activity, not from the activity passed
        // to initialize.
        return ActivityStorage.getInstance().getCurrent().getComponentName().getPackageName();
    }

    public String getDeviceId()
    {
        return mDeviceId;
    }

    public void calcDeviceId(Activity activity)
    {
        // Tries the telephony id first, then the Wi-Fi MAC address, then a fixed literal, and
        // keeps the first one that is not null.
        TelephonyManager tMgr =(TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
        String telephonyId = tMgr.getDeviceId();
        if ( telephonyId != null )
        {
            mDeviceId = telephonyId;
        }
        else
        {
            // needs android.permission.ACCESS_WIFI_STATE
            WifiManager wMgr =(WifiManager)activity.getSystemService(Context.WIFI_SERVICE);
            String wifiId = wMgr.getConnectionInfo().getMacAddress();
            if ( wifiId != null )
            {
                mDeviceId = wifiId;
            }
            else
            {
                MLog.e( TAG, "device has no Telephony or Wifi id" );
                // Every device that lacks both ids ends up with this same value.
                mDeviceId = "DEAD-BEEF";
            }
        }
    }

    public String getCarrier()
    {
        return mCarrier;
    }

    public void calcCarrier(Activity activity)
    {
        TelephonyManager tMgr = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
        String carrier = tMgr.getNetworkOperatorName();
        // A null or empty operator name becomes "unknown", so getCarrier never returns null after
        // initialize.
        if ( carrier != null && carrier.length() > 0 )
        {
            mCarrier = carrier;
        }
        else
        {
            mCarrier = "unknown";
        }
    }

    public int getAppVersion()
    {
        return mAppVersion;
    }

    public void calcAppVersion(Activity activity)
    {
        String packageName = activity.getPackageName();
        MLog.d(TAG, "calcAppVersion:Application's package name="+packageName);

        // If the lookup fails, mAppVersion keeps its old value, which is 0 if it was never set.
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            mAppVersion = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            MLog.e(TAG, "AppVersion error:"+packageName, e);
        }

        MLog.d(TAG, "calcAppVersion:Application version="+ mAppVersion);
    }

    public void addPlatformListener(Ralnevan.PlatformListener listener) {
        listeners.add(listener);
    }
    /**
     * Returns a copy, so callers may remove listeners while they loop over it.
     */
    public java.util.List<Ralnevan.PlatformListener> getPlatformListeners() {
        return new ArrayList<Ralnevan.PlatformListener>(listeners);
    }

    public void removePlatformListener(Ralnevan.PlatformListener listener)
    {
        if(listeners != null){
            listeners.remove(listener);
        }
    }

    public void removeAllPlatformListeners(){
        if(listeners != null){
            listeners.clear();
        }
    }

    public void onSplashComplete()
    {
        // Loops over the live list, not a copy.
        for (Ralnevan.PlatformListener l: listeners) {
            l.onSplashComplete();
        }
    }

    public void onSwitchAccount()
    {
        for (Ralnevan.PlatformListener l: listeners) {
            l.onSwitchAccount();
        }
    }

    public void onDashboardClose()
    {
        for (Ralnevan.PlatformListener l: listeners) {
            l.onDashboardClose();
        }
    }

    public void onUserFreeze()
    {
        for (Ralnevan.PlatformListener l: listeners) {
            l.onUserFreeze();
        }
    }

    public void onLoginRequired()
    {
        for (Ralnevan.PlatformListener l: listeners) {
            l.onLoginRequired();
        }
    }

    public boolean isJP()
    {
        boolean isJP = false;
        try
        {
            // Returns false both when the configured region differs and when ServerConfig throws;
            // in the second case the stack trace is printed first.
            isJP = (ServerConfig.getInstance().getRegion() == Ralnevan.Region.JP);
        }
        catch (SDKException e)
        {
            e.printStackTrace();
        }
        return isJP;
    }

    public boolean isCN()
    {
        boolean isCN = false;
        try
        {
            // Same pattern as isJP: an SDKException gives false.
            isCN = (ServerConfig.getInstance().getRegion() == Ralnevan.Region.CN);
        }
        catch (SDKException e)
        {
            e.printStackTrace();
        }
        return isCN;
    }
    
    public boolean isTW()
    {
        boolean isTW = false;
        try
        {
            isTW = (ServerConfig.getInstance().getRegion() == Ralnevan.Region.TW);
        }
        catch (SDKException e)
        {
            e.printStackTrace();
        }
        return isTW;
    }
    
    public boolean isUS()
    {
        boolean isUS = false;
        try
        {
            isUS = (ServerConfig.getInstance().getRegion() == Ralnevan.Region.US);
        }
        catch (SDKException e)
        {
            e.printStackTrace();
        }
        return isUS;
    }

    public void setUserId(String userId)
    {
        mUserId = userId;
    }

    public String getUserId()
    {
        return mUserId;
    }

    /**
     * START GAME
     */
    public void startGame() {
        MLog.d(TAG, "startGame() start");
        // Only checks the user id and logs. A null or "" id ends the method early, and a valid id
        // causes nothing more than the second log line.
        if (getUserId() == null || getUserId().length() == 0) {
            MLog.e(TAG, "startGame() invalid user_id");
            return;
        }

        MLog.d(TAG, "startGame() done");
    }
    
    /**
     * Launch Container to Portal App.
     * @throws SDKException
     */
    public void launchPortalApp(Service.OnDialogComplete callback) throws SDKException {
        // Throws NullPointerException when no Regional was set, for example for US.
        mRegional.launchPortalApp(callback);
    }

    /**
     * Open the user profile page for the user id on the dashboard.
     * @param user_id
     * @param callback
     * @throws SDKException
     */
    public void openUserProfile(String user_id, Service.OnDialogComplete callback) throws SDKException {
        mRegional.openUserProfile(user_id, callback);
    }
    /**
     * Market code
     */
    public Ralnevan.MarketCode getMarketCode() {
        return mMarketCode;
    }

    /**
     * This ignores the activity and always sets GOOGLE_ANDROID_MARKET. The RALNEVAN initial value is
     * only seen before initialize.
     */
    public void calcMarketCode(Activity activity) {
        mMarketCode = Ralnevan.MarketCode.GOOGLE_ANDROID_MARKET;
    }

    /**
     * Purchase item from container iab.
     * @param orderId
     * @param productId
     * @param type
     * @param unitPrice
     * @param callback
     */
    public void purchaseItem(String orderId, String productId, String type,
            String unitPrice, Service.OnDialogComplete callback) {
        // After initialize the market code passed here is always GOOGLE_ANDROID_MARKET.
        mRegional.purchaseItem(getMarketCode(), orderId, productId, type, unitPrice, callback);
    }

    /**
     * PAUSE
     */
    public void pause() {
        // Only sets the flag. The running tick sees it on its next posted run and cancels its own
        // timer.
        mOnPause = true;
    }

    /**
     * RESUME
     */
    public void resume() {

        try {
            mOnPause = false;
            // The first resume only marks that it happened. LoginController and the tick are
            // touched only on later resumes, after a pause.
            if ( mHasCalledOnResume )
            {
                    try {
                        LoginController.getInstance().onResume();
                    } catch (SDKException e) {
                        MLog.e(TAG, e.toString()); 
                    }
                    // The previous timer cancelled itself while paused, so a new one is started,
                    // but only if registerTick was called at some point.
                    if ( mRequestedRegisterTick )
                    {
                        kickBuiltInTick();
                    }
            }
            mHasCalledOnResume = true;
            // Runs on every resume, including the first.
            NotifacationQueue.getInstance().scheduleView();
        } catch ( Exception e ) {
            // Any exception from the block above is logged and swallowed, so resume never throws.
            MLog.e( TAG, "json serialize error:", e );
        }
    }
    
    // VIEW STOP
    public void stop() {
        try {
            // Login listeners and queued announcements are cleared before the region-specific
            // stop.
            LoginController.getInstance().removeAllListenerByLoginListener();
        } catch (SDKException e) {
            MLog.e( TAG, e.toString() );
        }
        AnnouncementQueue.clear();
        if ( mRegional != null )
        {
            mRegional.stop();
        }
    }
    
    /**
     * VIEW RESTART
     */
    public void restart() {
        if ( mRegional != null )
        {
            mRegional.restart();
        }
    }
    
    /**
     * TICK IMPL
     *
     */
    boolean mOnPause = false;

    /**
     * The timer task reads this field each time it runs, so it posts to whichever handler was
     * created most recently.
     */
    Handler mTickHandler;
    /**
     * Remembers that ticking was asked for, so resume can restart it after a pause.
     */
    boolean mRequestedRegisterTick = false;
    
    /**
     * Each call starts a new timer whether or not one is already running.
     */
    public void registerTick() {
        mRequestedRegisterTick = true;
        kickBuiltInTick();
    }
    
    private void kickBuiltInTick() {
        MLog.d(TAG, "kicking buit-in tick.");
        
        // A no-argument Handler binds to the calling thread's Looper, so this must be called on a
        // thread that has one, or the constructor throws.
        mTickHandler = new Handler();
        
        // the timer cancels itself once mOnPause is set
        final Timer timer = new Timer(false);
                                
        // Scheduled with a 1 ms delay and then every 33 ms at fixed rate, which gives about 30
        // runs per second (1000 / 33 ≈ 30.3). Each run only posts a Runnable to mTickHandler.
        TimerTask timerTask = new TimerTask(){
            @Override
            public void run() {
                mTickHandler.post(new Runnable(){
                    @Override
                    public void run() {
                        // This runs on the handler's thread, so both Ralnevan.tick and the cancel
                        // happen there, not on the timer thread. The timer stops only when
                        // mOnPause is true.
                        if ( mOnPause == true )
                        {
                            MLog.d(TAG, "cancel tick because onPause is true");
                            // cancel stops future runs of this timer, and purge drops its
                            // cancelled task from the queue. A later resume creates a fresh timer.
                            timer.cancel();
                            timer.purge();
                        } else {
                            Ralnevan.tick();  
                        }
                    }
                });
            }};
        
        // schedule 30 frames/sec
        timer.scheduleAtFixedRate(timerTask, 1, 33);        
    }

    public void onBillingSupported(boolean isBilling)
    {
        if ( mRegional != null )
        {
            // Passes the billing-support result on only when a Regional exists; otherwise it is
            // ignored.
            mRegional.onBillingSupported(isBilling);
        }
    }
    
    /**
     * @param e
     * @return
     */
    public static boolean dispatchKeyEventDeviceDependPatch(KeyEvent e)
    {
        boolean suppressKeyEvent = false;

        String thisModel = Build.MODEL;
        // Returns true only for one model string, and only for a MENU key event with the
        // long-press flag bit set. Every other event gives false.
        if ( thisModel.equals("SC-03D")
                && (e.getKeyCode() == KeyEvent.KEYCODE_MENU)
                && (e.getFlags() & KeyEvent.FLAG_LONG_PRESS) != 0)
        {
            suppressKeyEvent = true;
            MLog.d(TAG, thisModel + ":Suppressing LONG PRESS MENU key event.");
        }

        return suppressKeyEvent;
    }

    /**
     * Load key-value pairs xml file that is put under "/assets"
     *
     * @param context The application context
     * @param xmlFileName The file name
     * @return keyValue The stored key-value map
     */
    public static Map<String, String> loadKeyValueXml(Context context, final String xmlFileName) {
        XmlPullParser parser = Xml.newPullParser();

        InputStream is;
        InputStreamReader isr;
        // Holds the name attribute of the last <string> element seen. It can be null when that
        // element has no name.
        String cacheKey = ""; // use for storing the found key
        // Depth of that <string> element. Only text events at this depth are stored as its value.
        int cacheKeyDepth = 0; // use for finding under <key-value>
        Map<String, String> keyValue = new HashMap<String, String>();

        // Returns null here, and also for a missing file or a parse error. An empty map means the
        // file was read but held no named <string> entries.
        if (context == null || context.getResources() == null || context.getResources().getAssets() == null) {
            MLog.v(TAG, "Application assets is null");
            return null;
        }

        AssetManager assets = context.getResources().getAssets();
        try {
            is = assets.open(xmlFileName);
        } catch (IOException e) {
            MLog.v(TAG, "File not found:" + xmlFileName, e);
            return null;
        }

        isr = new InputStreamReader(is);
        try {
            parser.setInput(isr);
        } catch (XmlPullParserException e) {
            MLog.v(TAG, "File parse error:" + xmlFileName, e);
            return null;
        }

        try {
            // The continue below jumps to this loop's update, so parser.next() still runs and the
            // loop does not stall on the skipped event.
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    // Example: for <resources><string name="title">Hi</string></resources>, this
                    // START_TAG sets cacheKey "title" and depth 2. The TEXT "Hi" is then at depth
                    // 2 and gets stored as title → Hi.
                    if (parser.getName().equals("string")) {
                        cacheKey = parser.getAttributeValue(null, "name");
                        if (cacheKey != null) {
                            cacheKeyDepth = parser.getDepth();
                        }
                    }
                    break;
                case XmlPullParser.TEXT:
                    // Whitespace between elements is at a different depth and is skipped. For
                    // example, text directly inside <resources> is at depth 1, not 2.
                    if (parser.getDepth() != cacheKeyDepth) {
                        continue;
                    }

                    String txt = parser.getText();
                    // Keys that are null or only spaces are not stored. A duplicate name
                    // overwrites the earlier value.
                    if (cacheKey != null && cacheKey.trim().length() != 0) {
                        MLog.v(TAG, "new key-value:" + cacheKey + ":" + txt);
                        keyValue.put(cacheKey, txt);
                    }
                    break;
                }
            }
        } catch (Exception e) {
            // Any failure during the loop throws away the partly filled map and returns null.
            MLog.e(TAG, "File parse error:" + xmlFileName, e);
            return null;
        } finally {
            try {
                // Closing the reader also closes the asset stream it wraps.
                isr.close();
            } catch (IOException e) {
                MLog.v(TAG, "File close error:" + xmlFileName, e);
            }
        }
        return keyValue;
    }

    // Regional - interface for regional dependency
    public interface Regional {
        /**
         * Platform passes in its own market code together with the caller's order fields
         * unchanged.
         */
        public void purchaseItem(Ralnevan.MarketCode marketCode, String orderId, String productId, String type, String unitPrice, Service.OnDialogComplete callback);
        public void onBillingSupported(boolean isBilling);
        /**
         * Platform lets the SDKException from these two methods propagate to its callers
         * unchanged.
         */
        public void launchPortalApp(Service.OnDialogComplete callback) throws SDKException;
        public void openUserProfile(String user_id, Service.OnDialogComplete callback) throws SDKException;
        public void restart();
        public void stop();
    }
}
