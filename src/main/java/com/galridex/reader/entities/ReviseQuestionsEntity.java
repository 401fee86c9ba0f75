/*
 * Mutable holder for one status string, which AssessmentLeftFragment2 fills with the player's
 * answered or not-visited constant when it builds the grid.
 */
package com.galridex.reader.entities;

/**
 * A cell of the question grid of the test player: the status of one question (not_visited,
 * answered, skipped).
 */
public class ReviseQuestionsEntity {

    private String questionStatus;

    public String getQuestionStatus() {
        return questionStatus;
    }

    public void setQuestionStatus(String questionStatus) {
        this.questionStatus = questionStatus;
    }
}
