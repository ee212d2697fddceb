/*
 * Keeps one Retrofit client per server, each built on first use from its base URL, which is itself
 * read from the app config on first use. All getters and setters share the class lock, so lazy
 * creation happens once across threads. Setting a base URL drops the cached client, so the next
 * get builds one with the new URL. The clients map answers to JSON objects and send request
 * objects as Gson JSON.
 */
package unnamed;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sollezo.ApplicationManager;
import com.sollezo.MultiEventsApplication;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Retrofit clients of the two servers. Their base URLs are the settings "networking_base_url"
 * and "content_base_url" of assets/app_config.json (tests may set them directly).
 */
public class ApiClientProvider {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static String networkingBaseUrl;
    private static String contentBaseUrl;
    private static Retrofit networkingClient;
    private static Retrofit contentClient;

    public static synchronized Retrofit getNetworkingClient() {
        if (networkingClient == null) {
            networkingClient = buildClient(getNetworkingBaseUrl());
        }
        return networkingClient;
    }

    public static synchronized Retrofit getContentClient() {
        if (contentClient == null) {
            contentClient = buildClient(getContentBaseUrl());
        }
        return contentClient;
    }

    /**
     * Base URL of the networking server, ending with "/". Volley requests use it too.
     */
    public static synchronized String getNetworkingBaseUrl() {
        if (networkingBaseUrl == null) {
            networkingBaseUrl = readBaseUrl("networking_base_url");
        }
        return networkingBaseUrl;
    }

    public static synchronized String getContentBaseUrl() {
        if (contentBaseUrl == null) {
            contentBaseUrl = readBaseUrl("content_base_url");
        }
        return contentBaseUrl;
    }

    public static synchronized void setNetworkingBaseUrl(String baseUrl) {
        // baseUrl must not be null. Clearing the client makes the next getNetworkingClient build
        // one with the new URL.
        networkingBaseUrl = withSlash(baseUrl);
        networkingClient = null;
    }

    public static synchronized void setContentBaseUrl(String baseUrl) {
        contentBaseUrl = withSlash(baseUrl);
        contentClient = null;
    }

    private static String readBaseUrl(String key) {
        try {
            String config = ApplicationManager.getInstance(MultiEventsApplication.getInstance())
                    .getApplicationConfigJsonFromAssets("app_config.json");
            // Any failure, such as a missing file, invalid JSON or a missing key, becomes an
            // IllegalStateException naming the key.
            return withSlash(new JSONObject(config).getString(key));
        } catch (Exception e) {
            throw new IllegalStateException("app_config.json has no " + key, e);
        }
    }

    private static String withSlash(String url) {
        // Retrofit rejects base URLs whose path does not end in "/", so one is appended when
        // missing: "x/api" becomes "x/api/".
        return url.endsWith("/") ? url : url + "/";
    }

    private static Retrofit buildClient(String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(new OkHttpClient())
                .addConverterFactory(new JsonConverterFactory())
                .build();
    }

    /**
     * Answers as Gson JsonElement or org.json JSONObject (an empty answer is an empty object);
     * other request bodies (maps) are sent as JSON.
     */
    private static class JsonConverterFactory extends Converter.Factory {

        private final Gson gson = new Gson();

        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            if (type == JsonElement.class) {
                // Reads the whole body as text and parses it with Gson; malformed JSON throws
                // Gson's parse exception.
                return (Converter<ResponseBody, JsonElement>) body -> JsonParser.parseString(body.string());
            }
            if (type == JSONObject.class) {
                return (Converter<ResponseBody, JSONObject>) body -> {
                    String text = body.string();
                    try {
                        // Blank or whitespace-only answers become an empty object. Invalid JSON is
                        // rethrown as an IOException, which Retrofit reports as a failed call.
                        return text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
                    } catch (org.json.JSONException e) {
                        throw new java.io.IOException(e);
                    }
                };
            }
            // Returning null leaves every other answer type to Retrofit's other converters.
            return null;
        }

        @Override
        public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                              Annotation[] methodAnnotations, Retrofit retrofit) {
            if (type == RequestBody.class) {
                // Returning null lets Retrofit handle a ready RequestBody itself.
                return null;
            }
            // Every other value is serialised by Gson with the JSON media type, so a Map becomes a
            // JSON object and a String becomes a quoted JSON string.
            return (Converter<Object, RequestBody>) value -> RequestBody.create(JSON, gson.toJson(value));
        }
    }
}
