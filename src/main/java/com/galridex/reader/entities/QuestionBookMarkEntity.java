/*
 * Holder for a bookmarked question whose fields are set one by one. The date is stored as epoch
 * milliseconds and only turned into text when it is read.
 */
package com.galridex.reader.entities;

import com.galridex.reader.utility.Utility;

/**
 * A bookmarked question: the bookmark id, its test and a summary of the question text.
 */
public class QuestionBookMarkEntity {

    private String id;
    private String courseId;
    private String questionId;
    private String quizId;
    private String quizTitle;
    private String questionText;
    /**
     * Epoch milliseconds; 0 until set, and still formatted as a date when read.
     */
    private long createdDate;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setCourseId(String courseId) {
        this.courseId = courseId;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public String getQuizId() {
        return quizId;
    }

    public void setQuizId(String quizId) {
        this.quizId = quizId;
    }

    public String getQuizTitle() {
        return quizTitle;
    }

    public void setQuizTitle(String quizTitle) {
        this.quizTitle = quizTitle;
    }

    public String getQuestionText() {
        return questionText;
    }

    public void setQuestionText(String questionText) {
        this.questionText = questionText;
    }

    /** The bookmark's date as the list shows it. */
    public String getCreatedDate() {
        // Formatted on every call through Utility.getDate with a day, short month and year
        // pattern, so the stored number itself stays unchanged.
        return Utility.getDate(createdDate, "dd MMM yyyy");
    }

    public void setCreatedDate(long createdDate) {
        this.createdDate = createdDate;
    }
}
