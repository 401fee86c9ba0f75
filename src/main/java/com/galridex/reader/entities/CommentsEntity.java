/*
 * Serializable holder for one comment on a post; DiscussionEntity keeps a list of these, so the
 * comments serialize along with the post. Every value passes through its setter and getter
 * unchanged, and nothing here validates or converts it.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * One comment on a discussion post.
 */
public class CommentsEntity implements Serializable {

    private String commentId;
    private String userId;
    private String name;
    private String profileUrl;
    /**
     * Stored exactly as given; nothing here escapes or parses the markup.
     */
    private String commentHtml;
    /**
     * Kept as ready-made text rather than a number, so comments can't be ordered by time without
     * parsing it first.
     */
    private String time;
    private String imgUrl;
    /**
     * imgWidth and imgHeight stay 0 for a comment without an image.
     */
    private int imgWidth;
    private int imgHeight;
    /**
     * Defaults to false; it is written through setIsAdmin, whose name differs from the isAdmin
     * getter.
     */
    private boolean isAdmin;

    public String getCommentId() {
        return commentId;
    }

    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProfileUrl() {
        return profileUrl;
    }

    public void setProfileUrl(String profileUrl) {
        this.profileUrl = profileUrl;
    }

    public String getCommentHtml() {
        return commentHtml;
    }

    public void setCommentHtml(String commentHtml) {
        this.commentHtml = commentHtml;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * The attached image, or null for a text-only comment.
     */
    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public void setImgWidth(int imgWidth) {
        this.imgWidth = imgWidth;
    }

    public void setImgHeight(int imgHeight) {
        this.imgHeight = imgHeight;
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    public void setIsAdmin(boolean admin) {
        isAdmin = admin;
    }
}
