/*
 * Posts a feed entry through a "feeds.create" social request. openActivityFeeds builds an edit
 * dialog on the UI thread. When the user confirms, it copies the feed with the edited text and
 * passes it to openActivityFeedsWithoutUi, which wraps it in the request parameters and queues the
 * request on VolleyManager. Both kinds of server error reach the caller as a single onError.
 */
package com.ralnevan.android.social.cn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.ralnevan.android.Error;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.http.VolleyManager;
import com.ralnevan.android.social.Feed;
import com.ralnevan.android.social.utils.RalnevanSocialRequest;
import com.ralnevan.android.social.utils.SocialErrorListener;
import com.ralnevan.android.social.utils.SocialListener;
import com.ralnevan.android.utils.MLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts an activity feed entry for the current user in the app ("feeds.create"), either at once
 * or from the feed screen, where the user reads and edits the text before posting it.
 */
public final class Feeds {
    private static final String TAG = "Feeds";

    public interface OnActivityFeedsComplete {
        void onSuccess();

        void onError(Error error);
    }

    /**
     * Shows the feed screen on the current activity: the feed's title and its text, which the
     * user may edit; "发布" posts it and tells the user how that went, "取消" drops it.
     */
    public static void openActivityFeeds(final Feed feed) {
        final Activity activity = Ralnevan.getCurrentActivity();
        // Dialogs and views must be built on the UI thread, so this method can be called from any
        // thread; activity is used without a null check, so a current activity must exist.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final EditText content = new EditText(activity);
                content.setText(feed.getContent());
                new AlertDialog.Builder(activity)
                        .setTitle(feed.getTitle())
                        .setView(content)
                        .setPositiveButton("发布", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Feed's fields are final, so a new Feed is built: title, image
                                // URL and link text are kept, and only the content comes from the
                                // edit box, read at the moment the button is pressed.
                                Feed edited = new Feed(feed.getTitle(), content.getText().toString(),
                                        feed.getImageUrl(), feed.getLinkText());
                                // The outcome only shows a short toast; the caller of
                                // openActivityFeeds gets no result back.
                                openActivityFeedsWithoutUi(edited, new OnActivityFeedsComplete() {
                                    public void onSuccess() {
                                        Toast.makeText(activity, "已发布", Toast.LENGTH_SHORT).show();
                                    }

                                    public void onError(Error error) {
                                        Toast.makeText(activity, "发布失败", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
            }
        });
    }

    public static void openActivityFeedsWithoutUi(Feed feed, final OnActivityFeedsComplete onComplete) {
        JSONObject jo = new JSONObject();
        JSONObject params = new JSONObject();
        // The body is {"params": {"userId": "@me", "appId": "@app", "feed": {...}}}, with the feed
        // under the keys of Feed.toJson; if building it fails the error is only logged and the
        // request is still sent with whatever was put so far.
        try {
            params.put("userId", "@me");
            params.put("appId", "@app");
            params.put("feed", feed.toJson());
            jo.put("params", params);
        } catch (JSONException e) {
            MLog.e(TAG, e.toString());
        }
        RalnevanSocialRequest request = new RalnevanSocialRequest("feeds.create", jo, new SocialListener<JSONObject>() {
            @Override
            public void onGetResult(JSONObject result) {
                // The result's contents are ignored, so any success reply counts as posted;
                // onComplete is used without a null check and must be given.
                onComplete.onSuccess();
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
        VolleyManager.getInstance(Ralnevan.getCurrentActivity()).onRunHttp(request);
    }
}
