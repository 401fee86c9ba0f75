/*
 * Serializable pair of strings for one trend row, with a getter and setter for each.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * A trending hashtag and the number of posts that carry it.
 */
public class TrendsFeedItem implements Serializable {

    private String trendLabel;
    /**
     * The count is text, not a number, so it can be shown as given but not sorted or summed
     * without parsing.
     */
    private String trendCount;

    public String getTrendLabel() {
        return trendLabel;
    }

    public void setTrendLabel(String trendLabel) {
        this.trendLabel = trendLabel;
    }

    public String getTrendCount() {
        return trendCount;
    }

    public void setTrendCount(String trendCount) {
        this.trendCount = trendCount;
    }
}
