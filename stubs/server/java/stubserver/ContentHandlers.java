// Part of the stand-in for the app's server (stubs/server, test code): the real server cannot be had here.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static content: the terms / privacy / rules pages (pages.json, an HTML body fragment in the
 * caller's language; served without a session too) and the help centre (help.json, sections of
 * type list / cards / content by alias).
 */
public final class ContentHandlers {

    private ContentHandlers() {
    }

    public static void register(StubServer server) {
        server.open("user/getPage", (req, me) -> {
            Store s = server.store();
            String alias = req.str("alias", "").trim();
            // the language: "terms-en" style aliases, else a lang field, else the user's, else ru
            String lang = req.str("lang", me == null ? "ru" : Store.lang(me));
            int dash = alias.lastIndexOf('-');
            if (dash > 0 && s.pages().has(alias.substring(0, dash))) {
                lang = alias.substring(dash + 1);
                alias = alias.substring(0, dash);
            }
            JSONObject page = alias.isEmpty() ? null : s.pages().optJSONObject(alias);
            if (page == null) {
                return "<h3>" + Store.t(Json.obj("lang", lang), "Страница не найдена", "Page not found") + "</h3>";
            }
            return Store.loc(page, lang);
        });

        server.post("user/getHelp", (req, me) -> {
            Store s = server.store();
            String alias = req.str("alias", "").trim();
            if (alias.isEmpty() || alias.equals("null")) alias = "index";
            String lang = Store.lang(me);
            JSONObject byAlias = s.help().optJSONObject(lang);
            if (byAlias == null) byAlias = s.help().optJSONObject(lang.equals("uk") ? "ru" : "en");
            if (byAlias == null) byAlias = s.help().optJSONObject("ru");
            JSONArray sections = byAlias == null ? null : byAlias.optJSONArray(alias);
            return sections == null ? new JSONArray() : new JSONArray(sections.toString());
        });
    }
}
