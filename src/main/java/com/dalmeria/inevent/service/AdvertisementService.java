/*
 * On a LoadAdEvent, asks the server for the event's ads on a background thread and takes the first
 * one. It then loads that ad's image, and only when an image arrives does it store both in static
 * GlobalContents fields and post AdLoadedEvent. An empty reply, a missing image or any IO or
 * runtime failure ends quietly with no event.
 */
package com.dalmeria.inevent.service;

import android.content.Context;
import android.graphics.Bitmap;

import com.dalmeria.inevent.content.Advertisement;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.service.abstractions.AbstractService;

import java.io.IOException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Finds the current event's ad and loads its image into GlobalContents.adToShowModel and
 * adToShow, for AdActivity.
 */
public class AdvertisementService extends AbstractService {

    public interface Calls {
        @GET("?action=ad.find")
        Call<List<Advertisement>> find(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID);
    }

    private final Context context;

    public AdvertisementService(EventBus bus, Context context) {
        super(bus, Calls.class, context);
        // Keeps the application context, which lives as long as the process, rather than the
        // caller's context.
        this.context = context.getApplicationContext();
    }

    public static class LoadAdEvent {
        public final Person user;
        public final Event event;

        public LoadAdEvent(Person user, Event event) {
            this.user = user;
            this.event = event;
        }
    }

    /**
     * An ad is ready to show.
     */
    public static class AdLoadedEvent {
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadAd(LoadAdEvent e) {
        try {
            // execute() is synchronous, which fits the ASYNC thread mode: the handler runs off the
            // main thread and waits here for the reply.
            Response<List<Advertisement>> response = getCalls(Calls.class).find(e.user.getTokenID(), e.event.getEventID()).execute();
            if (response.body() == null || response.body().isEmpty()) {
                return;
            }
            Advertisement ad = response.body().get(0);
            Bitmap image = GlobalContents.getGlobalContents(context).getImageLoader(ad.getImage()).get();
            if (image != null) {
                // Both fields are set before AdLoadedEvent is posted, so a subscriber reacting to
                // it finds them filled.
                GlobalContents.adToShowModel = ad;
                GlobalContents.adToShow = image;
                getBus().post(new AdLoadedEvent());
            }
        } catch (IOException | RuntimeException noAd) {
            noAd.printStackTrace();
        }
    }
}
