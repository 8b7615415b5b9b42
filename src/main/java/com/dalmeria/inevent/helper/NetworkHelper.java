/*
 * Builds Retrofit instances against a base URL read from a system property, and supplies a
 * converter that unwraps the app's reply envelope. Both public builders hand an OkHttpClient to
 * build, which registers the scalars, data and Gson converter factories in that order; Retrofit
 * asks them in turn and uses the first that returns a converter. The data factory claims lists and
 * non-primitive classes and reduces each reply to an array of records. It turns each record into a
 * model through a JsonObject constructor when the class has one, and through Gson otherwise.
 */
package com.dalmeria.inevent.helper;

import android.content.Context;

import com.dalmeria.inevent.content.JsonResponse;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Builds the Retrofit clients of the services. Replies are read as the app expects them: the
 * records of {"data":[...]} become a List of the model, or the model itself for a single record;
 * models are built through their JsonObject constructor (JsonResponse keeps the record as JSON);
 * a JsonElement reply is left whole.
 */
public class NetworkHelper {
    /**
     * The API base URL setting (a system property), used by Retrofit and by DefAPI.
     */
    public static final String API_URL_PROPERTY = "inevent.api.url";
    public static final String DEFAULT_API_URL = "https://api.events-host.example/api/";

    public static String getBaseUrl() {
        // Setting the property before a client is built redirects it; a Retrofit instance already
        // built keeps the base URL it was given.
        return System.getProperty(API_URL_PROPERTY, DEFAULT_API_URL);
    }

    public static Retrofit getRetrofit(Context context) {
        return build(new OkHttpClient());
    }

    public static Retrofit getRetrofitWithDownloadProgress(final ProgressResponseBody.ProgressListener listener) {
        OkHttpClient client = new OkHttpClient.Builder()
                .addNetworkInterceptor(new Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Chain chain) throws IOException {
                        // As a network interceptor it wraps the body before the converter reads
                        // it, so the listener hears of progress while the converter consumes the
                        // stream.
                        okhttp3.Response response = chain.proceed(chain.request());
                        return response.newBuilder()
                                .body(new ProgressResponseBody(response.body(), listener))
                                .build();
                    }
                })
                .build();
        return build(client);
    }

    private static Retrofit build(OkHttpClient client) {
        return new Retrofit.Builder()
                .baseUrl(getBaseUrl())
                .client(client)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(new DataConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * Reads the "data" records of a reply into models.
     */
    private static class DataConverterFactory extends Converter.Factory {
        private final Gson gson = new Gson();

        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(final Type type, Annotation[] annotations, Retrofit retrofit) {
            // A ResponseBody return gets null here so another converter keeps it raw; a
            // JsonElement return is parsed whole, without unwrapping data.
            if (type == ResponseBody.class || type == JsonElement.class) {
                return type == JsonElement.class ? new Converter<ResponseBody, JsonElement>() {
                    @Override
                    public JsonElement convert(ResponseBody value) throws IOException {
                        return new JsonParser().parse(value.string());
                    }
                } : null;
            }
            if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == List.class) {
                // Only the first type argument matters; each record becomes one item, e.g.
                // {"data":[{...},{...}]} gives a two-item list.
                final Type itemType = ((ParameterizedType) type).getActualTypeArguments()[0];
                return new Converter<ResponseBody, List<Object>>() {
                    @Override
                    public List<Object> convert(ResponseBody value) throws IOException {
                        List<Object> list = new ArrayList<>();
                        for (JsonElement element : records(value.string())) {
                            list.add(model(itemType, element));
                        }
                        return list;
                    }
                };
            }
            if (type instanceof Class && !((Class<?>) type).isPrimitive() && type != String.class) {
                return new Converter<ResponseBody, Object>() {
                    @Override
                    public Object convert(ResponseBody value) throws IOException {
                        JsonArray records = records(value.string());
                        // A single-model return takes the first record only; a reply with no
                        // records, such as {"data":[]} or an empty body, yields null.
                        return records.size() == 0 ? null : model(type, records.get(0));
                    }
                };
            }
            return null;
        }

        private JsonArray records(String body) {
            JsonArray records = new JsonArray();
            if (body == null || body.trim().isEmpty()) {
                return records;
            }
            JsonElement root = new JsonParser().parse(body);
            // Only an object that has a data key is unwrapped; any other root, including a bare
            // array, is used as the records itself.
            JsonElement data = root.isJsonObject() && root.getAsJsonObject().has("data") ? root.getAsJsonObject().get("data") : root;
            if (data.isJsonArray()) {
                return data.getAsJsonArray();
            }
            // A lone object becomes a one-record array, while a JSON null adds nothing.
            if (!data.isJsonNull()) {
                records.add(data);
            }
            return records;
        }

        private Object model(Type type, JsonElement element) {
            if (type == JsonResponse.class) {
                // The record must be an object here; getAsJsonObject throws IllegalStateException
                // for an array or primitive.
                return new JsonResponse(element.getAsJsonObject());
            }
            if (type instanceof Class && element.isJsonObject()) {
                try {
                    // getConstructor finds only public constructors, so a class whose JsonObject
                    // constructor is not public falls through to Gson.
                    Constructor<?> constructor = ((Class<?>) type).getConstructor(JsonObject.class);
                    return constructor.newInstance(element.getAsJsonObject());
                } catch (NoSuchMethodException e) {
                    // not a model of this app: plain Gson below
                } catch (Exception e) {
                    // Failures inside the constructor are rethrown unchecked, so the conversion
                    // fails instead of returning a half-built model.
                    throw new RuntimeException(e);
                }
            }
            return gson.fromJson(element, type);
        }
    }
}
