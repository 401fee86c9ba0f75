/*
 * Answers the reader app's store, library, review, promo-code, credit and checkout calls from the
 * JSON held in server.data, running each handler while holding a lock on that object so that
 * requests and markPaid see one consistent state. An order is priced from the stored products, not
 * from the client's TXNAMOUNT. A zero total that is not a subscription is settled at once. A
 * priced order never becomes paid through any route here, unlike the real Instamojo gateway, which
 * collects the money. In this class only markPaid settles such an order.
 */
package com.galridex.stub;

import com.galridex.stub.ReaderApiServer.Request;
import com.galridex.stub.ReaderApiServer.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/** Store, detail screens, checkout and payment (keys products, libraries, shop*; reads courses and users); an order stays unpaid over HTTP. */
public final class ShopEndpoints {

    private static final String RESOURCE = "galridex:resource";
    private static final String FILTER = RESOURCE + ".galridex:filter";

    private ShopEndpoints() {
    }

    static void register(ReaderApiServer server) {
        route(server, "GET", "bs/organizations/([^/]+)/categories/level(?:/v2)?", r -> categories(server, r));
        route(server, "GET", "bs/organizations/([^/]+)/subFilters(?:/v3)?", r -> items(server, r));
        route(server, "GET", "bs/organizations/([^/]+)/filters", r -> filters(server, r));
        route(server, "POST", "bs/users/add(Course|Book|Video|Package|Assessment)", r -> addToLibrary(server, r));
        route(server, "GET", "(courses|books|packages|videos|assessments)/description/([^/]+)", r -> description(server, r));
        route(server, "GET", "courses/([^/]+)/curriculum", r -> curriculum(server, r));
        route(server, "GET", "(?:courses|packages)/([^/]+)/(courses|books|assessments|videos)", r -> contents(server, r));
        route(server, "GET", "courses/([^/]+)/productVariants", r -> variants(server, r));
        route(server, "GET", "courses/([^/]+)/reviews", r -> reviews(server, r));
        route(server, "POST", "courses/([^/]+)/review", r -> writeReview(server, r));
        route(server, "POST", "courses/([^/]+)/review/([^/]+)/delete", r -> deleteReview(server, r));
        route(server, "GET", "promocodes/applicable/get", r -> applicablePromoCodes(server, r));
        route(server, "POST", "promocodes/([^/]+)/redeem", r -> redeem(server, r));
        route(server, "GET", "transactions/credits/applicable/get", r -> credits(server, r));
        route(server, "POST", "pretransactions", r -> preTransaction(server, r));
        route(server, "GET", "instamojo/([^/]+)/request/get", r -> instamojoRequest(server, r));
        route(server, "GET", "instamojo/([^/]+)/pay", r -> instamojoPage(server, r));
    }

    /** For a test's own call only: pays an unpaid order and grants its items (false when there is none such). */
    public static boolean markPaid(ReaderApiServer server, String orderId) {
        synchronized (server.data) {
            JSONObject order = order(server, orderId);
            if (order == null || order.optBoolean("paid")) {
                return false;
            }
            try {
                settle(server, order, "TEST");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return true;
        }
    }

    private static void route(ReaderApiServer server, String method, String regex, ReaderApiServer.Handler handler) {
        server.route(method, regex, request -> {
            synchronized (server.data) {
                return handler.handle(request);
            }
        });
    }

    // ---- store lists

    private static Response categories(ReaderApiServer server, Request r) throws JSONException {
        if (!isOrg(server, r)) return ReaderApiServer.error(404, "No such organisation");
        String key = FILTER + ((int) number(r.get("level"), 0) + 1);
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (JSONObject product : select(server, r, false)) {
            Object value = path(product, key);
            if (value != null) counts.merge(value.toString(), 1, Integer::sum);
        }
        JSONArray out = new JSONArray();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            out.put(new JSONObject().put("_id", new JSONObject().put(key, entry.getKey())).put("count", entry.getValue()));
        }
        return ReaderApiServer.json(out);
    }

    private static Response items(ReaderApiServer server, Request r) throws JSONException {
        if (!isOrg(server, r)) return ReaderApiServer.error(404, "No such organisation");
        List<JSONObject> list = select(server, r, true);
        JSONArray data = new JSONArray();
        for (JSONObject product : page(list, r)) data.put(view(server, product));
        return ReaderApiServer.json(new JSONObject().put("sub-home", new JSONObject().put("data", data).put("count", list.size())));
    }

    /** Filter types with each value's item count: price (Free or Paid) and language. */
    private static Response filters(ReaderApiServer server, Request r) throws JSONException {
        if (!isOrg(server, r)) return ReaderApiServer.error(404, "No such organisation");
        JSONObject out = new JSONObject();
        for (String type : new String[]{"price", "language"}) {
            Map<String, Integer> counts = new LinkedHashMap<>();
            for (JSONObject product : select(server, r, false)) {
                String label = label(product, type, r.get("country"));
                if (!label.isEmpty()) counts.merge(label, 1, Integer::sum);
            }
            JSONArray values = new JSONArray();
            for (Map.Entry<String, Integer> entry : counts.entrySet()) {
                values.put(new JSONObject().put("label", entry.getKey()).put("count", entry.getValue()));
            }
            if (values.length() > 0) out.put(type, values);
        }
        return ReaderApiServer.json(out);
    }

    /** Products of the request's type matching its queryData, searchQuery and (when asked) filters, sorted as asked. */
    private static List<JSONObject> select(ReaderApiServer server, Request r, boolean withFilters) throws JSONException {
        String type = kind(r.get("type"));
        String country = r.get("country");
        JSONObject query = object(r.get("queryData"));
        JSONObject filters = withFilters ? object(r.get("filters")) : new JSONObject();
        String search = r.get("searchQuery").toLowerCase(Locale.ROOT);
        List<JSONObject> list = new ArrayList<>();
        JSONArray products = array(server.data, "products");
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.getJSONObject(i);
            if (product.optString("type").equals(type) && matches(product, query) && passes(product, filters, country)
                    && product.optString("title").toLowerCase(Locale.ROOT).contains(search)) {
                list.add(product);
            }
        }
        String sortBy = r.get("sortBy");
        if (!sortBy.isEmpty()) {
            Comparator<JSONObject> order = sortBy.equals("price") ? Comparator.comparingDouble(p -> price(p, "price", country))
                    : Comparator.comparing(p -> p.optString(sortBy).toLowerCase(Locale.ROOT));
            list.sort(r.get("sortDir").matches("-1|desc") ? order.reversed() : order);
        }
        return list;
    }

    private static boolean matches(JSONObject product, JSONObject query) {
        for (Iterator<String> keys = query.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!String.valueOf(path(product, key)).equals(query.optString(key))) return false;
        }
        return true;
    }

    private static boolean passes(JSONObject product, JSONObject filters, String country) {
        for (Iterator<String> types = filters.keys(); types.hasNext(); ) {
            String type = types.next();
            JSONArray labels = filters.optJSONArray(type);
            if (labels != null && labels.length() > 0 && !contains(labels, label(product, type, country))) return false;
        }
        return true;
    }

    private static String label(JSONObject product, String filterType, String country) {
        if (filterType.equals("price")) return isFree(product, country) ? "Free" : "Paid";
        return product.optString(filterType);
    }

    private static Response description(ReaderApiServer server, Request r) throws JSONException {
        String type = kind(r.match.group(1));
        String webUrl = decode(r.match.group(2));
        JSONArray products = array(server.data, "products");
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.getJSONObject(i);
            if (product.optString("type").equals(type) && product.optString("webUrl").equals(webUrl)) {
                return ReaderApiServer.json(new JSONObject().put("data", new JSONArray().put(view(server, product))));
            }
        }
        return ReaderApiServer.error(404, "No such item");
    }

    /** A package's (or package course's) items of one type. */
    private static Response contents(ReaderApiServer server, Request r) throws JSONException {
        JSONObject owner = product(server, r.match.group(1));
        if (owner == null) return ReaderApiServer.error(404, "No such package");
        String type = kind(r.match.group(2));
        JSONArray ids = owner.optJSONArray("contents");
        JSONArray data = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject item = product(server, ids.getString(i));
            if (item != null && item.optString("type").equals(type)) data.put(view(server, item));
        }
        return ReaderApiServer.json(new JSONObject().put("data", data));
    }

    /** The sections of the course's table of contents (the courses key), each with its items as children. */
    private static Response curriculum(ReaderApiServer server, Request r) throws JSONException {
        if (product(server, r.match.group(1)) == null) return ReaderApiServer.error(404, "No such course");
        JSONArray toc = array(object(object(server.data, "courses"), r.match.group(1)), "toc");
        JSONArray data = new JSONArray();
        for (int i = 0; i < toc.length(); i++) {
            JSONArray items = array(toc.getJSONObject(i), "items");
            JSONArray children = new JSONArray();
            for (int j = 0; j < items.length(); j++) children.put(outline(items.getJSONObject(j)));
            data.put(outline(toc.getJSONObject(i)).put("children", children));
        }
        return ReaderApiServer.json(new JSONObject().put("data", data));
    }

    private static JSONObject outline(JSONObject entry) throws JSONException {
        return new JSONObject().put("_id", entry.optString("_id")).put("type", entry.optString("type", "label")).put("title", entry.optString("title"));
    }

    private static Response variants(ReaderApiServer server, Request r) throws JSONException {
        JSONObject course = product(server, r.match.group(1));
        if (course == null) return ReaderApiServer.error(404, "No such course");
        return ReaderApiServer.json(new JSONObject().put("data", array(course, "productVariants")));
    }

    /** A product as the store answers it: ratings from its reviews and the resource fields the package lists read. */
    private static JSONObject view(ReaderApiServer server, JSONObject product) throws JSONException {
        JSONObject out = new JSONObject(product.toString());
        JSONArray reviews = object(server.data, "shopReviews").optJSONArray(product.optString("_id"));
        if (reviews != null && reviews.length() > 0) {
            double sum = 0;
            for (int i = 0; i < reviews.length(); i++) sum += reviews.getJSONObject(i).optDouble("rating", 0);
            out.put("rating", String.format(Locale.US, "%.1f", sum / reviews.length())).put("totalRatings", reviews.length());
        }
        JSONObject resource = ensureObject(out, RESOURCE);
        resource.put("id", product.optString("_id")).put("galridex:title", product.optString("title"))
                .put("galridex:publisher", product.optString("publisher")).put("galridex:authors", product.optString("authors"))
                .put("galridex:totalQuestions", product.optString("totalQuestions"))
                .put("galridex:subject-category", resource.optString("galridex:filter1"));
        return out;
    }

    // ---- library

    /** Adds a free item, or one a valid coupon (affiliateCode) covers in full, to the user's library. */
    private static Response addToLibrary(ReaderApiServer server, Request r) throws JSONException {
        JSONObject user = server.user(r);
        if (user == null) return ReaderApiServer.sessionTimeOut();
        String kind = r.match.group(1).toLowerCase(Locale.ROOT);
        JSONObject product = product(server, r.get(kind + "Id"));
        if (product == null || !product.optString("type").equals(kind)) return fail(404, "No such " + kind, "NO_SUCH_ITEM");
        String country = r.get("country");
        if (!isFree(product, country)) {
            double price = price(product, "price", country);
            JSONArray items = new JSONArray().put(product);
            JSONObject coupon = promoCode(server, r.get("affiliateCode"));
            String refusal = coupon == null ? "This item is not free" : promoRefusal(coupon, price, items);
            if (refusal == null && discount(server, coupon, price, items, country) < price) refusal = "This coupon does not cover the whole price";
            if (refusal != null) return fail(403, refusal, coupon == null ? "NOT_FREE" : "COUPON_REFUSED");
        }
        grant(server, user.getString("_id"), product.getString("_id"));
        return ReaderApiServer.json(new JSONObject().put("success", true).put(kind + "Id", product.getString("_id")));
    }

    private static void grant(ReaderApiServer server, String userId, String productId) throws JSONException {
        JSONArray owned = ensureArray(ensureObject(server.data, "libraries"), userId);
        if (!contains(owned, productId)) owned.put(productId);
    }

    private static boolean owns(ReaderApiServer server, String userId, String productId) {
        JSONArray owned = object(server.data, "libraries").optJSONArray(userId);
        return owned != null && contains(owned, productId);
    }

    // ---- reviews

    private static Response reviews(ReaderApiServer server, Request r) throws JSONException {
        String courseId = r.match.group(1);
        if (product(server, courseId) == null) return ReaderApiServer.error(404, "No such course");
        List<JSONObject> list = new ArrayList<>();
        JSONArray reviews = array(object(server.data, "shopReviews"), courseId);
        for (int i = 0; i < reviews.length(); i++) list.add(reviews.getJSONObject(i));
        list.sort(Comparator.comparing((JSONObject o) -> !o.optBoolean("featured")).thenComparingLong(o -> -o.optLong("createdAt")));
        JSONArray data = new JSONArray();
        for (JSONObject review : page(list, r)) {
            JSONObject out = new JSONObject(review.toString());
            JSONObject owner = userById(server, review.optString("ownerId"));
            if (owner != null) out.put("ownerName", owner.optString("name")).put("profilePic", owner.optString("profilePic"));
            data.put(out.put("verifiedPurchase", owns(server, review.optString("ownerId"), courseId)));
        }
        return ReaderApiServer.json(new JSONObject().put("data", data));
    }

    /** One review a user and course: a rating of 1 to 5 stars and some text. */
    private static Response writeReview(ReaderApiServer server, Request r) throws JSONException {
        JSONObject user = server.user(r);
        if (user == null) return ReaderApiServer.sessionTimeOut();
        String courseId = r.match.group(1);
        JSONObject course = product(server, courseId);
        if (course == null || !course.optBoolean("allowReview")) return fail(403, "This course takes no reviews", "REVIEWS_CLOSED");
        double rating = number(r.get("rating"), 0);
        String text = r.get("review").trim();
        if (rating < 1 || rating > 5) return fail(400, "Give the course 1 to 5 stars", "RATING_REQUIRED");
        if (text.isEmpty()) return fail(400, "Write a few words about the course", "REVIEW_REQUIRED");
        JSONArray reviews = ensureArray(ensureObject(server.data, "shopReviews"), courseId);
        String userId = user.getString("_id");
        if (indexOf(reviews, "ownerId", userId) >= 0) return fail(409, "You have reviewed this course already", "REVIEW_EXISTS");
        JSONObject review = new JSONObject().put("_id", "review-" + UUID.randomUUID()).put("ownerId", userId)
                .put("ownerName", user.optString("name")).put("rating", rating).put("review", text)
                .put("createdAt", System.currentTimeMillis()).put("featured", false);
        reviews.put(review);
        return ReaderApiServer.json(review);
    }

    private static Response deleteReview(ReaderApiServer server, Request r) throws JSONException {
        JSONObject user = server.user(r);
        if (user == null) return ReaderApiServer.sessionTimeOut();
        JSONArray reviews = array(object(server.data, "shopReviews"), r.match.group(1));
        int index = indexOf(reviews, "_id", r.match.group(2));
        if (index < 0) return fail(404, "No such review", "NO_SUCH_REVIEW");
        if (!reviews.getJSONObject(index).optString("ownerId").equals(user.getString("_id"))) return fail(403, "This review is not yours", "NOT_OWNER");
        reviews.remove(index);
        return ReaderApiServer.json(new JSONObject().put("success", true));
    }

    // ---- promo codes and credits

    private static Response applicablePromoCodes(ReaderApiServer server, Request r) throws JSONException {
        if (server.user(r) == null) return ReaderApiServer.sessionTimeOut();
        double amount = number(r.get("amount"), 0);
        JSONArray items = list(r.get("items"));
        JSONArray codes = array(server.data, "shopPromoCodes");
        JSONArray out = new JSONArray();
        for (int i = 0; i < codes.length(); i++) {
            JSONObject promo = codes.getJSONObject(i);
            if (promo.optBoolean("listed") && promoRefusal(promo, amount, items) == null) {
                out.put(new JSONObject().put("_id", promo.getString("_id")).put("code", promo.getString("code"))
                        .put("description", promo.optString("description")));
            }
        }
        return ReaderApiServer.json(out);
    }

    /** Answers 200 either way: {valid, _id, discount, total} or {valid: false, error}. */
    private static Response redeem(ReaderApiServer server, Request r) throws JSONException {
        if (server.user(r) == null) return ReaderApiServer.sessionTimeOut();
        JSONObject promo = promoCode(server, decode(r.match.group(1)));
        double amount = number(r.get("amount"), 0);
        JSONArray items = list(r.get("itemsData"));
        String refusal = promoRefusal(promo, amount, items);
        if (refusal != null) return ReaderApiServer.json(new JSONObject().put("valid", false).put("error", refusal));
        double discount = discount(server, promo, amount, items, r.get("countryCode"));
        return ReaderApiServer.json(new JSONObject().put("valid", true).put("_id", promo.getString("_id")).put("code", promo.getString("code"))
                .put("discount", discount).put("total", round(amount - discount)));
    }

    private static JSONObject promoCode(ReaderApiServer server, String code) {
        JSONArray codes = array(server.data, "shopPromoCodes");
        for (int i = 0; i < codes.length(); i++) {
            if (codes.optJSONObject(i).optString("code").equalsIgnoreCase(code)) return codes.optJSONObject(i);
        }
        return null;
    }

    /** Why a promo code cannot be used on this amount and these items, or null when it can. */
    private static String promoRefusal(JSONObject promo, double amount, JSONArray items) {
        if (promo == null) return "This promo code is not valid";
        JSONObject validTill = promo.optJSONObject("validTill");
        if (validTill != null && time(validTill.optString("$date")) < System.currentTimeMillis()) return "This promo code has expired";
        if (amount < promo.optDouble("minAmount", 0)) return "This promo code needs an order of " + format(promo.optDouble("minAmount")) + " or more";
        JSONArray productIds = promo.optJSONArray("productIds");
        for (int i = 0; productIds != null && i < items.length(); i++) {
            if (contains(productIds, items.optJSONObject(i).optString("_id"))) return null;
        }
        return productIds == null ? null : "This promo code does not apply to these items";
    }

    /** A percentage of the amount (of its items' prices when the code names products) or a flat sum, at most the amount. */
    private static double discount(ReaderApiServer server, JSONObject promo, double amount, JSONArray items, String country) {
        double basis = amount;
        JSONArray productIds = promo.optJSONArray("productIds");
        if (productIds != null) {
            basis = 0;
            for (int i = 0; i < items.length(); i++) {
                if (contains(productIds, items.optJSONObject(i).optString("_id"))) basis += linePrice(server, items.optJSONObject(i), country, false);
            }
        }
        double off = promo.optString("type").equals("flat") ? promo.optDouble("value", 0) : basis * promo.optDouble("value", 0) / 100;
        return round(Math.min(off, Math.min(basis, amount)));
    }

    private static Response credits(ReaderApiServer server, Request r) throws JSONException {
        JSONObject user = server.user(r);
        if (user == null) return ReaderApiServer.sessionTimeOut();
        long credits = creditsApplicable(server, user.getString("_id"), number(r.get("amount"), 0));
        double value = object(server.data, "shopCredits").optDouble("monetaryValue", 1);
        return ReaderApiServer.json(new JSONObject().put("creditsApplicable", credits).put("creditsValue", round(credits * value))
                .put("monetaryValue", format(value)));
    }

    /** The user's credits usable on an amount: at most the balance and maxPercent of the amount. */
    private static long creditsApplicable(ReaderApiServer server, String userId, double amount) {
        JSONObject settings = object(server.data, "shopCredits");
        double cap = Math.floor(amount * settings.optDouble("maxPercent", 100) / 100 / settings.optDouble("monetaryValue", 1));
        return Math.max(0, Math.min(object(settings, "balances").optLong(userId, 0), (long) cap));
    }

    // ---- checkout and payment

    /** Records an order unpaid with the server's own total; a zero total is settled at once (not a subscription). */
    private static Response preTransaction(ReaderApiServer server, Request r) throws JSONException {
        JSONObject order = object(r.get("transaction"));
        JSONObject user = server.user(r);
        if (user == null && !order.optBoolean("singleClickCheckout")) return ReaderApiServer.sessionTimeOut();
        String orderId = order.optString("ORDERID");
        if (orderId.isEmpty()) return fail(400, "The order has no ORDERID", "NO_ORDER_ID");
        if (order(server, orderId) != null) return fail(409, "This order exists already", "ORDER_EXISTS");
        JSONArray items = array(order, "items");
        if (items.length() == 0) return fail(400, "The order has no items", "NO_ITEMS");
        boolean recurring = r.get("allowSub").equals("true");
        String country = order.optString("countryCode");
        double total = 0;
        for (int i = 0; i < items.length(); i++) {
            if (product(server, items.getJSONObject(i).optString("_id")) == null) return fail(400, "No such item in the store", "NO_SUCH_ITEM");
            total += linePrice(server, items.getJSONObject(i), country, recurring);
        }
        if (user != null) order.put("userId", user.getString("_id"));
        else order.remove("userId");
        if (!order.optString("promocode").isEmpty()) {
            JSONObject promo = promoCode(server, order.getString("promocode"));
            String refusal = promoRefusal(promo, total, items);
            if (refusal != null) return fail(400, refusal, "PROMO_REFUSED");
            total -= discount(server, promo, total, items, country);
        }
        long credits = user == null ? 0 : Math.min(order.optLong("creditsUsed", 0), creditsApplicable(server, user.getString("_id"), total));
        total = round(Math.max(0, total - credits * object(server.data, "shopCredits").optDouble("monetaryValue", 1)));
        if (order.optDouble("TXNAMOUNT", 0) <= 0 && total > 0) return fail(400, "This order is not free: " + format(total) + " is due", "AMOUNT_DUE");
        order.put("creditsApplied", credits).put("total", total).put("paid", false).put("status", "unpaid")
                .put("createdDate", new JSONObject().put("$date", iso(new Date())));
        ensureArray(server.data, "shopOrders").put(order);
        if (total == 0 && !recurring) settle(server, order, "FREE");
        return ReaderApiServer.json(new JSONObject().put("success", true).put("ORDERID", orderId).put("status", order.getString("status")));
    }

    /** An order line's price: its plan's when it names one; a subscription adds the setup fee and skips a trial's price. */
    private static double linePrice(ReaderApiServer server, JSONObject item, String country, boolean recurring) {
        JSONObject product = product(server, item.optString("_id"));
        if (product == null) return 0;
        JSONArray plans = array(product, "productVariants");
        for (int i = 0; i < plans.length(); i++) {
            JSONArray validities = array(plans.optJSONObject(i), "validityVariants");
            int index = indexOf(validities, "_id", item.optString("vid"));
            if (index >= 0) {
                JSONObject validity = validities.optJSONObject(index);
                double price = recurring && validity.optBoolean("freeTrial") ? 0 : validity.optDouble("price", 0);
                return price + (recurring ? validity.optDouble("setupFee", 0) : 0);
            }
        }
        return price(product, "price", country);
    }

    private static void settle(ReaderApiServer server, JSONObject order, String paymentMode) throws JSONException {
        String userId = order.optString("userId");
        if (userId.isEmpty()) {
            userId = buyer(server, order);
            order.put("userId", userId);
        }
        JSONArray items = array(order, "items");
        for (int i = 0; i < items.length(); i++) grant(server, userId, items.getJSONObject(i).getString("_id"));
        JSONObject balances = ensureObject(ensureObject(server.data, "shopCredits"), "balances");
        if (order.optLong("creditsApplied") > 0) balances.put(userId, balances.optLong(userId) - order.optLong("creditsApplied"));
        order.put("paid", true).put("status", "paid").put("PAYMENTMODE", paymentMode).put("TXNID", "TXN-" + order.getString("ORDERID"))
                .put("isOrderProcessed", true);
    }

    /** The user a guest's order belongs to, found by email or made for it (with a password nobody knows). */
    private static String buyer(ReaderApiServer server, JSONObject order) throws JSONException {
        JSONArray users = ensureArray(server.data, "users");
        String email = order.optString("userEmail");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).optString("email").equalsIgnoreCase(email)) return users.getJSONObject(i).getString("_id");
        }
        String userId = "user-" + UUID.randomUUID();
        users.put(new JSONObject().put("_id", userId).put("email", email).put("password", UUID.randomUUID().toString())
                .put("name", order.optString("userName")).put("fname", order.optString("userName")).put("phone", order.optString("userPhone")));
        return userId;
    }

    /** The Instamojo payment request of an order: its link is the stand-in's own page, which takes no payment. */
    private static Response instamojoRequest(ReaderApiServer server, Request r) throws JSONException {
        String orderId = decode(r.match.group(1));
        JSONObject order = order(server, orderId);
        if (order == null) return new Response(400, "No such order");
        if (!order.optBoolean("singleClickCheckout")) {
            JSONObject user = server.user(r);
            if (user == null) return ReaderApiServer.sessionTimeOut();
            if (!user.getString("_id").equals(order.optString("userId"))) return new Response(400, "This order is not yours");
        }
        if (!order.optString("paymentGateway").equalsIgnoreCase("instamojo")) return new Response(400, "This order is not paid through Instamojo");
        String base = System.getProperty("galridex.api.base", "https://localhost" + ReaderApiServer.ROOT);
        // Instamojo's real payment requests have a gateway-issued id and a longurl to its hosted
        // checkout. Here the id is simply PR- plus the ORDERID, and longurl points back at this
        // server's own pay route. The status reads Completed only after something in this process
        // has marked the order paid.
        JSONObject request = new JSONObject().put("id", "PR-" + orderId).put("amount", format(order.optDouble("TXNAMOUNT", 0)))
                .put("buyer_name", order.optString("userName")).put("email", order.optString("userEmail")).put("phone", order.optString("userPhone"))
                .put("status", order.optBoolean("paid") ? "Completed" : "Pending").put("longurl", base + "instamojo/" + orderId + "/pay");
        return ReaderApiServer.json(new JSONObject().put("success", true).put("payment_request", request));
    }

    /** The payment page: it says an unpaid order stays unpaid; for a paid one it calls the app's success callback. */
    private static Response instamojoPage(ReaderApiServer server, Request r) throws JSONException {
        JSONObject order = order(server, decode(r.match.group(1)));
        String body;
        if (order == null) {
            body = "<p>No such order.</p>";
        } else if (!order.optBoolean("paid")) {
            body = "<p>Payment not made: this stand-in takes no payments, so order " + order.getString("ORDERID")
                    + " stays unpaid.</p><button onclick=\"Instamojo.failure()\">Back</button>";
        } else if (order.optBoolean("singleClickCheckout")) {
            String userId = order.getString("userId");
            JSONObject user = userById(server, userId);
            JSONObject org = server.data.optJSONObject("org");
            JSONObject login = new JSONObject().put("_id", org == null ? "" : org.optString("_id")).put("userId", userId)
                    .put("authToken", server.newSession(userId)).put("userEmail", user == null ? "" : user.optString("email"))
                    .put("phone", user == null ? "" : user.optString("phone"));
            body = "<script>Instamojo.successSingleCheckout(" + JSONObject.quote(login.toString()) + ");</script>";
        } else {
            body = "<script>Instamojo.success();</script>";
        }
        return new Response(order == null ? 404 : 200, "<html><body>" + body + "</body></html>");
    }

    // ---- helpers

    private static boolean isOrg(ReaderApiServer server, Request r) {
        JSONObject org = server.data.optJSONObject("org");
        return org == null || org.optString("_id").equals(r.match.group(1));
    }

    /** The app's item type (courses, eBooks, assessments, videos, packages) as a product type. */
    private static String kind(String type) {
        String singular = type.toLowerCase(Locale.ROOT).replaceAll("s$", "");
        return singular.equals("ebook") ? "book" : singular;
    }

    private static boolean isFree(JSONObject product, String country) {
        return price(product, "price", country) == 0 || price(product, "mrp", country) == 0;
    }

    private static double price(JSONObject product, String field, String country) {
        JSONObject prices = product.optJSONObject("countryPrices");
        JSONObject countryPrices = prices == null ? null : prices.optJSONObject(country);
        return (countryPrices != null ? countryPrices : product).optDouble(field, 0);
    }

    private static JSONObject product(ReaderApiServer server, String id) {
        JSONArray products = array(server.data, "products");
        int index = indexOf(products, "_id", id);
        return index < 0 ? null : products.optJSONObject(index);
    }

    private static JSONObject order(ReaderApiServer server, String orderId) {
        JSONArray orders = array(server.data, "shopOrders");
        int index = indexOf(orders, "ORDERID", orderId);
        return index < 0 ? null : orders.optJSONObject(index);
    }

    private static JSONObject userById(ReaderApiServer server, String userId) {
        JSONArray users = server.data.optJSONArray("users");
        int index = users == null ? -1 : indexOf(users, "_id", userId);
        return index < 0 ? null : users.optJSONObject(index);
    }

    private static int indexOf(JSONArray array, String key, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (array.optJSONObject(i) != null && array.optJSONObject(i).optString(key).equals(value)) return i;
        }
        return -1;
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (array.optString(i).equals(value)) return true;
        }
        return false;
    }

    /** A value inside nested objects, its keys joined by dots, e.g. "galridex:resource.galridex:filter1". */
    private static Object path(JSONObject object, String dotted) {
        Object value = object;
        for (String key : dotted.split("\\.")) value = value instanceof JSONObject ? ((JSONObject) value).opt(key) : null;
        return value;
    }

    private static <T> List<T> page(List<T> list, Request r) {
        int skip = Math.min(list.size(), Math.max(0, (int) number(r.get("skip"), 0)));
        int limit = (int) number(r.get("limit"), list.size());
        return list.subList(skip, Math.min(list.size(), skip + Math.max(0, limit)));
    }

    private static JSONArray array(JSONObject object, String key) {
        JSONArray array = object.optJSONArray(key);
        return array != null ? array : new JSONArray();
    }

    private static JSONObject object(JSONObject object, String key) {
        JSONObject value = object.optJSONObject(key);
        return value != null ? value : new JSONObject();
    }

    /** The array under a key, put there when missing. */
    private static JSONArray ensureArray(JSONObject object, String key) throws JSONException {
        if (object.optJSONArray(key) == null) object.put(key, new JSONArray());
        return object.getJSONArray(key);
    }

    /** The object under a key, put there when missing. */
    private static JSONObject ensureObject(JSONObject object, String key) throws JSONException {
        if (object.optJSONObject(key) == null) object.put(key, new JSONObject());
        return object.getJSONObject(key);
    }

    private static JSONObject object(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static JSONArray list(String json) {
        try {
            return new JSONArray(json);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private static double number(String value, double fallback) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private static String format(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.format(Locale.US, "%.2f", value);
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    private static Response fail(int status, String message, String errorCode) throws JSONException {
        return new Response(status, new JSONObject().put("message", message).put("errorCode", errorCode).toString());
    }

    private static SimpleDateFormat isoFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static String iso(Date date) {
        return isoFormat().format(date);
    }

    private static long time(String iso) {
        try {
            return isoFormat().parse(iso).getTime();
        } catch (ParseException e) {
            return Long.MAX_VALUE;
        }
    }
}
