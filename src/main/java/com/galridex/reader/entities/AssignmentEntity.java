/*
 * Holder filled through setters for one assignment: two HTML strings for the instruction and
 * confirmation text, a template file given by name, path and size, and the submission state with
 * the list of past submissions. It is not Serializable, unlike the assessment entities, so it
 * cannot go into an intent as a Serializable extra.
 */
package com.galridex.reader.entities;

import java.util.ArrayList;

/**
 * A course assignment: its instructions, template file and, once submitted, its review status
 * and history.
 */
public class AssignmentEntity {

    private String title;
    private String instructionsHtml;
    private String confirmationHtml;
    private String fileName;
    private String filePath;
    /**
     * Size is a string, so any unit text is kept as given.
     */
    private String fileSize;
    /**
     * A primitive boolean, so it is false until setReport(true).
     */
    private boolean report;
    private String status;
    /**
     * Null until set; the setter keeps the caller's list itself, so both refer to the same list.
     */
    private ArrayList<AssignmentHistoryEntity> historyList;

    public void setTitle(String title) {
        this.title = title;
    }

    public String getInstructionsHtml() {
        return instructionsHtml;
    }

    public void setInstructionsHtml(String instructionsHtml) {
        this.instructionsHtml = instructionsHtml;
    }

    public String getConfirmationHtml() {
        return confirmationHtml;
    }

    public void setConfirmationHtml(String confirmationHtml) {
        this.confirmationHtml = confirmationHtml;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public boolean isReport() {
        return report;
    }

    public void setReport(boolean report) {
        this.report = report;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public ArrayList<AssignmentHistoryEntity> getHistoryList() {
        return historyList;
    }

    public void setHistoryList(ArrayList<AssignmentHistoryEntity> historyList) {
        this.historyList = historyList;
    }
}
