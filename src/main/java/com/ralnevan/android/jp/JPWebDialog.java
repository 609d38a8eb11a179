/*
 * Hosts a web view inside a title-less dialog whose size comes from fixed dp dimensions, and
 * reports what the page does back through the WebDialogController singleton. The constructor
 * builds the web view and its client before onCreate runs, so loadUrl can be called before the
 * dialog is ever shown. showDialog calls show(), which triggers onCreate the first time, and then
 * attaches the optional close bar and the web view to the content layout once. Command URLs from
 * the page reach the inner client, which forwards commands, errors, timeouts and dismissal to the
 * controller.
 */
package com.ralnevan.android.jp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.ralnevan.android.LoadUrlOption;
import com.ralnevan.android.Platform;
import com.ralnevan.android.WebDialogController;
import com.ralnevan.android.jp.widget.JPUIWebView;
import com.ralnevan.android.jp.widget.JPWebViewClient;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.MLog;

import java.util.HashMap;

public class JPWebDialog extends Dialog {

    /**
     * Width and height in dp, scaled by display density in onCreate; the landscape pair is the
     * portrait pair swapped.
     */
    static final float[] DIMENSIONS_LANDSCAPE = { 440, 280 };
    static final float[] DIMENSIONS_PORTRAIT = { 280, 440 };

    /**
     * Set in onCreate from the display's width and height; equal sides count as landscape.
     */
    private boolean isPortrateLayout;

    private static final String TAG = "JPWebDialog";

    private WebView            mWebView;

    private LinearLayout    mContent;
    /**
     * Bar holding the close button; it stays null until setCloseButton runs, and while it is null
     * showDialog adds no bar.
     */
    private LinearLayout mCloseButtonSet = null;

    private JPDialogWebViewClient mWebViewClient;

    /**
     * Guards showDialog so the views are added to mContent only the first time, since adding a
     * view that already has a parent throws.
     */
    private boolean hasAddedWebView = false;

    /**
     * The context is cast to Activity, so a non-Activity context throws ClassCastException here.
     * The owner activity must be set before createWebView, which builds the web view from it.
     */
    public JPWebDialog(Context context) throws SDKException {
        super(context);
        setOwnerActivity((Activity)context);
        createWebView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mContent only exists once onCreate has run, which is why showDialog calls show() before
        // adding views to it.
        mContent = new LinearLayout(getContext());
        mContent.setOrientation(LinearLayout.VERTICAL);
        // Must come before addContentView, because a window feature cannot be requested once
        // content has been added.
        setTitle();

        Display display = getWindow().getWindowManager().getDefaultDisplay();
        float scale = getContext().getResources().getDisplayMetrics().density;
        MLog.v(TAG, "display scale=" + scale);
        // A display narrower than it is tall picks portrait. At density 2.0 that gives 280*2+0.5
        // and 440*2+0.5, truncated to 560 by 880 pixels; the +0.5 makes the cast round to nearest.
        float[] dimensions = display.getWidth() < display.getHeight() ? DIMENSIONS_PORTRAIT
                : DIMENSIONS_LANDSCAPE;
        addContentView(mContent, new FrameLayout.LayoutParams((int) (dimensions[0]
                * scale + 0.5f), (int) (dimensions[1] * scale + 0.5f)));
        if(display.getWidth() < display.getHeight()) {
            isPortrateLayout = true;
        } else {
            isPortrateLayout = false;
        }

        // Every dismissal, whether from the close button, a key or the controller, is reported to
        // the controller; a failed controller lookup is logged, not thrown.
        setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                MLog.i("OnDismissListener", "onDismiss");
                try {
                    WebDialogController.getInstance().handleOnDismiss();
                } catch (SDKException e) {
                    MLog.e(TAG, e.toString());
                }
            }
        });
    }

    private void setTitle() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * The client is given the web view it drives, so both are created together and the client is
     * installed before any load.
     */
    private void createWebView() throws SDKException {
        mWebView = new JPUIWebView(getOwnerActivity());
        mWebViewClient = new JPDialogWebViewClient(mWebView);
        mWebView.setWebViewClient(mWebViewClient);
    }

    /**
     * With a null option the timeout, visibility, progress and waiting state are all left as they
     * were, and the URL goes straight to the client. Otherwise a timeout of 0 is set when checking
     * is off, and showWebView shows the dialog before the load starts.
     */
    public void loadUrl(String url, LoadUrlOption loadUrlOption) {
        if (loadUrlOption != null) {
            if (loadUrlOption.checkTimeout) {
                setTimeout(JPWebDialogController.CONNECTION_TIMEOUT);
            } else {
                setTimeout(0);
            }

            if (loadUrlOption.showWebView) {
                showDialog();
            }

            toggleProgressDialog(loadUrlOption.showProgress);

            setWaitingForNgCommand(loadUrlOption.waitingForNgCommand);
        }

        mWebViewClient.loadUrl(url);
    }

    /**
     * show() must come first, because it runs onCreate, which creates mContent.
     */
    public void showDialog() {
        show();
        if (hasAddedWebView == false) {
            if (mCloseButtonSet != null) {
                mContent.addView(mCloseButtonSet);
            }
            mContent.addView(mWebView);
            hasAddedWebView = true;
        }
    }

    protected void toggleProgressDialog(boolean toggle) {
        if (mWebViewClient != null) {
            mWebViewClient.toggleProgressDialog(toggle);
        }
    }

    protected void setWaitingForNgCommand(boolean waitingForNgCommand) {
        if (mWebViewClient != null) {
            mWebViewClient.setWaitingForNgCommand(waitingForNgCommand);
        }
    }

    protected boolean isWaitingForNgCommand() {
        if (mWebViewClient != null) {
            return mWebViewClient.isWaitingForNgCommand();
        } else {
            return false;
        }
    }

    /**
     * Gives the client the timeout and installs a handler that turns a timeout into an Error with
     * code 500. That Error is sent through the same onError path as load errors, so listeners see
     * both the same way. The URL read from the web view is only logged.
     */
    public void setTimeout(int timeout) {
        if (mWebViewClient != null) {
            mWebViewClient.setTimeout(timeout);
            mWebViewClient.setTimeoutHandler(new JPWebViewClient.TimeoutHandler() {
                @Override
                public void onTimeout() {
                    String curUrl = "";
                    if (mWebView != null) {
                        curUrl = mWebView.getUrl();
                    }
                    MLog.e(TAG, "WebView is timeout!:" + curUrl);
                    com.ralnevan.android.Error err = new com.ralnevan.android.Error();
                    err.setCode(500);
                    err.setDescription("Error.  Request timeout.");
                    if (mWebViewClient != null) {
                        mWebViewClient.onError(err);
                    }
                }
            });
        }
    }

    /**
     * Only builds the bar. It appears only if this runs before the first showDialog, because later
     * bars are never added to mContent. The button dismisses the dialog, which fires the dismiss
     * listener set in onCreate.
     */
    public void setCloseButton(int drawable) {

        ImageButton closeButton = new ImageButton(getContext());
        closeButton.setImageResource(drawable);
        closeButton.setClickable(true);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dismiss();
            }
        });
        closeButton.setPadding(0, 0, 0, 0);
        closeButton.setAdjustViewBounds(true);
        // These maximums are raw pixels and are not scaled by density like the dialog size.
        closeButton.setMaxHeight(45);
        closeButton.setMaxWidth(45);
        // Resource 0 clears the default button background, so only the image shows.
        closeButton.setBackgroundResource(0);

        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
                );

        mCloseButtonSet = new LinearLayout(getContext());
        mCloseButtonSet.setGravity(Gravity.RIGHT);
        mCloseButtonSet.addView(closeButton, buttonParams);
        mCloseButtonSet.setBackgroundColor(Color.rgb(32, 93, 166));
        mCloseButtonSet.setPadding(0, 0, 0, 0);
    }

    public void onPause() {
        if (mWebViewClient != null) {
            mWebViewClient.onPause();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A true result from the platform patch consumes the event before the dialog's default key
        // handling sees it.
        if (Platform.dispatchKeyEventDeviceDependPatch(event)) {
            return true;
        }
        else {
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Turns web view callbacks into controller calls, reaching the controller through its
     * singleton rather than holding a reference.
     */
    public class JPDialogWebViewClient extends JPWebViewClient {

        public JPDialogWebViewClient(WebView webView) throws SDKException {
            super(webView);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        /**
         * The superclass handler runs first. Then the path becomes the command, and the
         * still-encoded fragment is parsed into the parameters sent to the controller.
         */
        @Override
        protected void handleNgcoreCommand(String url, Bundle data)
                throws SDKException {
            super.handleNgcoreCommand(url, data);

            Uri parsedUrl = Uri.parse(url);
            String command = parsedUrl.getPath();
            if (command.indexOf("/") == 0) {
                // If the URI is /loaded, substring will be loaded.
                command = command.substring(1, command.length());
            }
            HashMap<String, String> params = parseFragment(parsedUrl
                    .getEncodedFragment());
            handleOnNgCommand(command, params);
        }

        /**
         * An SDKException from the controller lookup is logged, so a failure never leaves this web
         * view callback.
         */
        void handleOnNgCommand(String command, HashMap<String, String> params) {
            try {
                WebDialogController.getInstance().handleOnNgCommand(command,
                        params);
            } catch (SDKException e) {
                MLog.e(TAG, e.toString());
            }
        }

        /**
         * Session, token update, SSO login and login cancel commands are not handled by this
         * dialog; each of these four is only logged.
         */
        @Override
        protected void handleSessionResponse(String url) throws SDKException {
            MLog.w(TAG, "Cannot handle session response command:" + url);
        }

        @Override
        protected void handleTokenUpdateResponse(String url)
                throws SDKException {
            MLog.w(TAG, "Cannot handle token update command:" + url);
        }

        @Override
        protected void handleSsoLoginResponse(String url) throws SDKException {
            MLog.w(TAG, "Cannot handle SSO login command:" + url);
        }

        @Override
        protected void handleLoginCancelResponse(String url)
                throws SDKException {
            MLog.w(TAG, "Cannot handle login cancel command:" + url);
        }

        /**
         * Outgoing, launching and billing commands go straight to the controller, and an
         * SDKException from its lookup propagates to the caller.
         */
        @Override
        protected void handleOutgoingResponse(String url) throws SDKException {
            WebDialogController.getInstance().handleOutgoingResponse(url);
        }

        @Override
        protected void handleLaunchingResponse(String url) throws SDKException {
            WebDialogController.getInstance().handleLaunchingResponse(url);
        }

        @Override
        protected void handleInAppBillingResponse(String url) throws SDKException {
            WebDialogController.getInstance().handleInAppBillingResponse(url);
        }

        /**
         * The WebView's error code and description are wrapped in an Error, so load failures and
         * timeouts share onError.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            com.ralnevan.android.Error err = new com.ralnevan.android.Error();
            err.setCode(errorCode);
            err.setDescription(description);
            this.onError(err);
        }

        /**
         * Public so the timeout handler installed in setTimeout can report through it.
         */
        public void onError(com.ralnevan.android.Error err) {
            try {
                WebDialogController.getInstance().handleOnError(err);
            } catch (SDKException e) {
                MLog.e(TAG, e.toString());
            }
        }
    }

}
