/*
 * Serializable holder pairing a chapter name with its goal list; the setter keeps the caller's
 * list itself, so later changes to that list show up here.
 */
package com.galridex.reader.entities;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A chapter of a subject's tests with the goals it covers.
 */
public class AssessmentChaptersEntity implements Serializable {

    private static final long serialVersionUID = 1L;
    private String chapterName;
    /**
     * Null until setGoalList is called.
     */
    private ArrayList<AssessmentGoalsEntity> goalList;

    public String getChapterName() {
        return chapterName;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    public ArrayList<AssessmentGoalsEntity> getGoalList() {
        return goalList;
    }

    public void setGoalList(ArrayList<AssessmentGoalsEntity> goalList) {
        this.goalList = goalList;
    }
}
