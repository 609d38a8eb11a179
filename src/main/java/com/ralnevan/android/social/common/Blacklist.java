/*
 * Calls blacklist.get to fetch a user's blacklist, optionally narrowed to one target user, and
 * returns the listed ids with paging data. checkBlacklist replaces null arguments, builds the
 * params object and sends it through the shared Volley manager. The success listener handles two
 * response shapes: a list holding an entry array, or a single object. In both cases each targetId
 * is cut down to the part after its first colon.
 */
package com.ralnevan.android.social.common;

import com.ralnevan.android.Error;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.http.VolleyManager;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.social.utils.RalnevanSocialRequest;
import com.ralnevan.android.social.utils.SocialErrorListener;
import com.ralnevan.android.social.utils.SocialListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Blacklist {
  public interface OnCheckBlacklistComplete {
    void onSuccess(ArrayList<String> userIds, PagingResult pr);

    void onError(Error error);
  }

  public static void checkBlacklist(String currentUserId, String targetUserId,
      PagingOption requestOptionParam, final OnCheckBlacklistComplete onComplete) {
    // Null ids become empty strings. An empty target means personId is left out of the params, so
    // the whole list is requested.
    if (currentUserId == null) {
      currentUserId = "";
    }
    if (targetUserId == null) {
      targetUserId = "";
    }
    // requestOption is final so the listener can read it when the response is a single object.
    // When the caller passes null, a new PagingOption is used.
    final PagingOption requestOption = (requestOptionParam == null) ? new PagingOption() : requestOptionParam;
    // Method
    String method = "blacklist.get";

    // POST BODY
    JSONObject jo = new JSONObject();
    JSONObject paramsJo = new JSONObject();
    try {
      paramsJo.put("userId", currentUserId);
      if (requestOption != null) {
        paramsJo.put("startIndex", requestOption.start);
        paramsJo.put("count", requestOption.count);
      }
      // The group is always @all. Only userId, paging and the optional personId depend on the
      // arguments.
      paramsJo.put("groupId", "@all");
      if (targetUserId != null && targetUserId.length() > 0) {
        paramsJo.put("personId", targetUserId);
      }
      jo.put("params", paramsJo);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    // Build the request
    RalnevanSocialRequest request =
        new RalnevanSocialRequest(method, jo, new SocialListener<JSONObject>() {

          @Override
          public void onGetResult(JSONObject result) {
            ArrayList<String> list = new ArrayList<String>();
            PagingResult pr = new PagingResult();

            if (result.has("entry")) {
              JSONArray entry = result.optJSONArray("entry");
              for (int index = 0; index < entry.length(); ++index) {
                JSONObject o = entry.optJSONObject(index);

                String userId = o.optString("targetId");
                // Example: "x:42" splits into ["x", "42"] and gives "42". An id without a colon is
                // kept whole. With more than one colon only the second piece is kept, so "a:b:c"
                // gives "b".
                String split[] = userId.split(":");
                if (split.length >= 2) {
                  userId = split[1];
                }
                list.add(userId);
              }

              // Paging is read from the response itself, under either set of names that
              // PagingResult accepts.
              pr = PagingResult.createFromJson(result);
            } else {
              String userId = result.optString("targetId");
              String split[] = userId.split(":");
              if (split.length >= 2) {
                userId = split[1];
              }
              list.add(userId);

              // A single-object response has no paging fields. The request's own start and count
              // are echoed back, and total is fixed at 1 for the one id.
              pr.start = requestOption.start;
              pr.count = requestOption.count;
              pr.total = 1;
            }

            onComplete.onSuccess(list, pr);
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
