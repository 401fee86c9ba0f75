/*
 * Serializable record of one attempt; assessmentId and assessmentTitle are public and also have
 * accessors, so both routes touch the same fields.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * One test the user attempted: its marks, and the total marks when the test sets one (null
 * otherwise). Title and id are also read directly.
 */
public class AssessmentRecentEntity implements Serializable {

    private static final long serialVersionUID = 1L;
    public String assessmentId;
    public String assessmentTitle;
    private String assessmentType;
    private int totalQuestions;
    /**
     * A double, so fractional scores such as 7.5 are kept.
     */
    private double marksObtained;
    /**
     * The boxed Double lets null stand for no total; unboxing it into a double without a null
     * check throws NullPointerException.
     */
    private Double assessmentTotalMarks;

    public String getAssessmentId() {
        return assessmentId;
    }

    public void setAssessmentId(String assessmentId) {
        this.assessmentId = assessmentId;
    }

    public String getAssessmentTitle() {
        return assessmentTitle;
    }

    public void setAssessmentTitle(String assessmentTitle) {
        this.assessmentTitle = assessmentTitle;
    }

    public String getAssessmentType() {
        return assessmentType;
    }

    public void setAssessmentType(String assessmentType) {
        this.assessmentType = assessmentType;
    }

    public int getTotalQuestions() {
        return totalQuestions;
    }

    public void setTotalQuestions(int totalQuestions) {
        this.totalQuestions = totalQuestions;
    }

    public double getMarksObtained() {
        return marksObtained;
    }

    public void setMarksObtained(double marksObtained) {
        this.marksObtained = marksObtained;
    }

    /**
     * Returns null for tests without a total, so compare with null before dividing marksObtained
     * by it.
     */
    public Double getAssessmentTotalMarks() {
        return assessmentTotalMarks;
    }

    public void setAssessmentTotalMarks(Double assessmentTotalMarks) {
        this.assessmentTotalMarks = assessmentTotalMarks;
    }
}
