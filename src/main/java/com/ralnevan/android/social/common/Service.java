package com.ralnevan.android.social.common;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.Platform;
import com.ralnevan.android.PurchaseController;
import com.ralnevan.android.WebDialogController;
import com.ralnevan.android.cn.LaunchDashBoardItem;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.cn.CNHostConfig;
import com.ralnevan.android.social.utils.OnDialogCompleteWithMargin;
import com.ralnevan.android.utils.MLog;

import java.util.ArrayList;
import java.util.HashMap;

public final class Service {

	private final static String TAG = "Service";

	public interface OnDialogComplete {
		public abstract void onDismiss();
	}

	/**
	 * The outcome of a friend picker: the ids picked, the ids invited, or closed without either.
	 */
	public interface OnFriendPickerComplete {
		public abstract void onPicked(ArrayList<String> pickedUserIds);

		public abstract void onInviteSent(ArrayList<String> userIds);

		public abstract void onDismiss();
	}

	/**
	 * 銀行UIを表示します
	 * @param onComplete コールバック
	 */
	public static void showBankUi(final OnDialogComplete onComplete) {
		final String path = "/_coin_hist";
		final String appId = Platform.getInstance().getAppId();
		// If the base URL cannot be read, no page is launched; only the orphaned receipt check runs.
		String url = "";
		try {
			url = CNHostConfig.getInstance().getSPWebBaseUrl();
		} catch (SDKException e) {
			MLog.e (TAG, e.toString());
			PurchaseController.getInstance().checkOrphanedReceipt();
			return;
		}

		// Example: appId "12" with margin 8 appends "/_coin_hist?app_id=12&location=500&margin=8"
		// to the base URL.
		url += path;
		url += "?app_id=";
		url += appId;
		url += "&location=500";			
		// A margin is added only for OnDialogCompleteWithMargin callbacks and only when it is
		// positive.
		if( onComplete instanceof OnDialogCompleteWithMargin){
			int margin = ((OnDialogCompleteWithMargin)onComplete).getMargin();
			if( margin > 0 ){
				url += "&margin=";
				url += margin;
			}
		}
		MLog.d( TAG, "showBankUI loads " + url);
		try {
			// The listener is registered before the dashboard opens so the dismissal can reach
			// onComplete; it removes itself then.
			final WebDialogController controller = WebDialogController.getInstance();
			controller.addListener(new WebDialogController.WebDialogListener() {

				@Override
				public void onNgCommand(String message, HashMap<String, String> data) {
				}

				@Override
				public void onError(com.ralnevan.android.Error error) {
				}

				@Override
				public void onDismiss() {
					controller.removeListener(this);
					onComplete.onDismiss();
				}
			});
		} catch (SDKException e) {
			MLog.e( TAG, e.toString() );
		}		
		LaunchDashBoardItem.launchDashboardURL(url.toString(), false);
		
		// Runs after the dialog is launched, not after it is dismissed.
		PurchaseController.getInstance().checkOrphanedReceipt();
	}

	/**
	 * ポータルアプリを起動します
	 * @param onComplete コールバック
	 */
	public static void launchPortalApp(final OnDialogComplete onComplete) {
		try {
			Platform.getInstance().launchPortalApp( new OnDialogComplete(){
				@Override
				public void onDismiss(){
					onComplete.onDismiss();
				}
			} );
		} catch (SDKException e) {
			MLog.e (TAG, e.toString());
		}
	}

	/**
	 * open the dashboard home page
	 */
	public  static void openHomePage()
	{
		LaunchDashBoardItem.launchDashboardWithHomePage(Ralnevan.getCurrentActivity(), Ralnevan.getCurrentActivity());
	}
}
