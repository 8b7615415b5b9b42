/*
 * Schedules a repeating, inexact alarm whose broadcast reaches UploadReceiver, which asks the app
 * over the default EventBus to resend the requests stored while offline; ApplicationSubscribers
 * handles that event.
 */
package com.dalmeria.inevent.offlinesync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.dalmeria.inevent.service.ApplicationSubscribers;

import org.greenrobot.eventbus.EventBus;

/**
 * The repeating alarm that sends the requests stored while offline.
 */
public class UploadIntentHelper {
    /**
     * Used both as the delay before the first alarm and as the repeat period.
     */
    private static final long INTERVAL = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

    private final AlarmManager alarmManager;
    private final Context context;

    /**
     * Receives the alarm (declared in the manifest).
     */
    public static class UploadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            EventBus.getDefault().post(new ApplicationSubscribers.SendPendingRequestsEvent());
        }
    }

    public UploadIntentHelper(AlarmManager alarmManager, Context context) {
        this.alarmManager = alarmManager;
        this.context = context;
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call, so
     * scheduling again replaces the alarm rather than adding a second one; ELAPSED_REALTIME does
     * not wake a sleeping device, and the first alarm comes one interval after the call.
     */
    public void schedulleUpload() {
        PendingIntent operation = PendingIntent.getBroadcast(context, 0, new Intent(context, UploadReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + INTERVAL, INTERVAL, operation);
    }
}
