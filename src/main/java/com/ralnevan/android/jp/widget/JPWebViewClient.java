package com.ralnevan.android.jp.widget;

import android.webkit.WebView;

import com.ralnevan.android.cn.widget.CNWebViewClient;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.MLog;

/**
 * The JP web-view client: the same command routing, timeout and progress as CNWebViewClient.
 * JP pages have no users-picked hook of their own, so that command is only logged here.
 */
public abstract class JPWebViewClient extends CNWebViewClient {
    private static final String TAG = "JPWebViewClient";

    public JPWebViewClient(WebView webView) throws SDKException {
        super(webView);
    }

    @Override
    protected void handleUsersPickedResponse(String url) throws SDKException {
        MLog.w(TAG, "Cannot handle users picked command:" + url);
    }
}
