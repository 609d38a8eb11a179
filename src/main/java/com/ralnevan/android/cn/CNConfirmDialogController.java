/*
 * Shows three confirm dialogs: a single OK button, up to three buttons that answer true or false,
 * and a yes/no pair. Each public method follows the same steps. It takes the current Activity from
 * ActivityStorage, builds a non-cancellable AlertDialog.Builder for it, and sets button listeners
 * that only forward the click to the caller's listener. It then hands the builder to the
 * Activity's UI thread to be shown. A caller may change nothing on the builder after that, since
 * it is shown later.
 */
package com.ralnevan.android.cn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ralnevan.android.ConfirmDialogController;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.mobagexpromotion.ActivityStorage;

/**
 * Shows the confirm dialogs as AlertDialogs on the current Activity. The dialogs cannot be
 * cancelled, so each ends in one of its buttons and so in the listener.
 */
public class CNConfirmDialogController extends ConfirmDialogController {

    @Override
    public void showConfirmOkDialog(String title, String message, String button,
            final ConfirmOnClickListener listener) throws SDKException {
        // Throws SDKException before any dialog is built when no Activity is current, so the
        // listener is never called in that case.
        Activity activity = getCurrentActivity();
        final AlertDialog.Builder builder = createBuilder(activity, title, message);
        // The click is passed on with no argument; the listener cannot tell which button or dialog
        // it came from.
        builder.setPositiveButton(button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onClick();
            }
        });
        show(activity, builder);
    }

    @Override
    public void showConfirmDialog(String title, String message, String[] buttons,
            final ConfirmDialogListener listener) throws SDKException {
        Activity activity = getCurrentActivity();
        final AlertDialog.Builder builder = createBuilder(activity, title, message);
        // The first button confirms; the second and third answer "not confirmed".
        if (buttons.length > 0) {
            // Only the first three entries are used, one for each of the positive, negative and
            // neutral slots of AlertDialog; any more are ignored.
            builder.setPositiveButton(buttons[0], new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onConfirm(true);
                }
            });
        }
        // One listener serves both the negative and neutral buttons, so the second and third
        // buttons cannot be told apart: both report false.
        DialogInterface.OnClickListener notConfirmed = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onConfirm(false);
            }
        };
        if (buttons.length > 1) {
            builder.setNegativeButton(buttons[1], notConfirmed);
        }
        if (buttons.length > 2) {
            builder.setNeutralButton(buttons[2], notConfirmed);
        }
        show(activity, builder);
    }

    @Override
    public void showConfirmYesNoDialog(String title, String message, String yes, String no,
            final YesNoOnClickListener listener) throws SDKException {
        Activity activity = getCurrentActivity();
        final AlertDialog.Builder builder = createBuilder(activity, title, message);
        // Yes and no go to separate listener methods rather than a boolean.
        builder.setPositiveButton(yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onClickYes();
            }
        });
        builder.setNegativeButton(no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onClickNo();
            }
        });
        show(activity, builder);
    }

    private Activity getCurrentActivity() throws SDKException {
        // The dialog is tied to whichever Activity is current at call time.
        Activity activity = ActivityStorage.getInstance().getCurrent();
        if (activity == null) {
            throw new SDKException("No current activity to show the dialog on.");
        }
        return activity;
    }

    private AlertDialog.Builder createBuilder(Activity activity, String title, String message) {
        // Returns the builder with no buttons so that each caller adds its own before show.
        return new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false);
    }

    /**
     * Callers may be on any thread; the dialog is shown on the UI thread of its Activity.
     */
    private void show(Activity activity, final AlertDialog.Builder builder) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs after the caller has returned; the builder must be complete by then.
                builder.show();
            }
        });
    }
}
