/*
 * Wraps one ProgressDialog built on the progress-dialog theme, with an indeterminate spinner and
 * the localized loading text. Callers create it with the screen's context, then show and dismiss
 * it around a request, and may change its message or cancelability in between.
 */
package com.sollezo.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.sollezo.LocalizationManager;
import com.sollezo.utils.StylesAndThemesUtils;

/**
 * The indeterminate "loading" dialog that the networking screens show while a request runs.
 */
public class MegProcessDialog {

    private final Context context;
    private final ProgressDialog progressDialog;

    public MegProcessDialog(Context context) {
        this.context = context;
        progressDialog = new ProgressDialog(StylesAndThemesUtils.getProgressDialogTheme(context));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(LocalizationManager.getString("loading"));
    }

    public void setLoadingDialogCancelable(boolean cancelable) {
        // The one flag governs both the back key and touches outside the dialog.
        progressDialog.setCancelable(cancelable);
        progressDialog.setCanceledOnTouchOutside(cancelable);
    }

    public void setLoadingDialogMessage(String message) {
        progressDialog.setMessage(message);
    }

    public void showLoadingDialog() {
        // Nothing is shown while the activity is finishing; a context that is not an Activity is
        // not checked.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void dismissLoadingDialog() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public boolean isLoadingDialogShowing() {
        return progressDialog.isShowing();
    }
}
