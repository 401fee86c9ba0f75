/*
 * Serializable holder for a discussion post, built through setters and read through getters with
 * no validation. It is passed between screens by serialization, so every field type must stay
 * Serializable. The comments list is an ArrayList of CommentsEntity, which is Serializable too, so
 * a post travels together with all its comments as one object.
 */
package com.galridex.reader.entities;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One post of a discussion feed with its comments; passed between screens as the
 * "comments_data" extra.
 */
public class DiscussionEntity implements Serializable {

    private String feedId;
    private String ownerId;
    private String name;
    private String profileImageUrl;
    private String postHtml;
    private String createdDate;
    /**
     * Starts as "" rather than null, and no method here changes it, so callers can display or
     * compare it without a null check.
     */
    private String courseItemTitle = "";
    /**
     * Null when the post has no image; imgWidth and imgHeight then stay 0, so the URL should be
     * checked before the size is used for layout.
     */
    private String imgUrl;
    private int imgWidth;
    private int imgHeight;
    /**
     * isPinned and isAdmin both default to false; their setters are named setPinned and
     * setIsAdmin.
     */
    private boolean isPinned;
    private boolean isAdmin;
    /**
     * Null until setComments runs. The getter returns this same list, so adding to what it returns
     * changes the post's comments directly.
     */
    private ArrayList<CommentsEntity> comments;

    public String getFeedId() {
        return feedId;
    }

    public void setFeedId(String feedId) {
        this.feedId = feedId;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        this.profileImageUrl = profileImageUrl;
    }

    public String getPostHtml() {
        return postHtml;
    }

    public void setPostHtml(String postHtml) {
        this.postHtml = postHtml;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    /**
     * The course item a course discussion belongs to; empty for other posts.
     */
    public String getCourseItemTitle() {
        return courseItemTitle;
    }

    /**
     * The attached image, or null for a text-only post.
     */
    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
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

    public boolean isPinned() {
        return isPinned;
    }

    public void setPinned(boolean pinned) {
        isPinned = pinned;
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    public void setIsAdmin(boolean admin) {
        isAdmin = admin;
    }

    public ArrayList<CommentsEntity> getComments() {
        return comments;
    }

    public void setComments(ArrayList<CommentsEntity> comments) {
        this.comments = comments;
    }
}
