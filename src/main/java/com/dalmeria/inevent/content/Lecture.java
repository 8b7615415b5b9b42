package com.dalmeria.inevent.content;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dalmeria.inevent.InEventAlarmIntent;
import com.dalmeria.inevent.InEventAlarmReceiver;
import com.dalmeria.inevent.service.LectureService;
import com.google.gson.JsonObject;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * An activity (session) of an event, keyed by the server's activityID. approved is the user's
 * enrolment: "1" enrolled and approved.
 */
public class Lecture extends SortableModel {
    public static final String ID_FIELD_NAME = "activityID";

    @DatabaseField(id = true)
    private int activityID;
    @DatabaseField
    private String eventID = "";
    @DatabaseField
    private String name = "";
    @DatabaseField
    private String description = "";
    @DatabaseField
    private String place = "";
    @DatabaseField
    private long dateBegin;
    @DatabaseField
    private long dateEnd;
    @DatabaseField
    private String approved = "";

    public Lecture() {
    }

    public Lecture(JsonObject obj) {
        activityID = parseInt(getWithEH(obj, "activityID"), 0);
        eventID = getWithEH(obj, "eventID");
        name = getWithEH(obj, "name");
        description = getWithEH(obj, "description");
        place = getWithEH(obj, "place");
        dateBegin = parseLong(getWithEH(obj, "dateBegin"), 0);
        dateEnd = parseLong(getWithEH(obj, "dateEnd"), 0);
        approved = getWithEH(obj, "approved");
    }

    /**
     * Stores a loaded schedule: its activities, and its meetings (records with a meetingID).
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLectureMeetingListSave(LectureService.LectureMeetingListSaveEvent event) {
        // Without a body or a context, nothing is stored, no alarm is set and no saved event is
        // posted.
        if (event.response.body() == null || event.context == null) {
            return;
        }
        try {
            Dao<Lecture, Integer> lectureDao = ContentHelper.getDbHelper(event.context).getLectureDao();
            for (JsonResponse record : event.response.body()) {
                Lecture lecture = new Lecture(record.self);
                // Activities and meetings come in one list. Meetings have activityID 0 and a
                // meetingID, and records with neither are skipped.
                if (lecture.getActivityID() != 0) {
                    lectureDao.createOrUpdate(lecture);
                } else if (parseInt(getWithEH(record.self, "meetingID"), 0) != 0) {
                    new Meeting(record.self).saveToBD(event.context);
                }
            }
        } catch (SQLException e) {
            // A database error stops storing the remaining records. Alarms and the saved event
            // still follow, so listeners always hear back.
            e.printStackTrace();
        }
        if (event.setupPushNotifications) {
            setAlarms(event);
        }
        EventBus.getDefault().post(new LectureService.LectureMeetingListSavedEvent());
    }

    /**
     * The user's notifications for a stored schedule, as alarms to InEventAlarmReceiver with the
     * extras InEventAlarmIntent reads: each enrolled activity's feedback at its end, each meeting's
     * check-in reminder at its start and feedback at its end, the event's feedback at its end. Each
     * has its own request code (the ID times four plus its kind), so none replaces another.
     */
    private static void setAlarms(LectureService.LectureMeetingListSaveEvent save) {
        for (JsonResponse record : save.response.body()) {
            Lecture lecture = new Lecture(record.self);
            int meetingID = parseInt(getWithEH(record.self, "meetingID"), 0);
            // Only activities whose enrolment is "1" get a feedback alarm.
            if (lecture.getActivityID() != 0 && lecture.getApproved().equals("1")) {
                // Request codes for ID 7: the activity uses 29, the meeting uses 30 and 31, and
                // the event uses 28.
                setAlarm(save.context, lecture.getDateEnd(), lecture.getActivityID() * 4 + 1, new Intent()
                        .putExtra("activityID", lecture.getActivityID()).putExtra("type", InEventAlarmIntent.ACTIVITY_FEEDBACK));
            } else if (lecture.getActivityID() == 0 && meetingID != 0) {
                Meeting meeting = new Meeting(record.self);
                setAlarm(save.context, meeting.getDateBegin(), meetingID * 4 + 2, new Intent().putExtra("meetingID", meetingID));
                setAlarm(save.context, meeting.getDateEnd(), meetingID * 4 + 3, new Intent()
                        .putExtra("meetingID", meetingID).putExtra("forFeedback", true));
            }
        }
        // An end date that parses to 0 lies in the past, so setAlarm sets nothing for it.
        setAlarm(save.context, parseLong(save.event.getDateEnd(), 0), save.event.getEventID() * 4, new Intent()
                .putExtra("eventID", save.event.getEventID()));
    }

    /**
     * An alarm at the time in Unix seconds; none for a time already past.
     */
    private static void setAlarm(Context context, long seconds, int requestCode, Intent extras) {
        // The multiplication is done in long, so converting seconds to milliseconds cannot
        // overflow.
        if (seconds * 1000 <= System.currentTimeMillis()) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // With the same request code and FLAG_UPDATE_CURRENT, the PendingIntent is reused and its
        // extras are replaced. Setting it again moves the alarm rather than adding a second one.
        alarmManager.set(AlarmManager.RTC_WAKEUP, seconds * 1000, PendingIntent.getBroadcast(context, requestCode,
                extras.setClass(context, InEventAlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public int getActivityID() {
        return activityID;
    }

    public String getEventID() {
        return eventID;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getPlace() {
        return place;
    }

    public long getDateBegin() {
        return dateBegin;
    }

    public long getDateEnd() {
        return dateEnd;
    }

    public String getApproved() {
        return approved;
    }

    public void setApproved(String approved) {
        this.approved = approved;
    }
}
