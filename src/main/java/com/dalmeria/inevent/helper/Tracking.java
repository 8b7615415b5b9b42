/*
 * Holds one shared queue of tracking records, filled by track and drained by dispatch, which posts
 * a copy to the default EventBus as a SendTrackingEvent.
 */
package com.dalmeria.inevent.helper;

import android.content.Context;

import com.dalmeria.inevent.service.TrackingService;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Queues what the user sees and does; dispatch sends the queue through TrackingService.
 */
public class Tracking {
    private static Tracking instance;

    private final List<Data> queue = new ArrayList<>();

    public static class Data {
        public final int eventID;
        public final String action;
        public final long targetID;
        public final long date;

        /**
         * @param date when it happened, in milliseconds
         */
        public Data(int eventID, String action, long targetID, long date) {
            this.eventID = eventID;
            this.action = action;
            this.targetID = targetID;
            this.date = date;
        }
    }

    public static synchronized Tracking getInstance(Context context) {
        if (instance == null) {
            instance = new Tracking();
        }
        return instance;
    }

    public synchronized void track(Data data) {
        // Both methods lock the instance, so records added from other threads are neither lost nor
        // split across a dispatch.
        queue.add(data);
    }

    public synchronized void dispatch() {
        if (!queue.isEmpty()) {
            // A copy is posted because the queue is cleared right after; an empty queue posts
            // nothing.
            EventBus.getDefault().post(new TrackingService.SendTrackingEvent(new ArrayList<>(queue)));
            queue.clear();
        }
    }
}
