/*
 * Fetches one page of an event's photos over the event bus. A GetPhotosEvent posted on the bus
 * reaches onGetPhotos on a background thread. The handler builds the photo.find request from the
 * user's token, the event's ID and the page bounds, and hands it to the shared send helper. The
 * reply is a GotPhotosEvent holding the raw Retrofit response, and GotPhotosErrorEvent is given as
 * the error event.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Photo;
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
 * The event's photo gallery, page by page.
 */
public class PhotoService extends AbstractService {

    public interface Calls {
        @GET("?action=photo.find")
        Call<List<Photo>> find(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID,
                               @Query("limit") Integer limit, @Query("offset") Integer offset);
    }

    public PhotoService(EventBus bus, Context context) {
        super(bus, Calls.class, context);
    }

    public static class GetPhotosEvent {
        public final Person user;
        public final Event event;
        /**
         * Limit and offset go into the query parameters unchanged, so any paging arithmetic is
         * left to whoever posts the event.
         */
        public final int limit;
        public final int offset;

        public GetPhotosEvent(Person user, Event event, int limit, int offset) {
            this.user = user;
            this.event = event;
            this.limit = limit;
            this.offset = offset;
        }
    }

    public static class GotPhotosEvent {
        /**
         * Holds the whole Retrofit response rather than only the list, and its body is null when
         * the status is not 2xx.
         */
        public final Response<List<Photo>> response;

        public GotPhotosEvent(Response<List<Photo>> response) {
            this.response = response;
        }
    }

    public static class GotPhotosErrorEvent {
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGetPhotos(GetPhotosEvent e) {
        send(getCalls(Calls.class).find(e.user.getTokenID(), e.event.getEventID(), e.limit, e.offset), GotPhotosEvent::new,
                new GotPhotosErrorEvent());
    }
}
