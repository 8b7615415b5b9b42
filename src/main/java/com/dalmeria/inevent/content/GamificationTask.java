/*
 * Holds one gamification task of an event as a database row keyed by gamificationID. It is built
 * from a server JSON record, or left empty for the ORM to fill, and exposes read-only getters.
 */
package com.dalmeria.inevent.content;

import com.google.gson.JsonObject;
import com.j256.ormlite.field.DatabaseField;

/**
 * A mission of an event. done: the user sent it; confirmed: an organiser accepted it.
 */
public class GamificationTask extends AbstractModel {

    @DatabaseField(id = true)
    private int gamificationID;
    @DatabaseField
    private int eventID;
    @DatabaseField
    private String name = "";
    @DatabaseField
    private String description = "";
    @DatabaseField
    private int points;
    @DatabaseField
    private boolean done;
    @DatabaseField
    private boolean confirmed;

    public GamificationTask() {
    }

    /**
     * Each field is read through getWithEH. Numbers go through parseInt with 0 as the fallback.
     * done and confirmed are true only when the text is exactly "1", so "0" and "true" both give
     * false.
     */
    public GamificationTask(JsonObject obj) {
        gamificationID = parseInt(getWithEH(obj, "gamificationID"), 0);
        eventID = parseInt(getWithEH(obj, "eventID"), 0);
        name = getWithEH(obj, "name");
        description = getWithEH(obj, "description");
        points = parseInt(getWithEH(obj, "points"), 0);
        done = getWithEH(obj, "done").equals("1");
        confirmed = getWithEH(obj, "confirmed").equals("1");
    }

    public int getGamificationID() {
        return gamificationID;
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

    public int getPoints() {
        return points;
    }

    public boolean isDone() {
        return done;
    }

    public boolean isConfirmed() {
        return confirmed;
    }
}
