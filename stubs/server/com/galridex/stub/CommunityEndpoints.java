/*
 * Serves the test, assignment, discussion, library and bookmark routes of a reader API from the
 * one JSON object the server holds, creating each missing top-level collection on first use. Every
 * route is registered through on, which runs its handler while holding the lock on that shared
 * object. The variant that takes a user first looks up the signed-in user and answers with a
 * session time-out when there is none. Submitting a test moves its answers from the attempt's
 * "saved" entry to "submitted", and reports, ranks, leaderboards and goal totals are recomputed
 * from the submitted attempts on each request. Uploaded files and images are kept Base64-encoded
 * in the same data under path-like keys.
 */
package com.galridex.stub;

import com.galridex.stub.ReaderApiServer.Request;
import com.galridex.stub.ReaderApiServer.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

/**
 * Endpoints of tests, results and assignments (keys "tests..."), discussions (keys "discuss...") and the library with
 * bookmarks, annotations and blogs (keys "library..."). Reads "users", "products", "libraries" and "courses".
 */
final class CommunityEndpoints {

    private final ReaderApiServer server;
    private final JSONObject data;

    private CommunityEndpoints(ReaderApiServer server) {
        this.server = server;
        this.data = server.data;
    }

    static void register(ReaderApiServer server) {
        CommunityEndpoints e = new CommunityEndpoints(server);
        e.on("GET", "v1/assessments/([^/]+)", e::assessment);
        e.on("GET", "v1/assessments/([^/]+)/users", e::report);
        e.on("POST", "assessments/([^/]+)/questions/attempted/update", e::saveAnswers);
        e.on("POST", "v1/assessments/([^/]+)/submit", e::submit);
        e.on("POST", "assessments/([^/]+)/errorReport", e::errorReport);
        e.on("GET", "assessments/goalName/report", e::goalReport);
        e.on("GET", "assessments/([^/]+)/org/reports", e::leaderboard);
        e.on("GET", "assessments/([^/]+)/images/([^/]+)", e::questionImage);
        e.on("GET", "courses/([^/]+)/assessments/([^/]+)/isValid", e::isValid);
        e.on("POST", "courses/([^/]+)/assessments/([^/]+)/questions/([^/]+)/mobile/upload", e::uploadAnswerFile);
        e.on("POST", "courses/([^/]+)/assessments/([^/]+)/questions/([^/]+)/file/delete", e::deleteAnswerFile);
        e.on("GET", "courses/([^/]+)/assignments/([^/]+)/get", e::assignment);
        e.on("GET", "assignments/([^/]+)/template/get", e::assignmentFileUrl);
        e.on("POST", "courses/([^/]+)/assignments/([^/]+)/file/mobile/upload", e::assignmentUpload);
        e.on("POST", "courses/([^/]+)/assignments/([^/]+)/notes/save", e::assignmentNotes);

        e.on("GET", "activities/organization/([^/]+)", r -> e.feed(r, "all"));
        e.on("GET", "organization/feeds/all", r -> e.feed(r, "public"));
        e.on("GET", "(userfeed|commentedUserfeed|taggedUserfeed)/get", r -> e.feed(r, r.match.group(1)));
        e.on("GET", "userfeed/([^/]+)/get", e::post);
        e.on("GET", "circles/discussions/enabled/get", e::groups);
        e.on("POST", "v1/activities", e::addPost);
        e.on("POST", "activities/([^/]+)/delete", e::deleteActivity);
        e.on("GET", "activities/([^/]+)(/comments/[^/]+)?/images/([^/]+)", e::discussImage);
        e.on("POST", "feeds/([^/]+)/reportabuse", e::reportPost);
        e.on("POST", "v2/activities/([^/]+)/addComment", e::addComment);
        e.on("POST", "activities/([^/]+)/addComment/v1", e::addComment);
        e.on("POST", "comments/([^/]+)/delete", e::deleteComment);
        e.on("POST", "comments/([^/]+)/reportabuse", e::reportComment);
        e.on("GET", "activities/users/suggestions(/v1)?", e::suggestions);
        e.on("GET", "([^/]+)/trendinghashtags", e::trending);

        e.on("GET", "v1/users/circleData/get", e::library);
        e.on("GET", "blogslist/get", e::blogs);
        e.on("GET", "activities/bookmarks/([^/]+)", e::annotations);
        e.on("GET", "bookmark/get", e::bookmarks);
        e.on("GET", "bookmark/([^/]+)/get", e::bookmarkedQuestion);
        e.on("POST", "bookmark/assessment/question/add", e::bookmarkQuestion);
        e.on("POST", "bookmark/pdf/page/add", e::bookmarkPdfPage);
        e.on("GET", "bookmark/pdf/page/getAllByPdfId", e::pdfBookmarks);
        e.on("POST", "bookmark/delete", r -> e.changeBookmark(r, true));
        e.on("POST", "bookmark/delNote", r -> e.changeBookmark(r, false));
    }

    /** A handler that needs the signed-in user. */
    private interface UserHandler {
        Response handle(Request request, JSONObject user) throws Exception;
    }

    private void on(String method, String regex, ReaderApiServer.Handler handler) {
        server.route(method, regex, request -> {
            synchronized (data) {
                return handler.handle(request);
            }
        });
    }

    private void on(String method, String regex, UserHandler handler) {
        on(method, regex, request -> {
            JSONObject user = server.user(request);
            return user == null ? ReaderApiServer.sessionTimeOut() : handler.handle(request, user);
        });
    }

    // ---------------------------------------------------------------- shared helpers

    private static final Response OK = ReaderApiServer.json(new JSONObject(Collections.singletonMap("response", true)));

    private JSONObject map(String key) throws JSONException {
        if (!data.has(key)) data.put(key, new JSONObject());
        return data.getJSONObject(key);
    }

    private JSONArray list(String key) throws JSONException {
        if (!data.has(key)) data.put(key, new JSONArray());
        return data.getJSONArray(key);
    }

    private static JSONObject child(JSONObject parent, String key) throws JSONException {
        if (!parent.has(key)) parent.put(key, new JSONObject());
        return parent.getJSONObject(key);
    }

    private static List<JSONObject> items(JSONArray array) {
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) items.add(array.optJSONObject(i));
        return items;
    }

    /** A value or an array of values as an array. */
    private static JSONArray asArray(Object value) {
        return value instanceof JSONArray ? (JSONArray) value : value == null ? new JSONArray() : new JSONArray().put(value);
    }

    private static JSONArray page(List<JSONObject> items, Request request, int limit) {
        int skip = Math.max(0, parseInt(request.get("skip"), 0));
        int count = Math.max(0, parseInt(request.get("limit"), limit));
        return new JSONArray(items.subList(Math.min(skip, items.size()), Math.min(items.size(), skip + count)));
    }

    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }

    /** A date as the app reads it: {"$date": "2020-01-05T10:00:00.000Z"}. */
    private static JSONObject date(long millis) throws JSONException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new JSONObject().put("$date", format.format(new Date(millis)));
    }

    private static void removeWhere(JSONArray array, Predicate<JSONObject> test) {
        for (int i = array.length() - 1; i >= 0; i--) {
            if (test.test(array.optJSONObject(i))) array.remove(i);
        }
    }

    private static JSONObject find(JSONArray array, String field, String value) {
        for (JSONObject item : items(array)) {
            if (item.optString(field).equals(value)) return item;
        }
        return null;
    }

    private JSONObject userById(String id) {
        return find(data.optJSONArray("users"), "_id", id);
    }

    private static String firstName(JSONObject user) {
        return user == null ? "User" : user.optString("firstName", user.optString("name", "User"));
    }

    /** The product of "products" (a list, or an object by id). */
    private JSONObject product(String id) {
        JSONObject byId = data.optJSONObject("products");
        return byId != null ? byId.optJSONObject(id) : find(data.optJSONArray("products"), "_id", id);
    }

    private Set<String> owned(JSONObject user) {
        Set<String> ids = new HashSet<>();
        JSONObject libraries = data.optJSONObject("libraries");
        JSONArray own = libraries == null ? null : libraries.optJSONArray(user.optString("_id"));
        for (int i = 0; own != null && i < own.length(); i++) ids.add(own.optString(i));
        return ids;
    }

    private static Response notFound(String what) {
        return ReaderApiServer.error(404, what + " not found");
    }

    private static Response forbidden() {
        return ReaderApiServer.error(403, "Not allowed");
    }

    // ---------------------------------------------------------------- tests: questions, answers, results

    /** A test of "testsAssessments" that the user may take: owned, public, or part of an owned course. */
    private JSONObject test(String id, JSONObject user) throws JSONException {
        JSONObject test = map("testsAssessments").optJSONObject(id);
        if (test == null) return null;
        Set<String> owned = owned(user);
        boolean allowed = test.optBoolean("public") || owned.contains(id) || owned.contains(test.optString("courseId", "-"));
        return allowed ? test : null;
    }

    private static JSONObject resource(JSONObject test) {
        return test.optJSONObject("galridex:resource");
    }

    /** The questions of a test, the questions of each group in place of the group. */
    private static List<JSONObject> questions(JSONObject test) {
        List<JSONObject> questions = new ArrayList<>();
        for (JSONObject question : items(resource(test).optJSONObject("galridex:questions").optJSONArray("question"))) {
            if ("true".equals(question.optString("questiongroup"))) {
                questions.addAll(items(question.optJSONArray("question")));
            } else {
                questions.add(question);
            }
        }
        return questions;
    }

    private static JSONObject answerOf(JSONObject test, String questionId) {
        return find(resource(test).optJSONObject("galridex:answers").optJSONArray("answer"), "questionId", questionId);
    }

    private JSONObject attempts(String testId, String userId) throws JSONException {
        return child(map("testsAttempts"), testId).optJSONObject(userId);
    }

    private static long time(JSONObject resource, String key) {
        return resource.optLong(key, 0);
    }

    /** "preLive", "live" or "postLive" for a live test by its window; null for a practice test. */
    private static String status(JSONObject test) {
        JSONObject resource = resource(test);
        if (!"live".equals(resource.optString("galridex:type"))) return null;
        long now = System.currentTimeMillis();
        return now < time(resource, "galridex:startTime") ? "preLive" : now > time(resource, "galridex:endTime") ? "postLive" : "live";
    }

    /** Whether a submitted attempt's results may be shown: always for practice, when declared or instant for live. */
    private static boolean resultsShown(JSONObject test) {
        return status(test) == null || test.optBoolean("resultDeclared") || resource(test).optBoolean("galridex:generateResultsInstantly");
    }

    private Response assessment(Request request, JSONObject user) throws Exception {
        JSONObject test = test(request.match.group(1), user);
        if (test == null) return notFound("Assessment");
        JSONObject answer = new JSONObject(test.toString());
        JSONObject resource = resource(answer);
        if (!"question".equalsIgnoreCase(resource.optString("galridex:showSolutionsAfter"))) {
            resource.remove("galridex:answers");
        }
        JSONObject attempts = attempts(test.optString("_id"), user.optString("_id"));
        answer.put("attempted", attempts != null && attempts.has("submitted"));
        answer.put("resultDeclared", test.optBoolean("resultDeclared"));
        String status = status(test);
        if (status != null) answer.put("status", status);
        if (attempts != null && attempts.has("saved")) {
            JSONObject saved = attempts.getJSONObject("saved");
            answer.put("incompleteAttempt", new JSONObject().put("totalTime", saved.optLong("totalTime"))
                    .put("selectedOptions", saved.getJSONObject("answers"))
                    .put("subjectiveFileUploads", saved.optJSONObject("subjectiveFileUploads") == null ? new JSONObject() : saved.getJSONObject("subjectiveFileUploads")));
        }
        return ReaderApiServer.json(answer);
    }

    /** A live test outside its window, or already submitted, takes no answers. */
    private static boolean closed(JSONObject test, JSONObject userAttempts) {
        String status = status(test);
        return status != null && (!status.equals("live") || userAttempts.has("submitted"));
    }

    private Response saveAnswers(Request request, JSONObject user) throws Exception {
        JSONObject test = test(request.match.group(1), user);
        if (test == null) return notFound("Assessment");
        JSONObject userAttempts = child(child(map("testsAttempts"), test.getString("_id")), user.getString("_id"));
        if (closed(test, userAttempts)) return ReaderApiServer.error(400, "This test cannot be attempted now");
        JSONObject saved = child(userAttempts, "saved");
        saved.put("answers", new JSONObject(request.get("answers").isEmpty() ? "{}" : request.get("answers")));
        saved.put("totalTime", Long.parseLong(request.get("totalTime").isEmpty() ? "0" : request.get("totalTime")));
        return OK;
    }

    private Response submit(Request request, JSONObject user) throws Exception {
        JSONObject test = test(request.match.group(1), user);
        if (test == null) return notFound("Assessment");
        JSONObject userAttempts = attempts(test.getString("_id"), user.getString("_id"));
        if (userAttempts == null || !userAttempts.has("saved")) return ReaderApiServer.error(400, "No answers to submit");
        if (closed(test, userAttempts)) return ReaderApiServer.error(400, "This test cannot be attempted now");
        JSONObject submitted = userAttempts.getJSONObject("saved").put("date", System.currentTimeMillis());
        userAttempts.put("submitted", submitted);
        userAttempts.remove("saved");
        JSONObject answer = new JSONObject().put("response", true);
        if (resultsShown(test)) answer.put("report", userReport(test, user.getString("_id")));
        return ReaderApiServer.json(answer);
    }

    /** Grades a set of answers {questionId: [options]} against the test's answer key. */
    private static JSONObject grade(JSONObject test, JSONObject attempt) throws JSONException {
        JSONObject answers = attempt.optJSONObject("answers");
        JSONArray correctIds = new JSONArray(), incorrectIds = new JSONArray();
        JSONObject selectedOptions = new JSONObject(), objectives = new JSONObject();
        double marks = 0, totalMarks = 0;
        for (JSONObject question : questions(test)) {
            String id = question.optString("id");
            JSONArray selected = answers == null || answers.optJSONArray(id) == null ? new JSONArray() : answers.getJSONArray(id);
            selectedOptions.put(id, selected);
            double mark = question.optDouble("mark", 0);
            totalMarks += mark;
            JSONObject goal = objectives.optJSONObject(question.optString("galridex:objective"));
            if (goal == null) {
                goal = new JSONObject().put("totalQuestions", 0).put("correctQuestions", 0).put("incorrectQuestions", 0)
                        .put("skipped", 0).put("marksObtained", 0.0).put("totalMarks", 0.0);
                objectives.put(question.optString("galridex:objective"), goal);
            }
            goal.put("totalQuestions", goal.getInt("totalQuestions") + 1).put("totalMarks", goal.getDouble("totalMarks") + mark);
            Boolean correct = isCorrect(question, answerOf(test, id), selected);
            double gained = correct == null ? 0 : correct ? mark : -question.optDouble("penalty", 0);
            marks += gained;
            goal.put("marksObtained", goal.getDouble("marksObtained") + gained);
            String count = correct == null ? "skipped" : correct ? "correctQuestions" : "incorrectQuestions";
            goal.put(count, goal.getInt(count) + 1);
            if (correct != null) (correct ? correctIds : incorrectIds).put(id);
        }
        return new JSONObject().put("marksObtained", marks).put("totalMarks", totalMarks).put("totalQuestions", selectedOptions.length())
                .put("correctQuestionIds", correctIds).put("incorrectQuestionIds", incorrectIds).put("userSelectedOptions", selectedOptions)
                .put("objectives", objectives).put("totalTime", attempt.optLong("totalTime")).put("attemptedDate", attempt.optLong("date"));
    }

    /** Whether the chosen options answer the question; null when skipped or not gradable (subjective). */
    private static Boolean isCorrect(JSONObject question, JSONObject answer, JSONArray selected) {
        String type = question.optString("type");
        if (selected.length() == 0 || answer == null || type.equals("subjective")) return null;
        if (answer.optBoolean("isBonusQuestion")) return true;
        JSONArray correct = asArray(answer.optJSONObject("correctOptions").opt("option"));
        if (type.equals("numerical")) {
            try {
                double value = Double.parseDouble(selected.optString(0).trim());
                JSONObject range = answer.optJSONObject("range");
                return value == Double.parseDouble(correct.optString(0)) || range != null && value >= range.optDouble("min") && value <= range.optDouble("max");
            } catch (NumberFormatException e) {
                return selected.optString(0).trim().equalsIgnoreCase(correct.optString(0));
            }
        }
        List<String> chosen = new ArrayList<>(), right = new ArrayList<>();
        for (int i = 0; i < selected.length(); i++) chosen.add(selected.optString(i).trim());
        for (int i = 0; i < correct.length(); i++) right.add(correct.optString(i).trim());
        if (!type.equals("match")) {
            Collections.sort(chosen);
            Collections.sort(right);
        }
        return chosen.equals(right);
    }

    /** Every submitted attempt of a test graded, best marks first. */
    private List<JSONObject> graded(JSONObject test) throws JSONException {
        List<JSONObject> reports = new ArrayList<>();
        JSONObject byUser = child(map("testsAttempts"), test.getString("_id"));
        for (Iterator<String> users = byUser.keys(); users.hasNext(); ) {
            String userId = users.next();
            JSONObject submitted = byUser.getJSONObject(userId).optJSONObject("submitted");
            if (submitted != null) reports.add(grade(test, submitted).put("userId", userId));
        }
        reports.sort(Comparator.comparingDouble((JSONObject r) -> -r.optDouble("marksObtained")));
        for (JSONObject report : reports) {
            int rank = 1;
            for (JSONObject other : reports) {
                if (other.optDouble("marksObtained") > report.optDouble("marksObtained")) rank++;
            }
            report.put("rank", rank);
        }
        return reports;
    }

    private JSONObject userReport(JSONObject test, String userId) throws JSONException {
        JSONObject report = find(new JSONArray(graded(test)), "userId", userId);
        if (report != null) report.remove("userId");
        return report;
    }

    private Response report(Request request, JSONObject user) throws Exception {
        JSONObject test = test(request.match.group(1), user);
        if (test == null) return notFound("Assessment");
        JSONObject answer = new JSONObject().put("assessment", test);
        JSONArray bookmarks = new JSONArray();
        for (JSONObject bookmark : userBookmarks(user, "question")) {
            if (bookmark.optString("assessmentId").equals(test.getString("_id"))) bookmarks.put(bookmark);
        }
        answer.put("bookmarks", new JSONObject().put("data", bookmarks));
        JSONObject report = userReport(test, user.getString("_id"));
        if (report != null && resultsShown(test)) {
            String key = status(test) == null ? "practiceReport" : "liveReport";
            answer.put(key, new JSONObject().put("userQuestionLevelReport", new JSONArray().put(report)));
        }
        return ReaderApiServer.json(answer);
    }

    private Response leaderboard(Request request, JSONObject user) throws Exception {
        JSONObject test = test(request.match.group(1), user);
        if (test == null) return notFound("Assessment");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject report : resultsShown(test) ? graded(test) : new ArrayList<JSONObject>()) {
            rows.add(new JSONObject().put("userId", report.getString("userId")).put("fname", firstName(userById(report.getString("userId"))))
                    .put("marksObtained", report.getDouble("marksObtained")).put("rank", report.getInt("rank")));
        }
        return ReaderApiServer.json(new JSONObject().put("data", page(rows, request, 12)).put("total", rows.size()));
    }

    /** The user's marks in one goal over the submitted tests of a subject's chapter. */
    private Response goalReport(Request request, JSONObject user) throws Exception {
        double marks = 0, total = 0;
        int questions = 0;
        for (Iterator<String> ids = map("testsAssessments").keys(); ids.hasNext(); ) {
            JSONObject test = test(ids.next(), user);
            if (test == null || !test.optString("subject").equals(request.get("subjectName"))
                    || !test.optString("chapter").equals(request.get("chapterName")) || !resultsShown(test)) continue;
            JSONObject report = userReport(test, user.getString("_id"));
            JSONObject goal = report == null ? null : report.getJSONObject("objectives").optJSONObject(request.get("goalName"));
            if (goal == null) continue;
            marks += goal.getDouble("marksObtained");
            total += goal.getDouble("totalMarks");
            questions += goal.getInt("totalQuestions");
        }
        JSONArray rows = new JSONArray();
        if (questions > 0) rows.put(new JSONObject().put("marksObtained", marks).put("totalMarks", total).put("totalQuestions", questions));
        return ReaderApiServer.json(new JSONObject().put("data", rows));
    }

    private Response errorReport(Request request, JSONObject user) throws Exception {
        JSONObject test = test(request.match.group(1), user);
        if (test == null) return notFound("Assessment");
        if (request.get("description").trim().isEmpty()) return ReaderApiServer.error(400, "Please describe the error");
        list("testsErrorReports").put(new JSONObject().put("_id", newId()).put("assessmentId", test.getString("_id"))
                .put("userId", user.getString("_id")).put("title", request.get("title")).put("qid", request.get("qid"))
                .put("qno", request.get("qno")).put("description", request.get("description").trim())
                .put("createdDate", date(System.currentTimeMillis())));
        return OK;
    }

    private Response isValid(Request request, JSONObject user) throws Exception {
        JSONObject test = test(request.match.group(2), user);
        return test == null ? notFound("Assessment") : ReaderApiServer.json(new JSONObject().put("valid", true));
    }

    private Response uploadAnswerFile(Request request, JSONObject user) throws Exception {
        JSONObject test = test(request.match.group(2), user);
        if (test == null) return notFound("Assessment");
        if (request.file == null) return ReaderApiServer.error(400, "No file");
        JSONObject saved = child(child(child(map("testsAttempts"), test.getString("_id")), user.getString("_id")), "saved");
        if (!saved.has("answers")) saved.put("answers", new JSONObject()).put("totalTime", 0);
        JSONObject file = new JSONObject().put("fileName", request.fileName).put("fileSize", request.file.length);
        child(saved, "subjectiveFileUploads").put(request.match.group(3), file);
        map("testsUploads").put(test.getString("_id") + "/" + user.getString("_id") + "/" + request.match.group(3),
                Base64.getEncoder().encodeToString(request.file));
        return ReaderApiServer.json(new JSONObject().put("response", true).put("file", file));
    }

    /** An image in a question of a test, as the question's page names it: "images/{name}" below the test. */
    private Response questionImage(Request request) throws Exception {
        String image = map("testsImages").optString(request.match.group(1) + "/" + request.match.group(2), null);
        return image == null ? notFound("Image") : new Response(Base64.getDecoder().decode(image), "image/png");
    }

    private Response deleteAnswerFile(Request request, JSONObject user) throws Exception {
        JSONObject attempts = attempts(request.match.group(2), user.getString("_id"));
        JSONObject uploads = attempts == null || attempts.optJSONObject("saved") == null ? null
                : attempts.getJSONObject("saved").optJSONObject("subjectiveFileUploads");
        if (uploads == null || uploads.remove(request.match.group(3)) == null) return notFound("File");
        map("testsUploads").remove(request.match.group(2) + "/" + user.getString("_id") + "/" + request.match.group(3));
        return OK;
    }

    // ---------------------------------------------------------------- assignments

    private JSONObject assignmentOf(Request request, JSONObject user) throws JSONException {
        JSONObject assignment = map("testsAssignments").optJSONObject(request.match.group(2));
        return assignment != null && assignment.optString("courseId").equals(request.match.group(1))
                && owned(user).contains(request.match.group(1)) ? assignment : null;
    }

    private JSONObject assignmentReport(String itemId, JSONObject user) throws JSONException {
        JSONObject report = child(child(map("testsAssignmentReports"), itemId), user.getString("_id"));
        if (!report.has("data")) report.put("status", "pending").put("data", new JSONArray());
        return report;
    }

    private Response assignment(Request request, JSONObject user) throws Exception {
        JSONObject assignment = assignmentOf(request, user);
        if (assignment == null) return notFound("Assignment");
        JSONObject answer = new JSONObject(assignment.toString());
        JSONObject resource = answer.getJSONObject("galridex:resource");
        if ("timebased".equalsIgnoreCase(resource.optString("galridex:availability"))) {
            long now = System.currentTimeMillis();
            resource.put("galridex:isAvailable", now >= time(resource, "galridex:startTime") && now <= time(resource, "galridex:endTime"));
        }
        JSONObject report = child(map("testsAssignmentReports"), request.match.group(2)).optJSONObject(user.getString("_id"));
        if (report != null && report.optJSONArray("data") != null && report.getJSONArray("data").length() > 0) answer.put("report", report);
        return ReaderApiServer.json(answer);
    }

    /** The download link of the assignment's template or of one of the user's own submitted files. */
    private Response assignmentFileUrl(Request request, JSONObject user) throws Exception {
        String itemId = request.match.group(1), url = request.get("url");
        JSONObject assignment = map("testsAssignments").optJSONObject(itemId);
        if (assignment == null || !owned(user).contains(assignment.optString("courseId"))) return notFound("Assignment");
        boolean known = url.equals(assignment.getJSONObject("galridex:resource").optString("galridex:filePath"))
                || find(assignmentReport(itemId, user).getJSONArray("data"), "filePath", url) != null;
        return known && !url.isEmpty() ? new Response(200, url) : notFound("File");
    }

    private Response assignmentUpload(Request request, JSONObject user) throws Exception {
        JSONObject assignment = assignmentOf(request, user);
        if (assignment == null) return notFound("Assignment");
        if (request.file == null || request.fileName == null || request.fileName.isEmpty()) return ReaderApiServer.error(400, "No file");
        String id = newId();
        String path = "https://files.example/assignments/" + request.match.group(2) + "/" + user.getString("_id") + "/" + id + "/" + request.fileName;
        JSONObject report = assignmentReport(request.match.group(2), user).put("status", "under review");
        report.getJSONArray("data").put(new JSONObject().put("_id", id).put("date", new JSONObject().put("time", System.currentTimeMillis()))
                .put("fileName", request.fileName).put("filePath", path).put("fileSize", request.file.length)
                .put("status", "under review").put("message", "").put("notes", ""));
        map("testsUploads").put(path, Base64.getEncoder().encodeToString(request.file));
        return ReaderApiServer.json(new JSONObject().put("response", true).put("filePath", path));
    }

    private Response assignmentNotes(Request request, JSONObject user) throws Exception {
        if (assignmentOf(request, user) == null) return notFound("Assignment");
        JSONArray history = assignmentReport(request.match.group(2), user).put("status", "under review").getJSONArray("data");
        if ("true".equals(request.get("addToLast")) && history.length() > 0) {
            history.getJSONObject(history.length() - 1).put("notes", request.get("notes"));
        } else {
            if (request.get("notes").trim().isEmpty()) return ReaderApiServer.error(400, "Notes are empty");
            history.put(new JSONObject().put("_id", newId()).put("date", new JSONObject().put("time", System.currentTimeMillis()))
                    .put("status", "under review").put("message", "").put("notes", request.get("notes")));
        }
        return OK;
    }

    // ---------------------------------------------------------------- discussions

    /** A post as the feeds send it, with its owner's and commenters' names and roles. */
    private JSONObject postOut(JSONObject post) throws JSONException {
        JSONObject out = new JSONObject(post.toString());
        out.remove("reportedBy");
        JSONObject owner = userById(post.optString("ownerId"));
        out.put("owner-info", new JSONObject().put("fname", firstName(owner)).put("role", owner == null ? "student" : owner.optString("role", "student")));
        for (JSONObject comment : items(out.optJSONArray("comments"))) {
            JSONObject author = userById(comment.optString("userId"));
            comment.remove("reportedBy");
            comment.put("comment-owner-info", new JSONObject().put("fname", firstName(author))
                    .put("role", author == null ? "student" : author.optString("role", "student")));
        }
        return out;
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optString(i).equals(value)) return true;
        }
        return false;
    }

    /** The feeds: all (by group, hashtag, search or course item), public, the user's own, commented and tagged posts. */
    private Response feed(Request request, String kind) throws Exception {
        JSONObject user = server.user(request);
        if (user == null && !kind.equals("public")) return ReaderApiServer.sessionTimeOut();
        String me = user == null ? "" : user.getString("_id");
        String circle = request.get("circleId").trim(), tag = request.get("hashTag").replace("#", "").trim();
        String query = request.get("query").trim().toLowerCase(Locale.US), courseId = request.get("courseId");
        List<JSONObject> posts = new ArrayList<>();
        for (JSONObject post : items(list("discussPosts"))) {
            boolean keep = post.optString("courseId").equals(courseId)
                    && (request.get("courseItemId").isEmpty() || post.optString("courseItemId").equals(request.get("courseItemId")));
            if (kind.equals("userfeed")) keep &= post.optString("ownerId").equals(me);
            if (kind.equals("commentedUserfeed")) keep &= find(post.optJSONArray("comments"), "userId", me) != null;
            if (kind.equals("taggedUserfeed")) keep &= contains(post.optJSONArray("tagged-users"), me) || taggedInComment(post, me);
            if (!circle.isEmpty()) keep &= inGroup(post, circle);
            if (!tag.isEmpty()) keep &= contains(post.optJSONArray("hash-tags"), tag) || commentTagged(post, tag);
            if (!query.isEmpty()) keep &= post.optString("post-html-text").toLowerCase(Locale.US).contains(query);
            if (keep) posts.add(postOut(post));
        }
        posts.sort(Comparator.comparing((JSONObject p) -> !p.optBoolean("isPinned"))
                .thenComparing(p -> p.optJSONObject("createdDate").optString("$date"), Comparator.reverseOrder()));
        return ReaderApiServer.json(new JSONObject().put("data", page(posts, request, 12)).put("total", posts.size()));
    }

    private boolean inGroup(JSONObject post, String circle) throws JSONException {
        JSONObject group = find(list("discussGroups"), "_id", circle);
        for (JSONObject g : items(list("discussGroups"))) {
            if (g.optString("name").trim().equalsIgnoreCase(circle)) group = g;
        }
        return group != null && contains(post.optJSONArray("circleIds"), group.optString("_id"));
    }

    private static boolean taggedInComment(JSONObject post, String userId) {
        for (JSONObject comment : items(post.optJSONArray("comments"))) {
            if (contains(comment.optJSONArray("taggedUsers"), userId)) return true;
        }
        return false;
    }

    private static boolean commentTagged(JSONObject post, String tag) {
        for (JSONObject comment : items(post.optJSONArray("comments"))) {
            if (contains(comment.optJSONArray("hashTags"), tag)) return true;
        }
        return false;
    }

    private Response post(Request request, JSONObject user) throws Exception {
        JSONObject post = find(list("discussPosts"), "_id", request.match.group(1));
        return post == null ? notFound("Post") : ReaderApiServer.json(new JSONObject().put("data", new JSONArray().put(postOut(post))));
    }

    private Response groups(Request request, JSONObject user) throws Exception {
        return ReaderApiServer.json(new JSONObject().put("data", list("discussGroups")));
    }

    private static boolean isBlank(String html) {
        return html.replaceAll("<[^>]*>", "").replace("&nbsp;", " ").trim().isEmpty();
    }

    /** The attached image's name and size, or null when the request carries no image. */
    private static JSONObject image(Request request, String id) throws Exception {
        if (request.file == null || request.file.length == 0) return null;
        BufferedImage picture = ImageIO.read(new ByteArrayInputStream(request.file));
        if (picture == null) return null;
        String name = id + "_" + (request.fileName == null ? "image" : request.fileName);
        return new JSONObject().put("name", name).put("width", picture.getWidth()).put("height", picture.getHeight())
                .put("size", request.file.length);
    }

    /** An image attached to a post, or to one of its comments, as it was uploaded. */
    private Response discussImage(Request request, JSONObject user) throws Exception {
        String key = request.match.group(1) + (request.match.group(2) == null ? "" : request.match.group(2).substring("/comments".length()))
                + "/" + request.match.group(3);
        String image = map("discussImages").optString(key, null);
        return image == null ? notFound("Image") : new Response(Base64.getDecoder().decode(image), "image/jpeg");
    }

    private Response addPost(Request request, JSONObject user) throws Exception {
        String id = newId();
        JSONObject image = image(request, id);
        String html = request.get("postHtml");
        if (isBlank(html) && image == null) return ReaderApiServer.error(400, "The post is empty");
        JSONObject activity = new JSONObject(request.get("activityData").isEmpty() ? "{}" : request.get("activityData"));
        JSONObject post = new JSONObject().put("_id", id).put("ownerId", user.getString("_id")).put("post-html-text", html)
                .put("activity-type", activity.optString("activity-type", "discussion")).put("isPinned", false)
                .put("hash-tags", asArray(activity.opt("hash-tags"))).put("tagged-users", asArray(activity.opt("tagged-users")))
                .put("circleIds", activity.opt("tagged-circles") instanceof JSONArray ? activity.get("tagged-circles") : new JSONArray())
                .put("courseId", request.get("courseId")).put("courseItemId", request.get("courseItemId"))
                .put("createdDate", date(System.currentTimeMillis())).put("comments", new JSONArray());
        if (image != null) {
            post.put("images", new JSONArray().put(image));
            map("discussImages").put(id + "/" + image.getString("name"), Base64.getEncoder().encodeToString(request.file));
        }
        list("discussPosts").put(post);
        return ReaderApiServer.json(new JSONObject().put("response", true).put("id", id));
    }

    /** Deletes the user's own post or own book annotation (both are activities). */
    private Response deleteActivity(Request request, JSONObject user) throws Exception {
        String id = request.match.group(1), me = user.getString("_id");
        for (String key : new String[]{"discussPosts", "libraryAnnotations"}) {
            JSONObject item = find(list(key), "_id", id);
            if (item == null) continue;
            if (!item.optString("ownerId", item.optString("userId")).equals(me)) return forbidden();
            removeWhere(list(key), i -> i.optString("_id").equals(id));
            return OK;
        }
        return notFound("Activity");
    }

    private Response reportPost(Request request, JSONObject user) throws Exception {
        JSONObject post = find(list("discussPosts"), "_id", request.match.group(1));
        if (post == null) return notFound("Post");
        return flag(post, user);
    }

    private Response flag(JSONObject item, JSONObject user) throws JSONException {
        if (item.optString("ownerId", item.optString("userId")).equals(user.getString("_id"))) {
            return ReaderApiServer.error(400, "You cannot report your own post");
        }
        JSONArray reportedBy = item.optJSONArray("reportedBy") == null ? new JSONArray() : item.getJSONArray("reportedBy");
        if (!contains(reportedBy, user.getString("_id"))) reportedBy.put(user.getString("_id"));
        item.put("reportedBy", reportedBy);
        return OK;
    }

    private Response addComment(Request request, JSONObject user) throws Exception {
        JSONObject post = find(list("discussPosts"), "_id", request.match.group(1));
        if (post == null) return notFound("Post");
        String id = newId();
        JSONObject image = image(request, id);
        JSONObject comment = new JSONObject(request.get("commentData").isEmpty() ? "{}" : request.get("commentData"));
        String html = comment.optString("commentHtml");
        if (isBlank(html) && image == null) return ReaderApiServer.error(400, "The comment is empty");
        JSONObject stored = new JSONObject().put("_id", id).put("userId", user.getString("_id")).put("comment-html-text", html)
                .put("hashTags", asArray(comment.opt("hashTags"))).put("taggedUsers", asArray(comment.opt("taggedUsers")))
                .put("createdDate", date(System.currentTimeMillis()));
        if (image != null) {
            stored.put("images", new JSONArray().put(image));
            map("discussImages").put(post.getString("_id") + "/" + id + "/" + image.getString("name"), Base64.getEncoder().encodeToString(request.file));
        }
        post.getJSONArray("comments").put(stored);
        return request.path.startsWith("v2/") ? ReaderApiServer.json(new JSONObject().put("id", id).put("images", stored.optJSONArray("images") == null
                ? new JSONArray() : stored.getJSONArray("images"))) : new Response(200, id);
    }

    private JSONObject[] comment(String commentId) throws JSONException {
        for (JSONObject post : items(list("discussPosts"))) {
            JSONObject comment = find(post.optJSONArray("comments"), "_id", commentId);
            if (comment != null) return new JSONObject[]{post, comment};
        }
        return null;
    }

    private Response deleteComment(Request request, JSONObject user) throws Exception {
        JSONObject[] found = comment(request.match.group(1));
        if (found == null) return notFound("Comment");
        if (!found[1].optString("userId").equals(user.getString("_id"))) return forbidden();
        removeWhere(found[0].getJSONArray("comments"), c -> c.optString("_id").equals(request.match.group(1)));
        return OK;
    }

    private Response reportComment(Request request, JSONObject user) throws Exception {
        JSONObject[] found = comment(request.match.group(1));
        return found == null ? notFound("Comment") : flag(found[1], user);
    }

    private Response suggestions(Request request, JSONObject user) throws Exception {
        String name = request.get("name").trim().toLowerCase(Locale.US);
        JSONArray matches = new JSONArray();
        for (JSONObject other : items(data.optJSONArray("users"))) {
            String full = (other.optString("firstName") + " " + other.optString("lastName") + " " + other.optString("name")).toLowerCase(Locale.US);
            if (!other.optString("_id").equals(user.getString("_id")) && full.contains(name)) {
                matches.put(new JSONObject().put("_id", other.getString("_id")).put("fname", firstName(other)));
            }
        }
        return ReaderApiServer.json(new JSONObject().put("data", matches));
    }

    /** Hashtags of the organisation's posts and comments by how often they are used. */
    private Response trending(Request request, JSONObject user) throws Exception {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (JSONObject post : items(list("discussPosts"))) {
            if (!post.optString("courseId").isEmpty()) continue;
            JSONArray tags = asArray(post.opt("hash-tags"));
            for (JSONObject comment : items(post.optJSONArray("comments"))) {
                JSONArray more = asArray(comment.opt("hashTags"));
                for (int i = 0; i < more.length(); i++) tags.put(more.opt(i));
            }
            for (int i = 0; i < tags.length(); i++) counts.merge(tags.optString(i), 1, Integer::sum);
        }
        List<JSONObject> rows = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            rows.add(new JSONObject().put("_id", entry.getKey()).put("count", entry.getValue()));
        }
        rows.sort(Comparator.comparingInt((JSONObject r) -> -r.optInt("count")).thenComparing(r -> r.optString("_id")));
        return ReaderApiServer.json(page(rows, request, 100));
    }

    // ---------------------------------------------------------------- library

    /** A product's field by a dotted key ("galridex:resource.galridex:filter1"), flat or nested. */
    private static String field(JSONObject product, String key) {
        if (product.has(key)) return product.optString(key);
        Object node = product;
        for (String part : key.split("\\.")) node = node instanceof JSONObject ? ((JSONObject) node).opt(part) : null;
        return node == null || node instanceof JSONObject ? "" : node.toString();
    }

    /** The user's books, tests, videos or courses (of a package); filtered by queryData, with the next category level. */
    private Response library(Request request, JSONObject user) throws Exception {
        String type = request.get("type");
        if (type.equals("assessments")) return ReaderApiServer.json(new JSONObject().put("data", new JSONObject().put("data", userTests(user))));
        JSONObject query = new JSONObject(request.get("queryData").isEmpty() ? "{}" : request.get("queryData"));
        Object packageId = query.remove("packageId");
        List<JSONObject> products = new ArrayList<>();
        for (String id : packageId == null ? owned(user) : packageItems(packageId.toString(), user)) {
            JSONObject product = product(id);
            boolean keep = product != null && (product.optString("type") + "s").equals(type);
            for (Iterator<String> keys = query.keys(); keep && keys.hasNext(); ) {
                String key = keys.next();
                keep = field(product, key).equals(query.optString(key));
            }
            if (keep) products.add(product);
        }
        products.sort(Comparator.comparing(p -> p.optString("title")));
        JSONObject answer = new JSONObject().put("data", new JSONObject().put("data", page(products, request, 500)).put("total", products.size()));
        if ("true".equals(request.get("isVerticalFilters"))) {
            String key = "galridex:resource.galridex:filter" + (query.length() + 1);
            Map<String, Integer> counts = new LinkedHashMap<>();
            for (JSONObject product : products) {
                if (!field(product, key).isEmpty()) counts.merge(field(product, key), 1, Integer::sum);
            }
            JSONArray filters = new JSONArray();
            for (Map.Entry<String, Integer> entry : counts.entrySet()) {
                filters.put(new JSONObject().put("_id", new JSONObject().put(key, entry.getKey())).put("count", entry.getValue()));
            }
            answer.put("verticalFilters", filters);
        }
        return ReaderApiServer.json(answer);
    }

    /** The items of an owned package: those its "courses" list names, and those whose "packageId" names it. */
    private Set<String> packageItems(String packageId, JSONObject user) throws JSONException {
        Set<String> ids = new TreeSet<>();
        JSONObject pack = owned(user).contains(packageId) ? product(packageId) : null;
        JSONArray listed = pack == null ? null : pack.optJSONArray("courses");
        for (int i = 0; listed != null && i < listed.length(); i++) {
            ids.add(listed.optJSONObject(i) == null ? listed.optString(i) : listed.getJSONObject(i).optString("_id"));
        }
        JSONArray all = data.optJSONArray("products");
        for (JSONObject product : pack == null || all == null ? new ArrayList<JSONObject>() : items(all)) {
            if (product.optString("packageId").equals(packageId)) ids.add(product.optString("_id"));
        }
        return ids;
    }

    /** The tests the user may take, each with its chapter, goals and, once submitted, its marks. */
    private JSONArray userTests(JSONObject user) throws JSONException {
        Set<String> ids = new TreeSet<>();
        for (String id : owned(user)) {
            JSONObject product = product(id);
            if (map("testsAssessments").has(id) || product != null && product.optString("type").equals("assessment")) ids.add(id);
        }
        for (Iterator<String> keys = map("testsAssessments").keys(); keys.hasNext(); ) {
            String id = keys.next();
            if (map("testsAssessments").getJSONObject(id).optBoolean("public")) ids.add(id);
        }
        JSONArray tests = new JSONArray();
        for (String id : ids) {
            JSONObject test = test(id, user);
            if (test == null) {
                JSONObject product = product(id);
                tests.put(new JSONObject().put("_id", id).put("title", product.optString("title")).put("type", "practice")
                        .put("totalQuestions", product.optString("totalQuestions", "0")));
                continue;
            }
            JSONObject resource = resource(test);
            JSONArray objectives = new JSONArray();
            for (JSONObject chapter : items(asArray(resource.optJSONObject("galridex:chapters").opt("galridex:chapter")))) {
                JSONArray goals = asArray(chapter.optJSONObject("galridex:objectives").opt("galridex:objective"));
                for (int i = 0; i < goals.length(); i++) objectives.put(goals.opt(i));
            }
            JSONObject item = new JSONObject().put("_id", id).put("title", test.optString("title"))
                    .put("type", resource.optString("galridex:type", "practice")).put("subject", test.optString("subject"))
                    .put("chapter", test.optString("chapter")).put("objectives", objectives).put("totalQuestions", questions(test).size())
                    .put("totalTime", resource.optDouble("galridex:totaltime", 0));
            if (status(test) != null) item.put("startTime", time(resource, "galridex:startTime")).put("endTime", time(resource, "galridex:endTime"));
            JSONObject attempts = attempts(id, user.getString("_id"));
            if (attempts != null && attempts.has("submitted")) {
                item.put("attempted", true).put("attemptedDate", attempts.getJSONObject("submitted").optLong("date"));
                JSONObject report = resultsShown(test) ? userReport(test, user.getString("_id")) : null;
                if (report != null) item.put("marksObtained", report.getDouble("marksObtained")).put("totalMarks", report.getDouble("totalMarks"));
            }
            tests.put(item);
        }
        return tests;
    }

    private Response blogs(Request request) throws Exception {
        List<JSONObject> blogs = new ArrayList<>();
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (JSONObject blog : items(list("libraryBlogs"))) {
            String category = blog.getJSONObject("galridex:resource").optString("galridex:filter");
            if (!category.isEmpty()) counts.merge(category, 1, Integer::sum);
            if ((request.get("blogId").isEmpty() || blog.optString("_id").equals(request.get("blogId")))
                    && (request.get("category").isEmpty() || category.equals(request.get("category")))) blogs.add(blog);
        }
        blogs.sort(Comparator.comparing((JSONObject b) -> b.optJSONObject("createdDate").optString("$date")).reversed());
        JSONArray categories = new JSONArray();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            categories.put(new JSONObject().put("_id", new JSONObject().put("filter", entry.getKey())).put("count", entry.getValue()));
        }
        return ReaderApiServer.json(new JSONObject().put("blogs", new JSONObject().put("data", page(blogs, request, 100)).put("total", blogs.size()))
                .put("categories", categories));
    }

    private Response annotations(Request request, JSONObject user) throws Exception {
        List<JSONObject> notes = new ArrayList<>();
        for (JSONObject note : items(list("libraryAnnotations"))) {
            if (note.optString("userId").equals(user.getString("_id")) && note.optString("bookId").equals(request.match.group(1))) notes.add(note);
        }
        notes.sort(Comparator.comparing((JSONObject n) -> n.optJSONObject("createdDate").optString("$date")).reversed());
        return ReaderApiServer.json(new JSONObject().put("data", page(notes, request, 100)));
    }

    // ---------------------------------------------------------------- bookmarks of questions and PDF pages

    private List<JSONObject> userBookmarks(JSONObject user, String type) throws JSONException {
        List<JSONObject> bookmarks = new ArrayList<>();
        for (JSONObject bookmark : items(list("libraryBookmarks"))) {
            if (bookmark.optString("userId").equals(user.getString("_id")) && bookmark.optString("type").equals(type)) bookmarks.add(bookmark);
        }
        bookmarks.sort(Comparator.comparing((JSONObject b) -> b.optJSONObject("createdDate").optString("$date")).reversed());
        return bookmarks;
    }

    private Response bookmarks(Request request, JSONObject user) throws Exception {
        return ReaderApiServer.json(new JSONObject().put("data", page(userBookmarks(user, request.get("type")), request, 12)));
    }

    /** A question of a test: the top-level question or group with the given id. */
    private static JSONObject topQuestion(JSONObject test, String id) {
        return find(resource(test).optJSONObject("galridex:questions").optJSONArray("question"), "id", id);
    }

    private Response bookmarkQuestion(Request request, JSONObject user) throws Exception {
        JSONObject test = test(request.get("assessmentId"), user);
        JSONObject question = test == null ? null : topQuestion(test, request.get("questionId"));
        String subId = request.get("subQuestionId");
        JSONObject shown = question == null || subId.isEmpty() ? question : find(question.optJSONArray("question"), "id", subId);
        if (shown == null) return notFound("Question");
        for (JSONObject bookmark : userBookmarks(user, "question")) {
            if (bookmark.optString("assessmentId").equals(test.getString("_id")) && bookmark.optString("itemId").equals(request.get("questionId"))
                    && bookmark.optString("subQuestionId").equals(subId)) {
                return ReaderApiServer.json(new JSONObject().put("response", false).put("message", "Question is already bookmarked"));
            }
        }
        String id = newId();
        JSONObject bookmark = new JSONObject().put("_id", id).put("userId", user.getString("_id")).put("type", "question")
                .put("courseId", request.get("courseId")).put("assessmentId", test.getString("_id")).put("itemId", request.get("questionId"))
                .put("textSummary", shown.optString("text")).put("quizeTitle", test.optString("title"))
                .put("createdDate", date(System.currentTimeMillis()));
        if (!subId.isEmpty()) bookmark.put("subQuestionId", subId);
        list("libraryBookmarks").put(bookmark);
        return ReaderApiServer.json(new JSONObject().put("response", true).put("id", id).put("message", "Question bookmarked"));
    }

    /** A bookmarked question with its answer, and the id of the user's next bookmarked question. */
    private Response bookmarkedQuestion(Request request, JSONObject user) throws Exception {
        List<JSONObject> bookmarks = userBookmarks(user, "question");
        JSONObject bookmark = find(new JSONArray(bookmarks), "_id", request.match.group(1));
        JSONObject test = bookmark == null ? null : test(bookmark.optString("assessmentId"), user);
        JSONObject question = test == null ? null : topQuestion(test, bookmark.optString("itemId"));
        if (question == null) return ReaderApiServer.json(new JSONObject().put("error", "This bookmark is no longer available"));
        JSONObject questionData = new JSONObject(question.toString()).put("_id", question.getString("id"));
        if ("true".equals(question.optString("questiongroup"))) {
            JSONArray answers = new JSONArray();
            for (JSONObject sub : items(question.optJSONArray("question"))) answers.put(answerOf(test, sub.optString("id")));
            questionData.put("answer", answers);
        } else {
            questionData.put("answer", answerOf(test, question.getString("id")));
        }
        int index = bookmarks.indexOf(bookmark);
        JSONObject answer = new JSONObject().put("questionData", questionData).put("assessmentId", test.getString("_id"))
                .put("courseId", bookmark.optString("courseId")).put("nextBookmark", index + 1 < bookmarks.size() ? bookmarks.get(index + 1).getString("_id") : "");
        if (bookmark.has("subQuestionId")) answer.put("subQuestionId", bookmark.getString("subQuestionId"));
        return ReaderApiServer.json(answer);
    }

    /** The title of a course item, searched for by id in the course's data. */
    private static String itemTitle(Object node, String id) {
        if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            if (id.equals(object.optString("_id", object.optString("id"))) && object.has("title")) return object.optString("title");
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String title = itemTitle(object.opt(keys.next()), id);
                if (title != null) return title;
            }
        } else if (node instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) node).length(); i++) {
                String title = itemTitle(((JSONArray) node).opt(i), id);
                if (title != null) return title;
            }
        }
        return null;
    }

    private Response bookmarkPdfPage(Request request, JSONObject user) throws Exception {
        if (request.get("pdfId").isEmpty() || parseInt(request.get("pdfPage"), -1) < 0) return ReaderApiServer.error(400, "pdfId and pdfPage are needed");
        for (JSONObject bookmark : userBookmarks(user, "pdfPage")) {
            if (bookmark.optString("itemId").equals(request.get("pdfId")) && bookmark.optInt("pdfPage") == parseInt(request.get("pdfPage"), -1)) {
                bookmark.put("notes", request.get("notes"));
                return ReaderApiServer.json(new JSONObject().put("response", true).put("id", bookmark.getString("_id")));
            }
        }
        JSONObject courses = data.optJSONObject("courses");
        String title = itemTitle(courses == null ? null : courses.opt(request.get("courseId")), request.get("pdfId"));
        String id = newId();
        list("libraryBookmarks").put(new JSONObject().put("_id", id).put("userId", user.getString("_id")).put("type", "pdfPage")
                .put("courseId", request.get("courseId")).put("itemId", request.get("pdfId")).put("pdfPage", parseInt(request.get("pdfPage"), 0))
                .put("notes", request.get("notes")).put("title", title == null ? "" : title).put("createdDate", date(System.currentTimeMillis())));
        return ReaderApiServer.json(new JSONObject().put("response", true).put("id", id));
    }

    private Response pdfBookmarks(Request request, JSONObject user) throws Exception {
        JSONArray pages = new JSONArray();
        for (JSONObject bookmark : userBookmarks(user, "pdfPage")) {
            if (bookmark.optString("itemId").equals(request.get("pdfId")) && bookmark.optString("courseId").equals(request.get("courseId"))) pages.put(bookmark);
        }
        return ReaderApiServer.json(pages);
    }

    /** Deletes one of the user's bookmarks, or clears its note. */
    private Response changeBookmark(Request request, boolean delete) throws Exception {
        JSONObject user = server.user(request);
        if (user == null) return ReaderApiServer.sessionTimeOut();
        JSONObject bookmark = find(list("libraryBookmarks"), "_id", request.get("id"));
        if (bookmark == null || !bookmark.optString("userId").equals(user.getString("_id"))) return notFound("Bookmark");
        if (delete) {
            removeWhere(list("libraryBookmarks"), b -> b == bookmark);
        } else {
            bookmark.put("notes", "");
        }
        return OK;
    }
}
