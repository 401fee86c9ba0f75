/*
 * Immutable view of a stored notification: the constructor reads every field from a JSON object
 * once, and the getters return those values. Only getDate derives a value, formatting the saved
 * time through Utility.getDate.
 */
package com.galridex.reader.entities;

import com.galridex.reader.utility.Utility;

import org.json.JSONObject;

/**
 * One notification as MyFirebaseMessagingService stored it: the push message's data payload with
 * the time it was received.
 */
public class NotificationEntity {

    private final String title;
    private final String message;
    private final String category;
    private final String link;
    private final String subLink;
    private final String customImage;
    private final String courseType;
    private final long timeInMillis;

    /**
     * optString and optLong don't throw on missing keys. An absent string key yields "" and an
     * absent time yields 0, so a partial payload still builds an entity. A null payload throws a
     * NullPointerException.
     */
    public NotificationEntity(JSONObject payload) {
        title = payload.optString("title");
        message = payload.optString("message");
        category = payload.optString("category");
        link = payload.optString("link");
        subLink = payload.optString("subLink");
        customImage = payload.optString("customImage");
        courseType = payload.optString("courseType");
        timeInMillis = payload.optLong("timeInMillis");
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getCategory() {
        return category;
    }

    public String getLink() {
        return link;
    }

    public String getSubLink() {
        return subLink;
    }

    public String getCustomImage() {
        return customImage;
    }

    public String getCourseType() {
        return courseType;
    }

    public String getDate() {
        // The pattern adds hour, minute and AM/PM marker after the day, month and year, for
        // example "05 Mar 2021, 02:30 PM".
        return Utility.getDate(timeInMillis, "dd MMM yyyy, hh:mm a");
    }
}
