/*
 * Holds one lodging room of an event as a database row keyed by lodgingID. It is built from a
 * server JSON record and written back with saveToBD.
 */
package com.dalmeria.inevent.content;

import android.content.Context;

import com.google.gson.JsonObject;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

/**
 * A lodging room of an event, with its capacity and how many are in it.
 */
public class Lodging extends AbstractModel {

    @DatabaseField(id = true)
    private int lodgingID;
    @DatabaseField
    private int eventID;
    @DatabaseField
    private String name = "";
    @DatabaseField
    private String description = "";
    @DatabaseField
    private int capacity;
    @DatabaseField
    private int occupants;
    @DatabaseField
    private boolean enrolled;

    public Lodging() {
    }

    /**
     * Numbers go through parseInt with 0 as the fallback. enrolled is true only for the text "1".
     */
    public Lodging(JsonObject obj) {
        lodgingID = parseInt(getWithEH(obj, "lodgingID"), 0);
        eventID = parseInt(getWithEH(obj, "eventID"), 0);
        name = getWithEH(obj, "name");
        description = getWithEH(obj, "description");
        capacity = parseInt(getWithEH(obj, "capacity"), 0);
        occupants = parseInt(getWithEH(obj, "occupants"), 0);
        enrolled = getWithEH(obj, "enrolled").equals("1");
    }

    /**
     * createOrUpdate inserts a new lodgingID or overwrites the stored row. A database error is
     * only printed, so the caller gets no sign of it.
     */
    public void saveToBD(Context context) {
        try {
            ContentHelper.getDbHelper(context).getLodgingDao().createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public int getLodgingID() {
        return lodgingID;
    }

    public int getEventID() {
        return eventID;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getCapacity() {
        return capacity;
    }

    public int getOccupants() {
        return occupants;
    }

    public boolean isEnrolled() {
        return enrolled;
    }
}
