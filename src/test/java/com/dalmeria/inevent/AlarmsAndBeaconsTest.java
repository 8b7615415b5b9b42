/*
 * Checks that alarms post the right notifications and that a detected beacon is registered on the
 * API server and shown to the user. The alarm helper sends an alarm's broadcast to the receiver
 * and runs the intent service that the receiver starts. It then returns the last notification that
 * is not the service's foreground one, and the tests read its title, sound and the intent it
 * opens. One test lets the schedule tab set the alarms, reads them back from the alarm manager and
 * replays one of them. The beacon test loads the event's beacons, starts the scanning service and
 * feeds it a matching advertisement. Every test calls signIn before enterEvent, because enterEvent
 * refreshes whoever is signed in.
 */
package com.dalmeria.inevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dalmeria.inevent.content.Beacon;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.service.EventBeaconService;
import com.dalmeria.inevent.service.LectureService;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;

public class AlarmsAndBeaconsTest extends AppTestCase {

    /** The alarm's broadcast as the system delivers it, and the service it starts. */
    private Notification alarm(Intent extras) {
        // The receiver is addressed explicitly and carries only the given extras, so the same
        // helper can replay a hand-built intent or the saved intent of a scheduled alarm.
        Intent broadcast = new Intent(app(), InEventAlarmReceiver.class).putExtras(extras);
        app().sendBroadcast(broadcast);
        // Idling the main looper delivers the broadcast, so the receiver has run and started its
        // service before the started-service queue is read; without it, started would be null.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(InEventAlarmIntent.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run a started service by itself, so the service is built here and
        // onHandleIntent runs on the test thread, which posts the notification synchronously.
        Robolectric.buildIntentService(InEventAlarmIntent.class, started).create().get().onHandleIntent(started);
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // the notifications the alarm posted, not the one of the foreground service itself
        java.util.List<Notification> shown = new java.util.ArrayList<>();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if ((notification.flags & Notification.FLAG_FOREGROUND_SERVICE) == 0) {
                shown.add(notification);
            }
        }
        // A null result means the alarm posted nothing, which is how the reminder case is
        // asserted; otherwise the most recent posting wins.
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    private static String title(Notification notification) {
        // Throws if the notification has no title, which fails the test rather than passing
        // quietly.
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static Intent opens(Notification notification) {
        // The content PendingIntent is unwrapped to the Intent it would launch, so the test can
        // check the target class and extras.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void theEventsFeedbackAlarmNotifiesWithTheEventAndOpensItsForm() throws Exception {
        signIn(2);
        enterEvent(1);

        // An eventID with no type or activity extras selects the event's feedback alarm.
        Notification notification = alarm(new Intent().putExtra("eventID", 1));

        assertEquals("Dalmeria Summit", title(notification));
        assertEquals(app().getString(R.string.buttonSendFeedback), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The sound is a raw resource URI, built from the package name and the raw resource id.
        assertEquals("android.resource://com.dalmeria.inevent/" + R.raw.notification_sound, notification.sound.toString());
        assertEquals(FeedbackActivity.class.getName(), opens(notification).getComponent().getClassName());
        assertEquals(1, opens(notification).getIntExtra("eventID", 0));
    }

    @Test
    public void anEnrolledActivitysFeedbackAlarmNotifiesButAReminderDoesNot() throws Exception {
        signIn(2);
        enterEvent(1);
        // The server's activity 10 is saved to the local lecture table with approved "1", so the
        // alarm service finds it by activityID.
        Lecture keynote = new Lecture(record("activities", "activityID", 10));
        keynote.setApproved("1");
        com.dalmeria.inevent.content.ContentHelper.getDbHelper(app()).getLectureDao().createOrUpdate(keynote);

        // Of the two types for the same activity, the reminder posts nothing here and the feedback
        // one posts a notification.
        assertEquals(null, alarm(new Intent().putExtra("activityID", 10).putExtra("type", InEventAlarmIntent.ACTIVITY_REMINDER)));
        Notification notification = alarm(new Intent().putExtra("activityID", 10).putExtra("type", InEventAlarmIntent.ACTIVITY_FEEDBACK));

        assertEquals("Opening keynote", title(notification));
        assertEquals(10, opens(notification).getIntExtra("activityID", 0));
    }

    /**
     * Loads the signed-in user's schedule for the current event, then saves it locally, so that
     * meeting 30 is in the database for the meeting alarms to read.
     */
    private void saveMeeting() throws Exception {
        EventBus.getDefault().post(new LectureService.LoadLectureListEvent(GlobalContents.getGlobalContents(app()).getAuthenticatedUser(),
                GlobalContents.getGlobalContents(app()).getCurrentEvent(), true));
        // awaitEvent returns the first list event posted in this test, and the save step reuses
        // its response, user and event.
        LectureService.LectureMeetingListEvent schedule = awaitEvent(LectureService.LectureMeetingListEvent.class);
        EventBus.getDefault().post(new LectureService.LectureMeetingListSaveEvent(schedule.response, false, schedule.user, schedule.event, app()));
        // The save runs asynchronously, so the meeting table is polled until meeting 30 appears.
        waitFor(() -> com.dalmeria.inevent.content.ContentHelper.getDbHelper(app()).getMeetingDao().queryForId(30) != null);
    }

    /** The alarms set to the alarm receiver, each as its time and extras. */
    private static java.util.Map<String, android.app.PendingIntent> notificationAlarms() {
        // Each key is the trigger time in seconds plus the extras in key order, and each value is
        // the PendingIntent that can be replayed. For example, a meeting feedback alarm becomes
        // "<seconds> {forFeedback=true, meetingID=30}".
        android.app.AlarmManager alarms = (android.app.AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // A TreeMap sorts the keys as strings. This matches time order only while every trigger
        // time has the same number of digits. Two alarms with the same time and extras would share
        // one key.
        java.util.Map<String, android.app.PendingIntent> set = new java.util.TreeMap<>();
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Only alarms aimed at the alarm receiver count, so alarms set by other parts of the
            // app do not change the size.
            if (InEventAlarmReceiver.class.getName().equals(intent.getComponent().getClassName())) {
                java.util.Map<String, Object> extras = new java.util.TreeMap<>();
                for (String key : intent.getExtras().keySet()) {
                    extras.put(key, intent.getExtras().get(key));
                }
                // triggerAtTime is in milliseconds. Dividing by 1000 gives the seconds used in the
                // server records, so the keys can be built from now plus an offset.
                set.put(alarm.triggerAtTime / 1000 + " " + extras, alarm.operation);
            }
        }
        return set;
    }

    @Test
    public void theUsersScheduleSetsTheAlarmsOfItsNotificationsAndOneNotifies() throws Exception {
        // The server's date fields are in seconds, so now is taken in seconds too.
        long now = System.currentTimeMillis() / 1000;
        // the keynote (Bruno enrolled) and his meeting to come; his other activity is over
        record("activities", "activityID", 10).addProperty("dateEnd", String.valueOf(now + 3600));
        record("meetings", "meetingID", 30).addProperty("dateBegin", String.valueOf(now + 7200));
        record("meetings", "meetingID", 30).addProperty("dateEnd", String.valueOf(now + 9000));
        // The records are changed before sign-in so the app loads these times. The event now ends
        // a day later, which gives the event feedback alarm its time.
        record("events", "eventID", 1).addProperty("dateEnd", String.valueOf(now + 86400));
        signIn(2);
        enterEvent(1);
        // Opening the event screen and choosing the schedule tab triggers the schedule load that
        // sets the alarms.
        EventActivity activity = Robolectric.buildActivity(EventActivity.class).setup().get();
        android.support.design.widget.BottomNavigationView bar = activity.findViewById(R.id.bottomBar);
        waitFor(() -> bar.getMenu().findItem(R.id.tab_schedule) != null);
        bar.setSelectedItemId(R.id.tab_schedule);

        // Four alarms are expected: activity 10 at its end (type 17), meeting 30 at its start,
        // meeting 30's feedback at its end, and event 1 at its end. The activity that is already
        // over gets none.
        waitFor(() -> notificationAlarms().size() == 4);
        assertEquals("[" + (now + 3600) + " {activityID=10, type=17}, " + (now + 7200) + " {meetingID=30}, "
                + (now + 9000) + " {forFeedback=true, meetingID=30}, " + (now + 86400) + " {eventID=1}]", notificationAlarms().keySet().toString());

        // The meeting alarm's own saved intent is replayed, so the test checks what the scheduled
        // alarm would show, not a hand-made copy.
        Notification checkIn = alarm(shadowOf(notificationAlarms().get((now + 7200) + " {meetingID=30}")).getSavedIntent());
        assertEquals(app().getString(R.string.text_meeting_with) + " Carla Mendes", title(checkIn));
    }

    @Test
    public void aMeetingsAlarmsRemindToCheckInAndThenAskForFeedback() throws Exception {
        signIn(2);
        enterEvent(1);
        saveMeeting();

        // A meetingID alone selects the check-in notification, which opens the meeting's screen.
        Notification checkIn = alarm(new Intent().putExtra("meetingID", 30));
        assertEquals(app().getString(R.string.text_meeting_with) + " Carla Mendes", title(checkIn));
        assertEquals(MeetingSingleActivity.class.getName(), opens(checkIn).getComponent().getClassName());
        assertEquals(30, opens(checkIn).getIntExtra("meetingID", 0));

        // Adding forFeedback true to the same meetingID switches to the feedback notification and
        // form.
        Notification feedback = alarm(new Intent().putExtra("meetingID", 30).putExtra("forFeedback", true));
        assertEquals(app().getString(R.string.notification_title_meeting_feedback), title(feedback));
        assertEquals(FeedbackActivity.class.getName(), opens(feedback).getComponent().getClassName());
        assertEquals(30, opens(feedback).getIntExtra("meetingID", 0));
    }

    @Test
    public void theEventsBeaconsAreLoadedAndAReceivedBeaconIsRegisteredAndShown() throws Exception {
        signIn(2);
        enterEvent(1);

        // The load event carries a sign-in token and the event id.
        EventBus.getDefault().post(new EventBeaconService.LoadBeaconsEvent("tok-bruno", 1));
        Beacon beacon = awaitEvent(EventBeaconService.BeaconsEventLoaded.class).jsonResponse.get(0);
        assertEquals(80, beacon.getBeaconActionID());
        // The expected message contains the signed-in user's name, so getExtra's result depends on
        // the person passed in.
        assertEquals("Welcome to the hall, Bruno Lima!", beacon.getExtra(GlobalContents.getGlobalContents(app()).getAuthenticatedUser()));

        // the service, given no list, tries again and loads the event's beacons itself, then scans
        // for them over Bluetooth LE and Wi-Fi
        shadowOf(app().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The feature flag set above and an enabled adapter together let the service start an LE
        // scan.
        android.bluetooth.BluetoothAdapter bluetooth = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setEnabled(true);
        org.robolectric.android.controller.ServiceController<BeaconService> controller = Robolectric.buildService(BeaconService.class).create();
        // The test's own LoadBeaconsEvent is cleared, so the awaitEvent below can only match the
        // one the service posts.
        posted.clear();
        // A loaded event with a null list is what makes the service load the beacons again by
        // itself.
        EventBus.getDefault().post(new EventBeaconService.BeaconsEventLoaded(null));
        awaitEvent(EventBeaconService.LoadBeaconsEvent.class);
        // The scan has started once a callback is registered. That callback is the one the
        // advertisement is fed to.
        waitFor(() -> !shadowOf(bluetooth).getLeScanCallbacks().isEmpty());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // the Wi-Fi scan starts
        // an advertisement that carries the beacon's UUID
        String record = "0201061aff4c000215" + beacon.getUuid().replace("-", "") + "00010002c5";
        // Each byte takes two hex characters, so a string of 2n characters gives n bytes.
        byte[] bytes = new byte[record.length() / 2];
        // The characters at positions 2i and 2i+1 are parsed in base 16 and become byte i. The
        // cast keeps values above 127 as negative bytes.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(record.substring(2 * i, 2 * i + 2), 16);
        // The advertisement is delivered through the registered callback with a device address and
        // an RSSI of -60, as a real scan result would be.
        shadowOf(bluetooth).getLeScanCallbacks().iterator().next().onLeScan(bluetooth.getRemoteDevice("00:11:22:33:44:55"), -60, bytes);
        // One registration on the server shows the advertisement was matched to the loaded beacon.
        waitFor(() -> api.records("beaconRegistrations").size() == 1);
        // The service is stopped once the registration has reached the server.
        controller.destroy();
        // The registration is stored under beacon action 80 and the signed-in person's id.
        assertEquals(2, record("beaconRegistrations", "beaconActionID", 80).get("personID").getAsInt());

        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The registration's notification is the first one the manager holds.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(app().getString(R.string.push_new_message_title), title(notification));
        Intent open = opens(notification);
        assertEquals(EventActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Welcome to the hall, Bruno Lima!", open.getStringExtra(EventActivity.DIALOG_EXTRA_MSG));

        // Launching the event screen with the notification's intent is what shows the dialog
        // carrying the message.
        EventActivity event = Robolectric.buildActivity(EventActivity.class, open).setup().get();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Welcome to the hall, Bruno Lima!", ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
