/*
 * Handles the alarms forwarded by InEventAlarmReceiver on a worker thread and turns each one into
 * at most one notification. It reads an event, activity or meeting ID from the extras, looks that
 * row up in the local database and notifies only when a user is signed in. The extras are checked
 * in order: eventID first, then activityID, then meetingID. Each notification uses the entity's ID
 * both as its notification ID and as its PendingIntent request code, so a repeat alarm for the
 * same entity replaces the earlier one.
 */
package com.dalmeria.inevent;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.NotificationBuilderHelper;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

/**
 * An IntentService handles intents one at a time in the background, then stops itself.
 */
public class InEventAlarmIntent extends IntentService {
	/**
	 * The notification channel used for the foreground notice and for every reminder posted here.
	 */
	private static final String CHANNEL_ID = "ALARM_INTENT_CHANNEL";
	/**
	 * Set at the start of each onHandleIntent; the meeting feedback method reads it through its
	 * context parameter.
	 */
	private Person user;

	//Notification IDs for different types
	public static final int EVENT_FEEDBACK = 16;	// For Event Feedback
	/**
	 * Of these constants, only ACTIVITY_REMINDER is compared in this class.
	 */
	public static final int ACTIVITY_FEEDBACK = 17; // For Activity Feedback
	public static final int ACTIVITY_REMINDER = 1;	// For Activity Reminder
	public static final int MEETING_CHECKIN = 18;	// For Meeting Check In reminder from Matchmaking

	/**
	 * Calls the IntentService(String) constructor with a name for the worker thread.
	 */
	public InEventAlarmIntent()
	{
		super("InEventAlarmIntent");
	}

	/**
	 * Lets a caller choose the worker thread's name.
	 */
	public InEventAlarmIntent(String s) {
		super(s);
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{  
		// From Android O on the receiver starts this as a foreground service, which must say so.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationBuilderHelper foreground = new NotificationBuilderHelper(CHANNEL_ID);
			foreground.getNotificationManager(this);
			// The foreground notice has a fixed ID of Integer.MAX_VALUE, chosen so it does not
			// collide with the entity IDs used by the reminders.
			startForeground(Integer.MAX_VALUE, foreground.builder(this).setSmallIcon(R.drawable.ic_stat_name).build());
		}
		// A null bundle makes the getInt calls below throw a NullPointerException, which the catch
		// block logs, so no notification is posted.
		Bundle extras = intent.getExtras();
		// A fresh helper is made per intent; no other shown method shares it.
		DatabaseHelper databaseHelper = new DatabaseHelper(getApplicationContext());
		GlobalContents globalContents = GlobalContents.getGlobalContents(this);

		user = globalContents.getAuthenticatedUser();

		Log.d("AlarmIntent", "New intent!");
		
		if(user != null) {
			try {
				// -1 marks a missing key. For example, extras with only activityID=42 and type=1
				// skip the event branch and go to the lecture branch.
				int eventID = extras.getInt("eventID", -1);
				int activityID = extras.getInt("activityID", -1);
				int meetingID = extras.getInt("meetingID", -1);
				int type = extras.getInt("type", -1);

				if(eventID != -1) 	{
					Dao<Event, Integer> events =  databaseHelper.getEventDao();
					Event event = events.queryForId(eventID);

					if(event != null) {
						if(user != null)
							sendFeedbackNotification(event, getApplicationContext());
					}
				}
				else if(activityID != -1) {
					// With activityID=42 and type=1 (ACTIVITY_REMINDER), an approved lecture is
					// found, but no notification is sent.
					Dao<Lecture, Integer> lectures =  databaseHelper.getLectureDao();
					Lecture lecture = lectures.queryForId(activityID);
					
					// Only approved lectures ("1") notify, and an ACTIVITY_REMINDER never
					// produces a feedback notification here.
					if (lecture != null && lecture.getApproved().equals("1")) {
						if(user != null && type != ACTIVITY_REMINDER)	// For activity reminders
							sendFeedbackNotification(lecture, getApplicationContext());
					}
				} else if (meetingID != -1) {
					// Reached only when both eventID and activityID are missing.
					Log.d("AlarmIntent", "For meeting!");
					Dao<Meeting, Integer> meetings = databaseHelper.getMeetingDao();
					Meeting meeting = meetings.queryForId(meetingID);

					// The meeting must belong to the current event. If there is no current event,
					// the resulting NullPointerException is caught below.
					if(meeting != null && user != null &&
							meeting.getEventID() == globalContents.getCurrentEvent().getEventID()) {
						// The same meetingID can schedule two alarms: without forFeedback it gives
						// a check-in reminder, and with it a feedback request.
						boolean forFeedback = extras.getBoolean("forFeedback", false);
						if (!forFeedback) {
							Log.d("AlarmIntent", "For check in!");
							sendCheckInNotification(meeting);
						} else {
							Log.d("AlarmIntent", "For feedback!");
							sendFeedbackNotification(meeting, this);
						}
					}
				}
			} catch (SQLException e) {
				// Database and null failures are logged, and the wake lock is still released on
				// the next line.
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		} 
		// Releases the wake lock the receiver took (before Android O).
		InEventAlarmReceiver.completeWakefulIntent(intent);
	}

	
	/**
	 * Notifies the user for reminding to give some feedback about the ongoing event
	 */
	private static void sendFeedbackNotification(Event event, Context context) {
		
		// Tapping the notification opens FeedbackActivity with the eventID, so the screen knows
		// what to rate.
		Intent intentOpenFeedback = new Intent (context, FeedbackActivity.class);
		intentOpenFeedback.putExtra("eventID", event.getEventID());
		// CANCEL_CURRENT drops any earlier PendingIntent with the same request code, so the extras
		// always come from this alarm.
		PendingIntent pIntentOpenFeedback = PendingIntent.getActivity(context, event.getEventID(), intentOpenFeedback, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);
		int iconRefID = R.drawable.ic_stat_name;
			
		/* Creates a new Notification to inform the user */
		NotificationBuilderHelper notificationHelper = new NotificationBuilderHelper(CHANNEL_ID);
		Notification notification = notificationHelper.builder(context)
				.setContentTitle(event.getName())
				.setContentText(context.getString(R.string.buttonSendFeedback))
				.setSmallIcon(iconRefID)
				.setStyle(new NotificationCompat.BigTextStyle()
						.setBigContentTitle(event.getName())
						.bigText(context.getString(R.string.notificationFeedback))
						.setSummaryText(context.getString(R.string.buttonSendFeedback)))
				.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/2131689472"))
				.setContentIntent(pIntentOpenFeedback)
				.setAutoCancel(true)
				.build();

		notificationHelper.getNotificationManager(context).notify(event.getEventID(), notification);
	}
	
	/**
	 * Notifies the user to give some feedback about the activity that just finished
	 * @param lecture
	 */
	private static void sendFeedbackNotification(Lecture lecture, Context context) {
		// Same shape as the event version, but keyed by activityID and with the activity feedback
		// text.
		Intent intentOpenFeedback = new Intent (context, FeedbackActivity.class);
		intentOpenFeedback.putExtra("activityID", lecture.getActivityID());
		PendingIntent pIntentOpenFeedback = PendingIntent.getActivity(context, lecture.getActivityID(), intentOpenFeedback, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);
		int iconRefID = R.drawable.ic_stat_name;
			
		/* Creates a new Notification to inform the user */
		NotificationBuilderHelper notificationHelper = new NotificationBuilderHelper(CHANNEL_ID);
		Notification notification = notificationHelper.builder(context)
				.setContentTitle(lecture.getName())
				.setContentText(context.getString(R.string.buttonSendFeedback))
				.setSmallIcon(iconRefID)
				.setStyle(new NotificationCompat.BigTextStyle()
						.setBigContentTitle(lecture.getName())
						.bigText(context.getString(R.string.notificationFeedbackActivity))
						.setSummaryText(context.getString(R.string.buttonSendFeedback)))
				.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/2131689472"))
				.setContentIntent(pIntentOpenFeedback)
				.setAutoCancel(true)
				.build();

		notificationHelper.getNotificationManager(context).notify(lecture.getActivityID(), notification);
	}

	/**
	 * Takes the service itself, not a plain Context, because it needs the signed-in user stored in
	 * the user field.
	 */
	private static void sendFeedbackNotification(Meeting meeting,
												 InEventAlarmIntent context) {
		Intent intentOpenFeedback = new Intent (context, FeedbackActivity.class);
		intentOpenFeedback.putExtra("meetingID", meeting.getMeetingID());
		PendingIntent pIntentOpenFeedback = PendingIntent.getActivity(context,
				meeting.getMeetingID(), intentOpenFeedback,
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);
		int iconRefID = R.drawable.ic_stat_name;
		
		String text;
		
		// When the meeting's person is the signed-in user, the fixed "you" text is used; otherwise
		// the other person's name fills the format string.
		if (meeting.getPerson().getPersonID() == context.user.getPersonID()) {
			text = context.getString(R.string.notification_message_meeting_feedback_you);
		}
		else {
			text = String.format(context.getString(
					R.string.notification_message_meeting_feedback_with),
					meeting.getPerson().getName());
		}
		
		/* Creates a new Notification to inform the user */
		NotificationBuilderHelper notificationHelper = new NotificationBuilderHelper(CHANNEL_ID);
		Notification notification = notificationHelper.builder(context)
				.setContentTitle(context.getString(R.string.notification_title_meeting_feedback))
				.setContentText(text)
				.setSmallIcon(iconRefID)
				.setStyle(new NotificationCompat.BigTextStyle()
						.setBigContentTitle(context.getString(R.string.notification_title_meeting_feedback))
						.bigText(text)
						.setSummaryText(context.getString(R.string.buttonSendFeedback)))
				.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/2131689472"))
				.setContentIntent(pIntentOpenFeedback)
				.setAutoCancel(true)
				.build();

		notificationHelper.getNotificationManager(context).notify(meeting.getMeetingID(), notification);
	}

	/**
	 * An instance method because it uses this service's context to build its intents and
	 * resources.
	 */
	private void sendCheckInNotification(Meeting meeting) {
		Intent intentMeeting = new Intent (getApplicationContext(), MeetingSingleActivity.class);
		intentMeeting.putExtra("meetingID", meeting.getMeetingID());
		// Opens MeetingSingleActivity for this meeting; the request code is the meeting ID, as in
		// the feedback flow.
		PendingIntent pIntentMeeting = PendingIntent.getActivity(
				getApplicationContext(), meeting.getMeetingID(),
				intentMeeting, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);
		int iconRefID = R.drawable.ic_stat_name;

		/* Creates a new Notification to inform the user */
		NotificationBuilderHelper notificationHelper = new NotificationBuilderHelper(CHANNEL_ID);
		Notification notification = notificationHelper.builder(this)
				.setContentTitle(getString(R.string.text_meeting_with) + " " +
						meeting.getPerson().getName())
				.setContentText(getString(R.string.text_meeting_will_start_check_in))
				.setSmallIcon(iconRefID)
				.setSound(Uri.parse("android.resource://" + getApplicationContext().getPackageName()
						+ "/2131689472"))
				.setContentIntent(pIntentMeeting)
				.setAutoCancel(true)
				.build();

		// The ID matches the meeting feedback notification, so whichever of the two is posted
		// later replaces the other.
		notificationHelper.getNotificationManager(this).notify(meeting.getMeetingID(), notification);
	}
}
