/*
 * Maps chat events posted on the EventBus to Retrofit calls, which run on background threads
 * through AbstractService.send, and posts each reply as its own event. Loading returns one page of
 * messages chosen by limit and offset, sending puts the text in a form body, and marking read
 * fires a call with no reply or error event supplied. Failures of loading and sending both post
 * the same empty ChatErrorEvent.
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
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * One conversation of the user with another person at an event: its messages, newest first in
 * pages, sending a message, and marking it read.
 */
public class ChatService extends AbstractService {

    /**
     * Each action is chosen by the action query parameter on the base URL; the token, event and
     * other person go in the query string.
     */
    public interface Calls {
        @GET("?action=chat.message.find")
        Call<List<JsonResponse>> find(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID, @Query("personID") Integer personID,
                                      @Query("limit") Integer limit, @Query("offset") Integer offset);

        /**
         * Retrofit requires FormUrlEncoded for a Field parameter; the message travels in the body
         * while the ids stay in the URL.
         */
        @FormUrlEncoded
        @POST("?action=chat.send")
        Call<JsonResponse> send(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID, @Query("personID") Integer personID,
                                @Field("message") String message);

        @GET("?action=chat.view")
        Call<JsonResponse> view(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID, @Query("personID") Integer personID);
    }

    public ChatService(EventBus bus, Context context) {
        super(bus, Calls.class, context);
    }

    public static class LoadChatEvent {
        public final Person user;
        public final Event event;
        public final Person person;
        public final int limit;
        public final int offset;

        public LoadChatEvent(Person user, Event event, Person person, int limit, int offset) {
            this.user = user;
            this.event = event;
            this.person = person;
            this.limit = limit;
            this.offset = offset;
        }
    }

    /**
     * Records {chatID, senderID, receiverID, message, date, viewed}.
     */
    public static class ChatLoadedEvent {
        public final Response<List<JsonResponse>> response;
        /**
         * The offset the page was asked for, copied from the request, so the receiver knows where
         * the page belongs; with limit 20, offset 0 is the newest page and offset 20 the one
         * before it.
         */
        public final int offset;

        public ChatLoadedEvent(Response<List<JsonResponse>> response, int offset) {
            this.response = response;
            this.offset = offset;
        }
    }

    /**
     * Carries nothing, so a receiver cannot tell whether a load or a send failed.
     */
    public static class ChatErrorEvent {
    }

    public static class SendChatEvent {
        public final Person user;
        public final Event event;
        public final Person person;
        public final String message;

        public SendChatEvent(Person user, Event event, Person person, String message) {
            this.user = user;
            this.event = event;
            this.person = person;
            this.message = message;
        }
    }

    public static class ChatSentEvent {
        public final Response<JsonResponse> response;
        /**
         * The original request, so the receiver can match the reply to the message text and
         * conversation it sent.
         */
        public final SendChatEvent request;

        public ChatSentEvent(Response<JsonResponse> response, SendChatEvent request) {
            this.response = response;
            this.request = request;
        }
    }

    /**
     * Marks the user's conversation with the person read.
     */
    public static class ViewChatEvent {
        public final String tokenID;
        public final Event event;
        public final int personID;

        public ViewChatEvent(String tokenID, Event event, int personID) {
            this.tokenID = tokenID;
            this.event = event;
            this.personID = personID;
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadChat(final LoadChatEvent e) {
        send(getCalls(Calls.class).find(e.user.getTokenID(), e.event.getEventID(), e.person.getPersonID(), e.limit, e.offset),
                response -> new ChatLoadedEvent(response, e.offset), new ChatErrorEvent());
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onSendChat(final SendChatEvent e) {
        send(getCalls(Calls.class).send(e.user.getTokenID(), e.event.getEventID(), e.person.getPersonID(), e.message),
                response -> new ChatSentEvent(response, e), new ChatErrorEvent());
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onViewChat(ViewChatEvent e) {
        // Passes null as both the reply mapper and the error event, so this handler defines no
        // event for either outcome.
        send(getCalls(Calls.class).view(e.tokenID, e.event.getEventID(), e.personID), null, null);
    }
}
