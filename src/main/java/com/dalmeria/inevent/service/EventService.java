/*
 * Maps each event-data request on the EventBus to one Retrofit call, which runs on a background
 * thread through AbstractService.send, and posts the reply wrapped in a matching event. Requests
 * whose result a model stores carry a Context through to the reply event. Only the event list,
 * statistics and enrolment handlers supply an EventErrorEvent for failures; the others pass null
 * and supply no failure event.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.EventPrinter;
import com.dalmeria.inevent.content.EventTool;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.service.abstractions.AbstractService;
import com.dalmeria.inevent.service.abstractions.ErrorEvent;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Events: the user's events, one event, its placeholders and tags, and the badge kiosk's data
 * (printer settings, printed badges, lists, walk-up enrolment).
 */
public class EventService extends AbstractService {

    /**
     * Every call names its action in the query string and sends the user's token as tokenID; every
     * call but find also sends eventID.
     */
    public interface Calls {
        @GET("?action=event.find")
        Call<List<Event>> find(@Query("tokenID") String tokenID);

        @GET("?action=event.get")
        Call<Event> get(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID);

        @GET("?action=placeholder.find")
        Call<List<JsonResponse>> findPlaceholders(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID);

        @GET("?action=event.statistics.get")
        Call<List<JsonResponse>> statistics(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID);

        @GET("?action=event.tag.find")
        Call<List<Tag>> findTags(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID);

        @GET("?action=event.label.find")
        Call<JsonResponse> findPrintedLabels(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID);

        @GET("?action=event.list.find")
        Call<List<JsonResponse>> findLists(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID);

        @GET("?action=event.printer.get")
        Call<EventPrinter> getPrinter(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID);

        /**
         * The only POST: FormUrlEncoded is needed for the Field parameters, which put the new
         * person's details, password included, in the form body while token and event stay in the
         * query.
         */
        @FormUrlEncoded
        @POST("?action=event.person.enroll")
        Call<Person> enroll(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID,
                            @Field("name") String name, @Field("username") String username, @Field("email") String email,
                            @Field("password") String password, @Field("role") String role, @Field("company") String company);
    }

    public EventService(EventBus bus, Context context) {
        super(bus, Calls.class, context);
    }

    /**
     * Shortens getCalls(Calls.class), which every handler below uses.
     */
    private Calls calls() {
        return getCalls(Calls.class);
    }

    /**
     * Built here with a null throwable, so receivers learn that a request failed but get no cause
     * from it.
     */
    public static class EventErrorEvent extends ErrorEvent {
        public EventErrorEvent(Throwable throwable) {
            super(throwable);
        }
    }

    /**
     * Only the user's token is read from the Person; the reply lists that user's events.
     */
    public static class LoadEventListEvent {
        public final Person user;

        public LoadEventListEvent(Person user) {
            this.user = user;
        }
    }

    /**
     * Keeps the whole Response, so a receiver can check the status as well as read the list.
     */
    public static class EventListEvent {
        public final Response<List<Event>> response;

        public EventListEvent(Response<List<Event>> response) {
            this.response = response;
        }
    }

    public static class LoadEvent {
        public final Person user;
        public final Event event;

        public LoadEvent(Person user, Event event) {
            this.user = user;
            this.event = event;
        }
    }

    public static class EventLoaded {
        public final Response<Event> response;

        public EventLoaded(Response<Event> response) {
            this.response = response;
        }
    }

    public static class LoadStatisticsEvent {
        public final Person user;
        public final Event event;

        public LoadStatisticsEvent(Person user, Event event) {
            this.user = user;
            this.event = event;
        }
    }

    /**
     * The event's check-in figures: records of target and amount.
     */
    public static class StatisticsEvent {
        public final Response<List<JsonResponse>> response;

        public StatisticsEvent(Response<List<JsonResponse>> response) {
            this.response = response;
        }
    }

    /**
     * Takes tokenID and eventID directly rather than a Person and an Event; the context is handed
     * on unchanged to PlaceholdersLoadedEvent.
     */
    public static class FindPlaceholdersEvent {
        public final Context context;
        public final String tokenID;
        public final Integer eventID;

        public FindPlaceholdersEvent(Context context, String tokenID, Integer eventID) {
            this.context = context;
            this.tokenID = tokenID;
            this.eventID = eventID;
        }
    }

    public static class PlaceholdersLoadedEvent {
        public final Context context;
        public final Response<List<JsonResponse>> response;

        public PlaceholdersLoadedEvent(Context context, Response<List<JsonResponse>> response) {
            this.context = context;
            this.response = response;
        }
    }

    /**
     * The context rides through to TagListEvent for the subscriber that stores the tags.
     */
    public static class LoadTagsEvent {
        public final Person user;
        public final Event event;
        public final Context context;

        public LoadTagsEvent(Person user, Event event, Context context) {
            this.user = user;
            this.event = event;
            this.context = context;
        }
    }

    public static class TagListEvent {
        public final Response<List<Tag>> response;
        public final Context context;

        public TagListEvent(Response<List<Tag>> response, Context context) {
            this.response = response;
            this.context = context;
        }
    }

    /**
     * Asks EventTool to store an event's tool settings.
     */
    public static class EventToolSaveEvent {
        public final Context context;
        public final Response<EventTool> response;

        public EventToolSaveEvent(Context context, Response<EventTool> response) {
            this.context = context;
            this.response = response;
        }
    }

    public static class LoadPrintedLabels {
        public final Person user;
        public final Event event;

        public LoadPrintedLabels(Person user, Event event) {
            this.user = user;
            this.event = event;
        }
    }

    /**
     * self.list holds the personIDs whose badges were printed.
     */
    public static class EventPrintedLabelsLoaded {
        public final Response<JsonResponse> response;

        public EventPrintedLabelsLoaded(Response<JsonResponse> response) {
            this.response = response;
        }
    }

    /**
     * Unlike most load requests here, takes the raw token instead of a Person.
     */
    public static class LoadLists {
        public final String tokenID;
        public final Event event;

        public LoadLists(String tokenID, Event event) {
            this.tokenID = tokenID;
            this.event = event;
        }
    }

    public static class ListsEvent {
        public final Response<List<JsonResponse>> response;

        public ListsEvent(Response<List<JsonResponse>> response) {
            this.response = response;
        }
    }

    public static class LoadEventPrinter {
        public final Person user;
        public final Event event;

        public LoadEventPrinter(Person user, Event event) {
            this.user = user;
            this.event = event;
        }
    }

    public static class EventPrinterLoaded {
        public final Response<EventPrinter> response;

        public EventPrinterLoaded(Response<EventPrinter> response) {
            this.response = response;
        }
    }

    /**
     * Fields match the enroll form fields one to one; role and company are sent as the strings
     * given.
     */
    public static class EnrollFormPersonEvent {
        public final String tokenID;
        public final Event event;
        public final String name;
        public final String username;
        public final String email;
        public final String password;
        public final String role;
        public final String company;

        public EnrollFormPersonEvent(String tokenID, Event event, String name, String username, String email,
                                     String password, String role, String company) {
            this.tokenID = tokenID;
            this.event = event;
            this.name = name;
            this.username = username;
            this.email = email;
            this.password = password;
            this.role = role;
            this.company = company;
        }
    }

    /**
     * Wraps the created person as the server returned it.
     */
    public static class PersonEnrolledEvent {
        public final Response<Person> response;

        public PersonEnrolledEvent(Response<Person> response) {
            this.response = response;
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadEventList(LoadEventListEvent e) {
        // EventListEvent::new serves as the mapper: it takes the Response and wraps it.
        send(calls().find(e.user.getTokenID()), EventListEvent::new, new EventErrorEvent(null));
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadEvent(LoadEvent e) {
        // Passes null as the error event, so a failed single-event load gets no failure event from
        // this handler.
        send(calls().get(e.user.getTokenID(), e.event.getEventID()), EventLoaded::new, null);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadStatistics(LoadStatisticsEvent e) {
        // Posts StatisticsEvent with the raw list of records on a reply, and EventErrorEvent when
        // the call fails.
        send(calls().statistics(e.user.getTokenID(), e.event.getEventID()), StatisticsEvent::new, new EventErrorEvent(null));
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onFindPlaceholders(final FindPlaceholdersEvent e) {
        // The lambda captures the request so the reply carries the same context; a constructor
        // reference could not add it.
        send(calls().findPlaceholders(e.tokenID, e.eventID), response -> new PlaceholdersLoadedEvent(e.context, response), null);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadTags(final LoadTagsEvent e) {
        // Same pattern as the placeholders: the context from LoadTagsEvent is passed into
        // TagListEvent.
        send(calls().findTags(e.user.getTokenID(), e.event.getEventID()), response -> new TagListEvent(response, e.context), null);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadPrintedLabels(LoadPrintedLabels e) {
        // The reply is a single JsonResponse, not a list, unlike the other finds here.
        send(calls().findPrintedLabels(e.user.getTokenID(), e.event.getEventID()), EventPrintedLabelsLoaded::new, null);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadLists(LoadLists e) {
        // Uses the token held in the request, then the event id from its Event.
        send(calls().findLists(e.tokenID, e.event.getEventID()), ListsEvent::new, null);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadEventPrinter(LoadEventPrinter e) {
        // Posts EventPrinterLoaded on a reply and supplies no failure event.
        send(calls().getPrinter(e.user.getTokenID(), e.event.getEventID()), EventPrinterLoaded::new, null);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEnrollFormPerson(EnrollFormPersonEvent e) {
        // Posts PersonEnrolledEvent with the parsed Person on a reply and an EventErrorEvent on
        // failure.
        send(calls().enroll(e.tokenID, e.event.getEventID(), e.name, e.username, e.email, e.password, e.role, e.company),
                PersonEnrolledEvent::new, new EventErrorEvent(null));
    }
}
