/*
 * Maps one stream of an activity to an ORMLite table row: two stream URLs (rtmp, rtsp), a
 * recording and begin and end times. The JSON constructor copies fields through getWithEH and
 * parses the numeric ones. saveToBD inserts the row or updates the existing one keyed by streamID.
 */
package com.dalmeria.inevent.content;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

import org.json.JSONObject;

public class Stream extends AbstractModel {

    public final static String ID_FIELD_NAME = "streamID";

    /**
     * The primary key, so createOrUpdate replaces an existing row with the same streamID instead
     * of adding a second one.
     */
    @DatabaseField(id = true)
    private int streamID;
    @DatabaseField
    private int lectureID;
    @DatabaseField
    private String rtmp;
    @DatabaseField
    private String rtsp;
    @DatabaseField
    private String recording;
    @DatabaseField
    private long dateBegin;
    @DatabaseField
    private long dateEnd;

    public Stream() {}

    /**
     * JSON keys differ from field names: "activityStreamID" feeds streamID and "activityID" feeds
     * lectureID. If a looked-up value is not a decimal number, parseInt or parseLong throws
     * NumberFormatException and no Stream is built.
     */
    public Stream(JSONObject json) {
        streamID = Integer.parseInt(getWithEH(json, "activityStreamID"));
        lectureID = Integer.parseInt(getWithEH(json, "activityID"));
        rtmp = getWithEH(json, "rtmp");
        rtsp = getWithEH(json, "rtsp");
        recording = getWithEH(json, "recording");
        dateBegin = Long.parseLong(getWithEH(json, "dateBegin"));
        dateEnd = Long.parseLong(getWithEH(json, "dateEnd"));
    }

    public int getStreamID() {
        return streamID;
    }

    public void setStreamID(int streamID) {
        this.streamID = streamID;
    }

    public int getLectureID() {
        return lectureID;
    }

    public void setLectureID(int lectureID) {
        this.lectureID = lectureID;
    }

    public String getRtmp() {
        return rtmp;
    }

    public void setRtmp(String rtmp) {
        this.rtmp = rtmp;
    }

    public String getRtsp() {
        return rtsp;
    }

    public void setRtsp(String rtsp) {
        this.rtsp = rtsp;
    }

    public String getRecording() {
        return recording;
    }

    public void setRecording(String recording) {
        this.recording = recording;
    }

    public long getDateBegin() {
        return dateBegin;
    }

    public void setDateBegin(long dateBegin) {
        this.dateBegin = dateBegin;
    }

    public long getDateEnd() {
        return dateEnd;
    }

    public void setDateEnd(long dateEnd) {
        this.dateEnd = dateEnd;
    }

    /**
     * A SQLException is printed and swallowed, so the caller cannot tell whether the row was
     * written.
     */
    public void saveToBD(Context context) {
        DatabaseHelper dbHelper = ContentHelper.getDbHelper(context);
        try {
            Dao<Stream, Integer> streamDao = dbHelper.getStreamDao();
            streamDao.createOrUpdate(this);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
