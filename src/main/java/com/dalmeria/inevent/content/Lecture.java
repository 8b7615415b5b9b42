package com.dalmeria.inevent.content;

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
        if (event.response.body() == null || event.context == null) {
            return;
        }
        try {
            Dao<Lecture, Integer> lectureDao = ContentHelper.getDbHelper(event.context).getLectureDao();
            for (JsonResponse record : event.response.body()) {
                Lecture lecture = new Lecture(record.self);
                if (lecture.getActivityID() != 0) {
                    lectureDao.createOrUpdate(lecture);
                } else if (parseInt(getWithEH(record.self, "meetingID"), 0) != 0) {
                    new Meeting(record.self).saveToBD(event.context);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        EventBus.getDefault().post(new LectureService.LectureMeetingListSavedEvent());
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
