/*
 * Turns feedback request events posted on an EventBus into calls to the feedback.find and
 * feedback.respond actions, then posts the outcome back on the same bus as result events. Each
 * @Subscribe handler runs on an EventBus background thread, takes the token from the optional
 * Person, enqueues one Retrofit call from the Calls interface and maps the reply. For the fetch
 * handlers, 401 becomes InEvent.UnauthorizedEvent, 200 becomes a Got...Event carrying the raw
 * Response, any other status becomes NoFeedbackAvaibleEvent, and a transport failure becomes
 * GetFeedbackErrorEvent. The two answer handlers map results to AnsweredFeedbackEvent or
 * AnswerFeedbackErrorEvent instead.
 */
package com.dalmeria.inevent.service;

import android.content.Context;
import android.support.annotation.NonNull;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.google.gson.JsonElement;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public class FeedbackService {
    /**
     * Public selection strings; the selection handler forwards
     * GetFeedbackBySelectionEvent.selection to the server unchanged, whatever its value.
     */
    public static final String SELECTION_PREQUALIFY = "preQualify";
    public static final String SELECTION_REGISTRATION = "registration";
    public static final String SELECTION_EVENT = "event";

    /**
     * Bus that every callback posts its result events to.
     */
    private EventBus bus;
    /**
     * Retrofit proxy built once in the constructor and shared by all handlers.
     */
    private Calls calls;

    public interface Calls {
        @GET("?action=feedback.find&quickMode=true")
        Call<JsonElement> getFeedback(@Query("tokenID") String tokenID, @Query("activityID") Integer activityID);

        /**
         * Same action as getFeedback but filtered by event and selection instead of activity;
         * eventID is a String here.
         */
        @GET("?action=feedback.find&quickMode=true")
        Call<JsonElement> getFeedbackBySelection(@Query("tokenID") String tokenID, @Query("eventID") String eventID, @Query("selection") String selection);

        @GET("?action=feedback.find&quickMode=true")
        Call<JsonElement> getMeetingFeedback(@Query("tokenID") String tokenID, @Query("meetingID") String meetingID);

        @GET("?action=feedback.find&quickMode=true")
        Call<JsonElement> getSingleFeedback(@Query("tokenID") String tokenID, @Query("feedbackID") String feedbackID);

        /**
         * This overload authenticates with tokenID in the query string and sends the answer text
         * as the content form field.
         */
        @FormUrlEncoded
        @POST("?action=feedback.respond")
        Call<JsonElement> answerFeedback(
                @Query("tokenID") String tokenID, @Query("eventID") Integer eventID, @Field("content") String content);

        /**
         * Password-based overload: no token is sent, and the person is identified by personID in
         * the query and password in the form body alongside content.
         */
        @FormUrlEncoded
        @POST("?action=feedback.respond")
        Call<JsonElement> answerFeedback(@Query("eventID") Integer eventID, @Query("personID") Integer personID, @Field("password") String password, @Field("content") String content);
    }

    /**
     * The Context is used only to build the Retrofit instance through NetworkHelper; it is not
     * stored.
     */
    public FeedbackService(EventBus bus, Context context) {
        this.bus = bus;
        Retrofit retrofit = NetworkHelper.getRetrofit(context);

        calls = retrofit.create(Calls.class);
    }

    /**
     * Runs on an EventBus worker thread because of ThreadMode.ASYNC. Example: a response with code
     * 404 posts NoFeedbackAvaibleEvent(null), while 401 posts only the unauthorized event.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGetFeedback(final GetFeedbackEvent ev) {
        // Person may be null; the token is then null and is dropped from the query.
        String tokenID = ev.person != null ? ev.person.getTokenID() : null;
        calls.getFeedback(tokenID, ev.activityId).enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(@NonNull Call<JsonElement> call, @NonNull Response<JsonElement> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                } else if (response.code() == 200){
                    bus.post(new GotFeedbackEvent(response));
                } else {
                    bus.post(new NoFeedbackAvaibleEvent(null));
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonElement> call, @NonNull Throwable t) {
                bus.post(new GetFeedbackErrorEvent(t, null));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGetActivityFeedbackBySelectionEvent(final GetFeedbackBySelectionEvent ev) {
        String tokenID = ev.person != null ? ev.person.getTokenID() : null;
        calls.getFeedbackBySelection(tokenID, ev.eventId, ev.selection).enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(@NonNull Call<JsonElement> call, @NonNull Response<JsonElement> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                } else if (response.code() == 200){
                    bus.post(new GotFeedbackBySelectionEvent(response));
                } else {
                    bus.post(new NoFeedbackAvaibleEvent(ev.selection));
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonElement> call, @NonNull Throwable t) {
                bus.post(new GetFeedbackErrorEvent(t, ev.selection));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGetMeetingFeedbackEvent(final GetMeetingFeedbackEvent ev) {
        String tokenID = ev.person != null ? ev.person.getTokenID() : null;
        calls.getMeetingFeedback(tokenID, ev.meetingId).enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(@NonNull Call<JsonElement> call, @NonNull Response<JsonElement> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                } else if (response.code() == 200){
                    bus.post(new GotMeetingFeedbackEvent(response));
                } else {
                    bus.post(new NoFeedbackAvaibleEvent(null));
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonElement> call, @NonNull Throwable t) {
                bus.post(new GetFeedbackErrorEvent(t, null));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGetSingleFeedbackEvent(final GetSingleFeedbackEvent ev) {
        String tokenID = ev.person != null ? ev.person.getTokenID() : null;
        calls.getSingleFeedback(tokenID, ev.feedbackID).enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(@NonNull Call<JsonElement> call, @NonNull Response<JsonElement> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                } else if (response.code() == 200){
                    bus.post(new GotSingleFeedbackEvent(response));
                } else {
                    bus.post(new NoFeedbackAvaibleEvent(null));
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonElement> call, @NonNull Throwable t) {
                bus.post(new GetFeedbackErrorEvent(t, null));
            }
        });
    }

    /**
     * Submits an answer with the person's token. A 401 posts InEvent.UnauthorizedEvent and then
     * still falls through to AnsweredFeedbackEvent. Every other status, success or not, also posts
     * AnsweredFeedbackEvent, so subscribers must check response.code() themselves.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onAnswerFeedback(final AnswerFeedbackEvent ev) {
        String tokenID = ev.person != null ? ev.person.getTokenID() : null;
        calls.answerFeedback(tokenID, ev.eventID, ev.content).enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(@NonNull Call<JsonElement> call, @NonNull Response<JsonElement> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }

                bus.post(new AnsweredFeedbackEvent(response));
            }

            @Override
            public void onFailure(@NonNull Call<JsonElement> call, @NonNull Throwable t) {
                bus.post(new AnswerFeedbackErrorEvent());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onAnswerFeedbackWithPassword(final AnswerFeedbackWithPasswordEvent ev) {
        // No Person token is used here. A 401 posts only AnswerFeedbackErrorEvent, while every
        // other status, including server errors, posts AnsweredFeedbackEvent with the raw
        // response.
        calls.answerFeedback(ev.eventID, ev.personID, ev.password, ev.content).enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(@NonNull Call<JsonElement> call, @NonNull Response<JsonElement> response) {
                if (response.code() == 401) {
                    bus.post(new AnswerFeedbackErrorEvent());
                } else {
                    bus.post(new AnsweredFeedbackEvent(response));
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonElement> call, @NonNull Throwable t) {
                bus.post(new AnswerFeedbackErrorEvent());
            }
        });
    }


    /**
     * Request for the feedback of one activity; person may be null.
     */
    public static class GetFeedbackEvent {
        public final Person person;
        public final Integer activityId;

        public GetFeedbackEvent(Person person, Integer activityId) {
            this.person = person;
            this.activityId = activityId;
        }
    }

    /**
     * Result of a 200 fetch. It holds the whole Retrofit Response, so subscribers read
     * response.body() themselves.
     */
    public static class GotFeedbackEvent {
        public final Response<JsonElement> response;

        public GotFeedbackEvent(Response<JsonElement> response) {
            this.response = response;
        }
    }

    /**
     * Request filtered by event and selection; selection is echoed into NoFeedbackAvaibleEvent and
     * GetFeedbackErrorEvent.
     */
    public static class GetFeedbackBySelectionEvent {
        public final Person person;
        public final String eventId;
        public final String selection;

        public GetFeedbackBySelectionEvent(Person person, String eventId, String selection) {
            this.person = person;
            this.eventId = eventId;
            this.selection = selection;
        }
    }

    public static class GotFeedbackBySelectionEvent {
        public final Response<JsonElement> response;

        public GotFeedbackBySelectionEvent(Response<JsonElement> response) {
            this.response = response;
        }
    }

    public static class GetMeetingFeedbackEvent {
        public final Person person;
        public final String meetingId;

        public GetMeetingFeedbackEvent(Person person, String meetingId) {
            this.person = person;
            this.meetingId = meetingId;
        }
    }

    public static class GotMeetingFeedbackEvent {
        public final Response<JsonElement> response;

        public GotMeetingFeedbackEvent(Response<JsonElement> response) {
            this.response = response;
        }
    }

    public static class GetSingleFeedbackEvent {
        public final Person person;
        public final String feedbackID;

        public GetSingleFeedbackEvent(Person person, String feedbackID) {
            this.person = person;
            this.feedbackID = feedbackID;
        }
    }

    public static class GotSingleFeedbackEvent {
        public final Response<JsonElement> response;

        public GotSingleFeedbackEvent(Response<JsonElement> response) {
            this.response = response;
        }
    }


    /**
     * Transport failure of a fetch. t is the Throwable from onFailure, and selection is set only
     * by the selection handler; the other handlers leave it null.
     */
    public static class GetFeedbackErrorEvent {
        public final Throwable t;
        public final String selection;

        public GetFeedbackErrorEvent(Throwable t, String selection) {
            this.t = t;
            this.selection = selection;
        }
    }

    /**
     * Posted for any fetch status other than 200 or 401. Only the selection handler copies its
     * selection here; the others pass null.
     */
    public static class NoFeedbackAvaibleEvent {
        public final String selection;

        public NoFeedbackAvaibleEvent(String selection) {
            this.selection = selection;
        }
    }

    /**
     * Request to answer feedback with a token. eventID is a primitive int and is boxed to Integer
     * for Calls.answerFeedback.
     */
    public static class AnswerFeedbackEvent {
        public final int eventID;
        public final Person person;
        public final String content;

        public AnswerFeedbackEvent(int eventID, Person person, String content) {
            this.eventID = eventID;
            this.person = person;
            this.content = content;
        }

        /**
         * Takes the ID from an Event; a null event throws NullPointerException here, before
         * anything is posted.
         */
        public AnswerFeedbackEvent(Event event, Person person, String content) {
            this.eventID = event.getEventID();
            this.person = person;
            this.content = content;

        }
    }

    /**
     * Request to answer feedback without a token. Its fields are not final and are read only when
     * the handler runs.
     */
    public static class AnswerFeedbackWithPasswordEvent {
        public int eventID;
        public int personID;
        public String password;
        public String content;

        public AnswerFeedbackWithPasswordEvent(int eventID, int personID, String password, String content) {
            this.eventID = eventID;
            this.personID = personID;
            this.password = password;
            this.content = content;
        }
    }

    /**
     * Posted for every answer response that was not mapped to an error, whether the status was a
     * success or not.
     */
    public static class AnsweredFeedbackEvent {
        public Response<JsonElement> response;

        public AnsweredFeedbackEvent(Response<JsonElement> response) {
            this.response = response;
        }
    }

    /**
     * Carries no data, so transport failures and, for the password variant, 401 responses look the
     * same to subscribers.
     */
    public static class AnswerFeedbackErrorEvent {

    }
}
