package com.dalmeria.inevent.network;

import android.content.Context;
import android.graphics.Bitmap;

import org.json.JSONObject;

import retrofit2.Response;

/**
 * Receives the reply of a DefAPI request on the main thread.
 */
public abstract class Delegate {

    /**
     * @param hasInternet false when the server could not be reached; response is then null
     * @param response    the reply, its body the raw text
     * @param json        the body parsed as a JSON object, or null
     * @param key         the request code given to DefAPI.newRequest
     */
    public abstract void requestResults(boolean hasInternet, Response<String> response, JSONObject json, String key);

    /**
     * The context this delegate's reply is for.
     */
    public abstract Context getContext();

    /**
     * Does nothing unless overridden; only delegates that receive images need it.
     */
    public void bitmapDelegate(Bitmap bitmap, int position, int id) {
    }

    /**
     * Null unless a subclass supplies its DefAPI.
     */
    public DefAPI getAPI() {
        return null;
    }
}
