/*
 * Holds the paging triple of a list response (start, count, total). setFromJson reads each value
 * under its short key name or a fallback name, and toJsonObject writes it back under the short
 * names only. createFromJson combines construction and parsing.
 */
package com.ralnevan.android.social;

import org.json.JSONException;
import org.json.JSONObject;

public final class PagingResult {
  public int start = 0;
  public int count = 0;
  public int total = 0;

  public static PagingResult createFromJson(JSONObject json) {
    PagingResult pr = new PagingResult();
    pr.setFromJson(json);

    return pr;
  }

  public void setFromJson(JSONObject json) {
    // Fall back to startIndex, itemsPerPage and totalResults
    // when start, count and total are absent
    if (json.has("start")) {
      // optInt gives 0 when the value cannot be read as a number. A value missing under both names
      // also ends up as 0.
      start = json.optInt("start");
    } else {
      start = json.optInt("startIndex");
    }

    if (json.has("count")) {
      count = json.optInt("count");
    } else {
      count = json.optInt("itemsPerPage");
    }

    if (json.has("total")) {
      total = json.optInt("total");
    } else {
      total = json.optInt("totalResults");
    }
  }

  /**
   * Only the short key names are written, so parsing this output with setFromJson always takes the
   * first branch of each check.
   */
  public JSONObject toJsonObject() {
    JSONObject json = new JSONObject();
    try {
      json.put("start", start);
      json.put("count", count);
      json.put("total", total);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return json;
  }
}
