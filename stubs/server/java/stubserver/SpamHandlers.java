// Part of the stand-in for the app's server (stubs/server, test code): the real server cannot be had here.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Spam moderation (admins): a user's last messages, mass-sent texts, the probable-spam queue and
 * the lists that decide what happens to new messages. Tables: spam_texts (the queue: {id,
 * owner_id, text, count, datetime}), spam_base (texts hidden from receivers), spam_stoplist (texts
 * refused on sending), spam_ham (texts never queued again); each list row is {id, text, datetime}.
 * A message marked as spam gets spam = 1 and is hidden from its receiver.
 */
public final class SpamHandlers {

    private SpamHandlers() {
    }

    /** Distinct receivers of one text from which it counts as mass-sent. */
    static final int MASS_RECEIVERS = 3;

    public static void register(StubServer server) {
        server.post("user/getLastUserMessages", (req, me) -> {
            JSONObject denied = ModerationHandlers.denied(me, 2);
            if (denied != null) return denied;
            Store s = server.store();
            int userId = req.integer("user_id");
            int to = req.integer("owner_id");
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject m : depth(s, req.integer("count", 500000))) {
                if (m.optInt("owner_id") == userId && (to <= 0 || m.optInt("user_id") == to)) rows.add(m);
            }
            JSONArray items = new JSONArray();
            for (JSONObject m : Json.page(rows, req.integer("offset"), limit(req))) items.put(ChatHandlers.out(m));
            return Json.obj("items", items);
        });

        server.post("user/blockUserSpam", (req, me) -> {
            JSONObject denied = ModerationHandlers.denied(me, 2);
            if (denied != null) return denied;
            Store s = server.store();
            JSONObject user = s.user(req.integer("user_id"));
            if (user == null) return Json.obj("text", Store.t(me, "Пользователь не найден.", "User not found."));
            int userId = user.optInt("id");
            Pattern regex = regex(s);
            List<JSONObject> spam = new ArrayList<>();
            for (JSONObject m : s.select("messages", m -> m.optInt("owner_id") == userId && m.optInt("spam") == 0
                    && m.optInt("type") == 0)) {
                String text = m.optString("message", "");
                boolean ham = s.count("spam_ham", r -> r.optString("text", "").equalsIgnoreCase(text.trim())) > 0;
                if (inStopList(s, text) || inSpamBase(s, text) || (!ham && ((regex != null && regex.matcher(text).find())
                        || receivers(s, userId, text) >= MASS_RECEIVERS))) {
                    spam.add(m);
                }
            }
            int n = markSpam(s, spam);
            Json.put(user, "spam", user.optInt("spam") + n);
            s.delete("spam_texts", r -> r.optInt("owner_id") == userId);
            return Json.obj("text", n == 0
                    ? Store.t(me, "Спам-сообщений не найдено.", "No spam messages found.")
                    : Store.t(me, "Заблокировано спам-сообщений: " + n, "Spam messages blocked: " + n), "count", n);
        });

        server.post("user/getSpam", (req, me) -> {
            JSONObject denied = ModerationHandlers.denied(me, 2);
            if (denied != null) return denied;
            Store s = server.store();
            // group the searched messages by sender and content
            Map<String, List<JSONObject>> groups = new LinkedHashMap<>();
            for (JSONObject m : depth(s, req.integer("count", 50000))) {
                String key = m.optInt("owner_id") + "\u0000" + m.optInt("type") + "\u0000"
                        + m.optString("message", "").trim().toLowerCase(Locale.ROOT) + "\u0000" + m.optString("data", "");
                groups.computeIfAbsent(key, k -> new ArrayList<>()).add(m);
            }
            List<JSONObject> rows = new ArrayList<>();
            for (List<JSONObject> g : groups.values()) {
                Set<Integer> to = new HashSet<>();
                boolean allSpam = true;
                for (JSONObject m : g) {
                    to.add(m.optInt("user_id"));
                    allSpam &= m.optInt("spam") == 1;
                }
                if (to.size() < 2) continue;
                JSONObject newest = g.get(0);
                rows.add(Json.obj("id", newest.optLong("id"), "owner_id", newest.optInt("owner_id"),
                        "type", newest.optInt("type"), "message", newest.optString("message", ""),
                        "data", newest.optString("data", ""), "spam", allSpam ? 1 : 0, "cnt", g.size(),
                        "datetime", newest.optString("datetime")));
            }
            rows.sort((a, b) -> b.optInt("cnt") != a.optInt("cnt") ? b.optInt("cnt") - a.optInt("cnt")
                    : b.optString("datetime").compareTo(a.optString("datetime")));
            List<JSONObject> page = Json.page(rows, req.integer("offset"), limit(req));
            return Json.obj("items", Json.arr(page), "usersItems", spamUsers(s, Store.ids(page, "owner_id"), me));
        });

        server.post("user/blockSpam", (req, me) -> {
            JSONObject denied = ModerationHandlers.denied(me, 2);
            if (denied != null) return denied;
            Store s = server.store();
            JSONObject user = s.user(req.integer("user_id"));
            String text = req.str("text", "").trim();
            if (user == null) return Json.error(Store.t(me, "Пользователь не найден.", "User not found."));
            if (text.isEmpty()) return Json.error(Store.t(me, "Укажите текст спама.", "Please enter the spam text."));
            int userId = user.optInt("id");
            String lower = text.toLowerCase(Locale.ROOT);
            int n = markSpam(s, s.select("messages", m -> m.optInt("owner_id") == userId && m.optInt("type") == 0
                    && m.optString("message", "").toLowerCase(Locale.ROOT).contains(lower)));
            Json.put(user, "spam", user.optInt("spam") + Math.max(1, n));
            if (req.integer("add_to_stop_list") == 1) addText(s, "spam_stoplist", text);
            if (req.integer("add_to_spam") == 1) addText(s, "spam_base", text);
            s.delete("spam_texts", r -> r.optInt("owner_id") == userId
                    && r.optString("text", "").toLowerCase(Locale.ROOT).contains(lower));
            boolean banned = ModerationHandlers.ban(s, user);
            return Json.obj("text", Store.t(me, "Спам заблокирован, сообщений: " + n + (banned ? ". Пользователь заблокирован." : "."),
                    "Spam blocked, messages: " + n + (banned ? ". The user is banned." : ".")), "count", n);
        });

        server.post("user/getSpamTexts", (req, me) -> {
            JSONObject denied = ModerationHandlers.denied(me, 2);
            if (denied != null) return denied;
            Store s = server.store();
            List<JSONObject> rows = s.select("spam_texts", r -> s.user(r.optInt("owner_id")) != null);
            rows.sort((a, b) -> b.optInt("count") != a.optInt("count") ? b.optInt("count") - a.optInt("count")
                    : b.optString("datetime").compareTo(a.optString("datetime")));
            List<JSONObject> page = Json.page(rows, req.integer("offset"), Store.PAGE);
            JSONArray items = new JSONArray();
            for (JSONObject r : page) items.put(Json.copy(r));
            List<Integer> owners = Store.ids(page, "owner_id");
            return Json.obj("items", items, "usersItems", spamUsers(s, owners, me),
                    "infoItems", ModerationHandlers.infoMap(s, owners));
        });

        server.post("user/setSpam", (req, me) -> {
            JSONObject denied = ModerationHandlers.denied(me, 2);
            if (denied != null) return denied;
            Store s = server.store();
            JSONObject row = s.get("spam_texts", req.integer("id"));
            if (row != null) setSpam(s, row);
            return new JSONObject();
        });

        server.post("user/removeSpam", (req, me) -> {
            JSONObject denied = ModerationHandlers.denied(me, 2);
            if (denied != null) return denied;
            Store s = server.store();
            int id = req.integer("id");
            s.delete("spam_texts", r -> r.optInt("id") == id);
            return new JSONObject();
        });

        server.post("user/setNotSpam", (req, me) -> {
            JSONObject denied = ModerationHandlers.denied(me, 2);
            if (denied != null) return denied;
            Store s = server.store();
            JSONObject row = s.get("spam_texts", req.integer("id"));
            if (row != null) {
                String text = row.optString("text", "");
                addText(s, "spam_ham", text);
                s.delete("spam_texts", r -> r.optString("text", "").equalsIgnoreCase(text));
            }
            return new JSONObject();
        });

        server.post("user/processAllSpam", (req, me) -> {
            JSONObject denied = ModerationHandlers.denied(me, 2);
            if (denied != null) return denied;
            Store s = server.store();
            int spam = 0;
            int removed = 0;
            for (JSONObject row : new ArrayList<>(s.table("spam_texts"))) {
                if (s.get("spam_texts", row.optInt("id")) == null) continue;
                JSONObject owner = s.user(row.optInt("owner_id"));
                boolean isSpam = row.optInt("count") >= MASS_RECEIVERS || inSpamBase(s, row.optString("text", ""))
                        || (owner != null && (owner.optInt("spam") > 0 || owner.optInt("active", 1) == 0));
                if (isSpam) {
                    setSpam(s, row);
                    spam++;
                } else {
                    s.delete("spam_texts", r -> r.optInt("id") == row.optInt("id"));
                    removed++;
                }
            }
            return Json.obj("spam", spam, "removed", removed);
        });
    }

    // ------------------------------------------------------------------ shared with the chat

    /** True when the text contains a stop-list text (such messages are refused). */
    static boolean inStopList(Store s, String text) {
        return containsListed(s, "spam_stoplist", text);
    }

    /** True when the text contains a spam-base text (such messages are hidden from the receiver). */
    static boolean inSpamBase(Store s, String text) {
        return containsListed(s, "spam_base", text);
    }

    /**
     * After a text message is stored: queues it as probable spam when it matches the moderation
     * regex or its sender has sent it to MASS_RECEIVERS or more people (not for ham texts).
     */
    static void track(Store s, JSONObject m) {
        if (m.optInt("type") != 0 || m.optInt("spam") == 1) return;
        String text = m.optString("message", "").trim();
        if (text.isEmpty()) return;
        if (s.count("spam_ham", r -> r.optString("text", "").equalsIgnoreCase(text)) > 0) return;
        int owner = m.optInt("owner_id");
        Pattern regex = regex(s);
        boolean flagged = regex != null && regex.matcher(text).find();
        if (!flagged && receivers(s, owner, text) < MASS_RECEIVERS) return;
        int sends = s.count("messages", r -> r.optInt("owner_id") == owner && r.optInt("type") == 0
                && r.optString("message", "").trim().equalsIgnoreCase(text));
        JSONObject row = s.first("spam_texts", r -> r.optInt("owner_id") == owner && r.optString("text", "").equalsIgnoreCase(text));
        if (row == null) {
            s.insert("spam_texts", Json.obj("owner_id", owner, "text", text, "count", sends));
        } else {
            Json.put(row, "count", sends);
            Json.put(row, "datetime", Store.now());
        }
    }

    /**
     * Marks messages as spam and hides them from their receivers; pushes new counters to receivers
     * whose unread total changed. Returns how many were newly marked.
     */
    static int markSpam(Store s, List<JSONObject> messages) {
        Map<Integer, Integer> unreadBefore = new LinkedHashMap<>();
        int n = 0;
        for (JSONObject m : messages) {
            if (m.optInt("spam") == 1) continue;
            int to = m.optInt("user_id");
            unreadBefore.putIfAbsent(to, s.unreadMessages(to));
            Json.put(m, "spam", 1);
            Json.put(m, "hidden_" + to, 1);
            n++;
        }
        for (Map.Entry<Integer, Integer> e : unreadBefore.entrySet()) {
            if (s.unreadMessages(e.getKey()) != e.getValue()) s.pushCounts(e.getKey());
        }
        return n;
    }

    // ------------------------------------------------------------------ helpers

    /** A queued text judged spam: into the spam base, its messages marked, off the queue. */
    static void setSpam(Store s, JSONObject row) {
        String text = row.optString("text", "").trim();
        int owner = row.optInt("owner_id");
        addText(s, "spam_base", text);
        int n = markSpam(s, s.select("messages", m -> m.optInt("owner_id") == owner && m.optInt("type") == 0
                && m.optString("message", "").trim().equalsIgnoreCase(text)));
        JSONObject user = s.user(owner);
        if (user != null) Json.put(user, "spam", user.optInt("spam") + Math.max(1, n));
        s.delete("spam_texts", r -> r.optInt("id") == row.optInt("id"));
    }

    /** The newest `count` messages of the whole store (the moderators' "search depth"). */
    static List<JSONObject> depth(Store s, int count) {
        List<JSONObject> all = s.selectNewest("messages", m -> true);
        return count > 0 && count < all.size() ? new ArrayList<>(all.subList(0, count)) : all;
    }

    static int limit(Req req) {
        int limit = req.integer("limit", 100);
        return limit <= 0 ? 100 : Math.min(limit, 500);
    }

    /** Distinct receivers of one text from one sender. */
    static int receivers(Store s, int owner, String text) {
        String t = text.trim();
        Set<Integer> to = new HashSet<>();
        for (JSONObject m : s.select("messages", m -> m.optInt("owner_id") == owner && m.optInt("type") == 0
                && m.optString("message", "").trim().equalsIgnoreCase(t))) {
            to.add(m.optInt("user_id"));
        }
        return to.size();
    }

    static Pattern regex(Store s) {
        String r = s.settings().optString("moder_texts_regex", "");
        if (r.isEmpty()) return null;
        try {
            return Pattern.compile(r, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        } catch (PatternSyntaxException e) {
            return null;
        }
    }

    static boolean containsListed(Store s, String table, String text) {
        String lower = text == null ? "" : text.toLowerCase(Locale.ROOT);
        for (JSONObject r : s.table(table)) {
            String t = r.optString("text", "").trim().toLowerCase(Locale.ROOT);
            if (!t.isEmpty() && lower.contains(t)) return true;
        }
        return false;
    }

    static void addText(Store s, String table, String text) {
        String t = text.trim();
        if (t.isEmpty()) return;
        if (s.count(table, r -> r.optString("text", "").equalsIgnoreCase(t)) == 0) s.insert(table, Json.obj("text", t));
    }

    /** {"<id>": [U + spam, suspicious]} */
    static JSONObject spamUsers(Store s, List<Integer> ids, JSONObject me) {
        JSONObject map = new JSONObject();
        for (Integer id : new LinkedHashSet<>(ids)) {
            JSONObject user = s.user(id);
            if (user == null) continue;
            JSONObject u = s.u(user, me);
            Json.put(u, "spam", user.optInt("spam"));
            Json.put(u, "suspicious", user.optInt("suspicious"));
            Json.put(map, Integer.toString(id), Json.arr(u));
        }
        return map;
    }
}
