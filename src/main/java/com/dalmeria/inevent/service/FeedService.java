/*
 * Turns feed requests posted on the EventBus into server calls and answers each with a result
 * event. Each handler runs on an EventBus background thread and builds a Retrofit call through
 * Calls from the request's fields. It hands that call to the inherited send, together with a
 * mapping from the Retrofit Response to a result event and a prepared error event. The result
 * events mostly wrap the raw Response, so listeners read body() and the status code themselves.
 * onFeedListSave is the one handler that makes no server call: it writes a page of posts it was
 * given to the local database.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.adapter.FeedAdapter;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.Feed;
import com.dalmeria.inevent.content.FeedComment;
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
 * The feed: pages of posts (of the event, or of the company), writing, editing and reporting
 * posts, and their comments.
 */
public class FeedService extends AbstractService {

    public interface Calls {
        /**
         * LoadFeedListEvent's builders fill exactly one of eventID and companyID. The other is
         * null and so never reaches the URL, which scopes the page to either the event or the
         * company.
         */
        @GET("?action=feed.find")
        Call<List<Feed>> find(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID, @Query("companyID") Integer companyID,
                              @Query("limit") Integer limit, @Query("offset") Integer offset);

        @FormUrlEncoded
        @POST("?action=feed.create")
        Call<Feed> create(@Query("tokenID") String tokenID, @Query("eventID") Integer eventID, @Field("text") String text);

        /**
         * key names the post field to change, and value carries its new content as a string.
         * FeedEditEvent's int constructor turns a number such as 3 into "3" before it gets here.
         */
        @FormUrlEncoded
        @POST("?action=feed.edit")
        Call<JsonResponse> edit(@Query("tokenID") String tokenID, @Query("feedID") Integer feedID, @Query("key") String key, @Field("value") String value);

        @GET("?action=feed.report")
        Call<List<Feed>> report(@Query("tokenID") String tokenID, @Query("feedID") Integer feedID);

        @GET("?action=feed.like.find")
        Call<List<JsonResponse>> findLikes(@Query("tokenID") String tokenID, @Query("feedID") Integer feedID);

        /**
         * Comment pages are fetched by feedID with the same limit and offset paging as the posts.
         */
        @GET("?action=feed.comment.find")
        Call<List<FeedComment>> findComments(@Query("tokenID") String tokenID, @Query("feedID") Integer feedID,
                                             @Query("limit") Integer limit, @Query("offset") Integer offset);

        @FormUrlEncoded
        @POST("?action=feed.comment.create")
        Call<FeedComment> createComment(@Query("tokenID") String tokenID, @Query("feedID") Integer feedID, @Field("text") String text);

        /**
         * Removing and reporting a comment both use GET and identify the comment by feedCommentID
         * alone, without its feedID.
         */
        @GET("?action=feed.comment.remove")
        Call<JsonResponse> removeComment(@Query("tokenID") String tokenID, @Query("feedCommentID") Integer feedCommentID);

        @GET("?action=feed.comment.report")
        Call<JsonResponse> reportComment(@Query("tokenID") String tokenID, @Query("feedCommentID") Integer feedCommentID);
    }

    /**
     * Passes Calls.class to the base class; calls() below asks the base class for the same
     * interface back.
     */
    public FeedService(EventBus bus, Context context) {
        super(bus, Calls.class, context);
    }

    /**
     * Every handler builds its request through this, so the interface type is given in one place.
     */
    private Calls calls() {
        return getCalls(Calls.class);
    }

    /**
     * A like or unlike the server accepted.
     */
    public static class ToggleResponseEvent {
        /**
         * The adapter row that the like result belongs to, handed to the listener along with the
         * new state and count.
         */
        public final FeedAdapter.ViewHolder holder;
        public final boolean liked;
        public final Feed feed;
        public final int likes;

        public ToggleResponseEvent(FeedAdapter.ViewHolder holder, boolean liked, Feed feed, int likes) {
            this.holder = holder;
            this.liked = liked;
            this.feed = feed;
            this.likes = likes;
        }
    }

    /**
     * The constructor is private, so instances come only from the two builders. Each builder sets
     * one scope id and leaves the other null.
     */
    public static class LoadFeedListEvent {
        public final Person user;
        public final Integer eventID;
        public final Integer companyID;
        public final int limit;
        /**
         * onLoadFeedList treats any offset above 0 as a later page. Offset 0 means the first page.
         */
        public final int offset;

        private LoadFeedListEvent(Person user, Integer eventID, Integer companyID, int limit, int offset) {
            this.user = user;
            this.eventID = eventID;
            this.companyID = companyID;
            this.limit = limit;
            this.offset = offset;
        }

        public static LoadFeedListEvent buildLoadFromEvent(Person user, Event event, int limit, int offset, Context context) {
            // The id comes from the Event object; companyID stays null, so the server query is
            // scoped to the event only.
            return new LoadFeedListEvent(user, event.getEventID(), null, limit, offset);
        }

        /**
         * The int companyID is boxed into the Integer field; eventID stays null.
         */
        public static LoadFeedListEvent buildLoadFromCompany(Person user, int companyID, int limit, int offset) {
            return new LoadFeedListEvent(user, null, companyID, limit, offset);
        }
    }

    /**
     * A page of posts; append when it continues the list (a later page), fromBd when it came from
     * the database.
     */
    public static class FeedListEvent {
        public final Response<List<Feed>> response;
        /**
         * Set by onLoadFeedList from the request's offset: offset 0 gives false (the page replaces
         * the list), and offset 20 gives true (the page is appended).
         */
        public final boolean append;
        /**
         * Not final, because it is set after construction through the chaining setter. It stays
         * false unless that setter is called.
         */
        public boolean fromBd;

        /**
         * The one-argument form stands for a first page, with append false.
         */
        public FeedListEvent(Response<List<Feed>> response) {
            this(response, false);
        }

        public FeedListEvent(Response<List<Feed>> response, boolean append) {
            this.response = response;
            this.append = append;
        }

        /**
         * Returns this so the flag can be set inline, e.g. new
         * FeedListEvent(response).setFromBd(true).
         */
        public FeedListEvent setFromBd(boolean fromBd) {
            this.fromBd = fromBd;
            return this;
        }
    }

    /**
     * Handled by onFeedListSave. context is passed to each Feed's saveToBD, and append is not read
     * by that handler.
     */
    public static class FeedListSaveEvent {
        public final Response<List<Feed>> response;
        public final boolean append;
        public final Context context;

        public FeedListSaveEvent(Response<List<Feed>> response, boolean append, Context context) {
            this.response = response;
            this.append = append;
            this.context = context;
        }
    }

    /**
     * throwable may be null; onLoadFeedList creates its error event with null.
     */
    public static class FeedErrorEvent {
        public final Throwable throwable;
        /**
         * Starts false and changes only through setEmptyContent, which returns this for chaining.
         */
        private boolean emptyContent;

        public FeedErrorEvent(Throwable throwable) {
            this.throwable = throwable;
        }

        public FeedErrorEvent setEmptyContent(boolean emptyContent) {
            this.emptyContent = emptyContent;
            return this;
        }

        public boolean isEmptyContent() {
            return emptyContent;
        }
    }

    public static class CreateFeedEvent {
        public final Person user;
        public final Event event;
        public final String text;

        public CreateFeedEvent(Person user, Event event, String text) {
            this.user = user;
            this.event = event;
            this.text = text;
        }
    }

    public static class FeedCreatedEvent {
        public final Response<Feed> response;

        public FeedCreatedEvent(Response<Feed> response) {
            this.response = response;
        }
    }

    public static class FeedEditEvent {
        public final Person user;
        public final Feed feed;
        public final String key;
        public final String value;

        /**
         * Lets numeric values be edited: the int is sent as its decimal string, e.g. 42 becomes
         * "42".
         */
        public FeedEditEvent(Person user, Feed feed, String key, int value) {
            this(user, feed, key, String.valueOf(value));
        }

        public FeedEditEvent(Person user, Feed feed, String key, String value) {
            this.user = user;
            this.feed = feed;
            this.key = key;
            this.value = value;
        }
    }

    public static class FeedEditedEvent {
        public final Response<JsonResponse> response;

        public FeedEditedEvent(Response<JsonResponse> response) {
            this.response = response;
        }
    }

    /**
     * A feed request that could not reach the server.
     */
    public static class BasicFeedNetworkError {
    }

    public static class ReportFeedEvent {
        public final Person user;
        public final Feed feed;

        public ReportFeedEvent(Person user, Feed feed) {
            this.user = user;
            this.feed = feed;
        }
    }

    /**
     * The reported post comes back in the body.
     */
    public static class FeedReportedEvent {
        public final Response<List<Feed>> response;

        public FeedReportedEvent(Response<List<Feed>> response) {
            this.response = response;
        }
    }

    public static class LoadFeedLikesEvent {
        public final Person user;
        public final int feedID;

        public LoadFeedLikesEvent(Person user, int feedID) {
            this.user = user;
            this.feedID = feedID;
        }
    }

    /**
     * The people who liked a post: personID, name, image, facebookID.
     */
    public static class FeedLikesLoadedEvent {
        public final Response<List<JsonResponse>> response;

        public FeedLikesLoadedEvent(Response<List<JsonResponse>> response) {
            this.response = response;
        }
    }

    public static class LoadFeedCommentsEvent {
        public final Person user;
        public final Feed feed;
        public final int limit;
        public final int offset;

        public LoadFeedCommentsEvent(Person user, Feed feed, int limit, int offset) {
            this.user = user;
            this.feed = feed;
            this.limit = limit;
            this.offset = offset;
        }
    }

    public static class FeedCommentsLoadedEvent {
        public final Response<List<FeedComment>> response;

        public FeedCommentsLoadedEvent(Response<List<FeedComment>> response) {
            this.response = response;
        }
    }

    /**
     * onLoadFeedComments passes this as its error event, while the other comment handlers pass
     * BasicFeedNetworkError, so comment-page listeners subscribe to a separate type.
     */
    public static class FeedCommentsErrorEvent {
    }

    public static class CreateFeedCommentEvent {
        public final Person user;
        public final Feed feed;
        public final String text;

        public CreateFeedCommentEvent(Person user, Feed feed, String text) {
            this.user = user;
            this.feed = feed;
            this.text = text;
        }
    }

    public static class FeedCommentCreatedEvent {
        public final Response<FeedComment> response;

        public FeedCommentCreatedEvent(Response<FeedComment> response) {
            this.response = response;
        }
    }

    public static class RemoveFeedCommentEvent {
        public final Person user;
        public final FeedComment feedComment;

        public RemoveFeedCommentEvent(Person user, FeedComment feedComment) {
            this.user = user;
            this.feedComment = feedComment;
        }
    }

    public static class FeedCommentRemovedEvent {
        public final Response<JsonResponse> response;
        /**
         * The comment from the RemoveFeedCommentEvent, carried through so the listener knows which
         * comment the answer refers to without reading the body.
         */
        public final FeedComment removedFeed;

        public FeedCommentRemovedEvent(Response<JsonResponse> response, FeedComment removedFeed) {
            this.response = response;
            this.removedFeed = removedFeed;
        }
    }

    public static class ReportFeedCommentEvent {
        public final Person user;
        public final FeedComment feedComment;

        public ReportFeedCommentEvent(Person user, FeedComment feedComment) {
            this.user = user;
            this.feedComment = feedComment;
        }
    }

    public static class FeedCommentReportedEvent {
        public final Response<JsonResponse> response;

        public FeedCommentReportedEvent(Response<JsonResponse> response) {
            this.response = response;
        }
    }

    /**
     * This is the only handler that accepts a null user: the token is then null and Retrofit drops
     * it from the query. The other handlers call e.user.getTokenID() directly, so their user must
     * not be null.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadFeedList(final LoadFeedListEvent e) {
        // The lambda captures e, which lets the result's append flag follow the request's offset
        // rather than anything in the response.
        send(calls().find(e.user == null ? null : e.user.getTokenID(), e.eventID, e.companyID, e.limit, e.offset),
                response -> new FeedListEvent(response, e.offset > 0), new FeedErrorEvent(null));
    }

    /**
     * Writes the posts one at a time with Feed.saveToBD. A null body, which Retrofit gives for an
     * unsuccessful response, stores nothing, and an empty list stores nothing too.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onFeedListSave(FeedListSaveEvent e) {
        if (e.response.body() != null) {
            for (Feed feed : e.response.body()) {
                feed.saveToBD(e.context);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onCreateFeed(CreateFeedEvent e) {
        // The user and event must both be non-null. The post text goes in the form body.
        send(calls().create(e.user.getTokenID(), e.event.getEventID(), e.text), FeedCreatedEvent::new, new BasicFeedNetworkError());
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onFeedEdit(FeedEditEvent e) {
        // feed supplies only its id here; the change is described entirely by key and value.
        send(calls().edit(e.user.getTokenID(), e.feed.getFeedID(), e.key, e.value), FeedEditedEvent::new, new BasicFeedNetworkError());
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onReportFeed(ReportFeedEvent e) {
        // The server answers with a list of posts, so the result wraps Response<List<Feed>> rather
        // than a JsonResponse.
        send(calls().report(e.user.getTokenID(), e.feed.getFeedID()), FeedReportedEvent::new, new BasicFeedNetworkError());
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadFeedLikes(LoadFeedLikesEvent e) {
        // Takes a bare feedID instead of a Feed. The answer records are untyped JsonResponse
        // objects.
        send(calls().findLikes(e.user.getTokenID(), e.feedID), FeedLikesLoadedEvent::new, new BasicFeedNetworkError());
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLoadFeedComments(LoadFeedCommentsEvent e) {
        // limit and offset are passed unchanged. A failure here is reported with
        // FeedCommentsErrorEvent, not the BasicFeedNetworkError the other handlers use.
        send(calls().findComments(e.user.getTokenID(), e.feed.getFeedID(), e.limit, e.offset), FeedCommentsLoadedEvent::new,
                new FeedCommentsErrorEvent());
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onCreateFeedComment(CreateFeedCommentEvent e) {
        send(calls().createComment(e.user.getTokenID(), e.feed.getFeedID(), e.text), FeedCommentCreatedEvent::new, new BasicFeedNetworkError());
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onRemoveFeedComment(final RemoveFeedCommentEvent e) {
        // e is captured by the lambda so the result can carry the very comment that was asked to
        // be removed.
        send(calls().removeComment(e.user.getTokenID(), e.feedComment.getFeedCommentID()),
                response -> new FeedCommentRemovedEvent(response, e.feedComment), new BasicFeedNetworkError());
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onReportFeedComment(ReportFeedCommentEvent e) {
        // The server replies with a plain JsonResponse, which is wrapped as it is.
        send(calls().reportComment(e.user.getTokenID(), e.feedComment.getFeedCommentID()), FeedCommentReportedEvent::new,
                new BasicFeedNetworkError());
    }
}
