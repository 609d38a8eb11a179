package com.ralnevan.android.social.common;

import org.json.JSONObject;

/**
 * A leaderboard as "leaderboard.get" returns it. Only the fields asked for are sent, so a getter
 * gives null for a field the server left out.
 */
public final class LeaderboardResponse {
  private final JSONObject json;

  private LeaderboardResponse(JSONObject json) {
    this.json = json;
  }

  public static LeaderboardResponse createFromJson(JSONObject json) {
    return new LeaderboardResponse(json);
  }

  public String getId() {
    return string(json, "id");
  }

  public String getAppId() {
    return string(json, "appId");
  }

  public String getTitle() {
    return string(json, "title");
  }

  /**
   * The pattern that turns a score's value into its display value, for example "%s分".
   */
  public String getScoreFormat() {
    return string(json, "scoreFormat");
  }

  /**
   * The number of decimals of the display value.
   */
  public Integer getScorePrecision() {
    return has(json, "scorePrecision") ? Integer.valueOf(json.optInt("scorePrecision")) : null;
  }

  public String getIconUrl() {
    return string(json, "iconUrl");
  }

  /**
   * Whether a worse score replaces the user's better one.
   */
  public Boolean getAllowLowerScore() {
    return bool(json, "allowLowerScore");
  }

  /**
   * Whether lower values rank first.
   */
  public Boolean getReverse() {
    return bool(json, "reverse");
  }

  public Boolean getArchived() {
    return bool(json, "archived");
  }

  public Double getDefaultScore() {
    return has(json, "defaultScore") ? Double.valueOf(json.optDouble("defaultScore")) : null;
  }

  public String getPublished() {
    return string(json, "published");
  }

  public String getUpdated() {
    return string(json, "updated");
  }

  static boolean has(JSONObject json, String key) {
    return json.has(key) && !json.isNull(key);
  }

  static String string(JSONObject json, String key) {
    return has(json, key) ? json.optString(key) : null;
  }

  private static Boolean bool(JSONObject json, String key) {
    return has(json, key) ? Boolean.valueOf(json.optBoolean(key)) : null;
  }
}
