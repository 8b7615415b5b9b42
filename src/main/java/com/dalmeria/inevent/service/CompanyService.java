/*
 * Loads company, tool and placeholder data from the remote API in response to events posted on an
 * EventBus. Each Load* event handled here enqueues one Calls request and carries along the Context
 * it was given. The result comes back as a response event holding the raw Retrofit Response. A
 * network failure becomes a CompanyErrorEvent carrying the throwable. The constructor also
 * registers a Tool instance on the same bus, so the events posted here can reach it.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.NetworkHelper;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class CompanyService {
    private EventBus bus;

    public CompanyService(EventBus bus, Context context) {
        this.bus = bus;
        this.calls = NetworkHelper.getRetrofit(context).create(Calls.class);
        this.tool = new Tool();
        this.bus.register(tool);
    }

    public static class CompanyErrorEvent {
        /**
         * Set from the Throwable that Retrofit passes to onFailure in any of the three handlers.
         */
        public Throwable throwable = null;

        public CompanyErrorEvent(Throwable throwable) {
            this.throwable = throwable;
        }
    }

    public static class ToolLoadedEvent {
        public ToolLoadedEvent() {
        }
    }

    public static class ToolSaveEvent {
        public Response<JsonResponse> response = null;
        public Context context = null;

        public ToolSaveEvent(Response<JsonResponse> response, Context context) {
            this.response = response;
            this.context = context;
        }
    }

    public static class LoadToolResponse {
        public Response<JsonResponse> response = null;
        public Context context = null;

        public LoadToolResponse(Response<JsonResponse> response, Context context) {
            this.response = response;
            this.context = context;
        }
    }

    public static class PlaceholdersLoadedEvent {
        public Context context = null;
        public Response<List<JsonResponse>> response = null;

        public PlaceholdersLoadedEvent(Context context, Response<List<JsonResponse>> response) {
            this.context = context;
            this.response = response;
        }
    }

    public static class LoadPlaceholderEvent {
        public Context context = null;
        public Integer companyID;

        /**
         * Without an ID, -1 is sent to the server unchanged as the companyID query value.
         */
        public LoadPlaceholderEvent(Context context) {
            this.context = context;
            this.companyID = -1;
        }

        public LoadPlaceholderEvent(Context context, Integer companyID) {
            this.context = context;
            this.companyID = companyID;
        }
    }

    public static class LoadToolEvent {
        public Context context = null;
        public Integer eventID;

        /**
         * -1 marks "no event"; onLoadTool then requests the company tool instead, unless a current
         * event is set.
         */
        public LoadToolEvent(Context context) {
            this.context = context;
            this.eventID = -1;
        }

        public LoadToolEvent(Context context, Integer eventID) {
            this.context = context;
            this.eventID = eventID;
        }
    }

    public static class LoadCompanyEvent {
        public Context context = null;
        public Integer companyID;

        public LoadCompanyEvent(Integer companyID, Context context) {
            this.companyID = companyID;
            this.context = context;
        }
    }

    public interface Calls {
        @GET("?action=company.get")
        Call<JsonResponse> getCompany(@Query("companyID") Integer companyID);

        @GET("?action=company.tool.get")
        Call<JsonResponse> getCompanyTool(@Query("companyID") Integer companyID);

        @GET("?action=event.tool.get")
        Call<JsonResponse> getTool(@Query("eventID") Integer eventID);

        @GET("?action=placeholder.find")
        Call<List<JsonResponse>> getPlaceholder(@Query("companyID") Integer companyID);

    }

    /**
     * Public and assigned in the constructor, so it is null until construction finishes.
     */
    public Calls calls;
    private Tool tool;

    /**
     * Default thread mode runs this on the poster's thread; enqueue keeps that thread from
     * blocking on the network.
     */
    @Subscribe
    public void onLoadCompany(final LoadCompanyEvent ev) {
        Call<JsonResponse> call = calls.getCompany(ev.companyID);

        call.enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                // Any company.get response, including HTTP errors, is delivered as a
                // LoadToolResponse, and no 401 check is made here.
                bus.post(new LoadToolResponse(response, ev.context));
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                bus.post(new CompanyErrorEvent(t));
            }
        });
    }

    @Subscribe
    public void onLoadPlaceholder(final LoadPlaceholderEvent ev) {
        Call<List<JsonResponse>> call = calls.getPlaceholder(ev.companyID);

        call.enqueue(new Callback<List<JsonResponse>>() {
            @Override
            public void onResponse(Call<List<JsonResponse>> call, Response<List<JsonResponse>> response) {
                // The context is passed through so the receiver has it without holding its own.
                bus.post(new PlaceholdersLoadedEvent(ev.context, response));
            }

            @Override
            public void onFailure(Call<List<JsonResponse>> call, Throwable t) {
                bus.post(new CompanyErrorEvent(t));
            }
        });
    }

    @Subscribe
    public void onLoadTool(final LoadToolEvent ev) {

        GlobalContents gc = GlobalContents.getGlobalContents(ev.context);
        Call<JsonResponse> call;

        // The current event, when present, overrides whatever eventID the caller set, and the
        // request object itself is changed.
        if (gc.getCurrentEvent() != null) {
            ev.eventID = gc.getCurrentEvent().getEventID();
        }

        // For example, LoadToolEvent(ctx) with no current event keeps -1 and calls
        // getCompanyTool(Constants.COMPANY_ID). A current event with ID 12 calls getTool(12), even
        // if 7 was passed.
        if (ev.eventID == -1) {
            call = calls.getCompanyTool(Constants.COMPANY_ID);
        } else {
            call = calls.getTool(ev.eventID);
        }

        call.enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                // An unauthorized status posts UnauthorizedEvent first, yet ToolSaveEvent is still
                // posted with the same response.
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                bus.post(new ToolSaveEvent(response, ev.context));
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                // Failures from all three requests share CompanyErrorEvent, so the receiver cannot
                // tell which request failed.
                bus.post(new CompanyErrorEvent(t));
            }
        });
    }
}
