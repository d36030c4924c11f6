package com.lanvaria.vznakomstve;

import com.orhanobut.hawk.Hawk;

/**
 * Values kept between launches, in Hawk.
 */
public class Storage {

    private static final String KEY_TOKEN = "token";
    private static final String KEY_APP_RATE_COUNT = "app_rate_count";

    /**
     * The session token, or null when there is no session.
     */
    public static String getToken() {
        if (!App.hawk()) {
            return null;
        }
        return Hawk.get(KEY_TOKEN, null);
    }

    /**
     * A null or empty token removes the session.
     */
    public static void setToken(String token) {
        if (!App.hawk()) {
            return;
        }
        // An empty token is deleted, not stored, so getToken() returns null for both.
        if (token == null || token.isEmpty()) {
            Hawk.delete(KEY_TOKEN);
        } else {
            Hawk.put(KEY_TOKEN, token);
        }
    }

    /**
     * Resumes counted towards the rate prompt; -1 turns the prompt off.
     */
    public static int getAppRateCount() {
        if (!App.hawk()) {
            // Without Hawk the count reads 0, as at first launch.
            return 0;
        }
        Integer count = Hawk.get(KEY_APP_RATE_COUNT, 0);
        // Guards a stored null.
        return count == null ? 0 : count;
    }

    public static void setAppRateCount(int count) {
        if (App.hawk()) {
            Hawk.put(KEY_APP_RATE_COUNT, count);
        }
    }
}
