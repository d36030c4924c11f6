/*
 * Creates the network stack on first use and keeps it in static fields: a base OkHttpClient, two
 * clients derived from it, and one Retrofit interface per API. The private builders are called
 * only from the synchronized public getters, so every field is read and written under the class
 * lock. Session calls use the client that adds the stored token, and long polls use the one with a
 * longer read timeout. logout clears the token and all caches, so the next getter builds
 * everything again.
 */
package com.lanvaria.vznakomstve.utils.helper;

import android.os.Handler;
import android.os.Looper;

import com.lanvaria.vznakomstve.App;
import com.lanvaria.vznakomstve.R;
import com.lanvaria.vznakomstve.Settings;
import com.lanvaria.vznakomstve.Storage;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;

/**
 * Builds the Retrofit interfaces lazily. The server address is the string resource server_url;
 * the VK API address is the server setting "vkApiUrl". Callbacks run on the main looper.
 */
public class NetHelper {

    /**
     * This is the base client. The other two come from its newBuilder, so they share its
     * connection pool and dispatcher and change only what they add.
     */
    private static OkHttpClient sClient;
    private static OkHttpClient sAuthClient;
    private static OkHttpClient sPushClient;

    private static GuestApi sGuestApi;
    private static UserApi sUserApi;
    private static UploadApi sUploadApi;
    private static PushStream sPushStream;
    private static Ape sApe;
    private static VKApi sVKApi;
    private static String sVKUrl;

    public static synchronized GuestApi getGuestApi() {
        if (sGuestApi == null) {
            sGuestApi = build(getServerUrl(), getClient()).create(GuestApi.class);
        }
        return sGuestApi;
    }

    public static synchronized UserApi getUserApi() {
        if (sUserApi == null) {
            sUserApi = build(getServerUrl(), getAuthClient()).create(UserApi.class);
        }
        return sUserApi;
    }

    public static synchronized UploadApi getUploadApi() {
        if (sUploadApi == null) {
            sUploadApi = build(getServerUrl(), getAuthClient()).create(UploadApi.class);
        }
        return sUploadApi;
    }

    public static synchronized PushStream getPushStream() {
        if (sPushStream == null) {
            sPushStream = build(getServerUrl(), getPushClient()).create(PushStream.class);
        }
        return sPushStream;
    }

    public static synchronized Ape getApe() {
        if (sApe == null) {
            sApe = build(getServerUrl(), getPushClient()).create(Ape.class);
        }
        return sApe;
    }

    public static synchronized VKApi getVK() {
        String url = Settings.get() != null ? Settings.get().optString("vkApiUrl", "") : "";
        // Without the setting the server itself is asked
        if (url.isEmpty()) {
            url = getServerUrl();
        }
        // Retrofit rejects a base URL whose path lacks a trailing slash; getServerUrl adds one the
        // same way.
        if (!url.endsWith("/")) {
            url += "/";
        }
        // The address is compared after normalising, so settings ending in "/vk" and "/vk/" share
        // one cached interface. Any other change rebuilds it on the plain client.
        if (sVKApi == null || !url.equals(sVKUrl)) {
            sVKApi = build(url, getClient()).create(VKApi.class);
            sVKUrl = url;
        }
        return sVKApi;
    }

    /**
     * Clears the session token and drops the cached clients.
     */
    public static synchronized void logout() {
        // The interceptor reads the token per request, so clearing it already stops the header.
        // Dropping the fields makes later getters build new clients, while interfaces that callers
        // still hold keep their old ones.
        Storage.setToken(null);
        sClient = null;
        sAuthClient = null;
        sPushClient = null;
        sGuestApi = null;
        sUserApi = null;
        sUploadApi = null;
        sPushStream = null;
        sApe = null;
        sVKApi = null;
        sVKUrl = null;
    }

    private static String getServerUrl() {
        // Throws a NullPointerException if App.getContext() is not yet set.
        String url = App.getContext().getString(R.string.server_url);
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * Callbacks of enqueued calls are posted to the main looper, so they may touch views.
     * JsonConverterFactory is the only added converter, so replies arrive as JSONObject, JSONArray
     * or ResponseBody.
     */
    private static Retrofit build(String baseUrl, OkHttpClient client) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(JsonConverterFactory.create())
                .callbackExecutor(command -> new Handler(Looper.getMainLooper()).post(command))
                .build();
    }

    private static OkHttpClient getClient() {
        if (sClient == null) {
            sClient = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();
        }
        return sClient;
    }

    private static OkHttpClient getAuthClient() {
        if (sAuthClient == null) {
            sAuthClient = getClient().newBuilder()
                    .addInterceptor(chain -> {
                        Request request = chain.request();
                        // The token is read on every request, so a new login takes effect without
                        // rebuilding the client. A null or empty token leaves the request
                        // unchanged, and header() replaces any X-Token already set.
                        String token = Storage.getToken();
                        if (token != null && !token.isEmpty()) {
                            request = request.newBuilder().header("X-Token", token).build();
                        }
                        return chain.proceed(request);
                    })
                    .build();
        }
        return sAuthClient;
    }

    private static OkHttpClient getPushClient() {
        // Shared by PushStream and Ape; the connect and write timeouts stay at the base client's
        // 15 and 60 seconds.
        if (sPushClient == null) {
            // The server holds a long poll open for up to a minute
            sPushClient = getClient().newBuilder()
                    .readTimeout(90, TimeUnit.SECONDS)
                    .build();
        }
        return sPushClient;
    }
}
