package com.ralnevan.android.unity3d;

/**
 * An SDK event as a RalnevanEventListener receives it: its code and the object that goes with it
 * (the user id for LOGIN_COMPLETE, the com.ralnevan.android.Error for LOGIN_ERROR, null for the
 * others). Ralnevan.addListener turns the platform's login callbacks into these events.
 */
public class RalnevanEvent {
    public static final int LOGIN_COMPLETE = 1;
    public static final int LOGIN_REQUIRED = 2;
    public static final int LOGIN_ERROR = 3;
    public static final int LOGIN_CANCEL = 4;
    public static final int DASHBOARD_WILL_CLOSE = 5;

    private final int mCode;
    private final Object mObject;

    public RalnevanEvent(int code, Object object) {
        mCode = code;
        mObject = object;
    }

    public int getCode() {
        return mCode;
    }

    public Object getObject() {
        return mObject;
    }
}
