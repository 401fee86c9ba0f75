/*
 * Answers the course side of a reader app's API from the JSON store the server holds in memory,
 * and makes every file it serves on the fly. register builds one instance, and routes() hands each
 * path to the server. course() wraps the course-scoped handlers: it resolves the course and any
 * item, then either allows a preview of a listed sample or requires a signed-in user who owns the
 * course. Each user's progress lives under the course's "progress" map, and state and itemState
 * add a record only when keep is set, so reads leave the store unchanged. Video segments, PDFs and
 * zip packages are synthetic, sized from item fields such as duration and pages.
 */
package com.galridex.stub;

import com.galridex.stub.ReaderApiServer.Request;
import com.galridex.stub.ReaderApiServer.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Endpoints of my courses, course contents, downloads and players. Data: "courses" (per course id its
 * settings, "toc" of sections with "items", and per user "progress"), "studyBookmarks", "studyVideoSessions",
 * "studyChatTokens", "studyMeetingSdk"; users' "downloadedCourses" are kept on their entries of "users".
 * Files (PDFs, item packages in the zip format CourseDecryptManager reads, HLS playlists, captions) are made here.
 */
final class StudyEndpoints {

    private static final String C = "(?<c>[^/]+)";
    private static final String I = "(?<i>[^/]+)";
    private static final String PREVIEW = "(?<p>preview/)?";
    private static final List<String> QUALITIES = Arrays.asList("low", "medium", "high");
    private static final int[] WIDTHS = {426, 854, 1280};
    private static final List<String> VIEWED_TYPES = Arrays.asList("pdf", "file", "article", "link", "activity", "form",
            "scorm", "liveclass", "liveclassrecording");

    private final ReaderApiServer server;

    private StudyEndpoints(ReaderApiServer server) {
        this.server = server;
    }

    /** One call on a course: the signed-in user (null for a preview), the course, and the item of group "i" if any. */
    private static class Call {
        Request r;
        JSONObject user;
        String courseId;
        JSONObject course;
        JSONObject item;
    }

    private interface CourseHandler {
        Response handle(Call call) throws Exception;
    }

    static void register(ReaderApiServer server) {
        new StudyEndpoints(server).routes();
    }

    private void routes() {
        server.route("GET", "v1/users/circleData/get", this::myCourses);
        course("POST", "courses/" + C + "/archive", false, call -> archive(call, true));
        course("POST", "courses/" + C + "/unarchive", false, call -> archive(call, false));
        course("GET", "courses/" + C + "/toc/get", false, this::toc);
        course("GET", "courses/" + C + "/report/get", false, call -> ReaderApiServer.json(report(call)));
        course("POST", "courses/" + C + "/report/update", false, this::reportUpdate);
        course("POST", "offline/courses/" + C + "/downloaded", false, this::deviceDownloaded);
        course("POST", "offline/courses/" + C + "/remove", false, this::deviceRemoved);
        server.route("POST", "courses/offline/sync", this::offlineSync);
        course("POST", "courses/" + C + "/time/update", false, this::timeUpdate);
        course("POST", "courses/" + C + "/videos/" + I + "/completed", false, call -> {
            itemState(call, call.item.getString("_id"), true).put("completed", true);
            return ok();
        });
        course("GET", "v1/courses/" + C + "/certificate/details", false, this::certificateDetails);
        course("GET", "courses/" + C + "/certificate", true, this::certificate);
        server.route("GET", "assessments/([^/]+)/meta", this::assessmentMeta);
        course("GET", "courses/" + C + "/assessments/" + I + "/isAttempted", false, this::isAttempted);

        course("GET", PREVIEW + "courses/" + C + "/videos/" + I + "/get", false, this::videoDetails);
        course("GET", "(v1/)?" + PREVIEW + "courses/" + C + "/(liveclasses/[^/]+/)?videos/" + I
                + "/((?<q>low|medium|high)/)?(index\\.m3u8|seg(?<s>\\d+)\\.ts)", true, this::hls);
        course("GET", "courses/" + C + "/(videos|audios)/" + I + "/download(/v1)?", true, this::mediaPackage);
        course("GET", "(v1/)?" + PREVIEW + "courses/" + C + "/pdfs/" + I + "/get", false, this::pdfDetails);
        course("GET", "courses/" + C + "/pdfs/" + I + "/download/zip", true, this::pdfPackage);
        course("GET", "courses/" + C + "/pdfs/" + I + "/download", false, this::pdfDownloadUrl);
        course("GET", PREVIEW + "courses/" + C + "/pdfs/" + I + "/book\\.pdf", true,
                call -> new Response(pdf(call.item.getString("title"), call.item.optInt("pages", 1)), "application/pdf"));
        course("GET", PREVIEW + "courses/" + C + "/files/" + I + "/get", false, this::fileDetails);
        course("GET", PREVIEW + "courses/" + C + "/files/" + I + "/content", true,
                call -> new Response(fileBytes(call.item), "application/pdf"));
        course("GET", "courses/" + C + "/(articles|scorms)/" + I + "/(get|render/index\\.html)", true, this::webItem);

        course("GET", "v1/courses/" + C + "/liveclasses/" + I + "/get", false, this::liveClass);
        course("GET", "courses/" + C + "/liveclassrecordings/" + I + "/get", false, this::recording);
        course("GET", "courses/" + C + "/liveclasses/[^/]+/videos/" + I + "/get", false, this::videoDetails);
        course("GET", "courses/" + C + "/liveclasses/" + I + "/live/index\\.html", true, call -> html(call.item.getString("title"),
                "<p>" + (liveState(call.item) == 1 ? "The class is live." : "The class is not live.") + "</p>"));
        course("GET", "courses/" + C + "/liveclasses/[^/]+/recordings/" + I + "/index\\.html", true, call -> html(call.item.getString("title"),
                "<video controls src=\"" + call.r.base + "courses/" + call.courseId + "/videos/" + call.item.getString("_id")
                        + "/index.m3u8?" + authQuery(call.r) + "\"></video>"));
        server.route("GET", "publicapis/videos/([^/]+)/caption/get/(.+)", this::caption);

        server.route("POST", "bookmark/pdf/page/add", this::addBookmark);
        server.route("GET", "bookmark/pdf/page/getAllByPdfId", this::pdfBookmarks);
        server.route("GET", "bookmark/get", this::listBookmarks);
        server.route("POST", "bookmark/(delete|delNote)", this::deleteBookmark);
        server.route("POST", "users/videoSession/create", this::createVideoSession);
        server.route("POST", "users/videoSession/time/update", this::videoSessionTime);
    }

    /**
     * Registers a route on one course (group "c"): signed in and enrolled, or, for a path with group "p", a preview of
     * an item that the catalogue lists in the course's "sampleSections". File routes answer 401 to an unknown session.
     */
    private void course(String method, String regex, boolean file, CourseHandler handler) {
        boolean hasItem = regex.contains("(?<i>");
        boolean canPreview = regex.contains("(?<p>");
        server.route(method, regex, r -> {
            Call call = new Call();
            call.r = r;
            call.courseId = r.match.group("c");
            call.course = courses().optJSONObject(call.courseId);
            if (call.course == null) return ReaderApiServer.error(404, "No such course");
            if (hasItem) {
                call.item = item(call.course, r.match.group("i"));
                if (call.item == null) return ReaderApiServer.error(404, "No such item in this course");
            }
            if (canPreview && r.match.group("p") != null) {
                return sampleIds(call.courseId).contains(r.match.group("i")) ? handler.handle(call)
                        : ReaderApiServer.error(403, "This item has no preview");
            }
            call.user = server.user(r);
            if (call.user == null) return file ? ReaderApiServer.error(401, "Sign in first") : ReaderApiServer.sessionTimeOut();
            if (!ownedCourses(call.user.getString("_id")).contains(call.courseId)) {
                return ReaderApiServer.error(403, "You are not enrolled in this course");
            }
            return handler.handle(call);
        });
    }

    // ---- my courses ----

    private Response myCourses(Request r) throws JSONException {
        if (!r.get("type").equals("courses")) return null;
        JSONObject user = server.user(r);
        if (user == null) return ReaderApiServer.sessionTimeOut();
        String userId = user.getString("_id");
        String packageId = r.get("queryData").isEmpty() ? "" : new JSONObject(r.get("queryData")).optString("packageId");
        List<String> ids = new ArrayList<>();
        if (packageId.isEmpty()) {
            for (String id : library(userId)) if (courses().has(id)) ids.add(id);
        } else if (ownedCourses(userId).contains(packageId)) {
            ids = strings(courses().getJSONObject(packageId).optJSONArray("courses"));
        }
        JSONArray list = new JSONArray();
        for (String id : page(ids, r)) list.put(listEntry(id, userId));
        return ReaderApiServer.json(new JSONObject().put("data", new JSONObject().put("data", list).put("count", ids.size())));
    }

    private JSONObject listEntry(String courseId, String userId) throws JSONException {
        JSONObject course = courses().getJSONObject(courseId);
        JSONObject product = product(courseId);
        JSONObject entry = new JSONObject().put("_id", courseId).put("title", course.optString("title"))
                .put("courseType", course.optString("courseType", "normal"))
                .put("allowOffline", course.optBoolean("allowOffline", false))
                .put("availableOnAndroid", true)
                .put("availableForMarket", product != null)
                .put("userCount", enrolledCount(courseId))
                .put("liveClassCount", typeCount(course, "liveclass"))
                .put("liveTestCount", typeCount(course, "livetest"))
                .put("archived", state(courseId, userId, false).optBoolean("archived", false))
                .put("progress", progress(courseId, userId));
        for (String key : new String[]{"title", "thumbnailUrl", "webUrl", "publisher"}) {
            if (product != null && product.has(key)) entry.put(key, product.get(key));
        }
        if (course.has("validTill")) {
            entry.put("validityType", "date").put("validTill", new JSONObject().put("$date", course.getString("validTill")))
                    .put("expired", expired(course));
        }
        return entry;
    }

    private Response archive(Call call, boolean archived) throws JSONException {
        state(call.courseId, call.user.getString("_id"), true).put("archived", archived);
        return ok();
    }

    // ---- contents, progress, reports ----

    private Response toc(Call call) throws JSONException {
        String userId = call.user.getString("_id");
        JSONObject course = call.course;
        boolean controlled = course.optBoolean("controlledFlow", false);
        boolean previousDone = true;
        JSONArray toc = new JSONArray();
        for (JSONObject section : objects(course.optJSONArray("toc"))) {
            JSONObject parent = tocEntry(call, section);
            JSONArray children = new JSONArray();
            int done = 0;
            for (JSONObject item : objects(section.optJSONArray("items"))) {
                JSONObject child = tocEntry(call, item);
                child.put("enabled", !controlled || previousDone || child.getBoolean("completed"));
                previousDone = child.getBoolean("completed");
                if (previousDone) done++;
                children.put(child);
            }
            if (children.length() > 0) parent.put("items", children).put("progress", done * 100 / children.length());
            toc.put(parent);
        }
        return ReaderApiServer.json(new JSONObject().put("title", course.optString("title"))
                .put("progress", progress(call.courseId, userId)).put("controlledFlow", controlled)
                .put("allowDiscussion", course.optBoolean("allowDiscussion", false))
                .put("bookmarkSupport", course.optBoolean("bookmarkSupport", false))
                .put("contentScheduling", course.optBoolean("contentScheduling", false)).put("toc", toc));
    }

    private JSONObject tocEntry(Call call, JSONObject item) throws JSONException {
        String type = item.optString("type", "label");
        JSONObject entry = new JSONObject().put("_id", item.getString("_id")).put("type", type).put("title", item.optString("title"));
        for (String key : new String[]{"subTitle", "videoType", "postInstruction", "postId", "activityData", "dripDate"}) {
            if (item.has(key)) entry.put(key, item.get(key));
        }
        if (type.equals("label")) return entry;
        JSONObject state = itemState(call, item.getString("_id"), false);
        boolean completed = state.optBoolean("completed", false);
        int progress = completed ? 100 : 0;
        if (!completed && item.has("duration")) progress = (int) Math.min(99, state.optLong("videoSeekTime") * 100 / item.getLong("duration"));
        entry.put("completed", completed).put("progress", progress).put("seekPosition", state.optLong("videoSeekTime"))
                .put("locked", call.course.optBoolean("contentScheduling", false) && item.optLong("dripDate") > System.currentTimeMillis());
        if (type.equals("liveclass") && liveState(item) == 1) entry.put("testStatus", "live");
        return entry;
    }

    /** The course report kept offline by the app: totalTime, progress, completed, and each item's state. */
    private JSONObject report(Call call) throws JSONException {
        String userId = call.user.getString("_id");
        JSONArray courseItems = new JSONArray();
        for (JSONObject item : items(call.course)) {
            if (item.optString("type").equals("certificate")) continue;
            JSONObject state = itemState(call, item.getString("_id"), false);
            courseItems.put(new JSONObject().put("itemId", item.getString("_id")).put("time", state.optLong("time"))
                    .put("videoSeekTime", state.optLong("videoSeekTime")).put("completed", state.optBoolean("completed", false)));
        }
        int progress = progress(call.courseId, userId);
        return new JSONObject().put("totalTime", state(call.courseId, userId, false).optLong("totalTime"))
                .put("progress", progress).put("completed", progress == 100).put("courseItems", courseItems);
    }

    /** A report kept offline (data: totalTime, courseItems), merged into the stored one: the larger times, any completion. */
    private Response reportUpdate(Call call) throws JSONException {
        JSONObject report = new JSONObject(call.r.get("data").isEmpty() ? "{}" : call.r.get("data"));
        JSONObject course = state(call.courseId, call.user.getString("_id"), true);
        course.put("totalTime", Math.max(course.optLong("totalTime"), report.optLong("totalTime")));
        for (JSONObject sent : objects(report.optJSONArray("courseItems"))) {
            if (item(call.course, sent.optString("itemId")) == null) continue;
            JSONObject state = itemState(call, sent.getString("itemId"), true);
            state.put("time", Math.max(state.optLong("time"), sent.optLong("time")))
                    .put("videoSeekTime", Math.max(state.optLong("videoSeekTime"), sent.optLong("videoSeekTime")));
            if (sent.optBoolean("completed", false)) state.put("completed", true);
        }
        return ok();
    }

    private Response timeUpdate(Call call) throws JSONException {
        JSONObject item = item(call.course, call.r.get("itemId"));
        if (item == null) return ReaderApiServer.error(404, "No such item in this course");
        long seconds = Math.max(0, parseLong(call.r.get("time")));
        JSONObject course = state(call.courseId, call.user.getString("_id"), true);
        course.put("totalTime", course.optLong("totalTime") + seconds).put("lastAccessed", System.currentTimeMillis());
        JSONObject state = itemState(call, item.getString("_id"), true);
        state.put("time", state.optLong("time") + seconds);
        if (!call.r.get("videoSeekTime").isEmpty()) state.put("videoSeekTime", parseLong(call.r.get("videoSeekTime")));
        String type = item.optString("type");
        if (VIEWED_TYPES.contains(type) && (!type.equals("liveclass") || liveState(item) >= 0)) state.put("completed", true);
        return ReaderApiServer.json(new JSONObject().put("response", true).put("totalTime", course.getLong("totalTime")));
    }

    /** Time spent offline, sent later as data=[{courseId, time, lastAccessed}]. */
    private Response offlineSync(Request r) throws JSONException {
        JSONObject user = server.user(r);
        if (user == null) return ReaderApiServer.sessionTimeOut();
        List<String> owned = ownedCourses(user.getString("_id"));
        for (JSONObject entry : objects(new JSONArray(r.get("data").isEmpty() ? "[]" : r.get("data")))) {
            String courseId = entry.optString("courseId");
            if (!owned.contains(courseId) || !courses().has(courseId)) continue;
            JSONObject state = state(courseId, user.getString("_id"), true);
            state.put("totalTime", state.optLong("totalTime") + Math.max(0, entry.optLong("time")))
                    .put("lastAccessed", Math.max(state.optLong("lastAccessed"), entry.optLong("lastAccessed")));
        }
        return ok();
    }

    private Response certificateDetails(Call call) throws JSONException {
        boolean done = progress(call.courseId, call.user.getString("_id")) == 100;
        return ReaderApiServer.json(new JSONObject().put("response", "true").put("certificateDetails", done)
                .put("message", done ? "Your certificate is ready." : "Complete every item of the course to get its certificate."));
    }

    private Response certificate(Call call) throws JSONException {
        if (progress(call.courseId, call.user.getString("_id")) < 100) return ReaderApiServer.error(403, "The course is not complete yet");
        JSONObject user = call.user;
        String name = user.optString("name", (user.optString("firstName") + " " + user.optString("lastName")).trim());
        return new Response(pdf("Certificate: " + name + " completed " + call.course.optString("title"), 1), "application/pdf");
    }

    // ---- assessments of courses ----

    private Response assessmentMeta(Request r) throws JSONException {
        if (server.user(r) == null) return ReaderApiServer.sessionTimeOut();
        String id = r.match.group(1);
        for (Iterator<String> keys = courses().keys(); keys.hasNext(); ) {
            JSONObject item = item(courses().getJSONObject(keys.next()), id);
            if (item == null || !item.optString("type").matches("assessment|livetest")) continue;
            JSONObject resource = new JSONObject().put("galridex:title", item.optString("title"))
                    .put("galridex:instruction", item.optString("instruction"))
                    .put("galridex:showInstructions", item.optBoolean("showInstructions", true));
            if (item.has("allowedAttempts")) resource.put("galridex:allowedAttempts", String.valueOf(item.getInt("allowedAttempts")));
            return ReaderApiServer.json(new JSONObject().put("data", new JSONArray().put(new JSONObject().put("galridex:resource", resource))));
        }
        return ReaderApiServer.error(404, "No such assessment");
    }

    private Response isAttempted(Call call) throws JSONException {
        int attempts = itemState(call, call.item.getString("_id"), false).optInt("attempts", 0);
        return attempts > 0 ? ReaderApiServer.json(new JSONObject().put("attempts", attempts))
                : ReaderApiServer.error(500, "Assessment Attempt Not Found");
    }

    /**
     * For the areas whose endpoints finish a course item (a submitted test or assignment, a post in a discussion item):
     * counts an attempt and marks the item completed for the user.
     */
    public static void completeItem(ReaderApiServer server, String userId, String courseId, String itemId) throws JSONException {
        JSONObject state = new StudyEndpoints(server).itemState(courseId, userId, itemId, true);
        state.put("attempts", state.optInt("attempts") + 1).put("completed", true);
    }

    // ---- videos and audio ----

    private Response videoDetails(Call call) throws JSONException {
        if (!call.item.optString("type").matches("video|audio|liveclassrecording")) return ReaderApiServer.error(400, "This item is not a video");
        return ReaderApiServer.json(new JSONObject().put("galridex:resource", videoResource(call.item)));
    }

    private static JSONObject videoResource(JSONObject item) throws JSONException {
        boolean audio = item.optString("type").equals("audio");
        JSONObject resource = new JSONObject().put("galridex:title", item.optString("title"))
                .put("galridex:type", audio ? "audio" : item.optString("videoType", "upload"))
                .put("galridex:description", item.optString("description")).put("galridex:completed", true)
                .put("galridex:underProcess", false).put("galridex:allowWatermark", item.optBoolean("allowWatermark", false));
        JSONObject variants = new JSONObject();
        for (String quality : qualities(item)) variants.put(quality, mediaZip(item, quality).length);
        resource.put("galridex:downloadVariants", variants);
        JSONArray captions = new JSONArray();
        for (JSONObject caption : objects(item.optJSONArray("captions"))) {
            captions.put(new JSONObject().put("label", caption.getString("label")).put("default", caption.optBoolean("default"))
                    .put("file", new JSONObject().put("path", caption.getString("lang") + ".vtt")));
        }
        if (captions.length() > 0) resource.put("captions", captions);
        return resource;
    }

    /** A master playlist of the item's qualities, each quality's media playlist, or one of its segments. */
    private Response hls(Call call) throws JSONException {
        JSONObject item = call.item;
        if (!item.optString("type").matches("video|audio|liveclassrecording")) return ReaderApiServer.error(400, "This item is not a video");
        String quality = call.r.match.group("q");
        String query = authQuery(call.r);
        if (call.r.match.group("s") != null) {
            return new Response(segment(quality), "video/mp2t");
        }
        if (quality != null) {
            return new Response(mediaPlaylist(item.optLong("duration", 60), query).getBytes(StandardCharsets.UTF_8), "application/vnd.apple.mpegurl");
        }
        StringBuilder master = new StringBuilder("#EXTM3U\n");
        for (String q : qualities(item)) {
            int level = QUALITIES.indexOf(q);
            master.append("#EXT-X-STREAM-INF:BANDWIDTH=").append((level + 1) * 400000);
            if (!item.optString("type").equals("audio")) master.append(",RESOLUTION=").append(WIDTHS[level]).append("x").append((level + 1) * 240);
            master.append("\n").append(q).append("/index.m3u8").append(query.isEmpty() ? "" : "?" + query).append("\n");
        }
        return new Response(master.toString().getBytes(StandardCharsets.UTF_8), "application/vnd.apple.mpegurl");
    }

    /** The download of a video or audio item, or of a live class's recording, in the quality asked for. */
    private Response mediaPackage(Call call) throws JSONException {
        if (expired(call.course)) return ReaderApiServer.error(403, "This course has expired");
        JSONObject item = call.item;
        if (item.optString("type").equals("liveclass")) {
            item = item(call.course, item.optString("recordingId"));
            if (item == null) return ReaderApiServer.error(404, "This class has no recording");
        } else if (!item.optString("type").matches("video|audio|liveclassrecording")) {
            return ReaderApiServer.error(400, "This item is not a video");
        }
        String quality = call.r.get("quality");
        if (!qualities(item).contains(quality)) quality = qualities(item).get(0);
        return new Response(mediaZip(item, quality), "application/zip");
    }

    private static byte[] mediaZip(JSONObject item, String quality) throws JSONException {
        String id = item.getString("_id");
        long duration = item.optLong("duration", 60);
        List<Object> entries = new ArrayList<>(Arrays.asList(id + ".json", videoResourceJson(item),
                id + "/index.m3u8", mediaPlaylist(duration, "").getBytes(StandardCharsets.UTF_8)));
        for (int s = 0; s < segments(duration); s++) entries.addAll(Arrays.asList(id + "/seg" + s + ".ts", segment(quality)));
        return zip(entries.toArray());
    }

    private static byte[] videoResourceJson(JSONObject item) throws JSONException {
        boolean audio = item.optString("type").equals("audio");
        return new JSONObject().put("galridex:title", item.optString("title")).put("galridex:type", audio ? "audio" : "upload")
                .put("galridex:description", item.optString("description")).toString().getBytes(StandardCharsets.UTF_8);
    }

    private static List<String> qualities(JSONObject item) {
        return item.optString("type").equals("audio") ? QUALITIES.subList(0, 1) : QUALITIES;
    }

    private static String mediaPlaylist(long duration, String query) {
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n");
        for (int s = 0; s < segments(duration); s++) {
            playlist.append("#EXTINF:").append(Math.min(10, duration - s * 10L)).append(".0,\nseg").append(s).append(".ts")
                    .append(query.isEmpty() ? "" : "?" + query).append("\n");
        }
        return playlist.append("#EXT-X-ENDLIST\n").toString();
    }

    private static int segments(long duration) {
        return (int) Math.max(1, (duration + 9) / 10);
    }

    /** MPEG-TS null packets, more for a higher quality. */
    private static byte[] segment(String quality) {
        byte[] packets = new byte[188 * (1 << Math.max(0, QUALITIES.indexOf(quality)))];
        Arrays.fill(packets, (byte) 0xFF);
        for (int p = 0; p < packets.length; p += 188) {
            packets[p] = 0x47;
            packets[p + 1] = 0x1F;
            packets[p + 3] = 0x10;
        }
        return packets;
    }

    private Response caption(Request r) {
        String lang = r.match.group(2).replaceAll("\\.vtt$", "");
        for (Iterator<String> keys = courses().keys(); keys.hasNext(); ) {
            JSONObject item = item(courses().optJSONObject(keys.next()), r.match.group(1));
            for (JSONObject caption : objects(item == null ? null : item.optJSONArray("captions"))) {
                if (!caption.optString("lang").equals(lang)) continue;
                String vtt = "WEBVTT\n\n00:00:00.000 --> 00:00:10.000\n" + caption.optString("text", item.optString("title")) + "\n";
                return new Response(vtt.getBytes(StandardCharsets.UTF_8), "text/vtt");
            }
        }
        return ReaderApiServer.error(404, "No such caption");
    }

    // ---- PDFs and files ----

    private Response pdfDetails(Call call) throws JSONException {
        if (!call.item.optString("type").equals("pdf")) return ReaderApiServer.error(400, "This item is not a PDF");
        return ReaderApiServer.json(pdfJson(call));
    }

    private JSONObject pdfJson(Call call) throws JSONException {
        String preview = call.user == null ? "preview/" : "";
        return new JSONObject().put("title", call.item.optString("title"))
                .put("url", call.r.base + preview + "courses/" + call.courseId + "/pdfs/" + call.item.getString("_id") + "/book.pdf"
                        + (call.user == null ? "" : "?" + authQuery(call.r)))
                .put("allowDownload", call.item.optBoolean("allowDownload", false))
                .put("allowWatermark", call.item.optBoolean("allowWatermark", false));
    }

    /** The package of a PDF item: <itemId>.json with its details (the file is fetched from its url). */
    private Response pdfPackage(Call call) throws JSONException {
        if (expired(call.course)) return ReaderApiServer.error(403, "This course has expired");
        JSONObject json = pdfJson(call).put("galridex:resource", new JSONObject()
                .put("galridex:title", call.item.optString("title")).put("galridex:password", ""));
        return new Response(zip(call.item.getString("_id") + ".json", json.toString().getBytes(StandardCharsets.UTF_8)), "application/zip");
    }

    private Response pdfDownloadUrl(Call call) throws JSONException {
        if (!call.item.optBoolean("allowDownload", false)) return ReaderApiServer.error(403, "This PDF may not be downloaded");
        return ReaderApiServer.json(new JSONObject().put("url", pdfJson(call).getString("url")));
    }

    private Response fileDetails(Call call) throws JSONException {
        String preview = call.user == null ? "preview/" : "";
        return ReaderApiServer.json(new JSONObject().put("fileName", call.item.optString("fileName", call.item.getString("_id")))
                .put("fileSize", fileBytes(call.item).length)
                .put("url", call.r.base + preview + "courses/" + call.courseId + "/files/" + call.item.getString("_id") + "/content"
                        + (call.user == null ? "" : "?" + authQuery(call.r))));
    }

    private static byte[] fileBytes(JSONObject item) {
        return pdf(item.optString("title"), item.optInt("pages", 1));
    }

    /** An article's or SCORM package's page; opening it completes the item. */
    private Response webItem(Call call) throws JSONException {
        itemState(call, call.item.getString("_id"), true).put("completed", true);
        return html(call.item.optString("title"), call.item.optString("html", "<p>" + call.item.optString("title") + "</p>"));
    }

    // ---- live classes ----

    /** -1 before the class, 1 while it is live, 0 after it ended (from startTime and endTime, ms). */
    private static int liveState(JSONObject item) {
        long now = System.currentTimeMillis();
        long start = item.optLong("startTime");
        return now < start ? -1 : now < item.optLong("endTime", start + 3600000L) ? 1 : 0;
    }

    private Response liveClass(Call call) throws JSONException {
        JSONObject item = call.item;
        if (!item.optString("type").equals("liveclass")) return ReaderApiServer.error(400, "This item is not a live class");
        int state = liveState(item);
        String classType = item.optString("classType", "webinar");
        JSONObject resource = new JSONObject().put("galridex:title", item.optString("title")).put("galridex:type", classType)
                .put("galridex:startTime", item.optLong("startTime")).put("galridex:isLive", state == 1)
                .put("galridex:streamEnded", state == 0).put("galridex:showRecording", item.has("recordingId"))
                .put("galridex:preClassMessage", item.optString("preClassMessage"))
                .put("galridex:postClassMessage", item.optString("postClassMessage"));
        if (item.has("recordingId")) resource.put("galridex:recordingId", item.getString("recordingId")).put("galridex:recordingVersion", 1);
        if (item.has("zoomMeetingId")) {
            resource.put("galridex:zoomMeetingId", item.getString("zoomMeetingId")).put("galridex:zoomPassword", item.optString("zoomPassword"))
                    .put("galridex:zoomJoinUrl", item.optString("zoomJoinUrl"));
        }
        JSONObject answer = new JSONObject().put("galridex:resource", resource)
                .put("secondsTillLive", Math.max(0, (item.optLong("startTime") - System.currentTimeMillis()) / 1000))
                .put("url", call.r.base + "courses/" + call.courseId + "/liveclasses/" + item.getString("_id") + "/live/index.html?" + authQuery(call.r));
        if (classType.equals("spayeezoom")) {
            JSONObject sdk = server.data.optJSONObject("studyMeetingSdk");
            answer.put("sdkkey", sdk == null ? "" : sdk.optString("key")).put("sdksecret", sdk == null ? "" : sdk.optString("secret"));
        }
        return ReaderApiServer.json(chatToken(call, answer));
    }

    private Response recording(Call call) throws JSONException {
        if (!call.item.optString("type").equals("liveclassrecording")) return ReaderApiServer.error(400, "This item is not a recording");
        return ReaderApiServer.json(chatToken(call, new JSONObject().put("galridex:resource", new JSONObject()
                .put("galridex:title", call.item.optString("title")).put("galridex:liveclassId", call.item.optString("liveclassId")))));
    }

    /** Adds the user's chat token for the class when asked (chatToken=true); one token per user and class. */
    private JSONObject chatToken(Call call, JSONObject answer) throws JSONException {
        if (!call.r.get("chatToken").equals("true")) return answer;
        JSONObject tokens = table("studyChatTokens");
        String userId = call.user.getString("_id");
        String itemId = call.item.getString("_id");
        for (Iterator<String> keys = tokens.keys(); keys.hasNext(); ) {
            String token = keys.next();
            JSONObject owner = tokens.getJSONObject(token);
            if (owner.getString("userId").equals(userId) && owner.getString("itemId").equals(itemId)) return answer.put("chatToken", token);
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, new JSONObject().put("userId", userId).put("courseId", call.courseId).put("itemId", itemId));
        return answer.put("chatToken", token);
    }

    // ---- offline course downloads (devices) ----

    private Response deviceDownloaded(Call call) throws JSONException {
        String deviceId = call.r.get("deviceId");
        if (deviceId.isEmpty()) return ReaderApiServer.error(400, "deviceId is missing");
        if (expired(call.course)) return ReaderApiServer.error(403, "This course has expired");
        JSONArray devices = devices(call.user, call.courseId);
        int limit = server.data.optJSONObject("org") == null ? 0 : server.data.getJSONObject("org").optInt("downloadsPerCourse", 0);
        if (!strings(devices).contains(deviceId)) {
            if (limit > 0 && devices.length() >= limit) {
                return ReaderApiServer.error(412, "This course is already downloaded on " + limit + " devices");
            }
            devices.put(deviceId);
        }
        return ReaderApiServer.json(new JSONObject().put("downloadedCourses", call.user.getJSONArray("downloadedCourses")));
    }

    private Response deviceRemoved(Call call) throws JSONException {
        JSONArray devices = devices(call.user, call.courseId);
        for (int d = devices.length() - 1; d >= 0; d--) {
            if (devices.getString(d).equals(call.r.get("deviceId"))) devices.remove(d);
        }
        return ReaderApiServer.json(new JSONObject().put("downloadedCourses", call.user.getJSONArray("downloadedCourses")));
    }

    /** The user's devices holding the course, in the user's "downloadedCourses" [{courseId, deviceIds}]. */
    private static JSONArray devices(JSONObject user, String courseId) throws JSONException {
        JSONArray downloaded = user.optJSONArray("downloadedCourses");
        if (downloaded == null) user.put("downloadedCourses", downloaded = new JSONArray());
        for (JSONObject entry : objects(downloaded)) {
            if (entry.optString("courseId").equals(courseId)) return entry.getJSONArray("deviceIds");
        }
        JSONArray devices = new JSONArray();
        downloaded.put(new JSONObject().put("courseId", courseId).put("deviceIds", devices));
        return devices;
    }

    // ---- PDF bookmarks ----

    private Response addBookmark(Request r) throws JSONException {
        JSONObject user = server.user(r);
        if (user == null) return ReaderApiServer.sessionTimeOut();
        String courseId = r.get("courseId");
        JSONObject item = courses().has(courseId) ? item(courses().getJSONObject(courseId), r.get("pdfId")) : null;
        if (item == null || !ownedCourses(user.getString("_id")).contains(courseId)) return ReaderApiServer.error(404, "No such PDF");
        int page = (int) parseLong(r.get("pdfPage"));
        for (JSONObject bookmark : objects(tableArray("studyBookmarks"))) {
            if (mine(bookmark, user) && bookmark.getString("itemId").equals(r.get("pdfId")) && bookmark.getInt("pdfPage") == page) {
                bookmark.put("notes", r.get("notes"));
                return ReaderApiServer.json(new JSONObject().put("response", true).put("id", bookmark.getString("_id")));
            }
        }
        String id = UUID.randomUUID().toString();
        tableArray("studyBookmarks").put(new JSONObject().put("_id", id).put("userId", user.getString("_id")).put("type", "pdfPage")
                .put("courseId", courseId).put("itemId", r.get("pdfId")).put("title", item.optString("title")).put("pdfPage", page)
                .put("notes", r.get("notes")).put("createdDate", date(System.currentTimeMillis())));
        return ReaderApiServer.json(new JSONObject().put("response", true).put("id", id));
    }

    private Response pdfBookmarks(Request r) throws JSONException {
        JSONObject user = server.user(r);
        if (user == null) return ReaderApiServer.sessionTimeOut();
        JSONArray list = new JSONArray();
        for (JSONObject bookmark : objects(tableArray("studyBookmarks"))) {
            if (mine(bookmark, user) && bookmark.getString("courseId").equals(r.get("courseId")) && bookmark.getString("itemId").equals(r.get("pdfId"))) {
                list.put(new JSONObject().put("_id", bookmark.get("_id")).put("notes", bookmark.get("notes"))
                        .put("pdfPage", bookmark.get("pdfPage")).put("createdDate", bookmark.get("createdDate")));
            }
        }
        return ReaderApiServer.json(list);
    }

    /** The user's PDF page bookmarks, newest first, paged with skip/limit; other types go to the areas owning them. */
    private Response listBookmarks(Request r) throws JSONException {
        if (!r.get("type").equals("pdfPage")) return null;
        JSONObject user = server.user(r);
        if (user == null) return ReaderApiServer.sessionTimeOut();
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject bookmark : objects(tableArray("studyBookmarks"))) if (mine(bookmark, user)) mine.add(0, bookmark);
        return ReaderApiServer.json(new JSONObject().put("data", new JSONArray(page(mine, r))).put("count", mine.size()));
    }

    private Response deleteBookmark(Request r) throws JSONException {
        JSONArray bookmarks = tableArray("studyBookmarks");
        for (int b = 0; b < bookmarks.length(); b++) {
            if (!bookmarks.getJSONObject(b).getString("_id").equals(r.get("id"))) continue;
            JSONObject user = server.user(r);
            if (user == null) return ReaderApiServer.sessionTimeOut();
            if (!mine(bookmarks.getJSONObject(b), user)) return ReaderApiServer.error(403, "Not your bookmark");
            if (r.match.group(1).equals("delNote")) bookmarks.getJSONObject(b).put("notes", "");
            else bookmarks.remove(b);
            return ok();
        }
        return null;
    }

    private static boolean mine(JSONObject record, JSONObject user) throws JSONException {
        return record.getString("userId").equals(user.getString("_id"));
    }

    // ---- viewing sessions of videos outside courses ----

    private Response createVideoSession(Request r) throws JSONException {
        JSONObject user = server.user(r);
        if (user == null) return ReaderApiServer.sessionTimeOut();
        if (r.get("videoId").isEmpty()) return ReaderApiServer.error(400, "videoId is missing");
        String id = UUID.randomUUID().toString();
        tableArray("studyVideoSessions").put(new JSONObject().put("_id", id).put("userId", user.getString("_id"))
                .put("videoId", r.get("videoId")).put("videoTitle", r.get("videoTitle")).put("videoType", r.get("videoType"))
                .put("time", 0).put("createdDate", date(System.currentTimeMillis())));
        return ReaderApiServer.json(new JSONObject().put("response", true).put("sessionId", id));
    }

    private Response videoSessionTime(Request r) throws JSONException {
        JSONObject user = server.user(r);
        if (user == null) return ReaderApiServer.sessionTimeOut();
        JSONArray sessions = tableArray("studyVideoSessions");
        for (int s = sessions.length() - 1; s >= 0; s--) {
            JSONObject session = sessions.getJSONObject(s);
            if (mine(session, user) && session.getString("videoId").equals(r.get("videoId"))) {
                session.put("time", session.getLong("time") + Math.max(0, parseLong(r.get("time"))));
                return ReaderApiServer.json(new JSONObject().put("response", true).put("time", session.getLong("time")));
            }
        }
        return ReaderApiServer.error(404, "No viewing session of this video");
    }

    // ---- data ----

    private JSONObject courses() {
        JSONObject courses = server.data.optJSONObject("courses");
        return courses == null ? new JSONObject() : courses;
    }

    /** The course's items in order: the items of each section, and top-level entries that are not sections. */
    private static List<JSONObject> items(JSONObject course) {
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject entry : objects(course.optJSONArray("toc"))) {
            if (!entry.optString("type", "label").equals("label")) items.add(entry);
            items.addAll(objects(entry.optJSONArray("items")));
        }
        return items;
    }

    private static JSONObject item(JSONObject course, String itemId) {
        for (JSONObject item : items(course)) if (item.optString("_id").equals(itemId)) return item;
        return null;
    }

    private static int typeCount(JSONObject course, String type) {
        int count = 0;
        for (JSONObject item : items(course)) if (item.optString("type").equals(type)) count++;
        return count;
    }

    private static boolean expired(JSONObject course) {
        return course.has("validTill") && date(course.optString("validTill")) < System.currentTimeMillis();
    }

    /** The user's state in the course: totalTime, lastAccessed, archived, and per item its state; kept when keep is set. */
    private JSONObject state(String courseId, String userId, boolean keep) throws JSONException {
        JSONObject course = courses().getJSONObject(courseId);
        JSONObject progress = course.optJSONObject("progress");
        JSONObject state = progress == null ? null : progress.optJSONObject(userId);
        if (state == null) state = new JSONObject().put("items", new JSONObject());
        if (keep) {
            if (progress == null) course.put("progress", progress = new JSONObject());
            progress.put(userId, state);
        }
        return state;
    }

    private JSONObject itemState(Call call, String itemId, boolean keep) throws JSONException {
        return itemState(call.courseId, call.user.getString("_id"), itemId, keep);
    }

    /** An item's time, videoSeekTime (s), completed and attempts for the user; kept when keep is set. */
    private JSONObject itemState(String courseId, String userId, String itemId, boolean keep) throws JSONException {
        JSONObject items = state(courseId, userId, keep).getJSONObject("items");
        JSONObject state = items.optJSONObject(itemId);
        if (state == null) state = new JSONObject();
        if (keep) items.put(itemId, state);
        return state;
    }

    /** Percent of the course's items (the certificate aside) that the user completed. */
    private int progress(String courseId, String userId) throws JSONException {
        int total = 0;
        int done = 0;
        for (JSONObject item : items(courses().getJSONObject(courseId))) {
            if (item.optString("type").equals("certificate")) continue;
            total++;
            if (itemState(courseId, userId, item.getString("_id"), false).optBoolean("completed", false)) done++;
        }
        return total == 0 ? 0 : done * 100 / total;
    }

    private List<String> library(String userId) {
        JSONObject libraries = server.data.optJSONObject("libraries");
        return strings(libraries == null ? null : libraries.optJSONArray(userId));
    }

    /** The courses the user owns: those of the library and those of the packages in it. */
    private List<String> ownedCourses(String userId) throws JSONException {
        List<String> owned = new ArrayList<>(library(userId));
        for (String id : library(userId)) {
            if (courses().has(id)) owned.addAll(strings(courses().getJSONObject(id).optJSONArray("courses")));
        }
        return owned;
    }

    private int enrolledCount(String courseId) throws JSONException {
        int count = 0;
        for (JSONObject user : objects(server.data.optJSONArray("users"))) if (ownedCourses(user.optString("_id")).contains(courseId)) count++;
        return count;
    }

    private JSONObject product(String id) {
        for (JSONObject product : objects(server.data.optJSONArray("products"))) if (product.optString("_id").equals(id)) return product;
        return null;
    }

    /** The item ids the catalogue entry of the course offers as samples ("sampleSections"). */
    private List<String> sampleIds(String courseId) {
        JSONObject product = product(courseId);
        return strings(product == null ? null : product.optJSONArray("sampleSections"));
    }

    private JSONObject table(String key) throws JSONException {
        if (!server.data.has(key)) server.data.put(key, new JSONObject());
        return server.data.getJSONObject(key);
    }

    private JSONArray tableArray(String key) throws JSONException {
        if (!server.data.has(key)) server.data.put(key, new JSONArray());
        return server.data.getJSONArray(key);
    }

    // ---- helpers ----

    private static <T> List<T> page(List<T> list, Request r) {
        int skip = (int) Math.min(list.size(), Math.max(0, parseLong(r.get("skip"))));
        long limit = r.get("limit").isEmpty() ? list.size() : Math.max(0, parseLong(r.get("limit")));
        return list.subList(skip, (int) Math.min(list.size(), skip + limit));
    }

    private static List<JSONObject> objects(JSONArray array) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) if (array.optJSONObject(i) != null) list.add(array.optJSONObject(i));
        return list;
    }

    private static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) list.add(array.optString(i));
        return list;
    }

    private static long parseLong(String value) {
        try {
            return (long) Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static JSONObject date(long millis) throws JSONException {
        return new JSONObject().put("$date", dateFormat().format(new Date(millis)));
    }

    private static long date(String text) {
        try {
            return dateFormat().parse(text).getTime();
        } catch (java.text.ParseException e) {
            return 0;
        }
    }

    private static Response ok() throws JSONException {
        return ReaderApiServer.json(new JSONObject().put("response", true));
    }

    /** The caller's session, for links to files that the app fetches without ApiClient. */
    private static String authQuery(Request r) {
        StringBuilder query = new StringBuilder();
        for (String key : new String[]{"authToken", "userId", "orgId"}) {
            if (r.get(key).isEmpty()) continue;
            query.append(query.length() == 0 ? "" : "&").append(key).append("=").append(URLEncoder.encode(r.get(key), StandardCharsets.UTF_8));
        }
        return query.toString();
    }

    private static Response html(String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
        return new Response(page.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
    }

    /** A small valid PDF: one text line a page (the title, and "page n of N" when there are more), ASCII only. */
    static byte[] pdf(String title, int pages) {
        String text = title.replaceAll("[^ -~]", "?").replaceAll("([()\\\\])", "\\\\$1");
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int p = 0; p < pages; p++) kids.append(4 + 2 * p).append(" 0 R ");
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        for (int p = 0; p < pages; p++) {
            String content = "BT /F1 16 Tf 72 720 Td (" + text + (pages > 1 ? ", page " + (p + 1) + " of " + pages : "") + ") Tj ET";
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * p) + " 0 R >>");
            objects.add("<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream");
        }
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int o = 0; o < objects.size(); o++) {
            xref.append(String.format(Locale.US, "%010d 00000 n \n", out.length()));
            out.append(o + 1).append(" 0 obj\n").append(objects.get(o)).append("\nendobj\n");
        }
        int start = out.length();
        out.append(xref).append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(start).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** A zip of name, bytes, name, bytes ... entries. */
    private static byte[] zip(Object... entries) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int e = 0; e < entries.length; e += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[e]));
                zip.write((byte[]) entries[e + 1]);
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }
}
