/*
 * Debounces typing in a support SearchView. Each non-empty text change reports the lowercased
 * query, restarts a one-second timer on the main looper and signals beginSearch, and the timer
 * runnable later calls search. Submitting cancels the timer and searches at once, while clearing
 * the text cancels it and calls clearSearch.
 */
package com.dalmeria.inevent.helper;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v7.widget.SearchView;

import com.dalmeria.inevent.content.GlobalContents;

import java.util.Date;

public class DelayedQueryTextListener implements SearchView.OnQueryTextListener {

    /**
     * Time in milliseconds of the runnable's last deferral. It is zero until the first run and is
     * never reset afterwards.
     */
    private long lastTimestamp = 0;
    private Handler handler = new Handler(Looper.getMainLooper());
    private Callbacks callbacks;
    private Activity activity;

    public DelayedQueryTextListener(@NonNull Activity activity, @NonNull Callbacks callbacks) {
        super();
        this.callbacks = callbacks;
        this.activity = activity;
    }


    private Runnable runnable = new Runnable() {

        public void run() {
            long currentTimestamp = new Date().getTime();
            // The first run only records the time and reschedules itself, so the first search
            // comes about two seconds after the last keystroke. Later runs see a gap far above 2
            // ms, so they search after about one second.
            if (
                    lastTimestamp == 0
                    ||
                    (currentTimestamp - lastTimestamp) <= 2
                    ) {
                lastTimestamp = currentTimestamp;
                handler.postDelayed(this, 1000);
            }
            else {
                // search
                callbacks.search();
            }
        }
    };



    @Override
    public boolean onQueryTextSubmit(String text) {
        GlobalContents.dismissKeyboard(activity);
        handler.removeCallbacks(runnable);
        callbacks.search();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String text) {
        if (text.length() > 0) {
            text = text.toLowerCase();
            callbacks.nonZeroTextQuery(text);
            // Removing before posting keeps at most one runnable pending, so each keystroke
            // restarts the wait.
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, 1000);
            callbacks.beginSearch();
        } else {
            // Clearing the text drops the pending search, so none fires after clearSearch().
            handler.removeCallbacks(runnable);
            callbacks.clearSearch();
        }

        return true;
    }

    public interface Callbacks {
        void beginSearch();
        void clearSearch();
        void search();
        void nonZeroTextQuery(String text);
    }
}
