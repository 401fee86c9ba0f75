/*
 * Serializable holder filled through setters, with every value, counts and times included, kept as
 * the string it was parsed from; nothing is converted or checked here. assessmentId and title are
 * public as well as having accessors, so both routes read and write the same fields.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * One test as listed in a chapter, a package or the upcoming tests; title and id are also read
 * directly.
 */
public class AssessmentEntity implements Serializable {

    /**
     * A fixed id lets an instance passed between screens in an intent read back into this class.
     */
    private static final long serialVersionUID = 1L;
    public String assessmentId;
    public String title;
    private String type;
    /**
     * A string rather than a boolean, so its values are whatever text was set.
     */
    private String isAttempted;
    /**
     * A count held as text; parse it before doing arithmetic.
     */
    private String totalQuestionCount;
    /**
     * Duration and start time are text; no unit or format is applied here.
     */
    private String totalTime;
    private String subject;
    private String startTime;
    private String publisher;
    private String thumbnailUrl;
    private String author;
    private String discount;
    private String mrp;

    public String getAssessmentId() {
        return assessmentId;
    }

    public void setAssessmentId(String assessmentId) {
        this.assessmentId = assessmentId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIsAttempted() {
        return isAttempted;
    }

    public void setIsAttempted(String isAttempted) {
        this.isAttempted = isAttempted;
    }

    public String getTotalQuestionCount() {
        return totalQuestionCount;
    }

    public void setTotalQuestionCount(String totalQuestionCount) {
        this.totalQuestionCount = totalQuestionCount;
    }

    public String getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(String totalTime) {
        this.totalTime = totalTime;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public void setMrp(String mrp) {
        this.mrp = mrp;
    }
}
