/*
 * Loads pages of materials from one endpoint, scoped either to an event or to one of its
 * activities. The two request events differ only in which object supplies the id. Each handler
 * passes null for the other id, and Retrofit drops null query values, so a request carries eventID
 * or activityID but never both. Both handlers answer with GotMaterials or GotMaterialsError, so
 * the answer alone does not show which kind of request produced a page.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Material;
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
 * The materials of an event or of one of its activities, page by page.
 */
public class MaterialsService extends AbstractService {

    public interface Calls {
        /**
         * A single find call serves both scopes; limit and offset are forwarded from the request
         * events unchanged.
         */
        @GET("?action=material.find")
        Call<List<Material>> find(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID, @Query("activityID") Integer activityID,
                                  @Query("limit") Integer limit, @Query("offset") Integer offset);
    }

    public MaterialsService(EventBus bus, Context context) {
        super(bus, Calls.class, context);
    }

    public static class GetMaterialsForEvent {
        public final Person user;
        public final Event event;
        public final int limit;
        public final int offset;

        public GetMaterialsForEvent(Person user, Event event, int limit, int offset) {
            this.user = user;
            this.event = event;
            this.limit = limit;
            this.offset = offset;
        }
    }

    public static class GetMaterialsForActivity {
        public final Person user;
        public final Lecture lecture;
        public final int limit;
        public final int offset;

        public GetMaterialsForActivity(Person user, Lecture lecture, int limit, int offset) {
            this.user = user;
            this.lecture = lecture;
            this.limit = limit;
            this.offset = offset;
        }
    }

    /**
     * Shared result type for event and activity requests; the response body holds one page of
     * Material records.
     */
    public static class GotMaterials {
        public final Response<List<Material>> response;

        public GotMaterials(Response<List<Material>> response) {
            this.response = response;
        }
    }

    public static class GotMaterialsError {
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGetMaterialsForEvent(GetMaterialsForEvent e) {
        // activityID is null, so only the event scope reaches the server.
        send(getCalls(Calls.class).find(e.user.getTokenID(), e.event.getEventID(), null, e.limit, e.offset), GotMaterials::new,
                new GotMaterialsError());
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGetMaterialsForActivity(GetMaterialsForActivity e) {
        // eventID is null, and the activity id is read from the Lecture with getActivityID.
        send(getCalls(Calls.class).find(e.user.getTokenID(), null, e.lecture.getActivityID(), e.limit, e.offset), GotMaterials::new,
                new GotMaterialsError());
    }
}
