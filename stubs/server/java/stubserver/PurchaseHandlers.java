// Part of the stand-in for the app's server (stubs/server, test code): the real server cannot be had here.
package stubserver;

import com.android.billingclient.api.TestStore;

import org.json.JSONObject;

/**
 * Monets and VIP: the VIP offers (vip_offers.json), buying VIP with monets, and crediting monets
 * for a store purchase that the billing stand-in holds as owned, once per purchase token
 * (products.json: productId -&gt; monets; table "purchases"). Every balance change pushes
 * "balance" {value} (Store.charge / Store.credit).
 */
public final class PurchaseHandlers {

    private PurchaseHandlers() {
    }

    public static void register(StubServer server) {
        server.post("user/getVipOffers", (req, me) -> {
            Store s = server.store();
            String lang = Store.lang(me);
            JSONObject offers = new JSONObject();
            for (String key : Json.keys(s.vipOffers())) {
                JSONObject o = s.vipOffers().optJSONObject(key);
                if (o == null) continue;
                JSONObject text = o.optJSONObject("text");
                JSONObject t = text == null ? null : text.optJSONObject(lang);
                if (t == null && text != null) t = text.optJSONObject(lang.equals("uk") ? "ru" : "en");
                if (t == null) t = Json.obj("title", key, "price", Integer.toString(o.optInt("price")));
                Json.put(offers, key, Json.obj("price", o.optInt("price"), "days", o.optInt("days"),
                        "text", Json.obj("title", t.optString("title"), "price", t.optString("price"))));
            }
            return offers;
        });

        server.post("user/buyVip", (req, me) -> {
            Store s = server.store();
            String key = req.str("offer", "");
            JSONObject offer = key.isEmpty() ? null : s.vipOffers().optJSONObject(key);
            if (offer == null) {
                return Json.error(Store.t(me, "Такого предложения нет.", "There is no such offer."));
            }
            int price = offer.optInt("price");
            if (!s.charge(me, price)) {
                return Json.error(Store.t(me, "Недостаточно монет.", "Not enough monets."));
            }
            long from = Math.max(System.currentTimeMillis(), Store.millis(me.optString("vip_end", Store.NO_VIP)));
            String vipEnd = Store.fmt(from + offer.optInt("days") * 86400000L);
            Json.put(me, "vip_end", vipEnd);
            s.insert("vip_purchases", Json.obj("user_id", me.optInt("id"), "offer", key, "price", price, "vip_end", vipEnd));
            return Json.obj("datetime", vipEnd, "balance", me.optInt("balance"));
        });

        server.post("user/payVerify", (req, me) -> {
            Store s = server.store();
            String productId = req.str("product_id", "").trim();
            String token = req.str("purchase_token", "").trim();
            if (productId.isEmpty() || !s.products().has(productId)) {
                return Json.error(Store.t(me, "Неизвестный товар.", "Unknown product."));
            }
            if (s.count("purchases", p -> token.equals(p.optString("purchase_token"))) > 0) {
                return Json.error(Store.t(me, "Эта покупка уже зачислена.", "This purchase has already been credited."));
            }
            // The store (its stand-in) confirms the purchase: an owned purchase of this product.
            if (TestStore.getOwnedPurchases().stream().noneMatch(p -> token.equals(p.getPurchaseToken())
                    && p.getProducts().contains(productId))) {
                return Json.error(Store.t(me, "Покупка не подтверждена.", "The purchase could not be verified."));
            }
            int monets = s.products().optInt(productId);
            s.insert("purchases", Json.obj("user_id", me.optInt("id"), "product_id", productId,
                    "purchase_token", token, "monets", monets));
            s.credit(me, monets);
            return Json.obj("balance", me.optInt("balance"), "monets", monets);
        });
    }
}
