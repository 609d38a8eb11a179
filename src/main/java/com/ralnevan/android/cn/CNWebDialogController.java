package com.ralnevan.android.cn;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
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

/**
* Manages the dialog-based web-view.
*/
public class CNWebDialogController extends WebDialogController {

    /** The tag for logging. */
    private static final String TAG = "CNWebDialogController";
    
    /** The instance of CNWebDialog. */
    private CNWebDialog mWebDialog;
    
    /** The callback listeners. */
    private List<WebDialogController.WebDialogListener> listeners = new ArrayList<WebDialogController.WebDialogListener>();
    
    /** Resource ID to close button.*/
    int mCloseButtonResourceId = 0;
	
    /**
     * Constructs the controller and creates its dialog.
     * @throws SDKException
     */
    public CNWebDialogController() throws SDKException {
        super();

        MLog.v(TAG, "constructor of CNWebDialogController called");
        createWebDialog();
    }
    
    /**
     *Loads the url and determines the behavior.
     *
     * @param url the url to load
     * @param option the load options; defaults are used when null
     * @throws SDKException
     */
	@Override
	public void loadUrl(String url, LoadUrlOption option) throws SDKException {
        // Every load replaces mWebDialog with a new dialog for the current Activity. The previous
        // dialog is dismissed first, which destroys its web view; listeners hear only the
        // dismissal of the dialog that replaces it.
        if (mWebDialog != null) {
            mWebDialog.setOnDismissListener(null);
            mWebDialog.dismiss();
        }
        createWebDialog();

        if (option == null) {
			option = new LoadUrlOption();
		}
		
	    // To make sure the cookie is fresh
        LoginController.getInstance().setSDKCookies();

		mWebDialog.loadUrl(url, option);
	    MLog.v(TAG, "loading url:" + url);
	}
	
	@Override
	public synchronized void show() throws SDKException {
		
		// A dialog that is already showing is torn down first, so its web view is destroyed before
		// showDialog runs.
		if (mWebDialog != null && mWebDialog.isShowing()) {
			mWebDialog.dismiss();
		}
		
		// sync cookie
		LoginController.getInstance().setSDKCookies();
		
		// After dismiss() there is no dialog; a new one is made, as at construction.
		if (mWebDialog == null) {
			createWebDialog();
		}
		mWebDialog.showDialog();
    }

    /**
     * Destroys the webview and its related connector. 
     */
	@Override
	public synchronized void dismiss() {
		// The reference is cleared only for a dialog that is showing. A hidden dialog is kept and
		// its web view is not destroyed.
		if (mWebDialog != null && mWebDialog.isShowing()) {
			mWebDialog.dismiss();
			mWebDialog = null;
		}
	}
	
	/**
     * Handles the incoming ng-command from web-view.
     *
     * @param command the command from the incoming url
     * @param params the parsed parameters in the incoming url as String Map (key-value)
     */
	@Override
	public void handleOnNgCommand(String command, HashMap<String, String> params) {
		
		MLog.v(TAG, "at handleOnNgCommand. command:" + command);
		
		// params must not be null.
		for (String key : params.keySet()) {
			MLog.v(TAG, "params key:" + key + "value:"+ params.get(key));
		}
		
		// Listeners run in the order they were added. A listener added twice is called twice.
		for (WebDialogListener listener : listeners) {
			listener.onNgCommand(command, params);
		}
	}
	
	/**
     * Handles the incoming error from the web-view. The listener can pull out the 
     * error details using {@code getCode()} and {@code getDescription()} methods.
     * 
     * @param error contains information about the error
     */
	@Override
	public void handleOnError(com.ralnevan.android.Error error) {
		MLog.v(TAG, "at handleOnError:" + error.getDescription());
		
		for (WebDialogListener listener : listeners) {
			listener.onError(error);
		}
	}

	/**
     * Informs when web-view is dismissed. 
     */
	@Override
	public void handleOnDismiss() {
		MLog.v(TAG, "at handleOnDismiss");
		
		// A copy is walked, so that a listener may remove itself when its dialog closes.
		for (WebDialogListener listener : new ArrayList<WebDialogListener>(listeners)) {
			listener.onDismiss();
		}
	}
	
    /**
     * Adds a new {@code WebDialogListener} for WebDialog listener.
     * 
     * @param listener listener that will be added to listener lists
     */
	@Override
	public void addListener(WebDialogController.WebDialogListener listener) {
		listeners.add(listener);
	}
	
    /**
     * Removes the {@code WebDialogListener} from the list.
     * 
     * @param listener listener that will be removed from listener lists
     */
	@Override
	public void removeListener(WebDialogController.WebDialogListener listener) {
		if (listeners != null) {
			// Only the first occurrence of a listener added more than once is removed.
			listeners.remove(listener);
		}
	}
	
	@Override
    public void registerResources(int closeButton) {
	    // The id is stored so that dialogs created later by createWebDialog get the close button
	    // too.
	    mCloseButtonResourceId = closeButton;
	    if (mWebDialog != null) {
	        mWebDialog.setCloseButton(mCloseButtonResourceId);
	    }
	}
	
	private void createWebDialog() {
        try {
            // If construction throws, mWebDialog keeps its previous value, which may be null.
            mWebDialog = new CNWebDialog(ActivityStorage.getInstance().getCurrent());
            mWebDialog.setCanceledOnTouchOutside(false);
            
            if (mCloseButtonResourceId != 0) {
            	 mWebDialog.setCloseButton(mCloseButtonResourceId);
            }

        } catch (SDKException e) {
            MLog.e(TAG, "createWebDialog error:", e);
        }
	}

	/* (non-Javadoc)
	 * @see com.ralnevan.android.WebDialogController#handleLaunchingResponse(java.lang.String)
	 */
	@Override
	public void handleLaunchingResponse(String url) {
		Bundle urlBundle = UrlUtils.parseUrl(url);
		MLog.d(TAG, "urlBundle=" + urlBundle);
		
		if (urlBundle.containsKey("url")) {
			String uriString = urlBundle.getString("url");
			Uri uri = Uri.parse(uriString);
			
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    		PackageManager packageManager = ActivityStorage.getInstance().getCurrent().getPackageManager();
    		List <ResolveInfo> installAppList = packageManager.queryIntentActivities(intent, 0);
    		MLog.d(TAG, "installAppList"+ installAppList );
    		List<String> packageNameList = new ArrayList<String>();
    		for (ResolveInfo resolveInfo : installAppList) {
    			packageNameList.add(resolveInfo.activityInfo.packageName);
    		}
    		String [] packages = null;
    		if (urlBundle.containsKey("packages")) {
    			String packageParam = urlBundle.getString("packages");
    			// An empty "packages" value is treated the same as a missing one.
    			if (packageParam != null && packageParam.length() > 0) {
    				packages = packageParam.split(":");
    			}    			
    		}
    		// The value is 0 when nothing can launch. Otherwise it is the 1-based position of the
    		// first listed package that is installed. For example, with "a:b:c" where only b is
    		// installed, the result is 2. Without a package list, it is 1 if any activity can
    		// handle the URL.
    		int canlaunch = 0;
    		
    		if (packages != null) {
    			for (int i=0; i<packages.length; i++) {
    				MLog.d(TAG,  "packageName="+ packages[i]);
    				if (packageNameList.contains(packages[i])) {
    					canlaunch = i+1 ;
    					break;
    				}
    			}
    		} else {
    			if(packageNameList.size() > 0) {
    				canlaunch = 1;
    			}
    		}	
					
			String dialogUrl  = "javascript:can_launch(" + canlaunch + ");";
			LoadUrlOption option = new LoadUrlOption();
			option.showProgress = true;
			option.showWebView = false;
			option.checkTimeout = true;
			option.waitingForNgCommand = false;
			// This goes straight to the existing dialog, not through this.loadUrl. That way no new
			// dialog is created and the page that asked keeps its state. showWebView false leaves
			// visibility unchanged.
			mWebDialog.loadUrl(dialogUrl, option);
			MLog.v(TAG, "loading url:" + dialogUrl);
		}		
		
	}
	
	
	@Override
	public void handleOutgoingResponse(String url) {
		Bundle urlBundle = UrlUtils.parseUrl(url);
		MLog.d(TAG, "urlBundle=" + urlBundle);
		
		if (urlBundle.containsKey("url")) {
		    Activity currentActivity = ActivityStorage.getInstance().getCurrent();
			String uriString = urlBundle.getString("url");
			Uri uri = Uri.parse(uriString);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			
            String appId = Platform.getInstance().getAppId();
			// A URL using this app's own scheme completes login instead of launching anything.
			if (!intent.getScheme().equals("ralnevan-cn-" + appId)) {
			    if (intent.getScheme().equals("ralnevan-cn")) {
                    // This appends to the raw string, so the URL is expected to already carry a
                    // query. For example, "...?a=1" becomes "...?a=1&packageName=<own package>".
                    uri = Uri.parse(uriString + "&packageName=" + currentActivity.getComponentName().getPackageName());
                    intent = new Intent(Intent.ACTION_VIEW, uri);
			    }

				MLog.d(TAG, "handleNgcoreCommand out uri=" + uri);
				MLog.d(TAG, "handleNgcoreCommand out intent=" + intent);

	    		PackageManager packageManager = currentActivity.getPackageManager();
	    		List <ResolveInfo> installAppList = packageManager.queryIntentActivities(intent, 0);
	    		MLog.d(TAG, "installAppList"+ installAppList );
	    		List<String> packageNameList = new ArrayList<String>();
	    		for (ResolveInfo resolveInfo : installAppList) {
	    			packageNameList.add(resolveInfo.activityInfo.packageName);
	    			MLog.d(TAG, " packageNameList.add(" + resolveInfo.activityInfo.packageName);
	    		}
	    		String [] packages = null;
	    		if (urlBundle.containsKey("packages")) {
	    			String packageParam = urlBundle.getString("packages");
	    			if (packageParam != null && packageParam.length() > 0) {
	    				packages = packageParam.split(":");
	    			}    			
	    		}
	    		
	    		if (packages == null) {
	    			// The activity is started only when something resolves the intent. This avoids
	    			// starting an unresolvable intent.
	    			if(packageNameList.size() > 0) {
	    				currentActivity.startActivity(intent);
		    		}
	    		} else {
	    			for (int i=0; i<packages.length; i++) {
	    				MLog.d(TAG,  "startActivity packageName="+ packages[i]);
	    				if (packageNameList.contains(packages[i])) {
	    					MLog.d(TAG,  "startActivity packageName found");
	    					// The intent is pinned to the first listed package that is installed.
	    					// If none of them is installed, nothing is launched.
	    					intent.setPackage(packages[i]);
		    				currentActivity.startActivity(intent);
	    					break;
	    				}
	    			}
    		}
			} else {
			    try {
                    LoginController.getInstance().onLoginComplete(Platform.getInstance().getUserId());
                } catch (SDKException e) {
                    e.printStackTrace();
                }
			}
		}		
	}
	
	@Override
	public void handleInAppBillingResponse(String url) {
		Bundle urlBundle = UrlUtils.parseUrl(url);
		MLog.d(TAG, "urlBundle=" + urlBundle);
		
		// Only order_id is required. The other fields may be null when passed on.
		if (urlBundle.containsKey("order_id")) {
			String orderId = urlBundle.getString("order_id");
			String productId = urlBundle.getString("product_id");
			String paymentMethod = urlBundle.getString("type");
			String unitPrice = urlBundle.getString("unit_price");
			String location = urlBundle.getString("location");
			
			Platform.getInstance().purchaseItem(orderId, productId, paymentMethod, unitPrice,
			    new Service.OnDialogComplete() {
			    
                @Override
                public void onDismiss() {
                    // mWebDialog is read when the purchase dialog closes, not when the purchase is
                    // requested. The completion page is shown only if a dialog exists at that
                    // moment.
                    if (mWebDialog != null) {
                        try {
                            LoginController.getInstance().setSDKCookies();
                            String url = ServerConfig.getInstance().getWebUrl() + "/_coin_vc_done";
                            LoadUrlOption option = new LoadUrlOption();
                            option.showWebView = true;
                            option.checkTimeout = false;
                            mWebDialog.loadUrl(url, option);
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
	
	public void handleUsersPickedResponse(String url) {
		MLog.d(TAG, "CNWebDialogController::handleUsersPickedResponse");
		
		// Unlike dismiss(), this keeps the mWebDialog reference.
		mWebDialog.dismiss();
	}
}
