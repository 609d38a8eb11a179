/*
 * Holds process-wide static state for the SDK: device identifiers, market settings, screen size,
 * the token directory chosen by region, and server base URLs. init(Activity) fills the device,
 * market and screen fields from the activity and from values RalnevanResource has already parsed.
 * setRegion picks the token directory, and initServerVariable derives API paths and cookie domains
 * from CNServerConfig. Other code reads these public statics directly, so each stays at its null
 * or -1 default until the method that sets it has run.
 */
package com.ralnevan.android.cn;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.cn.autoupdate.SDKHelper;
import com.ralnevan.android.cn.utils.Utility;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.MLog;

public class GlobalVAR {
	private static String TAG = "GlobalVAR";

	public static String deviceName = null;
	public static int deviceId = 0;
	public static String serialno = null;
	public static String affcode = null;
	public static String appVersion = null;
	public static String channelid = null;
	public static String sdkVersion = null;
	public static String hideSplash = null;
	public static String packageName = null;
	public static String imsi = null;
	public static String imei = null;
	public static String androidId = null;
	public static String advertisingId = null;
	public static String carrier = null;
	public static String mac = null;
	public static String platformOs = null;
	public static String platformOsVersion = null;
	public static String gameId = null;
	public static String registerMessageContent = null;
	
	public static final String DEFAULT_USER_AGENT = "Mozilla/5.0 (Linux; U; Android 2.3.3; en-in; Build/GRI40) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";
	public static SDKHelper sdkHelper=null;
	public static Class<Activity> gameActivityClass = null;
	public static final int CONNECTION_TIMEOUT_SEC = 30000;
	public static final int SO_TIMEOUT_SEC = 30000;
	public static String userid = null;
	public static Activity gameActivity = null;
	/**
	 * -1 means the screen has not been measured yet; init replaces both with the pixel sizes from
	 * DisplayMetrics.
	 */
	public static int screenWidth = -1;
	public static int screenHeight = -1;

	// 为用户是否被冻结状态
	public static boolean userFreeze = false;

	public static boolean isShortCut = false;

	public static final int ALLIANCE_REQUEST_CODE = 1;
	public static final String SEND_MESSAGE_PHONE = "10690000000";

	private Ralnevan.Region mRegion = null;
	public static Ralnevan.Region REGION = null;

	// Token file
	public static final String OLD_TOKEN_FILE = "ralnevan.tn";
	public static final String TOKEN_FILE = "ralnevan.native.tn";
	public static String TOKEN_PATH = null;

	// For API calls
	public static String API_SSL_SERVER;
	public static String API_SERVER;
	public static String API_SSL_SERVER_PATH;
	public static String API_SERVER_PATH;
	public static String COOKIE_DOMAIN;
	public static String DOMAIN_ALL;

	/**
	 * 1000 * 60 * 5 = 300000 milliseconds.
	 */
	public static final int ONLINE_REQUEST_INTERVAL = 1000 * 60 * 5; // 5
																		// minutes
	public static String userAgent = null;

	public static String nakedFlag = "0";

	/**
	 * Fills the device, market and screen fields from the given activity. RalnevanResource must
	 * already have parsed its market XML, or the market fields here come back null.
	 */
	public static void init(Activity activity) {
		gameActivity = activity;
		MLog.d("trace","gameActivity="+gameActivity);
		// The application context, not the activity, is handed to every Utility lookup below,
		// including the one on the background thread.
		Context context = gameActivity.getApplicationContext(); 
		imsi = Utility.getIMSI(context);
		imei = Utility.getIMEI(context);
		serialno = Utility.getSerialNo(context);
		androidId = Utility.getAndroidId(context);
		// The advertising id lookup must not run on the calling thread
		new Thread(new Runnable(){
			@Override
			public void run() {
				// This assignment happens whenever the thread finishes, so code that runs right
				// after init returns can still see advertisingId as null.
				advertisingId = Utility.getAdvertisingId(context);
			}
			
		}).start();
		
		mac = Utility.getMac(context);
		deviceId = Utility.getDeviceId();
		deviceName = Utility.getDeviceName();
		carrier = Utility.getCarrier(context);
		platformOs = Utility.getPlatformOs();
		platformOsVersion = Utility.getPlatformOsVersion();
		// Built from imsi and imei, so it must stay after the two lines that read them.
		registerMessageContent = Utility.getMessageContent(imsi, imei);
		// These getters only return what RalnevanResource parsed earlier; this call does not trigger
		// parsing.
		RalnevanResource R = RalnevanResource.getInstance();
		affcode = R.getAffcode();
		appVersion = R.getVersion();
		channelid = R.getChannelId();
		sdkVersion = R.getSdkVersion();
		hideSplash = R.getHideSplash();
		// The class is resolved from the running activity's component name. On
		// ClassNotFoundException the stack trace is printed, gameActivityClass keeps its previous
		// value (null at first), and init carries on.
		String gameActivityClassName = gameActivity.getComponentName().getClassName();
		try {
			gameActivityClass = (Class<Activity>) Class.forName(gameActivityClassName);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		DisplayMetrics dm = new DisplayMetrics();  
		// widthPixels and heightPixels reflect the display orientation at the moment init runs.
		gameActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		MLog.d(TAG, "screenwidth is "+screenWidth+"; screenheight is "+screenHeight);
	}

	/**
	 * setRegion of native sdk. Also sets the token file path on the local
	 * disk according to the region.
	 */
	public void setRegion(Ralnevan.Region region) {
		// Although this is an instance method, it writes the static REGION and TOKEN_PATH, so a
		// call on any instance changes them for the whole process.
		mRegion = region;
		REGION = region;
		// Only CN selects "/.ralnevan-cn/"; every other region, including null, gets "/.ralnevan-tw/".
		TOKEN_PATH = REGION == Ralnevan.Region.CN?"/.ralnevan-cn/":"/.ralnevan-tw/";
	}

	/**
	 * Reads the CNServerConfig singleton and derives the path fields from it. For example, a web
	 * URL u gives API_SERVER_PATH u + "/", and a web host h gives DOMAIN_ALL ".h". If SDKException
	 * is thrown, the trace is printed: fields assigned before the throw keep their new values and
	 * the rest keep their old ones.
	 */
	public static void initServerVariable() {
		try {
			com.ralnevan.android.ServerConfig serverConfig = CNServerConfig.getInstance();

			COOKIE_DOMAIN = serverConfig.getWebHost();
			API_SSL_SERVER = serverConfig.getSslWebUrl();
			API_SERVER = serverConfig.getWebUrl();
			API_SSL_SERVER_PATH = API_SSL_SERVER + "/";
			API_SERVER_PATH = API_SERVER + "/";
			DOMAIN_ALL = "." + COOKIE_DOMAIN;
		} catch (SDKException e) {
			e.printStackTrace();
		}
	}


}
