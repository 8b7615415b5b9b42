/*
 * Static helpers that build and show a Snackbar on a view. Styles are a plain long one, a chosen
 * duration, a sticky one, one with a white action, and green, orange or red variants for success,
 * warning and error. The make overloads that check for a null view return null and show nothing,
 * and makeSticky does the same. make with text and duration, and every success, warning and error
 * method, pass the view straight to Snackbar.make, so callers must give a non-null view.
 */
package com.dalmeria.inevent.helper;

import android.support.design.widget.Snackbar;
import android.view.View;

import com.dalmeria.inevent.R;

public class SnackbarHelper {

    /**
     * Returns the shown snackbar, or null when the view is null.
     */
    public static Snackbar make(View view, int textId) {
        Snackbar snackbar = null;
        if (view != null) {
            snackbar = Snackbar.make(view, textId, Snackbar.LENGTH_LONG);
            snackbar.show();
        }
        return snackbar;
    }

    public static Snackbar make(View view, String text) {
        Snackbar snackbar = null;
        if (view != null) {
            snackbar = Snackbar.make(view, text, Snackbar.LENGTH_LONG);
            snackbar.show();
        }
        return snackbar;
    }

    public static Snackbar make(View view, int textId, int duration) {
        Snackbar snackbar = null;
        if (view != null) {
            snackbar = Snackbar.make(view, textId, duration);
            snackbar.show();
        }
        return snackbar;
    }

    /**
     * Indefinite duration, and a swipe only brings it back, so it leaves the screen through its
     * action or a call to dismiss.
     */
    public static Snackbar makeSticky(View view, int textId) {
        Snackbar snackbar = null;
        if (view != null) {
            snackbar = Snackbar.make(view, textId, Snackbar.LENGTH_INDEFINITE);
            snackbar.addCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar snackbar, int event) {
                    // Only a swipe is undone by showing the same instance again; other dismiss
                    // events go through normally.
                    if (event == DISMISS_EVENT_SWIPE) {
                        snackbar.show();
                    } else {
                        super.onDismissed(snackbar, event);
                    }
                }
            });
            snackbar.show();
        }
        return snackbar;
    }

    /**
     * Has no view check, so the view must not be null.
     */
    public static Snackbar make(View view, String text, int duration) {
        Snackbar snackbar = Snackbar.make(view, text, duration);
        snackbar.show();
        return snackbar;
    }

    /**
     * Shows a long snackbar whose action text is white. It returns nothing, so the caller cannot
     * dismiss it later.
     */
    public static void make(View view, int text, int action, View.OnClickListener listener) {
        if (view != null) {
            Snackbar.make(view, text, Snackbar.LENGTH_LONG)
                    .setAction(action, listener)
                    .setActionTextColor(view.getContext().getResources().getColor(android.R.color.white))
                    .show();
        }
    }

    /**
     * Success variants paint the snackbar's root view with the infoBoxGreen colour resource; only
     * the overload with a duration returns the snackbar.
     */
    public static void success(View view, int text) {
        Snackbar snackbar = Snackbar.make(view, text, Snackbar.LENGTH_LONG);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(view.getContext().getResources().getColor(R.color.infoBoxGreen));
        snackbar.show();
    }

    public static void success(View view, String text) {
        Snackbar snackbar = Snackbar.make(view, text, Snackbar.LENGTH_LONG);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(view.getContext().getResources().getColor(R.color.infoBoxGreen));
        snackbar.show();
    }

    public static Snackbar success(View view, String text, int duration) {
        Snackbar snackbar = Snackbar.make(view, text, duration);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(view.getContext().getResources().getColor(R.color.infoBoxGreen));
        snackbar.show();
        return snackbar;
    }

    /**
     * Warning variants use the infoBoxOrange colour and return nothing.
     */
    public static void warning(View view, int text) {
        Snackbar snackbar = Snackbar.make(view, text, Snackbar.LENGTH_LONG);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(view.getContext().getResources().getColor(R.color.infoBoxOrange));
        snackbar.show();

    }

    public static void warning(View view, String text) {
        Snackbar snackbar = Snackbar.make(view, text, Snackbar.LENGTH_LONG);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(view.getContext().getResources().getColor(R.color.infoBoxOrange));
        snackbar.show();

    }

    public static void warning(View view, String text, int duration) {
        Snackbar snackbar = Snackbar.make(view, text, duration);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(view.getContext().getResources().getColor(R.color.infoBoxOrange));
        snackbar.show();
    }

    /**
     * Error variants use the infoBoxRed colour and return nothing.
     */
    public static void error(View view, int text) {
        Snackbar snackbar = Snackbar.make(view, text, Snackbar.LENGTH_LONG);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(view.getContext().getResources().getColor(R.color.infoBoxRed));
        snackbar.show();

    }

    public static void error(View view, String text) {
        Snackbar snackbar = Snackbar.make(view, text, Snackbar.LENGTH_LONG);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(view.getContext().getResources().getColor(R.color.infoBoxRed));
        snackbar.show();

    }

    public static void error(View view, String text, int duration) {
        Snackbar snackbar = Snackbar.make(view, text, duration);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(view.getContext().getResources().getColor(R.color.infoBoxRed));
        snackbar.show();
    }

}
