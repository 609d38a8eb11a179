/*
 * Reads the device location through Android's LocationManager and calls the server's lbs methods.
 * getLocation and updateLocation both go through requestFix, which picks a provider with
 * enabledProvider and answers from the last known fix or waits for a new one. Only getLocation
 * sends the user to the location setting screen when location is off. updateLocation and the two
 * nearby calls build their params and hand them to send, which wraps them as {"params": ...} and
 * queues a RalnevanSocialRequest. Server replies are turned into LBSUser lists, a two-string
 * location or an Error, and no state is kept between calls.
 */
package com.ralnevan.android.social.cn;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.ralnevan.android.Error;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.http.VolleyManager;
import com.ralnevan.android.social.LBSUser;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.social.utils.RalnevanSocialRequest;
import com.ralnevan.android.social.utils.SocialErrorListener;
import com.ralnevan.android.social.utils.SocialListener;
import com.ralnevan.android.unity3d.CNSetViewActivity;
import com.ralnevan.android.utils.MLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Location based service: the device's location (from the GPS or the network provider), the
 * user's location on the server ("lbs.updateLocation") and the users near it
 * ("lbs.getNearbyUsers", "lbs.getNearbyFriends": within a distance in kilometres, nearest first,
 * paged 1-based). Each method reports only through the given callback.
 */
public final class LBS {
    private static final String TAG = "LBS";

    public interface OnGetLocationComplete {
        void onSuccess(Location location);

        void onError(Error error);
    }

    public interface OnUpdateLocationComplete {
        void onError(Error error);

        /**
         * Receives the location the server keeps now: its latitude and its longitude.
         */
        void onSuccess(ArrayList<String> location);
    }

    public interface OnGetNearbyUsersComplete {
        void onSuccess(ArrayList<LBSUser> users, PagingResult pagingResult);

        void onError(Error error);
    }

    /**
     * The device's location. When location is off, the location setting screen
     * (CNSetViewActivity) asks the user to turn it on first, and the fix follows if they do.
     */
    public static void getLocation(OnGetLocationComplete onComplete) {
        Activity activity = Ralnevan.getCurrentActivity();
        // When location is off, the setting screen takes over and this method returns at once;
        // CNSetViewActivity receives the callback, so the result comes from there.
        if (!isLocationEnabled(activity)) {
            CNSetViewActivity.open(activity, onComplete);
            return;
        }
        // requestFix checks the providers again, so if location is switched off in between, the
        // caller gets the "Location is off." error.
        requestFix(activity, onComplete);
    }

    public static boolean isLocationEnabled(Context context) {
        return enabledProvider(context) != null;
    }

    /**
     * Sends the device's location to the server, which keeps it as the user's location.
     */
    public static void updateLocation(final OnUpdateLocationComplete onComplete) {
        // requestFix is called directly rather than getLocation, so with location off this reports
        // "Location is off." through onError instead of opening the setting screen.
        requestFix(Ralnevan.getCurrentActivity(), new OnGetLocationComplete() {
            public void onSuccess(Location location) {
                JSONObject params = new JSONObject();
                try {
                    params.put("latitude", location.getLatitude());
                    params.put("longitude", location.getLongitude());
                } catch (JSONException e) {
                    MLog.e(TAG, e.toString());
                }
                send("lbs.updateLocation", params, new SocialListener<JSONObject>() {
                    @Override
                    public void onGetResult(JSONObject result) {
                        // The list holds latitude then longitude as strings, read from the
                        // server's reply rather than from the fix that was sent: {"latitude":
                        // 35.5, "longitude": 139.5} gives ["35.5", "139.5"], and a missing key
                        // gives an empty string.
                        ArrayList<String> kept = new ArrayList<String>();
                        kept.add(result.optString("latitude"));
                        kept.add(result.optString("longitude"));
                        onComplete.onSuccess(kept);
                    }

                    // Both error paths build an Error from the error response, so the caller gets
                    // one onError whichever path fires.
                    @Override
                    public void onGetError(JSONObject errorResponse) {
                        onComplete.onError(Error.createFromJson(errorResponse));
                    }
                }, new SocialErrorListener() {
                    @Override
                    public void onGetError(JSONObject errorResponse) {
                        onComplete.onError(Error.createFromJson(errorResponse));
                    }
                });
            }

            public void onError(Error error) {
                // A failed fix is passed on as it is, and nothing is sent to the server.
                onComplete.onError(error);
            }
        });
    }

    public static void getNearbyUsers(double distance, PagingOption option, OnGetNearbyUsersComplete onComplete) {
        getNearby("lbs.getNearbyUsers", distance, option, onComplete);
    }

    public static void getNearbyFriends(double distance, PagingOption option, OnGetNearbyUsersComplete onComplete) {
        getNearby("lbs.getNearbyFriends", distance, option, onComplete);
    }

    /**
     * The users within the distance (kilometres) of the user's location on the server.
     */
    private static void getNearby(String method, double distance, PagingOption option,
            final OnGetNearbyUsersComplete onComplete) {
        // A null option means the defaults, giving params {"distance": d, "startIndex": 1,
        // "count": 10}.
        PagingOption paging = option == null ? new PagingOption() : option;
        JSONObject params = new JSONObject();
        try {
            params.put("distance", distance);
            params.put("startIndex", paging.start);
            params.put("count", paging.count);
        } catch (JSONException e) {
            MLog.e(TAG, e.toString());
        }
        send(method, params, new SocialListener<JSONObject>() {
            @Override
            public void onGetResult(JSONObject result) {
                ArrayList<LBSUser> users = new ArrayList<LBSUser>();
                JSONArray entry = result.optJSONArray("entry");
                // A reply without an "entry" array gives an empty list, which is still reported as
                // success, with the paging read from the same reply.
                for (int i = 0; entry != null && i < entry.length(); i++) {
                    users.add(LBSUser.createFromJson(entry.optJSONObject(i)));
                }
                onComplete.onSuccess(users, PagingResult.createFromJson(result));
            }

            @Override
            public void onGetError(JSONObject errorResponse) {
                onComplete.onError(Error.createFromJson(errorResponse));
            }
        }, new SocialErrorListener() {
            @Override
            public void onGetError(JSONObject errorResponse) {
                onComplete.onError(Error.createFromJson(errorResponse));
            }
        });
    }

    /**
     * The first enabled provider of GPS and network, or null when location is off.
     */
    private static String enabledProvider(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // GPS is tried first, so it wins whenever it is on; the network provider is used only when
        // GPS is off.
        for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
            if (manager.isProviderEnabled(provider)) {
                return provider;
            }
        }
        return null;
    }

    /**
     * The provider's last fix if it has one, else its next fix. Location off, or no permission
     * for it, is an error.
     */
    private static void requestFix(Context context, final OnGetLocationComplete onComplete) {
        String provider = enabledProvider(context);
        if (provider == null) {
            onComplete.onError(new Error(Error.UNKNOWN_ERROR, "Location is off."));
            return;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            // A last known fix is returned whatever its age; only when the provider has none does
            // this wait for a new one.
            Location last = manager.getLastKnownLocation(provider);
            if (last != null) {
                onComplete.onSuccess(last);
                return;
            }
            // The single update is delivered on the main looper, so the listener runs on the main
            // thread and fires once; onComplete is called only when that fix arrives.
            manager.requestSingleUpdate(provider, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    onComplete.onSuccess(location);
                }
            }, Looper.getMainLooper());
        } catch (SecurityException e) {
            // Both location calls throw SecurityException when the app lacks location permission,
            // and this is turned into an error for the callback.
            MLog.e(TAG, e.toString());
            onComplete.onError(new Error(Error.UNKNOWN_ERROR, "No permission for the location."));
        }
    }

    private static void send(String method, JSONObject params, SocialListener<JSONObject> listener,
            SocialErrorListener errorListener) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("params", params);
        } catch (JSONException e) {
            MLog.e(TAG, e.toString());
        }
        RalnevanSocialRequest request = new RalnevanSocialRequest(method, jo, listener, errorListener);
        // The request is queued on the VolleyManager of the current activity, and replies reach
        // the listeners the caller gave.
        VolleyManager.getInstance(Ralnevan.getCurrentActivity()).onRunHttp(request);
    }
}
