/*
 * Sends one HTTP GET or POST through Apache HttpClient and returns the 200 body as a String or an
 * InputStream. Every instance shares one static pool of thread-safe connections. startAsync runs
 * the request in an AsyncTask and reports the result to a listener. startSyncForString and
 * startSyncForStream run it on the calling thread. All three store the config and listener in
 * instance fields, which networkProcessor then reads, so those fields must be set first. Redirects
 * are followed by hand, and networkProcessor returns null for a missing URL, any I/O failure, or
 * any status other than 200 and 302.
 */
package com.ralnevan.android.utils;

import android.net.ParseException;
import android.net.Uri;
import android.os.AsyncTask;

import com.ralnevan.android.cn.GlobalVAR;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HttpUtils{
    public static String TAG = HttpUtils.class.getSimpleName();
    /**
     * Each instance has its own client and so its own cookie store, but all of them draw
     * connections from the shared connectionManager.
     */
    private DefaultHttpClient mHttpClient = null;
    /**
     * Holds the config of the current request; a 302 writes the new URL back into this same
     * object.
     */
    private HttpConfig mHttpConfig = null;
    private ResponseListener mResponseListener = null;
    // The redirects followed so far in the current request, and the most it follows.
    private int mRedirects = 0;
    private static final int MAX_REDIRECTS = 20;

    //shared connection pool and timeout settings
    public static final int MAX_TOTAL_CONNECTIONS = 800;
    /**
     * WAIT_TIMEOUT is how long, in milliseconds, a request waits for a free pooled connection.
     */
    public static final int WAIT_TIMEOUT = 10000;
    public static final int CONNECT_TIMEOUT = 10000;
    public static final int READ_TIMEOUT = 10000;
    public static final int MAX_ROUTE_CONNECTIONS = 400;
    /**
     * Built once in the static block and never closed.
     */
    private static ClientConnectionManager connectionManager = null;
    private static HttpParams httpParams = new BasicHttpParams();
    
    static{   		
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		// Plain sockets on port 80 for http and the library's default SSL factory on port 443 for
		// https.
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		ConnManagerParams.setMaxTotalConnections(httpParams, MAX_TOTAL_CONNECTIONS);
		ConnManagerParams.setTimeout(httpParams, WAIT_TIMEOUT);
		// A single host may use up to 400 of the 800 pooled connections.
		ConnManagerParams.setMaxConnectionsPerRoute(httpParams, new ConnPerRouteBean(MAX_ROUTE_CONNECTIONS));
		
	    // The connect and read timeouts set here are 30 seconds each.
	    HttpConnectionParams.setConnectionTimeout(httpParams, 30*1000);
	    HttpConnectionParams.setSoTimeout(httpParams, 30*1000);
	    // With automatic redirects off, a 302 comes back to networkProcessor, which then follows
	    // it itself.
	    HttpClientParams.setRedirecting(httpParams, false);
	    
	    // Built from the same params, so the pool limits above apply to every instance.
	    connectionManager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
		
    }

    public static String ContentTypeJson = "application/json";
    public static String ContentTypeUrl = "application/x-www-form-urlencoded";
    
    public HttpUtils(){
    	// The client takes both the shared pool and the shared params.
    	mHttpClient = new DefaultHttpClient(connectionManager, httpParams);
    }

    /**
     * 异步请求网络
     * @param httpConfig
     * @param listener
     */
    public void startAsync(HttpConfig httpConfig, ResponseListener listener) {
        this.mHttpConfig = httpConfig;
        this.mResponseListener = listener;
        // NetAsyncTask copies both fields while it is being constructed, so a later start call on
        // this instance does not change this request.
        new NetAsyncTask().execute();
    }

    /**
     * 同步请求网络
     * @param httpConfig
     * @return 返回字符串
     */
    public String startSyncForString(HttpConfig httpConfig) {
        this.mHttpConfig = httpConfig;
        // A sync call sets no listener; the result is returned to the caller instead.
        this.mResponseListener = null;
        HttpConfig.HttpResponse response = networkProcessor();
        // Null if the request failed, or if the config asked for a stream so no string was set.
        if(response != null && response.getResponseString() != null) {
            return response.getResponseString();
        } else {
            return null;
        }
    }

    /**
     * 同步请求网络
     * @param httpConfig
     * @return 返回inputstream流
     */
    public InputStream startSyncForStream(HttpConfig httpConfig) {
        this.mHttpConfig = httpConfig;
        this.mResponseListener = null;
        HttpConfig.HttpResponse response = networkProcessor();
        if(response != null && response.getInputStream() != null) {
            return response.getInputStream();
        } else {
            return null;
        }
    }

    /**
     * 处理请求
     * @return
     */
    private HttpConfig.HttpResponse networkProcessor(){
        //参数检测
        HttpConfig.HttpResponse httpResponse = null;
        String url = mHttpConfig.getUrl();
        HttpGet mGet = null;
        HttpPost mPost = null;
        HttpConfig.HttpMethod httpMethod = mHttpConfig.getHttpMethod();
        // A null URL returns null before any request is sent.
        if(httpMethod == HttpConfig.HttpMethod.GET){
            if(url != null){
                mGet = new HttpGet(url);
            }else{
                return null;
            }
        }else if(httpMethod == HttpConfig.HttpMethod.POST){
            if(url != null){
                mPost = new HttpPost(url);
            }else{
                return null;
            }
        }
        if(httpMethod == HttpConfig.HttpMethod.GET){
            // Default headers are added first; config headers are added after them without
            // replacing them, so a config User-Agent results in two User-Agent headers.
            mGet.addHeader("Connection", "Keep-Alive");
            mGet.addHeader("User-Agent", GlobalVAR.userAgent);
        }else if(httpMethod == HttpConfig.HttpMethod.POST){
            mPost.addHeader("Connection", "Keep-Alive");
            mPost.addHeader("User-Agent", GlobalVAR.userAgent);
        }
        //添加header
        Map<String, String> headerMap = mHttpConfig.getHeader();
        if(headerMap != null){
            Iterator iterator = headerMap.entrySet().iterator();
            while(iterator.hasNext()){
                Map.Entry<String, String> entry = (Map.Entry<String, String>) iterator.next();
                if(httpMethod == HttpConfig.HttpMethod.GET) {
                    mGet.addHeader(entry.getKey(), entry.getValue());
                }else if(httpMethod == HttpConfig.HttpMethod.POST) {
                    mPost.addHeader(entry.getKey(), entry.getValue());
                }
            }
        }
        
        // The store lives in this instance's client, so cookies persist across later calls and
        // redirect hops on the same instance.
        CookieStore cookieStore = mHttpClient.getCookieStore();
        //添加cookie
        Map<String, String> cookieMap = mHttpConfig.getCookieMap();
        if(cookieMap != null){
        	Iterator iterator = cookieMap.entrySet().iterator();
        	while(iterator.hasNext()){
        		Map.Entry<String, String> entry = (Map.Entry<String, String>) iterator.next();
        		BasicClientCookie cookie = new BasicClientCookie(entry.getKey(), entry.getValue());
        		Uri mUri = Uri.parse(mHttpConfig.getUrl());
        		cookie.setDomain(mUri.getHost());
        		cookie.setPath(mUri.getPath());
        		cookieStore.addCookie(cookie);
			}
		}

        String getCookieString = mHttpConfig.getCookiesString();
        if(httpMethod == HttpConfig.HttpMethod.GET){
        	// This raw Cookie header is sent in addition to any cookies in the store.
        	if(getCookieString != null){
	    		mGet.addHeader("Cookie", getCookieString);
	    	}
        }else if(httpMethod == HttpConfig.HttpMethod.POST){
        	if(getCookieString != null){
	            mPost.addHeader("Cookie", getCookieString);
        	}
        }
        

        List<Cookie> cookies = cookieStore.getCookies();
		if(cookies != null){
			for (Cookie cookie : cookies) {
				MLog.d(TAG, "Cookie domain is " + cookie.getDomain());
				MLog.d(TAG, "Cookie path is " + cookie.getPath());
				MLog.d(TAG, "Cookie key is " + cookie.getName());
			}
		}
        
        //添加请求体
        if(httpMethod == HttpConfig.HttpMethod.POST) {
            HttpConfig.ParamMethod paramMethod = mHttpConfig.getmParamMethod();
            // JSON sends the request string as a UTF-8 body. PLAIN form-encodes the request map as
            // name-value pairs. NONE sends no body.
            if (paramMethod.equals(HttpConfig.ParamMethod.JSON)) {
                MLog.d(TAG, "请求参数格式为json");
                //json
                String bodyJson = mHttpConfig.getRequestString();
                if (bodyJson != null) {
                    StringEntity requestEntity = null;
                    try {
						requestEntity = new StringEntity(bodyJson, HTTP.UTF_8);
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
						return null;
					}
                    // The UTF-8 charset is set in the constructor above, and the JSON content type
                    // is set here.
                    requestEntity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, ContentTypeJson));
                    mPost.setEntity(requestEntity);
                }
            }else if(paramMethod.equals(HttpConfig.ParamMethod.PLAIN)){
                //key-value
                MLog.d(TAG, "请求参数格式为key-value");
                if(mHttpConfig.getRequestMap() != null){
                	UrlEncodedFormEntity urlEncodedFormEntity = null;
                	try {
						urlEncodedFormEntity = new UrlEncodedFormEntity(mHttpConfig.getRequestMap(),HTTP.UTF_8);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						return null;
					}
                    mPost.setEntity(urlEncodedFormEntity);
                }
            }else if(paramMethod.equals(HttpConfig.ParamMethod.NONE)){
                MLog.d(TAG, "无请求参数");
            }
        }


        // 开始请求
        HttpResponse response = null;
        if(httpMethod == HttpConfig.HttpMethod.GET) {
            try {
                // Protocol and I/O failures return null, so the async path ends in onFail.
                response = mHttpClient.execute(mGet);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }else if(httpMethod == HttpConfig.HttpMethod.POST){
            try {
                response = mHttpClient.execute(mPost);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        /*Stream or String*/
        /*开始对response进行处理*/
        httpResponse = mHttpConfig.new HttpResponse();
        // Only a 200 answer is read; any other gives its connection back to the shared pool here.
        if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK && response.getEntity() != null){
            try {
                response.getEntity().consumeContent();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Only 302 is followed, up to MAX_REDIRECTS hops; a longer chain yields null. Other 3xx
        // codes fall to the error branch and yield null. Each hop overwrites the config's URL with
        // the Location resolved against it and recurses. If no Location header is present, an
        // empty non-null response is returned.
        if(response.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY){
        	// follow the redirect manually, since automatic redirects are disabled
        	for (Header head : response.getAllHeaders()) {  
        		// Lowercasing makes the match independent of the header name's case.
        		if (head.getName().toLowerCase().equals("location")) { 	
        			MLog.i(TAG, "Location: " + head.getValue());
        			mHttpConfig.setUrl(URIUtils.resolve(URI.create(mHttpConfig.getUrl()), head.getValue()).toString());
        			// The increment before the recursive call and the decrement after it make
        			// mRedirects the depth of the current chain, so it returns to 0 once the
        			// outermost call ends; the 21st hop finds 21 > 20 and yields null.
        			mRedirects++;
        			httpResponse = mRedirects > MAX_REDIRECTS ? null : networkProcessor();
        			mRedirects--;
        			break;
                }  
            }
        }else if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
            HttpEntity httpEntity = response.getEntity();
            if(mHttpConfig.getResponseMethod() == HttpConfig.ResponseMethod.RP_STREAM) {
                try {
                    // The returned stream still holds its pooled connection, so the caller must
                    // read it fully or close it.
                    httpResponse.setInputStream(httpEntity.getContent());
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    httpResponse = null;
                } catch (IOException e) {
                    e.printStackTrace();
                    httpResponse = null;
                }
            }else if(mHttpConfig.getResponseMethod() == HttpConfig.ResponseMethod.RP_STRING){
                StringBuffer result = new StringBuffer();
                try {
                	
                    // Reads the whole body as UTF-8 into memory.
                    result.append(EntityUtils.toString(httpEntity, HTTP.UTF_8));
                    httpResponse.setResponseString(result.toString());
                    
                } catch (ParseException e) {
                    e.printStackTrace();
                    httpResponse = null;
                } catch (IOException e) {
                    e.printStackTrace();
                    httpResponse = null;
                }
            }
        }else{
            // Any status other than 200 and 302, such as 301 or 404, ends here with null.
            MLog.d(TAG, "network error id "+response.getStatusLine().getStatusCode());
            httpResponse = null;
        }
        return httpResponse;
    }

    /**
     * 异步请求网络
     */
    private class NetAsyncTask extends AsyncTask<Void, Integer, HttpConfig.HttpResponse> {
        // Each task keeps the config and listener of its own startAsync call.
        private final HttpConfig mHttpConfig = HttpUtils.this.mHttpConfig;
        private final ResponseListener mResponseListener = HttpUtils.this.mResponseListener;

        @Override
        protected void onPostExecute(HttpConfig.HttpResponse result) {
            // Every failure reaches the listener as the same "network error" message, with no
            // status code or exception attached.
            if(result != null){
                if(mResponseListener != null) {
                    // Only the onSuccess overload that matches the config's response method is
                    // called.
                    if (mHttpConfig.getResponseMethod() == HttpConfig.ResponseMethod.RP_STREAM)
                        mResponseListener.onSuccess(result.getInputStream());
                    else if (mHttpConfig.getResponseMethod() == HttpConfig.ResponseMethod.RP_STRING)
                        mResponseListener.onSuccess(result.getResponseString());
                }
                super.onPostExecute(result);
            }else{
                if(mResponseListener != null){
                    mResponseListener.onFail("network error");
                }
            }

        }

        @Override
        protected HttpConfig.HttpResponse doInBackground(Void... params) {
            // Puts this task's config back into the shared field, because a later start call may
            // have replaced it before this thread ran.
            HttpUtils.this.mHttpConfig = mHttpConfig;
            return networkProcessor();
        }
    }


    /**
     * onSuccess and onFail are called from onPostExecute, which runs on the main thread, and at
     * most one of them is called per request.
     */
    public  interface ResponseListener {
        void onSuccess(String response);
        void onSuccess(InputStream stream);
        void onFail(String error);
    }
}
