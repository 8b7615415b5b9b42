package com.dalmeria.inevent.content;

import com.google.gson.JsonObject;

/**
 * One record of a server reply, kept as JSON.
 */
public class JsonResponse {
    /**
     * Public and mutable; callers read self directly.
     */
    public JsonObject self;

    public JsonResponse(JsonObject self) {
        this.self = self;
    }
}
