/*
 * Serializable blog item built by fromJson, which copies the nested resource fields through the
 * setters and turns the date text into epoch milliseconds. getPubdateInMillis keeps that raw
 * number available for ordering, while getPubdate returns display text.
 */
package com.galridex.reader.entities;

import com.galridex.reader.utility.Utility;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One blog item: its text, links, cover size and publishing time.
 */
public class RSSItem implements Serializable {

    private static final long serialVersionUID = 1L;
    private String id;
    private String title;
    private String description;
    private String author;
    private String link;
    private String deepLink;
    private boolean cover;
    private int imgWidth;
    private int imgHeight;
    private long pubdate;

    /**
     * An item of the server's blog list: "_id", "createdDate.$date" and the fields of
     * "galridex:resource".
     */
    public static RSSItem fromJson(JSONObject jsonObject) throws JSONException {
        // Required keys are read with get calls, which throw JSONException when missing: the
        // resource object, "_id" and the date. Every other field uses an opt call with a default,
        // so a missing title becomes "" and a missing cover flag false.
        RSSItem item = new RSSItem();
        JSONObject jsonItem = jsonObject.getJSONObject("galridex:resource");
        item.setId(jsonObject.getString("_id"));
        item.setAuthor(jsonItem.optString("galridex:author", ""));
        item.setDescription(jsonItem.optString("galridex:text", ""));
        item.setLink(jsonItem.optString("galridex:url", ""));
        item.setTitle(jsonItem.optString("galridex:title", ""));
        item.setDeepLink(jsonItem.optString("galridex:appDeepLink", ""));
        item.setCover(jsonItem.optBoolean("galridex:cover", false));
        // Cover sizes are read only for cover items, and a missing height or width falls back to
        // 600 and 400. Items without a cover keep 0 for both.
        if (item.isCover()) {
            item.setImgHeight(jsonItem.optInt("galridex:coverHeight", 600));
            item.setImgWidth(jsonItem.optInt("galridex:coverWidth", 400));
        }
        // Utility.stringToGalridexDate turns the "$date" text into the long that is stored; a
        // missing "createdDate" object or "$date" key throws JSONException.
        item.setPubdate(Utility.stringToGalridexDate(jsonObject.getJSONObject("createdDate").getString("$date")));
        return item;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getDeepLink() {
        return deepLink;
    }

    public void setDeepLink(String deepLink) {
        this.deepLink = deepLink;
    }

    public boolean isCover() {
        return cover;
    }

    public void setCover(boolean cover) {
        this.cover = cover;
    }

    public int getImgWidth() {
        return imgWidth;
    }

    public void setImgWidth(int imgWidth) {
        this.imgWidth = imgWidth;
    }

    public int getImgHeight() {
        return imgHeight;
    }

    public void setImgHeight(int imgHeight) {
        this.imgHeight = imgHeight;
    }

    /**
     * The publishing date as shown to the user, e.g. "05 Jan 2020".
     */
    public String getPubdate() {
        return Utility.getDate(pubdate, "dd MMM yyyy");
    }

    /**
     * The raw value, for sorting or comparing, where the formatted text would not order correctly.
     */
    public long getPubdateInMillis() {
        return pubdate;
    }

    public void setPubdate(long pubdate) {
        this.pubdate = pubdate;
    }
}
