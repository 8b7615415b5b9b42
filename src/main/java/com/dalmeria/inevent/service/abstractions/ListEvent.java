package com.dalmeria.inevent.service.abstractions;

import java.util.List;

import retrofit2.Response;

/**
 * A reply holding a list of models.
 */
public class ListEvent<T> {
    /**
     * The whole response, not its body: on an HTTP error the body is null, so check the code
     * first.
     */
    public final Response<List<T>> response;

    public ListEvent(Response<List<T>> response) {
        this.response = response;
    }
}
