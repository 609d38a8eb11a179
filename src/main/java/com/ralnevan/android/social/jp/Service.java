/*
 * Opens one of three fixed pages in the web dialog. The enum picks a path, which is URL-encoded
 * into a redirect URL on the base web host together with the app id. When the dialog closes, its
 * dismissal is passed on to the caller's OnDialogComplete.
 */
package com.ralnevan.android.social.jp;

import com.ralnevan.android.Platform;
import com.ralnevan.android.WebDialogController;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.cn.CNHostConfig;
import com.ralnevan.android.utils.MLog;

import java.net.URLEncoder;
import java.util.HashMap;

public final class Service {

	private static final String TAG = "JP::Service";
	
	public static enum DocumentType { LEGAL, AGREEMENT, CONTACT };
	
	private static final String kDocumentLegal = "/thisgame/tokushoho";
	private static final String kDocumentAgreement = "/thisgame/agreement";
	private static final String kDocumentContact = "/thisgame/inquiry";
	
	public interface OnDialogComplete{
		public abstract void onDismiss();
	}

	public static void openDocument( DocumentType documentType, final OnDialogComplete onComplete){
		String path = null;
		switch( documentType ){
		case LEGAL:
			path = kDocumentLegal;
			break;
		case AGREEMENT:
			path = kDocumentAgreement;
			break;
		case CONTACT:
			path = kDocumentContact;
			break;
		}
		
		// path stays null only when no case matched, and then nothing is opened and the callback
		// is not called.
		if( path != null ){
			StringBuffer url = new StringBuffer();
			try {
			    // For AGREEMENT this gives
			    // <base>/_sdk_page_redirect?path=%2Fthisgame%2Fagreement&app_id=<appId>, because
			    // the slashes of the path are encoded.
			    url.append( CNHostConfig.getInstance().getSPWebBaseUrl() )
			        .append( "/_sdk_page_redirect?path=" )
			        .append( URLEncoder.encode( path ) )
			        .append( "&app_id=" )
			        .append( Platform.getInstance().getAppId() );
			} catch ( SDKException e ) {
			    MLog.e( TAG, e.toString() );
			    // If the base URL cannot be read, the method returns without opening anything and
			    // onComplete is never called.
			    return;
			}
			
			MLog.d( TAG, "url : " + url );
			
			try {
				// The listener is added before loadUrl so the dismissal of this page reaches
				// onComplete; it removes itself then.
				final WebDialogController controller = WebDialogController.getInstance();
				controller.addListener( new WebDialogController.WebDialogListener(){

					@Override
					public void onError(com.ralnevan.android.Error error) {}

					@Override
					public void onNgCommand(String command,
							HashMap<String, String> parameters) {}

					@Override
					public void onDismiss() {
						MLog.d( TAG, "OnDialogCompleteListener onDismiss" );
						controller.removeListener( this );
				        onComplete.onDismiss();
					}} );
				
			    // If getting the controller throws, both the listener and this loadUrl are skipped
			    // and only the error is logged.
			    WebDialogController.getInstance().loadUrl( url.toString(), null);
			} catch ( SDKException e ) {
			    MLog.e( TAG, e.toString() );
			}
		}
	}
	

}
