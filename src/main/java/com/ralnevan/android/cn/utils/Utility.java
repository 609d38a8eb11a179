/*
 * Static helpers for an Android SDK: string checks for parameters and login fields, toasts and
 * welcome notices, storing an Sso token in a file on external storage, device and network
 * identifiers, SMS sending, and MD5/Base64 encoding. writeToken, removeToken and readToken are
 * synchronized on the class, so writes, resets and reads of the token file do not interleave.
 * getOldToken reads a second file and copies its contents into the current one through writeToken.
 * Most identifier getters turn null or failures into an empty string, but getAdvertisingId returns
 * null.
 */
package com.ralnevan.android.cn.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.cn.sydelix.androidpn.client.NotifacationQueue;
import com.ralnevan.android.cn.nativelogin.model.Sso;
import com.ralnevan.android.social.common.RemoteNotificationPayload;
import com.ralnevan.android.utils.MLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Utility
{
	private static final String TAG = "Utility";
	/**
	 * Turns null into "" and trims anything else, so the result can be joined into a query string
	 * without producing the text "null".
	 */
	public static String toParamStr(String str)
	{
		if (str == null)
		{
			return "";
		}
		return str.trim();
	}
	
	public static boolean isEmpty(String str)
	{
		// A string made only of whitespace counts as empty.
		return str == null || "".equals(str.trim());
	}
	
	public static void toast(Context context, String msg)
	{
		// Null or blank messages show nothing.
		if (msg != null && !"".equals(msg.trim()))
		{
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		}
	}
	
	public static void toastOldUser(Activity context)
	{
	    // The text comes entirely from the mbga_toast layout; the toast appears centred 100 pixels
	    // below the top, for the long duration.
	    RalnevanResource resource = RalnevanResource.getInstance();
        View layout = resource.getLayoutForView("mbga_toast");
		Toast toast = new Toast(context);
		toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 100);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    
	}
	
	/**
	 * The message depends on the XMP_ENV preference, which defaults to SANDBOX when unset. SANDBOX
	 * and RESERVED0 get the nickname plus both the weak-account and modify-nick strings.
	 * PRODUCTION gets only the weak-account string. Any other value leaves the message unset. The
	 * payload is queued and shown unless GlobalVAR.nakedFlag is "1".
	 */
	public static void toastWelcome(Activity context, String nickname, boolean needModify)
	{
		SharedPreferences prefs = context.getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
		String initEnv = prefs.getString("XMP_ENV", "SANDBOX");
		
        RemoteNotificationPayload payload = new RemoteNotificationPayload();
        if (initEnv.equals("SANDBOX") || initEnv.equals("RESERVED0"))
        {
            payload.setMessage(nickname + RalnevanResource.getInstance().getString("mbga_WeakAccount_toast") + RalnevanResource.getInstance()
                .getString("mbga_WeakAccount_modifyNick"));
            payload.setId("_id");
        }
        else if (initEnv.equals("PRODUCTION"))
        {
            payload.setMessage(nickname + RalnevanResource.getInstance().getString("mbga_WeakAccount_toast"));
            payload.setId("_id");
        }
        
        if(!GlobalVAR.nakedFlag.equals("1"))
        {
            NotifacationQueue.getInstance().offer(payload);
            NotifacationQueue.getInstance().scheduleView();
        }
	}
	
	/**
	 * Saves sso.toString() as the whole contents of ralnevan.native.tn under the token directory
	 * on external storage, creating the directory and file if needed. Nothing is written when the
	 * token or user id is blank or storage is not mounted. FileOutputStream opens without append,
	 * so each write replaces the previous token. Exceptions are printed and swallowed, so callers
	 * get no failure signal.
	 */
	public synchronized static void writeToken(Sso sso)
	{
		
		MLog.d(TAG, "wdp-- *****write Token");
		if (sso.getToken() == null || "".equals(sso.getToken().trim())
				|| sso.getUserId() == null || "".equals(sso.getUserId().trim()))
			return;
		try
		{
			String path = Environment
					.getExternalStorageDirectory()+GlobalVAR.TOKEN_PATH;
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			{
				File dir = new File(path);
				File file = new File(path + "ralnevan.native.tn");
				if (!dir.exists())
				{
					dir.mkdirs();
				}
				if (!file.exists())
				{
					file.createNewFile();
				}

				OutputStreamWriter osw = new OutputStreamWriter(
						new FileOutputStream(file));
				osw.write(sso.toString());
				osw.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Rather than deleting the file, overwrites it with a placeholder Sso built from "deleted" and
	 * "0000" values. Later reads therefore find a file and return that placeholder, not null.
	 */
	public synchronized static void removeToken()
	{
		MLog.d(TAG, "Gobby-- *****remove Token:");
		
		Sso sso = new Sso("deleted", "0000", "0000");
		
		try
		{
			String path = Environment
					.getExternalStorageDirectory()+GlobalVAR.TOKEN_PATH;
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			{
				File dir = new File(path);
				File file = new File(path + "ralnevan.native.tn");
				if (!dir.exists())
				{
					dir.mkdirs();
				}
				if (!file.exists())
				{
					file.createNewFile();
				}

				OutputStreamWriter osw = new OutputStreamWriter(
						new FileOutputStream(file));
				osw.write(sso.toString());
				osw.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null when the file is missing or reading throws. Returns an empty new Sso when
	 * storage is not mounted or the file is blank. Otherwise returns the Sso parsed by initialSso
	 * from all lines joined without line breaks. Callers must handle both null and an Sso with no
	 * data.
	 */
	public synchronized static Sso readToken()
	{
		Sso sso = null;
		StringBuffer str = new StringBuffer();
		try
		{
			String path = Environment
					.getExternalStorageDirectory()+GlobalVAR.TOKEN_PATH;
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			{
				File file = new File(path + "ralnevan.native.tn");
				if (!file.exists())
				{
					return sso;
				}
				else
				{
					InputStreamReader isr = new InputStreamReader(
							new FileInputStream(file));
					BufferedReader br = new BufferedReader(isr);

					String data = "";
					while ((data = br.readLine()) != null)
					{
						str.append(data);
					}
					isr.close();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return sso;
		}
		sso = new Sso();
		if (str != null && !"".equals(str.toString().trim()))
		{
			sso.initialSso(str.toString().trim());
		}
		
		MLog.d(TAG, "wdp-- *****Read Token");
		return sso;
	}
	
	/**
	 * Maps both a null Sso and a null token to "", so a missing, unreadable or blank file looks
	 * the same to callers.
	 */
	public static String getToken()
	{
		Sso sso = Utility.readToken();
		return sso == null || sso.getToken() == null ? "" : sso.getToken();
	}
	
	/**
	 * Reads the ralnevan.tn file the same way readToken reads the current file. When that file
	 * holds data, it is parsed and copied into the current file through writeToken, which itself
	 * skips a blank token or user id. Returns null when the file is absent or reading throws;
	 * otherwise it returns what getToken gives for the parsed or empty Sso.
	 */
	public static String getOldToken()
	{
		String token = null;
		StringBuffer str = new StringBuffer();
		try
		{
			String path = Environment
					.getExternalStorageDirectory()+GlobalVAR.TOKEN_PATH;
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			{
				File file = new File(path + "ralnevan.tn");
				if (!file.exists())
				{
					return token;
				}
				else
				{
					InputStreamReader isr = new InputStreamReader(
							new FileInputStream(file));
					BufferedReader br = new BufferedReader(isr);

					String data = "";
					while ((data = br.readLine()) != null)
					{
						str.append(data);
					}
					isr.close();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return token;
		}
		Sso sso = new Sso();
		if (str != null && !"".equals(str.toString().trim()))
		{
			sso.initialSso(str.toString().trim());
			// The ralnevan.tn file is left in place, so every call that finds data repeats this
			// copy.
			writeToken(sso);
		}
		
		MLog.d(TAG, "Gobby-- *****Read old Token");
		token = sso.getToken();
		return token;
	}

	public static String getIMEI(Context context)
	{
		TelephonyManager tm;
		tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// A null device id becomes "".
		String dId = tm.getDeviceId();
		return dId == null ? "" : dId;
	}

	public static String getIMSI(Context context)
	{
		TelephonyManager tm;
		tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// A null subscriber id becomes "".
		String sId = tm.getSubscriberId();
		return sId == null ? "" : sId;
	}

	/**
	 * Reads the ro.serialno system property through reflection on android.os.SystemProperties. The
	 * property lookup itself falls back to "unknown" when the property is unset, while any
	 * reflection failure leaves "". The Class object is passed as receiver, which invoke ignores
	 * for a static method.
	 */
	public static String getSerialNo(Context context){
		String ANDROID_SERIAL = "";
		
		try {
            
            Class<?> c = Class.forName("android.os.SystemProperties");

            Method get = c.getMethod("get", String.class, String.class );

             ANDROID_SERIAL = (String)(get.invoke(c, "ro.serialno", "unknown" ));
        }

        catch(Exception e) {}
		
		return ANDROID_SERIAL;
	}

	public static String getAndroidId(Context context){
		
		String ANDROID_ID = "";
		
		try{
			 // Any exception leaves the result as "".
			 ANDROID_ID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);  
		}catch(Exception e){
			
		}
		
		return ANDROID_ID;
	}
	
	/**
	 * Calls AdvertisingIdClient.getAdvertisingIdInfo and then getId through reflection, so this
	 * compiles and runs without the Play services library. If the class is absent, a call throws
	 * or the id is null, the result is null and the error is logged. The library call blocks and
	 * throws when run on the main thread, and that case also ends here as null.
	 */
	public static String getAdvertisingId(final Context context)
    {
        String advertisingId = null;
        Class<?> clazz = null;
        try
        {
            clazz = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Method m = clazz.getMethod("getAdvertisingIdInfo", new Class<?>[] { Context.class });
            final Object ret = m.invoke(null, new Object[] { context });
            Method getId = ret.getClass().getMethod("getId", (Class<?>[]) null);
            final Object id = getId.invoke(ret, (Object[]) null);
            if (id != null)
            {
                advertisingId = String.valueOf(id);
                MLog.d(TAG, "advertisingId is OK.");
            }
        }
        catch (Exception e)
        {
            MLog.e(TAG, e.toString());
            MLog.e(TAG, "no advertisingId found!");
        }

        return advertisingId;
    }
	
	
	public static String getMac(Context context){
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		String wifiId = wm.getConnectionInfo()
				.getMacAddress();
		// Strips the colons, so aa:bb:cc:dd:ee:ff becomes aabbccddeeff; a null address gives "".
		return wifiId == null ? "" : wifiId.replace(":", "");
	}

	/**
	 * Checks Wi-Fi before mobile, so a device with both up reports "WIFI", and CONNECTING counts
	 * as up. A null ConnectivityManager, or neither network up, gives "Unknown". Only the mobile
	 * lookup sits inside the try, so an exception there also gives "Unknown".
	 */
	public static String getNetworkState(Context context)
	{
		ConnectivityManager conMan = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (conMan != null)
		{
		    
			if (conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null)
			{
				// wifi
				NetworkInfo.State wifi = conMan.getNetworkInfo(
						ConnectivityManager.TYPE_WIFI).getState();
				if (wifi == NetworkInfo.State.CONNECTED
						|| wifi == NetworkInfo.State.CONNECTING)
				{
					return "WIFI";
				}
			}

			try
			{
				if (conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null)
				{
					// mobile data network
					NetworkInfo.State mobile = conMan.getNetworkInfo(
							ConnectivityManager.TYPE_MOBILE).getState();
					if (mobile == NetworkInfo.State.CONNECTED
							|| mobile == NetworkInfo.State.CONNECTING)
					{
						return "Mobile";
					}
				}
			}
			catch (Exception e)
			{
			    return "Unknown";
			}
		}

		return "Unknown";
	}
	
	public static String getPlatformOsVersion()
	{
		return Build.VERSION.RELEASE;
	}
	public static String getPlatformOs()
	{
		return "Android";

	}
	/**
	 * Returns a fixed code, not a per-device value; getIMEI, getAndroidId and getSerialNo give
	 * device-specific values.
	 */
	public static int getDeviceId()
	{
		return 16 ;

	}
	
	public static String getDeviceName()
	{
		return Build.MODEL;
	}
	
	public static String getCarrier(Context context)
	{
		TelephonyManager telephonyManager = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
		String carrier = telephonyManager.getNetworkOperatorName();
		 // An empty operator name becomes "unknown".
		 if(carrier.length()==0)
             carrier="unknown";
		
		 return carrier;
	}
	
	public  static void sendSMS(Context context,  String phoneNumber, String message){     
		String SENT = "SMS_SENT";
	    String DELIVERED = "SMS_DELIVERED";

	    // Both PendingIntents use request code 0 and plain action intents. SMS_SENT and
	    // SMS_DELIVERED broadcasts therefore reach any receiver registered for those actions; this
	    // class registers none.
	    PendingIntent sentPI = PendingIntent.getBroadcast(context, 0,
	        new Intent(SENT), 0);

	    PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0,
	        new Intent(DELIVERED), 0);
         
        SmsManager sms = SmsManager.getDefault();      
        // SmsManager throws IllegalArgumentException for an empty number or message. Swallowing it
        // means callers cannot tell the send was rejected.
        try{
        	sms.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI);
        }catch(IllegalArgumentException e)
        {
        	  
        }
    }      
	
	/**
	 * Builds "imsi=<IMSI>&imei=<id>" with nulls as empty, Base64-encodes it and replaces the
	 * Base64 '=' padding with ';'. Example: two null inputs give "imsi=&imei=", 11 bytes. That
	 * encodes to 16 characters ending in one '=', which becomes ';'. Any '=' in the input is
	 * encoded, so only padding is replaced.
	 */
	public static String getMessageContent(String IMSI, String deviceID)
	{
		String ret = "imsi=";
		ret += toParamStr(IMSI);
		ret += "&imei=";
		ret += toParamStr(deviceID);
		
		ret = buildBase64(ret);
		return ret.replace('=', ';');
	}
	
	/**
	 * Hashes args with a fixed suffix appended, using getBytes in the platform default charset.
	 * Each digest byte becomes two lowercase hex digits, high nibble first; 0x0A becomes "0a".
	 * Only the first 16 of the 32 hex characters are returned, and the result is "" when MD5 is
	 * unavailable.
	 */
	public static String buildMD5(String args) 
	{
		MessageDigest md = null;
		try
		{
			md = MessageDigest.getInstance("MD5");
		}
		catch(NoSuchAlgorithmException e)
		{
			MLog.e(TAG,e.toString());
		}
		if(md == null) return "";
		md.update((args + "89c6211882d426eae7e48786a3093d36").getBytes());
	    byte[] b = md.digest();
	    StringBuilder sb = new StringBuilder(b.length * 2);
	    for (byte be : b) {
	      sb.append(Integer.toHexString((be & 0xf0) >>> 4));
	      sb.append(Integer.toHexString(be & 0xf));
	    }
	    return (sb == null || sb.length() < 16) ? "" : sb.substring(0, 16);
	}
	/**
	 * True for trimmed input that either passes RegExpValidator.IsNumber with exactly 11
	 * characters or passes isEmail. An email address therefore also sets the isMobilePhone flag.
	 */
	public static boolean isUserName(String account)
	{
		boolean isMobilePhone = false;
		if (account != null && !"".equals(account.trim()))
		{
			account = account.trim();
			if ((RegExpValidator.IsNumber(account) && account
					.length() == 11) || RegExpValidator.isEmail(account))
				isMobilePhone = true;
		}
		return isMobilePhone;
	}
	
	public static boolean isNickName(String nickName)
	{
		return nickName != null && !"".equals(nickName.trim());
	}
	
	/**
	 * The 6 to 20 length limit is checked on the untrimmed string, so leading and trailing spaces
	 * count toward it, though an all-space value is rejected.
	 */
	public static boolean isPassword(String pwd)
	{
		return pwd != null && !"".equals(pwd.trim()) && pwd.length() >= 6 && pwd.length() <= 20;
	}
	
	/**
	 * NO_WRAP keeps the output on one line with no trailing newline; the bytes come from the
	 * platform default charset.
	 */
	public static String buildBase64(String args)
	{
		return  Base64.encodeToString(args.getBytes(),Base64.NO_WRAP);
	}
}
