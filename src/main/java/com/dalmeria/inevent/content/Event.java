/*
 * Models an event both as a row in the local database and as the JSON the server sends. Both JSON
 * constructors go through read, which copies the fields and keeps the whole object's text in json,
 * so fields without a column can still be reached later. get sends the event.get request through
 * DefAPI, saveToBD upserts the row, and populatePeople fills an in-memory list of the event's
 * people from the PersonEvent link table.
 */
package com.dalmeria.inevent.content;

import android.content.Context;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * An event, keyed by the server's eventID. Dates are Unix seconds held as strings.
 */
public class Event extends AbstractModel {
    public static final String ID_FIELD_NAME = "eventID";

    @DatabaseField(id = true)
    private int eventID;
    @DatabaseField
    private String name = "";
    @DatabaseField
    private String nickname = "";
    @DatabaseField
    private String cover = "";
    @DatabaseField
    private String address = "";
    @DatabaseField
    private String dateBegin = "";
    @DatabaseField
    private String dateEnd = "";
    @DatabaseField
    private boolean presential;
    @DatabaseField
    private boolean admin;
    @DatabaseField
    private boolean approved;
    /**
     * Holds the full server object as text, set by read; rows built by the no-argument constructor
     * start with an empty object.
     */
    @DatabaseField
    private String json = "{}";

    /**
     * The event's people as last loaded by populatePeople.
     */
    private List<Person> people;

    /**
     * Lets OrmLite build events from rows; fields keep their defaults until it sets them.
     */
    public Event() {
    }

    public Event(JsonObject obj) {
        read(obj);
    }

    public Event(JSONObject obj) {
        // The org.json object is turned into text and reparsed with Gson so both constructors can
        // share read.
        read(new JsonParser().parse(obj.toString()).getAsJsonObject());
    }

    private void read(JsonObject obj) {
        eventID = parseInt(getWithEH(obj, "eventID"), 0);
        name = getWithEH(obj, "name");
        nickname = getWithEH(obj, "nickname");
        cover = getWithEH(obj, "cover");
        address = getWithEH(obj, "address");
        dateBegin = getWithEH(obj, "dateBegin");
        dateEnd = getWithEH(obj, "dateEnd");
        // Only the exact string "1" makes these flags true; any other value reads as false.
        presential = getWithEH(obj, "presential").equals("1");
        admin = getWithEH(obj, "admin").equals("1");
        approved = getWithEH(obj, "approved").equals("1");
        json = obj.toString();
    }

    /**
     * Asks for the event through DefAPI; the reply holds the event in "data".
     */
    public static void get(String tokenID, String eventID, DefAPI api) {
        HttpClientHelper client = new HttpClientHelper("api.events-host.example");
        client.addParamForGet("action", "event.get");
        client.addParamForGet("tokenID", tokenID);
        client.addParamForGet("eventID", eventID);
        // Request code 0 and the API's own delegate receiver are used, so the reply goes to
        // whatever listens on that DefAPI.
        api.newRequest(client, 0, api.getDelegateReceiver());
    }

    public void saveToBD(Context context) {
        try {
            Dao<Event, Integer> eventDao = ContentHelper.getDbHelper(context).getEventDao();
            // createOrUpdate inserts a new row or overwrites the one with the same eventID; SQL
            // errors are only printed.
            eventDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the event's people (PersonEvent rows) from the database, by name; with onlyDownloaded,
     * only those that came with the event's people list.
     */
    public void populatePeople(DatabaseHelper dh, boolean onlyDownloaded) throws SQLException {
        QueryBuilder<PersonEvent, Integer> personEvents = dh.getPersonEventDao().queryBuilder();
        // This subquery selects the person ids linked to this event, and the IN clause below uses
        // it instead of a join.
        personEvents.selectColumns(PersonEvent.PERSON_ID_FIELD_NAME).where().eq(PersonEvent.EVENT_ID_FIELD_NAME, eventID);

        QueryBuilder<Person, Integer> persons = dh.getPersonDao().queryBuilder();
        if (onlyDownloaded) {
            // The extra condition keeps only people whose downloaded column is true.
            persons.where().in(Person.ID_FIELD_NAME, personEvents).and().eq("downloaded", true);
        } else {
            persons.where().in(Person.ID_FIELD_NAME, personEvents);
        }
        persons.orderBy("name", true);
        // The list is replaced on each call and stays null until the first call; rows come sorted
        // by name, ascending.
        people = new ArrayList<>(persons.query());
    }

    public List<Person> getPeople() {
        return people;
    }

    public String getJson() {
        return json;
    }

    public int getEventID() {
        return eventID;
    }

    public String getName() {
        return name;
    }

    public String getNickname() {
        return nickname;
    }

    public String getCover() {
        return cover;
    }

    public String getAddress() {
        return address;
    }

    public String getDateBegin() {
        return dateBegin;
    }

    public String getDateEnd() {
        return dateEnd;
    }

    public boolean isPresential() {
        return presential;
    }

    public boolean isAdmin() {
        return admin;
    }

    public boolean isApproved() {
        return approved;
    }

    @Override
    public boolean equals(Object o) {
        // Events are equal when their ids match, whatever their other fields hold, so a set or map
        // keeps one entry per eventID.
        return o instanceof Event && ((Event) o).eventID == eventID;
    }

    @Override
    public int hashCode() {
        return eventID;
    }
}
