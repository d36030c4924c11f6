package com.lanvaria.vznakomstve;

import android.content.Context;

import com.lanvaria.vznakomstve.utils.KeyValueItem;
import com.lanvaria.vznakomstve.utils.callback.ApeCallback;
import com.lanvaria.vznakomstve.utils.callback.RetryCallback;
import com.lanvaria.vznakomstve.utils.callback.SimpleCallback;
import com.lanvaria.vznakomstve.utils.helper.Helper;
import com.lanvaria.vznakomstve.utils.helper.NetHelper;
import com.orhanobut.hawk.Hawk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Settings and user data of the session: the whole login answer, kept in memory and in Hawk.
 */
public class Settings {

    // Counter keys in the user data
    public static final String KEY_COUNT_LIKES = "likesCount";
    public static final String KEY_COUNT_MUTUALLY = "mutuallyCount";
    public static final String KEY_COUNT_GUESTS = "guestsCount";
    public static final String KEY_COUNT_FANS = "fansCount";
    public static final String KEY_COUNT_MESSAGES = "messagesCount";
    public static final String KEY_COUNT_GIFTS = "giftsCount";

    // User data "moder": 0 user, 1 moderator, 2 admin
    private static final int MODER = 1;
    public static final int ADMIN = 2;

    // Photo status
    public static final int PHOTO_STATUS_WAIT = 0;
    public static final int PHOTO_STATUS_ACTIVE = 1;
    public static final int PHOTO_STATUS_APPROVED = 2;
    public static final int PHOTO_STATUS_BANNED = 3;

    // Prices in monets (the server charges the same)
    public static final int PRICE_TOP_PANEL = 50;
    public static final int PRICE_BUY_LINK = 30;
    public static final int PRICE_OPEN_FAN = 10;

    // Google's published test ad units
    public static final String ADMOB_INTERSTITIAL_ID = "ca-app-pub-3940256099942544/1033173712";
    public static final String ADMOB_NATIVE_ID = "ca-app-pub-3940256099942544/2247696110";

    private static final String KEY_SETTINGS = "settings";
    private static final String KEY_COUNTRIES = "countries";

    private static JSONObject sSettings;
    private static JSONArray sCountries;
    private static JSONObject sFilterSettings;

    public interface CountriesListener {
        void run(ArrayList<KeyValueItem> list);
    }

    public interface FilterSettingsListener {
        void run(JSONObject settings) throws JSONException;
    }

    public interface FailListener {
        void run();
    }

    /**
     * Stores the login answer (or any settings object) as the current settings. Filter settings
     * cached for another user are dropped.
     */
    public static void init(JSONObject json) {
        // Read before the swap; optInt gives 0 when there is no user data, so logging in from no
        // session also counts as a change.
        int oldUserId = getCurrentUserId();
        sSettings = json;
        // Example: user 5 is replaced by user 7, so user 5's filters are not shown to user 7.
        if (getCurrentUserId() != oldUserId) {
            sFilterSettings = null;
        }
        save();
    }

    /**
     * The current settings, read back from Hawk after a restart; null when there are none.
     */
    public static JSONObject get() {
        // Loaded once. A stored string that does not parse leaves null, and the next call tries to
        // parse it again.
        if (sSettings == null && App.hawk()) {
            String stored = Hawk.get(KEY_SETTINGS, null);
            if (stored != null) {
                try {
                    sSettings = new JSONObject(stored);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return sSettings;
    }

    /**
     * The live user data object: changes put into it are kept by save().
     */
    public static JSONObject getUserData() {
        JSONObject settings = get();
        // This is the object inside sSettings, not a copy, so callers must call save() to persist
        // changes.
        return settings == null ? null : settings.optJSONObject("data");
    }

    public static void save() {
        if (sSettings != null && App.hawk()) {
            // The whole settings object is written every time, not only the changed part.
            Hawk.put(KEY_SETTINGS, sSettings.toString());
        }
    }

    public static JSONArray getTopPanel() {
        JSONObject settings = get();
        JSONArray topPanel = settings == null ? null : settings.optJSONArray("topPanel");
        // Never null: a missing "topPanel" gives an empty array.
        return topPanel == null ? new JSONArray() : topPanel;
    }

    /**
     * VIP while "vip_end" (server time, UTC) is later than now.
     */
    public static boolean isVIP() {
        JSONObject userData = getUserData();
        if (userData == null) {
            return false;
        }
        String vipEnd = userData.optString("vip_end", "");
        // These count as no VIP without parsing.
        if (vipEnd.isEmpty() || vipEnd.startsWith("0000")) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Strict parsing: a month of 13 fails instead of rolling into the next year, so the user
        // is not VIP.
        format.setLenient(false);
        try {
            Date end = format.parse(vipEnd);
            // Strictly later: an end equal to now is no longer VIP.
            return end != null && end.getTime() > System.currentTimeMillis();
        } catch (ParseException e) {
            return false;
        }
    }

    public static boolean isModer() {
        JSONObject userData = getUserData();
        // Only 1 matches; an admin (2) is not a moderator here, and a missing or non-numeric
        // "moder" gives 0.
        return userData != null && userData.optInt("moder") == MODER;
    }

    public static boolean isAdmin() {
        JSONObject userData = getUserData();
        return userData != null && userData.optInt("moder") == ADMIN;
    }

    public static int getCurrentUserId() {
        JSONObject userData = getUserData();
        // 0 stands for no user and is what init() compares against.
        return userData == null ? 0 : userData.optInt("id");
    }

    /**
     * Full address of a photo: "" stays "", a full URL is kept, a server path gets the server
     * address.
     */
    public static String proxyPhoto(String path) {
        if (path == null || path.isEmpty()) {
            return "";
        }
        // The "http" prefix also covers "https".
        if (path.startsWith("http")) {
            return path;
        }
        // Example: a base ending in "/" loses it, and "p.jpg" gets one "/" before it, so the join
        // has exactly one slash.
        return serverBase() + (path.startsWith("/") ? path : "/" + path);
    }

    /**
     * Full address of a server asset path such as "/gifts/%s.png".
     */
    public static String asset(String path) {
        // No slash is added here, so the path must start with "/".
        return serverBase() + path;
    }

    private static String serverBase() {
        Context ctx = App.getContext();
        if (ctx == null) {
            // Before the application is created the base is empty, and callers get the bare path.
            return "";
        }
        String url = ctx.getString(R.string.server_url);
        // All trailing slashes are removed, so "X//" becomes "X".
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    /**
     * "1" female, "2" male; withAll puts "0" (no matter) first.
     */
    public static ArrayList<KeyValueItem> getSexList(Context context, boolean withAll) {
        Context ctx = (context == null) ? App.getContext() : context;
        ArrayList<KeyValueItem> list = new ArrayList<>();
        if (withAll) {
            list.add(new KeyValueItem("0", ctx.getString(R.string.list_no_matter)));
        }
        list.add(new KeyValueItem("1", ctx.getString(R.string.info_female)));
        list.add(new KeyValueItem("2", ctx.getString(R.string.info_male)));
        return list;
    }

    /**
     * Stores the server's country list ({id, title} elements) in memory and in Hawk.
     */
    public static void setCountriesList(JSONArray countries) {
        sCountries = countries;
        // A null list clears only the memory copy; the Hawk copy stays and is read back on the
        // next lookup.
        if (countries != null && App.hawk()) {
            Hawk.put(KEY_COUNTRIES, countries.toString());
        }
    }

    /**
     * Calls back at once with the stored country list.
     */
    public static void getCountriesList(CountriesListener listener) {
        // Synchronous: the listener runs before this method returns.
        listener.run(countriesToList(false));
    }

    /**
     * Calls back at once with "0" (all countries) and the stored country list.
     */
    public static void getCountriesListWithAll(CountriesListener listener) {
        listener.run(countriesToList(true));
    }

    private static ArrayList<KeyValueItem> countriesToList(boolean withAll) {
        ArrayList<KeyValueItem> list = new ArrayList<>();
        if (withAll) {
            Context ctx = App.getContext();
            // The "0" entry is added even when its title cannot be read, with an empty title.
            list.add(new KeyValueItem("0", ctx == null ? "" : ctx.getString(R.string.list_no_matter)));
        }
        JSONArray countries = getStoredCountries();
        if (countries != null) {
            for (int i = 0; i < countries.length(); i++) {
                JSONObject country = countries.optJSONObject(i);
                // Elements that are not objects are skipped.
                if (country != null) {
                    list.add(new KeyValueItem(country.optString("id"), country.optString("title")));
                }
            }
        }
        return list;
    }

    private static JSONArray getStoredCountries() {
        if (sCountries == null && App.hawk()) {
            String stored = Hawk.get(KEY_COUNTRIES, null);
            if (stored != null) {
                try {
                    sCountries = new JSONArray(stored);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // This fallback is not cached, so it is read again on every call.
        if (sCountries == null && get() != null) {
            // A login answer may carry the list too
            return get().optJSONArray("countries");
        }
        return sCountries;
    }

    public static void getFilterSettings(FilterSettingsListener listener) {
        getFilterSettings(listener, null, null);
    }

    /**
     * Calls back with the filter settings {"vip": {sex, country_id, city: {id, title}}, "top": …,
     * "new": …}: from memory after the first fetch from the server. With a context a failed fetch
     * asks to retry; onFail runs when the user cancels or the answer is unusable.
     */
    public static void getFilterSettings(FilterSettingsListener listener, FailListener onFail, Context context) {
        // A cached value is served without a network call; a JSONException from the listener is
        // only logged.
        if (sFilterSettings != null) {
            try {
                listener.run(sFilterSettings);
            } catch (JSONException e) {
                Helper.logException(e, true);
            }
            return;
        }

        ApeCallback.Listener<JSONObject> onLoad = json -> {
            // Cached before the listener runs, so the listener's own calls already get the memory
            // copy.
            sFilterSettings = json;
            listener.run(json);
        };

        if (context != null) {
            NetHelper.getUserApi().getFilterSettings().enqueue(new RetryCallback<JSONObject>(context, onLoad) {
                @Override
                protected void onFail(Throwable throwable) {
                    if (onFail != null) {
                        onFail.run();
                    }
                }
            });
        } else {
            NetHelper.getUserApi().getFilterSettings().enqueue(new SimpleCallback<JSONObject>(onLoad) {
                @Override
                protected void onFail(Throwable throwable) {
                    if (onFail != null) {
                        onFail.run();
                    }
                }
            });
        }
    }

    /**
     * Updates the cached entry of this filter type and saves it on the server.
     */
    public static void updateFilterSettings(String type, String sex, String countryId, String cityId, String cityTitle) {
        // Without a cache the next getFilterSettings fetches the saved values
        if (sFilterSettings != null) {
            try {
                // The whole entry of this type is replaced, in the same shape the server returns.
                sFilterSettings.put(type, new JSONObject()
                        .put("sex", sex)
                        .put("country_id", countryId)
                        .put("city", new JSONObject()
                                .put("id", cityId)
                                .put("title", cityTitle)));
            } catch (JSONException e) {
                Helper.logException(e, true);
            }
        }

        // The server save runs whether or not a cache exists; its answer is ignored.
        NetHelper.getUserApi()
                .saveFilterSettings(type, sex, countryId, cityId, cityTitle)
                .enqueue(new SimpleCallback<>(r -> {
                    // Nothing to do
                }));
    }
}
