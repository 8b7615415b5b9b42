package com.dalmeria.inevent.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows a short toast from any thread (it is posted to the main thread).
 */
public class ToastHelper {

    public static void make(int resId, Context context) {
        make(context.getString(resId), context);
    }

    public static void make(final String text, Context context) {
        // The application context keeps the posted toast from holding on to an activity that may
        // finish first.
        final Context appContext = context.getApplicationContext();
        // Posted even from the main thread, so the toast appears after the current work there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
