package com.ralnevan.android;

import com.ralnevan.android.lang.SDKException;

import java.util.HashMap;

/**
 * Web dialog contract with one process-wide instance. setInstance must install the concrete
 * controller before getInstance is used.
 */
public abstract class WebDialogController {
    
    /**
     * An interface to redefine handleNgCommand method for dispatch.
     */
    public interface WebDialogListener {
        
        /**
         * This method is used to handle the NG_COMMAND.
         *
         * @param command A NG_COMMAND.
         * @param response A response which contains the parameter corresponding to the command.
         */
        public void onNgCommand(String command, HashMap<String, String> response);
        
        /**
         * An event handler on dismiss.
         */
        public void onDismiss();
        
        /**
         * An event handler on error.
         * @param error
         */
        public void onError(Error error);
    }
    
    /**
     * Shared by all callers and null until setInstance runs.
     */
    private static WebDialogController sInstance = null;
    
    /**
     * Throws instead of returning null, so callers fail early when the controller is absent.
     * Passing null to setInstance restores this state.
     */
    public static WebDialogController getInstance() throws SDKException
    {
        if ( sInstance == null )
        {
            throw new SDKException("WebDialogController is not initialized yet.");
        }
        return sInstance;
    }
    
    /**
     * Replaces any earlier instance without dismissing it or moving its listeners. There is no
     * locking, so it should be set once before the dialog is used from other threads.
     */
    public static void setInstance(WebDialogController instance)
    {
        sInstance = instance;
    }
    
    /**
     * Add a WebDialogListener to listen the dismiss or onNgCommand event.
     * 
     * @param listener
     */
    public abstract void addListener(WebDialogListener listener);
    
    /**
     * Remove a WebDialogListener.
     * 
     * @param listener
     */
    public abstract void removeListener(WebDialogListener listener);
    
    /**
     * Load URL.
     *
     * @param url URL to load.
     * @param urlOption Options for loading the URL.
     */
    public abstract void loadUrl(String url, LoadUrlOption urlOption) throws SDKException;
    
    public abstract void onPause();
    
    /**
     * This method dismisses the web dialog.
     */
    public abstract void dismiss();
    
    /**
     * This method notifies event for this class instance.
     */
    public abstract void handleOnDismiss();
    
    /**
     * This method notifies event for this class instance.
     * @param error
     */
    public abstract void handleOnError(Error error);
    
    /**
     * This method handles the NG_COMMAND action and relevant parameters.
     *
     * @param command A NG_COMMAND.
     * @param response A response which contains the parameter corresponding to the command.
     */
    public abstract void handleOnNgCommand(String command, HashMap<String, String> response);
    
    /**
     * This method is used to handle an outgoing response.
     *
     * @param callback A json string to respond to the previous request method or handler name.
     */
    public abstract void handleOutgoingResponse(String callback);
    
    /**
     * This method is used to handle an incoming launching request.
     * 
     * @param callback A json string describing the request.
     */
    public abstract void handleLaunchingResponse(String callback);
    
    /**
     * This method is used to handle an incoming in-app billing request.
     * 
     * @param callback A json string describing the billing request.
     */
    public abstract void handleInAppBillingResponse(String callback);
    
    /**
     * This method registers resources.
     * 
     * @param resourceId
     */
    public abstract void registerResources(int resourceId);
    
    /**
     * This method shows web dialog.
     * @throws SDKException
     */
    public abstract void show() throws SDKException;
}
