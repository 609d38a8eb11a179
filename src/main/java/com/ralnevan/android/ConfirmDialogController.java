package com.ralnevan.android;

import com.ralnevan.android.lang.SDKException;

/**
 * Confirm dialogs with one process-wide instance. setInstance must install the regional
 * controller before getInstance is used.
 */
public abstract class ConfirmDialogController {
    public static ConfirmDialogController getInstance() throws SDKException {
        if (sInstance == null) {
            throw new SDKException("ConfirmDialogController is not initialized yet.");
        }
        return sInstance;
    }

    public static void setInstance(ConfirmDialogController confirmDialogController) {
        sInstance = confirmDialogController;
    }

    private static ConfirmDialogController sInstance = null;

    /**
     * A dialog with one button.
     */
    public abstract void showConfirmOkDialog(String title, String message, String button,
            ConfirmOnClickListener listener) throws SDKException;

    /**
     * A dialog with the given buttons; onConfirm(true) means the first button.
     */
    public abstract void showConfirmDialog(String title, String message, String[] buttons,
            ConfirmDialogListener listener) throws SDKException;

    /**
     * A dialog with a yes and a no button.
     */
    public abstract void showConfirmYesNoDialog(String title, String message, String yes, String no,
            YesNoOnClickListener listener) throws SDKException;

    public interface ConfirmOnClickListener {
        public void onClick();
    }

    public interface ConfirmDialogListener {
        public void onConfirm(boolean ok);
    }

    public interface YesNoOnClickListener {
        public void onClickYes();

        public void onClickNo();
    }
}
