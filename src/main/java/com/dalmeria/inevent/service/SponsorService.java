/*
 * Fetches an event's sponsors over the event bus. A LoadSponsorsEvent reaches onLoadSponsors on a
 * background thread, which sends sponsor.find with the user's token and the event's ID through
 * send. The reply is a SponsorsLoadedEvent holding the raw response, and its list stays as generic
 * JsonResponse records rather than a sponsor type.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Person;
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
 * An event's sponsors.
 */
public class SponsorService extends AbstractService {

    public interface Calls {
        @GET("?action=sponsor.find")
        Call<List<JsonResponse>> find(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID);
    }

    public SponsorService(EventBus bus, Context context) {
        super(bus, Calls.class, context);
    }

    public static class LoadSponsorsEvent {
        public final Person user;
        public final Event event;

        public LoadSponsorsEvent(Person user, Event event) {
            this.user = user;
            this.event = event;
        }
    }

    public static class SponsorsLoadedEvent {
        /**
         * The body is null when the status is not 2xx, so subscribers cannot rely on a list being
         * present.
         */
        public final Response<List<JsonResponse>> response;

        public SponsorsLoadedEvent(Response<List<JsonResponse>> response) {
            this.response = response;
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadSponsors(LoadSponsorsEvent e) {
        // No error event is supplied, as in QuestionService.
        send(getCalls(Calls.class).find(e.user.getTokenID(), e.event.getEventID()), SponsorsLoadedEvent::new, null);
    }
}
