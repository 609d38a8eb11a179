package com.ralnevan.mobagexpromotion.webview;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.mobagexpromotion.MXPGlobalVAR;
import com.ralnevan.mobagexpromotion.utils.FunctionUtils;
import com.ralnevan.mobagexpromotion.utils.MD5;
import com.ralnevan.mobagexpromotion.utils.MLog;
import com.ralnevan.mobagexpromotion.utils.UrlUtils;

/**
 * 封装WebView,处理WebViewClient事件
 * 
 */
public class MXPWebviewClient extends WebViewClient {

    private WebView webView;
    private static final String TAG = "RalnevanXPromotionWebviewClient";
    private PromotionMainActivity activity;

    /**
     * 构造函数
     * 
     * @param view WebView 对象
     * @param parentActiviy mainactivity 对象
     */
    public MXPWebviewClient(WebView view, PromotionMainActivity parentActiviy) {
        super();
        this.activity = parentActiviy;
        this.webView = view;
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view,
            HttpAuthHandler handler, String host, String realm) {
        MLog.d(TAG, "onReceivedHttpAuthRequest" + host + realm);
        // Stored credentials come back as username and password; with none the request is
        // cancelled, so the page gets no authentication.
        String[] up = view.getHttpAuthUsernamePassword(host, realm);
        if (up == null) {
            MLog.i(TAG, "Http Auth is required");
            handler.cancel();
        } else {
            handler.proceed(up[0], up[1]);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler,
            SslError error) {
        // Any certificate error cancels the load instead of proceeding.
        handler.cancel();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean ret = false;
        if (url != null) {
            MLog.d(TAG, "###############shouldOverrideUrlLoading############");
            MLog.d(TAG, "@@URL ==> " + url);
            if (url.startsWith(NgCommands.NGCOMMAND_NORMAL_PAGE)) {
                Bundle param = UrlUtils.parseUrl(url);
                if (!param.containsKey("utm_source")) {
                    int queryStart = url.indexOf("?");
                    if (queryStart == -1) {
                        url += "?";
                    } else {
                        url += "&";
                    }
                    url += "utm_source=xpromotion&utm_medium="
                            + MXPGlobalVAR.gameId;
                    url += "&utm_aff=" + MXPGlobalVAR.mAffcode;
                    url += "&utm_campaign=" + activity.getCreativeId();
                    loadUrl(url);
                    // True because the tagged URL is loaded in place of the original one.
                    ret = true;
                }
            } else if (url.startsWith(NgCommands.NGCOMMAND_PREFIX)) {
                ret = handleNgcoreCommand(url);
            }
        }
        return ret;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        MLog.v(TAG, "onPageStarted=" + url);
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(final WebView view, String url) {
        super.onPageFinished(view, url);
        // Flushes cookies set by the page to persistent storage after each load.
        CookieSyncManager.getInstance().sync();
        MLog.v(TAG, "onPageFinished.url=" + url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode,
            String description, String failingUrl) {
        MLog.d(TAG, "onReceivedError" + errorCode + ":" + description + ":"
                + failingUrl);

    }

    public boolean handleNgcoreCommand(String command) {
        Bundle bundle;
        MLog.d("handleNgcoreCommand", "ngcore command= " + command);
        // The open command carries its destination in the url query parameter and gets the same
        // utm tags as normal pages.
        if (command.startsWith(NgCommands.NGCOMMAND_OUT_OPEN)) {
            boolean handled = false;
            bundle = UrlUtils.parseUrl(command);
            if (bundle.containsKey("url")) {
                String url = bundle.getString("url");
                int queryStart = url == null ? -1 : url.indexOf("?");
                if (queryStart == -1) {
                    url += "?";
                } else {
                    url += "&";
                }
                // The signature input is the game id, affiliate code, user id and date string
                // joined together; sig is the MD5 of the consumer secret prefixed to it.
                String sign = MXPGlobalVAR.gameId + MXPGlobalVAR.mAffcode
                        + MXPGlobalVAR.userId + FunctionUtils.getDateString();
                String sig = MD5.md5(MXPGlobalVAR.consumerSecret + sign);
                url += "utm_source=xpromotion&utm_medium="
                        + MXPGlobalVAR.gameId;
                url += "&utm_aff=" + MXPGlobalVAR.mAffcode;
                url += "&utm_campaign=" + activity.getCreativeId();
                // The player's id and signature go only to the promotion server's own host.
                if (Uri.parse(MXPGlobalVAR.host_url).getHost().equalsIgnoreCase(Uri.parse(url).getHost())) {
                    url += "&ralnevan_id=" + MXPGlobalVAR.userId;
                    url += "&sig=" + sig;
                }
                // The link opens in whatever app handles ACTION_VIEW, outside this WebView;
                // returning true stops the WebView from loading the command URL.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                handled = true;
            }
            return handled;
        } else if (command.startsWith(NgCommands.NGCOMMAND_CLOSE_ADS)) {
            // Closes the hosting activity, and with it the ad page.
            activity.finish();
            return false;
        } else if (command.startsWith(NgCommands.NGCOMMAND_EXT)) {
            bundle = UrlUtils.parseUrl(command);
            // An ext command with a string parameter is consumed without any action; any other ext
            // command falls through to false.
            if (bundle.containsKey("string")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 外部生命周期onDestroy方法调用
     */
    public void onDestroy() {
        activity = null;
    }

    /**
     * WebView是否存在历史访问记录
     * 
     * @return 存在返回true;
     */
    public boolean canGoBack() {
        // Callers should check this before onClickBackButton, which goes back without checking.
        return this.webView.canGoBack();
    }

    /**
     * Webview页面后退操作
     */
    public void onClickBackButton() {

        this.webView.goBack();
    }

    /**
     * Webview页面前进操作
     */
    public void onClickForwardButton() {

        if (this.webView.canGoForward()) {
            this.webView.goForward();
        }
    }

    /**
     * 访问指定Url
     * 
     * @param url 请求路径
     */
    public void loadUrl(String url) {
        // Load failures are logged rather than thrown to the caller.
        try {
            MLog.v(TAG, "loadUrl.url=" + url);
            this.webView.loadUrl(url);
        } catch (Exception e) {
            MLog.e(TAG, "loadUrl Error", e);
        }
    }
}
