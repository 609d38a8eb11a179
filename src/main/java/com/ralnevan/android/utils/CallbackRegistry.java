package com.ralnevan.android.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps callbacks under a request id while a request is on its way, so the reply, which only
 * carries the id, can find its callback again.
 */
public class CallbackRegistry {
    private static CallbackRegistry sInstance = null;

    private final Map<Integer, Object> mCallbacks = new HashMap<Integer, Object>();
    private int mNextId = 1;

    private CallbackRegistry() {
    }

    public static synchronized CallbackRegistry getInstance() {
        if (sInstance == null) {
            sInstance = new CallbackRegistry();
        }
        return sInstance;
    }

    /**
     * @return the request id under which the callback is kept
     */
    public synchronized int push(Object callback) {
        int id = mNextId++;
        mCallbacks.put(id, callback);
        return id;
    }

    /**
     * Removes and returns the callback kept under the id, or null if there is none.
     */
    public synchronized Object pop(int id) {
        return mCallbacks.remove(id);
    }
}
