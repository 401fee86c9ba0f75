/*
 * Serializable holder for one goal's results: the percentage is a string so it can carry the "nan"
 * placeholder, while the question counts are ints and the marks a double, all starting at zero.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * One goal (objective) of a chapter: its completion percentage ("nan" until attempted) and the
 * counts of a goal-wise report.
 */
public class AssessmentGoalsEntity implements Serializable {

    private static final long serialVersionUID = 1L;
    private String goalTitle;
    /**
     * Starting at "nan" instead of null or "0" lets an unattempted goal be told apart from a score
     * of zero.
     */
    private String completePercentage = "nan";
    /**
     * Counts start at 0; nothing here checks that correct, incorrect and skipped add up to the
     * total.
     */
    private int totalQuestions;
    private int correctQuestions;
    private int incorrectQuestions;
    private int skipped;
    /**
     * A double, so fractional marks such as 2.5 are kept.
     */
    private double marksObtained;

    public String getGoalTitle() {
        return goalTitle;
    }

    public void setGoalTitle(String goalTitle) {
        this.goalTitle = goalTitle;
    }

    public String getCompletePercentage() {
        return completePercentage;
    }

    public void setCompletePercentage(String completePercentage) {
        this.completePercentage = completePercentage;
    }

    public int getTotalQuestions() {
        return totalQuestions;
    }

    public void setTotalQuestions(int totalQuestions) {
        this.totalQuestions = totalQuestions;
    }

    public int getCorrectQuestions() {
        return correctQuestions;
    }

    public void setCorrectQuestions(int correctQuestions) {
        this.correctQuestions = correctQuestions;
    }

    public int getIncorrectQuestions() {
        return incorrectQuestions;
    }

    public void setIncorrectQuestions(int incorrectQuestions) {
        this.incorrectQuestions = incorrectQuestions;
    }

    public int getSkipped() {
        return skipped;
    }

    public void setSkipped(int skipped) {
        this.skipped = skipped;
    }

    public double getMarksObtained() {
        return marksObtained;
    }

    public void setMarksObtained(double marksObtained) {
        this.marksObtained = marksObtained;
    }
}
