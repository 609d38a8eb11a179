package com.ralnevan.android.social;

import com.ralnevan.android.utils.MLog;

import java.util.EnumMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A person as people.get returns it. Only the fields named in User.Field are kept, under their
 * wire names, with the values the server sent.
 */
public final class User {
  private static final String TAG = "User";

  public enum Field {
    ID("id"),
    DISPLAY_NAME("displayName"),
    NICKNAME("nickname"),
    ABOUT_ME("aboutMe"),
    AGE("age"),
    BIRTHDAY("birthday"),
    GENDER("gender"),
    HAS_APP("hasApp"),
    THUMBNAIL_URL("thumbnailUrl"),
    JOB_TYPE("jobType"),
    BLOOD_TYPE("bloodType"),
    AGE_RESTRICTED("ageRestricted");

    private final String wireName;

    Field(String wireName) {
      this.wireName = wireName;
    }
  }

  private final Map<Field, Object> values = new EnumMap<Field, Object>(Field.class);

  /**
   * The wire names of the fields, for the "fields" parameter. Null (no fields asked for) gives
   * null, so the parameter is left out and the server picks the fields; null slots are skipped.
   */
  public static JSONArray fieldsToJsonArray(Field[] fields) {
    if (fields == null) {
      return null;
    }
    JSONArray ja = new JSONArray();
    for (Field field : fields) {
      if (field != null) {
        ja.put(field.wireName);
      }
    }
    return ja;
  }

  public static User createFromJson(JSONObject json) {
    User user = new User();
    for (Field field : Field.values()) {
      if (json.has(field.wireName) && !json.isNull(field.wireName)) {
        user.values.put(field, json.opt(field.wireName));
      }
    }
    return user;
  }

  public JSONObject toJson() {
    JSONObject jo = new JSONObject();
    try {
      for (Map.Entry<Field, Object> entry : values.entrySet()) {
        jo.put(entry.getKey().wireName, entry.getValue());
      }
    } catch (JSONException e) {
      MLog.e(TAG, e.toString());
    }
    return jo;
  }
}
