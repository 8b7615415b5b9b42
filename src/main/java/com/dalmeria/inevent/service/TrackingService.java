/*
 * Turns a batch of queued tracking records into one JSON array and posts it, form-encoded, to the
 * tracking.create action under the signed-in user's token. A SendTrackingEvent on the bus reaches
 * onSendTracking on a background thread (ASYNC). That method builds the payload and hands the call
 * to AbstractService.send with neither a reply nor a failure event.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.service.abstractions.AbstractService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Sends the screen and action tracking that Tracking queued, as the signed-in user.
 */
public class TrackingService extends AbstractService {

    public interface Calls {
        @FormUrlEncoded
        @POST("?action=tracking.create")
        Call<JsonResponse> create(@Query("tokenID") String tokenID, @Field("data") String data);
    }

    private final Context context;

    public TrackingService(Context context) {
        super(EventBus.getDefault(), Calls.class, context);
        // Keeps only the application context, so the long-lived service does not hold on to an
        // activity that was passed in.
        this.context = context.getApplicationContext();
    }

    public static class SendTrackingEvent {
        public final List<Tracking.Data> dataList;

        public SendTrackingEvent(List<Tracking.Data> dataList) {
            this.dataList = dataList;
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onSendTracking(SendTrackingEvent e) {
        // With nobody signed in the token is null, and Retrofit then leaves the tokenID query
        // parameter out of the URL.
        Person user = GlobalContents.getGlobalContents(context).getAuthenticatedUser();
        JsonArray data = new JsonArray();
        // Each record becomes one object with the same four keys. Two queued records give
        // "[{...},{...}]", which is sent as the single data field.
        for (Tracking.Data item : e.dataList) {
            JsonObject json = new JsonObject();
            json.addProperty("eventID", item.eventID);
            json.addProperty("action", item.action);
            json.addProperty("targetID", item.targetID);
            json.addProperty("date", item.date);
            data.add(json);
        }
        // Every batch becomes one request, even an empty one sent as "[]". Because no reply or
        // failure event is passed, send posts nothing except the UnauthorizedEvent on a 401.
        send(getCalls(Calls.class).create(user == null ? null : user.getTokenID(), data.toString()), null, null);
    }
}
