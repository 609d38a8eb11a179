/*
 * Holds the SDK's process-wide settings and device identity in static fields and builds the
 * request URLs from them. init reads manifest meta-data through parseMXPInfo and fills each device
 * field that is still null. It throws MXPInitFailedException when the meta-data or the user agent
 * lookup fails, or when any of userId, consumerSecret, affcode or gameId is missing. Values
 * assigned before init are kept for affcode, gameId, both secrets and the device fields, but
 * mVersion, ENVIRONMENT and consumerSecret are always reset from meta-data. Call the URL builders
 * after init, since they call trim on userAgent and remoteAddr.
 */
package com.ralnevan.mobagexpromotion;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.ralnevan.mobagexpromotion.exception.MXPInitFailedException;
import com.ralnevan.mobagexpromotion.utils.MLog;
import com.ralnevan.mobagexpromotion.utils.MXPUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public  class MXPGlobalVAR {

	private static final String TAG ="RalnevanXPromotion";

    /**
     * init uses this when MXPUtils returns no user agent string.
     */
    public static final String DEFAULT_USER_AGENT = "Mozilla/5.0 (Linux; U; Android 2.3.3; en-in; Build/GRI40) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";

    /**
     * Chosen from the env meta-data value by exact, case-sensitive match; SADBOX uses the sandbox
     * secret, the same as DEVELOP.
     */
    enum ENV {
        DEVELOP, PRODUCTION, SADBOX
    }

    //Environment
    public static ENV ENVIRONMENT = ENV.PRODUCTION;

    //version code
    public static String mVersion = "";

    //channel id;
    public static String mChannelId = "";

    //SDKVersion
    public static String mSdkVersion = "";

    //Is the application ready
    public static boolean isVARReady = false;


    /**
     * User information
     * */
    public static String imsi = null;
    public static String imei = null;
    public static String mac = null;
    public static String androidId = null;
    public static int deviceId = 0;
    public static String gameId = null;
    public static String mAffcode = null;
    public static String userAgent = null;

    // Promotion server, read by getPromotionUrl and getStatisticsUrl; set it before init to use another.
    public static String host_url = "https://promo-server.example/promotion/";
    /**
     * Not read from meta-data; init fails unless it is set beforehand.
     */
    public static String userId = null;
    public static String consumerSecret = null;
    public static String productionConsumerSecret = null;
    public static String sandboxConsumerSecret = null;


    /**
     * Sent as they are in the promotion URL; init does not set them.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int screenOrientation = 0;

    /**
     * Filled by init from MXPUtils.getLocalIpAddress when null, and sent URL-encoded.
     */
    public static String remoteAddr = null;


    public static void init(Context context) throws MXPInitFailedException {

        try {
            parseMXPInfo(context);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
            throw new MXPInitFailedException("No meta-data setting in AndroidManifest");
        }

        if(imsi == null) {
            imsi = MXPUtils.getIMSI(context);
        }

        if(imei == null) {
            imei = MXPUtils.getIMEI(context);
        }

        if(mac == null) {
            mac = MXPUtils.getMac(context);
        }

        if(androidId == null) {
            androidId = MXPUtils.getAndroidId(context);
        }

        if(remoteAddr == null) {
            remoteAddr = MXPUtils.getLocalIpAddress();
        }

        // Unlike the fields above, deviceId is replaced on every init call.
        deviceId = MXPUtils.getDeviceId();

        try {
            userAgent = MXPUtils.getUserAgentString(context);
        } catch (Exception e) {
            e.printStackTrace();
            userAgent = null;
            // A failed lookup aborts init, while a null result falls back to DEFAULT_USER_AGENT
            // below.
            throw new MXPInitFailedException();
        }

        userAgent = userAgent == null ? DEFAULT_USER_AGENT : userAgent;

        // This check runs last, so the device fields are already filled even when init throws
        // here. consumerSecret is null when the secret for the chosen environment is missing.
        if((userId == null) || (consumerSecret == null) || (mAffcode == null) || (gameId == null)) {
            MLog.e(TAG,"userId == null || consumerSecret == null || mAffcode == null || gameId == null, please check!!");
            throw new MXPInitFailedException();
        }

    }

    private static void parseMXPInfo(Context context) throws PackageManager.NameNotFoundException ,MXPInitFailedException {

        // GET_META_DATA is needed for metaData to be filled in.
        ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        if (appInfo.metaData == null) {
            throw new MXPInitFailedException("No meta-data setting in AndroidManifest");
        }

        if (mAffcode == null) {
            // affcode may be an integer or a string entry. getInt gives 0 when the key is absent
            // or not an int, so the result "0" triggers the getString fallback, which can leave
            // null.
            mAffcode = appInfo.metaData.getInt("affcode", 0) + "";

            if((mAffcode == null) || (mAffcode.equals("")) || (mAffcode.equals("0")) ){
                mAffcode = appInfo.metaData.getString("affcode");
            }

        }
        MLog.d(TAG, "aff:" + mAffcode);

        //get version
        mVersion = appInfo.metaData.getString("mxpVersion")  + "";
		MLog.i(TAG, "version:" + mVersion);
        // a missing string entry shows up as "null" after concatenation
        if((mVersion == null) || (mVersion.equals("")) || (mVersion.equals("null")))
        {
            // Falls back to a float entry; a missing one yields "0.0".
            mVersion = appInfo.metaData.getFloat("mxp_version", 0.0f) + "";
			MLog.i(TAG, "version:" + mVersion);
        }

        if (gameId == null) {
            // Uses the same int-then-string lookup as affcode, so an integer entry of 1234 gives
            // "1234".
            gameId = appInfo.metaData.getInt("gameId", 0) + "";
            if((gameId == null) || (gameId.equals("")) || (gameId.equals("0")) ){
                gameId = appInfo.metaData.getString("gameId");
            }
        }

        MLog.d(TAG, "gameId:"+gameId);

        // Secrets set through RalnevanXPromotion before init are kept, like affcode and gameId.
        if (productionConsumerSecret == null)
            productionConsumerSecret = appInfo.metaData.getString("productionConsumerSecret");
        if (sandboxConsumerSecret == null)
            sandboxConsumerSecret = appInfo.metaData.getString("sandboxConsumerSecret");

        MLog.i(TAG, "productionConsumerSecret set: " + (productionConsumerSecret != null));
        MLog.i(TAG, "sandboxConsumerSecret set: " + (sandboxConsumerSecret != null));


        // An empty or missing env means PRODUCTION, and any unrecognized value also reaches the
        // final branch, which picks PRODUCTION.
        String env = appInfo.metaData.getString("env");
        MLog.i(TAG, "env:" + env);

        if((env == null) || (env.equals(""))) {
            env = "PRODUCTION";
        }

        if(env.equals("DEVELOP")) {
            MLog.i(TAG, "DEVELOP");
            ENVIRONMENT = ENV.DEVELOP;
            consumerSecret = sandboxConsumerSecret;
        } else if(env.equals("PRODUCTION")) {
            MLog.i(TAG, "PRODUCTION");
            ENVIRONMENT = ENV.PRODUCTION;
            consumerSecret = productionConsumerSecret;
        } else if(env.equals("SADBOX")) {
            MLog.i(TAG, "SADBOX");
            ENVIRONMENT = ENV.SADBOX;
            consumerSecret = sandboxConsumerSecret;
        } else {
            ENVIRONMENT = ENV.PRODUCTION;
            consumerSecret = productionConsumerSecret;
        }


        // Set even when the chosen secret is null; init checks that afterwards.
        isVARReady = true;

    }

	/**
	 * Builds the promotion request URL from the static fields, in a fixed parameter order.
	 */
	public static String getPromotionUrl() {

        String _userAgent = userAgent;
        String _remoteAddr = remoteAddr;

        try {
            // Only userAgent and remoteAddr are encoded; every other value is appended raw.
            _userAgent = URLEncoder.encode(_userAgent.trim(),"UTF-8");
            _remoteAddr = URLEncoder.encode(_remoteAddr.trim(),"UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a required charset in Java, so this is not expected; if it happened, the
            // values would stay unencoded.
            e.printStackTrace();
        }

        String url = host_url + "/getpromotion?";
        url += "deviceId="+deviceId;
        url += "&userAgent="+_userAgent;
        url += "&screenWidth="+screenWidth;
        url += "&screenHeight="+screenHeight;
        url += "&screenOrientation="+screenOrientation;
        url += "&affcode="+mAffcode;
        url += "&imsi="+imsi;
        url += "&imei="+imei;
        url += "&mac="+mac;
        url += "&androidId="+androidId;
        url += "&userId="+userId;
        url += "&remoteAddr="+_remoteAddr;
        url += "&gameId="+gameId;
		return url;
	}
	
	/**
	 * Builds the statistics-report URL from the same identity fields plus the event data. url is
	 * optional and is encoded and appended only when non-null, while name, promotionId and
	 * creativeId go in unencoded, and service is always "0".
	 */
	public static String getStatisticsUrl(int action, long timeStamp, String url, String promotionId, String creativeId, String name) {

        String _userAgent = userAgent;
        String _remoteAddr = remoteAddr;

        try {
            _userAgent = URLEncoder.encode(_userAgent.trim(),"UTF-8");
            _remoteAddr = URLEncoder.encode(_remoteAddr.trim(),"UTF-8");

            if(url != null)
                url = URLEncoder.encode(url,"UTF-8");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        StringBuilder build = new StringBuilder();
        build.append(host_url).append("statistics?name=").append(name);
        build.append("&action=").append(action);
        build.append("&deviceId=").append(deviceId);
        build.append("&userAgent=").append(_userAgent);
        build.append("&affcode=").append(mAffcode);
        build.append("&imsi=").append(imsi);
        build.append("&imei=").append(imei);
        build.append("&mac=").append(mac);
        build.append("&androidId=").append(androidId);
        build.append("&userId=").append(userId);
        build.append("&remoteAddr=").append(_remoteAddr);
        build.append("&gameId=").append(gameId);
        build.append("&service=").append("0");
        build.append("&promotionId=").append(promotionId);
        build.append("&creativeId=").append(creativeId);
        build.append("&timeStamp=").append(timeStamp);
        if(url != null) {
            build.append("&url=").append(url);
        }
		return build.toString();
	}
}
