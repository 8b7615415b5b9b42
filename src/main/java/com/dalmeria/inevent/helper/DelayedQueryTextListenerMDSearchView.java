/*
 * Works like DelayedQueryTextListener but implements MaterialSearchView's listener. Non-empty
 * changes report the lowercased query, reset a one-second main-looper timer and signal
 * beginSearch. Submit cancels the timer and searches at once, and empty text cancels it and calls
 * clearSearch.
 */
package com.dalmeria.inevent.helper;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.dalmeria.inevent.content.GlobalContents;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import java.util.Date;

public class DelayedQueryTextListenerMDSearchView implements MaterialSearchView.OnQueryTextListener {

    /**
     * Holds the runnable's last deferral time in milliseconds. It starts at zero and is not reset,
     * which makes only the first timer cycle longer.
     */
    private long lastTimestamp = 0;
    private Handler handler = new Handler(Looper.getMainLooper());
    private Callbacks callbacks;
    private Activity activity;

    public DelayedQueryTextListenerMDSearchView(@NonNull Activity activity, @NonNull Callbacks callbacks) {
        super();
        this.callbacks = callbacks;
        this.activity = activity;
    }


    private Runnable runnable = new Runnable() {

        public void run() {
            long currentTimestamp = new Date().getTime();
            // When lastTimestamp is 0, the run only stamps the time and posts itself again after
            // 1000 ms. On the next run the gap is about 1000 ms, well over 2, so search is called.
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
            // Cancels the pending runnable before posting a new one, so typing again restarts the
            // delay instead of stacking searches.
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
