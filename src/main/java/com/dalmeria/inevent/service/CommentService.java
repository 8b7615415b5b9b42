/*
 * Turns comment requests posted on an EventBus into Retrofit calls against the remote API and
 * posts the outcome back on the same bus. GetComments and EditComment are the request events, and
 * each handler reads the user's token from the request event and enqueues the matching Calls
 * method. On any HTTP response it posts a Got* event holding the raw Response. On a transport
 * failure it posts the matching error event instead. A 401 also triggers an UnauthorizedEvent.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.content.Comment;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.NetworkHelper;

import java.util.List;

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

public class CommentService {
    /**
     * Retrofit-generated implementation of Calls, built once in the constructor from the Retrofit
     * instance NetworkHelper supplies.
     */
    private Calls calls;
    private EventBus bus;

    /**
     * The constructor does not register this object on the bus, so the handlers below receive
     * events only after it is registered elsewhere.
     */
    public CommentService(EventBus bus, Context context) {
        Retrofit retrofit = NetworkHelper.getRetrofit(context);
        this.calls = retrofit.create(CommentService.Calls.class);
        this.bus = bus;
    }


    /**
     * ASYNC makes EventBus run this on a background thread; enqueue returns at once and the result
     * arrives through the callback.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGetComments(final GetComments e) {

        // A null user or lecture throws here, before any request is sent.
        Call<List<Comment>> call = calls.find(e.user.getTokenID(), e.lecture.getActivityID(), e.limit, e.offset, e.selection);

        call.enqueue(new Callback<List<Comment>>() {

            @Override
            public void onResponse(Call<List<Comment>> call, Response<List<Comment>> response) {
                // After the UnauthorizedEvent, GotComments is still posted with the same response,
                // so its subscribers must check the status themselves.
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                bus.post(new GotComments(response));
            }

            @Override
            public void onFailure(Call<List<Comment>> call, Throwable t) {
                // The throwable is dropped, so subscribers learn only that the request failed.
                bus.post(new GotCommentsError());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEditComment(final EditComment e) {

        // commentID and key travel as query parameters, while value goes in the form-encoded body.
        Call<List<Comment>> call = calls.edit(e.user.getTokenID(), e.commentID, e.key, e.value);

        call.enqueue(new Callback<List<Comment>>() {

            @Override
            public void onResponse(Call<List<Comment>> call, Response<List<Comment>> response) {
                if (response.code() == 401) {
                    bus.post(new InEvent.UnauthorizedEvent());
                }
                bus.post(new GotEditComments(response));
            }

            @Override
            public void onFailure(Call<List<Comment>> call, Throwable t) {
                bus.post(new GotEditCommentsError());
            }
        });
    }

    /**
     * Each path is a query string appended to the Retrofit base URL, and the action parameter
     * selects the server operation.
     */
    public interface Calls {
        @GET("?action=comment.find")
        Call<List<Comment>> find(@Query("tokenID") String tokenID, @Query("activityID") Integer activityID, @Query("limit") Integer limit, @Query("offset") Integer offset, @Query("selection") String selection);

        @FormUrlEncoded
        @POST("?action=comment.edit")
        Call<List<Comment>> edit(@Query("tokenID") String tokenID, @Query("commentID") String commentID, @Query("key") String key, @Field("value") String value);
    }

    public static class GetComments {
        public final Person user;
        public final Lecture lecture;
        public final int limit;
        public final int offset;
        public String selection;

        public GetComments(Person user, Lecture lecture, int limit, int offset, String selection) {
            this.user = user;
            this.lecture = lecture;
            this.limit = limit;
            this.offset = offset;
            this.selection = selection;
        }
    }

    public static class GotCommentsError {
    }

    /**
     * Holds the raw Response for every HTTP status, so body() is null when the call was not
     * successful.
     */
    public static class GotComments {

        public final Response<List<Comment>> response;

        public GotComments(Response<List<Comment>> response) {
            this.response = response;
        }
    }


    public static class EditComment {
        public final Person user;
        public final String commentID;
        public final String key;
        public final String value;

        public EditComment(Person user, String commentID, String key, String value) {
            this.user = user;
            this.commentID = commentID;
            this.key = key;
            this.value = value;
        }
    }

    public static class GotEditCommentsError {
    }

    public static class GotEditComments {

        public final Response<List<Comment>> response;

        public GotEditComments(Response<List<Comment>> response) {
            this.response = response;
        }
    }


}
