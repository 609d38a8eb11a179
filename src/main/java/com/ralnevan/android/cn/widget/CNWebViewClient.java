package com.ralnevan.android.cn.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.android.cn.NgCommands;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.UrlUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

/**
 * Base of every web-view client of the SDK. It catches the ngcore command URLs that the pages
 * navigate to and hands each to handleNgcoreCommand, whose default routes it to the matching
 * handle...Response hook. It also runs the load timeout, the progress dialog and the
 * waiting-for-command state that the dialogs set before each load.
 */
public abstract class CNWebViewClient extends WebViewClient {
    private static final String TAG = "CNWebViewClient";

    /**
     * Called when a load has neither finished nor, while waiting for one, sent a command within
     * the timeout.
     */
    public interface TimeoutHandler {
        public void onTimeout();
    }

    private WebView mWebView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ProgressDialog mProgressDialog = null;
    private boolean mShowProgress = false;
    private boolean mWaitingForNgCommand = false;
    private int mTimeout = 0;
    private TimeoutHandler mTimeoutHandler = null;

    private final Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            MLog.w(TAG, "timeout after " + mTimeout + " ms");
            dismissProgressDialog();
            if (mTimeoutHandler != null) {
                mTimeoutHandler.onTimeout();
            } else {
                onError(createError(500, "Error.  Request timeout."));
            }
        }
    };

    public CNWebViewClient(WebView webView) throws SDKException {
        super();
        if (webView == null) {
            throw new SDKException("WebView is null.");
        }
        mWebView = webView;
    }

    /**
     * Reports a failure of the page or of a command to the owner of this client.
     */
    public abstract void onError(com.ralnevan.android.Error error);

    protected abstract void handleSessionResponse(String url) throws SDKException;

    protected abstract void handleTokenUpdateResponse(String url) throws SDKException;

    protected abstract void handleSsoLoginResponse(String url) throws SDKException;

    protected abstract void handleLoginCancelResponse(String url) throws SDKException;

    protected abstract void handleOutgoingResponse(String url) throws SDKException;

    protected abstract void handleLaunchingResponse(String url) throws SDKException;

    protected abstract void handleInAppBillingResponse(String url) throws SDKException;

    protected abstract void handleUsersPickedResponse(String url) throws SDKException;

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url == null || !NgCommands.NGCOMMAND_SCHEME.equals(Uri.parse(url).getScheme())) {
            return false;
        }
        MLog.d(TAG, "ngcore command:" + url);
        // The command is the answer the page was loaded for.
        cancelTimeout();
        dismissProgressDialog();
        try {
            handleNgcoreCommand(url, UrlUtils.parseUrl(url));
        } catch (SDKException e) {
            MLog.e(TAG, "handleNgcoreCommand error:", e);
            onError(createError(500, e.getMessage()));
        }
        return true;
    }

    /**
     * Routes a command to its hook by the command URL without query and fragment.
     *
     * @param url the whole command URL
     * @param bundle the parameters parsed from the URL
     */
    protected void handleNgcoreCommand(String url, Bundle bundle) throws SDKException {
        String command = getCommand(url);
        if (command.equals(NgCommands.NGCOMMAND_SESSION)) {
            handleSessionResponse(url);
        } else if (command.equals(NgCommands.NGCOMMAND_OAUTH_CALLBACK)) {
            handleTokenUpdateResponse(url);
        } else if (command.equals(NgCommands.NGCOMMAND_SSO_LOGIN)) {
            handleSsoLoginResponse(url);
        } else if (command.equals(NgCommands.NGCOMMAND_LOGIN_CANCEL)) {
            handleLoginCancelResponse(url);
        } else if (command.equals(NgCommands.NGCOMMAND_OUT)) {
            handleOutgoingResponse(url);
        } else if (command.equals(NgCommands.NGCOMMAND_CAN_LAUNCH)) {
            handleLaunchingResponse(url);
        } else if (command.equals(NgCommands.NGCOMMAND_IAB_PURCHASE)) {
            handleInAppBillingResponse(url);
        } else if (command.equals(NgCommands.NGCOMMAND_USERS_PICKED)) {
            handleUsersPickedResponse(url);
        } else {
            MLog.d(TAG, "no handler for command:" + command);
        }
    }

    private static String getCommand(String url) {
        int end = url.length();
        int query = url.indexOf('?');
        int fragment = url.indexOf('#');
        if (query >= 0) {
            end = query;
        }
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        return url.substring(0, end);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        MLog.v(TAG, "onPageStarted:" + url);
        startTimeout();
        showProgressDialog();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        MLog.v(TAG, "onPageFinished:" + url);
        // While waiting for a command, the timeout and the progress run on until it comes.
        if (!mWaitingForNgCommand) {
            cancelTimeout();
            dismissProgressDialog();
        }
    }

    /**
     * Parses a "k1=v1&k2=v2" fragment into decoded values; null gives an empty map.
     */
    protected HashMap<String, String> parseFragment(String encodedFragment) {
        HashMap<String, String> params = new HashMap<String, String>();
        if (encodedFragment == null || encodedFragment.length() == 0) {
            return params;
        }
        for (String pair : encodedFragment.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            try {
                params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                MLog.e(TAG, e.toString());
            }
        }
        return params;
    }

    public void loadUrl(String url) {
        MLog.v(TAG, "loadUrl:" + url);
        // A script run in the current page is no page load.
        if (!url.startsWith("javascript:")) {
            startTimeout();
            showProgressDialog();
        }
        mWebView.loadUrl(url);
    }

    public void toggleProgressDialog(boolean enabled) {
        mShowProgress = enabled;
        if (!enabled) {
            dismissProgressDialog();
        }
    }

    public void setWaitingForNgCommand(boolean waiting) {
        mWaitingForNgCommand = waiting;
    }

    public boolean isWaitingForNgCommand() {
        return mWaitingForNgCommand;
    }

    /**
     * @param timeout in milliseconds; 0 or less turns the timeout off
     */
    public void setTimeout(int timeout) {
        mTimeout = timeout;
        if (timeout <= 0) {
            cancelTimeout();
        }
    }

    public void setTimeoutHandler(TimeoutHandler handler) {
        mTimeoutHandler = handler;
    }

    public void onPause() {
        cancelTimeout();
        dismissProgressDialog();
    }

    public void onDestroy() {
        cancelTimeout();
        dismissProgressDialog();
        mTimeoutHandler = null;
    }

    private void startTimeout() {
        mHandler.removeCallbacks(mTimeoutRunnable);
        if (mTimeout > 0) {
            mHandler.postDelayed(mTimeoutRunnable, mTimeout);
        }
    }

    private void cancelTimeout() {
        mHandler.removeCallbacks(mTimeoutRunnable);
    }

    private void showProgressDialog() {
        if (!mShowProgress || (mProgressDialog != null && mProgressDialog.isShowing())) {
            return;
        }
        // A dialog needs the window of a running Activity: a web dialog's view has the Activity
        // behind its ContextThemeWrapper.
        Context context = mWebView.getContext();
        if (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            return;
        }
        RalnevanResource R = RalnevanResource.getInstance();
        mProgressDialog = ProgressDialog.show(context, R.getString("mbga_CNWebViewClient_progress"),
                R.getString("mbga_CNWebViewClient_message"), true, true);
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            mProgressDialog = null;
        }
    }

    private com.ralnevan.android.Error createError(int code, String description) {
        com.ralnevan.android.Error error = new com.ralnevan.android.Error();
        error.setCode(code);
        String text = RalnevanResource.getInstance().getString("mbga_CNWebViewClient_error");
        error.setDescription(description != null ? description : text);
        return error;
    }
}
