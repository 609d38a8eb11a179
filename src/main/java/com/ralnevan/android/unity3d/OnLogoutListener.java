package com.ralnevan.android.unity3d;

/**
 * The outcome of Ralnevan.logout: the user logged out, or kept the login.
 */
public interface OnLogoutListener {
    void onLogoutComplete();

    void onLogoutCancel();
}
