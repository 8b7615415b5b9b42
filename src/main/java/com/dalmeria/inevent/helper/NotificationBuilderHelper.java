/*
 * Creates notifications on one channel: getNotificationManager registers the channel on Android O
 * and later, and builder returns NotificationCompat builders aimed at that channel ID. On those
 * versions the channel must be registered before posting, since the system does not show
 * notifications for a channel that does not exist.
 */
package com.dalmeria.inevent.helper;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.dalmeria.inevent.R;

public class NotificationBuilderHelper {

    /**
     * Set once in the constructor and used both to register the channel and to tag every builder.
     */
    private String channelId;

    /**
     * Cria um construtor de notificações
     * @param channelId O channel ID que esta notificação será adicionada.
     */
    public NotificationBuilderHelper(String channelId) {
        this.channelId = channelId;
    }

    public NotificationManager getNotificationManager(Context context) {
        return getNotificationManager(context, false);
    }

    /**
     * silent=true registers the channel without lights or vibration; high importance is used
     * either way, and below Android O the manager is returned with no channel work.
     */
    public NotificationManager getNotificationManager(Context context, boolean silent) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence name = context.getString(R.string.channel_name);
        String description = context.getString(R.string.channel_description);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            try {
                NotificationChannel channel = new NotificationChannel(channelId, name, importance);
                channel.setDescription(description);
                if (!silent) {
                    channel.enableLights(true);
                    channel.setLightColor(Color.GREEN);
                    channel.enableVibration(true);
                    channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                }
                // Register the channel with the system; you can't change the importance
                // or other notification behaviors after this
                notificationManager.createNotificationChannel(channel);
            } catch (Exception ignored) { }
        }
        return notificationManager;
    }

    /**
     * Returns a new builder bound to channelId; it does not register the channel, so call
     * getNotificationManager first on Android O and later.
     */
    public NotificationCompat.Builder builder(Context context) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                mBuilder.setChannelId(channelId);
            } catch (Exception ignored) { }
        }
        return mBuilder;
    }

}
