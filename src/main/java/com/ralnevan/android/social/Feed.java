package com.ralnevan.android.social;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An activity feed entry the game posts for the user: a title, its text, an image and the text of
 * the link back to the game.
 */
public final class Feed {
  private final String title;
  private final String content;
  private final String imageUrl;
  private final String linkText;

  public Feed(String title, String content, String imageUrl, String linkText) {
    this.title = title;
    this.content = content;
    this.imageUrl = imageUrl;
    this.linkText = linkText;
  }

  public String getTitle() {
    return title;
  }

  public String getContent() {
    return content;
  }

  public String getImageUrl() {
    return imageUrl;
  }

  public String getLinkText() {
    return linkText;
  }

  public JSONObject toJson() {
    JSONObject jo = new JSONObject();
    try {
      jo.put("title", title);
      jo.put("content", content);
      jo.put("imageUrl", imageUrl);
      jo.put("linkText", linkText);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return jo;
  }
}
