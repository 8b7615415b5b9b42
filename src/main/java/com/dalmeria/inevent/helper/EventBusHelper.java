/*
 * Guarded EventBus registration plus a delayed post. register and unregister check isRegistered
 * first, so repeated lifecycle calls do nothing instead of failing on a double registration.
 */
package com.dalmeria.inevent.helper;

import android.os.Handler;

import org.greenrobot.eventbus.EventBus;

public class EventBusHelper {

    public static void register(EventBus eventBus, Object target) {
        boolean targetNotResgiteredToEventBus = !eventBus.isRegistered(target);
        if (targetNotResgiteredToEventBus) {
            eventBus.register(target);
        }
    }

    public static void unregister(EventBus eventBus, Object target) {
        boolean targetResgiteredToEventBus = eventBus.isRegistered(target);
        if (targetResgiteredToEventBus) {
            eventBus.unregister(target);
        }
    }

    public static void postDelayed(final EventBus eventBus, final Object data, long millis) {
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one. The post then runs on that thread after millis.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                eventBus.post(data);
            }
        }, millis);
    }
}
