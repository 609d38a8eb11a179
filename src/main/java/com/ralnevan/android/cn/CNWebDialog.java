/*
 * A dialog that hosts a web view, loads pages into it and passes what the page signals on to the
 * shared WebDialogController. The constructor builds the web view and its client, and onCreate
 * builds a vertical layout sized from the display's orientation. On its first call, showDialog
 * adds the optional close-button bar and the web view to that layout. loadUrl applies the load
 * options before handing the url to the inner client. That client turns commands, errors and
 * responses into controller calls, while dismiss pauses and destroys the web view and drops both
 * references.
 */
package com.ralnevan.android.cn;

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
import com.ralnevan.android.cn.widget.CNUIWebView;
import com.ralnevan.android.cn.widget.CNWebViewClient;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.UrlUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * CnWebDialog provides the rendering to WebDialog
 */
public class CNWebDialog extends Dialog {
    /**
     * Width then height in dp, scaled by screen density in onCreate.
     */
    static final float[] DIMENSIONS_LANDSCAPE = {440, 280};
    static final float[] DIMENSIONS_PORTRAIT = {280, 440};

    private static final String TAG = "CNWebDialog";

    private WebView mWebView;
    private CNDialogWebViewClient mWebViewClient;
    private LinearLayout mContent;

    /**
     * Keeps showDialog from adding the same views again on later calls, since adding a view that
     * already has a parent throws IllegalStateException.
     */
    private boolean hasAddedWebView = false;

    /*
     * Whether the current layout of the dialog is of portrate mode.
     */
    private boolean isPortrateLayout;

    /**
     * Set by setCloseButton, and only placed in the layout if it exists before the first
     * showDialog.
     */
    private LinearLayout mCloseButtonSet = null;

    public CNWebDialog(Context context) throws SDKException {
        super(context);
        
        // The context must be an Activity, or this cast throws ClassCastException.
        setOwnerActivity((Activity)context);
        
        // The web view exists before onCreate runs, so loadUrl can be called while the dialog is
        // still hidden.
        createWebView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mContent = new LinearLayout(getContext());
        mContent.setOrientation(LinearLayout.VERTICAL);
        // Android requires window features to be requested before any content is added, so this
        // must come before addContentView.
        setTitle();

        // use display size (dp) to determine size of dialog
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        // Converts dp to pixels, for example density 2.0 in portrait gives 280*2+0.5 = 560.5,
        // truncated to 560 px wide, and 880 px high.
        float scale = getContext().getResources().getDisplayMetrics().density;
        MLog.v(TAG, "display scale=" + scale);

        float[] dimensions = DIMENSIONS_PORTRAIT;

        // Only a strictly taller display counts as portrait, so a square display gets the
        // landscape size.
        if (display.getWidth() < display.getHeight()) {
            dimensions = DIMENSIONS_PORTRAIT;
        } else {
            dimensions = DIMENSIONS_LANDSCAPE;
        }
        addContentView(mContent, new FrameLayout.LayoutParams(
                (int) (dimensions[0] * scale + 0.5f), 
                (int) (dimensions[1] * scale + 0.5f)));

        if (display.getWidth() < display.getHeight()) {
            isPortrateLayout = true;
        } else {
            isPortrateLayout = false;
        }
        
        // Any dismissal, including one from the close button, is reported to the controller, and a
        // controller failure is only logged.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                MLog.i("OnDismissListener", "onDismiss");
                try {
                	WebDialogController.getInstance()
                	.handleOnDismiss();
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
        mWebView = new CNUIWebView(getContext());
        mWebViewClient = new CNDialogWebViewClient(mWebView);
        mWebView.setWebViewClient(mWebViewClient);
    }
    
    /**
     * With a null option, the earlier timeout, progress and waiting settings stay as they were,
     * and only the url is loaded.
     */
    public void loadUrl(String url, LoadUrlOption option) {
        if (option != null) {
			if (option.checkTimeout) {
	    	    // A checked load gets 30000, and an unchecked one passes 0 through to the client
	    	    // unchanged.
	    	    setTimeout(30000);
	    	} else {
	    	    setTimeout(0);
	    	}

	        // With showWebView false the page still loads, but the dialog stays hidden.
	        if (option.showWebView) {
	            showDialog();
	        }
	        
	        toggleProgressDialog(option.showProgress);
	        setWaitingForNgCommand(option.waitingForNgCommand);
        }
    	
		mWebViewClient.loadUrl(url);
    }
    
    public void showDialog() {
		show();
		
		// The vertical layout puts the close-button bar above the web view, in the order added.
		if (!hasAddedWebView) {
			if (mCloseButtonSet != null) {
				mContent.addView(mCloseButtonSet);
			}
			mContent.addView(mWebView);
	        hasAddedWebView = true;
		}
    }
	
	protected void toggleProgressDialog(boolean enable) {
		if (mWebViewClient != null) {
			mWebViewClient.toggleProgressDialog(enable);
		}
	}
	
	protected void setWaitingForNgCommand(boolean waiting) {
	    if (mWebViewClient != null) {
	        mWebViewClient.setWaitingForNgCommand(waiting);
	    }
	}
	
	protected boolean isWaitingForNgCommand() {
	    return (mWebViewClient != null) ? mWebViewClient.isWaitingForNgCommand() : false;
	}

	/**
	 * Each call installs a new timeout handler, which reports a timeout as Error code 500 through
	 * the same onError path as load errors.
	 */
	public void setTimeout(int timeout) {
		if (mWebViewClient != null) {
			mWebViewClient.setTimeout(timeout);
			mWebViewClient.setTimeoutHandler(new CNWebViewClient.TimeoutHandler() {
				@Override
				public void onTimeout() {
					String url = "";
					// After dismiss the web view is null, so the log then shows an empty url.
					if (mWebView != null) {
						url = mWebView.getUrl();
					}
					MLog.e(TAG, "WebView is timeout!:"+ url);
					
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

	public void setCloseButton(int closeButtonId) {
		final ImageButton closeButton = new ImageButton(getContext());
		closeButton.setImageResource(closeButtonId);

		closeButton.setClickable(true);
		closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CNWebDialog.this.dismiss();
            }
        });

		closeButton.setPadding(0, 0, 0, 0);
		closeButton.setAdjustViewBounds(true);
		// These limits are raw pixels, not dp, so the button's on-screen size varies with density.
		closeButton.setMaxHeight(45);
		closeButton.setMaxWidth(45);
		// Resource 0 clears the default button background, leaving only the image over the bar's
		// colour.
		closeButton.setBackgroundResource(0);

		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		mCloseButtonSet = new LinearLayout(getContext());
		mCloseButtonSet.setGravity(Gravity.RIGHT);
		mCloseButtonSet.addView(closeButton, buttonParams);
		mCloseButtonSet.setBackgroundColor(Color.rgb(32, 93, 166));
		mCloseButtonSet.setPadding(0, 0, 0, 0);
    }
	
	@Override
	public void dismiss() {
		if(mWebView != null)
		{
		    try{
		    // onPause is looked up by reflection, and any failure here only prints a stack trace,
		    // so destroy still runs.
		    Method method = mWebView.getClass().getMethod("onPause");
			method.invoke(mWebView);
	      } catch(IllegalArgumentException e) {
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
		    
			mWebView.destroy();
		}
		// Clearing both fields turns the null-guarded helpers, such as toggleProgressDialog and
		// setTimeout, into no-ops after dismissal.
		mWebView = null;
		if (mWebViewClient != null) {
			mWebViewClient.onDestroy();
			mWebViewClient = null;
		}
		// Fires the OnDismissListener set in onCreate, which notifies the controller.
		super.dismiss();
	}
	
    public void onPause() {
        if (mWebViewClient != null) {
            mWebViewClient.onPause();
        }
    }

	/**
	 * Overrides the response hooks of CNWebViewClient, forwarding most of them to the
	 * WebDialogController instance and only logging the ones this dialog does not serve.
	 */
	public class CNDialogWebViewClient extends CNWebViewClient {

		public CNDialogWebViewClient(WebView webView) throws SDKException {
			super(webView);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    return super.shouldOverrideUrlLoading(view, url);
		}

		/** Called when any ng commands are detected.
		 * @param url - the incoming public url loaded by the Webview
		 * @param intentBundle -  the Bundle of arguments extracted from the url
		 * @throws SDKException
		 */
		@Override
		protected void handleNgcoreCommand(String url, Bundle intentBundle) throws SDKException {
			// The base handling runs first, and then the url path becomes the command name.
			super.handleNgcoreCommand(url, intentBundle);
			
			// handle client-agreed commands
			Uri uri = Uri.parse(url);
			String command = uri.getPath();
			
			// For example, a path "/close" with fragment "a=1" gives the command "close" and
			// params built by parseFragment from "a=1".
			if (command.indexOf("/") == 0) { // if it starts with '/'
				command = command.substring(1, command.length());
			}
			
			HashMap<String, String> paramsMap = parseFragment(uri.getEncodedFragment());
			handleOnNgCommand(command, paramsMap);
			
		}
		
		/** Handler for ngCommand
		 * @param command name of the command
		 * @param params parameters in the fragment
		 */
		void handleOnNgCommand(String command, HashMap<String, String> params) {
            // Controller failures are logged rather than thrown back into the web view client.
            try {
                WebDialogController.getInstance().handleOnNgCommand(command, params);
            } catch (SDKException e) {
                MLog.e(TAG, e.toString());
            }
		}

		@Override
		protected void handleSessionResponse(String command) throws SDKException {
			// Session, token, SSO and login-cancel responses are only logged as warnings here.
			MLog.w(TAG, "Cannot handle session response command:" + command);
		}

		@Override
		protected void handleTokenUpdateResponse(String command) throws SDKException {
			MLog.w(TAG, "Cannot handle token update command:" + command);
		}

        @Override
        protected void handleSsoLoginResponse(String url) throws SDKException {
            MLog.w(TAG, "Cannot handle SSO login command:" + url);
        }

        @Override
        protected void handleLoginCancelResponse(String url) throws SDKException {
            MLog.w(TAG, "Cannot handle login cancel command:" + url);
        }
        
		/* (non-Javadoc)
		 * @see com.ralnevan.android.cn.widget.CNWebViewClient#handleOutgoingResponse(java.lang.String)
		 */
		@Override
		protected void handleOutgoingResponse(String url) throws SDKException {
			WebDialogController.getInstance().handleOutgoingResponse(url);			
		}

		/* (non-Javadoc)
		 * @see com.ralnevan.android.cn.widget.CNWebViewClient#handleLaunchingResponse(java.lang.String)
		 */
		@Override
		protected void handleLaunchingResponse(String url) throws SDKException {
			WebDialogController.getInstance().handleLaunchingResponse(url);
		}
		
		@Override
		protected void handleInAppBillingResponse(String url) throws SDKException {
			WebDialogController.getInstance().handleInAppBillingResponse(url);
		}

		/* (non-Javadoc)
		 * @see com.ralnevan.android.cn.widget.CNWebViewClient#handleUsersPickedResponse(java.lang.String)
		 */
		@Override
		protected void handleUsersPickedResponse(String url) throws SDKException {
			MLog.d(TAG, "CNWebDialog::handleUsersPickedResponse");
			// The parsed bundle is used only for logging, and the cast below needs the controller
			// instance to be a CNWebDialogController.
			Bundle urlBundle = UrlUtils.parseUrl(url);
			MLog.v(TAG, "urlBundle=" + urlBundle);
			((CNWebDialogController) WebDialogController.getInstance()).handleUsersPickedResponse(url);
		}
		
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// The WebView's error code and description are passed straight into the Error object.
			com.ralnevan.android.Error error = new com.ralnevan.android.Error();
			error.setCode(errorCode);
			error.setDescription(description);
			onError(error);
		}
		
		/**
		 * Public so that the outer dialog's timeout handler can report through the same path.
		 */
		public void onError(com.ralnevan.android.Error error) {
			try {
            	WebDialogController.getInstance()
            			.handleOnError(error);
			} catch (SDKException e) {
                MLog.e(TAG, e.toString());
			}
		}

	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
	    // When the platform patch consumes the event, normal dialog key handling is skipped.
	    if (Platform.dispatchKeyEventDeviceDependPatch(event)) {
	        return true;
	    }
	    return super.dispatchKeyEvent(event);
	}
	
	
}
