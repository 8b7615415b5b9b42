/*
 * Sends a question to a lecture's speakers. An AskQuestionEvent on the bus reaches onAskQuestion
 * on a background thread, which sends question.create with the user's token and the lecture's
 * activity ID in the query string and the question text in a form-encoded body. The reply arrives
 * as a QuestionAskedEvent wrapping the raw response, and no error event is supplied.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.service.abstractions.AbstractService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Questions to an activity's speakers.
 */
public class QuestionService extends AbstractService {

    public interface Calls {
        /**
         * FormUrlEncoded is required for the Field parameter below, because Retrofit rejects a
         * Field on a method that is not form-encoded.
         */
        @FormUrlEncoded
        @POST("?action=question.create")
        Call<JsonResponse> create(@Query("tokenID") String tokenID, @Query("activityID") Integer activityID, @Field("text") String text);
    }

    public QuestionService(EventBus bus, Context context) {
        super(bus, Calls.class, context);
    }

    public static class AskQuestionEvent {
        public final Person user;
        public final Lecture lecture;
        public final String text;

        public AskQuestionEvent(Person user, Lecture lecture, String text) {
            this.user = user;
            this.lecture = lecture;
            this.text = text;
        }
    }

    public static class QuestionAskedEvent {
        public final Response<JsonResponse> response;

        public QuestionAskedEvent(Response<JsonResponse> response) {
            this.response = response;
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onAskQuestion(AskQuestionEvent e) {
        // The third argument is null, unlike in PhotoService, so asking a question has no
        // dedicated failure event.
        send(getCalls(Calls.class).create(e.user.getTokenID(), e.lecture.getActivityID(), e.text), QuestionAskedEvent::new, null);
    }
}
