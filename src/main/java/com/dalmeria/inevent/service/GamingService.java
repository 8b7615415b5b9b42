/*
 * Connects gamification requests on the event bus to the gamification endpoints of the HTTP API.
 * Each of the four ASYNC subscriber methods takes a request object posted on the bus, reads the
 * user's token and an event or task ID from it, and enqueues the matching Retrofit call. The
 * callback then posts a result or error object back on the same bus. The Calls proxy and the bus
 * are set once in the constructor and shared by every handler, and each request class has its own
 * Loaded/Binded and Error reply classes nested beside it.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GamificationTask;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.NetworkHelper;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class GamingService {

    /**
     * Retrofit proxy built from NetworkHelper's Retrofit instance; its methods only build Call
     * objects, which send nothing until enqueued.
     */
    private Calls calls;
    /**
     * The constructor does not register this object on the bus, so the handlers fire only after
     * some caller registers it; every reply is posted back on this same bus.
     */
    private EventBus bus;

    /**
     * The context is used only to reach the Retrofit instance and is not stored.
     */
    public GamingService(EventBus bus, Context context) {
        this.bus = bus;
        this.calls = NetworkHelper.getRetrofit(context).create(Calls.class);
    }

    /**
     * ASYNC runs the handler on an EventBus background thread, so the poster never waits, and
     * enqueue returns at once; the reply arrives later through the callback.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadGaming(final LoadGamingTasks e) {

        // Both e.user and e.event are dereferenced here, so a request with either one null fails
        // before any call is made.
        this.calls.find(e.user.getTokenID(), e.event.getEventID()).enqueue(new Callback<List<GamificationTask>>() {
            @Override
            public void onResponse(Call<List<GamificationTask>> call, Response<List<GamificationTask>> response) {

                // Retrofit calls onResponse for every HTTP status, not only 2xx, so statuses are
                // sorted here. This 401 check stands apart from the if/else below, so a 401 also
                // reaches the else and posts GamingTasksLoaded after UnauthorizedEvent; only a 403
                // replaces the result event.
                if(response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                if (response.code() == 403) {
                    bus.post(new InEvent.InEventerNotEnrolled());
                }
                else {
                    // Listeners get the raw Response and must check isSuccessful() before reading
                    // body(), which is null for non-2xx replies.
                    bus.post(new GamingTasksLoaded(response));
                }
            }

            @Override
            public void onFailure(Call<List<GamificationTask>> call, Throwable t) {
                // Reached on network errors or when the body can't be converted; the Throwable is
                // dropped, so listeners learn only that the load failed.
                bus.post(new LoadGamingTaskError());
            }
        });


    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onBindGamingTask(final BindGamingTask e) {
        // The task from the request is copied into GamingTaskBinded because the generic
        // JsonResponse body does not tie the reply to a task.
        this.calls.bind(e.user.getTokenID(), e.gamificationTask.getGamificationID()).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                // Posted for every HTTP reply, after UnauthorizedEvent when the status is 401.
                bus.post(new GamingTaskBinded(response, e.gamificationTask));
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                bus.post(new GamingTaskBindedError());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadGamingTaskPersons(final LoadGamingTaskPersons e) {
        // e.selection is sent as given; the LoadGamingTaskPersons constants are offered, but any
        // string is accepted, and Retrofit leaves a null query value out of the URL.
        this.calls.gamificationPersonFind(e.user.getTokenID(), e.gamificationTask.getGamificationID(), e.selection)
                .enqueue(new Callback<List<Person>>() {
                    @Override
                    public void onResponse(Call<List<Person>> call, Response<List<Person>> response) {
                        if (response.code() == 401) {
                            bus.post(new InEvent.UnauthorizedEvent());
                        }
                        bus.post(new LoadTaskPersonLoaded(response));
                    }

                    @Override
                    public void onFailure(Call<List<Person>> call, Throwable t) {
                        bus.post(new LoadTaskPersonError());
                    }
                });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadGamificationLeaderboard(final LoadGamificationLeaderboard e) {

        // Leaderboard rows arrive as a list of generic JsonResponse objects, not a typed class.
        this.calls.gamificationLeaderboard(e.user.getTokenID(), e.event.getEventID())
                .enqueue(new Callback<List<JsonResponse>>() {
                    @Override
                    public void onResponse(Call<List<JsonResponse>> call, Response<List<JsonResponse>> response) {
                        if (response.code() == 401) {
                            bus.post(new InEvent.UnauthorizedEvent());
                        }
                        bus.post(new GamificationLeaderboardLoaded(response));
                    }

                    @Override
                    public void onFailure(Call<List<JsonResponse>> call, Throwable t) {
                        bus.post(new LoadGamificationLeaderboardError());
                    }
                });
    }

    /**
     * This is the retrofit interface for the call-related part
     * of this service.
     */
    public interface Calls {

        /**
         * Every endpoint is a GET on the base URL, with the operation chosen by the action query
         * parameter and the token sent as tokenID.
         */
        @GET("?action=gamification.find")
        Call<List<GamificationTask>> find(@Query("tokenID") String tokenID,
                                          @Query("eventID") Integer eventID);

        @GET("?action=gamification.person.bind")
        Call<JsonResponse> bind(@Query("tokenID") String tokenID,
                                @Query("gamificationID") Integer gamificationID);

        @GET("?action=gamification.person.find")
        Call<List<Person>> gamificationPersonFind(@Query("tokenID") String tokenID,
                                                  @Query("gamificationID") Integer gamificationId,
                                                  @Query("selection") String selection);


        @GET("?action=gamification.leaderboard")
        Call<List<JsonResponse>> gamificationLeaderboard(@Query("tokenID") String tokenID,
                                          @Query("eventID") Integer eventID);
    }

    /**
     * Request for onLoadGaming; both fields must be non-null because the handler dereferences
     * them.
     */
    public static class LoadGamingTasks {

        public final Person user;
        public final Event event;

        public LoadGamingTasks(Person user, Event event) {

            this.user = user;
            this.event = event;
        }
    }

    /**
     * Posted for any HTTP reply except 403, 401 and other error statuses included.
     */
    public static class GamingTasksLoaded {

        public final Response<List<GamificationTask>> response;

        public GamingTasksLoaded(Response<List<GamificationTask>> response) {
            this.response = response;
        }
    }

    public static class LoadGamingTaskError {
    }

    public static class BindGamingTask {

        public final Person user;
        public final GamificationTask gamificationTask;

        public BindGamingTask(Person user, GamificationTask gamificationTask) {

            this.user = user;
            this.gamificationTask = gamificationTask;
        }
    }

    public static class GamingTaskBinded {

        public final Response<JsonResponse> response;
        public final GamificationTask gamificationTask;

        public GamingTaskBinded(Response<JsonResponse> response, GamificationTask gamificationTask) {
            this.response = response;
            this.gamificationTask = gamificationTask;
        }
    }

    public static class GamingTaskBindedError {

    }

    public static class LoadGamingTaskPersons {

        /**
         * Selection values passed verbatim as the selection query parameter.
         */
        public static final String SELECTION_ALL = "all";
        public static final String SELECTION_CONFIRMED = "confirmed";

        public final Person user;
        public final GamificationTask gamificationTask;
        public final String selection;


        public LoadGamingTaskPersons(Person user, GamificationTask gamificationTask, String selection) {

            this.user = user;
            this.gamificationTask = gamificationTask;
            this.selection = selection;
        }
    }

    public static class LoadTaskPersonLoaded {

        /**
         * Despite the name, this holds the whole Response, not just the list.
         */
        public final Response<List<Person>> personList;

        public LoadTaskPersonLoaded(Response<List<Person>> personList) {
            this.personList = personList;
        }
    }

    public static class LoadTaskPersonError {
    }

    public static class LoadGamificationLeaderboard {

        public final Person user;
        public final Event event;

        public LoadGamificationLeaderboard(Person user, Event event) {

            this.user = user;
            this.event = event;
        }
    }

    /**
     * Posted for every HTTP reply of the leaderboard call, including 401.
     */
    public static class GamificationLeaderboardLoaded {

        public final Response<List<JsonResponse>> response;

        public GamificationLeaderboardLoaded(Response<List<JsonResponse>> response) {
            this.response = response;
        }
    }

    public static class LoadGamificationLeaderboardError {
    }
}
