/*
 * Maps an event's tag (name, colour, category) to an ORMLite row keyed by the tag id. It can be
 * built from an org.json JSONObject or a Gson JsonObject. Both constructors map the type text to
 * the TYPE enum and default to person. onTagsLoaded saves every tag of a loaded list. Equality
 * compares ids only.
 */
package com.dalmeria.inevent.content;

import android.content.Context;
import android.util.Log;

import com.dalmeria.inevent.service.EventService;
import com.google.gson.JsonObject;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class Tag extends AbstractModel{

    public static final String ID_FIELD_NAME = "id";
    public static final String EVENT_ID_FIELD_NAME = "eventID";
    public static final String NAME_FIELD_NAME = "name";

    /**
     * Read from the "tagID" key. As the primary key, saving a tag with an existing id overwrites
     * that row.
     */
    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private int eventID;
    @DatabaseField
    private String name;
    @DatabaseField
    private String color;
    @DatabaseField
    private TYPE type;

    public Tag() {
    }

    public static enum TYPE {
        activity,
        person,
        speaker,
        sponsor
    }

    public Tag(int id, int eventID, String name, String color, TYPE type){
        this.id = id;
        this.eventID = eventID;
        this.name = name;
        this.color = color;
        this.type = type;
    }

    /**
     * Any type text other than the four known names becomes person; for example, "sponsor" gives
     * sponsor and "exhibitor" gives person. parseInt throws NumberFormatException when the tagID
     * or eventID value is not a decimal number.
     */
    public Tag(JSONObject json) {
        id = Integer.parseInt(getWithEH(json, "tagID"));
        eventID = Integer.parseInt(getWithEH(json, "eventID"));
        name = getWithEH(json, "name");
        color = getWithEH(json, "color");
        String tagType = getWithEH(json, "type");
        switch (tagType) {
            case "person":
                type = TYPE.person;
                break;
            case "activity":
                type = TYPE.activity;
                break;
            case "speaker":
                type = TYPE.speaker;
                break;
            case "sponsor":
                type = TYPE.sponsor;
                break;
            default:
                type = TYPE.person;
                break;
        }
    }

    /**
     * Mirrors the JSONObject constructor for Gson input; keep both switches in step when a new
     * TYPE is added.
     */
    public Tag(JsonObject json) {
        id = Integer.parseInt(getWithEH(json, "tagID"));
        eventID = Integer.parseInt(getWithEH(json, "eventID"));
        name = getWithEH(json, "name");
        color = getWithEH(json, "color");
        String tagType = getWithEH(json, "type");
        switch (tagType) {
            case "person":
                type = TYPE.person;
                break;
            case "activity":
                type = TYPE.activity;
                break;
            case "speaker":
                type = TYPE.speaker;
                break;
            case "sponsor":
                type = TYPE.sponsor;
                break;
            default:
                type = TYPE.person;
                break;
        }
    }

    /**
     * MAIN mode runs this on the UI thread, so every tag's database write happens there, one after
     * another. Nothing is saved when the body or the context is null.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTagsLoaded(EventService.TagListEvent event) {
        if (event.response.body() != null && event.context != null) {
            for (Tag tag : event.response.body()) {
                tag.saveToBD(event.context);
            }
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getEventID() {
        return eventID;
    }

    public void setEventID(int eventID) {
        this.eventID = eventID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public boolean isForActivity() {
        return type == TYPE.activity;
    }

    public TYPE getType() {
        return type;
    }

    public void setType(TYPE type) {
        this.type = type;
    }

    /**
     * Inserts or updates by id. A SQLException is printed and swallowed, so a failed save gives
     * the caller no signal.
     */
    public void saveToBD(Context context) {
        DatabaseHelper dbHelper = ContentHelper.getDbHelper(context);
        try {
            Dao<Tag, Integer> tagDao = dbHelper.getTagDao();
            tagDao.createOrUpdate(this);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Tag)) {
            return false;
        }
        Log.d("EQUALS", "TAGID1 == \'" + this.getId() + "\', TAGID2 == \'" + ((Tag)o).getId() + "\'");
        return (o instanceof Tag && ((Tag)o).getId() == this.getId());
    }

    @Override
    public String toString() {
        // Shows only name and type; id, eventID and colour are left out.
        return "NAME = " + name + ", TYPE = " + type;
    }
}
