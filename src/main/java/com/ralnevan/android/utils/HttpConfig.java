package com.ralnevan.android.utils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * One request for HttpUtils: URL, method, headers, cookies, body and the form of the answer.
 */
public class HttpConfig {

    public enum NetMethod {
        SYNC, ASYNC
    }

    public enum HttpMethod {
        GET, POST
    }

    public enum ResponseMethod {
        RP_STRING, RP_STREAM
    }

    /**
     * JSON sends the request string as the body, PLAIN the name-value list as a form, NONE no body.
     */
    public enum ParamMethod {
        JSON, PLAIN, NONE
    }

    /**
     * COOKIE_STRING sends a ready Cookie header, COOKIE_MAP adds each entry to the cookie store.
     */
    public enum CookieMethod {
        COOKIE_STRING, COOKIE_MAP
    }

    private String mUrl;
    private NetMethod mNetMethod;
    private HttpMethod mHttpMethod;
    private ResponseMethod mResponseMethod;
    private ParamMethod mParamMethod = ParamMethod.NONE;
    private List<? extends NameValuePair> mRequestMap;
    private String mRequestString;
    private Map<String, String> mHeader = new HashMap<String, String>();
    private Map<String, String> mCookieMap;
    private String mCookiesString;

    public HttpConfig(String url, NetMethod netMethod, HttpMethod httpMethod, ResponseMethod responseMethod) {
        mUrl = url;
        mNetMethod = netMethod;
        mHttpMethod = httpMethod;
        mResponseMethod = responseMethod;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public HttpMethod getHttpMethod() {
        return mHttpMethod;
    }

    public ResponseMethod getResponseMethod() {
        return mResponseMethod;
    }

    /**
     * @param paramMethod how the body is sent
     * @param map the form fields, for PLAIN
     * @param body the body text, for JSON
     */
    public void setRequestParams(ParamMethod paramMethod, List<? extends NameValuePair> map, String body) {
        mParamMethod = paramMethod;
        mRequestMap = map;
        mRequestString = body;
    }

    public ParamMethod getmParamMethod() {
        return mParamMethod;
    }

    public List<? extends NameValuePair> getRequestMap() {
        return mRequestMap;
    }

    public String getRequestString() {
        return mRequestString;
    }

    public Map<String, String> getHeader() {
        return mHeader;
    }

    public void addCookie(CookieMethod cookieMethod, Map<String, String> cookieMap, String cookieString) {
        if (cookieMethod == CookieMethod.COOKIE_STRING) {
            mCookiesString = cookieString;
        } else {
            mCookieMap = cookieMap;
        }
    }

    public Map<String, String> getCookieMap() {
        return mCookieMap;
    }

    public String getCookiesString() {
        return mCookiesString;
    }

    /**
     * The answer of one request: text or stream, as the config's ResponseMethod asks.
     */
    public class HttpResponse {
        private String mResponseString;
        private InputStream mInputStream;

        public String getResponseString() {
            return mResponseString;
        }

        public void setResponseString(String responseString) {
            mResponseString = responseString;
        }

        public InputStream getInputStream() {
            return mInputStream;
        }

        public void setInputStream(InputStream inputStream) {
            mInputStream = inputStream;
        }
    }
}
