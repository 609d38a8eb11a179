package com.ralnevan.android.unity3d;

/**
 * Receives the SDK's events; registered with Ralnevan.addListener.
 */
public interface RalnevanEventListener {
    void onEvent(RalnevanEvent event);
}
