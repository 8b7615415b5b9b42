/*
 * Maps a person to their latest chat message within an event, keyed by the person's id so each
 * person has at most one row. The date copies the last chat's date, or 0 when there is none.
 * saveToBD inserts the row or overwrites the existing one.
 */
package com.dalmeria.inevent.content;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

public class PersonChat {

    public static final String CHAT_ID_FIELD_NAME = "chat_id";
    public static final String PERSON_ID_FIELD_NAME = "person_id";

    public static final String EVENT_ID_FIELD_NAME = "event_id";

    /**
     * Not generated; the constructor copies the person's id here, so saving a new PersonChat for
     * the same person replaces the old row.
     */
    @DatabaseField(id=true)
    private int id;
    /**
     * foreignAutoRefresh makes ORMLite load the full Person and Chat when it reads this row.
     */
    @DatabaseField(foreign=true, foreignAutoRefresh=true)
    private Person person;
    @DatabaseField(foreign=true, foreignAutoRefresh=true)
    private Chat lastChat;
    /**
     * Without foreignAutoRefresh, a row read from the database has an Event with only its id
     * filled in.
     */
    @DatabaseField(foreign=true)
    private Event event;
    @DatabaseField
    private long date;

    public PersonChat() {

    }

    public PersonChat(Person person, Chat lastChat, Event event) {

        // person must not be null, since its id is read here; lastChat and event may be null.
        this.id = person.getPersonID();
        this.person = person;
        this.lastChat = lastChat;
        this.event = event;
        if (lastChat != null) {
            this.date = lastChat.getDate();
        } else {
            this.date = 0L;
        }

    }

    /**
     * Errors are printed and swallowed, so the caller cannot tell whether the save worked.
     */
    public void saveToBD(Context context) {

        DatabaseHelper dbHelper = ContentHelper.getDbHelper(context);

        try {
            Dao<PersonChat, Integer> personChatDao = dbHelper.getPersonChatDao();
            personChatDao.createOrUpdate(this);

        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Person getPerson() {
        return person;
    }

    public void setPerson(Person person) {
        this.person = person;
    }

    public Chat getLastChat() {
        return lastChat;
    }

    public void setLastChat(Chat lastChat) {
        this.lastChat = lastChat;
    }

    public Event getEvent() {
        return event;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }
}
