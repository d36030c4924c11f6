// Part of the stand-in for the app's server (stubs/server, test code): the real server cannot be had here.
package stubserver;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * guest/*: session from a stored token, VK token, Google id token or e-mail + password, Google
 * sign-up, and the contact form.
 */
public final class GuestHandlers {

    private GuestHandlers() {
    }

    public static void register(StubServer server) {
        server.post("guest/login", (req, me) -> {
            Store s = server.store();
            JSONObject user = s.userByToken(req.str("token"));
            if (user == null) {
                return Json.error("Сессия не найдена. Войдите снова.");
            }
            return s.loginPayload(user);
        });

        server.post("guest/start", (req, me) -> {
            Store s = server.store();
            String token = req.str("token", "");
            String type = req.str("type", "");
            JSONObject lang = Json.obj("lang", req.str("lang", "ru"));
            if (!type.equals("vk")) {
                return Json.error(Store.t(lang, "Вход через этот сервис недоступен.", "Sign-in with this service is not available."));
            }
            JSONObject user = token.isEmpty() ? null : s.first("users", u -> token.equals(u.optString("vk_token")));
            if (user == null) {
                return Json.error(Store.t(lang, "Не удалось войти через ВКонтакте: аккаунт не найден.", "VK sign-in failed: no account for this VK profile."));
            }
            return s.loginPayload(user);
        });

        server.post("guest/googleTrySignIn", (req, me) -> {
            Store s = server.store();
            String lang = req.str("lang", "ru");
            JSONObject identity = googleIdentity(req.str("id_token"));
            if (identity == null) {
                return Json.error(Store.t(Json.obj("lang", lang), "Не удалось войти через Google.", "Google sign-in failed."));
            }
            JSONObject user = googleUser(s, identity);
            if (user != null) {
                return s.loginPayload(user);
            }
            return Json.obj("type", "register",
                    "vkApiUrl", s.settings().optString("vkApiUrl"),
                    "vk_api_access_token", s.settings().optString("vk_api_access_token"),
                    "countries", s.countries(lang),
                    "email", identity.optString("email"),
                    "first_name", identity.optString("name"));
        });

        server.post("guest/emailLogin", (req, me) -> {
            Store s = server.store();
            JSONObject lang = Json.obj("lang", req.str("lang", "ru"));
            JSONObject user = s.userByEmail(req.str("email"));
            if (user == null || user.optString("password").isEmpty() || !user.optString("password").equals(req.str("password"))) {
                return Json.error(Store.t(lang, "Неверный e-mail или пароль.", "Wrong e-mail or password."));
            }
            return s.loginPayload(user);
        });

        server.post("guest/googleSignUp", (req, me) -> {
            Store s = server.store();
            String lang = req.str("lang", "ru");
            JSONObject l = Json.obj("lang", lang);
            JSONObject identity = googleIdentity(req.str("id_token"));
            if (identity == null) {
                return Json.error(Store.t(l, "Не удалось войти через Google.", "Google sign-in failed."));
            }
            JSONObject existing = googleUser(s, identity);
            if (existing != null) {
                return s.loginPayload(existing);
            }
            String name = req.str("first_name", "").trim();
            int sex = req.integer("sex");
            String birth = req.str("birth_date", "");
            int countryId = req.integer("country_id");
            int age = Store.age(Json.obj("birth_date", birth));
            if (name.isEmpty() || (sex != 1 && sex != 2) || countryId <= 0 || !birth.matches("\\d{4}-\\d{2}-\\d{2}")) {
                return Json.error(Store.t(l, "Заполните все обязательные поля.", "Please fill in all required fields."));
            }
            if (age < 18) {
                return Json.error(Store.t(l, "Регистрация доступна с 18 лет.", "You must be at least 18 years old."));
            }
            String email = identity.optString("email");
            if (!email.isEmpty() && s.userByEmail(email) != null) {
                return Json.error(Store.t(l, "Этот e-mail уже зарегистрирован.", "This e-mail is already registered."));
            }
            int cityId = req.integer("city_id");
            JSONObject user = s.createUser(Json.obj(
                    "first_name", name,
                    "sex", sex,
                    "birth_date", birth,
                    "country_id", countryId,
                    "city_id", cityId,
                    "city", cityId > 0 ? req.str("city_title", "") : "",
                    "email", identity.optString("email"),
                    "google_sub", identity.optString("sub"),
                    "google_email", identity.optString("email"),
                    "lang", lang.equals("en") || lang.equals("uk") || lang.equals("de") ? lang : "ru",
                    "search_sex", sex == 1 ? 2 : 1,
                    "search_age_from", Math.max(18, age - 5),
                    "search_age_to", Math.min(99, age + 5),
                    "search_country_id", countryId,
                    "search_city_id", cityId,
                    "search_city", cityId > 0 ? req.str("city_title", "") : ""));
            return s.loginPayload(user);
        });

        server.post("guest/feedback", (req, me) -> {
            Store s = server.store();
            JSONObject lang = Json.obj("lang", req.str("lang", "ru"));
            String email = req.str("email", "").trim();
            String message = req.str("message", "").trim();
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                return Json.error(Store.t(lang, "Укажите правильный e-mail.", "Please enter a valid e-mail."));
            }
            if (message.isEmpty()) {
                return Json.error(Store.t(lang, "Напишите сообщение.", "Please write a message."));
            }
            JSONObject user = s.userByEmail(email);
            s.insert("feedback", Json.obj("user_id", user == null ? 0 : user.optInt("id"), "email", email,
                    "message", message, "lang", req.str("lang", "ru")));
            return Json.obj("msg", Store.t(lang, "Спасибо! Ваше сообщение отправлено.", "Thank you! Your message has been sent."));
        });
    }

    /**
     * The Google identity of an id token: a JWT's payload (sub, email, name), or for any other
     * non-empty text the text itself as "sub". Null for an empty token.
     */
    static JSONObject googleIdentity(String idToken) {
        if (idToken == null || idToken.trim().isEmpty()) return null;
        String[] parts = idToken.trim().split("\\.");
        if (parts.length == 3) {
            try {
                String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
                JSONObject claims = new JSONObject(payload);
                if (!claims.optString("sub").isEmpty()) {
                    return Json.obj("sub", claims.optString("sub"), "email", claims.optString("email"), "name", claims.optString("name"));
                }
            } catch (Exception e) {
                // not a JWT: the token is the subject
            }
        }
        return Json.obj("sub", idToken.trim(), "email", "", "name", "");
    }

    /** The account linked to a Google identity (by sub, else by the Google e-mail). */
    static JSONObject googleUser(Store s, JSONObject identity) {
        String sub = identity.optString("sub");
        String email = identity.optString("email").toLowerCase();
        return s.first("users", u -> (!sub.isEmpty() && sub.equals(u.optString("google_sub")))
                || (!email.isEmpty() && email.equals(u.optString("google_email").toLowerCase())));
    }
}
