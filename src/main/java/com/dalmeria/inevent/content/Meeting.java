/*
 * Holds one meeting as a database row keyed by meetingID, with a reference to the partner Person
 * and the guests kept as JSON array text. The JSON constructor builds a partial partner from
 * personID, personName and personImage. saveToBD stores that partner only when no row exists for
 * its id, and then stores the meeting. checkIn sends the check-in request through DefAPI.
 */
package com.dalmeria.inevent.content;

import android.content.Context;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A meeting of the user with another person (the partner) at an event, with its guests; dates are
 * Unix seconds.
 */
public class Meeting extends AbstractModel {

    @DatabaseField(id = true)
    private int meetingID;
    @DatabaseField
    private int eventID;
    /**
     * Stored as the partner's personID; foreignAutoRefresh loads that Person row whenever the
     * meeting is read back.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Person person;
    @DatabaseField
    private long dateBegin;
    @DatabaseField
    private long dateEnd;
    @DatabaseField
    private String spot = "";
    /**
     * [{personID, personName, personImage, checkIn}]
     */
    @DatabaseField
    private String guests = "[]";

    public Meeting() {
    }

    public Meeting(JsonObject obj) {
        meetingID = parseInt(getWithEH(obj, "meetingID"), 0);
        eventID = parseInt(getWithEH(obj, "eventID"), 0);
        person = new Person();
        person.setPersonID(parseInt(getWithEH(obj, "personID"), 0));
        person.setName(getWithEH(obj, "personName"));
        person.setImage(getWithEH(obj, "personImage"));
        dateBegin = parseLong(getWithEH(obj, "dateBegin"), 0);
        dateEnd = parseLong(getWithEH(obj, "dateEnd"), 0);
        spot = getWithEH(obj, "spot");
        JsonElement guestList = obj.get("guests");
        guests = guestList != null && guestList.isJsonArray() ? guestList.toString() : "[]";
    }

    /**
     * Saves the meeting, and its partner unless the partner is already stored.
     */
    public void saveToBD(Context context) {
        try {
            DatabaseHelper dh = ContentHelper.getDbHelper(context);
            // A partner that already has a row is left alone, so the partial person from the
            // meeting record does not overwrite the fuller stored one through createOrUpdate.
            if (person != null && dh.getPersonDao().queryForId(person.getPersonID()) == null) {
                person.saveToBD(context);
            }
            dh.getMeetingDao().createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks the signed-in user in at the meeting.
     */
    public void checkIn(String tokenID, DefAPI api) {
        checkIn(tokenID, null, api);
    }

    /**
     * Checks a guest in at the meeting (an admin's call).
     */
    public void checkIn(String tokenID, int personID, DefAPI api) {
        checkIn(tokenID, String.valueOf(personID), api);
    }

    private void checkIn(String tokenID, String personID, DefAPI api) {
        HttpClientHelper client = new HttpClientHelper("api.events-host.example");
        client.addParamForGet("action", "meeting.checkin");
        client.addParamForGet("tokenID", tokenID);
        client.addParamForGet("meetingID", String.valueOf(meetingID));
        // A null id leaves personID out, which is how the two-argument overload checks in the
        // signed-in user.
        if (personID != null) {
            client.addParamForGet("personID", personID);
        }
        api.newRequest(client, 0, api.getDelegateReceiver());
    }

    public JSONArray getGuests() {
        // Malformed text gives an empty array. Each call returns a new array, so edits reach the
        // row only through setGuests followed by saveToBD.
        try {
            return new JSONArray(guests);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    public void setGuests(JSONArray guests) {
        this.guests = guests.toString();
    }

    public int getMeetingID() {
        return meetingID;
    }

    public int getEventID() {
        return eventID;
    }

    public Person getPerson() {
        return person;
    }

    public long getDateBegin() {
        return dateBegin;
    }

    public long getDateEnd() {
        return dateEnd;
    }

    public String getSpot() {
        return spot;
    }
}
