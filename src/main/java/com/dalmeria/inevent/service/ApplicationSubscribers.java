/*
 * Registers app-wide handlers on the default EventBus and keeps the offline queue in an ORMLite
 * table. SendPendingRequestsEvent loads every stored row and starts a chain: sendNext rebuilds one
 * OfflineRequest by reflection and posts it along with the iterator and its row. The reply,
 * OnRequestSuccessEvent or OnRequestFailedEvent, brings the iterator back so the next row is sent.
 * A null target marks a request sent for the first time rather than a replay, and the two reply
 * handlers use it to choose between storing and deleting.
 */
package com.dalmeria.inevent.service;

import android.content.Context;

import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.EventTool;
import com.dalmeria.inevent.content.Placeholder;
import com.dalmeria.inevent.content.Tag;
import com.google.gson.JsonParser;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * App-wide subscribers: the models that store what the services load (placeholders, event tools,
 * tags), and the offline queue: a request that failed for want of a connection is kept as a
 * PendingRequest and sent again, one after the other, when SendPendingRequestsEvent is posted.
 */
public class ApplicationSubscribers {
    private final Context context;

    /**
     * A stored request: the OfflineRequest's class name and JSON.
     */
    public static class PendingRequest {
        /**
         * Assigned by the database when the row is created.
         */
        @DatabaseField(generatedId = true)
        private int id;
        @DatabaseField
        private String className;
        @DatabaseField
        private String json;

        /**
         * ORMLite builds rows read from the table through this no-argument constructor.
         */
        public PendingRequest() {
        }

        public PendingRequest(String className, String json) {
            this.className = className;
            this.json = json;
        }

        public int getId() {
            return id;
        }

        public String getClassName() {
            return className;
        }

        public String getJson() {
            return json;
        }
    }

    public static class OnRequestSuccessEvent {
        public final Iterator<PendingRequest> iterator;
        public final PendingRequest target;

        public OnRequestSuccessEvent(Iterator<PendingRequest> iterator, PendingRequest target) {
            this.iterator = iterator;
            this.target = target;
        }
    }

    public static class OnRequestFailedEvent {
        public final String requestJson;
        public final String requestClassName;
        public final Iterator<PendingRequest> iterator;
        public final PendingRequest target;

        public OnRequestFailedEvent(String requestJson, String requestClassName, Iterator<PendingRequest> iterator, PendingRequest target) {
            this.requestJson = requestJson;
            this.requestClassName = requestClassName;
            this.iterator = iterator;
            this.target = target;
        }
    }

    /**
     * Sends the stored requests again.
     */
    public static class SendPendingRequestsEvent {
    }

    /**
     * The queue changed (a request was stored or sent).
     */
    public static class PendingRequestsChangedEvent {
    }

    public ApplicationSubscribers(Context context) {
        this.context = context.getApplicationContext();
        EventBus bus = EventBus.getDefault();
        bus.register(this);
        bus.register(new Placeholder());
        bus.register(new EventTool());
        bus.register(new Tag());
    }

    private Dao<PendingRequest, Integer> dao() throws SQLException {
        return ContentHelper.getDbHelper(context).getPendingRequestDao();
    }

    /**
     * Reads the whole queue for callers; a database error yields an empty list, so callers cannot
     * tell an error from an empty queue.
     */
    public static List<PendingRequest> getPendingRequests(Context context) {
        try {
            return ContentHelper.getDbHelper(context).getPendingRequestDao().queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onSendPendingRequests(SendPendingRequestsEvent event) throws SQLException {
        sendNext(dao().queryForAll().iterator());
    }

    private void sendNext(Iterator<PendingRequest> iterator) {
        if (iterator == null || !iterator.hasNext()) {
            return;
        }
        PendingRequest pending = iterator.next();
        try {
            // The stored class name must name an OfflineRequest with a public no-argument
            // constructor; this instance only serves to call fromJson, which returns the request
            // actually posted.
            OfflineRequest prototype = (OfflineRequest) Class.forName(pending.className).newInstance();
            OfflineRequest request = prototype.fromJson(new JsonParser().parse(pending.json).getAsJsonObject());
            request.setReplay(iterator, pending);
            EventBus.getDefault().post(request);
        } catch (Exception unreadable) {
            unreadable.printStackTrace();
            sendNext(iterator);
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onRequestSuccess(OnRequestSuccessEvent event) throws SQLException {
        // Only a replayed request has a target; its row is deleted once the request succeeded.
        if (event.target != null) {
            dao().delete(event.target);
            EventBus.getDefault().post(new PendingRequestsChangedEvent());
        }
        sendNext(event.iterator);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onRequestFailed(OnRequestFailedEvent event) throws SQLException {
        // A failed replay keeps its existing row, and only a request with no target is stored, so
        // a failed replay does not add a second copy of its row.
        if (event.target == null) {
            dao().create(new PendingRequest(event.requestClassName, event.requestJson));
            EventBus.getDefault().post(new PendingRequestsChangedEvent());
        }
        sendNext(event.iterator);
    }
}
