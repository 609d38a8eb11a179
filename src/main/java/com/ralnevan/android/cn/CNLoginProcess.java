/*
 * Builds a JavaScript-enabled WebView for the login flow and routes everything it reports to the
 * LoginController singleton. The constructor creates the view and its client together, and loadUrl
 * applies the per-load options before handing the URL to the client rather than to the view. Load
 * errors and timeouts both end in CNLoginWebViewClient.onError, which passes them to onLoginError.
 * The host passes its lifecycle to onResume, onPause and onDestroy, and onDestroy clears both the
 * view and the client fields.
 */
package com.ralnevan.android.cn;

import android.content.Context;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ralnevan.android.LoadUrlOption;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.cn.widget.CNWebViewClient;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.MLog;

import java.lang.reflect.InvocationTargetException;

public class CNLoginProcess {
	private static final String TAG = "CNLoginProcess";
    /**
     * Used only to construct the WebView. The client field is shared by every setter below, which
     * null-check it because onDestroy clears it.
     */
    private Context mContext = null;
    private WebView mWebView = null;
    private CNLoginWebViewClient mWebViewClient = null;
    
    public static final String SMS_SEND_PREFIX = "sms:";
    public static final String SMSD_SEND_PREFIX = "smsd:";
    
    
    /**
     * The view is built at once, so an SDKException thrown by the client constructor leaves no
     * usable object.
     */
    public CNLoginProcess(Context context) throws SDKException {
        this.mContext = context;
        createWebView();
    }
    
    /*
     * WebKit Implementation
     */

    private void createWebView() throws SDKException {
        mWebView = new WebView(mContext);

        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);

        WebSettings webSettings = mWebView.getSettings();
        // Script runs in every page this view loads.
        webSettings.setJavaScriptEnabled(true);

        mWebView.setWebChromeClient(new WebChromeClient());
        
        // The client keeps the view it was built with, and registering it routes page events to
        // the overrides in CNLoginWebViewClient.
        mWebViewClient = new CNLoginWebViewClient(mWebView);
        mWebView.setWebViewClient(mWebViewClient);
    }

 
    public void loadUrl(String url, LoadUrlOption options) {
        // A null options object loads the URL without touching the timeout, progress or waiting
        // settings, so values from an earlier load stay in force.
        if (options != null) {
            if (options.checkTimeout) {
                // 30000 ms is a 30 second limit, set only when checkTimeout is true. Otherwise any
                // earlier timeout is left as it was.
                setTimeout(30000);
            }
            toggleProgressDialog(options.showProgress);
            setWaitingForNgCommand(options.waitingForNgCommand);
        }

        // Options are applied first so the client already holds them when the first page events
        // arrive.
        mWebViewClient.loadUrl(url);
    }

    protected void toggleProgressDialog(boolean enabled) {
        if (mWebViewClient != null) {
            mWebViewClient.toggleProgressDialog(enabled);
        }
    }

    protected void setWaitingForNgCommand(boolean waiting) {
        if (mWebViewClient != null) {
            mWebViewClient.setWaitingForNgCommand(waiting);
        }
    }

    protected boolean isWaitingForNgCommand() {
        return mWebViewClient != null ? mWebViewClient.isWaitingForNgCommand()
                : false;
    }

    /**
     * The value always goes to the client, but a handler is installed only for a positive value. A
     * call with 0 leaves any handler from an earlier call in place.
     */
    public void setTimeout(int timeoutInMiliseconds) {
        if (mWebViewClient != null) {
            mWebViewClient.setTimeout(timeoutInMiliseconds);
            if (timeoutInMiliseconds > 0) {
                mWebViewClient
                        .setTimeoutHandler(new CNWebViewClient.TimeoutHandler() {

                            @Override
                            public void onTimeout() {
                                // Stays empty if the view was already destroyed, so the log still
                                // prints.
                                String url = "";
                                if (mWebView != null) {
                                    url = mWebView.getUrl();
                                }
                                MLog.e(TAG, "WebView is timeout!:" + url);

                                com.ralnevan.android.Error error = new com.ralnevan.android.Error();
                                // A timeout is reported as code 500 through the same onError path
                                // used for page load errors.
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

    public void onResume() {
    	try {
            // The method is looked up and called by reflection. Any failure is printed and not
            // rethrown, so a missing method does not stop the caller.
            WebView.class.getMethod("onResume").invoke(mWebView);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    public void onPause() {     
        // The client is paused before the view, and each step is skipped if its field is already
        // null.
        if (mWebViewClient != null) {
            mWebViewClient.onPause();
        }
        
        if (mWebView != null) {
            try {
                    mWebView.getClass().getMethod("onPause").invoke(mWebView);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }       
    }

    public void onDestroy() {
        if (mWebView != null) {
            // Loading is stopped before destroy, and the field is nulled so the setters above skip
            // it from then on.
            mWebView.stopLoading();
            mWebView.destroy();           
            mWebView = null;
        }     
        
        CookieSyncManager.getInstance().stopSync(); 
        mWebViewClient.onDestroy(); 
        mWebViewClient = null;  //Null the WebViewClient to ensure that it is destroyed. 
    }

    public class CNLoginWebViewClient extends CNWebViewClient {
        public CNLoginWebViewClient(WebView view) throws SDKException {
            super(view);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	return super.shouldOverrideUrlLoading(view, url);
       }

        /**
         * The WebView error code and description are copied unchanged into an SDK Error.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            com.ralnevan.android.Error error = new com.ralnevan.android.Error();
            error.setCode(errorCode);
            error.setDescription(description);
            onError(error);
        }
        
        public void onError(com.ralnevan.android.Error error) {
        	try {
				// If getInstance throws, the exception is only logged and the error is not
				// delivered anywhere.
				LoginController.getInstance().onLoginError(error);
			} catch (SDKException e) {
				MLog.e(TAG, e.toString());
			}
        }

		/**
		 * Like the other handlers below, this logs the URL and forwards it unchanged to
		 * LoginController, and an SDKException propagates to the caller in CNWebViewClient.
		 */
		@Override
		protected void handleSessionResponse(String url) throws SDKException {
			MLog.d(TAG,"##########CNLoginDialog::handleSessionResponse"+url);
			LoginController.getInstance().handleSessionResponse(url);
           
		}

		@Override
		protected void handleTokenUpdateResponse(String url) throws SDKException {
			MLog.d(TAG,"##########CNLoginDialog::handleTokenUpdateResponse"+url);
			LoginController.getInstance().handleTokenUpdateResponse(url);
           
		}

		@Override
		protected void handleSsoLoginResponse(String url) throws SDKException {
			 MLog.d(TAG,"##########CNLoginDialog::handleSsoLoginResponse"+url);
	    	 LoginController.getInstance().handleSsoLoginResponse(url);
		}

		@Override
		protected void handleInAppBillingResponse(String url) throws SDKException {
			// Billing commands reaching the login view are logged and otherwise ignored.
			MLog.w(TAG, "Cannot handle in-app billing command:" + url);
		}

		@Override
		protected void handleLoginCancelResponse(String url) throws SDKException {
			MLog.d(TAG,"##########CNLoginDialog::handleLoginCancelResponse"+url);
			LoginController.getInstance().handleLoginCancelResponse(url);
        }

		@Override
		protected void handleOutgoingResponse(String url) throws SDKException {
			MLog.d(TAG,"##########CNLoginDialog::handleOutgoingResponse"+url);
			LoginController.getInstance().handleOutgoingResponse(url);
		}
		
		@Override
		protected void handleUsersPickedResponse(String url) throws SDKException {
		}
		
		@Override
		protected void handleLaunchingResponse(String url)
				throws SDKException {
			MLog.d(TAG,"##########CNLoginDialog::handleLaunchingResponse"+url);
			LoginController.getInstance().handleLaunchingResponse(url);
		}    

    }
}
