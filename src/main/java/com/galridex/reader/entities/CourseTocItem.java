/*
 * Holds the state of one table-of-contents entry in a course: its id, type, titles and raw
 * activity JSON, its completion, enabled and locked flags, drip schedule values, video playback
 * values, download status and progress, linked post and comment ids, test status and item
 * progress. Each getter returns its field as stored, and each setter overwrites it with no checks,
 * so callers own every range and null rule. Because the class is Serializable, a whole entry can
 * be written or passed as one object, and other code fills and reads it through these accessors.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java derives one from the class shape; adding, removing or
 * retyping a field changes it, and instances serialized before that change no longer deserialize.
 */
public class CourseTocItem implements Serializable{

    private String id;
    private String type;
    private String title;
    private boolean completed;
    /**
     * Kept as an unparsed string; nothing here reads or checks its JSON, so a malformed or null
     * value passes through untouched.
     */
    private String activityDataJson;
    private String subTitle;
    private boolean enabled;
    private int videoDuration;
    private long dripdate;
    private int downloadProgress;
    private int totalTimeSpent;
    private long videoSeekPosition;
    private String videoType;
    private int questionsCount;
    /**
     * The explicit false matches the default a boolean field already has, so every new item starts
     * unlocked until setLocked is called.
     */
    private boolean isLocked = false;
    private long dripEndDate;
    private int dripDays;
    private String donloadStatus;
    private String postInstruction;
    private String postId;
    private String CommentId;
    private String testStatus;
    private boolean newItem;
    private int dripTotalDays;
    private boolean showDownloadIcon;
    private int resourceId;
    private int itemProgress;

    public int getItemProgress() {
        return itemProgress;
    }

    public void setItemProgress(int itemProgress) {
        this.itemProgress = itemProgress;
    }

    public int getResourceId() {
        return resourceId;
    }

    public void setResourceId(int resourceId) {
        this.resourceId = resourceId;
    }

    public boolean isShowDownloadIcon() {
        return showDownloadIcon;
    }

    public void setShowDownloadIcon(boolean showDownloadIcon) {
        this.showDownloadIcon = showDownloadIcon;
    }

    public boolean isNewItem() {
        return newItem;
    }

    public void setNewItem(boolean newItem) {
        this.newItem = newItem;
    }

    public String getTestStatus() {
        return testStatus;
    }

    public void setTestStatus(String testStatus) {
        this.testStatus = testStatus;
    }

    /**
     * The field is isLocked, but under JavaBeans naming this getter and setLocked expose a
     * property named locked.
     */
    public boolean isLocked() {
        return isLocked;
    }

    public void setLocked(boolean isLocked) {
        this.isLocked = isLocked;
    }

    public long getDripdate() {
        return dripdate;
    }

    public void setDripdate(long dripdate) {
        this.dripdate = dripdate;
    }

    public long getDripEndDate() {
        return dripEndDate;
    }

    public void setDripEndDate(long dripEndDate) {
        this.dripEndDate = dripEndDate;
    }

    public int getDripDays() {
        return dripDays;
    }

    public void setDripDays(int dripDays) {
        this.dripDays = dripDays;
    }

    public int getDripTotalDays() {
        return dripTotalDays;
    }

    public void setDripTotalDays(int dripTotalDays) {
        this.dripTotalDays = dripTotalDays;
    }

    public String getDonloadStatus() {
        return donloadStatus;
    }

    public void setDonloadStatus(String donloadStatus) {
        this.donloadStatus = donloadStatus;
    }

    public String getPostInstruction() {
        return postInstruction;
    }

    public void setPostInstruction(String postInstruction) {
        this.postInstruction = postInstruction;
    }

    public String getPostId() {
        return postId;
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }

    /**
     * Reads the capitalized field CommentId; the bean property these accessors expose is
     * commentId.
     */
    public String getCommentId() {
        return CommentId;
    }

    /**
     * Needs no this prefix because the parameter name differs in case from the field, so the
     * assignment reaches the field unambiguously.
     */
    public void setCommentId(String commentId) {
        CommentId = commentId;
    }

    public String getVideoType() {
        return videoType;
    }

    public void setVideoType(String videoType) {
        this.videoType = videoType;
    }

    public long getVideoSeekPosition() {
        return videoSeekPosition;
    }

    public void setVideoSeekPosition(long videoSeekPosition) {
        this.videoSeekPosition = videoSeekPosition;
    }

    public int getTotalTimeSpent() {
        return totalTimeSpent;
    }

    public void setTotalTimeSpent(int totalTimeSpent) {
        this.totalTimeSpent = totalTimeSpent;
    }

    public int getVideoDuration() {
        return videoDuration;
    }

    public void setVideoDuration(int videoDuration) {
        this.videoDuration = videoDuration;
    }
    public int getQuestionsCount() {
        return questionsCount;
    }

    public void setQuestionsCount(int questionsCount) {
        this.questionsCount = questionsCount;
    }


    /**
     * Like every primitive field here, completed starts at false, and the int and long fields
     * start at zero, until a setter runs; a zero drip date or progress therefore cannot be told
     * apart from one that was never set.
     */
    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getActivityDataJson() {
        return activityDataJson;
    }

    public void setActivityDataJson(String activityDataJson) {
        this.activityDataJson = activityDataJson;
    }

    public int getDownloadProgress() {
        return downloadProgress;
    }

    public void setDownloadProgress(int downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }
}
