package com.dalmeria.inevent.service.abstractions;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.helper.NetworkHelper;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Base of the services: the bus, the Retrofit calls of the service, and the usual way of sending
 * a call and posting its reply.
 */
public abstract class AbstractService {
    private final EventBus bus;
    /**
     * One Retrofit proxy per service, built from callsClass. getCalls must be asked for that same
     * interface, or the cast throws ClassCastException.
     */
    private final Object calls;

    /**
     * Builds the event a reply is posted as.
     */
    public interface Reply<T> {
        Object event(Response<T> response);
    }

    protected AbstractService(EventBus bus, Class<?> callsClass, Context context) {
        this.bus = bus;
        this.calls = NetworkHelper.getRetrofit(context).create(callsClass);
    }

    public EventBus getBus() {
        return bus;
    }

    public <T> T getCalls(Class<T> callsClass) {
        return callsClass.cast(calls);
    }

    /**
     * Sends the call; a reply is posted as reply's event, if any (after InEvent.UnauthorizedEvent
     * on a 401), a transport failure as failureEvent, if any.
     */
    protected <T> void send(Call<T> call, Reply<T> reply, Object failureEvent) {
        // A signed-in call: a 401 also posts InEvent.UnauthorizedEvent.
        send(call, reply, failureEvent, true);
    }

    /**
     * As send, but a 401 is only the reply (signing in, where it means wrong credentials).
     */
    protected <T> void sendSignedOut(Call<T> call, Reply<T> reply, Object failureEvent) {
        send(call, reply, failureEvent, false);
    }

    private <T> void send(Call<T> call, final Reply<T> reply, final Object failureEvent, final boolean session) {
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                // Retrofit delivers HTTP error codes here too. UnauthorizedEvent is posted before
                // the reply, so subscribers see it first. The reply is still built for a 401.
                if (session && response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                if (reply != null) {
                    bus.post(reply.event(response));
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                // failureEvent is posted as given; the Throwable is not attached, so the same
                // object can be posted for every failure.
                if (failureEvent != null) {
                    bus.post(failureEvent);
                }
            }
        });
    }
}
