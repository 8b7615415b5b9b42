/*
 * Turns people-related requests posted on the EventBus into server calls and answers with result
 * events. Most handlers go through the inherited send with a mapping from response to event, with
 * PersonErrorEvent as the error event. onRefreshAuthenticatedEventPerson goes further and stores
 * the fetched person locally and as the signed-in user. A people-list request that carries a
 * Context skips send: streamPeopleList streams it straight into the database and posts its own
 * progress, finish and failure events. onPeopleListSave only writes to the database, linking each
 * person to the event at most once.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.service.abstractions.AbstractService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.j256.ormlite.dao.Dao;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import okhttp3.ResponseBody;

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
import retrofit2.http.Streaming;

/**
 * People: creating an account, the signed-in person at an event, the event's people lists,
 * chats, favourites, and the badge kiosk's person look-ups.
 */
public class PersonService extends AbstractService {
    /**
     * Values for the selection query of event.person.find: networking for
     * LoadDownloadedPeopleListEvent, and all for every other list request, including the streamed
     * one.
     */
    public static final String SELECTION_ALL = "all";
    public static final String SELECTION_NETWORKING = "networking";

    /**
     * create and verify send no tokenID; every other call sends the token in the query string.
     */
    public interface Calls {
        /**
         * Name, username and password are sent as form fields in the POST body, not in the URL.
         */
        @FormUrlEncoded
        @POST("?action=person.create")
        Call<Person> create(@Field("name") String name, @Field("username") String username, @Field("password") String password);

        @GET("?action=person.device.bind")
        Call<JsonResponse> bindDevice(@Query("tokenID") String tokenID, @Query("platform") String platform, @Query("registrationID") String registrationID);

        @GET("?action=person.verify")
        Call<JsonResponse> verify(@Query("username") String username);

        /**
         * Serves both the signed-in refresh and LoadEventPersonEvent. Any null personID, key or
         * value is left out of the query.
         */
        @GET("?action=event.person.get")
        Call<Person> get(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID, @Query("personID") Integer personID,
                         @Query("key") String key, @Query("value") String value);

        @GET("?action=event.person.find")
        Call<List<Person>> find(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID, @Query("selection") String selection,
                                @Query("query") String query, @Query("limit") Integer limit, @Query("offset") Integer offset);

        @Streaming
        @GET("?action=event.person.find")
        Call<ResponseBody> stream(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID, @Query("selection") String selection,
                                  @Query("limit") Integer limit, @Query("offset") Integer offset);

        @GET("?action=event.person.feedback.find")
        Call<Person> findByFeedback(@Query("tokenID") String tokenID, @Query("feedbackID") Integer feedbackID, @Query("value") String value);

        @GET("?action=chat.find")
        Call<List<JsonResponse>> findChats(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID);

        @GET("?action=event.list.person.find")
        Call<List<JsonResponse>> findPeopleAtList(@Query("tokenID") String tokenID, @Query("listID") Integer listID);

        /**
         * Each list element becomes a repeated key[] or value[] form field, sent in list order.
         */
        @FormUrlEncoded
        @POST("?action=event.person.edit")
        Call<JsonResponse> edit(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID, @Query("personID") Integer personID,
                                @Field("key[]") List<String> keys, @Field("value[]") List<String> values);

        @GET("?action=event.person.print")
        Call<JsonResponse> printLog(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID, @Query("personID") Integer personID,
                                    @Query("date") String date);

        /**
         * value is 1 or 0, as onFavorite maps its boolean.
         */
        @GET("?action=person.favorite")
        Call<JsonResponse> favorite(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID, @Query("personID") Integer personID,
                                    @Query("value") Integer value);
    }

    public PersonService(EventBus bus, Context context) {
        super(bus, Calls.class, context);
    }

    /**
     * Returns the Calls implementation for the interface given to the base class in the
     * constructor.
     */
    private Calls calls() {
        return getCalls(Calls.class);
    }

    public static class PersonErrorEvent {
    }

    public static class PersonCreateEvent {
        public final String name;
        public final String username;
        public final String password;

        public PersonCreateEvent(String name, String username, String password) {
            this.name = name;
            this.username = username;
            this.password = password;
        }
    }

    public static class PersonCreatedEvent {
        public final Response<Person> response;

        public PersonCreatedEvent(Response<Person> response) {
            this.response = response;
        }
    }

    public static class BindDeviceEvent {
        public final String tokenID;
        public final String platform;
        public final String registrationID;

        public BindDeviceEvent(String tokenID, String platform, String registrationID) {
            this.tokenID = tokenID;
            this.platform = platform;
            this.registrationID = registrationID;
        }
    }

    public static class VerifyAccountEvent {
        public final String username;

        public VerifyAccountEvent(String username) {
            this.username = username;
        }
    }

    public static class AccountFoundEvent {
        public final String username;

        public AccountFoundEvent(String username) {
            this.username = username;
        }
    }

    public static class AccountNotFoundEvent {
        public final String username;

        public AccountNotFoundEvent(String username) {
            this.username = username;
        }
    }

    /**
     * context is used for saving the fetched person and for reaching the global contents, as well
     * as for the request.
     */
    public static class RefreshAuthenticatedEventPersonEvent {
        public final Person person;
        public final Event event;
        public final Context context;

        public RefreshAuthenticatedEventPersonEvent(Person person, Event event, Context context) {
            this.person = person;
            this.event = event;
            this.context = context;
        }
    }

    /**
     * One person of the event: by personID, by a field's value (e.g. "qrCode"), or by a searched
     * email or username.
     */
    public static class LoadEventPersonEvent {
        public final Person user;
        public final Event event;
        public final Integer personID;
        public final String key;
        public final String value;

        public LoadEventPersonEvent(Person user, Event event, Integer personID) {
            this(user, event, personID, null, null);
        }

        public LoadEventPersonEvent(Person user, Event event, Integer personID, String key, String value) {
            this.user = user;
            this.event = event;
            this.personID = personID;
            this.key = key;
            this.value = value;
        }

        /**
         * Search form: personID is null, key is "search" and the text is the value, so the query
         * carries key=search&value=<text> and no personID.
         */
        public LoadEventPersonEvent(Person user, Event event, String search) {
            this(user, event, null, "search", search);
        }
    }

    public static class GetPersonByFeedback {
        public final Person user;
        public final int feedbackID;
        public final String value;

        public GetPersonByFeedback(Person user, int feedbackID, String value) {
            this.user = user;
            this.feedbackID = feedbackID;
            this.value = value;
        }
    }

    public static class PersonEvent {
        public final Response<Person> response;

        public PersonEvent(Response<Person> response) {
            this.response = response;
        }
    }

    /**
     * A page of the event's people; source is handed back in PeopleListEvent.
     */
    public static class LoadPeopleListEvent {
        public final Person user;
        public final Event event;
        public final String query;
        public final Integer limit;
        public final Integer offset;
        /**
         * An opaque tag copied into PeopleListEvent so that a requester can pick out its own
         * answer.
         */
        public final int source;
        public final Context context;

        /**
         * With no context, onLoadPeopleList takes the paged find path.
         */
        public LoadPeopleListEvent(Person user, Event event, String query, Integer limit, Integer offset, int source) {
            this(user, event, query, limit, offset, source, null);
        }

        /**
         * With a context, the whole list is streamed into the database (the kiosk's pre-cache):
         * progress comes as StreamPreCache, the end as PreCacheFinished or PreCacheFailed.
         */
        public LoadPeopleListEvent(Person user, Event event, String query, Integer limit, Integer offset, int source, Context context) {
            this.user = user;
            this.event = event;
            this.query = query;
            this.limit = limit;
            this.offset = offset;
            this.source = source;
            this.context = context;
        }
    }

    /**
     * A page of the people who show themselves in the event's networking.
     */
    public static class LoadDownloadedPeopleListEvent extends LoadPeopleListEvent {
        /**
         * Built without a context, so it is never streamed. onLoadPeopleList maps this type to
         * SELECTION_NETWORKING.
         */
        public LoadDownloadedPeopleListEvent(Person user, Event event, String query, Integer limit, Integer offset, int source) {
            super(user, event, query, limit, offset, source);
        }
    }

    /**
     * A page of all the people enrolled in the event (presence lists).
     */
    public static class LoadAllPeopleListEvent extends LoadPeopleListEvent {
        /**
         * Also built without a context. Like every type other than the networking one, it gets
         * SELECTION_ALL.
         */
        public LoadAllPeopleListEvent(Person user, Event event, String query, Integer limit, Integer offset, int source) {
            super(user, event, query, limit, offset, source);
        }
    }

    public static class PeopleListEvent {
        public final Response<List<Person>> response;
        public final int source;

        public PeopleListEvent(Response<List<Person>> response, int source) {
            this.response = response;
            this.source = source;
        }
    }

    /**
     * Stores a page of the event's networking people.
     */
    public static class PeopleListSaveEvent {
        public final List<Person> people;
        public final Person user;
        public final Event event;
        public final Context context;

        public PeopleListSaveEvent(List<Person> people, Person user, Event event, Context context) {
            this.people = people;
            this.user = user;
            this.event = event;
            this.context = context;
        }
    }

    /**
     * Progress of a streamed pre-cache. downloading is true for the single event posted when total
     * is read, and false for each stored person. amount counts the people stored so far. reader is
     * the parser still in use, and streamPeopleList closes it when the stream ends.
     */
    public static class StreamPreCache {
        public final JsonReader reader;
        public final long total;
        public final int amount;
        public final boolean downloading;

        public StreamPreCache(JsonReader reader, long total, int amount, boolean downloading) {
            this.reader = reader;
            this.total = total;
            this.amount = amount;
            this.downloading = downloading;
        }
    }

    public static class PreCacheFinished {
        /**
         * The number of people actually stored, not the total the server announced.
         */
        public final int total;

        public PreCacheFinished(int total) {
            this.total = total;
        }
    }

    public static class PreCacheFailed {
    }

    public static class LoadChatListEvent {
        public final Person user;
        public final Event event;
        public final int source;

        public LoadChatListEvent(Person user, Event event, int source) {
            this.user = user;
            this.event = event;
            this.source = source;
        }
    }

    /**
     * Each record is a conversation: the other person (personID, name, image), its lastChat and
     * unreadMessages.
     */
    public static class ChatListEvent {
        public final Response<List<JsonResponse>> response;
        public final int source;

        public ChatListEvent(Response<List<JsonResponse>> response, int source) {
            this.response = response;
            this.source = source;
        }
    }

    public static class GetPeopleAtList {
        public final Person user;
        public final int listID;

        public GetPeopleAtList(Person user, int listID) {
            this.user = user;
            this.listID = listID;
        }
    }

    public static class PeopleAtListEvent {
        public final Response<List<JsonResponse>> response;

        public PeopleAtListEvent(Response<List<JsonResponse>> response) {
            this.response = response;
        }
    }

    public static class PersonEventEditEvent {
        public final Person user;
        public final int personID;
        public final Event event;
        public final List<String> keys;
        public final List<String> values;

        public PersonEventEditEvent(Person user, int personID, Event event, List<String> keys, List<String> values) {
            this.user = user;
            this.personID = personID;
            this.event = event;
            this.keys = keys;
            this.values = values;
        }
    }

    public static class PersonEditedEvent {
        public final Response<JsonResponse> response;

        public PersonEditedEvent(Response<JsonResponse> response) {
            this.response = response;
        }
    }

    /**
     * Records that a badge was printed.
     */
    public static class PrintLogEvent {
        public final String tokenID;
        public final int eventID;
        public final int personID;
        public final String date;

        public PrintLogEvent(String tokenID, int eventID, int personID, String date) {
            this.tokenID = tokenID;
            this.eventID = eventID;
            this.personID = personID;
            this.date = date;
        }
    }

    public static class FavoriteEvent {
        public final Person user;
        public final Event event;
        public final Person person;
        public final boolean favorite;

        public FavoriteEvent(Person user, Event event, Person person, boolean favorite) {
            this.user = user;
            this.event = event;
            this.person = person;
            this.favorite = favorite;
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onPersonCreate(PersonCreateEvent e) {
        send(calls().create(e.name, e.username, e.password), PersonCreatedEvent::new, new PersonErrorEvent());
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onBindDevice(BindDeviceEvent e) {
        // send gets neither a result mapping nor an error event, so no answer event is built for a
        // device bind.
        send(calls().bindDevice(e.tokenID, e.platform, e.registrationID), null, null);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onVerifyAccount(final VerifyAccountEvent e) {
        // Only status 200 counts as found. Any other code the mapper receives, such as 204 or 404,
        // gives AccountNotFoundEvent.
        send(calls().verify(e.username), response -> response.code() == 200
                ? new AccountFoundEvent(e.username) : new AccountNotFoundEvent(e.username), new PersonErrorEvent());
    }

    /**
     * The signed-in person as the event sees them; stored as the signed-in user (keeping the
     * token).
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onRefreshAuthenticatedEventPerson(final RefreshAuthenticatedEventPersonEvent e) {
        // The person's own personID is looked up at the event, with key and value left out of the
        // query.
        send(calls().get(e.person.getTokenID(), e.event.getEventID(), e.person.getPersonID(), null, null), response -> {
            Person person = response.body();
            // A null body stores nothing, but a PersonEvent wrapping that response is still
            // returned.
            if (person != null) {
                // The token is copied first, so both the database row and the global signed-in
                // user carry the token used for this call. The global user is replaced only after
                // the save.
                person.setTokenID(e.person.getTokenID());
                person.saveToBD(e.context);
                GlobalContents.getGlobalContents(e.context).setAuthenticatedUser(person);
            }
            return new PersonEvent(response);
        }, new PersonErrorEvent());
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadEventPerson(LoadEventPersonEvent e) {
        // personID, key and value pass through as given; a search request sends only key and
        // value.
        send(calls().get(e.user.getTokenID(), e.event.getEventID(), e.personID, e.key, e.value), PersonEvent::new, new PersonErrorEvent());
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGetPersonByFeedback(GetPersonByFeedback e) {
        // Looks a person up by a feedback entry and its value. The answer arrives as the same
        // PersonEvent the other single-person look-ups use.
        send(calls().findByFeedback(e.user.getTokenID(), e.feedbackID, e.value), PersonEvent::new, new PersonErrorEvent());
    }

    /**
     * A request with a context bypasses send and is streamed synchronously on this background
     * thread. Its query and its subtype's selection are then ignored, because stream always asks
     * for SELECTION_ALL without a query.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadPeopleList(final LoadPeopleListEvent e) {
        if (e.context != null) {
            streamPeopleList(e);
            return;
        }
        // The subtype alone picks the selection: LoadDownloadedPeopleListEvent maps to networking,
        // and LoadAllPeopleListEvent or the base class maps to all.
        String selection = e instanceof LoadDownloadedPeopleListEvent ? SELECTION_NETWORKING : SELECTION_ALL;
        send(calls().find(e.user.getTokenID(), e.event.getEventID(), selection, e.query, e.limit, e.offset),
                response -> new PeopleListEvent(response, e.source), new PersonErrorEvent());
    }

    /**
     * Reads {"total":n,"data":[...]} person by person into the database.
     */
    private void streamPeopleList(LoadPeopleListEvent e) {
        JsonReader reader = null;
        try {
            // execute() blocks the EventBus ASYNC thread this runs on until the response arrives.
            Response<ResponseBody> response = calls().stream(e.user.getTokenID(), e.event.getEventID(), SELECTION_ALL, e.limit, e.offset).execute();
            // Retrofit gives a null body for unsuccessful responses. Either case posts
            // PreCacheFailed before any parsing and before the reader exists.
            if (!response.isSuccessful() || response.body() == null) {
                getBus().post(new PreCacheFailed());
                return;
            }
            reader = new JsonReader(response.body().charStream());
            Dao<Person, Integer> personDao = ContentHelper.getDbHelper(e.context).getPersonDao();
            long total = 0;
            int amount = 0;
            reader.beginObject();
            // Fields are matched by name in any order. If data comes before total, the progress
            // events carry total 0.
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("total")) {
                    total = reader.nextLong();
                    // This is the one progress event with downloading true; amount is still 0 at
                    // this point.
                    getBus().post(new StreamPreCache(reader, total, amount, true));
                } else if (name.equals("data")) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        // Each array element is parsed into a JsonObject and built into a Person.
                        // createOrUpdate writes it by its id, so a repeated pre-cache overwrites
                        // rows instead of adding to them.
                        JsonObject record = new JsonParser().parse(reader).getAsJsonObject();
                        personDao.createOrUpdate(new Person(record));
                        amount++;
                        // Worked example: total 3 yields events (3,0,true), (3,1,false),
                        // (3,2,false) and (3,3,false), followed by PreCacheFinished(3).
                        getBus().post(new StreamPreCache(reader, total, amount, false));
                    }
                    reader.endArray();
                } else {
                    // Unknown keys are skipped whole, including any nested objects or arrays.
                    reader.skipValue();
                }
            }
            reader.endObject();
            getBus().post(new PreCacheFinished(amount));
        } catch (IOException | SQLException | RuntimeException failure) {
            getBus().post(new PreCacheFailed());
        } finally {
            // reader is null when the call failed before parsing began. Closing it also closes the
            // body's character stream, and errors on close are ignored.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * Keeps the people as the event's networking people, each person once.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onPeopleListSave(PeopleListSaveEvent e) {
        // A null list stores nothing and posts nothing; an empty list loops zero times.
        if (e.people == null) {
            return;
        }
        try {
            // The content PersonEvent is written fully qualified, because inside this class the
            // simple name resolves to the nested PersonService.PersonEvent.
            Dao<com.dalmeria.inevent.content.PersonEvent, Integer> personEventDao = ContentHelper.getDbHelper(e.context).getPersonEventDao();
            for (Person person : e.people) {
                // The downloaded flag is set before saving so that the stored row carries it.
                person.setDownloaded(true);
                person.saveToBD(e.context);
                // Counts link rows that match both this person and this event. A link is created
                // only when none exists, so saving the same page twice adds no duplicate links.
                if (personEventDao.queryBuilder().where().eq(com.dalmeria.inevent.content.PersonEvent.PERSON_ID_FIELD_NAME, person.getPersonID())
                        .and().eq(com.dalmeria.inevent.content.PersonEvent.EVENT_ID_FIELD_NAME, e.event.getEventID()).countOf() == 0) {
                    new com.dalmeria.inevent.content.PersonEvent(person, e.event).saveToBD(e.context);
                }
            }
        } catch (SQLException exception) {
            // An SQLException ends the loop: people after the failing one are not saved, and no
            // event is posted.
            exception.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadChatList(final LoadChatListEvent e) {
        // source is captured and copied into ChatListEvent, in the same way as for people lists.
        send(calls().findChats(e.user.getTokenID(), e.event.getEventID()), response -> new ChatListEvent(response, e.source), new PersonErrorEvent());
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGetPeopleAtList(GetPeopleAtList e) {
        // Needs only the token and listID; the records come back as untyped JsonResponse objects.
        send(calls().findPeopleAtList(e.user.getTokenID(), e.listID), PeopleAtListEvent::new, new PersonErrorEvent());
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onPersonEventEdit(PersonEventEditEvent e) {
        // personID names the person being edited, who may differ from the user whose token is
        // sent.
        send(calls().edit(e.user.getTokenID(), e.event.getEventID(), e.personID, e.keys, e.values), PersonEditedEvent::new, new PersonErrorEvent());
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onPrintLog(PrintLogEvent e) {
        // The token and ids come raw from the request, which carries no Person. Like the device
        // bind, it gets no result or error event.
        send(calls().printLog(e.tokenID, e.eventID, e.personID, e.date), null, null);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onFavorite(FavoriteEvent e) {
        // The boolean is sent as 1 for true and 0 for false, with no result or error event.
        send(calls().favorite(e.user.getTokenID(), e.event.getEventID(), e.person.getPersonID(), e.favorite ? 1 : 0), null, null);
    }
}
