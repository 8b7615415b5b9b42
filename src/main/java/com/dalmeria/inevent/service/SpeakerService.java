/*
 * Downloads an event's speakers and writes them to the local database instead of replying on the
 * bus. onLoadSpeakers runs on a background thread and executes speaker.find synchronously. For
 * each record it saves the speaker, links it to the event, and links it to each listed activity
 * already stored in the lecture table. Nothing is posted back, so results are seen only through
 * the database, and a null body, an I/O error or a database error all end the handler without any
 * event.
 */
package com.dalmeria.inevent.service;

import android.app.Activity;
import android.content.Context;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Speaker;
import com.dalmeria.inevent.content.SpeakerEvent;
import com.dalmeria.inevent.content.SpeakerLecture;
import com.dalmeria.inevent.service.abstractions.AbstractService;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Stores an event's speakers, linked to the event and to their activities.
 */
public class SpeakerService extends AbstractService {

    public interface Calls {
        @GET("?action=speaker.find")
        Call<List<JsonResponse>> find(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID);
    }

    public SpeakerService(EventBus bus, Context context) {
        super(bus, Calls.class, context);
    }

    public static class LoadSpeakersEvent {
        public final Person user;
        public final Event event;
        public final Activity activity;

        public LoadSpeakersEvent(Person user, Event event, Activity activity) {
            this.user = user;
            this.event = event;
            this.activity = activity;
        }
    }

    /**
     * Each record is a speaker with the activityIDs it speaks at ("activities").
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadSpeakers(LoadSpeakersEvent e) {
        try {
            // execute() blocks this thread, which the ASYNC mode keeps apart from the poster's
            // thread, and because send is bypassed no reply event is posted.
            Response<List<JsonResponse>> response = getCalls(Calls.class).find(e.user.getTokenID(), e.event.getEventID()).execute();
            // A null body, as on a non-2xx status, leaves the database untouched.
            if (response.body() == null) {
                return;
            }
            DatabaseHelper dh = ContentHelper.getDbHelper(e.activity);
            for (JsonResponse record : response.body()) {
                Speaker speaker = new Speaker(record.self);
                // ORMLite's createOrUpdate updates the row that already has this speaker's ID
                // instead of inserting a second one.
                dh.getSpeakerDao().createOrUpdate(speaker);
                new SpeakerEvent(speaker, e.event).saveToBD(e.activity);
                JsonElement activities = record.self.get("activities");
                if (activities != null && activities.isJsonArray()) {
                    for (JsonElement activityID : activities.getAsJsonArray()) {
                        // An activity ID with no stored lecture gives null and is skipped, so
                        // lectures must already be in the database for links to form; for example,
                        // activities [12, 40] with only 12 stored yield one SpeakerLecture.
                        Lecture lecture = dh.getLectureDao().queryForId(activityID.getAsInt());
                        if (lecture != null) {
                            new SpeakerLecture(speaker, lecture).saveToBD(e.activity);
                        }
                    }
                }
            }
        } catch (IOException | SQLException failure) {
            // An exception stops the loop at the failing record, records saved before it stay
            // saved, and only a stack trace is printed.
            failure.printStackTrace();
        }
    }
}
