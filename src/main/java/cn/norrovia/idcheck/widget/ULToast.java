/*
 * Shows a toast at the top centre of the screen from any thread.
 */
package cn.norrovia.idcheck.widget;

import android.app.Activity;
import android.view.Gravity;
import android.widget.Toast;

/**
 * A short message at the top of the screen, shown on the UI thread from whatever thread asks.
 */
public class ULToast {
    public static void showTop(final Activity activity, final String msg, final int duration) {
        // The toast is built and shown on the UI thread, whichever thread calls.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(activity, msg, duration);
                // The y offset of 100 is in pixels below the top edge.
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
                toast.show();
            }
        });
    }
}
