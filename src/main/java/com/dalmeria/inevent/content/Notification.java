/*
 * Holds one notification row parsed from a server JSON object, either org.json or Gson, and stores
 * it through ORMLite. Its table key is a string built from timestamp, eventID, activityID and
 * text. The raw JSON is kept beside the parsed columns. An EventBus handler takes a list of
 * notifications from a NotificationService save event, gives each a running position and writes it
 * to the database. equals and hashCode compare only that built key, so two objects with the same
 * four values count as the same notification.
 */
package com.dalmeria.inevent.content;

import android.content.Context;
import android.util.Log;

import com.dalmeria.inevent.service.NotificationService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class Notification extends AbstractModel{
    /**
     * Names the newsID column for queries; the table's id column is generatedId, not newsID.
     */
    public static final String ID_FIELD_NAME = "newsID";

    public static final String CATEGORY_TYPE_ACTIVITY = "activity";

    public static final String TAG = "Notification";

    @DatabaseField
    public int newsID;
    @DatabaseField
    public String activityID;
    @DatabaseField
    public String questionID;
    @DatabaseField
    public String senderID;
    @DatabaseField
    public String receiverID;
    @DatabaseField
    public String feedbackID;
    @DatabaseField
    public String quizID;
    @DatabaseField
    public String eventID;
    @DatabaseField
    public String message;
    @DatabaseField
    public String categoryType;
    @DatabaseField
    public String adID;
    @DatabaseField
    public String image;
    @DatabaseField
    public String text;
    @DatabaseField
    public String type;
    @DatabaseField
    public String value;
    @DatabaseField
    public String senderName;
    @DatabaseField
    public String senderRole;
    @DatabaseField
    public String personName;
    @DatabaseField
    public String spot;
    @DatabaseField
    public String photo;
    @DatabaseField
    public int meetingID;
    @DatabaseField
    public int present;
    @DatabaseField
    public int absent;
    @DatabaseField
    public int rsvp;
    @DatabaseField
    public boolean answered;
    @DatabaseField
    public long timestamp;

    /**
     * With useGetSet, ORMLite reads this column through getGeneratedId(), so the stored key is
     * rebuilt from the current timestamp, eventID, activityID and text on every write, not taken
     * from the field as it stands.
     */
    @DatabaseField(useGetSet = true, id = true)
    public String generatedId;

    @DatabaseField
    public String jsonObject;

    /** Only for storing on BD */
    @DatabaseField
    public int currentIdx;


    public Notification() {
    }

    public Notification(JSONObject obj) {
        // Numeric keys go through parseInt or parseLong with 0 as the second argument, so the int
        // and long fields stay primitive.
        newsID = parseInt(getWithEH(obj, "newsID"), 0);
        activityID = getWithEH(obj, "activityID");
        questionID = getWithEH(obj, "questionID");
        senderID = getWithEH(obj, "senderID");
        receiverID = getWithEH(obj, "receiverID");
        feedbackID = getWithEH(obj, "feedbackID");
        quizID = getWithEH(obj, "quizID");
        eventID = getWithEH(obj, "eventID");
        message = getWithEH(obj, "message");
        categoryType = getWithEH(obj, "categoryType");
        adID = getWithEH(obj, "adID");
        image = getWithEH(obj, "image");
        text = getWithEH(obj, "text");
        type = getWithEH(obj, "type");
        value = getWithEH(obj, "value");
        senderName = getWithEH(obj, "senderName");
        senderRole = getWithEH(obj, "senderRole");
        personName = getWithEH(obj, "personName");
        spot = getWithEH(obj, "spot");
        photo = getWithEH(obj, "photo");
        meetingID = parseInt(getWithEH(obj, "meetingID"), 0);
        present = parseInt(getWithEH(obj, "present"), 0);
        absent = parseInt(getWithEH(obj, "absent"), 0);
        rsvp = parseInt(getWithEH(obj, "rsvp"), 0);
        // Only the exact string "1" sets answered; a value such as "true" or "yes" leaves it
        // false.
        answered = getWithEH(obj, "answered").equals("1");
        timestamp = parseLong(getWithEH(obj, "timestamp"), 0);
        // Must run after timestamp, eventID, activityID and text are set. Called any earlier it
        // would see defaults and give "0___".
        this.generatedId = getGeneratedId();
        // Keeps the whole payload, including keys that have no field here, so getJsonObject() can
        // return them later.
        this.jsonObject = obj.toString();
    }

    /**
     * Gson twin of the org.json constructor; both must read the same keys in the same order, or
     * the two sources build different keys for the same notification.
     */
    public Notification(JsonObject obj) {
        newsID = parseInt(getWithEH(obj, "newsID"), 0);
        activityID = getWithEH(obj, "activityID");
        questionID = getWithEH(obj, "questionID");
        senderID = getWithEH(obj, "senderID");
        receiverID = getWithEH(obj, "receiverID");
        feedbackID = getWithEH(obj, "feedbackID");
        quizID = getWithEH(obj, "quizID");
        eventID = getWithEH(obj, "eventID");
        message = getWithEH(obj, "message");
        categoryType = getWithEH(obj, "categoryType");
        adID = getWithEH(obj, "adID");
        image = getWithEH(obj, "image");
        text = getWithEH(obj, "text");
        type = getWithEH(obj, "type");
        value = getWithEH(obj, "value");
        senderName = getWithEH(obj, "senderName");
        senderRole = getWithEH(obj, "senderRole");
        personName = getWithEH(obj, "personName");
        spot = getWithEH(obj, "spot");
        photo = getWithEH(obj, "photo");
        meetingID = parseInt(getWithEH(obj, "meetingID"), 0);
        present = parseInt(getWithEH(obj, "present"), 0);
        absent = parseInt(getWithEH(obj, "absent"), 0);
        rsvp = parseInt(getWithEH(obj, "rsvp"), 0);
        answered = getWithEH(obj, "answered").equals("1");
        timestamp = parseLong(getWithEH(obj, "timestamp"), 0);
        this.generatedId = getGeneratedId();
        this.jsonObject = obj.toString();
    }

    /**
     * ASYNC mode makes EventBus call this on a background thread, so the database writes stay off
     * the caller's thread. It only fires on an instance registered with EventBus.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onNotificationListSave(NotificationService.NotificationListSaveEvent event) {

        Log.d(TAG, "onNotificationListSave triggered!");

        // body() can be null; the null check below then skips the whole batch without saving
        // anything.
        List<Notification> response = event.response.body();

        if(response != null && event.context != null) {
            // An empty list saves nothing; a null context also skips the batch.
            for(int i = 0; i < response.size(); ++i) {
                Notification notification = response.get(i);
                // Stores the absolute position across pages. For example, with currentOffset 20
                // the third item (i = 2) gets currentIdx 22, so later pages continue the numbering
                // of earlier ones.
                notification.setCurrentIdx(event.currentOffset + i);
                // Each row is written on its own; an SQLException on one is printed and the loop
                // goes on with the next.
                saveToBD(event.context, notification);
            }
        }
    }

    /**
     * Joins the four values with underscores and turns null strings into empty ones. For example,
     * timestamp 1500, eventID "7", activityID null and text "Hi" give "1500_7__Hi". The same
     * notification fetched twice gives the same key, so createOrUpdate overwrites the row instead
     * of adding a second one.
     */
    public String getGeneratedId() {
        return String.format("%s_%s_%s_%s" , timestamp, eventID != null ? eventID : "", activityID != null ? activityID : "", text != null ? text : "");
    }

    /**
     * ORMLite calls this when loading a row. The id column is read through getGeneratedId() on
     * write, so a value set here does not change the stored key.
     */
    public void setGeneratedId(String id) {
        this.generatedId = id;
    }

    public int getNewsID() {
        return newsID;
    }

    public void setNewsID(int newsID) {
        this.newsID = newsID;
    }

    public String getActivityID() {
        return activityID;
    }

    public void setActivityID(String activityID) {
        this.activityID = activityID;
    }

    public String getQuestionID() {
        return questionID;
    }

    public void setQuestionID(String questionID) {
        this.questionID = questionID;
    }

    public String getSenderID() {
        return senderID;
    }

    public void setSenderID(String senderID) {
        this.senderID = senderID;
    }

    public String getReceiverID() {
        return receiverID;
    }

    public void setReceiverID(String receiverID) {
        this.receiverID = receiverID;
    }

    public String getFeedbackID() {
        return feedbackID;
    }

    public void setFeedbackID(String feedbackID) {
        this.feedbackID = feedbackID;
    }

    public String getQuizID() {
        return quizID;
    }

    public void setQuizID(String quizID) {
        this.quizID = quizID;
    }

    public String getEventID() {
        return eventID;
    }

    public void setEventID(String eventID) {
        this.eventID = eventID;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getCategoryType() {
        return categoryType;
    }

    public void setCategoryType(String categoryType) {
        this.categoryType = categoryType;
    }

    public String getAdID() {
        return adID;
    }

    public void setAdID(String adID) {
        this.adID = adID;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getSenderRole() {
        return senderRole;
    }

    public void setSenderRole(String senderRole) {
        this.senderRole = senderRole;
    }

    public String getPersonName() {
        return personName;
    }

    public void setPersonName(String personName) {
        this.personName = personName;
    }

    public String getSpot() {
        return spot;
    }

    public void setSpot(String spot) {
        this.spot = spot;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public int getMeetingID() {
        return meetingID;
    }

    public void setMeetingID(int meetingID) {
        this.meetingID = meetingID;
    }

    public int getPresent() {
        return present;
    }

    public void setPresent(int present) {
        this.present = present;
    }

    public int getAbsent() {
        return absent;
    }

    public void setAbsent(int absent) {
        this.absent = absent;
    }

    public boolean isAnswered() {
        return answered;
    }

    public void setAnswered(boolean answered) {
        this.answered = answered;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getRsvp() {
        return rsvp;
    }

    public void setRsvp(int rsvp) {
        this.rsvp = rsvp;
    }

    /**
     * Parses the stored string on every call and returns a new object; changes to it are not
     * written back into jsonObject.
     */
    public JsonObject getJsonObject() {
        return new JsonParser().parse(jsonObject).getAsJsonObject();
    }

    public void setJsonObject(String jsonObject) {
        this.jsonObject = jsonObject;
    }

    public int getCurrentIdx() {
        return currentIdx;
    }

    public void setCurrentIdx(int currentIdx) {
        this.currentIdx = currentIdx;
    }

    /**
     * Fetches the notification DAO from the shared database helper, then inserts the row or
     * updates it by its generatedId key. An SQLException is printed and swallowed, so the caller
     * is never told the save failed.
     */
    private void saveToBD(Context context, Notification notification) {
        try {
            DatabaseHelper dh = ContentHelper.getDbHelper(context);
            Dao<Notification, Integer> dao = dh.getNotificationDao();
            dao.createOrUpdate(notification);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Notification)) return false;

        Notification that = (Notification) o;

        // Compares the generatedId field as stored, not a value rebuilt by getGeneratedId(); two
        // null keys count as equal.
        return generatedId != null ? generatedId.equals(that.generatedId) : that.generatedId == null;

    }

    @Override
    public int hashCode() {
        // Hashes the same field equals() compares, so equal notifications hash alike; a null key
        // hashes to 0.
        return generatedId != null ? generatedId.hashCode() : 0;
    }
}
