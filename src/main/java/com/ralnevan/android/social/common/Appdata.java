/*
 * Reads, writes and deletes string entries of the current user's app data on the server. Each
 * public method starts from createParams, adds its keys or data, and hands them to send, which
 * wraps them under "params" and runs a RalnevanSocialRequest through the current activity's
 * VolleyManager. On success, getEntries turns the "data" object into a map, while updateEntries
 * and deleteEntries read the "keys" list with keysOf. Both error listeners of a request build an
 * Error with Error.createFromJson, so the caller gets the same onError either way.
 */
package com.ralnevan.android.social.common;

import com.ralnevan.android.Error;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.http.VolleyManager;
import com.ralnevan.android.social.utils.RalnevanSocialRequest;
import com.ralnevan.android.social.utils.SocialErrorListener;
import com.ralnevan.android.social.utils.SocialListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's own key/value data, kept on the server per user and app: "appdata.get",
 * "appdata.update" and "appdata.delete", all on the current user ("@me") and app ("@app"). Keys
 * and values are strings. Each method reports only through the given callback.
 */
public final class Appdata {
  public interface OnGetEntriesComplete {
    /**
     * Receives the entries stored under the keys asked for; a key without an entry is left out.
     */
    void onSuccess(HashMap<String, String> entries);

    void onError(Error error);
  }

  public interface OnUpdateEntriesComplete {
    /**
     * Receives the keys the server lists under "keys" in its result, in its order; the list is
     * empty when the result has none.
     */
    void onSuccess(ArrayList<String> updatedKeys);

    void onError(Error error);
  }

  public interface OnDeleteEntriesComplete {
    /**
     * Receives the keys whose entries were deleted; a key without an entry is left out.
     */
    void onSuccess(ArrayList<String> deletedKeys);

    void onError(Error error);
  }

  /**
   * The keys go out as a JSON array; if adding them fails, the stack trace is printed and the
   * request still goes out without "keys".
   */
  public static void getEntries(ArrayList<String> keys, final OnGetEntriesComplete onComplete) {
    JSONObject params = createParams();
    try {
      params.put("keys", new JSONArray(keys));
    } catch (JSONException e) {
      e.printStackTrace();
    }
    send("appdata.get", params, new SocialListener<JSONObject>() {
      @Override
      public void onGetResult(JSONObject result) {
        // Every member of the result's "data" object becomes an entry, read with optString; a
        // result without a "data" object gives an empty map, not an error.
        HashMap<String, String> entries = new HashMap<String, String>();
        JSONObject data = result.optJSONObject("data");
        if (data != null) {
          Iterator<String> ite = data.keys();
          while (ite.hasNext()) {
            String key = ite.next();
            entries.put(key, data.optString(key));
          }
        }
        onComplete.onSuccess(entries);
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
   * The map becomes the "data" object, with one member per entry; for example {"stage":"3"} is
   * sent as "data":{"stage":"3"}.
   */
  public static void updateEntries(HashMap<String, String> entries, final OnUpdateEntriesComplete onComplete) {
    JSONObject params = createParams();
    try {
      params.put("data", new JSONObject(entries));
    } catch (JSONException e) {
      e.printStackTrace();
    }
    send("appdata.update", params, new SocialListener<JSONObject>() {
      @Override
      public void onGetResult(JSONObject result) {
        onComplete.onSuccess(keysOf(result));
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

  public static void deleteEntries(ArrayList<String> keys, final OnDeleteEntriesComplete onComplete) {
    JSONObject params = createParams();
    try {
      params.put("keys", new JSONArray(keys));
    } catch (JSONException e) {
      e.printStackTrace();
    }
    send("appdata.delete", params, new SocialListener<JSONObject>() {
      @Override
      public void onGetResult(JSONObject result) {
        onComplete.onSuccess(keysOf(result));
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

  private static JSONObject createParams() {
    JSONObject params = new JSONObject();
    try {
      params.put("userId", "@me");
      params.put("appId", "@app");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return params;
  }

  /**
   * The "keys" list of a result, in the server's order.
   */
  private static ArrayList<String> keysOf(JSONObject result) {
    ArrayList<String> keys = new ArrayList<String>();
    JSONArray ja = result.optJSONArray("keys");
    // The null check in the loop condition makes a result without a "keys" array give an empty
    // list instead of failing.
    for (int i = 0; ja != null && i < ja.length(); i++) {
      keys.add(ja.optString(i));
    }
    return keys;
  }

  /**
   * Puts the params under "params" of the request body and queues the request; it returns at once,
   * and the outcome arrives later on the listeners.
   */
  private static void send(String method, JSONObject params, SocialListener<JSONObject> listener,
      SocialErrorListener errorListener) {
    JSONObject jo = new JSONObject();
    try {
      jo.put("params", params);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    RalnevanSocialRequest request = new RalnevanSocialRequest(method, jo, listener, errorListener);
    VolleyManager.getInstance(Ralnevan.getCurrentActivity()).onRunHttp(request);
  }
}
