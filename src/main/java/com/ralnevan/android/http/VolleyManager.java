/*
 * Sends HTTP requests through one Volley request queue that runs on an Apache HttpClient, and adds
 * a User-Agent header to each request sent through onRunHttp. Before sending a JSON or string
 * request, setupCookie writes the SDK cookies (game id, affiliate code, versions, native-pay flag)
 * into the WebView CookieManager. The cookie string for the cookie domain is then read back and
 * sent as the Cookie header. saveCookie goes the other way: it copies the cookies that the
 * HttpClient collected into the CookieManager and syncs them. The queue's stack and saveCookie
 * share one HttpClient, built once per manager.
 */
package com.ralnevan.android.http;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.Volley;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.cn.utils.Utility;
import com.ralnevan.android.social.utils.RalnevanSocialRequest;
import com.ralnevan.android.utils.MLog;

import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class VolleyManager {

	/**
	 * Every onRunHttp and addRequest call feeds this queue, which the constructor creates once.
	 */
	private RequestQueue mRequestQueue;
	
	private static VolleyManager instance;
	private static final String TAG = "VolleyManager"; 
	/**
	 * The queue's HttpClientStack uses this same client, so saveCookie reads the cookie store that
	 * the queued requests filled.
	 */
	private DefaultHttpClient mHttpClient;
	
	private VolleyManager(Context context){
		
		mHttpClient = createHttpClient();
		// Passing an HttpClientStack makes Volley run every request through mHttpClient instead of
		// its default stack.
		mRequestQueue = Volley.newRequestQueue(context, new HttpClientStack(mHttpClient));
		//可用内存的1/8
		ActivityManager    am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		int rate = 8;
		int memClass = am.getMemoryClass() / rate;
		
		MLog.i(TAG, "VolleyManager初始化完成");
		
	}
	/**
	 * Creates the single manager on the first call, and only that call's context is used; later
	 * calls return the existing instance whatever context they pass.
	 */
	public static VolleyManager getInstance(Context context){
		
		if( null == instance ){
			instance = new VolleyManager(context);
		}
		return instance;
	}
	
	public RequestQueue getRequestQueue(){
		return mRequestQueue;
	}
	
	
	/**
	 * The headers are set before the request is added, because the queue takes the request from
	 * the add call onward.
	 */
	public void onRunHttp(MbgJsonRequest<?> request){
		
		request.setHeader(USER_AGENT_HEADER, GlobalVAR.userAgent);
		try{
			CookieManager cookieManager = CookieManager.getInstance();
			
			// setupCookie runs first, so the getCookie call below returns a string that already
			// holds the SDK cookies, for example SP_SDK_NATIVE=1.
			setupCookie(cookieManager);
			String cookieStr = cookieManager.getCookie(GlobalVAR.COOKIE_DOMAIN);
			
			MLog.d(TAG, "response--doHttpsGet url: "+request.getUrl());
			MLog.i(TAG, "response--cookie set:"+(cookieStr != null));
			
			request.setHeader("Cookie", cookieStr);
		
			
			getRequestQueue().add(request);
		}catch(Exception e){
			e.printStackTrace();
			throw new IllegalArgumentException("Unable to encode http parameters.");
		}
	}
	
	/**
	 * Uses the same header and cookie flow as the JSON overload.
	 */
	public void onRunHttp(MbgStringRequest request){
		
		
		request.setHeader(USER_AGENT_HEADER, GlobalVAR.userAgent);
		try{
			CookieManager cookieManager = CookieManager.getInstance();
			
			setupCookie(cookieManager);
			String cookieStr = cookieManager.getCookie(GlobalVAR.COOKIE_DOMAIN);
			
			MLog.d(TAG, "response--doHttpsGet url: "+request.getUrl());
			MLog.i(TAG, "response--cookie set:"+(cookieStr != null));
			
			request.setHeader("Cookie", cookieStr);
		
			
			getRequestQueue().add(request);
		}catch(Exception e){
			e.printStackTrace();
			throw new IllegalArgumentException("Unable to encode http parameters.");
		}
		
		
	}
	
	
	public void onRunHttp(RalnevanSocialRequest request){
		
		
		request.setHeader(USER_AGENT_HEADER, GlobalVAR.userAgent);
		request.setHeader("Content-Type", "application/json");
		
		request.setHeader("Method", "POST "+request.getUrl()+" HTTP/1.1");
		
		MLog.d(TAG, "post url:"+request.getUrl());
		getRequestQueue().add(request);
	}
	
	
    /**
     * Registers http on port 80 and https on 443, and the https factory uses the
     * browser-compatible hostname verifier. Redirects are off, so 3xx responses come back to the
     * caller instead of being followed. The thread-safe connection manager lets Volley's several
     * dispatcher threads share this one client.
     */
    public static final DefaultHttpClient createHttpClient() {   

    	SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
    	
        sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);  
        SchemeRegistry supportedSchemes = new SchemeRegistry();  
        
        supportedSchemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));  
        supportedSchemes.register(new Scheme("https", sf, 443));  
 
        HttpParams httpParams = createHttpParams();  
        
        HttpClientParams.setRedirecting(httpParams, false);
        ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams, supportedSchemes); 
  
        return new DefaultHttpClient(ccm, httpParams);  
    } 
	

    
    /**
     * Builds the same kind of client, and also installs the browser-compatible verifier as the
     * process-wide default for HttpsURLConnection, which reaches beyond the client it returns.
     */
    public static final DefaultHttpClient createHttpsClient() {   

        HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER; 
		SchemeRegistry registry = new SchemeRegistry();  
        SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();  
        socketFactory.setHostnameVerifier((X509HostnameVerifier) hostnameVerifier);  
        registry.register(new Scheme("https", socketFactory, 443));  
        registry.register(new Scheme("http", socketFactory, 80));  
        
        HttpParams httpParams = createHttpParams();  
        
        HttpClientParams.setRedirecting(httpParams, false);
        ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams, registry); 
  
        DefaultHttpClient httpClient = new DefaultHttpClient(ccm, httpParams);
        
        HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
  
        return httpClient;  
    } 
  
    /**
     * Both timeouts are 30*1000 = 30000 ms, the socket buffer is 8192 bytes, and stale checking is
     * off, so a pooled connection that has closed fails only when it is used.
     */
    private static final HttpParams createHttpParams() {  
        final HttpParams params = new BasicHttpParams(); 
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        HttpConnectionParams.setConnectionTimeout(params, 30*1000);  
        HttpConnectionParams.setSoTimeout(params, 30*1000);  
        HttpConnectionParams.setSocketBufferSize(params, 8192);  
        return params;  
    }  
    
	/**
	 * Queues the request as it is, without the User-Agent or Cookie headers that onRunHttp adds.
	 */
	public void addRequest(Request<?> request){
		getRequestQueue().add(request);
	}
	
	/**
	 * save cookie
	 */
	public void saveCookie(){   
		
        List<Cookie> cookies = mHttpClient.getCookieStore().getCookies();
        
        CookieManager cookieManager = CookieManager.getInstance();
        
        // With an empty store nothing is copied, but the sync below still runs.
        if (!cookies.isEmpty())
        {   
        	String cookieStr = "";
        	for(int i=0; i<cookies.size();i++)
        	{
        		Cookie cookie = cookies.get(i);
        		if (cookie != null)
        		{
                	// Only name=value is copied; the cookie's domain, path and expiry are dropped.
                	cookieManager.setCookie(GlobalVAR.COOKIE_DOMAIN, cookie.getName()+"="+cookie.getValue());
                	if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                		cookieManager.setCookie(GlobalVAR.API_SSL_SERVER, cookie.getName()+"="+cookie.getValue());
                	}
                	// cookieStr collects only the names, for the log line, e.g. "sid;lang;".
                	cookieStr += cookie.getName();
                	cookieStr += ";";
        		}
        	}
        	MLog.d(TAG, "wdp--ResponseCookie: " + cookieStr);
        }
        // CookieSyncManager.createInstance must have been called earlier, or getInstance throws
        // IllegalStateException.
        CookieSyncManager.getInstance().sync();     
        
    }
    /**
     * 设置cookie内容
     * @param cookieManager
     */
	private void setupCookie(CookieManager cookieManager) {

		writeCookie(cookieManager,GlobalVAR.COOKIE_DOMAIN);
		
		// On Honeycomb and later, the SSL API server receives the same cookies as well.
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
			writeCookie(cookieManager,GlobalVAR.COOKIE_DOMAIN);
			writeCookie(cookieManager,GlobalVAR.API_SSL_SERVER);
		}
	}

	/**
	 * Each setCookie call sets one name=value for the domain, and writing the same name again
	 * replaces its value.
	 */
	private void writeCookie(CookieManager cookieManager,String domain) {

		//add game id on cookie
		if( Utility.isEmpty(GlobalVAR.gameId)){
			cookieManager.setCookie(domain, "SP_SDK_GAME_ID="+"12323");
		}else{
			cookieManager.setCookie(domain, "SP_SDK_GAME_ID="+GlobalVAR.gameId);
		}
		
		cookieManager.setCookie(domain, "SP_SDK_NATIVE="+"1");
		
		String affKey="AFF_CODE=";

		String affcode = GlobalVAR.affcode;
		String appVersion = GlobalVAR.appVersion; 
		String game_id = GlobalVAR.gameId;
		String sdkVersion = GlobalVAR.sdkVersion;

    	// The globals are concatenated as they are, so a null value becomes the text "null", e.g.
    	// "VER=null;". GAME_ID has no fallback, unlike SP_SDK_GAME_ID.
    	cookieManager.setCookie(domain, affKey + affcode+";");
    	cookieManager.setCookie(domain, "VER="+appVersion+";");
    	cookieManager.setCookie(domain, "GAME_ID="+game_id+";");
    	cookieManager.setCookie(domain, "SP_MBGA_SDK_VER="+sdkVersion+";");
    	cookieManager.setCookie(domain, "SP_SDK_TYPE="+"Android"+";");
    	cookieManager.setCookie(domain, "SP_SDK_VERSION="+"8"+";");
    	// The affiliate code is sent under both AFF_CODE and SP_AF.
    	cookieManager.setCookie(domain, "SP_AF="+affcode+";");
    	
    	String nativepay = RalnevanResource.getInstance().getNativePay();
    	// NATIVE_PAY is written only when the value is exactly "1"; any other value writes
    	// nothing.
    	if( null != nativepay && nativepay.equals("1") ){
    		cookieManager.setCookie(domain, "NATIVE_PAY="+nativepay+";");
    	}
    	
	}
	
	private static final String USER_AGENT_HEADER = "User-Agent";

}
