package com.ralnevan.android.notification;

/**
 * Implemented by the game's activity that shows the SDK's toolbar (menu bar): the bridge sets its
 * visibility (View.VISIBLE or View.INVISIBLE) and its location on the screen through it.
 */
public interface MenuBarController {
	void setRalnevanToolbarVisibility(int visibility);

	void setRalnevanToolbarLocation(int location);
}
