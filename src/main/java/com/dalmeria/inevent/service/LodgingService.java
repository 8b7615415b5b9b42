/*
 * Lists an event's lodging rooms and binds a person to a room, driven by request events on the
 * EventBus. Each handler runs on a background thread, builds a Retrofit call from the request's
 * raw tokenID and ids, and passes it to the inherited send. The list and enroll requests both use
 * LodgingErrorEvent as their error event. Requests carry a plain token rather than a Person, so
 * the senders must already have it.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Lodging;
import com.dalmeria.inevent.service.abstractions.AbstractService;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The event's lodging rooms, and enrolling a person in one.
 */
public class LodgingService extends AbstractService {

    public interface Calls {
        @GET("?action=lodging.find")
        Call<List<Lodging>> find(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID);

        /**
         * When personID is null, Retrofit leaves it out of the query, so only the token and
         * lodgingID are sent.
         */
        @GET("?action=lodging.person.bind")
        Call<JsonResponse> bind(@Query("tokenID") String tokenID, @Query("lodgingID") Integer lodgingID, @Query("personID") Integer personID);
    }

    public LodgingService(EventBus bus, Context context) {
        super(bus, Calls.class, context);
    }

    /**
     * source names the requester, handed back with the result.
     */
    public static class LodgingListEvent {
        public final String tokenID;
        public final int eventID;
        public final String source;

        public LodgingListEvent(String tokenID, int eventID, String source) {
            this.tokenID = tokenID;
            this.eventID = eventID;
            this.source = source;
        }
    }

    public static class LodgingListResultEvent {
        public final Response<List<Lodging>> response;
        public final String source;

        public LodgingListResultEvent(Response<List<Lodging>> response, String source) {
            this.response = response;
            this.source = source;
        }
    }

    /**
     * The list and enroll handlers share this error type, so a listener cannot tell from it which
     * request failed.
     */
    public static class LodgingErrorEvent {
    }

    /**
     * Enrols a person (the user, when personID is null) in a room.
     */
    public static class LodgingEnrollEvent {
        public final String tokenID;
        public final int lodgingID;
        public final Integer personID;

        public LodgingEnrollEvent(String tokenID, int lodgingID, Integer personID) {
            this.tokenID = tokenID;
            this.lodgingID = lodgingID;
            this.personID = personID;
        }
    }

    public static class LodgingEnrolledEvent {
        public final Response<JsonResponse> response;

        public LodgingEnrolledEvent(Response<JsonResponse> response) {
            this.response = response;
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLodgingList(final LodgingListEvent e) {
        // The lambda copies source from the request into the result. Several requesters can then
        // listen for LodgingListResultEvent and each keep only the answers tagged with their own
        // source.
        send(getCalls(Calls.class).find(e.tokenID, e.eventID), response -> new LodgingListResultEvent(response, e.source),
                new LodgingErrorEvent());
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLodgingEnroll(LodgingEnrollEvent e) {
        // lodgingID is boxed to Integer; a null personID is simply omitted from the URL.
        send(getCalls(Calls.class).bind(e.tokenID, e.lodgingID, e.personID), LodgingEnrolledEvent::new, new LodgingErrorEvent());
    }
}
