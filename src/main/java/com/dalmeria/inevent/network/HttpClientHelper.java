package com.dalmeria.inevent.network;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters of one DefAPI request: GET parameters go in the query string (the action among
 * them), POST parameters in a form body.
 */
public class HttpClientHelper {
    private final String host;
    /**
     * LinkedHashMap keeps parameters in the order added; putting a key again replaces its value
     * but keeps its first position.
     */
    private final Map<String, String> getParams = new LinkedHashMap<>();
    private final Map<String, String> postParams = new LinkedHashMap<>();

    /**
     * @param host the API host the request was written for; the request goes to the API base URL
     *             setting (NetworkHelper.getBaseUrl)
     */
    public HttpClientHelper(String host) {
        this.host = host;
    }

    public void addParamForGet(String key, String value) {
        getParams.put(key, value);
    }

    public void addParamForPost(String key, String value) {
        postParams.put(key, value);
    }

    public String getHost() {
        return host;
    }

    /**
     * Returns the live map, not a copy, so changes through it alter the request.
     */
    public Map<String, String> getGetParams() {
        return getParams;
    }

    public Map<String, String> getPostParams() {
        return postParams;
    }
}
