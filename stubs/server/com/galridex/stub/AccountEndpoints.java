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
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.galridex.stub.ReaderApiServer.error;
import static com.galridex.stub.ReaderApiServer.json;
import static com.galridex.stub.ReaderApiServer.sessionTimeOut;

/**
 * Start and sign-in, home sections and profile: the organisation, users, sign-up, codes and OTPs,
 * profile and uploads, access codes, archived courses, affiliates, purchases, subscriptions, wallet and push tokens.
 * Owns the keys "users", "org" and "account*"; shipped dates written "now-3d" / "now+5d" are set at start.
 */
final class AccountEndpoints {

    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final Pattern RELATIVE_DATE = Pattern.compile("now([+-]\\d+)d");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final String[] PROTECTED = {"_id", "email", "password", "role", "isAffiliate", "emailVerified",
            "phoneVerified", "referCode", "referCodeDeepLink", "profilePic", "profilePicVersion", "createdDate"};
    private static final Random RANDOM = new Random();

    private AccountEndpoints() {
    }

    static void register(ReaderApiServer server) {
        for (Iterator<String> keys = server.data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (key.equals("users") || key.startsWith("account")) {
                resolveDates(server.data.opt(key));
            }
        }
        server.route("GET", "organizations/getByDomain", r -> organization(server, r));
        server.route("POST", "login", r -> login(server, r));
        server.route("POST", "signup", r -> signUp(server, r));
        server.route("POST", "users/resetPassword/v[12]", r -> resetPassword(server, r));
        server.route("GET", "user/getById", r -> signedIn(server, r, user -> json(publicUser(server, user))));
        server.route("GET", "user/get", r -> signedIn(server, r, user -> userByEmail(server, r, user)));
        server.route("POST", "users/emailVerify/sendEmail", r -> signedIn(server, r, user -> sendEmailCode(server, r, user)));
        server.route("POST", "users/emailVerify/verifyCode", r -> signedIn(server, r, user -> verifyEmailCode(server, r, user)));
        server.route("POST", "signup/mobile/sendotp", r -> sendOtp(server, r));
        server.route("POST", "users/becomeAffiliate", r -> signedIn(server, r, user -> becomeAffiliate(server, user)));
        server.route("POST", "users/([^/]+)/profile", r -> signedIn(server, r, user -> updateProfile(server, r, user)));
        server.route("POST", "users/([^/]+)/uploadpic", r -> signedIn(server, r, user -> uploadPicture(server, r, user)));
        server.route("POST", "users/([^/]+)/uploadField", r -> signedIn(server, r, user -> uploadField(server, r, user)));
        server.route("POST", "fcm/token", r -> saveDeviceToken(server, r));
        server.route("POST", "accesscodes/([^/]+)/redeem", r -> signedIn(server, r, user -> redeemAccessCode(server, r, user)));
        server.route("POST", "courses/([^/]+)/(archive|unarchive)", r -> signedIn(server, r, user -> archiveCourse(server, r, user)));
        server.route("GET", "affiliates/(links|codes)", r -> signedIn(server, r, user -> affiliateItems(server, r, user)));
        server.route("GET", "users/affiliate/sales", r -> signedIn(server, r, user -> affiliateSales(server, r, user)));
        server.route("GET", "users/transactions/get", r -> signedIn(server, r, user -> purchases(server, r, user)));
        server.route("GET", "users/subscriptions/get", r -> signedIn(server, r, user -> subscriptions(server, r, user)));
        server.route("GET", "users/wallet/transactions/get", r -> signedIn(server, r, user -> wallet(server, r, user)));
    }

    private interface UserHandler {
        Response handle(JSONObject user) throws Exception;
    }

    private static Response signedIn(ReaderApiServer server, Request request, UserHandler handler) throws Exception {
        JSONObject user = server.user(request);
        return user == null ? sessionTimeOut() : handler.handle(user);
    }

    // ---- start and sign-in ----

    private static Response organization(ReaderApiServer server, Request request) {
        JSONObject org = server.data.optJSONObject("org");
        JSONArray domains = org.optJSONArray("domainName");
        for (int i = 0; domains != null && i < domains.length(); i++) {
            if (domains.optString(i).equalsIgnoreCase(request.get("domain"))) {
                return json(org);
            }
        }
        return error(404, "No organisation serves the domain " + request.get("domain"));
    }

    private static Response login(ReaderApiServer server, Request request) throws JSONException {
        JSONObject user;
        if ("SSOTOKEN".equals(request.get("group"))) {
            user = find(users(server), "_id", object(server, "accountSsoTokens").optString(request.get("email")));
            if (user == null) {
                return loginError("Your sign-in has expired. Please sign in again.", 102);
            }
        } else {
            String id = withoutAlias(server, request.get("email"));
            user = find(users(server), "email", id);
            if (user == null && id.indexOf('@') < 0 && "true".equalsIgnoreCase(org(server).optString("alternateLoginSupport"))) {
                user = findPhone(server, id);
            }
            if (user == null) {
                return loginError("There is no account for " + id + ".", 101);
            }
            if (!user.optString("password").equals(request.get("password"))) {
                return loginError("The password is not correct.", 100);
            }
        }
        return json(loginAnswer(server, user));
    }

    private static Response loginError(String message, int errorCode) throws JSONException {
        return new Response(403, new JSONObject().put("message", message).put("errorCode", errorCode).toString());
    }

    private static JSONObject loginAnswer(ReaderApiServer server, JSONObject user) throws JSONException {
        return new JSONObject().put("_id", org(server).optString("_id")).put("userId", user.getString("_id"))
                .put("authToken", server.newSession(user.getString("_id")))
                .put("userEmail", withAlias(server, user.optString("email"))).put("phone", user.optString("phone"));
    }

    private static Response signUp(ReaderApiServer server, Request request) throws JSONException {
        String email = withoutAlias(server, request.get("email")).trim();
        String name = request.get("fname").trim();
        String phone = request.get("phone");
        if (name.isEmpty()) {
            return error(400, "Enter your name.");
        } else if (!EMAIL.matcher(email).matches()) {
            return error(400, "Enter a valid email address.");
        } else if (request.get("password").length() < 6) {
            return error(400, "The password needs at least 6 characters.");
        } else if (!phone.isEmpty() && !validPhone(phone)) {
            return error(400, "Enter a valid phone number.");
        } else if (find(users(server), "email", email) != null) {
            return error(409, "An account with this email exists already.");
        }
        String referCode = (name.replaceAll("[^A-Za-z]", "") + "XXXX").substring(0, 4).toUpperCase(Locale.US) + (1000 + RANDOM.nextInt(9000));
        JSONObject user = new JSONObject().put("_id", "user-" + UUID.randomUUID().toString().substring(0, 8))
                .put("email", email).put("password", request.get("password")).put("phone", phone)
                .put("profilePic", "").put("profilePicVersion", 0).put("emailVerified", false).put("phoneVerified", false)
                .put("role", "student").put("isAffiliate", false).put("referCode", referCode)
                .put("referCodeDeepLink", "https://" + domain(server) + "/r/" + referCode).put("createdDate", date(System.currentTimeMillis()));
        setName(user, name);
        if (!request.get("utmSource").isEmpty()) {
            user.put("utmSource", request.get("utmSource"));
        }
        users(server).put(user);
        return json(loginAnswer(server, user));
    }

    private static Response resetPassword(ReaderApiServer server, Request request) throws JSONException {
        JSONObject user = find(users(server), "email", withoutAlias(server, request.get("email")));
        if (user == null) {
            return error(404, "There is no account with this email.");
        }
        list(server, "accountPasswordResets").put(new JSONObject().put("userId", user.getString("_id"))
                .put("token", UUID.randomUUID().toString()).put("createdDate", date(System.currentTimeMillis())));
        return json(new JSONObject().put("email", user.optString("email")));
    }

    private static Response userByEmail(ReaderApiServer server, Request request, JSONObject user) throws JSONException {
        JSONObject found = find(users(server), "email", withoutAlias(server, request.get("email")));
        if (found == null) {
            return error(404, "There is no account with this email.");
        }
        return found == user ? json(publicUser(server, user)) : error(403, "You can read only your own account.");
    }

    // ---- verification codes ----

    private static Response sendEmailCode(ReaderApiServer server, Request request, JSONObject user) throws JSONException {
        String email = request.get("email").trim();
        JSONObject owner = find(users(server), "email", email);
        if (!EMAIL.matcher(email).matches()) {
            return error(400, "Enter a valid email address.");
        } else if (owner != null && owner != user) {
            return error(409, "This email belongs to another account.");
        }
        String code = String.valueOf(10000 + RANDOM.nextInt(90000));
        object(server, "accountEmailCodes").put(user.getString("_id"), new JSONObject().put("email", email).put("code", code));
        return json(new JSONObject().put("message", "A 5 digit code has been sent to " + email + "."));
    }

    private static Response verifyEmailCode(ReaderApiServer server, Request request, JSONObject user) throws JSONException {
        JSONObject issued = object(server, "accountEmailCodes").optJSONObject(user.getString("_id"));
        if (issued == null || !issued.optString("code").equals(request.get("code").trim())) {
            return error(400, "The code is not correct.");
        }
        JSONObject owner = find(users(server), "email", issued.getString("email"));
        if (owner != null && owner != user) {
            return error(409, "This email belongs to another account.");
        }
        object(server, "accountEmailCodes").remove(user.getString("_id"));
        user.put("email", issued.getString("email")).put("emailVerified", true);
        return json(publicUser(server, user));
    }

    private static Response sendOtp(ReaderApiServer server, Request request) throws JSONException {
        String phone = request.get("phone");
        if (!validPhone(phone)) {
            return json(new JSONObject().put("response", false).put("message", "Enter a valid phone number."));
        }
        String otp = String.valueOf(100000 + RANDOM.nextInt(900000));
        object(server, "accountPhoneOtps").put(digits(phone), otp);
        return json(new JSONObject().put("response", true).put("otp", otp));
    }

    // ---- profile ----

    private static Response updateProfile(ReaderApiServer server, Request request, JSONObject user) throws JSONException {
        if (!user.getString("_id").equals(request.match.group(1))) {
            return error(403, "You can change only your own profile.");
        }
        JSONObject changes = new JSONObject(request.get("userData"));
        String phone = changes.optString("phone", user.optString("phone"));
        String otpKey = null;
        if (changes.has("phone") && !validPhone(phone)) {
            return error(400, "Enter a valid phone number.");
        }
        if (changes.optBoolean("phoneVerified")) {
            otpKey = issuedOtpFor(server, phone);
            if (otpKey == null) {
                return error(400, "This phone number has not been verified.");
            }
        }
        if (!samePhone(phone, user.optString("phone"))) {
            user.put("phoneVerified", false);
        }
        for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!isProtected(key)) {
                user.put(key, changes.get(key));
            }
        }
        if (otpKey != null) {
            object(server, "accountPhoneOtps").remove(otpKey);
            user.put("phoneVerified", true);
        }
        if (changes.has("fname")) {
            setName(user, changes.getString("fname"));
        }
        return json(publicUser(server, user));
    }

    private static Response uploadPicture(ReaderApiServer server, Request request, JSONObject user) throws JSONException {
        if (!user.getString("_id").equals(request.match.group(1))) {
            return error(403, "You can change only your own picture.");
        } else if (request.file == null || request.file.length == 0) {
            return error(400, "No picture was sent.");
        }
        String fileName = user.getString("_id") + "-profile" + extension(request.fileName);
        keepFile(server, fileName, user, request);
        user.put("profilePic", fileName).put("profilePicVersion", user.optInt("profilePicVersion") + 1);
        return json(new JSONObject().put("profilePic", fileName).put("profilePicVersion", user.getInt("profilePicVersion")));
    }

    private static Response uploadField(ReaderApiServer server, Request request, JSONObject user) throws JSONException {
        String key = request.match.group(1);
        JSONObject field = find(org(server).optJSONArray("userProfileFields"), "key", key);
        if (field == null || !"file".equalsIgnoreCase(field.optString("type"))) {
            return error(400, key + " is not a file field of the profile.");
        } else if (request.file == null || request.file.length == 0) {
            return error(400, "No file was sent.");
        }
        String fileName = user.getString("_id") + "-" + key + "-" + System.currentTimeMillis() + extension(request.fileName);
        keepFile(server, fileName, user, request);
        return json(new JSONObject().put("fileName", fileName));
    }

    private static void keepFile(ReaderApiServer server, String fileName, JSONObject user, Request request) throws JSONException {
        object(server, "accountFiles").put(fileName, new JSONObject().put("userId", user.getString("_id"))
                .put("originalName", request.fileName).put("data", Base64.getEncoder().encodeToString(request.file)));
    }

    private static Response becomeAffiliate(ReaderApiServer server, JSONObject user) throws JSONException {
        JSONObject settings = org(server).optJSONObject("affiliateSettings");
        if (settings == null || !settings.optBoolean("allowLearnerAsAffiliate") || !"student".equals(user.optString("role"))) {
            return error(403, "Learners cannot become affiliates here.");
        }
        user.put("isAffiliate", true);
        return json(publicUser(server, user));
    }

    private static Response saveDeviceToken(ReaderApiServer server, Request request) throws JSONException {
        if (request.get("token").isEmpty()) {
            return error(400, "No token was sent.");
        }
        JSONObject user = server.user(request);
        JSONArray tokens = list(server, "accountDeviceTokens");
        JSONObject entry = find(tokens, "token", request.get("token"));
        if (entry == null) {
            entry = new JSONObject().put("token", request.get("token"));
            tokens.put(entry);
        }
        entry.put("platform", request.get("platform")).put("userId", user == null ? "" : user.getString("_id"))
                .put("updatedDate", date(System.currentTimeMillis()));
        return json(entry);
    }

    // ---- home sections ----

    private static Response redeemAccessCode(ReaderApiServer server, Request request, JSONObject user) throws JSONException {
        String code = URLDecoder.decode(request.match.group(1), StandardCharsets.UTF_8).trim();
        JSONObject accessCode = find(list(server, "accountAccessCodes"), "code", code);
        String userId = user.getString("_id");
        if (accessCode == null) {
            return redeemError(404, "This access code is not valid.");
        }
        JSONArray redeemedBy = accessCode.getJSONArray("redeemedBy");
        if (contains(redeemedBy, userId)) {
            return redeemError(409, "You have redeemed this access code already.");
        } else if (redeemedBy.length() >= accessCode.optInt("maxRedemptions", 1)) {
            return redeemError(410, "This access code has been used up.");
        }
        redeemedBy.put(userId);
        JSONArray library = library(server, userId);
        JSONArray products = accessCode.getJSONArray("productIds");
        for (int i = 0; i < products.length(); i++) {
            if (!contains(library, products.getString(i))) {
                library.put(products.getString(i));
            }
        }
        return json(new JSONObject().put("valid", true).put("productIds", products));
    }

    private static Response redeemError(int status, String message) throws JSONException {
        return new Response(status, new JSONObject().put("valid", false).put("error", message).toString());
    }

    private static Response archiveCourse(ReaderApiServer server, Request request, JSONObject user) throws JSONException {
        String courseId = request.match.group(1);
        String userId = user.getString("_id");
        JSONObject archived = object(server, "accountArchivedCourses");
        JSONArray ids = archived.optJSONArray(userId);
        if (ids == null) {
            ids = new JSONArray();
            archived.put(userId, ids);
        }
        if (request.match.group(2).equals("archive")) {
            if (!contains(library(server, userId), courseId)) {
                return error(404, "This course is not in your library.");
            } else if (!contains(ids, courseId)) {
                ids.put(courseId);
            }
        } else if (!contains(ids, courseId)) {
            return error(404, "This course is not archived.");
        } else {
            ids.remove(indexOf(ids, courseId));
        }
        return json(new JSONObject().put("courseId", courseId).put("archived", contains(ids, courseId)));
    }

    private static Response affiliateItems(ReaderApiServer server, Request request, JSONObject user) throws JSONException {
        if (!"affiliate".equals(user.optString("role")) && !user.optBoolean("isAffiliate")) {
            return error(403, "Only affiliates have affiliate links and codes.");
        }
        String query = request.get("searchQuery").toLowerCase(Locale.ROOT);
        JSONArray products = server.data.optJSONArray("products");
        JSONArray items = new JSONArray();
        if (request.match.group(1).equals("links")) {
            for (int i = 0; products != null && i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);
                String link = "https://" + domain(server) + "/s/store/" + product.optString("type") + "s/" + product.optString("webUrl")
                        + "?affiliateId=" + user.getString("_id");
                items.put(new JSONObject().put("title", product.optString("title")).put("link", link).put("thumbnail", product.optString("thumbnailUrl")));
            }
        } else {
            for (JSONObject code : mine(list(server, "accountAffiliateCodes"), "affiliateId", user.getString("_id"))) {
                JSONObject product = find(products, "_id", code.optString("productId"));
                items.put(new JSONObject().put("title", code.optString("title")).put("code", code.optString("code"))
                        .put("thumbnail", product == null ? "" : product.optString("thumbnailUrl")));
            }
        }
        List<JSONObject> matching = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if ((item.optString("title") + " " + item.optString("code")).toLowerCase(Locale.ROOT).contains(query)) {
                matching.add(item);
            }
        }
        return page(matching, request);
    }

    // ---- purchases, subscriptions, wallet, affiliate sales ----

    private static Response affiliateSales(ReaderApiServer server, Request request, JSONObject user) throws JSONException, ParseException {
        long now = System.currentTimeMillis();
        long from = now - ("30days".equals(request.get("days")) ? 30 : 7) * DAY;
        long to = now;
        if ("date_range".equals(request.get("days"))) {
            SimpleDateFormat format = utc("yyyy-MM-dd");
            from = format.parse(request.get("fromDate")).getTime();
            to = format.parse(request.get("toDate")).getTime() + DAY - 1;
        }
        List<JSONObject> sales = new ArrayList<>();
        for (JSONObject sale : newestFirst(mine(list(server, "accountAffiliateSales"), "affiliateId", user.getString("_id")))) {
            long time = time(sale, "createdDate");
            if (time < from || time > to) {
                continue;
            }
            JSONObject buyer = find(users(server), "_id", sale.optString("userId"));
            double amount = 0;
            JSONArray items = sale.optJSONArray("items");
            for (int i = 0; items != null && i < items.length(); i++) {
                amount += items.getJSONObject(i).optDouble("price", 0);
            }
            sales.add(new JSONObject(sale.toString()).put("TXNAMOUNT", amount(amount))
                    .put("name", buyer == null ? "" : buyer.optString("name")).put("phone", buyer == null ? "" : buyer.optString("phone")));
        }
        return page(sales, request);
    }

    private static Response purchases(ReaderApiServer server, Request request, JSONObject user) throws JSONException {
        List<JSONObject> orders = new ArrayList<>();
        for (JSONObject order : newestFirst(mine(list(server, "accountTransactions"), "userId", user.getString("_id")))) {
            double total = -order.optDouble("promoDiscount", 0);
            JSONArray items = order.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                total += items.getJSONObject(i).getDouble("price") * items.getJSONObject(i).optDouble("quantity", 1);
            }
            orders.add(new JSONObject(order.toString()).put("TXNAMOUNT", amount(Math.max(total, 0))));
        }
        return page(orders, request);
    }

    /** The app's filter "active" means the status "Running"; "inactive" any other. */
    private static Response subscriptions(ReaderApiServer server, Request request, JSONObject user) throws JSONException {
        List<JSONObject> matching = new ArrayList<>();
        for (JSONObject subscription : newestFirst(mine(list(server, "accountSubscriptions"), "userId", user.getString("_id")))) {
            boolean running = "Running".equalsIgnoreCase(subscription.optString("status"));
            if (request.get("status").isEmpty() || request.get("status").equals(running ? "active" : "inactive")) {
                matching.add(subscription);
            }
        }
        return page(matching, request);
    }

    /** Each entry with the balance after it; credits with what debits (oldest credit first) left unused. */
    private static Response wallet(ReaderApiServer server, Request request, JSONObject user) throws JSONException {
        List<JSONObject> entries = newestFirst(mine(list(server, "accountWallet"), "userId", user.getString("_id")));
        List<JSONObject> credits = new ArrayList<>();
        List<JSONObject> computed = new ArrayList<>();
        long balance = 0;
        for (int i = entries.size() - 1; i >= 0; i--) {
            JSONObject entry = new JSONObject(entries.get(i).toString());
            long amount = entry.getLong("amount");
            balance += amount;
            entry.put("balance", balance);
            if (amount > 0) {
                entry.put("unused", amount);
                credits.add(entry);
            }
            for (int c = 0; amount < 0 && c < credits.size(); c++) {
                long taken = Math.min(-amount, credits.get(c).getLong("unused"));
                credits.get(c).put("unused", credits.get(c).getLong("unused") - taken);
                amount += taken;
            }
            computed.add(0, entry);
        }
        JSONObject query = request.get("queryData").isEmpty() ? new JSONObject() : new JSONObject(request.get("queryData"));
        computed.removeIf(entry -> !matches(entry, query));
        String sortBy = request.get("sortBy");
        if (!sortBy.isEmpty()) {
            String field = sortBy;
            computed.sort((a, b) -> Long.compare(time(a, field), time(b, field)));
        }
        return page(computed, request);
    }

    private static boolean matches(JSONObject item, JSONObject query) {
        for (Iterator<String> keys = query.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject condition = query.optJSONObject(key);
            if (condition == null ? !String.valueOf(query.opt(key)).equals(String.valueOf(item.opt(key)))
                    : condition.has("$gt") && !(item.optDouble(key, Double.NaN) > condition.optDouble("$gt"))) {
                return false;
            }
        }
        return true;
    }

    // ---- helpers ----

    private static Response page(List<JSONObject> items, Request request) throws JSONException {
        int skip = request.get("skip").isEmpty() ? 0 : Integer.parseInt(request.get("skip"));
        int limit = request.get("limit").isEmpty() ? items.size() : Integer.parseInt(request.get("limit"));
        JSONArray data = new JSONArray();
        for (int i = skip; i < items.size() && i < skip + limit; i++) {
            data.put(items.get(i));
        }
        return json(new JSONObject().put("data", data));
    }

    private static JSONObject publicUser(ReaderApiServer server, JSONObject user) throws JSONException {
        JSONObject copy = new JSONObject(user.toString());
        copy.remove("password");
        return copy.put("email", withAlias(server, user.optString("email")));
    }

    private static void setName(JSONObject user, String name) throws JSONException {
        String trimmed = name.trim();
        int space = trimmed.indexOf(' ');
        user.put("fname", trimmed).put("name", trimmed).put("firstName", space < 0 ? trimmed : trimmed.substring(0, space))
                .put("lastName", space < 0 ? "" : trimmed.substring(space + 1).trim());
    }

    private static boolean isProtected(String key) {
        for (String name : PROTECTED) {
            if (name.equals(key)) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject org(ReaderApiServer server) {
        return server.data.optJSONObject("org");
    }

    private static String domain(ReaderApiServer server) {
        return org(server).optJSONArray("domainName").optString(0);
    }

    /** The app signs in with "alias-email"; users hold the plain email. */
    private static String withoutAlias(ReaderApiServer server, String email) {
        String prefix = org(server).optString("alias") + "-";
        return email.startsWith(prefix) ? email.substring(prefix.length()) : email;
    }

    private static String withAlias(ReaderApiServer server, String email) {
        return org(server).optString("alias") + "-" + email;
    }

    private static JSONArray users(ReaderApiServer server) {
        return server.data.optJSONArray("users");
    }

    private static JSONArray list(ReaderApiServer server, String key) throws JSONException {
        if (server.data.optJSONArray(key) == null) {
            server.data.put(key, new JSONArray());
        }
        return server.data.getJSONArray(key);
    }

    private static JSONObject object(ReaderApiServer server, String key) throws JSONException {
        if (server.data.optJSONObject(key) == null) {
            server.data.put(key, new JSONObject());
        }
        return server.data.getJSONObject(key);
    }

    /** What the user owns (the "libraries" key). */
    private static JSONArray library(ReaderApiServer server, String userId) throws JSONException {
        JSONObject libraries = object(server, "libraries");
        if (libraries.optJSONArray(userId) == null) {
            libraries.put(userId, new JSONArray());
        }
        return libraries.getJSONArray(userId);
    }

    private static JSONObject find(JSONArray list, String key, String value) {
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item != null && item.optString(key).equalsIgnoreCase(value)) {
                return item;
            }
        }
        return null;
    }

    private static List<JSONObject> mine(JSONArray list, String key, String userId) {
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            if (userId.equals(list.optJSONObject(i).optString(key))) {
                items.add(list.optJSONObject(i));
            }
        }
        return items;
    }

    private static List<JSONObject> newestFirst(List<JSONObject> items) {
        items.sort((a, b) -> Long.compare(time(b, "createdDate"), time(a, "createdDate")));
        return items;
    }

    private static boolean contains(JSONArray list, String value) {
        return indexOf(list, value) >= 0;
    }

    private static int indexOf(JSONArray list, String value) {
        for (int i = 0; i < list.length(); i++) {
            if (value.equals(list.optString(i))) {
                return i;
            }
        }
        return -1;
    }

    private static String digits(String phone) {
        return phone.replaceAll("\\D", "");
    }

    private static boolean validPhone(String phone) {
        return phone.trim().matches("\\+?[0-9 -]+") && digits(phone).length() >= 7 && digits(phone).length() <= 15;
    }

    /** Same number, with or without the country code. */
    private static boolean samePhone(String a, String b) {
        String x = digits(a);
        String y = digits(b);
        return x.length() >= 7 && y.length() >= 7 && (x.endsWith(y) || y.endsWith(x));
    }

    private static JSONObject findPhone(ReaderApiServer server, String phone) {
        JSONArray users = users(server);
        for (int i = 0; i < users.length(); i++) {
            if (samePhone(users.optJSONObject(i).optString("phone"), phone)) {
                return users.optJSONObject(i);
            }
        }
        return null;
    }

    private static String issuedOtpFor(ReaderApiServer server, String phone) throws JSONException {
        for (Iterator<String> keys = object(server, "accountPhoneOtps").keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (samePhone(key, phone)) {
                return key;
            }
        }
        return null;
    }

    private static String extension(String fileName) {
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot);
    }

    private static String amount(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.format(Locale.US, "%.2f", value);
    }

    private static SimpleDateFormat utc(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static JSONObject date(long time) throws JSONException {
        return new JSONObject().put("$date", utc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(new Date(time)));
    }

    private static long time(JSONObject item, String key) {
        JSONObject date = item.optJSONObject(key);
        try {
            return date == null ? 0 : utc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").parse(date.optString("$date")).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /** Turns every "now-3d" / "now+5d" string below the value into a {"$date"} that many days from now. */
    private static void resolveDates(Object value) {
        try {
            if (value instanceof JSONArray) {
                for (int i = 0; i < ((JSONArray) value).length(); i++) {
                    resolveDates(((JSONArray) value).get(i));
                }
            } else if (value instanceof JSONObject) {
                JSONObject object = (JSONObject) value;
                for (String key : iterable(object)) {
                    Matcher relative = RELATIVE_DATE.matcher(String.valueOf(object.get(key)));
                    if (relative.matches()) {
                        object.put(key, date(System.currentTimeMillis() + Long.parseLong(relative.group(1)) * DAY));
                    } else {
                        resolveDates(object.get(key));
                    }
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> iterable(JSONObject object) {
        List<String> keys = new ArrayList<>();
        object.keys().forEachRemaining(keys::add);
        return keys;
    }
}
