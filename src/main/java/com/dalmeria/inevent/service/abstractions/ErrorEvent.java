package com.dalmeria.inevent.service.abstractions;

/**
 * A request that could not reach the server.
 */
public class ErrorEvent {
    /**
     * The cause of the failure, as the call reported it.
     */
    public final Throwable throwable;

    public ErrorEvent(Throwable throwable) {
        this.throwable = throwable;
    }
}
