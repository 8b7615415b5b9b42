/*
 * Speaker record stored through ORMLite with speakerID as its primary key, filled either from a
 * server JSON object or by the ORM through the empty constructor.
 */
package com.dalmeria.inevent.content;

import com.google.gson.JsonObject;
import com.j256.ormlite.field.DatabaseField;

/**
 * A speaker of an event, keyed by the server's speakerID.
 */
public class Speaker extends AbstractModel {

    @DatabaseField(id = true)
    private int speakerID;
    @DatabaseField
    private String name = "";

    public Speaker() {
    }

    public Speaker(JsonObject obj) {
        speakerID = parseInt(getWithEH(obj, "speakerID"), 0);
        name = getWithEH(obj, "name");
    }

    public int getSpeakerID() {
        return speakerID;
    }

    public String getName() {
        return name;
    }
}
