/*
 * Turns check-in and check-out events into one of two GET calls, one for the event as a whole and
 * one for a single activity. It posts the server's reply as CheckInOutSuccessEvent, or an empty
 * CheckInOutErrorEvent on failure. Check-out events subclass the check-in ones, so each pair
 * shares one handler, which picks the value sent from the event's runtime class.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.service.abstractions.AbstractService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Checking a person in or out at the event or at one of its activities; date is Unix seconds.
 */
public class CheckInOutService extends AbstractService {

    /**
     * Both calls take value and date as strings, so the caller formats the Unix seconds in date
     * itself.
     */
    public interface Calls {
        @GET("?action=event.person.checkin")
        Call<JsonResponse> event(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID, @Query("personID") Integer personID,
                                 @Query("value") String value, @Query("date") String date);

        @GET("?action=activity.person.checkin")
        Call<JsonResponse> activity(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID, @Query("activityID") Integer activityID,
                                    @Query("personID") Integer personID, @Query("value") String value, @Query("date") String date);
    }

    public CheckInOutService(EventBus bus, Context context) {
        super(bus, Calls.class, context);
    }

    public static class CheckInAtEventEvent {
        public final String tokenID;
        public final int eventID;
        public final int personID;
        public final String date;

        public CheckInAtEventEvent(String tokenID, int eventID, int personID, String date) {
            this.tokenID = tokenID;
            this.eventID = eventID;
            this.personID = personID;
            this.date = date;
        }
    }

    /**
     * Posting this also reaches onCheckAtEvent, since EventBus by default delivers an event to
     * subscribers of its superclasses.
     */
    public static class CheckOutAtEventEvent extends CheckInAtEventEvent {
        public CheckOutAtEventEvent(String tokenID, int eventID, int personID, String date) {
            super(tokenID, eventID, personID, date);
        }
    }

    public static class CheckInAtActivityEvent {
        public final String tokenID;
        public final int eventID;
        public final int activityID;
        public final int personID;
        public final String date;

        public CheckInAtActivityEvent(String tokenID, int eventID, int activityID, int personID, String date) {
            this.tokenID = tokenID;
            this.eventID = eventID;
            this.activityID = activityID;
            this.personID = personID;
            this.date = date;
        }
    }

    /**
     * Reaches onCheckAtActivity through the same superclass delivery.
     */
    public static class CheckOutAtActivityEvent extends CheckInAtActivityEvent {
        public CheckOutAtActivityEvent(String tokenID, int eventID, int activityID, int personID, String date) {
            super(tokenID, eventID, activityID, personID, date);
        }
    }

    /**
     * The server's reply (self.present, or self.code when refused) for the person and the value
     * asked for ("1" in, "0" out).
     */
    public static class CheckInOutSuccessEvent {
        public final JsonResponse jsonResponse;
        public final Integer personID;
        public final String value;
        /**
         * The HTTP status; Retrofit gives a null body() when the status is not 2xx, so
         * jsonResponse can be null while code still tells what happened.
         */
        public final int code;

        /**
         * Reads body and status at construction, so the event holds the parsed reply rather than
         * the Response itself.
         */
        public CheckInOutSuccessEvent(Response<JsonResponse> response, Integer personID, String value) {
            this.jsonResponse = response.body();
            this.personID = personID;
            this.value = value;
            this.code = response.code();
        }
    }

    public static class CheckInOutErrorEvent {
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onCheckAtEvent(final CheckInAtEventEvent e) {
        // Both classes arrive at this method, so the runtime class decides: a CheckOutAtEventEvent
        // sends "0", a plain CheckInAtEventEvent sends "1".
        final String value = e instanceof CheckOutAtEventEvent ? "0" : "1";
        send(getCalls(Calls.class).event(e.tokenID, e.eventID, e.personID, value, e.date),
                response -> new CheckInOutSuccessEvent(response, e.personID, value), new CheckInOutErrorEvent());
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onCheckAtActivity(final CheckInAtActivityEvent e) {
        // Same choice for activities: a CheckOutAtActivityEvent gives "0", anything else "1".
        final String value = e instanceof CheckOutAtActivityEvent ? "0" : "1";
        send(getCalls(Calls.class).activity(e.tokenID, e.eventID, e.activityID, e.personID, value, e.date),
                response -> new CheckInOutSuccessEvent(response, e.personID, value), new CheckInOutErrorEvent());
    }
}
