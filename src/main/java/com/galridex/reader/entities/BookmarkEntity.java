/*
 * Plain data holder for one bookmark: setters fill it and getters hand the same values back, with
 * no checks. The created date has two setters: the String one stores the text as given, and the
 * long one formats epoch milliseconds. Either way getCreatedDate returns text, from whichever
 * setter ran last.
 */
package com.galridex.reader.entities;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One bookmark or annotation of the user: a PDF page of a course item with an optional note, or a
 * marked text of a book. The created date is kept as the text that the lists show.
 */
public class BookmarkEntity {

    private String id;
    private String courseId;
    private String itemId;
    private String itemTitle;
    private String notes;
    /**
     * A plain int, so a bookmark that was never given a page reads 0.
     */
    private int pageNumber;
    private String createdDate;
    private String thumbnailUrl;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCourseId() {
        return courseId;
    }

    public void setCourseId(String courseId) {
        this.courseId = courseId;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getItemTitle() {
        return itemTitle;
    }

    public void setItemTitle(String itemTitle) {
        this.itemTitle = itemTitle;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    /**
     * Takes the time in milliseconds and keeps it as a date such as "05 Mar 2021".
     */
    public void setCreatedDate(long createdDate) {
        // Formats in the device's default time zone and locale, so month names follow the device
        // language. A new formatter is built on each call because SimpleDateFormat is not
        // thread-safe. Example: 0 gives "01 Jan 1970" when the default zone is UTC.
        this.createdDate = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(new Date(createdDate));
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }
}
