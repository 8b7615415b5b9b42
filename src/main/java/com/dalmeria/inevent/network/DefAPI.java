/*
 * Runs each request on a shared cached thread pool with one shared OkHttpClient, then posts the
 * outcome to the receiver on the main thread. newRequest calls execute to build and send the call,
 * parses the success or error body as a JSONObject, and passes both to deliver.
 */
package com.dalmeria.inevent.network;

import android.os.Handler;
import android.os.Looper;

import com.dalmeria.inevent.helper.NetworkHelper;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Response;

/**
 * The older request path: runs an HttpClientHelper request off the main thread and hands the
 * reply to a Delegate on the main thread.
 */
public class DefAPI {
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final OkHttpClient client = new OkHttpClient();

    private final Delegate delegate;

    public DefAPI(Delegate delegate) {
        this.delegate = delegate;
    }

    public Delegate getDelegateReceiver() {
        return delegate;
    }

    public void newRequest(final HttpClientHelper helper, final int code, final Delegate receiver) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Response<String> response = null;
                JSONObject json = null;
                try {
                    response = execute(helper);
                    // Error replies are parsed too, so json also carries the body of a reply with
                    // a failing status.
                    json = new JSONObject(response.isSuccessful() ? response.body() : response.errorBody().string());
                } catch (IOException e) {
                    // An I/O failure, whether in sending or in reading the body, discards the
                    // response, which the receiver then sees as a failed request.
                    response = null;
                } catch (Exception notJson) {
                    // A body that is not a JSON object keeps the response but leaves json null.
                    json = null;
                }
                deliver(receiver, response, json, code);
            }
        });
    }

    private static Response<String> execute(HttpClientHelper helper) throws IOException {
        HttpUrl.Builder url = HttpUrl.get(NetworkHelper.getBaseUrl()).newBuilder();
        for (Map.Entry<String, String> param : helper.getGetParams().entrySet()) {
            url.addQueryParameter(param.getKey(), param.getValue());
        }
        Request.Builder request = new Request.Builder().url(url.build());
        // Any post parameter turns the request into a form POST, with null values sent as empty
        // strings; otherwise it is a GET with only query parameters.
        if (!helper.getPostParams().isEmpty()) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> param : helper.getPostParams().entrySet()) {
                form.add(param.getKey(), param.getValue() == null ? "" : param.getValue());
            }
            request.post(form.build());
        }
        okhttp3.Response raw = client.newCall(request.build()).execute();
        if (raw.isSuccessful()) {
            return Response.success(raw.body().string(), raw);
        }
        return Response.error(raw.body(), raw);
    }

    private static void deliver(final Delegate receiver, final Response<String> response, final JSONObject json, final int code) {
        if (receiver == null) {
            // Without a receiver the result is dropped.
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The first argument is true whenever the server answered, even with an error
                // status; the code is passed as text, e.g. 7 becomes "7".
                receiver.requestResults(response != null, response, json, String.valueOf(code));
            }
        });
    }
}
