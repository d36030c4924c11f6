// Part of the stand-in for the app's server (stubs/server, test code): the real server cannot be had here.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * VK's database.getCities over the cities of the data files: country_id filter, q matched
 * case-insensitively (prefix matches first, then contains), offset/count paging.
 */
public final class Vk {

    private Vk() {
    }

    /** {count, items:[{id, title, region?, area?}]}; no q gives the country's main cities. */
    public static JSONObject getCities(Store store, int countryId, String q, int offset, int count, String lang) {
        String query = q == null ? "" : q.trim().toLowerCase(Locale.ROOT);
        List<JSONObject> prefix = new ArrayList<>();
        List<JSONObject> contains = new ArrayList<>();
        for (JSONObject c : store.table("cities")) {
            if (c.optInt("country_id") != countryId) continue;
            String title = Store.loc(c.opt("title"), lang);
            String lower = title.toLowerCase(Locale.ROOT);
            String other = allTitles(c);
            if (query.isEmpty()) {
                if (c.optInt("important") == 1) prefix.add(c);
            } else if (lower.startsWith(query) || other.contains("|" + query)) {
                prefix.add(c);
            } else if (lower.contains(query) || other.contains(query)) {
                contains.add(c);
            }
        }
        prefix.sort(Comparator.comparing(c -> Store.loc(c.opt("title"), lang)));
        contains.sort(Comparator.comparing(c -> Store.loc(c.opt("title"), lang)));
        prefix.addAll(contains);
        JSONArray items = new JSONArray();
        for (JSONObject c : Json.page(prefix, offset, count <= 0 ? 20 : Math.min(count, 1000))) {
            JSONObject item = Json.obj("id", c.optInt("id"), "title", Store.loc(c.opt("title"), lang));
            if (c.has("region")) Json.put(item, "region", Store.loc(c.opt("region"), lang));
            if (c.has("area")) Json.put(item, "area", Store.loc(c.opt("area"), lang));
            items.put(item);
        }
        return Json.obj("count", prefix.size(), "items", items);
    }

    /** "|title1|title2" of every language, lower case. */
    private static String allTitles(JSONObject c) {
        StringBuilder sb = new StringBuilder();
        Object t = c.opt("title");
        if (t instanceof JSONObject) {
            for (String k : Json.keys((JSONObject) t)) sb.append('|').append(((JSONObject) t).optString(k).toLowerCase(Locale.ROOT));
        } else {
            sb.append('|').append(String.valueOf(t).toLowerCase(Locale.ROOT));
        }
        return sb.toString();
    }
}
