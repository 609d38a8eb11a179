package com.ralnevan.android.unity3d;

/**
 * Hears a web page dialog of RalnevanView: the page has loaded, the dialog was closed.
 */
public interface OnDialogWebViewListener {
    void onDismiss();

    void onLoaded();
}
