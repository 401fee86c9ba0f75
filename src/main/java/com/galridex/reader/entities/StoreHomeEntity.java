/*
 * Serializable row model that both describes a home-page query (type, queryData, level, sort
 * fields and filter label) and caches its results; itemList, skip and isLoading are mutable paging
 * state that the row's loader updates between requests.
 */
package com.galridex.reader.entities;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One row of a store home page: the query that selects its items and, once loaded, the items
 * themselves with the paging state of the row.
 */
public class StoreHomeEntity implements Serializable {

    private static final long serialVersionUID = 1L;
    private String title;
    private String type;
    private String queryData;
    private int level;
    private String sortBy;
    private String sortDir;
    private String filterLabel;
    /**
     * Starts as an empty list rather than null, so a row can be counted and appended to before its
     * first load; setItemList replaces this reference without copying it.
     */
    private ArrayList<BookEntity> itemList = new ArrayList<>();
    /**
     * Skip of the last page requested. It starts one page before the first, because a row loads
     * only while it holds skip + 12 items and each load raises skip by 12 before its request.
     */
    private int skip = -12;
    /**
     * Set through setIsLoading; since it belongs to the row, each row tracks its own request apart
     * from the others.
     */
    private boolean isLoading;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getQueryData() {
        return queryData;
    }

    public void setQueryData(String queryData) {
        this.queryData = queryData;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getSortBy() {
        return sortBy;
    }

    public void setSortBy(String sortBy) {
        this.sortBy = sortBy;
    }

    public String getSortDir() {
        return sortDir;
    }

    public void setSortDir(String sortDir) {
        this.sortDir = sortDir;
    }

    public String getFilterLabel() {
        return filterLabel;
    }

    public void setFilterLabel(String filterLabel) {
        this.filterLabel = filterLabel;
    }

    public ArrayList<BookEntity> getItemList() {
        return itemList;
    }

    public void setItemList(ArrayList<BookEntity> itemList) {
        this.itemList = itemList;
    }

    /**
     * Worked trace: from -12 the first load raises it to 0 and asks for items 0 to 11; once the
     * row holds 12 items, the next load raises it to 12.
     */
    public int getSkip() {
        return skip;
    }

    public void setSkip(int skip) {
        this.skip = skip;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public void setIsLoading(boolean isLoading) {
        this.isLoading = isLoading;
    }
}
