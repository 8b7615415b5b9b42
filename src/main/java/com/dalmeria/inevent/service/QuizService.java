/*
 * Handles three quiz requests over the event bus, each on a background thread: listing a lecture's
 * quizzes by activity ID, loading one quiz by ID, and answering a quiz with a chosen option. Each
 * handler turns its request event into a Retrofit call built from the user's token. It passes that
 * call to send or sendSignedOut, together with a constructor reference that wraps the response in
 * the matching reply event and an error event. Listing and loading share the GetQuizErrorEvent
 * type, so the event type alone does not show which of the two failed.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Quiz;
import com.dalmeria.inevent.service.abstractions.AbstractService;
import com.dalmeria.inevent.service.abstractions.ErrorEvent;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * An activity's quizzes, one quiz, and answering it.
 */
public class QuizService extends AbstractService {

    public interface Calls {
        @GET("?action=quiz.find")
        Call<List<Quiz>> find(@Query("tokenID") String tokenID, @Query("activityID") Integer activityID);

        @GET("?action=quiz.get")
        Call<JsonResponse> get(@Query("tokenID") String tokenID, @Query("quizID") Integer quizID);

        /**
         * Answering is a GET that carries the option in the query string, not a form POST like
         * question.create.
         */
        @GET("?action=quiz.respond")
        Call<JsonResponse> respond(@Query("tokenID") String tokenID, @Query("quizID") Integer quizID, @Query("optionID") Integer optionID);
    }

    public QuizService(EventBus bus, Context context) {
        super(bus, Calls.class, context);
    }

    public static class LoadQuizListEvent {
        public final Person user;
        public final Lecture lecture;

        public LoadQuizListEvent(Person user, Lecture lecture) {
            this.user = user;
            this.lecture = lecture;
        }
    }

    public static class QuizListEvent {
        /**
         * The list body is parsed straight into Quiz objects, while the single-quiz replies below
         * stay as JsonResponse.
         */
        public final Response<List<Quiz>> response;

        public QuizListEvent(Response<List<Quiz>> response) {
            this.response = response;
        }
    }

    public static class GetQuizEvent {
        public final Person user;
        /**
         * This event holds a bare ID, whereas RespondQuizEvent carries the whole Quiz and the
         * handler reads the ID from it.
         */
        public final int quizID;

        public GetQuizEvent(Person user, int quizID) {
            this.user = user;
            this.quizID = quizID;
        }
    }

    public static class GotQuizEvent {
        public final Response<JsonResponse> response;

        public GotQuizEvent(Response<JsonResponse> response) {
            this.response = response;
        }
    }

    public static class GetQuizErrorEvent extends ErrorEvent {
        public GetQuizErrorEvent(Throwable throwable) {
            super(throwable);
        }
    }

    public static class RespondQuizEvent {
        public final Person user;
        public final Quiz quiz;
        public final int optionID;

        public RespondQuizEvent(Person user, Quiz quiz, int optionID) {
            this.user = user;
            this.quiz = quiz;
            this.optionID = optionID;
        }
    }

    public static class RespondedQuizEvent {
        public final Response<JsonResponse> response;

        public RespondedQuizEvent(Response<JsonResponse> response) {
            this.response = response;
        }
    }

    public static class RespondQuizErrorEvent {
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadQuizList(LoadQuizListEvent e) {
        // The error event is built before send runs, as Java evaluates arguments first, and it
        // gets null because no throwable exists at that point.
        send(getCalls(Calls.class).find(e.user.getTokenID(), e.lecture.getActivityID()), QuizListEvent::new, new GetQuizErrorEvent(null));
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGetQuiz(GetQuizEvent e) {
        send(getCalls(Calls.class).get(e.user.getTokenID(), e.quizID), GotQuizEvent::new, new GetQuizErrorEvent(null));
    }

    /**
     * A 401 here is the organiser's own account, which cannot answer: it stays in the reply.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onRespondQuiz(RespondQuizEvent e) {
        // This uses sendSignedOut, as every SignInService handler does, instead of send, and the
        // quiz ID is read from the Quiz object when the call is built.
        sendSignedOut(getCalls(Calls.class).respond(e.user.getTokenID(), e.quiz.getQuizID(), e.optionID), RespondedQuizEvent::new,
                new RespondQuizErrorEvent());
    }
}
