package com.ralnevan.android.cn.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The web view of the SDK's dialogs and of the community portal. The pages run scripts
 * (can_launch, layout_portrait, ...) and keep state in DOM storage, and the view fills the space
 * it is given.
 */
public class CNUIWebView extends WebView {

    public CNUIWebView(Context context) {
        super(context);
        setUp();
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Used when the view is inflated from a layout.
     */
    public CNUIWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp();
    }

    private void setUp() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        setWebChromeClient(new WebChromeClient());
    }
}
