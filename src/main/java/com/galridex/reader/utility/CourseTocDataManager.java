/*
 * Turns a course's table-of-contents JSON into lists of CourseTocParent and CourseTocItem, and
 * keeps one manager per course id so every screen opened for that course shares one parsed copy.
 * setTocItems walks the top-level array and builds each child with parseItem. It then wraps the
 * parent's own parsed item together with its children. parseItem fills every field from optional
 * JSON keys with defaults, picks an icon from the type, and reads the item's stored download state
 * from DownloadUtils under this manager's course id. The list is replaced as a whole, so
 * getTocItems returns null until the first parse succeeds.
 */
package com.galridex.reader.utility;

import com.galridex.learn.reader.R;
import com.galridex.reader.entities.CourseTocItem;
import com.galridex.reader.entities.CourseTocParent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the table of contents of each opened course, for the course screen and its fragment.
 * Each top-level entry of the JSON becomes a parent and its "items" its children. An entry reads
 * "_id", "type", "title", "subTitle", "completed", "enabled", "locked", "new", "progress"
 * (percent), "videoType", "seekPosition", "testStatus", "postInstruction", "postId",
 * "activityData", "dripDate" and "dripEndDate".
 */
public class CourseTocDataManager {

    /**
     * Holds one manager per course id. Each is created on the first request and never removed, so
     * a manager and its last list live for the rest of the process.
     */
    private static final Map<String, CourseTocDataManager> sInstances = new HashMap<>();

    private final String mCourseId;
    /**
     * Assigned only after the whole array has parsed. A JSONException part-way through leaves the
     * previous list in place.
     */
    private List<CourseTocParent> mTocItems;

    private CourseTocDataManager(String courseId) {
        mCourseId = courseId;
    }

    /**
     * Synchronized so that two callers asking for a new course at the same moment get the same
     * instance rather than two separate ones.
     */
    public static synchronized CourseTocDataManager getInstance(String courseId) {
        CourseTocDataManager manager = sInstances.get(courseId);
        if (manager == null) {
            manager = new CourseTocDataManager(courseId);
            sInstances.put(courseId, manager);
        }
        return manager;
    }

    /** The parsed table of contents, or null while none was set. */
    public List<CourseTocParent> getTocItems() {
        return mTocItems;
    }

    /**
     * Parses the table of contents. Each item takes its download state from the stored download
     * JSON; the ids in newItemIds are marked new.
     */
    public void setTocItems(SessionUtility prefs, JSONArray toc, List<String> newItemIds) throws JSONException {
        List<CourseTocParent> items = new ArrayList<>();
        for (int i = 0; i < toc.length(); i++) {
            JSONObject parentJson = toc.getJSONObject(i);
            List<CourseTocItem> children = new ArrayList<>();
            // An entry with no "items" array, such as a plain section, becomes a parent with an
            // empty child list.
            JSONArray childrenJson = parentJson.optJSONArray("items");
            if (childrenJson != null) {
                for (int j = 0; j < childrenJson.length(); j++) {
                    children.add(parseItem(prefs, childrenJson.getJSONObject(j), newItemIds));
                }
            }
            // The parent entry goes through parseItem like its children, so it also needs "_id"
            // and gets the same defaults, icon and new flag.
            items.add(new CourseTocParent(parseItem(prefs, parentJson, newItemIds), children));
        }
        mTocItems = items;
    }

    private CourseTocItem parseItem(SessionUtility prefs, JSONObject json, List<String> newItemIds) throws JSONException {
        CourseTocItem item = new CourseTocItem();
        // "_id" is the only required key. getString throws JSONException when it is missing, and
        // that aborts the whole setTocItems call.
        String id = json.getString("_id");
        String type = json.optString("type", "label");
        item.setId(id);
        item.setType(type);
        item.setTitle(json.optString("title", ""));
        item.setSubTitle(json.optString("subTitle", ""));
        item.setCompleted(json.optBoolean("completed", false));
        item.setEnabled(json.optBoolean("enabled", true));
        item.setLocked(json.optBoolean("locked", false));
        // An item counts as new when the server flags it or its id appears in newItemIds. contains
        // is a linear search, so each item costs one pass over that list.
        item.setNewItem(json.optBoolean("new", false) || newItemIds.contains(id));
        item.setItemProgress(json.optInt("progress", 0));
        item.setVideoType(json.optString("videoType", ""));
        item.setVideoSeekPosition(json.optLong("seekPosition", 0));
        item.setTestStatus(json.optString("testStatus", ""));
        item.setPostInstruction(json.optString("postInstruction", ""));
        item.setPostId(json.optString("postId", ""));
        // Keeps the raw JSON text of whatever "activityData" holds, whether object, array or
        // scalar, and "" when the key is absent.
        item.setActivityDataJson(json.has("activityData") ? json.get("activityData").toString() : "");
        item.setDripdate(json.optLong("dripDate", 0));
        item.setDripEndDate(json.optLong("dripEndDate", 0));
        // A missing type defaults to "label" and so gets the section icon. Any type the switch
        // does not list gets the web icon.
        item.setResourceId(getIconByType(type));
        // Only pdf, video and audio items show the download icon. For example, "file" shares the
        // document icon but has no download icon.
        item.setShowDownloadIcon(type.equals("pdf") || type.equals("video") || type.equals("audio"));
        // Each item reads and parses the whole stored download JSON again, so parsing cost grows
        // with the number of items times the size of that JSON.
        item.setDonloadStatus(DownloadUtils.getDownloadStatus(prefs, mCourseId, id));
        return item;
    }

    private static int getIconByType(String type) {
        switch (type) {
            case "label":
                return R.drawable.ic_toc_section;
            case "pdf":
            case "file":
            case "assignment":
                return R.drawable.ic_toc_document;
            case "video":
            case "audio":
            case "liveclass":
            case "liveclassrecording":
                return R.drawable.ic_toc_media;
            case "assessment":
            case "livetest":
                return R.drawable.ic_toc_test;
            case "startdiscussion":
            case "replydiscussion":
                return R.drawable.ic_toc_discussion;
            case "certificate":
                return R.drawable.ic_toc_certificate;
            default:
                return R.drawable.ic_toc_web;
        }
    }
}
