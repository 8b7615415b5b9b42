/*
 * Stores how long an event's tool period lasts, keyed by event id, built from org.json or Gson
 * objects and saved through ORMLite. refresh sends a GET request for the tool data.
 * onEventToolSave, an EventBus subscriber run on a background thread, saves the object carried in
 * the response body.
 */
package com.dalmeria.inevent.content;

import android.content.Context;
import android.util.Log;

import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.HttpClientHelper;
import com.dalmeria.inevent.service.EventService;
import com.google.gson.JsonObject;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class EventTool extends AbstractModel {
    public final static String TAG = "EventTool";

    @DatabaseField(id = true)
    private int eventID;

    @DatabaseField
    private Duration duration;

    /**
     * Both JSON constructors read the id and duration the same way; a non-numeric id throws
     * NumberFormatException out of the constructor.
     */
    public EventTool(JSONObject obj) {
        eventID = Integer.parseInt(getWithEH(obj, ID_FIELD_NAME));
        setDuration(getWithEH(obj, "duration"));
    }

    public EventTool(JsonObject obj) {
        eventID = Integer.parseInt(getWithEH(obj, ID_FIELD_NAME));
        setDuration(getWithEH(obj, "duration"));
    }

    /**
     * With full the duration becomes week; otherwise it stays null.
     */
    public EventTool(int eventID, boolean full) {
        this.eventID = eventID;
        if (full) {
            this.duration = Duration.week;
        }
    }

    public EventTool() {
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventToolSave(EventService.EventToolSaveEvent ev) {
        Log.d(TAG, "onEventToolSave triggered!");
        if (ev.context != null && ev.response.body() != null)
            ev.response.body().saveToBD(ev.context);
    }

    /**
     * Builds a GET with action event.tool.get and the event id, then passes it to api with request
     * code 0 and the api's own delegate receiver.
     */
    public static void refresh(int eventID, DefAPI api) {
        HttpClientHelper client = new HttpClientHelper("api.events-host.example");

        client.addParamForGet("action", "event.tool.get");
        client.addParamForGet("eventID", String.valueOf(eventID));

        api.newRequest(client, 0, api.getDelegateReceiver());
    }

    public void saveToBD(Context context) {
        DatabaseHelper dh = ContentHelper.getDbHelper(context);

        try {
            Dao<EventTool, Integer> eventToolDao = dh.getEventToolDao();

            eventToolDao.createOrUpdate(this);
        } catch(SQLException e) {
            e.printStackTrace();
        }
    }

    public int getEventID() {
        return eventID;
    }

    public void setEventID(int eventID) {
        this.eventID = eventID;
    }

    public Duration getDuration() {
        return duration;
    }

    public void setDuration(Duration duration) {
        this.duration = duration;
    }

    /**
     * Maps "week", "month" and "year" to the enum. default shares the week case, so any other
     * string, such as "day", also gives week. A null string throws NullPointerException from the
     * switch.
     */
    public void setDuration(String duration) {
        switch(duration) {
            default:
            case "week":
                this.duration = Duration.week;
                break;

            case "month":
                this.duration = Duration.month;
                break;

            case "year":
                this.duration = Duration.year;
                break;
        }
    }

    public enum Duration {
        week, month, year
    }

    public static final String ID_FIELD_NAME = "eventID";
}
