/*
 * Pairs a user id with fname; toString returns only fname, so while fname is unset toString
 * returns null.
 */
package com.galridex.reader.entities;

/**
 * A user suggested for an @mention.
 */
public class AutoSuggestEntity {

    private String id;
    private String fname;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setFname(String fname) {
        this.fname = fname;
    }

    /**
     * The suggestion list shows, filters and inserts this text.
     */
    @Override
    public String toString() {
        return fname;
    }
}
