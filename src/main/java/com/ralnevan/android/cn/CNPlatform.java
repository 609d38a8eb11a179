/*
 * Regional platform that sets up in-app billing, uses the result of the billing support check to
 * decide how purchases go, and asks for confirmation before opening portal pages. The constructor
 * picks the dashboard scheme by region and starts billing. stop tears billing down and marks the
 * object not ready, and restart rebuilds billing only in that state. onBillingSupported records
 * the check result in two flags that purchaseItem reads. All dialog text comes from
 * RalnevanResource under keys made of "mbga_", TAG and a suffix.
 */
package com.ralnevan.android.cn;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.sydelix.advertise.RalnevanAdvertise;
import com.ralnevan.mobagexpromotion.ActivityStorage;
import com.ralnevan.android.ConfirmDialogController;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.Platform;
import com.ralnevan.android.PurchaseController;
import com.ralnevan.android.TrackingReceiver;
import com.ralnevan.android.iab.RalnevanBillingService;
import com.ralnevan.android.iab.RalnevanPurchaseObserver;
import com.ralnevan.android.iab.ResponseHandler;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.MLog;

public class CNPlatform implements Platform.Regional {
    private static final String TAG = "CNPlatform";

    final String PORTAL_URL_DASHBOARD;
    final String PORTAL_DOWNLOAD_URL = "/_ralnevan_portal_dl?_from=nativesdk";
    private Handler mPurchaseHandler;
    private RalnevanPurchaseObserver mPurchaseObserver;
    private RalnevanBillingService mBillingService;
    /**
     * Set to true only by onBillingSupported and never cleared in this class, so it records that
     * some check has answered.
     */
    private boolean mCheckBillingSupported;
    private boolean mBillingSupported;
	
    /**
     * True from initializeInAppBilling until stop, and it decides whether restart rebuilds
     * billing.
     */
    private boolean mIsReady;


    public CNPlatform(Activity activity) {
        // CN gets the ralnevan-cn scheme; every other region gets ralnevan-tw.
        PORTAL_URL_DASHBOARD = (GlobalVAR.REGION == Ralnevan.Region.CN) ? "ralnevan-cn:///dashboard": "ralnevan-tw:///dashboard";
        MLog.v(TAG, "constructor of CNPlatform called");
        initializeInAppBilling(activity);
    }

    @Override
    public void restart() {
        // Rebuilds from the activity currently held by ActivityStorage, not from the one given to
        // the constructor.
        if (!mIsReady) {
            initializeInAppBilling(ActivityStorage.getInstance().getCurrent());
        }
    }

    @Override
    public void stop() {
        // Cleared first so a later restart sees the object as stopped and reinitializes.
        mIsReady = false;
        ResponseHandler.unregister(mPurchaseObserver);
        mBillingService.unbind();
        RalnevanAdvertise.getInstance().doClear();
        TrackingReceiver.clear();
    }


    private void initializeInAppBilling(Activity activity) {
        // The no-argument Handler binds to the calling thread's Looper, so this must run on a
        // thread that has one, such as the UI thread.
        mPurchaseHandler = new Handler();
        mPurchaseObserver = new RalnevanPurchaseObserver(activity, mPurchaseHandler);
        mBillingService = new RalnevanBillingService();
        mBillingService.setContext(activity);

        // Register the purchase observer to receive responses from Google Play.
        ResponseHandler.register(mPurchaseObserver);

        mIsReady = true;
        // Only mBillingSupported is reset here, and mCheckBillingSupported keeps its last value
        // across a restart.
        mBillingSupported = false;

        // The support check starts only for the Google market code. For other markets purchaseItem
        // keeps showing the checking dialog until onBillingSupported is called some other way.
        if (Platform.getInstance().getMarketCode() == Ralnevan.MarketCode.GOOGLE_ANDROID_MARKET) {
            // Check if Google in-app billing is supported or not.
            if (!mBillingService.checkBillingSupported()) {
                // A false return is only logged, and the flags stay as set above.
                MLog.e(TAG, "Cannot start checkBillingSupported.");
            }
        }

    }

    @Override
    public void onBillingSupported(boolean isSupported) {
        // Example: isSupported false sets mCheckBillingSupported true and mBillingSupported false,
        // so the next purchaseItem shows the cannot-purchase dialog.
        mBillingSupported = isSupported;
        if (mBillingSupported) {
            MLog.i(TAG, "Google in-app billing is supported.");
        } else {
            MLog.w(TAG, "Google in-app billing is not supported in this terminal.");
        }
        mCheckBillingSupported = true;
    }

    @Override
    public void launchPortalApp(final Service.OnDialogComplete onComplete) throws SDKException {
        MLog.d(TAG,"################launchPortalApp#####################");
        // With TAG "CNPlatform" the key is "mbga_CNPlatform_launchPortalApp".
        String message = RalnevanResource.getInstance().getString("mbga_" + TAG + "_launchPortalApp");
        String launchUrl = GlobalVAR.API_SERVER_PATH;
        showPortalLaunchingDialog(message, launchUrl, onComplete);
    }

    @Override
    public void openUserProfile(String userId, final Service.OnDialogComplete onComplete) throws SDKException {
        // The userId is appended without encoding, so "42" yields API_SERVER + "/_u?u=42".
        // String.valueOf turns a null server into the text "null".
        String launchUrl = new StringBuilder(String.valueOf(GlobalVAR.API_SERVER)).append("/_u?u=").append(userId).toString();
        String message = RalnevanResource.getInstance().getString("mbga_" + TAG + "_openUserProfile");
        showPortalLaunchingDialog(message, launchUrl, onComplete);
    }

    /**
     * Yes opens the URL through LaunchDashBoardItem using the current activity and its application
     * context, and does not call onComplete. Only No calls onDismiss.
     */
    private void showPortalLaunchingDialog(String message, final String url, final Service.OnDialogComplete onComplete) throws SDKException {
        String title = "";
        String okButton = RalnevanResource.getInstance().getString("mbga_" + TAG + "_Dialog_yes");
        String cancelButton = RalnevanResource.getInstance().getString("mbga_" + TAG + "_Dialog_cancel");
        ConfirmDialogController.getInstance().showConfirmYesNoDialog(title, message, okButton, cancelButton, new ConfirmDialogController.YesNoOnClickListener() {
            @Override
            public void onClickYes() {
                MLog.i(TAG, "start: launching portal app...");
                LaunchDashBoardItem.launchDashboardURL(ActivityStorage.getInstance().getCurrent(), ActivityStorage.getInstance().getCurrent().getApplicationContext(),
                        url, false);
            }

            @Override
            public void onClickNo() {
                MLog.i(TAG, "canceled: downloading portal app.");
                onComplete.onDismiss();
            }
        });
    }


    /**
     * Both buttons dismiss through onComplete. Yes also opens the download page after the
     * dismissal.
     */
    private void showPortalDownloadDialog(String message, final Service.OnDialogComplete onComplete) throws SDKException {
        String title = "";
        String okButton = RalnevanResource.getInstance().getString("mbga_" + TAG + "_Dialog_yes");
        String cancelButton = RalnevanResource.getInstance().getString("mbga_" + TAG + "_Dialog_cancel");
        ConfirmDialogController.getInstance().showConfirmYesNoDialog(title, message, okButton, cancelButton, new ConfirmDialogController.YesNoOnClickListener() {
            @Override
            public void onClickYes() {
                MLog.i(TAG, "starting to download portal app.");
                onComplete.onDismiss();
                downloadPortalApp();
            }

            @Override
            public void onClickNo() {
                MLog.i(TAG, "canceled: downloading portal app.");
                onComplete.onDismiss();
            }
        });
    }

    private void downloadPortalApp() {
        // Only the region part of the host changes, cn for the CN region and tw for every other
        // region.
        String url = new StringBuilder("http://portal-").append((GlobalVAR.REGION == Ralnevan.Region.CN) ? "cn": "tw").append(".example/_announceDownload").toString();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        ActivityStorage.getInstance().getCurrent().startActivity(intent);
    }

    @Override
    public void purchaseItem(final Ralnevan.MarketCode marketCode, final String orderId, final String productId, final String type, final String unitPrice, final Service.OnDialogComplete onComplete) {
        // There are three outcomes: check not answered yet gives the checking dialog, answered
        // unsupported gives the cannot-purchase dialog, and answered supported sends the request
        // to PurchaseController with this billing service.
        if (mCheckBillingSupported) {
            if (mBillingSupported) {
                PurchaseController.getInstance().requestPurchase(mBillingService, orderId, productId, type, unitPrice, onComplete);
            } else {
                showDialogCannotPurchaseItem(onComplete);
            }
        } else {
            showDialogCheckingBillingSupported(onComplete);
        }
    }

    /**
     * onComplete may be null. If the dialog cannot be shown, onDismiss is still called so the
     * caller is not left waiting.
     */
    private void showDialogCannotPurchaseItem(final Service.OnDialogComplete onComplete) {
        final String message = RalnevanResource.getInstance().getString("mbga_" + TAG + "_showDialogCannotPurchaseItem");
        String title = "";
        String okButton = RalnevanResource.getInstance().getString("mbga_" + TAG + "_Dialog_yes");
        try {
            ConfirmDialogController.getInstance().showConfirmOkDialog(title, message, okButton, new ConfirmDialogController.ConfirmOnClickListener() {
                @Override
                public void onClick() {
                    MLog.i(TAG, "confirmed:" + message);
                    if (onComplete != null) {
                        MLog.w(TAG, "BillingService is not supported in this console.");
                        onComplete.onDismiss();
                    }
                }
            });
        } catch (SDKException e) {
            MLog.e(TAG, "showing confirm dialog error:", e);
            if (onComplete != null) {
                onComplete.onDismiss();
            }
        }
    }

    /**
     * Same shape as the cannot-purchase dialog, shown while the support check has not yet
     * reported.
     */
    private void showDialogCheckingBillingSupported(final Service.OnDialogComplete onComplete) {
        final String message = RalnevanResource.getInstance().getString("mbga_" + TAG + "_showDialogCheckingBillingSupported");
        String title = "";
        String okButton = RalnevanResource.getInstance().getString("mbga_" + TAG + "_Dialog_yes");
        try {
            ConfirmDialogController.getInstance().showConfirmOkDialog(title, message, okButton, new ConfirmDialogController.ConfirmOnClickListener() {
                @Override
                public void onClick() {
                    MLog.i(TAG, "confirmed:" + message);
                    if (onComplete != null) {
                        MLog.w(TAG, "checkBillingSupported is running.");
                        onComplete.onDismiss();
                    }
                }
            });
        } catch (SDKException e) {
            MLog.e(TAG, "showing confirm dialog error:", e);
            if (onComplete != null) {
                onComplete.onDismiss();
            }
        }
    }
}
