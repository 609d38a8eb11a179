/*
 * Implements the regional platform for JP with no billing and no state of its own. A purchase only
 * logs and dismisses its callback at once, and restart and stop only log. The portal and a user's
 * profile both go through showPortalPage, which registers a one-off listener on the shared
 * WebDialogController before loading the page, so the caller's callback ends when the dialog is
 * dismissed. Load errors are logged but do not end the callback.
 */
package com.ralnevan.android.jp;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ralnevan.android.LoadUrlOption;
import com.ralnevan.android.Platform;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.WebDialogController;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.MLog;

import java.util.HashMap;

/**
 * Regional platform for JP. JP holds no billing service, so a purchase ends unbought; the portal
 * and the user profiles open in the JP web dialog.
 */
public class JPPlatform implements Platform.Regional {
    private static final String TAG = "JPPlatform";

    public JPPlatform(Activity activity) {
        MLog.v(TAG, "constructor of JPPlatform called");
    }

    @Override
    public void purchaseItem(Ralnevan.MarketCode marketCode, String orderId, String productId, String type, String unitPrice, Service.OnDialogComplete callback) {
        // No billing request is made, and the callback, if given, is dismissed right away, so a
        // caller waiting on it goes on as if the user had closed the dialog.
        MLog.w(TAG, "in-app billing is not available, not bought: order " + orderId + " product " + productId);
        if (callback != null) {
            callback.onDismiss();
        }
    }

    @Override
    public void onBillingSupported(boolean isBilling) {
        MLog.i(TAG, "onBillingSupported:" + isBilling + " (JP holds no billing service)");
    }

    @Override
    public void launchPortalApp(Service.OnDialogComplete callback) throws SDKException {
        showPortalPage(ServerConfig.getInstance().getWebUrl() + "/", callback);
    }

    @Override
    public void openUserProfile(String user_id, Service.OnDialogComplete callback) throws SDKException {
        // The user id is appended as given, with no encoding: for web URL W and id 42 the page
        // loaded is W + "/_u?u=42".
        showPortalPage(ServerConfig.getInstance().getWebUrl() + "/_u?u=" + user_id, callback);
    }

    /**
     * Loads the page in the web dialog; its dismissal ends the callback.
     */
    private void showPortalPage(String url, final Service.OnDialogComplete callback) throws SDKException {
        final WebDialogController controller = WebDialogController.getInstance();
        // The listener is added before loadUrl so it is in place for any event the load raises;
        // each call adds a fresh listener, which removes itself on dismissal.
        controller.addListener(new WebDialogController.WebDialogListener() {
            @Override
            public void onNgCommand(String command, HashMap<String, String> response) {
            }

            @Override
            public void onError(com.ralnevan.android.Error error) {
                MLog.e(TAG, "portal page error:" + error);
            }

            @Override
            public void onDismiss() {
                // Removed after the controller has finished calling its listeners.
                final WebDialogController.WebDialogListener listener = this;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        controller.removeListener(listener);
                    }
                });
                // A null callback is allowed here, as in purchaseItem.
                if (callback != null) {
                    callback.onDismiss();
                }
            }
        });
        controller.loadUrl(url, new LoadUrlOption());
    }

    @Override
    public void restart() {
        MLog.v(TAG, "restart: nothing to restart");
    }

    @Override
    public void stop() {
        MLog.v(TAG, "stop: nothing to stop");
    }
}
