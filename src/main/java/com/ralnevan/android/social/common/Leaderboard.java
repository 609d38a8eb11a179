/*
 * Reads leaderboards and reads or changes scores, one request per call. Each public method builds
 * its params with createParams (app, leaderboard id, field names) or createScoreParams (which adds
 * user, group and paging), then passes the method name and an OnResult to send. send wraps the
 * params under "params" and issues a RalnevanSocialRequest through the current activity's
 * VolleyManager. It routes the result, or either kind of error turned into an Error, into that
 * OnResult. Each public method's OnResult only converts the result to its callback's type, with
 * LeaderboardResponse, LeaderboardTopScore, leaderboardsOf or scoresOf.
 */
package com.ralnevan.android.social.common;

import com.ralnevan.android.Error;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.http.VolleyManager;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.utils.RalnevanSocialRequest;
import com.ralnevan.android.social.utils.SocialErrorListener;
import com.ralnevan.android.social.utils.SocialListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's leaderboards and their scores. "leaderboard.get" reads one leaderboard (a
 * leaderboardId), several (a list of ids, answered under "entry") or all of the app's (no id).
 * "leaderboardscore.get" reads one user's score (groupId "@self") or a ranked, paged list of the
 * scores of everyone ("@all") or of the user and their friends ("@friends");
 * "leaderboardscore.update" and "leaderboardscore.delete" change the current user's score. The
 * fields asked for are sent as "fields" (all when null). Each method reports only through the
 * given callback.
 */
public final class Leaderboard {

  public enum Field {
    ID("id"),
    APP_ID("appId"),
    TITLE("title"),
    FORMAT("scoreFormat"),
    PRECISION("scorePrecision"),
    ICON_URL("iconUrl"),
    ALLOW_LOWER_SCORE("allowLowerScore"),
    REVERSE("reverse"),
    DEFAULT_SCORE("defaultScore"),
    ARCHIVED("archived"),
    PUBLISHED("published"),
    UPDATED("updated"),
    USER_ID("userId"),
    VALUE("value"),
    DISPLAY_VALUE("displayValue"),
    RANK("rank");

    /**
     * The key the server uses for this field; createParams sends it in the "fields" array.
     */
    private final String wireName;

    Field(String wireName) {
      this.wireName = wireName;
    }
  }

  public interface OnGetLeaderboardComplete {
    void onSuccess(LeaderboardResponse leaderboard);

    void onError(Error error);
  }

  public interface OnGetLeaderboardsComplete {
    void onSuccess(ArrayList<LeaderboardResponse> leaderboards);

    void onError(Error error);
  }

  public interface OnGetAllLeaderboardsComplete {
    void onSuccess(ArrayList<LeaderboardResponse> leaderboards);

    void onError(Error error);
  }

  public interface OnGetTopScoresListComplete {
    void onSuccess(ArrayList<LeaderboardTopScore> scores);

    void onError(Error error);
  }

  public interface OnGetFriendsScoresListComplete {
    void onSuccess(ArrayList<LeaderboardTopScore> scores);

    void onError(Error error);
  }

  public interface OnGetScoreComplete {
    void onSuccess(LeaderboardTopScore score);

    void onError(Error error);
  }

  public interface OnUpdateCurrentUserScoreComplete {
    void onSuccess(LeaderboardTopScore score);

    void onError(Error error);
  }

  public interface OnDeleteCurrentUserScoreComplete {
    void onSuccess();

    void onError(Error error);
  }

  /**
   * The callback of one request: the result object, or the error.
   */
  private interface OnResult {
    void onResult(JSONObject result);

    void onError(Error error);
  }

  /**
   * The result object itself is the leaderboard, unlike the list methods, which read an "entry"
   * array.
   */
  public static void getLeaderboard(String leaderboardId, Field[] fields,
      final OnGetLeaderboardComplete onComplete) {
    send("leaderboard.get", createParams(leaderboardId, fields), new OnResult() {
      public void onResult(JSONObject result) {
        onComplete.onSuccess(LeaderboardResponse.createFromJson(result));
      }

      public void onError(Error error) {
        onComplete.onError(error);
      }
    });
  }

  public static void getLeaderboards(ArrayList<String> leaderboardIds, Field[] fields,
      final OnGetLeaderboardsComplete onComplete) {
    // The ids go as a JSONArray in "leaderboardId", so the same server method answers with a list;
    // for ids a and b the params hold "leaderboardId":["a","b"].
    send("leaderboard.get", createParams(new JSONArray(leaderboardIds), fields), new OnResult() {
      public void onResult(JSONObject result) {
        onComplete.onSuccess(leaderboardsOf(result));
      }

      public void onError(Error error) {
        onComplete.onError(error);
      }
    });
  }

  public static void getAllLeaderboards(Field[] fields, final OnGetAllLeaderboardsComplete onComplete) {
    // A null id is left out of the params, because org.json's put removes the key for a null
    // value; leaving it out asks for every leaderboard of the app.
    send("leaderboard.get", createParams(null, fields), new OnResult() {
      public void onResult(JSONObject result) {
        onComplete.onSuccess(leaderboardsOf(result));
      }

      public void onError(Error error) {
        onComplete.onError(error);
      }
    });
  }

  public static void getTopScoresList(String leaderboardId, Field[] fields, PagingOption option,
      final OnGetTopScoresListComplete onComplete) {
    // Group "@all" with user "@me" ranks everyone's scores; the option pages the list, and a null
    // option sends no paging.
    send("leaderboardscore.get", createScoreParams(leaderboardId, "@me", "@all", fields, option), new OnResult() {
      public void onResult(JSONObject result) {
        onComplete.onSuccess(scoresOf(result));
      }

      public void onError(Error error) {
        onComplete.onError(error);
      }
    });
  }

  public static void getFriendsScoresList(String leaderboardId, Field[] fields, PagingOption option,
      final OnGetFriendsScoresListComplete onComplete) {
    // The same request as getTopScoresList, but with group "@friends", so only the user and their
    // friends are ranked.
    send("leaderboardscore.get", createScoreParams(leaderboardId, "@me", "@friends", fields, option), new OnResult() {
      public void onResult(JSONObject result) {
        onComplete.onSuccess(scoresOf(result));
      }

      public void onError(Error error) {
        onComplete.onError(error);
      }
    });
  }

  public static void getScore(String leaderboardId, String userId, Field[] fields,
      final OnGetScoreComplete onComplete) {
    // Group "@self" asks for the given user's single score, which is read from the result object
    // itself; no paging is sent.
    send("leaderboardscore.get", createScoreParams(leaderboardId, userId, "@self", fields, null), new OnResult() {
      public void onResult(JSONObject result) {
        onComplete.onSuccess(LeaderboardTopScore.createFromJson(result));
      }

      public void onError(Error error) {
        onComplete.onError(error);
      }
    });
  }

  public static void updateCurrentUserScore(String leaderboardId, double value,
      final OnUpdateCurrentUserScoreComplete onComplete) {
    // No fields and no paging: before the value is added, the params hold only the app, the
    // leaderboard, "@me" and "@self".
    JSONObject params = createScoreParams(leaderboardId, "@me", "@self", null, null);
    try {
      // org.json rejects NaN and infinite doubles with a JSONException; it is caught here, and the
      // request then goes out without "value".
      params.put("value", value);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    send("leaderboardscore.update", params, new OnResult() {
      public void onResult(JSONObject result) {
        onComplete.onSuccess(LeaderboardTopScore.createFromJson(result));
      }

      public void onError(Error error) {
        onComplete.onError(error);
      }
    });
  }

  public static void deleteCurrentUserScore(String leaderboardId,
      final OnDeleteCurrentUserScoreComplete onComplete) {
    send("leaderboardscore.delete", createScoreParams(leaderboardId, "@me", "@self", null, null), new OnResult() {
      public void onResult(JSONObject result) {
        // The result body is not read; reaching here only means the server answered without an
        // error.
        onComplete.onSuccess();
      }

      public void onError(Error error) {
        onComplete.onError(error);
      }
    });
  }

  /**
   * The app and the leaderboard id (a String, a JSONArray of ids, or null for all), with the
   * fields' wire names when fields are given.
   */
  private static JSONObject createParams(Object leaderboardId, Field[] fields) {
    JSONObject params = new JSONObject();
    try {
      params.put("appId", "@app");
      params.put("leaderboardId", leaderboardId);
      // A null fields array sends no "fields" key, which asks for every field; null members are
      // skipped, so {ID, null, TITLE} is sent as ["id","title"], and an empty array sends
      // "fields":[].
      if (fields != null) {
        JSONArray ja = new JSONArray();
        for (Field field : fields) {
          if (field != null) {
            ja.put(field.wireName);
          }
        }
        params.put("fields", ja);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return params;
  }

  private static JSONObject createScoreParams(String leaderboardId, String userId, String groupId,
      Field[] fields, PagingOption option) {
    JSONObject params = createParams(leaderboardId, fields);
    try {
      params.put("userId", userId);
      params.put("groupId", groupId);
      // Paging is sent only with an option, as given: start 10 and count 5 send "startIndex":10
      // and "count":5.
      if (option != null) {
        params.put("startIndex", option.start);
        params.put("count", option.count);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return params;
  }

  private static ArrayList<LeaderboardResponse> leaderboardsOf(JSONObject result) {
    ArrayList<LeaderboardResponse> leaderboards = new ArrayList<LeaderboardResponse>();
    JSONArray entry = result.optJSONArray("entry");
    // Both list readers walk the "entry" array; a result without one gives an empty list rather
    // than an error.
    for (int i = 0; entry != null && i < entry.length(); i++) {
      leaderboards.add(LeaderboardResponse.createFromJson(entry.optJSONObject(i)));
    }
    return leaderboards;
  }

  private static ArrayList<LeaderboardTopScore> scoresOf(JSONObject result) {
    ArrayList<LeaderboardTopScore> scores = new ArrayList<LeaderboardTopScore>();
    JSONArray entry = result.optJSONArray("entry");
    for (int i = 0; entry != null && i < entry.length(); i++) {
      scores.add(LeaderboardTopScore.createFromJson(entry.optJSONObject(i)));
    }
    return scores;
  }

  private static void send(String method, JSONObject params, final OnResult onResult) {
    JSONObject jo = new JSONObject();
    try {
      jo.put("params", params);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    // These adapters let every public method pass one OnResult: a result goes to onResult, and an
    // error from either listener becomes an Error through Error.createFromJson.
    RalnevanSocialRequest request =
        new RalnevanSocialRequest(method, jo, new SocialListener<JSONObject>() {

          @Override
          public void onGetResult(JSONObject result) {
            onResult.onResult(result);
          }

          @Override
          public void onGetError(JSONObject errorResponse) {
            onResult.onError(Error.createFromJson(errorResponse));
          }
        }, new SocialErrorListener() {
          @Override
          public void onGetError(JSONObject errorResponse) {
            onResult.onError(Error.createFromJson(errorResponse));
          }
        });
    // The request runs asynchronously, so send returns before any callback.
    VolleyManager.getInstance(Ralnevan.getCurrentActivity()).onRunHttp(request);
  }
}
