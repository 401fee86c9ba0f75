/*
 * Holds one test question: its text, solution and group texts as string-to-string maps, its
 * options, correct and matching answers, scoring strings, bookmark and review state, and group
 * membership flags. Every accessor returns or replaces its field directly, and the map and list
 * getters hand back the stored object, so a caller that edits it changes this question. Some
 * fields start with defaults and others stay null until set, which decides which getters a reader
 * can call without a null check.
 */
package com.galridex.reader.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class QuestionEntity implements Serializable {

    /**
     * Pinning the stream id to 1L lets serialized questions load after compatible field changes;
     * changing this value makes every earlier serialized question fail to load.
     */
    private static final long serialVersionUID = 1L;
    /**
     * encoding, options and mark are public, so code may set them directly or through their
     * accessors; both paths write the same field.
     */
    public HashMap<String, String> encoding;
    public ArrayList<OptionsEntity> options;
    /**
     * questionText and solutionText have no initializer and are null until their setters run,
     * unlike the group maps below.
     */
    private HashMap<String, String> questionText;
    private String questionType;
    private HashMap<String, String> solutionText;

    private String correctOption;
    private ArrayList<String> matchOptions;
    /**
     * These flags, along with bookmark and showInstantSolution, start false explicitly, which is
     * also the default for boolean fields.
     */
    private boolean isGroupQuestion = false;
    private boolean isFirstQuestionOfGroup = false;
    private boolean isMultiLangual = false;
    private int reviseListColor;
    private boolean bookmark = false;
    private String bookMarkId;
    private boolean showInstantSolution = false;

    /**
     * The group maps start empty rather than null, so getGroupInstruction and getGroupText return
     * a usable map unless a setter stores null.
     */
    private HashMap<String, String> groupInstruction = new HashMap<String, String>();
    private HashMap<String, String> groupText = new HashMap<String, String>();

    /**
     * groupId and the three strings below start as empty strings, so their getters return non-null
     * text until a null is set.
     */
    private String groupId = "";

    private String solutionRemark = "";
    private String objective = "";
    private String answerRangeObj = "";

    public String mark;
    private String questionId;
    /**
     * penalty and partialMark, like mark, are strings that are not parsed here and start null; any
     * numeric use happens in the caller.
     */
    private String penalty;
    private String partialMark;

    private boolean isBonusQuestion = false;

    public boolean isBonusQuestion() {
        return isBonusQuestion;
    }

    /**
     * Under JavaBeans naming, this setter and isBonusQuestion expose a property named
     * bonusQuestion, not isBonusQuestion; the other is-prefixed flags follow the same pattern.
     */
    public void setBonusQuestion(boolean isBonusQuestion) {
        this.isBonusQuestion = isBonusQuestion;
    }

    public String getObjective() {
        return objective;
    }

    public void setObjective(String objective) {
        this.objective = objective;
    }

    public String getMark() {
        return mark;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public String getPenalty() {
        return penalty;
    }

    public void setPenalty(String penalty) {
        this.penalty = penalty;
    }

    public String getPartialMark() {
        return partialMark;
    }

    public void setPartialMark(String partialMark) {
        this.partialMark = partialMark;
    }

    public boolean isMultiLangual() {
        return isMultiLangual;
    }

    public void setMultiLangual(boolean isMultiLangual) {
        this.isMultiLangual = isMultiLangual;
    }

    public boolean isBookmark() {
        return bookmark;
    }

    public void setBookmark(boolean bookmark) {
        this.bookmark = bookmark;
    }

    public String getBookMarkId() {
        return bookMarkId;
    }

    public void setBookMarkId(String bookMarkId) {
        this.bookMarkId = bookMarkId;
    }

    public String getQuestionType() {
        return questionType;
    }

    public void setQuestionType(String questionType) {
        this.questionType = questionType;
    }

    public HashMap<String, String> getEncoding() {
        return encoding;
    }

    public void setEncoding(HashMap<String, String> encoding) {
        this.encoding = encoding;
    }

    public int getReviseListColor() {
        return reviseListColor;
    }

    public void setReviseListColor(int reviseListColor) {
        this.reviseListColor = reviseListColor;
    }

    public String getSolutionRemark() {
        return solutionRemark;
    }

    public void setSolutionRemark(String solutionRemark) {
        this.solutionRemark = solutionRemark;
    }

    public String getCorrectOption() {
        return correctOption;
    }

    public void setCorrectOption(String correctOption) {
        this.correctOption = correctOption;
    }

    public HashMap<String, String> getSolutionText() {
        return solutionText;
    }

    public void setSolutionText(HashMap<String, String> solutionText) {
        this.solutionText = solutionText;
    }

    public String getAnswerRangeObj() {
        return answerRangeObj;
    }

    public void setAnswerRangeObj(String answerRangeObj) {
        this.answerRangeObj = answerRangeObj;
    }

    public String getQuestionId() {
        return questionId;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public boolean isGroupQuestion() {
        return isGroupQuestion;
    }

    public void setGroupQuestion(boolean isGroupQuestion) {
        this.isGroupQuestion = isGroupQuestion;
    }

    public boolean isFirstQuestionOfGroup() {
        return isFirstQuestionOfGroup;
    }

    public void setFirstQuestionOfGroup(boolean isFirstQuestionOfGroup) {
        this.isFirstQuestionOfGroup = isFirstQuestionOfGroup;
    }

    public HashMap<String, String> getGroupInstruction() {
        return groupInstruction;
    }

    public void setGroupInstruction(HashMap<String, String> groupInstruction) {
        this.groupInstruction = groupInstruction;
    }

    /**
     * Returns the stored map itself, not a copy, so entries a caller adds or removes show up in
     * this question and in anything else holding the map.
     */
    public HashMap<String, String> getGroupText() {
        return groupText;
    }

    public void setGroupText(HashMap<String, String> groupText) {
        this.groupText = groupText;
    }

    public HashMap<String, String> getQuestionText() {
        return questionText;
    }

    public void setQuestionText(HashMap<String, String> questionText) {
        this.questionText = questionText;
    }

    public ArrayList<OptionsEntity> getOptions() {
        return options;
    }

    /**
     * Stores the caller's list reference, so later edits to that list are seen here; passing null
     * makes getOptions return null.
     */
    public void setOptions(ArrayList<OptionsEntity> options) {
        this.options = options;
    }

    public ArrayList<String> getMatchOptions() {
        return matchOptions;
    }

    public void setMatchOptions(ArrayList<String> matchOptions) {
        this.matchOptions = matchOptions;
    }

    public boolean isShowInstantSolution() {
        return showInstantSolution;
    }

    public void setShowInstantSolution(boolean showInstantSolution) {
        this.showInstantSolution = showInstantSolution;
    }

}
