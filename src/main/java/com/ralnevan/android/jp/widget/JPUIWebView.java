package com.ralnevan.android.jp.widget;

import android.content.Context;

import com.ralnevan.android.cn.widget.CNUIWebView;

/**
 * The JP dialogs' web view; the pages need what CNUIWebView enables.
 */
public class JPUIWebView extends CNUIWebView {

    public JPUIWebView(Context context) {
        super(context);
    }
}
