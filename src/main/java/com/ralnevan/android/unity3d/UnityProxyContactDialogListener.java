/*
 * Sends the same message name and text as the agreement and legal dialog listeners, so Unity
 * cannot tell these dismissals apart.
 */
package com.ralnevan.android.unity3d;

import com.ralnevan.android.social.cn.Service;
import com.unity3d.player.UnityPlayer;

	class UnityProxyContactDialogListener implements Service.OnDialogComplete {

	public void onDismiss() {
		UnityPlayer.UnitySendMessage("RalnevanCallback", "OnDialogComplete", "openDocument.onDismiss()");
	}

}
