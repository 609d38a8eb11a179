/*
 * Shows a dialog for picking friends, in two steps. show asks People.getFriends for one page of
 * the user's friends with only id and display name, and on success posts showList to the
 * activity's UI thread, where a multi-choice AlertDialog is built. The dialog's checked array
 * holds the selection between clicks, and each button, like cancelling, ends in one listener call.
 * One shared instance comes from getInstance.
 */
package com.ralnevan.android.unity3d;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ralnevan.android.Error;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.social.User;
import com.ralnevan.android.social.common.People;
import com.ralnevan.android.utils.MLog;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Lets the user pick friends: the user's friends (people.get, up to MAX_FRIENDS) in a list with
 * check boxes; "确定" hands on the ids checked, "邀请" asks to invite friends instead, "取消" (or
 * closing the list, or friends that cannot be read) dismisses.
 */
public class FriendPicker {
    private static final String TAG = "FriendPicker";
    /**
     * Only one page of this many friends is asked for, so friends beyond it do not appear in the
     * list.
     */
    private static final int MAX_FRIENDS = 100;

    public interface OnFriendPickerListener {
        void onPicked(String[] friendIds);

        void onInvite();

        void onDismiss();
    }

    private static FriendPicker sInstance;

    /**
     * Synchronized so that two threads calling at once still get the same single instance.
     */
    public static synchronized FriendPicker getInstance() {
        if (sInstance == null) {
            sInstance = new FriendPicker();
        }
        return sInstance;
    }

    /**
     * Shows the picker on the context's activity, with the options text as its title (a default
     * title when empty).
     */
    public void show(final Context context, final String options, final OnFriendPickerListener listener) {
        PagingOption paging = new PagingOption();
        paging.count = MAX_FRIENDS;
        People.getFriends("@me", new User.Field[] { User.Field.ID, User.Field.DISPLAY_NAME }, paging,
                new People.OnGetUsersComplete() {
            @Override
            public void onSuccess(final ArrayList<User> friends, PagingResult pr) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showList(context, options, friends, listener);
                    }
                });
            }

            @Override
            public void onError(Error error) {
                // On failure no dialog is shown: the error is logged, and the listener hears
                // onDismiss on the callback's own thread.
                MLog.e(TAG, error.toString());
                listener.onDismiss();
            }
        });
    }

    private void showList(Context context, String options, ArrayList<User> friends,
            final OnFriendPickerListener listener) {
        final String[] ids = new String[friends.size()];
        String[] names = new String[friends.size()];
        for (int i = 0; i < friends.size(); i++) {
            JSONObject friend = friends.get(i).toJson();
            ids[i] = friend.optString("id");
            // A friend without a display name is listed under its id.
            names[i] = friend.optString("displayName", ids[i]);
        }
        // Starts all false; the multi-choice listener keeps it in step with the check boxes, and
        // the positive button reads it.
        final boolean[] checked = new boolean[ids.length];
        new AlertDialog.Builder(context)
                .setTitle(options == null || options.length() == 0 ? "选择好友" : options)
                .setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Collects the checked ids in list order; with nothing checked, or no
                        // friends, onPicked gets an empty array.
                        ArrayList<String> picked = new ArrayList<String>();
                        for (int i = 0; i < ids.length; i++) {
                            if (checked[i]) {
                                picked.add(ids[i]);
                            }
                        }
                        listener.onPicked(picked.toArray(new String[picked.size()]));
                    }
                })
                .setNeutralButton("邀请", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onInvite();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onDismiss();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling, as with the back key, is the one way out without a button,
                        // and it reports the same as "取消".
                        listener.onDismiss();
                    }
                })
                .show();
    }
}
