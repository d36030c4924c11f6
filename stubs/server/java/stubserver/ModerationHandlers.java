// Part of the stand-in for the app's server (stubs/server, test code): the real server cannot be had here.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Moderation: photo queues by status and the photo actions, photo and user complaints, the user
 * lists computed from the users' ban/spam/suspicious state, ban/unban and the admin's profile
 * actions, and clones by IP / user agent. Moderators (moder 1) and admins (moder 2) moderate
 * photos and photo complaints; everything about users is for admins only, as in the app.
 * Extra user keys written here: banned_at, unbanned_at, blocked_name. Table "logins" ({user_id,
 * ip, country, agent, datetime}) holds earlier sessions for the clone search.
 */
public final class ModerationHandlers {

    private ModerationHandlers() {
    }

    /** Status of a photo a moderator blocked: hidden everywhere, listed nowhere. */
    public static final int PHOTO_BLOCKED = 4;

    public static void register(StubServer server) {
        // ---------------------------------------------------------------- photos

        server.post("user/getWaitPhotos", (req, me) -> photoList(server.store(), me, Store.PHOTO_WAIT, req.integer("offset")));
        server.post("user/getActivePhotos", (req, me) -> photoList(server.store(), me, Store.PHOTO_ACTIVE, req.integer("offset")));
        server.post("user/getApprovedPhotos", (req, me) -> photoList(server.store(), me, Store.PHOTO_APPROVED, req.integer("offset")));
        server.post("user/getBannedPhotos", (req, me) -> photoList(server.store(), me, Store.PHOTO_BANNED, req.integer("offset")));

        server.post("user/approvePhoto", (req, me) -> {
            JSONObject denied = denied(me, 1);
            if (denied != null) return denied;
            Store s = server.store();
            JSONObject p = s.get("photos", req.integer("photo_id"));
            if (p == null || p.optInt("status") == PHOTO_BLOCKED) return photoGone(me);
            Json.put(p, "status", Store.PHOTO_APPROVED);
            return Json.text(Store.t(me, "Фото одобрено.", "Photo approved."));
        });

        server.post("user/blockPhoto", (req, me) ->
                photoByModerator(server.store(), req, me, PHOTO_BLOCKED, "Фото заблокировано.", "Photo blocked."));

        server.post("user/banPhoto", (req, me) ->
                photoByModerator(server.store(), req, me, Store.PHOTO_BANNED, "Фото забанено.", "Photo banned."));

        // ---------------------------------------------------------------- photo complaints

        server.post("user/getComplaints", (req, me) -> {
            JSONObject denied = denied(me, 1);
            if (denied != null) return denied;
            Store s = server.store();
            List<JSONObject> rows = s.selectNewest("photo_complaints", c -> {
                JSONObject p = s.get("photos", c.optInt("photo_id"));
                return p != null && p.optInt("status") != PHOTO_BLOCKED && s.user(c.optInt("owner_id")) != null;
            });
            List<JSONObject> page = Json.page(rows, req.integer("offset"), Store.PAGE);
            JSONArray items = new JSONArray();
            JSONObject photos = new JSONObject();
            for (JSONObject c : page) {
                items.put(Json.obj("id", c.optInt("id"), "owner_id", c.optInt("owner_id"), "photo_id", c.optInt("photo_id"),
                        "datetime", c.optString("datetime")));
                Json.put(photos, Integer.toString(c.optInt("photo_id")), Json.arr(photo(s.get("photos", c.optInt("photo_id")))));
            }
            return Json.obj("items", items, "usersItems", s.usersMap(Store.ids(page, "owner_id"), me), "photosItems", photos);
        });

        server.post("user/ignoreComplaint", (req, me) -> {
            JSONObject denied = denied(me, 1);
            if (denied != null) return denied;
            Store s = server.store();
            int id = req.integer("id");
            int n = s.delete("photo_complaints", c -> c.optInt("id") == id);
            return Json.text(n > 0 ? Store.t(me, "Жалоба отклонена.", "Complaint dismissed.")
                    : Store.t(me, "Жалоба уже рассмотрена.", "The complaint has already been handled."));
        });

        server.post("user/blockPhotoByComplaint", (req, me) ->
                photoByComplaint(server.store(), req, me, PHOTO_BLOCKED, "Фото заблокировано.", "Photo blocked."));

        server.post("user/banPhotoByComplaint", (req, me) ->
                photoByComplaint(server.store(), req, me, Store.PHOTO_BANNED, "Фото забанено.", "Photo banned."));

        // ---------------------------------------------------------------- user complaints

        server.post("user/getUserComplaints", (req, me) -> {
            JSONObject denied = denied(me, 2);
            if (denied != null) return denied;
            Store s = server.store();
            List<JSONObject> rows = s.selectNewest("user_complaints",
                    c -> s.user(c.optInt("owner_id")) != null && s.user(c.optInt("user_id")) != null);
            List<JSONObject> page = Json.page(rows, req.integer("offset"), Store.PAGE);
            JSONArray items = new JSONArray();
            List<Integer> ids = new ArrayList<>();
            for (JSONObject c : page) {
                items.put(Json.obj("id", c.optInt("id"), "owner_id", c.optInt("owner_id"), "user_id", c.optInt("user_id"),
                        "reason", c.optInt("reason"), "comment", c.isNull("comment") ? "" : c.optString("comment", ""),
                        "datetime", c.optString("datetime")));
                ids.add(c.optInt("owner_id"));
                ids.add(c.optInt("user_id"));
            }
            return Json.obj("items", items, "usersItems", s.usersMap(ids, me));
        });

        server.post("user/ignoreUserComplaint", (req, me) -> {
            JSONObject denied = denied(me, 2);
            if (denied != null) return denied;
            Store s = server.store();
            int id = req.integer("id");
            int n = s.delete("user_complaints", c -> c.optInt("id") == id);
            return Json.text(n > 0 ? Store.t(me, "Жалоба отклонена.", "Complaint dismissed.")
                    : Store.t(me, "Жалоба уже рассмотрена.", "The complaint has already been handled."));
        });

        server.post("user/banUserByComplaint", (req, me) -> {
            JSONObject denied = denied(me, 2);
            if (denied != null) return denied;
            Store s = server.store();
            JSONObject c = s.get("user_complaints", req.integer("id"));
            if (c == null) return Json.text(Store.t(me, "Жалоба уже рассмотрена.", "The complaint has already been handled."));
            int userId = c.optInt("user_id");
            JSONObject answer = banAnswer(s, me, s.user(userId));
            s.delete("user_complaints", r -> r.optInt("user_id") == userId);
            return answer;
        });

        // ---------------------------------------------------------------- user lists

        server.post("user/getModeration", (req, me) -> {
            JSONObject denied = denied(me, 2);
            if (denied != null) return denied;
            Store s = server.store();
            List<JSONObject> rows = s.select("users", u -> u.optInt("active", 1) == 1 && u.optInt("deleted") == 0
                    && (bannedPhotos(s, u.optInt("id")) > 0
                    || s.count("photos", p -> p.optInt("owner_id") == u.optInt("id") && p.optInt("status") == Store.PHOTO_WAIT) > 0));
            rows.sort(Comparator.comparing((JSONObject u) -> u.optString("last_activity")).reversed());
            return userList(s, me, rows, req.integer("offset"), "banned_photos");
        });

        server.post("user/getBanned", (req, me) -> {
            JSONObject denied = denied(me, 2);
            if (denied != null) return denied;
            Store s = server.store();
            List<JSONObject> rows = s.select("users", u -> u.optInt("active", 1) == 0);
            rows.sort(Comparator.comparing((JSONObject u) -> u.optString("banned_at", ""))
                    .thenComparing(u -> u.optString("last_activity")).reversed());
            return userList(s, me, rows, req.integer("offset"), "banned", "ip", "ip_country");
        });

        server.post("user/getUnbanned", (req, me) -> {
            JSONObject denied = denied(me, 2);
            if (denied != null) return denied;
            Store s = server.store();
            List<JSONObject> rows = s.select("users", u -> u.optInt("active", 1) == 1 && u.optInt("banned") > 0);
            rows.sort(Comparator.comparing((JSONObject u) -> u.optString("unbanned_at", ""))
                    .thenComparing(u -> u.optString("last_activity")).reversed());
            return userList(s, me, rows, req.integer("offset"), "banned");
        });

        server.post("user/getSpammers", (req, me) -> {
            JSONObject denied = denied(me, 2);
            if (denied != null) return denied;
            Store s = server.store();
            List<JSONObject> rows = s.select("users", u -> u.optInt("active", 1) == 1 && u.optInt("spam") > 0);
            rows.sort(Comparator.comparing((JSONObject u) -> u.optInt("spam"))
                    .thenComparing(u -> u.optString("last_activity")).reversed());
            return userList(s, me, rows, req.integer("offset"), "spam");
        });

        server.post("user/getSuspicious", (req, me) -> {
            JSONObject denied = denied(me, 2);
            if (denied != null) return denied;
            Store s = server.store();
            List<JSONObject> rows = s.select("users", u -> u.optInt("suspicious") == 1);
            rows.sort(Comparator.comparing((JSONObject u) -> u.optString("last_activity")).reversed());
            return userList(s, me, rows, req.integer("offset"), "email", "ip", "ip_country");
        });

        // ---------------------------------------------------------------- user actions

        server.post("user/banUser", (req, me) -> {
            JSONObject denied = denied(me, 2);
            if (denied != null) return denied;
            Store s = server.store();
            return banAnswer(s, me, s.user(req.integer("user_id")));
        });

        server.post("user/unbanUser", (req, me) -> {
            JSONObject denied = denied(me, 2);
            if (denied != null) return denied;
            Store s = server.store();
            JSONObject user = s.user(req.integer("user_id"));
            if (user == null) return Json.text(Store.t(me, "Пользователь не найден.", "User not found."));
            if (user.optInt("active", 1) == 1) {
                return Json.text(Store.t(me, "Пользователь не заблокирован.", "The user is not banned."));
            }
            Json.put(user, "active", 1);
            Json.put(user, "unbanned_at", Store.now());
            s.push(user.optInt("id"), "unbann", Json.obj("sound", 1));
            return Json.text(Store.t(me, "Пользователь разблокирован.", "The user has been unbanned."));
        });

        server.post("user/blockUserName", (req, me) -> {
            JSONObject denied = denied(me, 2);
            if (denied != null) return denied;
            Store s = server.store();
            JSONObject user = s.user(req.integer("user_id"));
            if (user == null) return Json.text(Store.t(me, "Пользователь не найден.", "User not found."));
            String neutral = Store.t(user, "Пользователь", "User");
            if (!user.optString("first_name").equals(neutral)) {
                Json.put(user, "blocked_name", user.optString("first_name"));
                Json.put(user, "first_name", neutral);
            }
            return Json.text(Store.t(me, "Имя пользователя сброшено.", "The user name has been reset."));
        });

        server.post("user/blockTextFields", (req, me) -> {
            JSONObject denied = denied(me, 2);
            if (denied != null) return denied;
            Store s = server.store();
            JSONObject user = s.user(req.integer("user_id"));
            if (user == null) return Json.text(Store.t(me, "Пользователь не найден.", "User not found."));
            Json.put(user, "hide_text_fields", 1);
            return Json.text(Store.t(me, "Тексты анкеты скрыты.", "The profile texts are hidden."));
        });

        server.post("user/changeSex", (req, me) -> {
            JSONObject denied = denied(me, 2);
            if (denied != null) return denied;
            Store s = server.store();
            JSONObject user = s.user(req.integer("user_id"));
            if (user == null) return Json.text(Store.t(me, "Пользователь не найден.", "User not found."));
            Json.put(user, "sex", user.optInt("sex") == 1 ? 2 : 1);
            return Json.obj("text", Store.t(me, "Пол пользователя изменён.", "The user's sex has been changed."),
                    "sex", user.optInt("sex"));
        });

        server.post("user/getUserClones", (req, me) -> {
            JSONObject denied = denied(me, 2);
            if (denied != null) return denied;
            Store s = server.store();
            JSONObject target = s.user(req.integer("user_id"));
            boolean byAgent = req.integer("by_agent", 1) == 1;
            boolean byIp = req.integer("by_ip", 1) == 1;
            if (target == null || (!byAgent && !byIp)) return Json.obj("items", new JSONArray(), "usersItems", new JSONObject());
            LinkedHashSet<String> ips = new LinkedHashSet<>();
            LinkedHashSet<String> agents = new LinkedHashSet<>();
            for (JSONObject session : sessions(s, target)) {
                if (!session.optString("ip").isEmpty()) ips.add(session.optString("ip"));
                if (!session.optString("agent").isEmpty()) agents.add(session.optString("agent"));
            }
            List<JSONObject> items = new ArrayList<>();
            for (JSONObject user : s.users()) {
                if (user.optInt("id") == target.optInt("id")) continue;
                JSONObject match = null;
                for (JSONObject session : sessions(s, user)) {
                    boolean hit = (byIp && ips.contains(session.optString("ip")))
                            || (byAgent && agents.contains(session.optString("agent")));
                    if (hit && (match == null || session.optString("datetime").compareTo(match.optString("datetime")) > 0)) {
                        match = session;
                    }
                }
                if (match != null) {
                    items.add(Json.obj("user_id", user.optInt("id"), "datetime", match.optString("datetime"),
                            "ip", match.optString("ip"), "country", match.optString("country"), "agent", match.optString("agent")));
                }
            }
            items.sort(Comparator.comparing((JSONObject i) -> i.optString("datetime")).reversed());
            if (items.size() > 200) items = new ArrayList<>(items.subList(0, 200));
            JSONObject users = new JSONObject();
            for (JSONObject i : items) {
                JSONObject user = s.user(i.optInt("user_id"));
                JSONObject u = s.u(user, me);
                Json.put(u, "email", user.optString("email"));
                Json.put(users, Integer.toString(user.optInt("id")), Json.arr(u));
            }
            return Json.obj("items", Json.arr(items), "usersItems", users);
        });
    }

    // ------------------------------------------------------------------ shared

    /**
     * Null when me may call a moderation route of this level (1 = moderators and admins, 2 =
     * admins only), else the error answer.
     */
    static JSONObject denied(JSONObject me, int level) {
        int moder = me == null ? 0 : me.optInt("moder");
        boolean ok = level <= 1 ? moder >= 1 : moder == 2;
        return ok ? null : Json.error(Store.t(me, "Недостаточно прав.", "You are not allowed to do this."));
    }

    /**
     * Bans a user: active = 0, one more ban, "bann" pushed to them. False when they were banned
     * already (nothing changes).
     */
    static boolean ban(Store s, JSONObject user) {
        if (user == null || user.optInt("active", 1) == 0) return false;
        Json.put(user, "active", 0);
        Json.put(user, "banned", user.optInt("banned") + 1);
        Json.put(user, "banned_at", Store.now());
        s.push(user.optInt("id"), "bann", Json.obj("sound", 1));
        return true;
    }

    /** {"<id>": [{country, ip}]}: where the users sign in from. */
    static JSONObject infoMap(Store s, List<Integer> ids) {
        JSONObject map = new JSONObject();
        for (Integer id : new LinkedHashSet<>(ids)) {
            JSONObject user = s.user(id);
            if (user == null) continue;
            Json.put(map, Integer.toString(id), Json.arr(Json.obj("country", user.optString("ip_country", ""),
                    "ip", user.optString("ip", ""))));
        }
        return map;
    }

    static int bannedPhotos(Store s, int userId) {
        return s.count("photos", p -> p.optInt("owner_id") == userId && p.optInt("status") == Store.PHOTO_BANNED);
    }

    // ------------------------------------------------------------------ helpers

    private static JSONObject banAnswer(Store s, JSONObject me, JSONObject user) {
        if (user == null) return Json.text(Store.t(me, "Пользователь не найден.", "User not found."));
        if (user.optInt("moder") >= 1) {
            return Json.text(Store.t(me, "Нельзя заблокировать модератора.", "A moderator cannot be banned."));
        }
        if (!ban(s, user)) return Json.text(Store.t(me, "Пользователь уже заблокирован.", "The user is already banned."));
        return Json.text(Store.t(me, "Пользователь заблокирован.", "The user has been banned."));
    }

    private static JSONObject photoGone(JSONObject me) {
        return Json.text(Store.t(me, "Фото уже удалено.", "The photo has already been removed."));
    }

    /**
     * Moves a photo to a status; a blocked or banned photo leaves its complaints behind, and when
     * it was the main photo the owner's newest visible photo becomes the main one.
     */
    /** Gives a photo the status, or answers that it is gone. */
    private static JSONObject photoByModerator(Store s, Req req, JSONObject me, int status, String ru, String en) {
        JSONObject denied = denied(me, 1);
        if (denied != null) return denied;
        JSONObject p = s.get("photos", req.integer("photo_id"));
        if (p == null || p.optInt("status") == PHOTO_BLOCKED) return photoGone(me);
        setPhotoStatus(s, p, status);
        return Json.text(Store.t(me, ru, en));
    }

    /** Gives the photo of a complaint the status, or answers that it is gone. */
    private static JSONObject photoByComplaint(Store s, Req req, JSONObject me, int status, String ru, String en) {
        JSONObject denied = denied(me, 1);
        if (denied != null) return denied;
        JSONObject c = s.get("photo_complaints", req.integer("id"));
        JSONObject p = c == null ? null : s.get("photos", c.optInt("photo_id"));
        if (p == null || p.optInt("status") == PHOTO_BLOCKED) {
            if (c != null) s.delete("photo_complaints", r -> r.optInt("id") == c.optInt("id"));
            return photoGone(me);
        }
        setPhotoStatus(s, p, status);
        return Json.text(Store.t(me, ru, en));
    }

    private static void setPhotoStatus(Store s, JSONObject p, int status) {
        Json.put(p, "status", status);
        int photoId = p.optInt("id");
        s.delete("photo_complaints", c -> c.optInt("photo_id") == photoId);
        if (p.optInt("avatar") == 1) {
            Json.put(p, "avatar", 0);
            int owner = p.optInt("owner_id");
            List<JSONObject> visible = s.selectNewest("photos", q -> q.optInt("owner_id") == owner
                    && (q.optInt("status") == Store.PHOTO_ACTIVE || q.optInt("status") == Store.PHOTO_APPROVED));
            if (!visible.isEmpty()) {
                Json.put(visible.get(0), "avatar", 1);
                Json.put(visible.get(0), "crop", "");
            }
        }
    }

    /** A photo as the moderation screens read it. */
    private static JSONObject photo(JSONObject p) {
        String path = Store.photoPath(p.optInt("id"));
        return Json.obj("id", p.optInt("id"), "owner_id", p.optInt("owner_id"), "big", path,
                "small", p.optString("crop", "").isEmpty() ? path : p.optString("crop"),
                "status", p.optInt("status"), "avatar", p.optInt("avatar"), "datetime", p.optString("datetime"));
    }

    private static JSONObject photoList(Store s, JSONObject me, int status, int offset) {
        JSONObject denied = denied(me, 1);
        if (denied != null) return denied;
        List<JSONObject> rows = s.selectNewest("photos", p -> p.optInt("status") == status && s.user(p.optInt("owner_id")) != null);
        List<JSONObject> page = Json.page(rows, offset, Store.PAGE);
        JSONArray items = new JSONArray();
        for (JSONObject p : page) items.put(photo(p));
        List<Integer> owners = Store.ids(page, "owner_id");
        JSONObject users = new JSONObject();
        for (Integer id : new LinkedHashSet<>(owners)) {
            JSONObject u = s.u(s.user(id), me);
            Json.put(u, "banned_photos", bannedPhotos(s, id));
            Json.put(users, Integer.toString(id), Json.arr(u));
        }
        return Json.obj("items", items, "usersItems", users, "infoItems", infoMap(s, owners));
    }

    /** {"items": [U + the named user keys]} of rows[offset, offset+PAGE). */
    private static JSONObject userList(Store s, JSONObject me, List<JSONObject> rows, int offset, String... extra) {
        JSONArray items = new JSONArray();
        for (JSONObject user : Json.page(rows, offset, Store.PAGE)) {
            JSONObject u = s.u(user, me);
            for (String k : extra) {
                Json.put(u, k, k.equals("banned_photos") ? bannedPhotos(s, user.optInt("id")) : user.opt(k));
            }
            items.put(u);
        }
        return Json.obj("items", items);
    }

    /** The user's sessions: earlier ones from table "logins" and the current one. */
    private static List<JSONObject> sessions(Store s, JSONObject user) {
        int id = user.optInt("id");
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject l : s.select("logins", l -> l.optInt("user_id") == id)) out.add(l);
        out.add(Json.obj("ip", user.optString("ip", ""), "country", user.optString("ip_country", ""),
                "agent", user.optString("agent", ""), "datetime", user.optString("last_activity")));
        return out;
    }

    // ------------------------------------------------------------------ seed data

    /**
     * Adds the rows of data/moderation.json ({table: [rows]}: complaints, earlier logins, spam
     * messages, the probable-spam queue) to a freshly loaded store; a data dir without the file
     * is left as it is.
     */
    public static void seed(Store s, Path dir) throws IOException {
        Path file = dir.resolve("moderation.json");
        if (!Files.exists(file)) return;
        JSONObject t = (JSONObject) Json.read(file);
        for (String name : Json.keys(t)) {
            JSONArray rows = t.optJSONArray(name);
            for (JSONObject row : Json.list(rows)) s.insert(name, row);
        }
    }
}
