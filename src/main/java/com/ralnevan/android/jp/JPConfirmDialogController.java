package com.ralnevan.android.jp;

import com.ralnevan.android.cn.CNConfirmDialogController;

/**
 * JP shows the same confirm dialogs as CN.
 */
public class JPConfirmDialogController extends CNConfirmDialogController {
}
