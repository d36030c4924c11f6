// Part of the stand-in for the app's server (stubs/server, test code): the real server cannot be had here.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * Everything the stub server holds, in memory: tables of JSON rows (users, photos, likes, ...),
 * the static content read from the data files, the image files and the per-user push queues.
 * Every method is synchronized on the store; the router also runs each handler while holding the
 * store's lock, so a handler sees and changes a consistent store.
 */
public class Store {

    public static final int PRICE_TOP_PANEL = 50;
    public static final int PRICE_BUY_LINK = 30;
    public static final int PRICE_OPEN_FAN = 10;

    public static final int PHOTO_WAIT = 0;
    public static final int PHOTO_ACTIVE = 1;
    public static final int PHOTO_APPROVED = 2;
    public static final int PHOTO_BANNED = 3;

    public static final String NO_VIP = "0000-00-00 00:00:00";
    /** Page size of offset-paged lists. */
    public static final int PAGE = 20;
    /** Seconds since last_activity within which a user counts as online. */
    public static final int ONLINE_SECONDS = 600;

    /** The profile's coded fields (ints, 0 = not given); each has a label list in options. */
    public static final String[] CODED = {"marriage", "children", "character", "status", "communication", "fitness",
            "hair", "eye", "smoking", "alcohol", "education", "job", "finances", "residence"};

    private final String baseUrl;
    private final Map<String, List<JSONObject>> tables = new LinkedHashMap<>();
    private final Map<String, Integer> seq = new HashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<Integer, LinkedBlockingQueue<JSONObject>> queues = new ConcurrentHashMap<>();
    private final List<JSONObject> pushLog = new ArrayList<>();
    private final List<JSONObject> calls = new ArrayList<>();
    private final Map<String, Integer> apeSessions = new ConcurrentHashMap<>();
    private long keySeq;

    private JSONObject settings = new JSONObject();
    private JSONObject pages = new JSONObject();
    private JSONObject help = new JSONObject();
    private JSONObject options = new JSONObject();
    private JSONObject vipOffers = new JSONObject();
    private JSONObject products = new JSONObject();
    private JSONArray countries = new JSONArray();

    public Store(String baseUrl) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
    }

    // ------------------------------------------------------------------ loading

    /** Reads every data file of dir; baseUrl replaces "{base}" in settings values. */
    public static Store load(Path dir, String baseUrl) throws IOException, JSONException {
        Store s = new Store(baseUrl);
        JSONObject settings = (JSONObject) Json.read(dir.resolve("settings.json"));
        for (String k : Json.keys(settings)) {
            if (settings.get(k) instanceof String) settings.put(k, settings.getString(k).replace("{base}", s.baseUrl));
        }
        s.settings = settings;
        s.pages = (JSONObject) Json.read(dir.resolve("pages.json"));
        s.help = (JSONObject) Json.read(dir.resolve("help.json"));
        s.options = (JSONObject) Json.read(dir.resolve("options.json"));
        s.vipOffers = (JSONObject) Json.read(dir.resolve("vip_offers.json"));
        s.products = (JSONObject) Json.read(dir.resolve("products.json"));
        s.countries = (JSONArray) Json.read(dir.resolve("countries.json"));
        for (JSONObject c : Json.list((JSONArray) Json.read(dir.resolve("cities.json")))) s.insert("cities", c);
        for (JSONObject g : Json.list((JSONArray) Json.read(dir.resolve("gifts.json")))) {
            s.insert("gifts", g);
            s.putFile("/gifts/" + g.getInt("id") + ".png", Png.solid(96, 96, g.optString("color", "#f48fb1")));
        }
        for (JSONObject u : Json.list((JSONArray) Json.read(dir.resolve("users.json")))) {
            s.insert("users", s.withUserDefaults(u));
        }
        for (JSONObject p : Json.list((JSONArray) Json.read(dir.resolve("photos.json")))) {
            s.insert("photos", p);
            s.putFile(photoPath(p.getInt("id")), Png.solid(300, 300, p.optString("color", "#90a4ae")));
        }
        s.putFile("/photos/nophoto-1.png", Png.solid(100, 100, "#f8bbd0"));
        s.putFile("/photos/nophoto-2.png", Png.solid(100, 100, "#bbdefb"));
        s.putFile("/photos/nophoto-0.png", Png.solid(100, 100, "#e0e0e0"));
        Path tablesFile = dir.resolve("tables.json");
        if (Files.exists(tablesFile)) {
            JSONObject t = (JSONObject) Json.read(tablesFile);
            for (String name : Json.keys(t)) {
                for (JSONObject row : Json.list(t.getJSONArray(name))) s.insert(name, row);
            }
        }
        ModerationHandlers.seed(s, dir); // helper-8: moderation.json (complaints, spam, logins)
        return s;
    }

    /** Fills every user key the handlers read; "last_activity_ago" (seconds) becomes a datetime. */
    public JSONObject withUserDefaults(JSONObject u) throws JSONException {
        String[][] defaults = {
                {"first_name", ""}, {"birth_date", "0000-00-00"}, {"city", ""}, {"email", ""}, {"password", ""},
                {"vip_end", NO_VIP}, {"lang", "ru"}, {"reason", ""}, {"about", ""}, {"car_text", ""},
                {"interests", ""}, {"quality", ""}, {"aspirations", ""}, {"music", ""}, {"films", ""}, {"books", ""},
                {"search_reason", ""}, {"search_city", ""}, {"growth_from", ""}, {"growth_to", ""}, {"weight_from", ""},
                {"weight_to", ""}, {"reputation_from", ""}, {"reputation_to", ""}, {"vk_token", ""}, {"vk_id", ""},
                {"fb_id", ""}, {"google_sub", ""}, {"google_email", ""}, {"ip", "127.0.0.1"}, {"ip_country", ""},
                {"agent", "Android"}, {"created", now()}};
        for (String[] d : defaults) if (!u.has(d[0])) u.put(d[0], d[1]);
        String[] zeroInts = {"sex", "country_id", "city_id", "balance", "moder", "deleted", "growth", "weight",
                "has_car", "invisible", "vk_hide", "search_sex", "search_age_from", "search_age_to",
                "search_country_id", "search_city_id", "min_reputation", "match_filter", "suspicious",
                "hide_text_fields", "banned", "spam", "rate_main_sum"};
        for (String k : zeroInts) if (!u.has(k)) u.put(k, 0);
        for (String k : CODED) if (!u.has(k)) u.put(k, 0);
        if (!u.has("active")) u.put("active", 1);
        if (!u.has("sound")) u.put("sound", 1);
        if (!u.has("reputation")) u.put("reputation", 50);
        if (!u.has("rate_main")) u.put("rate_main", 0.0);
        if (!u.has("token")) u.put("token", "tok-" + UUID.randomUUID());
        if (!u.has("sid")) u.put("sid", "sid-" + UUID.randomUUID().toString().replace("-", ""));
        if (u.has("last_activity_ago")) {
            u.put("last_activity", fmt(System.currentTimeMillis() - u.getLong("last_activity_ago") * 1000));
            u.remove("last_activity_ago");
        }
        if (!u.has("last_activity")) u.put("last_activity", now());
        return u;
    }

    // ------------------------------------------------------------------ tables

    /** The live rows of a table (created empty on first use). */
    public synchronized List<JSONObject> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    /**
     * Adds a row. It gets the next "id" unless it has one, and "datetime" = now unless it has one
     * or "ago" (seconds before now).
     */
    public synchronized JSONObject insert(String name, JSONObject row) {
        int next = seq.getOrDefault(name, 0) + 1;
        if (row.has("id")) {
            next = Math.max(next, row.optInt("id"));
        } else {
            Json.put(row, "id", next);
        }
        seq.put(name, Math.max(next, row.optInt("id")));
        if (row.has("ago")) {
            Json.put(row, "datetime", fmt(System.currentTimeMillis() - row.optLong("ago") * 1000));
            row.remove("ago");
        } else if (!row.has("datetime") && !name.equals("users") && !name.equals("cities")) {
            Json.put(row, "datetime", now());
        }
        table(name).add(row);
        return row;
    }

    public synchronized JSONObject get(String name, int id) {
        for (JSONObject row : table(name)) if (row.optInt("id") == id) return row;
        return null;
    }

    public synchronized List<JSONObject> select(String name, Predicate<JSONObject> p) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject row : table(name)) if (p.test(row)) out.add(row);
        return out;
    }

    /** Rows matching p, newest first (by datetime, then id). */
    public synchronized List<JSONObject> selectNewest(String name, Predicate<JSONObject> p) {
        List<JSONObject> out = select(name, p);
        out.sort(Comparator.comparing((JSONObject r) -> r.optString("datetime")).thenComparing(r -> r.optInt("id")).reversed());
        return out;
    }

    public synchronized JSONObject first(String name, Predicate<JSONObject> p) {
        for (JSONObject row : table(name)) if (p.test(row)) return row;
        return null;
    }

    public synchronized int count(String name, Predicate<JSONObject> p) {
        int n = 0;
        for (JSONObject row : table(name)) if (p.test(row)) n++;
        return n;
    }

    /** Removes the matching rows; returns how many. */
    public synchronized int delete(String name, Predicate<JSONObject> p) {
        List<JSONObject> rows = table(name);
        int before = rows.size();
        rows.removeIf(p);
        return before - rows.size();
    }

    // ------------------------------------------------------------------ users

    public synchronized List<JSONObject> users() {
        return table("users");
    }

    public synchronized JSONObject user(int id) {
        return get("users", id);
    }

    public synchronized JSONObject userByToken(String token) {
        if (token == null || token.isEmpty()) return null;
        return first("users", u -> token.equals(u.optString("token")));
    }

    public synchronized JSONObject userBySid(String sid) {
        if (sid == null || sid.isEmpty()) return null;
        return first("users", u -> sid.equals(u.optString("sid")));
    }

    public synchronized JSONObject userByEmail(String email) {
        if (email == null || email.trim().isEmpty()) return null;
        String e = email.trim().toLowerCase(Locale.ROOT);
        return first("users", u -> e.equals(u.optString("email").toLowerCase(Locale.ROOT)));
    }

    /** Creates an account from the given fields plus defaults (balance 0, no VIP, moder 0). */
    public synchronized JSONObject createUser(JSONObject fields) throws JSONException {
        fields.remove("id");
        JSONObject u = insert("users", withUserDefaults(fields));
        u.put("created", now());
        return u;
    }

    public static String lang(JSONObject user) {
        String l = user == null ? "ru" : user.optString("lang", "ru");
        return l.equals("en") || l.equals("uk") || l.equals("de") ? l : "ru";
    }

    /** Russian text for ru/uk users, English for en/de. */
    public static String t(JSONObject user, String ru, String en) {
        String l = lang(user);
        return l.equals("ru") || l.equals("uk") ? ru : en;
    }

    /** A data value that is either a string or an object of lang -> string. */
    public static String loc(Object value, String lang) {
        if (value instanceof JSONObject) {
            JSONObject o = (JSONObject) value;
            if (o.has(lang)) return o.optString(lang);
            if ((lang.equals("uk")) && o.has("ru")) return o.optString("ru");
            if (o.has("en")) return o.optString("en");
            return o.optString("ru");
        }
        return value == null || value == JSONObject.NULL ? "" : value.toString();
    }

    public synchronized boolean isVip(JSONObject user) {
        return millis(user.optString("vip_end", NO_VIP)) > System.currentTimeMillis();
    }

    public synchronized boolean isOnline(JSONObject user) {
        if (user.optInt("invisible") == 1 && isVip(user)) return false;
        return System.currentTimeMillis() - millis(user.optString("last_activity")) < ONLINE_SECONDS * 1000L;
    }

    public static int age(JSONObject user) {
        String bd = user.optString("birth_date", "0000-00-00");
        if (bd.startsWith("0000") || bd.length() < 10) return 0;
        try {
            java.time.LocalDate d = java.time.LocalDate.parse(bd.substring(0, 10));
            return java.time.Period.between(d, java.time.LocalDate.now(java.time.ZoneOffset.UTC)).getYears();
        } catch (Exception e) {
            return 0;
        }
    }

    public static String photoPath(int photoId) {
        return "/photos/" + photoId + ".png";
    }

    /** Photos the viewer may see: active and approved; the owner also sees waiting ones. */
    public synchronized List<JSONObject> photosOf(JSONObject user, JSONObject viewer) {
        int id = user.optInt("id");
        boolean own = viewer != null && viewer.optInt("id") == id;
        List<JSONObject> list = select("photos", p -> p.optInt("owner_id") == id
                && (p.optInt("status") == PHOTO_ACTIVE || p.optInt("status") == PHOTO_APPROVED
                || (own && p.optInt("status") == PHOTO_WAIT)));
        list.sort(Comparator.comparing((JSONObject p) -> -p.optInt("avatar")).thenComparing(p -> p.optInt("id")));
        return list;
    }

    /** The main photo if it is visible (active or approved), else null. */
    public synchronized JSONObject avatarPhoto(JSONObject user) {
        int id = user.optInt("id");
        return first("photos", p -> p.optInt("owner_id") == id && p.optInt("avatar") == 1
                && (p.optInt("status") == PHOTO_ACTIVE || p.optInt("status") == PHOTO_APPROVED));
    }

    /** Small avatar path: the crop of the main photo, the main photo, or the no-photo image. */
    public synchronized String avatarSmall(JSONObject user) {
        JSONObject p = avatarPhoto(user);
        if (p == null) return "/photos/nophoto-" + Math.max(0, Math.min(2, user.optInt("sex"))) + ".png";
        return p.optString("crop", "").isEmpty() ? photoPath(p.optInt("id")) : p.optString("crop");
    }

    public synchronized String avatarBig(JSONObject user) {
        JSONObject p = avatarPhoto(user);
        return p == null ? avatarSmall(user) : photoPath(p.optInt("id"));
    }

    public synchronized String countryTitle(int countryId, String lang) {
        for (JSONObject c : Json.list(countries)) {
            if (c.optInt("id") == countryId) return loc(c.opt("title"), lang);
        }
        return "";
    }

    /** The country list for a language: [{id, title}]. */
    public synchronized JSONArray countries(String lang) {
        JSONArray out = new JSONArray();
        for (JSONObject c : Json.list(countries)) out.put(Json.obj("id", c.optInt("id"), "title", loc(c.opt("title"), lang)));
        return out;
    }

    public synchronized String cityTitle(int cityId, String lang) {
        JSONObject c = get("cities", cityId);
        return c == null ? "" : loc(c.opt("title"), lang);
    }

    /**
     * The public user object ("U") as lists and cards read it, for the viewer's language
     * (viewer may be null).
     */
    public synchronized JSONObject u(JSONObject user, JSONObject viewer) {
        String lang = lang(viewer);
        return Json.obj(
                "id", user.optInt("id"),
                "first_name", user.optString("first_name"),
                "sex", user.optInt("sex"),
                "birth_date", user.optString("birth_date"),
                "country_id", user.optInt("country_id"),
                "city_id", user.optInt("city_id"),
                "city", user.optString("city"),
                "country", countryTitle(user.optInt("country_id"), lang),
                "vip", isVip(user) ? 1 : 0,
                "online", isOnline(user) ? 1 : 0,
                "reputation", user.optInt("reputation"),
                "rate_main", user.optDouble("rate_main", 0),
                "rate_main_sum", user.optInt("rate_main_sum"),
                "photos", photosOf(user, viewer).size(),
                "avatar_small", avatarSmall(user),
                "avatar_big", avatarBig(user),
                "active", user.optInt("active", 1),
                "deleted", user.optInt("deleted"),
                "last_activity", user.optString("last_activity"));
    }

    public synchronized JSONObject u(int userId, JSONObject viewer) {
        JSONObject user = user(userId);
        return user == null ? null : u(user, viewer);
    }

    /** The side map of a join: {"<id>": [U], ...} for each known id. */
    public synchronized JSONObject usersMap(Collection<Integer> ids, JSONObject viewer) {
        JSONObject map = new JSONObject();
        for (Integer id : new LinkedHashSet<>(ids)) {
            JSONObject u = id == null ? null : u(id, viewer);
            if (u != null) Json.put(map, Integer.toString(id), Json.arr(u));
        }
        return map;
    }

    /**
     * A joined list answer: {itemsKey: copies of rows[offset, offset+PAGE), mapKey: usersMap of
     * the page's values of field}. Example: joined(rows, offset, "items", "usersItems", "owner_id", me).
     */
    public synchronized JSONObject joined(List<JSONObject> rows, int offset, String itemsKey, String mapKey, String field, JSONObject viewer) {
        List<JSONObject> page = Json.page(rows, offset, PAGE);
        JSONArray items = new JSONArray();
        for (JSONObject r : page) items.put(Json.copy(r));
        return Json.obj(itemsKey, items, mapKey, usersMap(ids(page, field), viewer));
    }

    /** {"items": [U ...]} of users[offset, offset+PAGE) (plain user lists, no join). */
    public synchronized JSONObject userList(List<JSONObject> users, int offset, JSONObject viewer) {
        JSONArray items = new JSONArray();
        for (JSONObject user : Json.page(users, offset, PAGE)) items.put(u(user, viewer));
        return Json.obj("items", items);
    }

    /** The ints of one key of rows, in order (for usersMap). */
    public static List<Integer> ids(List<JSONObject> rows, String key) {
        List<Integer> ids = new ArrayList<>();
        for (JSONObject r : rows) ids.add(r.optInt(key));
        return ids;
    }

    /** True when either user has the other in the blacklist. */
    public synchronized boolean blocked(int a, int b) {
        return count("blacklist", r -> (r.optInt("owner_id") == a && r.optInt("user_id") == b)
                || (r.optInt("owner_id") == b && r.optInt("user_id") == a)) > 0;
    }

    // ------------------------------------------------------------------ money

    /**
     * Takes amount monets from the user. False (nothing changes) when the balance is too low;
     * otherwise the new balance is pushed as a "balance" event.
     */
    public synchronized boolean charge(JSONObject user, int amount) {
        int balance = user.optInt("balance");
        if (balance < amount) return false;
        Json.put(user, "balance", balance - amount);
        push(user.optInt("id"), "balance", Json.obj("value", balance - amount));
        return true;
    }

    /** Adds monets (a verified purchase) and pushes "balance" with sound. */
    public synchronized void credit(JSONObject user, int amount) {
        int balance = user.optInt("balance") + amount;
        Json.put(user, "balance", balance);
        push(user.optInt("id"), "balance", Json.obj("value", balance, "sound", 1));
    }

    // ------------------------------------------------------------------ counters, login

    /** Unread messages sent to the user (table "messages", rows not hidden for the user). */
    public synchronized int unreadMessages(int userId) {
        return count("messages", m -> m.optInt("user_id") == userId && m.optInt("readed") == 0
                && m.optInt("hidden_" + userId) == 0);
    }

    /** The six badge counters, computed from the tables. */
    public synchronized JSONObject counters(int userId) {
        return Json.obj(
                "likesCount", count("likes", r -> r.optInt("user_id") == userId && r.optInt("status") == 0 && r.optInt("new") == 1),
                "mutuallyCount", count("mutual", r -> r.optInt("user_id") == userId && r.optInt("archived") == 0 && r.optInt("new") == 1),
                "guestsCount", count("guests", r -> r.optInt("user_id") == userId && r.optInt("qty") > 0),
                "fansCount", count("fans", r -> r.optInt("user_id") == userId && r.optInt("new") == 1),
                "messagesCount", unreadMessages(userId),
                "giftsCount", count("gifts_history", r -> r.optInt("user_id") == userId && r.optInt("new") == 1));
    }

    /** Pushes the current counters to the user as a "counts" event (with sound). */
    public synchronized void pushCounts(int userId) {
        JSONObject c = counters(userId);
        Json.put(c, "sound", 1);
        push(userId, "counts", c);
    }

    /** The login "data" object of a user. */
    public synchronized JSONObject userData(JSONObject user) {
        String lang = lang(user);
        JSONObject d = Json.obj(
                "id", user.optInt("id"),
                "first_name", user.optString("first_name"),
                "sex", user.optInt("sex"),
                "birth_date", user.optString("birth_date"),
                "country_id", user.optInt("country_id"),
                "city_id", user.optInt("city_id"),
                "city", user.optString("city"),
                "country", countryTitle(user.optInt("country_id"), lang),
                "sid", user.optString("sid"),
                "balance", user.optInt("balance"),
                "vip_end", user.optString("vip_end", NO_VIP),
                "moder", user.optInt("moder"),
                "email", user.optString("email"),
                "lang", lang,
                "active", user.optInt("active", 1),
                "deleted", user.optInt("deleted"),
                "avatar_small", avatarSmall(user));
        JSONObject c = counters(user.optInt("id"));
        for (String k : Json.keys(c)) Json.put(d, k, c.opt(k));
        return d;
    }

    /** Paid top-panel avatars of a country (all countries for 0), newest first, one per user. */
    public synchronized JSONArray topPanel(int countryId) {
        JSONArray out = new JSONArray();
        Set<Integer> seen = new LinkedHashSet<>();
        for (JSONObject r : selectNewest("top_panel", r -> countryId == 0 || r.optInt("country_id") == countryId)) {
            JSONObject user = user(r.optInt("user_id"));
            if (user == null || user.optInt("active", 1) == 0 || !seen.add(user.optInt("id"))) continue;
            out.put(Json.obj("id", user.optInt("id"), "avatar_small", avatarSmall(user)));
            if (out.length() >= 20) break;
        }
        return out;
    }

    /**
     * The login payload: the settings keys at the top level, "token", "data", "topPanel" and
     * "countries". Marks the user active now.
     */
    public synchronized JSONObject loginPayload(JSONObject user) throws JSONException {
        user.put("last_activity", now());
        JSONObject p = Json.copy(settings);
        p.put("token", user.optString("token"));
        p.put("data", userData(user));
        p.put("topPanel", topPanel(user.optInt("country_id")));
        p.put("countries", countries(lang(user)));
        return p;
    }

    // ------------------------------------------------------------------ push

    /**
     * Queues an event for the user's push channel (long poll and APE). data gets a unique "key".
     */
    public synchronized void push(int userId, String event, JSONObject data) {
        JSONObject d = data == null ? new JSONObject() : data;
        Json.put(d, "key", "k" + (++keySeq) + "-" + Long.toHexString(System.nanoTime()));
        JSONObject ev = Json.obj("raw", event, "data", d);
        queue(userId).add(ev);
        pushLog.add(Json.obj("user_id", userId, "raw", event, "data", d));
    }

    /** Every event pushed to the user since start, oldest first ({raw, data}). */
    public synchronized List<JSONObject> pushed(int userId) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject e : pushLog) {
            if (e.optInt("user_id") == userId) out.add(Json.obj("raw", e.optString("raw"), "data", e.optJSONObject("data")));
        }
        return out;
    }

    /** Events the user has not fetched yet through lp/APE. */
    public int queued(int userId) {
        return queue(userId).size();
    }

    LinkedBlockingQueue<JSONObject> queue(int userId) {
        return queues.computeIfAbsent(userId, k -> new LinkedBlockingQueue<>());
    }

    /**
     * Waits (without the store lock) up to timeoutMillis for the user's first queued event, then
     * takes all queued events.
     */
    List<JSONObject> takeEvents(int userId, long timeoutMillis) throws InterruptedException {
        LinkedBlockingQueue<JSONObject> q = queue(userId);
        List<JSONObject> out = new ArrayList<>();
        JSONObject first = q.poll(timeoutMillis, TimeUnit.MILLISECONDS);
        if (first != null) {
            out.add(first);
            q.drainTo(out);
        }
        return out;
    }

    Map<String, Integer> apeSessions() {
        return apeSessions;
    }

    // ------------------------------------------------------------------ calls log

    synchronized void logCall(String route, JSONObject user, Req req) {
        JSONObject params = new JSONObject();
        for (Map.Entry<String, String> e : req.form.entrySet()) Json.put(params, e.getKey(), e.getValue());
        for (Req.Part p : req.parts.values()) Json.put(params, p.name, p.filename == null ? p.text() : "<file " + p.data.length + " bytes>");
        calls.add(Json.obj("route", route, "user_id", user == null ? 0 : user.optInt("id"), "params", params));
    }

    /** Every api call received since start: {route, user_id, params}. */
    public synchronized List<JSONObject> calls() {
        return new ArrayList<>(calls);
    }

    // ------------------------------------------------------------------ static content

    /** The settings keys of the login payload (vkApiUrl already points at this server). */
    public synchronized JSONObject settings() {
        return settings;
    }

    /** pages.json: {alias: {lang: html}} */
    public synchronized JSONObject pages() {
        return pages;
    }

    /** help.json: {lang: {alias: [sections]}} (languages ru, en) */
    public synchronized JSONObject help() {
        return help;
    }

    /** vip_offers.json: {offerKey: {price, days, text: {lang: {title, price}}}} */
    public synchronized JSONObject vipOffers() {
        return vipOffers;
    }

    /** products.json: {productId: monets} */
    public synchronized JSONObject products() {
        return products;
    }

    /**
     * The option labels of one language (options.json has "ru" and "en"; uk falls back to ru,
     * de to en): arrays (index = stored value) and the objects status, job, langs.
     */
    public synchronized JSONObject options(String lang) {
        String l = options.has(lang) ? lang : (lang.equals("uk") ? "ru" : "en");
        JSONObject o = options.optJSONObject(l);
        return o == null ? options.optJSONObject("ru") : o;
    }

    /** The label of a coded value of a profile field in a language, "" for 0 or unknown. */
    public synchronized String optionLabel(String field, int value, String lang) {
        if (value <= 0) return "";
        Object o = options(lang).opt(field);
        if (o instanceof JSONArray) return ((JSONArray) o).optString(value, "");
        if (o instanceof JSONObject) return ((JSONObject) o).optString(Integer.toString(value), "");
        return "";
    }

    public byte[] file(String path) {
        return files.get(path);
    }

    public void putFile(String path, byte[] data) {
        files.put(path, data);
    }

    public void removeFile(String path) {
        files.remove(path);
    }

    public String baseUrl() {
        return baseUrl;
    }

    // ------------------------------------------------------------------ time

    public static String now() {
        return fmt(System.currentTimeMillis());
    }

    public static String fmt(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(millis);
    }

    /** Millis of a "yyyy-MM-dd HH:mm:ss" datetime (UTC); 0 for zeros or garbage. */
    public static long millis(String datetime) {
        if (datetime == null || datetime.isEmpty() || datetime.startsWith("0000")) return 0;
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return f.parse(datetime).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    public static List<JSONObject> unmodifiable(List<JSONObject> list) {
        return Collections.unmodifiableList(list);
    }
}
