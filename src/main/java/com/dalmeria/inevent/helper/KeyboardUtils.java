/*
 * Shows or hides the soft keyboard through InputMethodManager and keeps a static flag of the last
 * call, which isShowing reads and setShowing overwrites when the keyboard changes by other means.
 */
package com.dalmeria.inevent.helper;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows and hides the soft keyboard and remembers whether it was last shown.
 */
public class KeyboardUtils {
    private static boolean showing = false;

    public static void showKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
        // The flag is set even when no InputMethodManager is returned, so it records the request
        // rather than what is on screen.
        showing = true;
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        showing = false;
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With nothing focused, the decor view still supplies a window token to hide from.
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        hideKeyboard(view);
    }

    public static boolean isShowing() {
        return showing;
    }

    public static void setShowing(boolean showing) {
        KeyboardUtils.showing = showing;
    }
}
