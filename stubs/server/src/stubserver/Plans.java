// Stand-in for the app's backend server (HTTP API + XMPP): what is paid for. A parent's subscription
// comes only from a purchase that the app store has recorded as paid: the stand-in asks the store's
// records, which only a test supplies (StandInServer.useStoreRecords); its own records have nothing
// paid, so by default every receipt is refused (unpaid) and nothing is validated. A teacher's quote
// request is recorded and shows on the klass as a pending licence; a licence key is always refused
// (Accounts); a card payment (stripe.create_payment_intent) creates a payment intent that nothing
// here ever marks paid, so no plan changes and no order is paid.
package stubserver;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Plans {

    private Plans() {
    }

    static final class State {
        /** The app store's records (supplied by tests only); these have no purchase paid. */
        StandInServer.StoreRecords storeRecords = (productId, purchaseToken) -> false;
        /** Quote requests by klass ID (the last one). */
        final Map<String, Map<String, Object>> quotes = new LinkedHashMap<>();
        /** Card payment intents by ID; none is ever paid. */
        final Map<String, Map<String, Object>> paymentIntents = new LinkedHashMap<>();
    }

    static void register(Api.Table t) {
        t.user("user.subscribe", Plans::subscribe);
        t.user("user.update_subscription", Plans::updateSubscription);
        t.user("user.unsubscribe", Plans::unsubscribe);
        t.user("app.validate_subscription_android", Plans::validate);
        t.user("klass.request_quote", Plans::requestQuote);
        t.user("stripe.create_payment_intent", Plans::createPaymentIntent);
        t.user("stripe.ephemeral_key", Plans::ephemeralKey);
    }

    /** The licence fields of a klass (KRKlass.build): a quote request makes the licence pending. */
    static void addLicence(Store store, Klasses.Klass k, Map<String, Object> json) {
        Map<String, Object> quote = store.plans.quotes.get(k.id);
        if (quote == null) return;
        json.put("licenceID", quote.get("id"));
        json.put("licence_status", "pending");
    }

    // ---- parent subscriptions ----

    private static Map<String, Object> subscription(Api.Call c, String id) throws Api.Error {
        for (Map<String, Object> s : c.user.subscriptions) if (s.get("id").equals(id)) return s;
        throw Api.notFound("subscription");
    }

    /** The subscription bought with this purchase token, made from the store's record if there is none yet; null if unpaid. */
    private static Map<String, Object> fromStore(Api.Call c, String productId, String token) throws Api.Error {
        if (!c.store.plans.storeRecords.paid(productId, token)) return null;
        for (Store.User u : c.store.users.values()) {
            for (Map<String, Object> s : u.subscriptions) {
                if (!token.equals(s.get("transactionID"))) continue;
                if (u != c.user) throw Api.forbidden("This purchase belongs to another account.");
                return s;
            }
        }
        Map<String, Object> product = c.store.products.get(productId);
        long now = System.currentTimeMillis();
        long period = productId.contains(".year.") ? 365L : 31L;
        Map<String, Object> s = Json.obj("id", Store.newId(), "userID", c.user.id, "productID", productId, "platform", "android",
                "transactionID", token, "purchased", now, "expires", now + period * 24 * 60 * 60 * 1000,
                "is_trial", false, "is_disabled", false, "unlimited", false,
                "price", product.get("price"), "unit", product.get("currency"));
        c.user.subscriptions.add(s);
        StandInServer.log("subscription " + s.get("id") + " (" + productId + ") for " + c.user.id);
        return s;
    }

    private static void students(Api.Call c, Map<String, Object> s) throws Api.Error {
        String student = c.param("studentID");
        String other = c.param("otherStudentID");
        if (other != null && !other.isEmpty() && !String.valueOf(s.get("productID")).contains("family")
                && !String.valueOf(s.get("productID")).contains("plus")) {
            throw Api.refused("one_student", "This subscription covers one child only.");
        }
        if (student != null && !student.isEmpty()) s.put("studentID", student);
        if (other != null) {
            if (other.isEmpty()) s.remove("otherStudentID");
            else s.put("otherStudentID", other);
        }
    }

    static Object subscribe(Api.Call c) throws Api.Error {
        String productId = c.required("productID", "Please choose a subscription.");
        if (!c.store.products.containsKey(productId) || !(productId.contains(".month.") || productId.contains(".year."))) {
            throw Api.notFound("subscription");
        }
        String receipt = c.required("receipt", "The store sent no receipt for this purchase.");
        Map<String, Object> s = fromStore(c, productId, receipt);
        if (s == null) {
            StandInServer.log("store receipt not paid: " + productId);
            throw Api.refused("purchase_not_verified", "The store has no payment for this subscription.");
        }
        students(c, s);
        String klassId = c.param("klassID");
        if (klassId != null && !klassId.isEmpty()) s.put("klassID", klassId);
        // A new store subscription for a child replaces (upgrades) the one the child had.
        long now = System.currentTimeMillis();
        for (Map<String, Object> other : c.user.subscriptions) {
            if (other != s && s.get("studentID") != null && s.get("studentID").equals(other.get("studentID"))
                    && ((Number) other.get("expires")).longValue() > now) {
                other.put("expires", now);
                other.put("is_disabled", true);
            }
        }
        return Json.obj("subscriptions", c.user.subscriptions);
    }

    static Object updateSubscription(Api.Call c) throws Api.Error {
        Map<String, Object> s = subscription(c, c.required("id", "Please choose a subscription."));
        students(c, s);
        return Json.obj("subscriptions", c.user.subscriptions);
    }

    /** The subscription is not renewed any more; it stays valid until it expires. */
    static Object unsubscribe(Api.Call c) throws Api.Error {
        Map<String, Object> s = subscription(c, c.required("id", "Please choose a subscription."));
        s.put("is_disabled", true);
        return Json.obj("subscriptions", c.user.subscriptions);
    }

    /** Receipts ({productID: purchaseToken}) that the store has as paid become subscriptions; the others are ignored. */
    static Object validate(Api.Call c) throws Api.Error {
        Map<String, Object> receipts = c.param("tokens") == null ? Json.obj() : c.object("tokens");
        for (Map.Entry<String, Object> receipt : receipts.entrySet()) {
            if (fromStore(c, receipt.getKey(), String.valueOf(receipt.getValue())) == null) {
                StandInServer.log("store receipt not paid: " + receipt.getKey());
            }
        }
        return Json.obj("subscriptions", c.user.subscriptions);
    }

    // ---- teacher plans ----

    private static Klasses.Klass adminKlass(Api.Call c) throws Api.Error {
        Klasses.Klass k = Klasses.klass(c, "klassID");
        String role = k.members.get(c.user.id).role;
        if (!role.equals("owner") && !role.equals("admin")) throw Api.forbidden("Only the klass's admins can change its plan.");
        return k;
    }

    static Object requestQuote(Api.Call c) throws Api.Error {
        Klasses.Klass k = adminKlass(c);
        String productId = c.required("productID", "Please choose a plan.");
        if (!productId.startsWith("klass.") || !c.store.products.containsKey(productId)) throw Api.notFound("plan");
        String name = c.required("billingName", "Please enter the name for the quote.");
        String email = c.required("billingEmail", "Please enter the e-mail address for the quote.");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw Api.refused("invalid_email", "This e-mail address is not valid.");
        String address = c.required("billingAddress", "Please enter the address for the quote.");
        Map<String, Object> quote = Json.obj("id", "Q-" + Store.hex(4).toUpperCase(Locale.ROOT), "klassID", k.id, "productID", productId,
                "userID", c.user.id, "billingName", name, "billingEmail", email, "billingAddress", address, "at", System.currentTimeMillis());
        c.store.plans.quotes.put(k.id, quote);
        StandInServer.log("quote " + quote.get("id") + " requested for klass " + k.id + " (" + productId + ") to " + email);
        Map<String, Object> klass = Klasses.toJson(c.store, k, c.user.id);
        addLicence(c.store, k, klass);
        return Json.obj("klass", klass);
    }

    /**
     * A card payment intent for a teacher plan ("licence") or a klassbook order ("klassbook"). It
     * waits for a payment method and nothing on the stand-in ever confirms it, so it is never paid.
     */
    static Object createPaymentIntent(Api.Call c) throws Api.Error {
        String productId = c.required("productID", "Please choose what to buy.");
        Map<String, Object> product = c.store.products.get(productId);
        if (product == null) throw Api.notFound("product");
        String type = c.required("type", "The payment has no type.");
        Map<String, Object> intent = Json.obj("id", "pi_" + Store.hex(12), "productID", productId, "type", type,
                "userID", c.user.id, "currency", product.get("currency"), "status", "requires_payment_method");
        double amount;
        if (type.equals("licence")) {
            if (!productId.startsWith("klass.")) throw Api.refused("invalid_product", "This is not a klass plan.");
            if (c.param("klassID") != null) intent.put("klassID", adminKlass(c).id);
            amount = ((Number) product.get("price")).doubleValue();
        } else if (type.equals("klassbook")) {
            Map<String, Object> order = Books.placeOrder(c, product);
            intent.put("orderID", order.get("id"));
            amount = ((Number) order.get("total_amount")).doubleValue();
        } else {
            throw Api.refused("invalid_type", "This kind of payment is not known.");
        }
        intent.put("amount", Math.round(amount * 100));
        intent.put("secret", intent.get("id") + "_secret_" + Store.hex(12));
        c.store.plans.paymentIntents.put((String) intent.get("id"), intent);
        StandInServer.log("payment intent " + intent.get("id") + " (" + type + ", " + productId + ") waits for a payment that never comes");
        return Json.obj("secret", intent.get("secret"), "balance", 0);
    }

    /** An ephemeral key of the user's payment customer, as the payment library reads it (raw JSON). */
    static Object ephemeralKey(Api.Call c) {
        long now = System.currentTimeMillis() / 1000;
        Map<String, Object> key = Json.obj("id", "ephkey_" + Store.hex(12), "object", "ephemeral_key",
                "secret", "ek_test_" + Store.hex(16), "created", now, "expires", now + 3600, "livemode", false,
                "associated_objects", List.of(Json.obj("type", "customer", "id", "cus_" + c.user.id)));
        return Json.obj("key", Json.write(key));
    }
}
