package tech.i4m.gspreader;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

/**
 * Shows dialogs built by the screens at a given width, closing them by themselves when asked.
 */
public class MyDialogHandler {

    public static void showDialog(AlertDialog.Builder builder, String title, int widthPx, int timeMs, boolean autoClose) {
        if(title != null) {
            builder.setTitle(title);
        }
        final AlertDialog dialog = builder.create();
        dialog.show();
        // the window takes its size once shown
        dialog.getWindow().setLayout(widthPx, ViewGroup.LayoutParams.WRAP_CONTENT);
        if(autoClose) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                }
            }, timeMs);
        }
    }
}
