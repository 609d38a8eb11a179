/*
 * Shows login pages in a WebView inside a dialog and passes the results to LoginController. The
 * constructor builds the web view and its client. loadUrl applies a LoadUrlOption (timeout,
 * visibility, progress, the waiting flag) and then loads the URL. The web view joins the layout
 * only the first time the dialog is shown. The nested client keeps login-flow URLs in the view and
 * opens every other URL in an external app. After each page it runs a layout script chosen by
 * orientation. It forwards protocol callbacks, errors and cancellation to LoginController.
 */
package com.ralnevan.android.jp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ralnevan.android.LoadUrlOption;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.Platform;
import com.ralnevan.android.jp.widget.JPUIWebView;
import com.ralnevan.android.jp.widget.JPWebViewClient;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.MLog;

public class JPLoginDialog extends Dialog {
    private static final String TAG = "JPLoginDialog";

    /**
     * Sizes are in density-independent units, width first; at density 2.0 portrait becomes
     * (int)(280*2+0.5)=560 by (int)(440*2+0.5)=880 pixels.
     */
    static final float[] DIMENSIONS_LANDSCAPE = { 440, 280 };
    static final float[] DIMENSIONS_PORTRAIT = { 280, 440 };

    private JPLoginWebViewClient mWebViewClient = null;
    private WebView mWebView;
    private LinearLayout mContent;
    /**
     * onCreate sets this from the display shape and onPageFinished reads it; a square display
     * counts as landscape.
     */
    private boolean isPortrateLayout;
    /**
     * Keeps showDialog from adding the web view to mContent twice, since adding a view that
     * already has a parent throws.
     */
    private boolean hasAddedWebView = false;

    public JPLoginDialog(Context context) throws SDKException {
        super(context);
        // The cast requires an Activity context. It runs before createWebView because
        // createWebView builds the view from getOwnerActivity.
        setOwnerActivity((Activity) context);
        createWebView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContent = new LinearLayout(getContext());
        mContent.setOrientation(LinearLayout.VERTICAL);
        // requestWindowFeature must run before any content is added, so setTitle comes before
        // addContentView.
        setTitle();
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        final float scale = getContext().getResources().getDisplayMetrics().density;
        MLog.v(TAG, "display scale=" + scale);

        float[] dimensions;
        if (display.getWidth() < display.getHeight()) {
            dimensions = DIMENSIONS_PORTRAIT;
        } else {
            dimensions = DIMENSIONS_LANDSCAPE;
        }
        // Adding 0.5f before the int cast rounds to the nearest pixel instead of truncating.
        addContentView(mContent, new FrameLayout.LayoutParams(
                (int) (dimensions[0] * scale + 0.5f), (int) (dimensions[1]
                * scale + 0.5f)));

        if (display.getWidth() < display.getHeight()) {
            isPortrateLayout = true;
        } else {
            isPortrateLayout = false;
        }

        // Back or any other cancel of the dialog is reported as a login cancel.
        setOnCancelListener(new OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                try {
                    LoginController.getInstance().onLoginCancel();
                } catch (SDKException e) {
                    MLog.e(TAG, e.toString());
                }
            }
        });
    }

    private void setTitle() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    private void createWebView() throws SDKException {
        mWebView = new JPUIWebView(getOwnerActivity());
        mWebViewClient = new JPLoginWebViewClient(mWebView);
        mWebView.setWebViewClient(mWebViewClient);
    }

    /**
     * A null option skips all setup: timeout, visibility, progress and the waiting flag keep their
     * previous values, and the URL loads anyway.
     */
    public void loadUrl(String url, LoadUrlOption option) {
        if (option != null) {
            if (option.checkTimeout) {
                // A timeout of 0 disables the timeout; setTimeout installs a handler only for
                // positive values.
                setTimeout(JPWebDialogController.CONNECTION_TIMEOUT);
            } else {
                setTimeout(0);
            }
            if (option.showWebView) {
                // Without showWebView the page still loads, with the dialog hidden.
                showDialog();
            }
            toggleProgressDialog(option.showProgress);
            setWaitingForNgCommand(option.waitingForNgCommand);
        }
        mWebViewClient.loadUrl(url);
    }

    protected void showDialog() {
        show();
        if (!hasAddedWebView) {
            mContent.addView(mWebView);
            hasAddedWebView = true;
        }
    }

    protected void toggleProgressDialog(boolean show) {
        if (mWebViewClient != null) {
            mWebViewClient.toggleProgressDialog(show);
        }
    }

    protected void setWaitingForNgCommand(boolean status) {
        if (mWebViewClient != null) {
            mWebViewClient.setWaitingForNgCommand(status);
        }
    }

    /**
     * Returns false when there is no client.
     */
    protected boolean isWaitingForNgCommand() {
        if (mWebViewClient != null) {
            return mWebViewClient.isWaitingForNgCommand();
        }
        return false;
    }
    
    /**
     * The timeout handler builds a code-500 error and sends it through the same onError as page
     * errors, so LoginController sees a timeout as a login error.
     */
    public void setTimeout(int timeout) {
        if (mWebViewClient != null) {
            mWebViewClient.setTimeout(timeout);
            if (timeout > 0) {
                mWebViewClient.setTimeoutHandler(new JPWebViewClient.TimeoutHandler() {

                    public void onTimeout() {
                        String url = "";
                        if (mWebView != null) {
                            // getUrl can return null before any page has loaded.
                            url = mWebView.getUrl();
                        }
                        MLog.e(TAG, "WebView is timeout!:" + url);
                        com.ralnevan.android.Error error = new com.ralnevan.android.Error();
                        error.setCode(500);
                        error.setDescription("Error.  Request timeout.");
                        if (mWebViewClient != null) {
                            mWebViewClient.onError(error);
                        }
                    }
                });
            }
        }
    }

    public void onPause() {
        if (mWebViewClient != null) {
            mWebViewClient.onPause();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The Search key, and any key that Platform.dispatchKeyEventDeviceDependPatch handles, is
        // consumed with true and never reaches the dialog.
        boolean result = true;
        if (event.getKeyCode() != KeyEvent.KEYCODE_SEARCH
                && !Platform.dispatchKeyEventDeviceDependPatch(event)) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (event.getKeyCode()) {
                // Back adds nothing here and falls through to the default dialog handling below.
                case KeyEvent.KEYCODE_BACK:
                    break;

                }
            }
            result = super.dispatchKeyEvent(event);
        }
        return result;
    }

    public class JPLoginWebViewClient extends JPWebViewClient {

        public JPLoginWebViewClient(WebView webView) throws SDKException {
            super(webView);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The loaded page must define layout_portrait and layout_landscape; the choice uses
            // the orientation captured in onCreate.
            if (isPortrateLayout) {
                view.loadUrl("javascript:layout_portrait();");
            } else {
                view.loadUrl("javascript:layout_landscape();");
            }
        }

        /**
         * Returning true keeps the WebView from loading the URL. A URL the base class does not
         * handle stays in the view only for the login-flow paths; any other URL, e.g. /help, goes
         * to an ACTION_VIEW intent.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result = true;
            if (!super.shouldOverrideUrlLoading(view, url)) {
                Uri uri = Uri.parse(url);
                String path = uri.getPath();
                // Only the path is compared, so a matching path on any host stays in the view.
                if (path != null && (path.equals("/_lg")
                        || path.equals("/_logout")
                        || path.equals("/_sdk_auth")
                        || path.equals("/_sdk_chk2")
                        || path
                                .equals("/_sdk_chk_and_auth"))) {
                    result = false;
                } else {
                    MLog.d(TAG, "show url in default browser:" + url);
                    final Intent intent = new Intent(Intent.ACTION_VIEW,
                            uri);
                    view.getContext().startActivity(intent);
                }
            }
            return result;
        }

        @Override
        protected void handleSessionResponse(String url) throws SDKException {
            LoginController.getInstance().handleSessionResponse(url);
        }

        @Override
        protected void handleTokenUpdateResponse(String url)
                throws SDKException {
            LoginController.getInstance().handleTokenUpdateResponse(url);
        }

        @Override
        protected void handleSsoLoginResponse(String url) throws SDKException {
            LoginController.getInstance().handleSsoLoginResponse(url);
        }

		@Override
		protected void handleLoginCancelResponse(String url) throws SDKException {
			LoginController.getInstance().handleLoginCancelResponse(url);
		}
        @Override
        protected void handleOutgoingResponse(String url) throws SDKException {
            LoginController.getInstance().handleOutgoingResponse(url);
        }

        @Override
        protected void handleLaunchingResponse(String url) throws SDKException {
            LoginController.getInstance().handleLaunchingResponse(url);
        }

        @Override
        protected void handleInAppBillingResponse(String url)
                throws SDKException {
            // Billing commands are logged and ignored in the login dialog.
            MLog.w(TAG, "Cannot handle in-app billing command:" + url);
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            // Wraps the WebView error code and description so they follow the same path as
            // timeouts.
            com.ralnevan.android.Error error = new com.ralnevan.android.Error();
            error.setCode(errorCode);
            error.setDescription(description);
            onError(error);
        }

        /**
         * An SDKException from LoginController is logged and goes no further.
         */
        public void onError(com.ralnevan.android.Error error) {
            try {
                LoginController.getInstance().onLoginError(error);
            } catch (SDKException e) {
                MLog.e(TAG, e.toString());
            }
        }
    }
}
