/*
 * Owns the current web dialog and passes its events on to registered listeners. Each loadUrl
 * builds a new dialog for the current activity, sets the SDK cookies and hands over the URL and
 * options; show reuses the dialog and creates one only when dismiss has cleared it. The dialog's
 * client calls back here: command, error and dismiss events go to every listener, outgoing and
 * launching commands check which installed apps can open a given URL, and billing commands start a
 * purchase and load a completion page when it closes. A stored close-button resource is applied to
 * each new dialog.
 */
package com.ralnevan.android.jp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import com.ralnevan.mobagexpromotion.ActivityStorage;
import com.ralnevan.android.LoadUrlOption;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.Platform;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.WebDialogController;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.UrlUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class JPWebDialogController extends WebDialogController {

    private static final String TAG = "JPWebDialogController";

    /**
     * Replaced on construction and on every loadUrl, and set to null by dismiss only when it was
     * showing.
     */
    private JPWebDialog mWebDialog;

    private List<WebDialogListener> listeners = new ArrayList<WebDialogListener>();

    /**
     * Timeout value the dialog passes to its client when a LoadUrlOption has checkTimeout set.
     */
    static final int CONNECTION_TIMEOUT = 10000;

    /**
     * Zero means no close button; any other value is applied to each dialog that createWebDialog
     * builds.
     */
    int mCloseButtonResourceId = 0;

    /**
     * A dialog exists from construction onward, so registerResources can be called straight away.
     */
    public JPWebDialogController() throws SDKException {
        MLog.v(TAG, "constructor of JPWebDialogController called");
        createWebDialog();
    }

    /**
     * A new dialog is built on every call, so each load runs in a dialog bound to the activity
     * that is current at that moment. A null option becomes a default LoadUrlOption, so the dialog
     * always applies some settings. The SDK cookies are set before the URL is handed over.
     */
    @Override
    public void loadUrl(String url, LoadUrlOption loadUrlOption)
            throws SDKException {
        createWebDialog();

        if (loadUrlOption == null) {
            loadUrlOption = new LoadUrlOption();
        }

        LoginController.getInstance().setSDKCookies();
        mWebDialog.loadUrl(url, loadUrlOption);

        MLog.v(TAG, "loading url:" + url);
    }

    @Override
    public synchronized void show() throws SDKException {

        if (mWebDialog != null) {
            if (mWebDialog.isShowing()) {
                mWebDialog.dismiss();
            }
        } else {
            createWebDialog();
        }
        LoginController.getInstance().setSDKCookies();
        mWebDialog.showDialog();
    }

    @Override
    public synchronized void dismiss() {
        if (mWebDialog != null && mWebDialog.isShowing()) {
            mWebDialog.dismiss();
            mWebDialog = null;
        }
    }

    @Override
    public void handleOnNgCommand(String command,
            HashMap<String, String> params) {
        MLog.v(TAG, "at handleOnNgCommand. command:" + command);

        for (String key : params.keySet()) {
            MLog.v(TAG, "params key:" + key + "value:" + params.get(key));
        }
        // Listeners are called in the order they were added, on the thread that delivered the
        // command.
        for (WebDialogListener listener : listeners) {
            listener.onNgCommand(command, params);
        }

    }

    @Override
    public void handleOnError(com.ralnevan.android.Error error) {
        MLog.v(TAG, "at handleOnError:" + error.getDescription());
        for (WebDialogListener listener : listeners) {
            listener.onError(error);
        }
    }

    @Override
    public void handleOnDismiss() {
        MLog.v(TAG, "at handleOnDismiss");
        // A copy is walked, so that a listener may remove itself when its dialog closes.
        for (WebDialogListener listener : new ArrayList<WebDialogListener>(listeners)) {
            listener.onDismiss();
        }
    }

    @Override
    public void addListener(WebDialogController.WebDialogListener listener) {
        // Duplicates are not filtered, so a listener added twice is called twice for each event;
        // removeListener takes out one occurrence.
        if (listeners == null) {
            listeners = new ArrayList<WebDialogListener>();
        }
        listeners.add(listener);
    }

    @Override
    public void removeListener(WebDialogController.WebDialogListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Applies the button to the current dialog now, and through the stored id to every dialog
     * built later.
     */
    @Override
    public void registerResources(int closeButtonResourceId) {
        mCloseButtonResourceId = closeButtonResourceId;
        mWebDialog.setCloseButton(mCloseButtonResourceId);
    }

    /**
     * Uses the activity that ActivityStorage reports as current. If the constructor throws, the
     * error is logged and mWebDialog keeps its old value, either the previous dialog or null.
     * Touch-outside cancel is turned off.
     */
    private void createWebDialog() {
        try {
            mWebDialog = new JPWebDialog(
                    ActivityStorage.getInstance().getCurrent());

            mWebDialog.setCanceledOnTouchOutside(false);

            if (mCloseButtonResourceId != 0) {
                mWebDialog.setCloseButton(mCloseButtonResourceId);
            }
        } catch (SDKException e) {
            MLog.e(TAG, "createWebDialog error:", e);
        }
    }

    @Override
    public void handleLaunchingResponse(String url) {

        Bundle params = UrlUtils.parseUrl(url);
        MLog.d(TAG, "urlBundle=" + params);
        if (params.containsKey("url")) {
            String strUri = params.getString("url");
            Uri outUrl = Uri.parse(strUri);
            Intent intent = new Intent(Intent.ACTION_VIEW, outUrl);

            // Asks the package manager which installed activities can view the URL and keeps their
            // package names for matching.
            List<ResolveInfo> installAppList = ActivityStorage.getInstance()
                    .getCurrent().getPackageManager()
                    .queryIntentActivities(intent, 0);
            MLog.d(TAG, "installAppList" + installAppList);

            List<String> packageNameList = new ArrayList<String>();
            for (ResolveInfo resolveInfo : installAppList) {
                packageNameList.add(resolveInfo.activityInfo.packageName);
            }

            String[] packageNames = null;
            if (params.containsKey("packages")) {
                String packages = params.getString("packages");
                if (packages != null && packages.length() > 0) {
                    packageNames = packages.split(":");
                }
            }

            int numLaunch = 0;
            if (packageNames != null) {
                for (int num = 0; num < packageNames.length; num++) {
                    MLog.d(TAG, "packageName=" + packageNames[num]);
                    if (packageNameList.contains(packageNames[num])) {
                        numLaunch = num + 1;
                        break;
                    }
                }
            } else {
                if (packageNameList.size() > 0) {
                    numLaunch = 1;
                }
            }
            final String loadUrl = "javascript:can_launch(" + numLaunch + ");";

            // The answer runs as script in the page without showing the dialog, with the progress
            // indicator and timeout checking on.
            LoadUrlOption loadUrlOption = new LoadUrlOption();
            loadUrlOption.showProgress = true;
            loadUrlOption.showWebView = false;
            loadUrlOption.checkTimeout = true;
            loadUrlOption.waitingForNgCommand = false;

            mWebDialog.loadUrl(loadUrl, loadUrlOption);

            MLog.v(TAG, "loading url:" + loadUrl);
        }
    }

    @Override
    public void handleOutgoingResponse(String url) {
        Bundle params = UrlUtils.parseUrl(url);
        MLog.d(TAG, "urlBundle=" + params);
        if (params.containsKey("url")) {
            final Activity runningActivity = ActivityStorage.getInstance().getCurrent();
            String strUri = params.getString("url");
            Uri outUrl = Uri.parse(strUri);

            Intent intent = new Intent(Intent.ACTION_VIEW, outUrl);
            String appScheme = "ralnevan-jp-"
                    + Platform.getInstance().getAppId();
            if (intent.getScheme().equals(appScheme)) {
                try {
                   LoginController.getInstance().onLoginComplete(
                           Platform.getInstance().getUserId());
                } catch (SDKException e) {
                    e.printStackTrace();
                }

                return;
            } else if (intent.getScheme().equals("ralnevan-jp")) {
                strUri += "&packageName=" + runningActivity.getComponentName().getPackageName();
                outUrl = Uri.parse(strUri);
                intent = new Intent(Intent.ACTION_VIEW, outUrl);
            }

            MLog.d(TAG, "handleNgcoreCommand out uri=" + outUrl);
            MLog.d(TAG, "handleNgcoreCommand out intent=" + intent);

            List<ResolveInfo> installAppList = runningActivity
                    .getPackageManager().queryIntentActivities(intent, 0);
            MLog.d(TAG, "installAppList" + installAppList);

            List<String> packageNameList = new ArrayList<String>();
            for (ResolveInfo resolveInfo : installAppList) {
                packageNameList.add(resolveInfo.activityInfo.packageName);
                MLog.d(TAG, " packageNameList.add("
                        + resolveInfo.activityInfo.packageName);
            }

            String[] packageNames = null;
            if (params.containsKey("packages")) {
                String packages = params.getString("packages");
                if (packages != null && packages.length() > 0) {
                    packageNames = packages.split(":");
                }
            }

            // Without a packages list, the intent is started unpinned, but only if some app can
            // handle it. With a list, setPackage pins it to the first listed package that is
            // installed, so a:b with only b installed opens in b, and nothing opens when none
            // match.
            if (packageNames == null) {
                if (packageNameList.size() > 0) {
                    runningActivity.startActivity(intent);
                }
            } else {
                for (int num = 0; num < packageNames.length; num++) {
                    MLog.d(TAG, "startActivity packageName=" + packageNames[num]);
                    if (packageNameList.contains(packageNames[num])) {
                        MLog.d(TAG, "startActivity packageName found");
                        intent.setPackage(packageNames[num]);
                        runningActivity.startActivity(intent);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void handleInAppBillingResponse(String url) {
        Bundle params = UrlUtils.parseUrl(url);
        MLog.d(TAG, "urlBundle=" + params);

        if (params.containsKey("order_id")) {
            String orderId = params.getString("order_id");
            String itemId = params.getString("product_id");
            String currencyId = params.getString("type");
            String price = params.getString("unit_price");
            params.getString("location");

            Platform.getInstance().purchaseItem(orderId, itemId, currencyId,
                    price, new Service.OnDialogComplete() {
                        @Override
                        public void onDismiss() {
                            // mWebDialog may have been cleared by dismiss while the purchase was
                            // open, and then nothing is loaded.
                            if (mWebDialog != null) {
                                try {
                                    LoginController.getInstance().setSDKCookies();

                                    String curUrl = ServerConfig.getInstance()
                                            .getWebUrl() + "/_coin_vc_done";
                                    LoadUrlOption loadUrlOption = new LoadUrlOption();
                                    loadUrlOption.showWebView = true;
                                    loadUrlOption.checkTimeout = false;
                                    mWebDialog.loadUrl(curUrl, loadUrlOption);
                                } catch (SDKException e) {
                                    MLog.w(TAG, "cannot show coin purchase complete page.", e);
                                }
                            }
                        }
                    });
        }
    }

    @Override
    public void onPause() {
        if (mWebDialog != null) {
            mWebDialog.onPause();
        }
    }
}
