// Part of the stand-in for the app's server (stubs/server, test code): the real server cannot be had here.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Chat: contacts, messages, sending text (with the receiver's chat filter, the stop list, the spam
 * base and a captcha when someone writes too fast) and photos, typing and read receipts, the chat
 * filter. Messages live in table "messages": {id, owner_id (sender), user_id (recipient), type
 * (0 text, 1 photo with the path in data), message, data, readed, spam, datetime, hidden_&lt;uid&gt;
 * (1 = deleted for that user)}.
 */
public final class ChatHandlers {

    private ChatHandlers() {
    }

    /** Messages a user may send within CAPTCHA_WINDOW seconds before a captcha is asked. */
    static final int CAPTCHA_FREE_MESSAGES = 4;
    static final int CAPTCHA_WINDOW = 60;
    /** Seconds a captcha stays valid. */
    static final int CAPTCHA_TTL = 600;
    static final int MAX_MESSAGE_LENGTH = 2000;

    public static void register(StubServer server) {
        server.post("user/getContacts", (req, me) -> {
            Store s = server.store();
            List<JSONObject> contacts = contacts(s, me.optInt("id"));
            List<JSONObject> page = Json.page(contacts, req.integer("offset"), Store.PAGE);
            return Json.obj("contactsItems", Json.arr(page),
                    "contactsUsersItems", s.usersMap(Store.ids(page, "user_id"), me));
        });

        server.post("user/removeChat", (req, me) -> {
            Store s = server.store();
            int myId = me.optInt("id");
            int partner = req.integer("user_id");
            int unreadBefore = s.unreadMessages(myId);
            for (JSONObject m : s.select("messages", m -> between(m, myId, partner))) {
                Json.put(m, "hidden_" + myId, 1);
            }
            if (s.unreadMessages(myId) != unreadBefore) s.pushCounts(myId);
            return new JSONArray();
        });

        server.post("user/getMessages", (req, me) -> {
            Store s = server.store();
            int myId = me.optInt("id");
            int partner = req.integer("user_id");
            List<JSONObject> rows = s.selectNewest("messages", m -> between(m, myId, partner) && visible(m, myId));
            List<JSONObject> page = Json.page(rows, req.integer("offset"), Store.PAGE);
            JSONArray items = new JSONArray();
            for (JSONObject m : page) items.put(out(m));
            return Json.obj("messagesItems", items,
                    "messagesUsersItems", s.usersMap(Store.ids(page, "owner_id"), me));
        });

        server.post("user/addMessage", (req, me) -> {
            Store s = server.store();
            JSONObject to = s.user(req.integer("user_id"));
            String refused = refusal(s, me, to);
            if (refused != null) return Json.error(refused);
            String text = req.str("message", "").trim();
            if (text.isEmpty()) {
                return Json.error(Store.t(me, "Введите сообщение.", "Please enter a message."));
            }
            if (text.length() > MAX_MESSAGE_LENGTH) {
                return Json.error(Store.t(me, "Сообщение слишком длинное.", "The message is too long."));
            }
            if (SpamHandlers.inStopList(s, text)) {
                return Json.error(Store.t(me, "Сообщение содержит запрещённый текст и не отправлено.",
                        "The message contains forbidden text and was not sent."));
            }

            // captcha: an answer is checked first; otherwise a fast writer is asked for one
            String captchaId = req.str("captcha_id", "").trim();
            if (!captchaId.isEmpty()) {
                JSONObject c = s.first("captchas", r -> captchaId.equals(r.optString("cid"))
                        && r.optInt("user_id") == me.optInt("id") && r.optInt("used") == 0);
                boolean expired = c != null
                        && System.currentTimeMillis() - Store.millis(c.optString("datetime")) > CAPTCHA_TTL * 1000L;
                boolean right = c != null && !expired && c.optString("code").equals(req.str("captcha_value", "").trim());
                if (c != null) Json.put(c, "used", 1);
                if (!right) {
                    return captcha(s, me, Store.t(me, "Неверный код, попробуйте ещё раз.", "Wrong code, please try again."));
                }
                // messages before the solved captcha no longer count for the rule
                int lastId = 0;
                for (JSONObject r : s.table("messages")) lastId = Math.max(lastId, r.optInt("id"));
                Json.put(me, "captcha_passed_id", lastId);
            } else if (needsCaptcha(s, me)) {
                return captcha(s, me, null);
            }

            boolean spam = SpamHandlers.inSpamBase(s, text);
            JSONObject m = Json.obj("owner_id", me.optInt("id"), "user_id", to.optInt("id"), "type", 0,
                    "message", text, "data", "", "readed", 0, "spam", spam ? 1 : 0);
            if (spam) {
                // the spam base filters silently: the receiver never sees it
                Json.put(m, "hidden_" + to.optInt("id"), 1);
            }
            s.insert("messages", m);
            SpamHandlers.track(s, m);
            deliver(s, m, me, to);
            return Json.obj("success", true, "id", m.optInt("id"), "message", out(m));
        });

        server.post("upload/sendPhoto", (req, me) -> {
            Store s = server.store();
            JSONObject to = s.user(req.integer("user_id"));
            String refused = refusal(s, me, to);
            if (refused != null) return Json.error(refused);
            byte[] image = req.file("file");
            String ext = imageExtension(image);
            if (ext == null) {
                return Json.error(Store.t(me, "Файл не является изображением.", "The file is not an image."));
            }
            JSONObject m = Json.obj("owner_id", me.optInt("id"), "user_id", to.optInt("id"), "type", 1,
                    "message", "", "data", "", "readed", 0, "spam", 0);
            s.insert("messages", m);
            String path = "/chat/" + m.optInt("id") + "." + ext;
            s.putFile(path, image);
            Json.put(m, "data", path);
            deliver(s, m, me, to);
            return Json.obj("error", false, "id", m.optInt("id"), "data", path);
        });

        server.post("user/setTyping", (req, me) -> {
            Store s = server.store();
            JSONObject to = s.user(req.integer("user_id"));
            if (to != null && to.optInt("id") != me.optInt("id") && !s.blocked(me.optInt("id"), to.optInt("id"))) {
                s.push(to.optInt("id"), "typing-message", Json.obj("user_id", me.optInt("id")));
            }
            return new JSONObject();
        });

        server.post("user/setReaded", (req, me) -> {
            Store s = server.store();
            int myId = me.optInt("id");
            int partner = req.integer("user_id");
            int n = 0;
            for (JSONObject m : s.select("messages", m -> m.optInt("owner_id") == partner
                    && m.optInt("user_id") == myId && m.optInt("readed") == 0)) {
                Json.put(m, "readed", 1);
                n++;
            }
            if (n > 0) {
                // the sender sees the ticks; the reader's badge and contact row are cleared
                s.push(partner, "read-messages", Json.obj("user_id", myId, "messagesCount", s.unreadMessages(partner)));
                s.push(myId, "read-messages", Json.obj("user_id", partner, "messagesCount", s.unreadMessages(myId)));
            }
            return Json.obj("readed", n);
        });

        server.post("user/removeMessage", (req, me) -> {
            Store s = server.store();
            int myId = me.optInt("id");
            long id = req.lng("id");
            JSONObject m = s.first("messages", r -> r.optLong("id") == id
                    && (r.optInt("owner_id") == myId || r.optInt("user_id") == myId));
            if (m != null && visible(m, myId)) {
                boolean unread = m.optInt("user_id") == myId && m.optInt("readed") == 0;
                Json.put(m, "hidden_" + myId, 1);
                if (unread) s.pushCounts(myId);
            }
            return new JSONObject();
        });

        server.post("user/getChatFilter", (req, me) -> Json.obj("item", Json.obj(
                "min_reputation", Integer.toString(me.optInt("min_reputation")),
                "match_filter", me.optInt("match_filter") == 1 ? 1 : 0)));

        server.post("user/saveChatFilter", (req, me) -> {
            int rep = Math.max(0, Math.min(100, req.integer("min_reputation")));
            Json.put(me, "min_reputation", rep);
            Json.put(me, "match_filter", req.integer("match_filter") == 1 ? 1 : 0);
            return Json.obj("item", Json.obj("min_reputation", Integer.toString(rep), "match_filter", me.optInt("match_filter")));
        });
    }

    // ------------------------------------------------------------------ rules

    /** Why me may not write to "to" now (text for the alert), or null when the message may go. */
    static String refusal(Store s, JSONObject me, JSONObject to) {
        if (to == null || to.optInt("deleted") == 1) {
            return Store.t(me, "Пользователь удалён.", "This user has been deleted.");
        }
        int myId = me.optInt("id");
        int toId = to.optInt("id");
        if (toId == myId) {
            return Store.t(me, "Нельзя написать самому себе.", "You cannot write to yourself.");
        }
        if (me.optInt("active", 1) == 0) {
            return Store.t(me, "Ваш аккаунт заблокирован, отправка сообщений недоступна.",
                    "Your account is blocked; you cannot send messages.");
        }
        if (to.optInt("active", 1) == 0) {
            return Store.t(me, "Пользователь заблокирован.", "This user is blocked.");
        }
        if (s.count("blacklist", r -> r.optInt("owner_id") == myId && r.optInt("user_id") == toId) > 0) {
            return Store.t(me, "Пользователь в вашем чёрном списке.", "This user is in your blacklist.");
        }
        if (s.count("blacklist", r -> r.optInt("owner_id") == toId && r.optInt("user_id") == myId) > 0) {
            return Store.t(me, "Пользователь ограничил круг общения.", "This user has restricted who can write to them.");
        }
        // The filter guards strangers: it does not apply to moderators or to someone the
        // receiver has written to.
        boolean known = s.count("messages", m -> m.optInt("owner_id") == toId && m.optInt("user_id") == myId) > 0;
        if (me.optInt("moder") >= 1 || known) return null;
        int minRep = to.optInt("min_reputation");
        if (minRep > 0 && me.optInt("reputation") < minRep) {
            return Store.t(me, "Пользователь принимает сообщения только от пользователей с репутацией от " + minRep + "%.",
                    "This user accepts messages only from users with a reputation of " + minRep + "% or more.");
        }
        if (to.optInt("match_filter") == 1 && !matchesSearch(me, to)) {
            return Store.t(me, "Пользователь принимает сообщения только от тех, кто подходит под его параметры поиска.",
                    "This user accepts messages only from people who match their search settings.");
        }
        return null;
    }

    /** True when me fits the receiver's dating search (sex, age range, country). */
    static boolean matchesSearch(JSONObject me, JSONObject to) {
        int sex = to.optInt("search_sex");
        if ((sex == 1 || sex == 2) && me.optInt("sex") != sex) return false;
        int age = Store.age(me);
        int from = to.optInt("search_age_from");
        int till = to.optInt("search_age_to");
        if (from > 0 && (age == 0 || age < from)) return false;
        if (till > 0 && (age == 0 || age > till)) return false;
        int country = to.optInt("search_country_id");
        return country <= 0 || me.optInt("country_id") == country;
    }

    /**
     * Captcha rule: after CAPTCHA_FREE_MESSAGES messages within CAPTCHA_WINDOW seconds (counted
     * from the last solved captcha on) the next one asks for a captcha.
     */
    static boolean needsCaptcha(Store s, JSONObject me) {
        long since = System.currentTimeMillis() - CAPTCHA_WINDOW * 1000L;
        int passedId = me.optInt("captcha_passed_id");
        int myId = me.optInt("id");
        int recent = s.count("messages", m -> m.optInt("owner_id") == myId && m.optInt("id") > passedId
                && Store.millis(m.optString("datetime")) >= since);
        return recent >= CAPTCHA_FREE_MESSAGES;
    }

    /** A new captcha for me: {captcha:true, id, image (PNG data URL)} (+ msg after a wrong answer). */
    static JSONObject captcha(Store s, JSONObject me, String msg) {
        String code = Captcha.code(4);
        String cid = "c" + Long.toHexString(System.nanoTime()) + Integer.toHexString(me.optInt("id"));
        s.insert("captchas", Json.obj("cid", cid, "user_id", me.optInt("id"), "code", code, "used", 0));
        JSONObject answer = Json.obj("captcha", true, "id", cid, "image", Captcha.dataUrl(code));
        if (msg != null) Json.put(answer, "msg", msg);
        return answer;
    }

    // ------------------------------------------------------------------ push

    /**
     * Pushes "message" to the receiver (unless the message is hidden from them) and to the sender,
     * each with their unread total, the other side's user and their first page of contacts.
     */
    static void deliver(Store s, JSONObject m, JSONObject sender, JSONObject receiver) {
        int toId = receiver.optInt("id");
        int fromId = sender.optInt("id");
        if (visible(m, toId)) {
            s.push(toId, "message", Json.obj(
                    "totalUnreaded", s.unreadMessages(toId),
                    "message", out(m),
                    "user", s.u(sender, receiver),
                    "contactsItems", Json.arr(Json.page(contacts(s, toId), 0, Store.PAGE)),
                    "sound", receiver.optInt("sound", 1) == 1 ? 1 : 0));
        }
        s.push(fromId, "message", Json.obj(
                "totalUnreaded", s.unreadMessages(fromId),
                "message", out(m),
                "user", s.u(receiver, sender),
                "contactsItems", Json.arr(Json.page(contacts(s, fromId), 0, Store.PAGE))));
    }

    // ------------------------------------------------------------------ helpers

    static boolean between(JSONObject m, int a, int b) {
        return (m.optInt("owner_id") == a && m.optInt("user_id") == b)
                || (m.optInt("owner_id") == b && m.optInt("user_id") == a);
    }

    static boolean visible(JSONObject m, int userId) {
        return m.optInt("hidden_" + userId) != 1;
    }

    /** A message row as the app reads it (no per-user flags). */
    static JSONObject out(JSONObject m) {
        return Json.obj(
                "id", m.optLong("id"),
                "owner_id", m.optInt("owner_id"),
                "user_id", m.optInt("user_id"),
                "type", m.optInt("type"),
                "message", m.optString("message", ""),
                "data", m.optString("data", ""),
                "datetime", m.optString("datetime"),
                "readed", m.optInt("readed"),
                "spam", m.optInt("spam"));
    }

    /**
     * The user's chats, newest first: {user_id, unread_count, datetime, message (last one's text,
     * or "" for a photo), type}.
     */
    static List<JSONObject> contacts(Store s, int userId) {
        Map<Integer, JSONObject> byPartner = new LinkedHashMap<>();
        for (JSONObject m : s.selectNewest("messages", m -> (m.optInt("owner_id") == userId || m.optInt("user_id") == userId)
                && visible(m, userId))) {
            int partner = m.optInt("owner_id") == userId ? m.optInt("user_id") : m.optInt("owner_id");
            if (s.user(partner) == null) continue;
            JSONObject c = byPartner.get(partner);
            if (c == null) {
                c = Json.obj("user_id", partner, "unread_count", 0, "datetime", m.optString("datetime"),
                        "message", m.optInt("type") == 1 ? "" : m.optString("message", ""), "type", m.optInt("type"));
                byPartner.put(partner, c);
            }
            if (m.optInt("user_id") == userId && m.optInt("readed") == 0) {
                Json.put(c, "unread_count", c.optInt("unread_count") + 1);
            }
        }
        return new ArrayList<>(byPartner.values());
    }

    /** "png" / "jpg" / "gif" / "webp" by the file's signature, null when it is not an image. */
    static String imageExtension(byte[] d) {
        if (d == null || d.length < 12) return null;
        if ((d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') return "png";
        if ((d[0] & 0xff) == 0xFF && (d[1] & 0xff) == 0xD8) return "jpg";
        if (d[0] == 'G' && d[1] == 'I' && d[2] == 'F') return "gif";
        if (d[0] == 'R' && d[1] == 'I' && d[2] == 'F' && d[3] == 'F' && d[8] == 'W' && d[9] == 'E' && d[10] == 'B' && d[11] == 'P') {
            return "webp";
        }
        return null;
    }
}
