/*
 * Builds non-cancelable AlertDialogs for module notices on the UI thread; every button dismisses
 * the dialog before calling its optional listener, and showMessage is the one-button case.
 */
package cn.norrovia.idcheck.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * The module's notices, shown on the UI thread from whatever thread asks.
 */
public class ULDialog {

    public interface OnClickListener {
        void onClick();
    }

    /**
     * A notice with one "确定" button that closes it.
     */
    public static void showMessage(Activity activity, String title, String msg) {
        showOperationMessage(activity, title, msg, null, "确定", null, null);
    }

    /**
     * A notice with a left and a right button; each closes it and then calls its listener, where
     * one is given. A null button text leaves that button out.
     */
    public static void showOperationMessage(final Activity activity, final String title, final String msg,
                                            final String leftButton, final String rightButton,
                                            final OnClickListener left, final OnClickListener right) {
        // runOnUiThread runs at once on the UI thread and posts otherwise, so callers such as
        // ULIdCheckManager.antiExit may call from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Not cancelable: back and outside touches do nothing, so only a button closes it.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(msg)
                        .setCancelable(false);
                if (leftButton != null) {
                    builder.setNegativeButton(leftButton, click(left));
                }
                builder.setPositiveButton(rightButton, click(right));
                builder.show();
            }
        });
    }

    /**
     * Wraps an optional listener in Android's two-argument callback; the dialog and which are not
     * passed on.
     */
    private static DialogInterface.OnClickListener click(final OnClickListener listener) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // A null listener only closes the dialog.
                if (listener != null) {
                    listener.onClick();
                }
            }
        };
    }
}
