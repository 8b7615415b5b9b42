/*
 * Drives activity, sponsor and activity-participant requests over the event bus. Each ASYNC
 * subscriber reads a token and IDs from a request object, enqueues a call from the Calls interface
 * and posts either the raw Response wrapped in a reply object or an error object back on the bus.
 * The constructor also creates a Lecture and registers it on that bus, so its subscriber methods
 * see those posts. ActivityPersonOperate is the one request that serializes to JSON and rebuilds
 * from it, and its handler also reports to ApplicationSubscribers with that JSON and the request's
 * iterator and pending-request target. Only some handlers check for a 401.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Sponsor;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.google.gson.JsonObject;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public class LectureService {

    private EventBus bus;
    private Calls calls;
    private Lecture lecture;

    /**
     * The context only reaches NetworkHelper's Retrofit instance and is not kept; the bus is never
     * used to register this service itself.
     */
    public LectureService(EventBus bus, Context context) {
        this.bus = bus;
        this.calls = NetworkHelper.getRetrofit(context).create(Calls.class);
        this.lecture = new Lecture();
        // Lecture is registered here rather than by callers, so its subscriber methods receive
        // posts from the moment the service exists.
        this.bus.register(this.lecture);
    }

    /**
     * Builds a fresh Calls proxy on every call, for code that needs an endpoint without holding a
     * service instance.
     */
    public static Calls getCalls(Context context) {
        return NetworkHelper.getRetrofit(context).create(Calls.class);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadLectures(final LoadLectureListEvent e) {
        // The request's enrolled flag picks the selection; for example LoadLectureListEvent(user,
        // event, true) sends "enrolled+meeting", and false sends "all+meeting".
        String selection = "all+meeting";
        if (e.enrolled) {
            selection = "enrolled+meeting";
        }
        // user, event and autoSave are copied into the reply, which is the listener's only link
        // back to the request; autoSave defaults to true through the three-argument request
        // constructor.
        this.calls.find(e.user.getTokenID(), e.event.getEventID(), selection).enqueue(new Callback<List<JsonResponse>>() {
            @Override
            public void onResponse(Call<List<JsonResponse>> call, Response<List<JsonResponse>> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                bus.post(new LectureMeetingListEvent(response, e.user, e.event, e.autoSave));
            }

            @Override
            public void onFailure(Call<List<JsonResponse>> call, Throwable t) {
                // Unlike the sponsor and person handlers, the Throwable is kept in the error
                // event.
                bus.post(new LectureErrorEvent(t));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadSponsors(LoadSponsorListEvent e) {

        Call<List<JsonResponse>> call;

        // Which constructor built the request decides the query: from a Lecture, sponsor is null
        // and findSponsors looks up by activityID; from a Sponsor, lecture is null and
        // findSponsorActivities looks up by sponsorID. e.lecture is dereferenced only in the first
        // branch, so the Lecture constructor must get a non-null lecture.
        if (e.sponsor == null) {
            call = this.calls.findSponsors(e.user.getTokenID(), e.lecture.getActivityID(), e.event.getEventID());
        } else {
            call = this.calls.findSponsorActivities(e.user.getTokenID(), e.event.getEventID(), e.sponsor.getSponsorID());
        }

        call.enqueue(new Callback<List<JsonResponse>>() {
            @Override
            public void onResponse(Call<List<JsonResponse>> call, Response<List<JsonResponse>> response) {
                // No status check is made, so a 401 reaches listeners only as
                // SponsorListLoadedEvent; fromBD is false for every reply this handler posts.
                bus.post(new SponsorListLoadedEvent(response, false));
            }

            @Override
            public void onFailure(Call<List<JsonResponse>> call, Throwable t) {
                bus.post(new LoadSponsorListErrorEvent());
            }
        });

    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onActivityPersonOperate(final ActivityPersonOperate ev) {
        // Fields are passed by name in the interface's order, activity then person, which differs
        // from the constructor's person-then-activity order.
        this.calls.operate(ev.tokenID, ev.activityID, ev.personID, ev.key, ev.value).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                // Here a 401 replaces the success event instead of adding to it; every other
                // status, error codes included, counts as ActivityPersonOperateSuccess.
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                } else {
                    bus.post(new ActivityPersonOperateSuccess(response, ev.personID, ev.value));
                }
                // Any HTTP reply, even a 401, is reported to ApplicationSubscribers as a request
                // success; only onFailure sends OnRequestFailedEvent.
                bus.post(new ApplicationSubscribers.OnRequestSuccessEvent(ev.getIterator(), ev.getTargetPendingRequest()));
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                bus.post(new ActivityPersonOperateError());
                // The failure notice carries the request's JSON and class name, the two things
                // needed to call fromJson on a new instance of that class, plus the iterator and
                // pending-request target from OfflineRequest.
                bus.post(new ApplicationSubscribers.OnRequestFailedEvent(ev.toJson().toString(), ev.getClass().getName(), ev.getIterator(), ev.getTargetPendingRequest()));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onActivityPersonFindEvent(final LoadActivityPersonFindEvent ev) {
        // Retrofit leaves null query values out of the URL, so callers can skip order, query,
        // limit or offset by passing null.
        this.calls
                .findWithActivityIDAndSelectionAndOrderAndQuery(ev.tokenID, ev.activityID, ev.selection, ev.order, ev.query, ev.limit, ev.offset)
                .enqueue(new Callback<List<Person>>() {
                    @Override
                    public void onResponse(Call<List<Person>> call, Response<List<Person>> response) {
                        // activityID is copied in so listeners can tell apart replies for
                        // different activities; this handler makes no 401 check.
                        bus.post(new GotActivityPersonFindEvent(response, ev.activityID));
                    }

                    @Override
                    public void onFailure(Call<List<Person>> call, Throwable t) {
                        bus.post(new LoadActivityPersonFindEventError());
                    }
                });

    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onActivityPersonGet(ActivityPersonGet ev) {
        // ev.user, ev.lecture and ev.person must all be non-null, since each is dereferenced
        // before the call is built.
        this.calls.findPerson(ev.user.getTokenID(), ev.lecture.getActivityID(), ev.person.getPersonID()).enqueue(new Callback<Person>() {
            @Override
            public void onResponse(Call<Person> call, Response<Person> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                // Posted for every HTTP reply, after UnauthorizedEvent when the status is 401.
                bus.post(new GotPersonActivity(response));
            }

            @Override
            public void onFailure(Call<Person> call, Throwable t) {
                bus.post(new PersonActivityGetError());
            }
        });

    }

    public interface Calls {

        /**
         * No handler here calls bind or dismiss; outside code reaches them through getCalls.
         */
        @GET("?action=activity.person.bind")
        Call<JsonResponse> bind(@Query("tokenID") String tokenID, @Query("activityID") Integer activityID);

        @GET("?action=activity.person.dismiss")
        Call<JsonResponse> dismiss(@Query("tokenID") String tokenID, @Query("activityID") Integer activityID);

        @GET("?action=activity.find")
        Call<List<JsonResponse>> find(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID, @Query("selection") String selection);

        /**
         * Shares the activity.sponsor.find action with findSponsors and differs only in sending
         * sponsorID instead of activityID.
         */
        @GET("?action=activity.sponsor.find")
        Call<List<JsonResponse>> findSponsorActivities(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID, @Query("sponsorID") Integer sponsorID);

        @GET("?action=activity.person.get")
        Call<Person> findPerson(@Query("tokenID") String tokenID, @Query("activityID") Integer activityID,
                                @Query("personID") Integer personID);

        @GET("?action=activity.sponsor.find")
        Call<List<JsonResponse>> findSponsors(@Query("tokenID") String tokenID, @Query("activityID") Integer activityID,
                                              @Query("eventID") Integer eventId);

        /**
         * @return a list of Person
         */
        @GET("?action=activity.person.find")
        Call<List<Person>> findWithActivityIDAndSelectionAndOrderAndQuery(@Query("tokenID") String tokenID,
                                                                           @Query("activityID") Integer activityID,
                                                                           @Query("selection") String selection,
                                                                           @Query("order") String order,
                                                                           @Query("query") String query,
                                                                           @Query("limit") Integer limit,
                                                                           @Query("offset") Integer offset);

        @FormUrlEncoded
        @POST("?action=activity.person.operate")
        Call<JsonResponse> operate(@Query("tokenID") String tokenID, @Query("activityID") Integer activityID,
                                   @Query("personID") Integer personID, @Query("key") String key, @Field("value") String value);
    }

    public static class LoadLectureListEvent {

        public final Person user;
        public final Event event;
        public final boolean autoSave;
        public final boolean enrolled;

        /**
         * Leaves autoSave true; the four-argument constructor lets callers turn it off.
         */
        public LoadLectureListEvent(Person user, Event event, boolean enrolled) {

            this.user = user;
            this.event = event;
            this.autoSave = true;
            this.enrolled = enrolled;
        }

        public LoadLectureListEvent(Person user, Event event, boolean enrolled, boolean autoSave) {

            this.user = user;
            this.event = event;
            this.enrolled = enrolled;
            this.autoSave = autoSave;
        }
    }

    public static class LectureMeetingListEvent {

        public final Response<List<JsonResponse>> response;
        public final Event event;
        public final boolean autoSave;
        public final Person user;

        /**
         * Defaults autoSave to true; onLoadLectures always uses the four-argument form to pass the
         * request's own value through.
         */
        public LectureMeetingListEvent(Response<List<JsonResponse>> response, Person user, Event event) {

            this.response = response;
            this.event = event;
            this.user = user;
            this.autoSave = true;
        }

        public LectureMeetingListEvent(Response<List<JsonResponse>> response, Person user, Event event, boolean autoSave) {

            this.response = response;
            this.event = event;
            this.user = user;
            this.autoSave = autoSave;
        }
    }

    /**
     * Bundles a fetched list with the user, event, a Context and a push-notification flag; nothing
     * in this class posts it.
     */
    public static class LectureMeetingListSaveEvent {

        public final Response<List<JsonResponse>> response;
        public final boolean setupPushNotifications;
        public final Person user;
        public final Event event;
        public final Context context;

        public LectureMeetingListSaveEvent(Response<List<JsonResponse>> response, boolean setupPushNotifications, Person user, Event event, Context context) {
            this.response = response;
            this.setupPushNotifications = setupPushNotifications;
            this.user = user;
            this.event = event;
            this.context = context;
        }
    }

    public static class LectureMeetingListSavedEvent {
    }

    public static class LectureErrorEvent {

        public final Throwable throwable;

        public LectureErrorEvent(Throwable throwable){
            this.throwable = throwable;
        }
    }

    /**
     * Exactly one of lecture and sponsor is set, depending on the constructor, and onLoadSponsors
     * branches on sponsor being null.
     */
    public static class LoadSponsorListEvent {

        public final Person user;
        public final Lecture lecture;
        public final Sponsor sponsor;
        public final Event event;

        public LoadSponsorListEvent(Person user, Lecture lecture, Event event) {

            this.user = user;
            this.lecture = lecture;
            this.sponsor = null;
            this.event = event;
        }

        public LoadSponsorListEvent(Person user, Sponsor sponsor, Event event) {

            this.user = user;
            this.sponsor = sponsor;
            this.lecture = null;
            this.event = event;
        }
    }

    public static class SponsorListLoadedEvent {

        public final Response<List<JsonResponse>> reponse;
        public final boolean fromBD;

        public SponsorListLoadedEvent(Response<List<JsonResponse>> reponse, boolean fromBD) {
            this.reponse = reponse;
            this.fromBD = fromBD;
        }
    }

    public static class LoadSponsorListErrorEvent {
    }

    /**
     * Holds plain values instead of Person or Lecture objects; each goes straight into the
     * matching query parameter.
     */
    public static class LoadActivityPersonFindEvent {

        public final String tokenID;
        public final Integer activityID;
        public final String selection;
        public final String order;
        public final String query;
        public final Integer limit;
        public final Integer offset;

        public LoadActivityPersonFindEvent(String tokenID, Integer activityID,
                                            String selection, String order,
                                            String query, Integer limit, Integer offset) {
            this.tokenID = tokenID;
            this.activityID = activityID;
            this.selection = selection;
            this.order = order;
            this.query = query;
            this.limit = limit;
            this.offset = offset;
        }
    }

    public static class GotActivityPersonFindEvent {

        public final Response<List<Person>> response;
        public final Integer activityId;

        public GotActivityPersonFindEvent(Response<List<Person>> response, Integer activityId) {
            this.response = response;
            this.activityId = activityId;
        }
    }

    public static class LoadActivityPersonFindEventError {
    }

    /**
     * Mutable fields and a no-argument constructor let an empty instance exist, for example one
     * made only to call fromJson, which returns a new object rather than filling this one.
     */
    public static class ActivityPersonOperate extends OfflineRequest{

        public String tokenID = null;
        public Integer personID = null;
        public Integer activityID = null;
        public String key = null;
        public String value = null;

        public ActivityPersonOperate() {

        }

        public ActivityPersonOperate(String tokenID, Integer personID, Integer activityID, String key, String value) {

            this.tokenID = tokenID;
            this.personID = personID;
            this.activityID = activityID;
            this.key = key;
            this.value = value;
        }

        @Override
        public JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("tokenID", this.tokenID);
            json.addProperty("personID", this.personID);
            json.addProperty("activityID", this.activityID);
            json.addProperty("key", this.key);
            json.addProperty("value", this.value);
            return json;
        }

        @Override
        public OfflineRequest fromJson(JsonObject json) {

            return new ActivityPersonOperate(
                    json.get("tokenID").getAsString(),
                    json.get("personID").getAsInt(),
                    json.get("activityID").getAsInt(),
                    json.get("key").getAsString(),
                    json.get("value").getAsString()
            );
        }
    }

    public static class ActivityPersonOperateSuccess {

        public final Response<JsonResponse> response;
        public final Integer personID;
        public final String value;

        /**
         * personID and value are copied from the request so listeners get them alongside the
         * generic reply.
         */
        public ActivityPersonOperateSuccess(Response<JsonResponse> response, Integer personID, String value) {

            this.response = response;
            this.personID = personID;
            this.value = value;
        }
    }

    public static class ActivityPersonOperateError {
    }

    public static class ActivityPersonGet {

        public final Person user;
        public final Lecture lecture;
        public final Person person;

        /**
         * Request for onActivityPersonGet: whose token to use, which activity, and which person to
         * fetch for it.
         */
        public ActivityPersonGet(Person user, Lecture lecture, Person person) {
            this.user = user;
            this.lecture = lecture;
            this.person = person;
        }
    }

    public static class GotPersonActivity {

        public final Response<Person> response;

        public GotPersonActivity(Response<Person> response) {
            this.response = response;
        }
    }

    public static class PersonActivityGetError {
    }

}
