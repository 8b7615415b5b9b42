package com.dalmeria.inevent.service;

import com.google.gson.JsonObject;

import java.util.Iterator;

/**
 * A bus request that, when the server cannot be reached, is stored (its class name and toJson)
 * and sent again later. A replayed request carries the stored row it came from and the iterator
 * of the replay in progress.
 */
public abstract class OfflineRequest {
    private Iterator<ApplicationSubscribers.PendingRequest> iterator;
    private ApplicationSubscribers.PendingRequest targetPendingRequest;

    /**
     * fromJson reads back what toJson wrote.
     */
    public abstract JsonObject toJson();

    public abstract OfflineRequest fromJson(JsonObject json);

    public Iterator<ApplicationSubscribers.PendingRequest> getIterator() {
        return iterator;
    }

    public ApplicationSubscribers.PendingRequest getTargetPendingRequest() {
        return targetPendingRequest;
    }

    /**
     * Package-private, so only this package marks a request as replayed; until then both getters
     * return null.
     */
    void setReplay(Iterator<ApplicationSubscribers.PendingRequest> iterator, ApplicationSubscribers.PendingRequest target) {
        this.iterator = iterator;
        this.targetPendingRequest = target;
    }
}
