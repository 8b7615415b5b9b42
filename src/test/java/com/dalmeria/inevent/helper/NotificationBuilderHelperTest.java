/*
 * Tests that NotificationBuilderHelper registers its channel under the id it was given, with name
 * and description taken from app strings. It also checks that the silent variant drops vibration
 * and that its builder tags notifications with the same id.
 */
package com.dalmeria.inevent.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.support.v4.app.NotificationCompat;

import com.dalmeria.inevent.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationBuilderHelperTest {

    @Test
    public void registersTheChannelWithTheAppsTexts() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = new NotificationBuilderHelper("uploads").getNotificationManager(app);

        // The channel is looked up by the id passed to the constructor.
        NotificationChannel channel = manager.getNotificationChannel("uploads");
        assertNotNull(channel);
        assertEquals(app.getString(R.string.channel_name), channel.getName().toString());
        assertEquals(app.getString(R.string.channel_description), channel.getDescription());
        // The default channel is high importance and vibrates.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertEquals(true, channel.shouldVibrate());

        // The true argument asks for a channel with no vibration and no vibration pattern.
        NotificationManager silentManager = new NotificationBuilderHelper("silent").getNotificationManager(app, true);
        NotificationChannel silent = silentManager.getNotificationChannel("silent");
        assertEquals(false, silent.shouldVibrate());
        assertNull(silent.getVibrationPattern());

        NotificationCompat.Builder builder = new NotificationBuilderHelper("uploads").builder(app);
        // Notifications built from the helper's builder carry the helper's channel id.
        assertEquals("uploads", builder.build().getChannelId());
        assertEquals("com.dalmeria.inevent", app.getPackageName());
    }
}
