package com.ralnevan.android.social;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user found near the current user: who they are, where they last were and how far away that
 * is (in kilometres), as the "lbs.getNearby*" calls return them.
 */
public final class LBSUser {
  private String id;
  private String displayName;
  private String thumbnailUrl;
  private double latitude;
  private double longitude;
  private double distance;

  public static LBSUser createFromJson(JSONObject json) {
    LBSUser user = new LBSUser();
    user.id = json.optString("id");
    user.displayName = json.optString("displayName");
    user.thumbnailUrl = json.optString("thumbnailUrl");
    user.latitude = json.optDouble("latitude");
    user.longitude = json.optDouble("longitude");
    user.distance = json.optDouble("distance");
    return user;
  }

  /**
   * The user as the Unity bridge hands it on: the same keys as the server's.
   */
  public JSONObject toJsonForUnity() {
    JSONObject jo = new JSONObject();
    try {
      jo.put("id", id);
      jo.put("displayName", displayName);
      jo.put("thumbnailUrl", thumbnailUrl);
      jo.put("latitude", latitude);
      jo.put("longitude", longitude);
      jo.put("distance", distance);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return jo;
  }
}
