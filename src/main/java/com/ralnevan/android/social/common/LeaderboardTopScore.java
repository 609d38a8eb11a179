package com.ralnevan.android.social.common;

import org.json.JSONObject;

/**
 * A user's score on a leaderboard as "leaderboardscore.*" returns it: the value, its display
 * text and its rank (1 is first). A getter gives null for a field the server left out.
 */
public final class LeaderboardTopScore {
  private final JSONObject json;

  private LeaderboardTopScore(JSONObject json) {
    this.json = json;
  }

  public static LeaderboardTopScore createFromJson(JSONObject json) {
    return new LeaderboardTopScore(json);
  }

  public String getDisplayValue() {
    return LeaderboardResponse.string(json, "displayValue");
  }

  public String getUserId() {
    return LeaderboardResponse.string(json, "userId");
  }

  public Integer getRank() {
    return LeaderboardResponse.has(json, "rank") ? Integer.valueOf(json.optInt("rank")) : null;
  }

  public Double getValue() {
    return LeaderboardResponse.has(json, "value") ? Double.valueOf(json.optDouble("value")) : null;
  }
}
