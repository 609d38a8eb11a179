package com.ralnevan.android.unity3d;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.social.cn.Service;
import com.ralnevan.android.social.jp.Service.DocumentType;

/**
 * The SDK's web pages as the bridge opens them: the game's documents (in the SDK's web dialog,
 * at the pages of social.jp.Service.openDocument) and a user's profile page (in a dialog of its
 * own that tells when the page has loaded).
 */
public class RalnevanView {

    public enum RalnevanDocumentType {
        AGREEMENT, CONTACT, LEGAL
    }

    private static RalnevanView sInstance;

    public static synchronized RalnevanView getInstance() {
        if (sInstance == null) {
            sInstance = new RalnevanView();
        }
        return sInstance;
    }

    /**
     * Opens the document in the web dialog; its close reaches Unity through the document's dialog
     * listener (UnityProxyAgreementDialogListener, UnityProxyContactDialogListener or
     * UnityProxyLegalDialogListener).
     */
    public void openDocument(Context context, RalnevanDocumentType type) {
        final Service.OnDialogComplete onComplete;
        switch (type) {
        case AGREEMENT:
            onComplete = new UnityProxyAgreementDialogListener();
            break;
        case CONTACT:
            onComplete = new UnityProxyContactDialogListener();
            break;
        default:
            onComplete = new UnityProxyLegalDialogListener();
            break;
        }
        com.ralnevan.android.social.jp.Service.openDocument(DocumentType.valueOf(type.name()),
                new com.ralnevan.android.social.jp.Service.OnDialogComplete() {
            @Override
            public void onDismiss() {
                onComplete.onDismiss();
            }
        });
    }

    /**
     * Shows the user's profile page (the API server's /_u?u=&lt;id&gt;) in a dialog on the
     * context's activity; the listener hears when the page has loaded and when the dialog closes.
     * May be called from any thread.
     */
    public void openUserProfile(final Context context, final String userId, final OnDialogWebViewListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                WebView webView = new WebView(context);
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        listener.onLoaded();
                    }
                });
                Dialog dialog = new Dialog(context);
                dialog.setContentView(webView);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        listener.onDismiss();
                    }
                });
                dialog.show();
                webView.loadUrl(GlobalVAR.API_SERVER + "/_u?u=" + userId);
            }
        });
    }
}
