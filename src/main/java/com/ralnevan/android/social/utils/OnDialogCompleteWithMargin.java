/*
 * Adapts Service.OnDialogComplete so subclasses handle dismissal in onDialogDismiss, and carries
 * an integer margin that is fixed at construction.
 */
package com.ralnevan.android.social.utils;

import com.ralnevan.android.social.common.Service;

public abstract class OnDialogCompleteWithMargin implements Service.OnDialogComplete {
	private int margin;
	public OnDialogCompleteWithMargin(int margin) {
		this.margin = margin;
	}
	public void onDismiss() {
		onDialogDismiss();
	}
	
	public int getMargin() {
		return margin;
	}
	public abstract void onDialogDismiss();
}
