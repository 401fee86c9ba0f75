/*
 * Holds three strings set once by the constructor; with only getters, a row's values stay as
 * created.
 */
package com.galridex.reader.entities;

/**
 * One row of the affiliate lists: a product with the user's affiliate link, or with an affiliate
 * code, which then takes the place of the link.
 */
public class AffiliateLinksEntity {

    private String title;
    private String link;
    private String thumbnailUrl;

    /**
     * Arguments are kept as given, with no null or empty checks.
     */
    public AffiliateLinksEntity(String title, String link, String thumbnailUrl) {
        this.title = title;
        this.link = link;
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
}
