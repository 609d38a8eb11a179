/*
 * Relays friend-picker outcomes to Unity's RalnevanCallback object, using one message name each
 * for picked ids, invited ids and dismissal. Id lists are flattened into a single comma-separated
 * string.
 */
package com.ralnevan.android.unity3d;

import com.ralnevan.android.social.common.Service;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

	class UnityProxyFriendPickerListener implements Service.OnFriendPickerComplete {

	public void onPicked(ArrayList<String> pickedUserIds) {
		// Joins the ids with commas and no trailing comma, so ["a","b","c"] gives "a,b,c"; a null
		// or empty list sends an empty string.
		String response = "";
		if (pickedUserIds != null) {
			for (int i = 0; i < pickedUserIds.size(); i++) {
				response += pickedUserIds.get(i);
				if (i != pickedUserIds.size() - 1) {
					response += ",";
				}
			}
		}
		UnityPlayer.UnitySendMessage("RalnevanCallback", "OnFriendPickerCompletePicked", response);
	}

	public void onInviteSent(ArrayList<String> userIds) {
		// Joins ids the same way as onPicked, but sends them under the invite message name.
		String response = "";
		if (userIds != null) {
			for (int i = 0; i < userIds.size(); i++) {
				response += userIds.get(i);
				if (i != userIds.size() - 1) {
					response += ",";
				}
			}
		}
		UnityPlayer.UnitySendMessage("RalnevanCallback", "OnFriendPickerCompleteInvite", response);
	}

	public void onDismiss() {
		UnityPlayer.UnitySendMessage("RalnevanCallback", "OnFriendPickerCompleteDismiss", "OnFriendPickerComplete.onDismiss()");
	}

}
