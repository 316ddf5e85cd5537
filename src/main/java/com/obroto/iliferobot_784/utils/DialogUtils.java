package com.obroto.iliferobot_784.utils;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Dialogs: the loading spinner and dialogs that show a given view.
 */
public class DialogUtils {
    /**
     * A loading spinner, not yet shown.
     */
    public static Dialog createLoadingDialog_(Context context) {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(new ProgressBar(context));
        // Neither back nor a touch outside closes it, so it must be closed from code.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * A loading spinner, shown.
     */
    public static Dialog createLoadingDialog(Context context) {
        Dialog dialog = createLoadingDialog_(context);
        dialog.show();
        return dialog;
    }

    public static void closeDialog(Dialog dialog) {
        // A null or already closed dialog is ignored, so this can safely be called more than once.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Same as closeDialog: the dialog is dismissed, not just hidden.
     */
    public static void hideDialog(Dialog dialog) {
        closeDialog(dialog);
    }

    /**
     * A dialog showing the view, shown.
     */
    public static AlertDialog showDialog(Context context, View view) {
        AlertDialog dialog = new AlertDialog.Builder(context).setView(view).create();
        dialog.show();
        return dialog;
    }

    /**
     * A dialog showing the view at the given size in pixels, shown.
     */
    public static AlertDialog showDialog_(Context context, View view, int width, int height) {
        AlertDialog dialog = showDialog(context, view);
        if (dialog.getWindow() != null) {
            // The size is set after show(), because the dialog lays out its window when shown and
            // would replace an earlier size.
            dialog.getWindow().setLayout(width, height);
        }
        return dialog;
    }
}
