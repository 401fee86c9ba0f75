/*
 * Setter-filled holder for one submission; all seven fields are strings, date and file size
 * included, so any formatting or parsing is left to the code that reads them.
 */
package com.galridex.reader.entities;

/**
 * One submission of an assignment, with its review status and notes.
 */
public class AssignmentHistoryEntity {

    /**
     * Kept as text; no date format is applied here.
     */
    private String date;
    private String message;
    private String status;
    /**
     * notes and message are separate fields, each null until set.
     */
    private String notes;
    private String fileName;
    /**
     * File name, path and size describe the submitted file the same way AssignmentEntity describes
     * its template.
     */
    private String filePath;
    private String fileSize;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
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
}
