// Part of the stand-in for the app's server (stubs/server, test code): the real server cannot be had here.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * user/*: session and drawer, dating, likes / mutual / guests / fans / favorites / blacklist /
 * gifts, top, VIP and new-user lists and their filters.
 */
public final class UserHandlers {

    /** Cards per dating answer. */
    static final int DATING_PAGE = 10;

    /** Extra dating-filter keys (besides city2..6), stored on the user as "search_" + key. */
    static final String[] SEARCH_RANGES = {"growth_from", "growth_to", "weight_from", "weight_to", "reputation_from", "reputation_to"};
    static final String[] SEARCH_CODED = {"marriage", "children", "character", "smoking", "alcohol"};
    static final String[] FILTER_TYPES = {"vip", "top", "new"};

    private UserHandlers() {
    }

    public static void register(StubServer server) {
        registerSession(server);
        registerDating(server);
        registerLikes(server);
        registerLists(server);
        registerGifts(server);
        registerTop(server);
    }

    // ------------------------------------------------------------------ session / drawer

    private static void registerSession(StubServer server) {
        server.post("user/updateStatus", (req, me) -> {
            me.put("last_activity", Store.now());
            return new JSONObject();
        });

        server.post("user/getTopPanel", (req, me) -> Json.obj("items", server.store().topPanel(req.integer("country_id"))));

        server.post("user/addToTopPanel", (req, me) -> {
            Store s = server.store();
            if (!s.charge(me, Store.PRICE_TOP_PANEL)) {
                return Json.error(Store.t(me, "Недостаточно монет.", "Not enough monets."));
            }
            s.insert("top_panel", Json.obj("user_id", me.optInt("id"), "country_id", me.optInt("country_id")));
            return Json.obj("balance", me.optInt("balance"));
        });
    }

    // ------------------------------------------------------------------ dating

    private static void registerDating(StubServer server) {
        server.post("user/getUsers", (req, me) -> datingPage(server.store(), me, req.integer("offset") > 0));

        server.post("user/skipUser", (req, me) -> {
            Store s = server.store();
            int id = req.integer("user_id");
            int myId = me.optInt("id");
            if (s.user(id) != null && s.count("skips", r -> r.optInt("owner_id") == myId && r.optInt("user_id") == id) == 0) {
                s.insert("skips", Json.obj("owner_id", myId, "user_id", id));
            }
            return new JSONObject();
        });

        server.post("user/restart", (req, me) -> {
            Store s = server.store();
            int myId = me.optInt("id");
            s.delete("skips", r -> r.optInt("owner_id") == myId);
            return datingPage(s, me, false);
        });

        server.post("user/setLike", (req, me) -> like(server.store(), me, req.integer("user_id"), false));
        server.post("user/setRapture", (req, me) -> like(server.store(), me, req.integer("user_id"), true));

        server.post("user/searchEdit", (req, me) -> {
            Store s = server.store();
            String lang = Store.lang(me);
            JSONObject item = Json.obj(
                    "search_reason", me.optString("search_reason"),
                    "search_sex", me.optString("search_sex"),
                    "search_age_from", me.optString("search_age_from"),
                    "search_age_to", me.optString("search_age_to"),
                    "search_country_id", me.optString("search_country_id"),
                    "search_city_id", me.optString("search_city_id"),
                    "search_city", me.optString("search_city"));
            for (String k : SEARCH_RANGES) Json.put(item, k, me.optString("search_" + k, ""));
            for (String k : SEARCH_CODED) Json.put(item, k, me.optString("search_" + k, "0"));
            for (int i = 2; i <= 6; i++) {
                int cityId = me.optInt("search_city" + i + "_id");
                Json.put(item, "city" + i + "_id", Integer.toString(cityId));
                Json.put(item, "city" + i + "_title", cityId > 0 ? s.cityTitle(cityId, lang) : "");
            }
            JSONObject options = new JSONObject();
            for (String k : SEARCH_CODED) Json.put(options, k, s.options(lang).optJSONArray(k));
            return Json.obj("item", item, "options", options);
        });

        server.post("user/searchSave", (req, me) -> {
            Store s = server.store();
            me.put("search_reason", req.str("reasons", ""));
            me.put("search_age_from", req.integer("age_from"));
            me.put("search_age_to", req.integer("age_to"));
            me.put("search_sex", req.integer("sex"));
            me.put("search_country_id", req.integer("country_id"));
            int cityId = me.optInt("search_country_id") > 0 ? req.integer("city_id") : 0;
            me.put("search_city_id", cityId);
            me.put("search_city", cityId > 0 ? req.str("city_title", "") : "");
            JSONObject filter = new JSONObject();
            String f = req.str("filter", "").trim();
            if (f.startsWith("{")) filter = new JSONObject(f);
            for (String k : SEARCH_RANGES) me.put("search_" + k, filter.optString(k, ""));
            for (String k : SEARCH_CODED) me.put("search_" + k, filter.optInt(k));
            for (int i = 2; i <= 6; i++) me.put("search_city" + i + "_id", filter.optInt("city" + i + "_id"));
            return datingPage(s, me, false);
        });
    }

    /**
     * The next dating cards: people matching the stored search, never the user, never ones
     * already liked or skipped (nor blacklisted either way), only with a visible main photo. A
     * follow-up page (offset > 0) also leaves out the cards of the previous answer.
     */
    static JSONObject datingPage(Store s, JSONObject me, boolean next) {
        int myId = me.optInt("id");
        Set<Integer> exclude = new HashSet<>();
        for (JSONObject r : s.select("likes", r -> r.optInt("owner_id") == myId)) exclude.add(r.optInt("user_id"));
        for (JSONObject r : s.select("skips", r -> r.optInt("owner_id") == myId)) exclude.add(r.optInt("user_id"));
        JSONArray last = me.optJSONArray("dating_last");
        if (next && last != null) {
            for (int i = 0; i < last.length(); i++) exclude.add(last.optInt(i));
        }
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject u : s.users()) {
            int id = u.optInt("id");
            if (id == myId || exclude.contains(id) || u.optInt("active", 1) == 0 || u.optInt("deleted") == 1) continue;
            if (s.avatarPhoto(u) == null || s.blocked(myId, id) || !matchesSearch(me, u)) continue;
            found.add(u);
        }
        found.sort(Comparator.comparing((JSONObject u) -> u.optString("last_activity")).reversed().thenComparing(u -> u.optInt("id")));
        String lang = Store.lang(me);
        JSONArray items = new JSONArray();
        JSONArray shown = new JSONArray();
        for (JSONObject u : Json.page(found, 0, DATING_PAGE)) {
            JSONObject card = s.u(u, me);
            Json.put(card, "search_sex", u.optInt("search_sex"));
            Json.put(card, "search_age_from", u.optInt("search_age_from"));
            Json.put(card, "search_age_to", u.optInt("search_age_to"));
            Json.put(card, "search_city", u.optInt("search_city_id") > 0 ? s.cityTitle(u.optInt("search_city_id"), lang) : u.optString("search_city"));
            Json.put(card, "search_country", s.countryTitle(u.optInt("search_country_id"), lang));
            items.put(card);
            shown.put(u.optInt("id"));
        }
        Json.put(me, "dating_last", shown);
        return Json.obj("items", items);
    }

    static boolean matchesSearch(JSONObject me, JSONObject u) {
        int sex = me.optInt("search_sex");
        if ((sex == 1 || sex == 2) && u.optInt("sex") != sex) return false;
        int age = Store.age(u);
        int from = me.optInt("search_age_from");
        int to = me.optInt("search_age_to");
        if ((from > 0 && age < from) || (to > 0 && age > to)) return false;
        int country = me.optInt("search_country_id");
        if (country > 0 && u.optInt("country_id") != country) return false;
        Set<Integer> cities = new HashSet<>();
        if (country > 0 && me.optInt("search_city_id") > 0) cities.add(me.optInt("search_city_id"));
        for (int i = 2; i <= 6; i++) if (me.optInt("search_city" + i + "_id") > 0) cities.add(me.optInt("search_city" + i + "_id"));
        if (!cities.isEmpty() && !cities.contains(u.optInt("city_id"))) return false;
        if (!inRange(u.optInt("growth"), me.optString("search_growth_from"), me.optString("search_growth_to"))) return false;
        if (!inRange(u.optInt("weight"), me.optString("search_weight_from"), me.optString("search_weight_to"))) return false;
        if (!inRange(u.optInt("reputation"), me.optString("search_reputation_from"), me.optString("search_reputation_to"))) return false;
        for (String k : SEARCH_CODED) {
            int want = me.optInt("search_" + k);
            if (want > 0 && u.optInt(k) != want) return false;
        }
        return true;
    }

    private static boolean inRange(int value, String from, String to) {
        int f = toInt(from);
        int t = toInt(to);
        if (f <= 0 && t <= 0) return true;
        return value > 0 && (f <= 0 || value >= f) && (t <= 0 || value <= t);
    }

    static int toInt(String s) {
        try {
            return s == null || s.trim().isEmpty() ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * A like (or rapture) from me to userId. A like back on someone whose like to me is pending
     * makes a mutual pair: the answer is {"mutual": true, "text"}; both get "counts". A rapture
     * also makes me a hidden fan of the user.
     */
    static JSONObject like(Store s, JSONObject me, int userId, boolean rapture) {
        int myId = me.optInt("id");
        JSONObject target = s.user(userId);
        if (target == null || userId == myId) {
            return Json.error(Store.t(me, "Пользователь не найден.", "User not found."));
        }
        if (s.blocked(myId, userId)) {
            return Json.error(Store.t(me, "Пользователь недоступен.", "This user is not available."));
        }
        s.delete("skips", r -> r.optInt("owner_id") == myId && r.optInt("user_id") == userId);
        JSONObject mine = s.first("likes", r -> r.optInt("owner_id") == myId && r.optInt("user_id") == userId);
        if (mine != null) {
            if (rapture) Json.put(mine, "rapture", 1);
            return new JSONObject();
        }
        JSONObject theirs = s.first("likes", r -> r.optInt("owner_id") == userId && r.optInt("user_id") == myId && r.optInt("status") == 0);
        if (theirs != null) {
            makeMutual(s, me, theirs, rapture);
            return Json.obj("mutual", true, "text", Store.t(me, "Это взаимная симпатия!", "It's a match!"));
        }
        s.insert("likes", Json.obj("owner_id", myId, "user_id", userId, "rapture", rapture ? 1 : 0, "status", 0, "new", 1));
        if (rapture && s.count("fans", r -> r.optInt("user_id") == userId && r.optInt("owner_id") == myId) == 0) {
            s.insert("fans", Json.obj("user_id", userId, "owner_id", myId, "hidden", 1, "new", 1));
        }
        s.pushCounts(userId);
        return new JSONObject();
    }

    /** Answers a pending like (row owner -> me): both get a mutual row, the liker is told. */
    static void makeMutual(Store s, JSONObject me, JSONObject like, boolean rapture) {
        int myId = me.optInt("id");
        int other = like.optInt("owner_id");
        Json.put(like, "status", 1);
        Json.put(like, "new", 0);
        if (s.count("likes", r -> r.optInt("owner_id") == myId && r.optInt("user_id") == other) == 0) {
            s.insert("likes", Json.obj("owner_id", myId, "user_id", other, "rapture", rapture ? 1 : 0, "status", 1, "new", 0));
        }
        s.delete("mutual", r -> (r.optInt("user_id") == myId && r.optInt("owner_id") == other)
                || (r.optInt("user_id") == other && r.optInt("owner_id") == myId));
        s.insert("mutual", Json.obj("user_id", myId, "owner_id", other, "rapture", like.optInt("rapture"), "archived", 0, "new", 0));
        s.insert("mutual", Json.obj("user_id", other, "owner_id", myId, "rapture", rapture ? 1 : 0, "archived", 0, "new", 1));
        s.pushCounts(other);
        s.pushCounts(myId);
    }

    // ------------------------------------------------------------------ likes, mutual

    private static void registerLikes(StubServer server) {
        server.post("user/getLikes", (req, me) -> {
            Store s = server.store();
            int myId = me.optInt("id");
            List<JSONObject> rows = s.selectNewest("likes", r -> r.optInt("user_id") == myId && r.optInt("status") == 0);
            JSONObject answer = s.joined(rows, req.integer("offset"), "items", "usersItems", "owner_id", me);
            if (req.integer("offset") == 0) markSeen(s, rows, "new", myId);
            return answer;
        });

        server.post("user/setMutually", (req, me) -> answerLike(server.store(), me, req.integer("id"), false));
        server.post("user/setMutuallyRapture", (req, me) -> answerLike(server.store(), me, req.integer("id"), true));

        server.post("user/removeLike", (req, me) -> {
            Store s = server.store();
            JSONObject like = s.get("likes", req.integer("id"));
            if (like == null || like.optInt("user_id") != me.optInt("id")) {
                return Json.error(Store.t(me, "Симпатия не найдена.", "Like not found."));
            }
            like.put("status", 2);
            like.put("new", 0);
            return new JSONObject();
        });

        server.post("user/getMutuallyLikes", (req, me) -> {
            Store s = server.store();
            int myId = me.optInt("id");
            List<JSONObject> rows = s.selectNewest("mutual", r -> r.optInt("user_id") == myId && r.optInt("archived") == 0);
            JSONObject answer = s.joined(rows, req.integer("offset"), "items", "usersItems", "owner_id", me);
            if (req.integer("offset") == 0) markSeen(s, rows, "new", myId);
            return answer;
        });

        server.post("user/archiveMutually", (req, me) -> {
            JSONObject row = own(server.store(), "mutual", req.integer("id"), me, "user_id");
            if (row == null) return Json.error(Store.t(me, "Запись не найдена.", "Record not found."));
            row.put("archived", 1);
            row.put("new", 0);
            return new JSONObject();
        });

        server.post("user/removeMutually", (req, me) -> {
            Store s = server.store();
            JSONObject row = own(s, "mutual", req.integer("id"), me, "user_id");
            if (row == null) return Json.error(Store.t(me, "Запись не найдена.", "Record not found."));
            s.delete("mutual", r -> r == row);
            return new JSONObject();
        });

        server.post("user/getMutuallyArchive", (req, me) -> {
            Store s = server.store();
            int myId = me.optInt("id");
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject r : s.selectNewest("mutual", r -> r.optInt("user_id") == myId && r.optInt("archived") == 1)) {
                int other = r.optInt("owner_id");
                rows.add(Json.obj("user_id", other, "datetime", r.optString("datetime"),
                        "likes", s.count("likes", l -> l.optInt("owner_id") == other && l.optInt("user_id") == myId),
                        "raptures", s.count("likes", l -> l.optInt("owner_id") == other && l.optInt("user_id") == myId && l.optInt("rapture") == 1)));
            }
            return s.joined(rows, req.integer("offset"), "items", "usersItems", "user_id", me);
        });

        server.post("user/removeArchive", (req, me) -> {
            int myId = me.optInt("id");
            int other = req.integer("user_id");
            server.store().delete("mutual", r -> r.optInt("user_id") == myId && r.optInt("owner_id") == other && r.optInt("archived") == 1);
            return new JSONObject();
        });
    }

    private static JSONObject answerLike(Store s, JSONObject me, int likeId, boolean rapture) {
        JSONObject like = s.get("likes", likeId);
        if (like == null || like.optInt("user_id") != me.optInt("id") || like.optInt("status") != 0) {
            return Json.error(Store.t(me, "Симпатия не найдена.", "Like not found."));
        }
        makeMutual(s, me, like, rapture);
        return Json.obj("mutual", true);
    }

    /** The row of table with that id when its ownerKey is me, else null. */
    static JSONObject own(Store s, String table, int id, JSONObject me, String ownerKey) {
        JSONObject row = s.get(table, id);
        return row != null && row.optInt(ownerKey) == me.optInt("id") ? row : null;
    }

    /** Sets key to 0 on the rows (after a list was shown) and pushes counts if any changed. */
    static void markSeen(Store s, List<JSONObject> rows, String key, int userId) {
        boolean changed = false;
        for (JSONObject r : rows) {
            if (r.optInt(key) > 0) {
                Json.put(r, key, 0);
                changed = true;
            }
        }
        if (changed) s.pushCounts(userId);
    }

    // ------------------------------------------------------------------ guests, fans, favorites, blacklist

    private static void registerLists(StubServer server) {
        server.post("user/getGuests", (req, me) -> {
            Store s = server.store();
            int myId = me.optInt("id");
            List<JSONObject> rows = s.selectNewest("guests", r -> r.optInt("user_id") == myId);
            JSONObject answer = s.joined(rows, req.integer("offset"), "items", "usersItems", "owner_id", me);
            if (req.integer("offset") == 0) markSeen(s, rows, "qty", myId);
            return answer;
        });

        server.post("user/removeGuest", (req, me) -> {
            int myId = me.optInt("id");
            int visitor = req.integer("user_id");
            server.store().delete("guests", r -> r.optInt("user_id") == myId && r.optInt("owner_id") == visitor);
            return new JSONObject();
        });

        server.post("user/getFans", (req, me) -> {
            Store s = server.store();
            int myId = me.optInt("id");
            List<JSONObject> rows = s.selectNewest("fans", r -> r.optInt("user_id") == myId);
            List<JSONObject> page = Json.page(rows, req.integer("offset"), Store.PAGE);
            JSONArray items = new JSONArray();
            List<Integer> ids = new ArrayList<>();
            for (JSONObject r : page) {
                int owner = r.optInt("hidden") == 1 ? 0 : r.optInt("owner_id");
                items.put(Json.obj("id", r.optInt("id"), "owner_id", owner, "datetime", r.optString("datetime")));
                if (owner > 0) ids.add(owner);
            }
            if (req.integer("offset") == 0) markSeen(s, rows, "new", myId);
            return Json.obj("items", items, "usersItems", s.usersMap(ids, me));
        });

        server.post("user/openFan", (req, me) -> {
            Store s = server.store();
            JSONObject fan = own(s, "fans", req.integer("id"), me, "user_id");
            if (fan == null) return Json.error(Store.t(me, "Поклонник не найден.", "Fan not found."));
            if (fan.optInt("hidden") == 1) {
                if (!s.charge(me, Store.PRICE_OPEN_FAN)) {
                    return Json.error(Store.t(me, "Недостаточно монет.", "Not enough monets."));
                }
                fan.put("hidden", 0);
            }
            return Json.obj("user", s.u(fan.optInt("owner_id"), me));
        });

        server.post("user/getFavorites", (req, me) -> {
            Store s = server.store();
            int myId = me.optInt("id");
            return s.joined(s.selectNewest("favorites", r -> r.optInt("owner_id") == myId), req.integer("offset"), "items", "usersItems", "user_id", me);
        });

        server.post("user/addToFavorite", (req, me) -> addTo(server.store(), me, "favorites", req.integer("user_id"),
                Store.t(me, "Добавлено в избранное.", "Added to favorites."),
                Store.t(me, "Уже в избранном.", "Already in favorites.")));

        server.post("user/removeFavorite", (req, me) -> {
            Store s = server.store();
            int id = req.integer("id");
            s.delete("favorites", r -> r.optInt("id") == id && r.optInt("owner_id") == me.optInt("id"));
            return new JSONObject();
        });

        server.post("user/getBlacklist", (req, me) -> {
            Store s = server.store();
            int myId = me.optInt("id");
            return s.joined(s.selectNewest("blacklist", r -> r.optInt("owner_id") == myId), req.integer("offset"), "items", "usersItems", "user_id", me);
        });

        server.post("user/addToBlacklist", (req, me) -> addTo(server.store(), me, "blacklist", req.integer("user_id"),
                Store.t(me, "Пользователь добавлен в чёрный список.", "User added to the blacklist."),
                Store.t(me, "Пользователь уже в чёрном списке.", "User is already in the blacklist.")));

        server.post("user/removeBlacklist", (req, me) -> {
            Store s = server.store();
            int id = req.integer("id");
            s.delete("blacklist", r -> r.optInt("id") == id && r.optInt("owner_id") == me.optInt("id"));
            return new JSONObject();
        });
    }

    /** Adds userId to me's favorites / blacklist once; answers {"text"}. */
    static JSONObject addTo(Store s, JSONObject me, String table, int userId, String added, String already) {
        int myId = me.optInt("id");
        if (s.user(userId) == null || userId == myId) {
            return Json.error(Store.t(me, "Пользователь не найден.", "User not found."));
        }
        if (s.count(table, r -> r.optInt("owner_id") == myId && r.optInt("user_id") == userId) > 0) {
            return Json.text(already);
        }
        s.insert(table, Json.obj("owner_id", myId, "user_id", userId));
        return Json.text(added);
    }

    // ------------------------------------------------------------------ gifts

    private static void registerGifts(StubServer server) {
        server.post("user/getGifts", (req, me) -> {
            Store s = server.store();
            int myId = me.optInt("id");
            List<JSONObject> rows = s.selectNewest("gifts_history", r -> r.optInt("user_id") == myId);
            JSONObject answer = s.joined(rows, req.integer("offset"), "items", "usersItems", "sender_id", me);
            if (req.integer("offset") == 0) markSeen(s, rows, "new", myId);
            return answer;
        });

        server.post("user/removeGiftText", (req, me) -> {
            JSONObject row = own(server.store(), "gifts_history", req.integer("id"), me, "user_id");
            if (row == null) return Json.error(Store.t(me, "Подарок не найден.", "Gift not found."));
            row.put("text", "");
            return new JSONObject();
        });

        server.post("user/getGiftsData", (req, me) -> {
            Store s = server.store();
            JSONArray items = new JSONArray();
            for (JSONObject g : s.table("gifts")) {
                items.put(Json.obj("id", g.optInt("id"), "title", Store.loc(g.opt("title"), Store.lang(me)), "price", g.optInt("price")));
            }
            return Json.obj("items", items);
        });

        server.post("user/sendGift", (req, me) -> {
            Store s = server.store();
            int myId = me.optInt("id");
            int userId = req.integer("user_id");
            JSONObject gift = s.get("gifts", req.integer("gift_id"));
            if (s.user(userId) == null || userId == myId || gift == null) {
                return Json.error(Store.t(me, "Подарок не отправлен.", "The gift was not sent."));
            }
            if (s.blocked(myId, userId)) {
                return Json.error(Store.t(me, "Пользователь недоступен.", "This user is not available."));
            }
            if (!s.charge(me, gift.optInt("price"))) {
                return Json.error(Store.t(me, "Недостаточно монет.", "Not enough monets."));
            }
            s.insert("gifts_history", Json.obj("user_id", userId, "sender_id", myId, "gift", Integer.toString(gift.optInt("id")),
                    "text", req.str("text", "").trim(), "private", req.integer("private") == 1 ? 1 : 0, "new", 1));
            s.pushCounts(userId);
            return Json.text(Store.t(me, "Подарок отправлен.", "Gift sent."));
        });
    }

    // ------------------------------------------------------------------ top, VIP, new users, filters

    private static void registerTop(StubServer server) {
        server.post("user/getTopUsersByRating", (req, me) -> {
            Store s = server.store();
            List<JSONObject> users = filtered(s, req);
            users.sort(Comparator.comparing((JSONObject u) -> -u.optDouble("rate_main", 0)).thenComparing(u -> u.optInt("id")));
            return s.userList(users, req.integer("offset"), me);
        });

        server.post("user/getTopUsersByScores", (req, me) -> {
            Store s = server.store();
            List<JSONObject> users = filtered(s, req);
            users.sort(Comparator.comparing((JSONObject u) -> -u.optInt("rate_main_sum")).thenComparing(u -> u.optInt("id")));
            return s.userList(users, req.integer("offset"), me);
        });

        server.post("user/getVipUsers", (req, me) -> vipUsers(server.store(), req, me, req.integer("offset")));

        server.post("user/saveVipUsers", (req, me) -> {
            Store s = server.store();
            saveFilter(me, "vip", req);
            return vipUsers(s, req, me, 0);
        });

        server.post("user/getNewUsers", (req, me) -> {
            Store s = server.store();
            List<JSONObject> users = filtered(s, req);
            users.sort(Comparator.comparing((JSONObject u) -> u.optString("created")).thenComparing(u -> u.optInt("id")).reversed());
            return s.userList(users, req.integer("offset"), me);
        });

        server.post("user/getFilterSettings", (req, me) -> {
            JSONObject out = new JSONObject();
            for (String type : FILTER_TYPES) out.put(type, filter(me, type));
            return out;
        });

        server.post("user/saveFilterSettings", (req, me) -> {
            String type = req.str("type", "");
            if (!java.util.Arrays.asList(FILTER_TYPES).contains(type)) {
                return Json.error(Store.t(me, "Неизвестный фильтр.", "Unknown filter."));
            }
            saveFilter(me, type, req);
            return new JSONObject();
        });
    }

    private static JSONObject vipUsers(Store s, Req req, JSONObject me, int offset) {
        List<JSONObject> users = filtered(s, req);
        users.removeIf(u -> !s.isVip(u));
        users.sort(Comparator.comparing((JSONObject u) -> u.optString("last_activity")).reversed().thenComparing(u -> u.optInt("id")));
        return s.userList(users, offset, me);
    }

    /** Active, not deleted users matching the request's sex, country_id and city_id ("0" = any). */
    static List<JSONObject> filtered(Store s, Req req) {
        int sex = req.integer("sex");
        int country = req.integer("country_id");
        int city = req.integer("city_id");
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject u : s.users()) {
            if (u.optInt("active", 1) == 0 || u.optInt("deleted") == 1) continue;
            if (sex > 0 && u.optInt("sex") != sex) continue;
            if (country > 0 && u.optInt("country_id") != country) continue;
            if (country > 0 && city > 0 && u.optInt("city_id") != city) continue;
            out.add(u);
        }
        return out;
    }

    /** The stored list filter of a type: {sex, country_id, city:{id, title}}. */
    static JSONObject filter(JSONObject me, String type) {
        JSONObject filters = me.optJSONObject("filters");
        JSONObject f = filters == null ? null : filters.optJSONObject(type);
        if (f != null) return f;
        return Json.obj("sex", "0", "country_id", Integer.toString(me.optInt("country_id")), "city", Json.obj("id", "0", "title", ""));
    }

    static void saveFilter(JSONObject me, String type, Req req) {
        JSONObject filters = me.optJSONObject("filters");
        if (filters == null) {
            filters = new JSONObject();
            Json.put(me, "filters", filters);
        }
        String country = Integer.toString(req.integer("country_id"));
        String city = country.equals("0") ? "0" : Integer.toString(req.integer("city_id"));
        Json.put(filters, type, Json.obj("sex", Integer.toString(req.integer("sex")), "country_id", country,
                "city", Json.obj("id", city, "title", city.equals("0") ? "" : req.str("city_title", ""))));
    }
}
