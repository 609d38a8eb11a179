/*
 * Wraps the people.get call for four lookups: the current user, one user, several users, and
 * friends, optionally limited to those who have the app. Each public method first checks its id
 * argument, then turns the requested User fields into a JSON array. It builds the params body
 * through createPostBody and sends a RalnevanSocialRequest through the Volley manager bound to the
 * current activity. Results come back through OnGetUserComplete or OnGetUsersComplete, and the
 * list callback also gets a PagingResult read from the same response. When the id check fails,
 * onError is called directly with a local code-400 Error and no request is sent.
 */
package com.ralnevan.android.social.common;

import com.ralnevan.android.Error;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.http.VolleyManager;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.social.User;
import com.ralnevan.android.social.User.Field;
import com.ralnevan.android.social.utils.RalnevanSocialRequest;
import com.ralnevan.android.social.utils.SocialErrorListener;
import com.ralnevan.android.social.utils.SocialListener;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class People {
  /**
   * Callback for single-user lookups. The User it receives is parsed from the whole result object.
   */
  public interface OnGetUserComplete {
    void onSuccess(User user);

    void onError(Error error);
  }

  /**
   * Callback for list lookups. The users and the PagingResult both come from one response.
   */
  public interface OnGetUsersComplete {
    void onSuccess(ArrayList<User> users, PagingResult pr);

    void onError(Error error);
  }

  /**
   * Every lookup uses this single RPC method and differs only in the params that createPostBody
   * builds.
   */
  private static final String METHOD = "people.get";

  public static void getCurrentUser(final Field[] fields, final OnGetUserComplete onComplete) {
    JSONArray fieldsParams = User.fieldsToJsonArray(fields);

    JSONObject jo = createPostBody("@me", fieldsParams, null, null, null, null, null);

    // Build the request
    RalnevanSocialRequest request =
        new RalnevanSocialRequest(METHOD, jo, new SocialListener<JSONObject>() {

          @Override
          public void onGetResult(JSONObject result) {
            User user = User.createFromJson(result);
            onComplete.onSuccess(user);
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

    // Start the request
    VolleyManager.getInstance(Ralnevan.getCurrentActivity()).onRunHttp(request);
  }

  public static void getUser(String userId, final Field[] fields, final OnGetUserComplete onComplete) {
    // Only null is rejected. An empty string passes this check and is sent as is.
    if (userId == null) {
      Error error = new Error();
      // The code 400 and the message are set locally, and onError runs before any request is
      // built.
      error.setCode(400);
      error.setDescription("UserID are empty");

      onComplete.onError(error);
    } else {
      JSONArray fieldsParams = User.fieldsToJsonArray(fields);

      JSONObject jo = createPostBody(userId, fieldsParams, null, null, null, null, null);

      // Build the request
      RalnevanSocialRequest request =
          new RalnevanSocialRequest(METHOD, jo, new SocialListener<JSONObject>() {

            @Override
            public void onGetResult(JSONObject result) {
              User user = User.createFromJson(result);
              onComplete.onSuccess(user);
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

      // Start the request
      VolleyManager.getInstance(Ralnevan.getCurrentActivity()).onRunHttp(request);
    }
  }

  public static void getUsers(ArrayList<String> userIds, final Field[] fields,
      final OnGetUsersComplete onComplete) {
    // Both null and an empty list are rejected, unlike the single-id methods, which reject only
    // null.
    if (userIds == null || userIds.isEmpty()) {
      Error error = new Error();
      error.setCode(400);
      error.setDescription("UserIDs are empty");

      onComplete.onError(error);
    } else {
      JSONArray fieldsParams = User.fieldsToJsonArray(fields);

      // The ids are copied into a JSONArray in list order, so userId in the params is an array
      // rather than a string. createPostBody's Object parameter accepts both forms.
      JSONArray userIdsArray = new JSONArray();
      Iterator<String> ite = userIds.iterator();
      while (ite.hasNext()) {
        userIdsArray.put(ite.next());
      }
      JSONObject jo = createPostBody(userIdsArray, fieldsParams, null, null, null, null, null);

      // Build the request
      RalnevanSocialRequest request =
          new RalnevanSocialRequest(METHOD, jo, new SocialListener<JSONObject>() {

            @Override
            public void onGetResult(JSONObject result) {
              ArrayList<User> users = new ArrayList<User>();
              // The response is either a list holding an entry array or one bare user object. A
              // bare object becomes a one-element list.
              if (result.has("entry")) {
                JSONArray entry = result.optJSONArray("entry");
                for (int index = 0; index < entry.length(); ++index) {
                  JSONObject o = entry.optJSONObject(index);
                  users.add(User.createFromJson(o));
                }
              } else {
                users.add(User.createFromJson(result));
              }

              // PagingResult reads start, count and total or their fallback names. A bare user
              // object without these keys gives zeros.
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

      // Start the request
      VolleyManager.getInstance(Ralnevan.getCurrentActivity()).onRunHttp(request);
    }
  }

  public static void getFriends(String userId, final Field[] fields, final PagingOption option,
      final OnGetUsersComplete onComplete) {
    if (userId == null) {
      Error error = new Error();
      error.setCode(400);
      error.setDescription("UserID are empty");

      onComplete.onError(error);
    } else {
      // option_ points to the caller's PagingOption, so changing start below also changes the
      // caller's object.
      PagingOption option_ = option;
      if (option == null) {
        option_ = new PagingOption();
      }
      // A start of 0 is sent as 1. For example, start 0 with count 20 goes out as startIndex 1,
      // count 20, while a nonzero start is sent unchanged.
      if (option_.start == 0) {
        option_.start = 1;
      }

      JSONArray fieldsParams = User.fieldsToJsonArray(fields);
      // Sends the @friends group id with paging and no filter.
      JSONObject jo =
          createPostBody(userId, fieldsParams, option_, "@friends", null, null, null);

      // Build the request
      RalnevanSocialRequest request =
          new RalnevanSocialRequest(METHOD, jo, new SocialListener<JSONObject>() {

            @Override
            public void onGetResult(JSONObject result) {
              ArrayList<User> users = new ArrayList<User>();
              if (result.has("entry")) {
                JSONArray entry = result.optJSONArray("entry");
                for (int index = 0; index < entry.length(); ++index) {
                  JSONObject o = entry.optJSONObject(index);
                  users.add(User.createFromJson(o));
                }
              } else {
                users.add(User.createFromJson(result));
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

      // Start the request
      VolleyManager.getInstance(Ralnevan.getCurrentActivity()).onRunHttp(request);
    }
  }

  public static void getFriendsWithGame(String userId, final Field[] fields, final PagingOption option,
      final OnGetUsersComplete onComplete) {
    if (userId == null) {
      Error error = new Error();
      error.setCode(400);
      error.setDescription("UserID are empty");

      onComplete.onError(error);
    } else {
      PagingOption option_ = option;
      if (option == null) {
        option_ = new PagingOption();
      }
      if (option_.start == 0) {
        option_.start = 1;
      }

      JSONArray fieldsParams = User.fieldsToJsonArray(fields);
      // Same as getFriends, plus a filter sent as filterBy hasApp, filterOp equals and filterValue
      // 1.
      JSONObject jo =
          createPostBody(userId, fieldsParams, option_, "@friends", "hasApp", "equals", 1);

      // Build the request
      RalnevanSocialRequest request =
          new RalnevanSocialRequest(METHOD, jo, new SocialListener<JSONObject>() {

            @Override
            public void onGetResult(JSONObject result) {
              ArrayList<User> users = new ArrayList<User>();
              if (result.has("entry")) {
                JSONArray entry = result.optJSONArray("entry");
                for (int index = 0; index < entry.length(); ++index) {
                  JSONObject o = entry.optJSONObject(index);
                  users.add(User.createFromJson(o));
                }
              } else {
                users.add(User.createFromJson(result));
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

      // Start the request
      VolleyManager.getInstance(Ralnevan.getCurrentActivity()).onRunHttp(request);
    }
  }

  /**
   * Returns {"params": {...}}. userId and fields are always put. startIndex and count are added
   * only when an option is given. groupId, filterBy and filterOp are added only when non-empty,
   * and filterValue only when non-null.
   */
  private static JSONObject createPostBody(Object userId, JSONArray fieldsParams,
      PagingOption option, String groupId, String filterBy, String filterOp,
      Integer filterValue) {
    JSONObject jo = new JSONObject();
    JSONObject paramsJo = new JSONObject();
    try {
      // userId is either a String, including the @me selector, or a JSONArray of ids from
      // getUsers.
      paramsJo.put("userId", userId);
      // With org.json, putting a null value removes the key, so a null fieldsParams leaves fields
      // out of the body.
      paramsJo.put("fields", fieldsParams);
      if (option != null) {
        paramsJo.put("startIndex", option.start);
        paramsJo.put("count", option.count);
      }
      if (groupId != null && groupId.length() > 0) {
        paramsJo.put("groupId", groupId);
      }
      if (filterBy != null && filterBy.length() > 0) {
        paramsJo.put("filterBy", filterBy);
      }
      if (filterOp != null && filterOp.length() > 0) {
        paramsJo.put("filterOp", filterOp);
      }
      if (filterValue != null) {
        paramsJo.put("filterValue", filterValue);
      }

      jo.put("params", paramsJo);
    } catch (JSONException e) {
      // A JSONException is only printed, so the body returned can lack some params or the params
      // object itself.
      e.printStackTrace();
    }
    return jo;
  }
}
