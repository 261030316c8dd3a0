/*
 * Keeps at most one non-cancelable progress dialog: showing closes any earlier one first, and
 * dismiss does nothing when none is showing.
 */
package com.quatero.businessgoal.utils;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ProgressBar;

/** A modal loading indicator. */
public class Loading {

    private Dialog dialog;

    public void showDialog(Activity activity) {
        dismiss();
        dialog = new Dialog(activity);
        dialog.setContentView(new ProgressBar(activity));
        dialog.setCancelable(false);
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
