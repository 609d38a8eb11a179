package com.ralnevan.android.social.cn;

/**
 * The CN dialogs' callbacks. Its OnDialogComplete is the common one (social.common.Service), so
 * a CN listener can be handed to every dialog that takes the common type.
 */
public final class Service {

	public interface OnDialogComplete extends com.ralnevan.android.social.common.Service.OnDialogComplete {
	}
}
