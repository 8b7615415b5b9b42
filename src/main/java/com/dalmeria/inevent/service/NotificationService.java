/*
 * Loads an event's notification feed through the shared AbstractService base. onLoadNotifications
 * takes a LoadNotificationListEvent, picks a language from the device locale and enqueues the
 * flow.find call. It then posts a NotificationListEvent, or a NotificationErrorEvent on network
 * failure, on the bus the base class holds. The constructor hands the bus, the Calls interface and
 * the context to AbstractService and registers a new Notification object on that bus. Paging comes
 * from the limit and offset the request inherits from NetworkListEvent.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.Notification;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.service.abstractions.AbstractService;
import com.dalmeria.inevent.service.abstractions.ErrorEvent;
import com.dalmeria.inevent.service.abstractions.ListEvent;
import com.dalmeria.inevent.service.abstractions.NetworkListEvent;

import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class NotificationService extends AbstractService {


    private Notification notification;

    public NotificationService(EventBus bus, Context context) {
        // This Calls class is the one requested again through getCalls in the handler.
        super(bus, NotificationService.Calls.class, context);

        this.notification = new Notification();
        // Registered on the same bus so Notification's subscriber methods see posts from this
        // service.
        bus.register(this.notification);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadNotifications(final LoadNotificationListEvent loadEvent) {

        String tokenID = null;
        // With no user, tokenID stays null and Retrofit leaves it out of the URL, so the feed is
        // requested without a token.
        if (loadEvent.user != null) { tokenID = loadEvent.user.getTokenID(); }

        NotificationService.Calls calls = this.getCalls(NotificationService.Calls.class);
        String lang = Locale.getDefault().getLanguage();
        // Only "pt" and "en" are sent; any other device language falls back to "pt", so a device
        // set to "es" asks for "pt" and one set to "en" keeps "en".
        if (!lang.equals("pt") && !lang.equals("en")) { lang = "pt"; }
        // loadEvent.event must be non-null because its ID is read here, while user may be null.
        calls.find(tokenID, loadEvent.selection, loadEvent.event.getEventID(), loadEvent.limit, loadEvent.offset, lang)
                .enqueue(new Callback<List<Notification>>() {
                    @Override
                    public void onResponse(Call<List<Notification>> call, Response<List<Notification>> response) {
                        // The 401 and 403 checks are independent and neither stops the list event,
                        // so every HTTP reply posts NotificationListEvent, after any status event.
                        if (response.code() == 401) {
                            getBus().post(new InEvent.UnauthorizedEvent());
                        }
                        if (response.code() == 403) {
                            getBus().post(new InEvent.InEventerNotEnrolled());
                        }
                        // fromBd is false for every reply from this handler.
                        getBus().post(new NotificationListEvent(response, false));
                    }

                    @Override
                    public void onFailure(Call<List<Notification>> call, Throwable t) {
                        getBus().post(new NotificationService.NotificationErrorEvent(t));
                    }
                });

    }

    public static class NotificationErrorEvent extends ErrorEvent {

        public NotificationErrorEvent(Throwable throwable) {
            super(throwable);
        }
    }

    /**
     * limit and offset are passed up to NetworkListEvent, and the handler reads them back as
     * fields from there.
     */
    public static class LoadNotificationListEvent extends NetworkListEvent {
        public Person user = null;
        public Event event = null;
        public String selection = null;

        public LoadNotificationListEvent(Person user, Event event, String selection, Integer limit, Integer offset) {
            super(limit, offset);
            this.user = user;
            this.event = event;
            this.selection = selection;
        }
    }

    public static class NotificationListEvent extends ListEvent<Notification> {
        public final boolean fromBd;

        public NotificationListEvent(Response<List<Notification>> response, boolean fromBd) {

            super(response);
            this.fromBd = fromBd;
        }

    }

    /**
     * Not posted from this class; it pairs a reply with a Context and the paging offset reached so
     * far.
     */
    public static class NotificationListSaveEvent {
        public Response<List<Notification>> response = null;
        public Context context = null;
        public int currentOffset;

        public NotificationListSaveEvent(Response<List<Notification>> response, Context context, int currentOffset) {
            this.response = response;
            this.context = context;
            this.currentOffset = currentOffset;
        }


    }

    public interface Calls {
        /**
         * The single feed endpoint; each argument maps to one query parameter.
         */
        @GET("?action=flow.find")
        Call<List<Notification>> find(@Query("tokenID") String tokenID, @Query("selection") String selection, @Query("eventID") Integer eventID, @Query("limit") Integer limit, @Query("offset") Integer offset, @Query("lang") String lang);

    }
}
