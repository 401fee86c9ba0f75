/*
 * Serializable holder for one category node: level and breadCrum together place it in the filter
 * tree, and queryData carries what a request needs to select it.
 */
package com.galridex.reader.entities;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One store category: its title, the number of items in it, its level (1 for filter1 values, 2
 * for filter2 values, ...), the query data of its parent levels and the titles of those levels.
 */
public class StoreCategoryEntity implements Serializable {

    private static final long serialVersionUID = 1L;
    private String title;
    private int count;
    private int level;
    private String queryData;
    /**
     * The setter stores the list reference without copying it, so later changes made by the caller
     * show through getBreadCrum; it is null until set.
     */
    private ArrayList<String> breadCrum;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getQueryData() {
        return queryData;
    }

    public void setQueryData(String queryData) {
        this.queryData = queryData;
    }

    public ArrayList<String> getBreadCrum() {
        return breadCrum;
    }

    public void setBreadCrum(ArrayList<String> breadCrum) {
        this.breadCrum = breadCrum;
    }
}
