// Stand-in for the app's backend server (HTTP API + XMPP): partner offers ("prime" offers). The
// server starts with two partner coupon offers, one of them for subscribers only, and one offer with
// a link to the partner's page, for each of a few countries (SEEDED_COUNTRIES); each user sees
// the offers of their country with their own state (KRPrimeOffer.build): viewed once the app tracked
// "view_offer" for it, and the user's coupon once redeemed. An offer reserved to subscribers is
// redeemed only by a user with a subscription that has not expired.
package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Offers {

    private Offers() {
    }

    /** The countries (ISO codes) that have the seeded offers. */
    static final List<String> SEEDED_COUNTRIES = List.of("FR", "BE", "CH", "CA", "US", "GB");

    static final class State {
        /** Coupons given, by user ID and offer ID. */
        final Map<String, Map<String, String>> coupons = new HashMap<>();
    }

    static void register(Api.Table t) {
        t.user("prime_offer.active", Offers::active);
        t.user("prime_offer.redeem", Offers::redeem);
    }

    /** Two partner offers with coupons (one for everyone, one for subscribers only) and one with a link. */
    static void seed(Store store) {
        long end = System.currentTimeMillis() + 90L * 24 * 60 * 60 * 1000;
        store.files.put("/files/offers/reading.png", new Store.StoredFile("image/png", Accounts.png(256, 0x1E88E5, false)));
        store.files.put("/files/offers/reading-logo.png", new Store.StoredFile("image/png", Accounts.png(64, 0x1E88E5, true)));
        store.files.put("/files/offers/science.png", new Store.StoredFile("image/png", Accounts.png(256, 0x43A047, false)));
        store.files.put("/files/offers/science-logo.png", new Store.StoredFile("image/png", Accounts.png(64, 0x43A047, true)));
        store.files.put("/files/offers/museum.png", new Store.StoredFile("image/png", Accounts.png(256, 0x8E24AA, false)));
        store.files.put("/files/offers/museum-logo.png", new Store.StoredFile("image/png", Accounts.png(64, 0x8E24AA, true)));
        for (String country : SEEDED_COUNTRIES) {
            List<Map<String, Object>> offers = new ArrayList<>();
            offers.add(Json.obj("id", "reading-" + country.toLowerCase(Locale.ROOT), "title", "20% off your first book box",
                    "description", "A monthly box of books chosen for your child's age.", "highlight", "<b>20%</b> off the first box",
                    "fineprint", "One coupon per family.", "image", "/files/offers/reading.png", "partner_name", "Bookworm Club",
                    "partner_logo", "/files/offers/reading-logo.png", "end_date", end, "min_age", 3, "max_age", 12,
                    "is_coupon", true, "only_prime", false, "coupon_prefix", "BOOK"));
            offers.add(Json.obj("id", "science-" + country.toLowerCase(Locale.ROOT), "title", "A free science kit",
                    "description", "Experiments to do at home, with everything in the box.", "highlight", "The first kit is free",
                    "fineprint", "For subscribers only.", "image", "/files/offers/science.png", "partner_name", "Little Labs",
                    "partner_logo", "/files/offers/science-logo.png", "end_date", end,
                    "min_age", 6, "max_age", 14, "is_coupon", true, "only_prime", true, "coupon_prefix", "LABS"));
            offers.add(Json.obj("id", "museum-" + country.toLowerCase(Locale.ROOT), "title", "Family day at the museum",
                    "description", "Free entry for the whole family on the first Sunday of the month.", "highlight", "Free entry",
                    "fineprint", "Book your visit on the museum's page.", "image", "/files/offers/museum.png", "partner_name", "City Museum",
                    "partner_logo", "/files/offers/museum-logo.png", "end_date", end, "min_age", 4, "max_age", 16,
                    "is_coupon", false, "only_prime", false, "url", "https://www.example.org/family-day"));
            store.offers.put(country, offers);
        }
    }

    /** The offers of a country (ISO code, any case) that have not ended. */
    static List<Map<String, Object>> ofCountry(Store store, String country) {
        List<Map<String, Object>> found = new ArrayList<>();
        if (country == null) return found;
        for (Map<String, Object> offer : store.offers.getOrDefault(country.toUpperCase(Locale.ROOT), List.of())) {
            if (((Number) offer.get("end_date")).longValue() > System.currentTimeMillis()) found.add(offer);
        }
        return found;
    }

    /** An offer as the user sees it (KRPrimeOffer.build). */
    private static Map<String, Object> toJson(Api.Call c, Map<String, Object> offer) {
        String id = (String) offer.get("id");
        Map<String, Object> json = Json.obj("id", id, "title", offer.get("title"), "description", offer.get("description"),
                "highlight", offer.get("highlight"), "fineprint", offer.get("fineprint"), "image_url", c.server.url((String) offer.get("image")),
                "partner_name", offer.get("partner_name"), "partner_logo", c.server.url((String) offer.get("partner_logo")),
                "end_date", offer.get("end_date"), "min_age", offer.get("min_age"), "max_age", offer.get("max_age"),
                "is_coupon", offer.get("is_coupon"), "only_prime", offer.get("only_prime"));
        if (offer.get("url") != null) json.put("url", offer.get("url"));
        String coupon = c.store.offerState.coupons.getOrDefault(c.user.id, Map.of()).get(id);
        json.put("is_redeemed", coupon != null);
        if (coupon != null) json.put("user_coupon", coupon);
        boolean viewed = false;
        for (Map<String, Object> e : Tracking.events(c.store, c.user.id, "view_offer")) {
            if (e.get("properties") instanceof Map && id.equals(((Map<?, ?>) e.get("properties")).get("offerID"))) viewed = true;
        }
        json.put("is_viewed", viewed);
        return json;
    }

    static Object active(Api.Call c) {
        Map<String, Object> offers = new LinkedHashMap<>();
        for (Map<String, Object> offer : ofCountry(c.store, c.param("countryID"))) offers.put((String) offer.get("id"), toJson(c, offer));
        return Json.obj("offers", offers);
    }

    static Object redeem(Api.Call c) throws Api.Error {
        String id = c.required("offerID", "Please choose an offer.");
        Map<String, Object> found = null;
        for (Map<String, Object> o : ofCountry(c.store, c.user.country)) if (o.get("id").equals(id)) found = o;
        if (found == null) throw Api.notFound("offer");
        Map<String, Object> offer = found;
        if (!Boolean.TRUE.equals(offer.get("is_coupon"))) throw Api.refused("no_coupon", "This offer has no coupon: follow its link.");
        if (Boolean.TRUE.equals(offer.get("only_prime")) && !hasSubscription(c.user)) {
            throw Api.forbidden("This offer is for subscribers only.");
        }
        Map<String, String> coupons = c.store.offerState.coupons.computeIfAbsent(c.user.id, k -> new HashMap<>());
        coupons.computeIfAbsent(id, k -> offer.get("coupon_prefix") + "-" + Store.hex(3).toUpperCase(Locale.ROOT));
        return Json.obj("offer", toJson(c, offer));
    }

    private static boolean hasSubscription(Store.User user) {
        for (Map<String, Object> s : user.subscriptions) {
            Object expires = s.get("expires");
            if (!(expires instanceof Number) || ((Number) expires).longValue() > System.currentTimeMillis()) return true;
        }
        return false;
    }
}
