// Part of the stand-in for the app's server (stubs/server, test code): the real server cannot be had here.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Profiles and photos: getUser (records a guest visit), albums, complaints, profile editor,
 * paid VK/Facebook links, photo upload and avatar crop (upload group).
 */
public final class ProfileHandlers {

    /** Free-text profile fields (hidden by a moderator's "hide text fields"). */
    static final String[] TEXTS = {"interests", "quality", "aspirations", "music", "films", "books", "about", "car_text"};
    /** Coded fields with an options list of labels, in options order (has_car included). */
    static final String[] OPTION_ARRAYS = {"marriage", "children", "character", "communication", "fitness", "hair", "eye",
            "smoking", "alcohol", "education", "finances", "residence", "has_car"};
    static final String[] LANGS = {"ru", "en", "uk", "de"};

    private ProfileHandlers() {
    }

    public static void register(StubServer server) {
        server.post("user/getUser", (req, me) -> getUser(server.store(), me, req.integer("user_id")));

        server.post("user/getPhotos", (req, me) -> {
            Store s = server.store();
            JSONObject target = s.user(req.integer("user_id"));
            if (target == null) return Json.obj("items", new JSONArray());
            List<JSONObject> photos = s.photosOf(target, me);
            if (me.optInt("moder") > 0 && target.optInt("id") != me.optInt("id")) {
                photos.addAll(s.select("photos", p -> p.optInt("owner_id") == target.optInt("id") && p.optInt("status") == Store.PHOTO_WAIT));
            }
            JSONArray items = new JSONArray();
            for (JSONObject p : photos) items.put(photo(p));
            return Json.obj("items", items);
        });

        server.post("user/getPhoto", (req, me) -> {
            Store s = server.store();
            JSONObject p = s.get("photos", req.integer("photo_id"));
            if (p == null || (p.optInt("owner_id") != me.optInt("id") && me.optInt("moder") == 0)) {
                return Json.error(Store.t(me, "Фото не найдено.", "Photo not found."));
            }
            byte[] data = s.file(Store.photoPath(p.optInt("id")));
            return Json.obj("dataUrl", data == null ? "" : Base64.getEncoder().encodeToString(data));
        });

        server.post("user/removePhoto", (req, me) -> {
            Store s = server.store();
            JSONObject p = UserHandlers.own(s, "photos", req.integer("photo_id"), me, "owner_id");
            if (p == null) return Json.error(Store.t(me, "Фото не найдено.", "Photo not found."));
            // The main photo goes only as the last one, as the app offers it.
            if (p.optInt("avatar") == 1 && s.count("photos", r -> r.optInt("owner_id") == me.optInt("id")) > 1) {
                return Json.error(Store.t(me, "Главное фото удалить нельзя.", "The main photo cannot be deleted."));
            }
            s.delete("photos", r -> r == p);
            s.removeFile(Store.photoPath(p.optInt("id")));
            return new JSONObject();
        });

        server.post("user/sendComplaintOnPhoto", (req, me) -> {
            Store s = server.store();
            int myId = me.optInt("id");
            JSONObject p = s.get("photos", req.integer("photo_id"));
            if (p == null || p.optInt("owner_id") == myId) {
                return Json.text(Store.t(me, "Фото не найдено.", "Photo not found."));
            }
            if (s.count("photo_complaints", c -> c.optInt("owner_id") == myId && c.optInt("photo_id") == p.optInt("id")) > 0) {
                return Json.text(Store.t(me, "Вы уже пожаловались на это фото.", "You have already reported this photo."));
            }
            s.insert("photo_complaints", Json.obj("owner_id", myId, "photo_id", p.optInt("id"), "photo_owner_id", p.optInt("owner_id")));
            return Json.text(Store.t(me, "Жалоба отправлена. Спасибо!", "Report sent. Thank you!"));
        });

        server.post("user/sendComplaintOnUser", (req, me) -> {
            Store s = server.store();
            int myId = me.optInt("id");
            int userId = req.integer("user_id");
            int reason = req.integer("reason");
            String comment = req.str("comment", "").trim();
            if (s.user(userId) == null || userId == myId || reason < 0 || reason > 4) {
                return Json.obj("alert", true, "text", Store.t(me, "Жалоба не отправлена.", "The report was not sent."));
            }
            if (reason == 0 && comment.isEmpty()) {
                return Json.obj("alert", true, "text", Store.t(me, "Опишите причину жалобы.", "Please describe the reason."));
            }
            s.insert("user_complaints", Json.obj("owner_id", myId, "user_id", userId, "reason", reason, "comment", comment));
            if (req.integer("add_to_blacklist") == 1
                    && s.count("blacklist", r -> r.optInt("owner_id") == myId && r.optInt("user_id") == userId) == 0) {
                s.insert("blacklist", Json.obj("owner_id", myId, "user_id", userId));
            }
            return Json.obj("alert", false, "text", Store.t(me, "Жалоба отправлена. Спасибо!", "Report sent. Thank you!"));
        });

        server.post("user/profileEdit", (req, me) -> {
            Store s = server.store();
            String lang = Store.lang(me);
            JSONObject item = Json.obj(
                    "id", me.optInt("id"),
                    "reason", me.optString("reason"),
                    "first_name", me.optString("first_name"),
                    "birth_date", me.optString("birth_date"),
                    "sex", me.optString("sex"),
                    "country_id", me.optString("country_id"),
                    "city_id", me.optString("city_id"),
                    "city", me.optString("city"),
                    "growth", me.optInt("growth"),
                    "weight", me.optInt("weight"),
                    "has_car", me.optString("has_car"),
                    "invisible", me.optInt("invisible"),
                    "sound", me.optInt("sound"),
                    "vk_hide", me.optInt("vk_hide"),
                    "lang", Store.lang(me));
            for (String k : Store.CODED) Json.put(item, k, me.optString(k));
            for (String k : TEXTS) Json.put(item, k, me.optString(k));
            JSONObject opts = s.options(lang);
            JSONObject options = Json.obj("countries", s.countries(lang));
            for (String k : OPTION_ARRAYS) Json.put(options, k, opts.optJSONArray(k));
            for (String k : new String[]{"status", "job", "langs"}) Json.put(options, k, opts.optJSONObject(k));
            return Json.obj("item", item, "options", options);
        });

        server.post("user/profileSaveAll", (req, me) -> profileSaveAll(server.store(), me, req));

        server.post("user/restoreProfile", (req, me) -> {
            me.put("deleted", 0);
            return new JSONObject();
        });

        server.post("user/getVkId", (req, me) -> buyLink(server.store(), me, req.integer("user_id"), "vk"));
        server.post("user/getFbId", (req, me) -> buyLink(server.store(), me, req.integer("user_id"), "fb"));

        server.post("upload/uploadPhoto", (req, me) -> {
            Store s = server.store();
            byte[] data = req.file("file");
            if (!isImage(data)) {
                return Json.obj("error", true, "msg", Store.t(me, "Файл не является изображением.", "The file is not an image."));
            }
            int myId = me.optInt("id");
            boolean first = s.count("photos", p -> p.optInt("owner_id") == myId && p.optInt("avatar") == 1) == 0;
            JSONObject p = s.insert("photos", Json.obj("owner_id", myId, "status", Store.PHOTO_WAIT, "avatar", first ? 1 : 0, "crop", ""));
            s.putFile(Store.photoPath(p.optInt("id")), data);
            return Json.obj("msg", Store.t(me, "Фото загружено и появится после проверки.", "The photo is uploaded and will appear after review."),
                    "id", p.optInt("id"));
        });

        server.post("upload/setAvatar", (req, me) -> {
            Store s = server.store();
            int myId = me.optInt("id");
            JSONObject p = UserHandlers.own(s, "photos", req.integer("photo_id"), me, "owner_id");
            if (p == null || (p.optInt("status") != Store.PHOTO_ACTIVE && p.optInt("status") != Store.PHOTO_APPROVED)) {
                return Json.error(Store.t(me, "Это фото нельзя сделать главным.", "This photo cannot be the main one."));
            }
            byte[] crop;
            try {
                crop = Base64.getMimeDecoder().decode(req.str("crop_hash", ""));
            } catch (IllegalArgumentException e) {
                crop = null;
            }
            if (!isImage(crop)) {
                return Json.error(Store.t(me, "Не удалось обрезать фото.", "The crop could not be read."));
            }
            for (JSONObject other : s.select("photos", r -> r.optInt("owner_id") == myId)) other.put("avatar", 0);
            String path = "/photos/" + p.optInt("id") + "-crop" + System.nanoTime() + ".png";
            s.putFile(path, crop);
            p.put("avatar", 1);
            p.put("crop", path);
            return new JSONObject();
        });
    }

    /** {id, small, big, avatar, status, datetime} of a photo row. */
    static JSONObject photo(JSONObject p) {
        String big = Store.photoPath(p.optInt("id"));
        String crop = p.optString("crop", "");
        return Json.obj("id", p.optInt("id"), "owner_id", p.optInt("owner_id"), "small", crop.isEmpty() ? big : crop, "big", big,
                "avatar", p.optInt("avatar"), "status", p.optInt("status"), "datetime", p.optString("datetime"));
    }

    static JSONObject getUser(Store s, JSONObject me, int userId) throws Exception {
        JSONObject target = s.user(userId);
        int myId = me.optInt("id");
        if (target == null) {
            return Json.obj("error", true, "title", Store.t(me, "Пользователь не найден", "User not found"),
                    "msg", Store.t(me, "Такой анкеты нет.", "There is no such profile."));
        }
        boolean own = userId == myId;
        if (!own && me.optInt("moder") == 0
                && s.count("blacklist", r -> r.optInt("owner_id") == userId && r.optInt("user_id") == myId) > 0) {
            return Json.obj("error", true, "title", Store.t(me, "Доступ ограничен", "Access restricted"),
                    "msg", Store.t(me, "Пользователь ограничил доступ к своей анкете.", "This user has restricted access to the profile."));
        }
        JSONObject item = profileItem(s, target, me);
        List<JSONObject> giftRows = s.selectNewest("gifts_history", r -> r.optInt("user_id") == userId);
        JSONArray gifts = new JSONArray();
        List<Integer> senders = new ArrayList<>();
        for (JSONObject g : giftRows) {
            boolean hidden = g.optInt("private") == 1 && !own && me.optInt("moder") < 2;
            int sender = hidden ? 0 : g.optInt("sender_id");
            gifts.put(Json.obj("id", g.optInt("id"), "gift", g.optString("gift"), "text", g.optString("text"),
                    "datetime", g.optString("datetime"), "sender_id", sender, "private", g.optInt("private")));
            if (sender > 0) senders.add(sender);
        }
        JSONArray photos = new JSONArray();
        List<JSONObject> photoRows = own ? s.select("photos", p -> p.optInt("owner_id") == myId && p.optInt("status") != ModerationHandlers.PHOTO_BLOCKED) : s.photosOf(target, me);
        for (JSONObject p : photoRows) photos.put(photo(p));
        if (!own) recordGuest(s, me, target);
        return Json.obj("item", item, "gifts", gifts, "giftsUsersItems", s.usersMap(senders, me), "photos", photos);
    }

    /** U plus every profile field a profile screen reads (labels in the viewer's language). */
    static JSONObject profileItem(Store s, JSONObject target, JSONObject me) {
        String lang = Store.lang(me);
        boolean own = target.optInt("id") == me.optInt("id");
        boolean admin = me.optInt("moder") == 2;
        JSONObject item = s.u(target, me);
        Json.put(item, "reason", target.optString("reason"));
        Json.put(item, "has_vk_link", target.optString("vk_id").isEmpty() ? 0 : 1);
        Json.put(item, "has_fb_link", target.optString("fb_id").isEmpty() ? 0 : 1);
        Json.put(item, "vk_hide", target.optInt("vk_hide"));
        for (String k : Store.CODED) {
            Json.put(item, k, target.optInt(k));
            Json.put(item, k + "_text", s.optionLabel(k, target.optInt(k), lang));
        }
        Json.put(item, "growth", target.optInt("growth"));
        Json.put(item, "weight", target.optInt("weight"));
        Json.put(item, "has_car", target.optInt("has_car"));
        Json.put(item, "has_car_text", s.optionLabel("has_car", target.optInt("has_car"), lang));
        boolean hideTexts = target.optInt("hide_text_fields") == 1 && !own && !admin;
        for (String k : TEXTS) Json.put(item, k, hideTexts ? "" : target.optString(k));
        Json.put(item, "invisible", target.optInt("invisible"));
        if (admin || own) {
            Json.put(item, "hide_text_fields", target.optInt("hide_text_fields"));
        }
        if (admin) {
            Json.put(item, "agent", target.optString("agent"));
            Json.put(item, "ip", target.optString("ip"));
            Json.put(item, "ip_country", target.optString("ip_country"));
            Json.put(item, "suspicious", target.optInt("suspicious"));
            Json.put(item, "email", target.optString("email"));
        }
        return item;
    }

    /**
     * A visit of me to target's profile: the guest row counts up (total, qty = new visits) and
     * target gets "counts". Invisible VIP users leave no trace.
     */
    static void recordGuest(Store s, JSONObject me, JSONObject target) {
        int myId = me.optInt("id");
        int targetId = target.optInt("id");
        if (me.optInt("invisible") == 1 && s.isVip(me)) return;
        JSONObject row = s.first("guests", r -> r.optInt("user_id") == targetId && r.optInt("owner_id") == myId);
        if (row == null) {
            s.insert("guests", Json.obj("user_id", targetId, "owner_id", myId, "total", 1, "qty", 1));
        } else {
            Json.put(row, "total", row.optInt("total") + 1);
            Json.put(row, "qty", row.optInt("qty") + 1);
            Json.put(row, "datetime", Store.now());
        }
        s.pushCounts(targetId);
    }

    /** Stores the 36 fields of the profile editor. */
    static JSONObject profileSaveAll(Store s, JSONObject me, Req req) throws Exception {
        String name = req.str("first_name", "").trim();
        int sex = req.integer("sex");
        String birth = req.str("birth_date", "");
        if (name.isEmpty() || (sex != 1 && sex != 2) || !birth.matches("\\d{4}-\\d{2}-\\d{2}")) {
            return Json.error(Store.t(me, "Заполните обязательные поля.", "Please fill in the required fields."));
        }
        if (Store.age(Json.obj("birth_date", birth)) < 18) {
            return Json.error(Store.t(me, "Вам должно быть не меньше 18 лет.", "You must be at least 18 years old."));
        }
        String lang = Store.lang(me);
        me.put("reason", req.str("reasons", ""));
        me.put("first_name", name);
        me.put("birth_date", birth);
        me.put("sex", sex);
        int country = Math.max(0, req.integer("country_id"));
        int city = country > 0 ? Math.max(0, req.integer("city_id")) : 0;
        me.put("country_id", country);
        me.put("city_id", city);
        me.put("city", city > 0 ? req.str("city_title", "") : "");
        me.put("growth", Math.max(0, UserHandlers.toInt(req.str("growth"))));
        me.put("weight", Math.max(0, UserHandlers.toInt(req.str("weight"))));
        for (String k : Store.CODED) me.put(k, validOption(s, k, UserHandlers.toInt(req.str(k)), lang));
        me.put("has_car", validOption(s, "has_car", UserHandlers.toInt(req.str("has_car")), lang));
        for (String k : TEXTS) me.put(k, req.str(k, "").trim());
        if (me.optInt("has_car") != 2) me.put("car_text", "");
        me.put("vk_hide", "true".equals(req.str("vk_hide")) ? 1 : 0);
        me.put("invisible", "true".equals(req.str("invisible")) ? 1 : 0);
        me.put("sound", "true".equals(req.str("sound")) ? 1 : 0);
        String newLang = req.str("lang", lang);
        if (java.util.Arrays.asList(LANGS).contains(newLang)) me.put("lang", newLang);
        return new JSONObject();
    }

    /** value when the options of field have it, else 0. */
    private static int validOption(Store s, String field, int value, String lang) {
        return value > 0 && !s.optionLabel(field, value, lang).isEmpty() ? value : 0;
    }

    /**
     * Buys the VK ("vk") or Facebook ("fb") id of a user for PRICE_BUY_LINK monets, once per
     * buyer and user: {hide:true} when the user hid the link (or has none), {error:true,msg} when
     * the balance is too low, else {id}.
     */
    static JSONObject buyLink(Store s, JSONObject me, int userId, String type) {
        JSONObject target = s.user(userId);
        int myId = me.optInt("id");
        String id = target == null ? "" : target.optString(type + "_id");
        if (target == null || id.isEmpty() || target.optInt("vk_hide") == 1) {
            return Json.obj("hide", true);
        }
        boolean bought = userId == myId || s.count("bought_links", r -> r.optInt("owner_id") == myId
                && r.optInt("user_id") == userId && type.equals(r.optString("type"))) > 0;
        if (!bought) {
            if (!s.charge(me, Store.PRICE_BUY_LINK)) {
                return Json.error(Store.t(me, "Недостаточно монет.", "Not enough monets."));
            }
            s.insert("bought_links", Json.obj("owner_id", myId, "user_id", userId, "type", type));
        }
        return Json.obj("id", id);
    }

    /** PNG, JPEG, GIF or WebP bytes. */
    static boolean isImage(byte[] d) {
        if (d == null || d.length < 12) return false;
        boolean png = (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G';
        boolean jpeg = (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8;
        boolean gif = d[0] == 'G' && d[1] == 'I' && d[2] == 'F';
        boolean webp = d[0] == 'R' && d[1] == 'I' && d[2] == 'F' && d[3] == 'F' && d[8] == 'W' && d[9] == 'E';
        return png || jpeg || gif || webp;
    }
}
