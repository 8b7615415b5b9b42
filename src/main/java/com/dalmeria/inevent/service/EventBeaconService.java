/*
 * Loads the event's beacons and records beacon actions through Retrofit calls run on background
 * threads. A load posts BeaconsEventLoaded either way, with the body on a reply and null on
 * failure, so one subscriber covers both outcomes.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.content.Beacon;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.service.abstractions.AbstractService;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The event's beacons, and recording that the user received a beacon's message.
 */
public class EventBeaconService extends AbstractService {

    public interface Calls {
        @GET("?action=beacon.find")
        Call<List<Beacon>> find(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID);

        /**
         * Sends the beacon action's id, not a beacon's, along with the user's token.
         */
        @GET("?action=beacon.register")
        Call<JsonResponse> register(@Query("tokenID") String tokenID, @Query("beaconActionID") Integer beaconActionID);
    }

    public EventBeaconService(EventBus bus, Context context) {
        super(bus, Calls.class, context);
    }

    public static class LoadBeaconsEvent {
        public final String tokenID;
        public final int eventID;

        public LoadBeaconsEvent(String tokenID, int eventID) {
            this.tokenID = tokenID;
            this.eventID = eventID;
        }
    }

    /**
     * The beacons, or null when they could not be loaded.
     */
    public static class BeaconsEventLoaded {
        public final List<Beacon> jsonResponse;

        public BeaconsEventLoaded(List<Beacon> jsonResponse) {
            this.jsonResponse = jsonResponse;
        }
    }

    /**
     * Carries the token and action id exactly as they are sent, so no Person or Event is needed.
     */
    public static class RegisterBeaconEvent {
        public final String tokenID;
        public final int beaconActionID;

        public RegisterBeaconEvent(String tokenID, int beaconActionID) {
            this.tokenID = tokenID;
            this.beaconActionID = beaconActionID;
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadBeacons(LoadBeaconsEvent e) {
        // On a non-2xx reply Retrofit's body() is null too, so a null list can also come from a
        // reply the server refused.
        send(getCalls(Calls.class).find(e.tokenID, e.eventID), response -> new BeaconsEventLoaded(response.body()),
                new BeaconsEventLoaded(null));
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onRegisterBeacon(RegisterBeaconEvent e) {
        // Null for both mapper and error event, so the registration is sent with no event posted
        // back by this handler.
        send(getCalls(Calls.class).register(e.tokenID, e.beaconActionID), null, null);
    }
}
