package com.ralnevan.android;

/**
 * Options for WebDialogController.loadUrl. The defaults show the page with a progress indicator
 * and a load timeout, and do not wait for an NG command.
 */
public class LoadUrlOption {
    public boolean showWebView = true;
    public boolean showProgress = true;
    public boolean checkTimeout = true;
    public boolean waitingForNgCommand = false;
}
