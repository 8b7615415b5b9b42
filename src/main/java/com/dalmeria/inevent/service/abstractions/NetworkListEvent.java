package com.dalmeria.inevent.service.abstractions;

/**
 * A request for one page of a list.
 */
public class NetworkListEvent {
    /**
     * Boxed, so either limit or offset may be null.
     */
    public final Integer limit;
    public final Integer offset;

    public NetworkListEvent(Integer limit, Integer offset) {
        this.limit = limit;
        this.offset = offset;
    }
}
