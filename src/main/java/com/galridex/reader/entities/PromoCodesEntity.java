/*
 * Plain holder for one offered promo code, filled through setters; the code and description are
 * read back for display.
 */
package com.galridex.reader.entities;

/**
 * A promo code that the server offers for the current cart, shown in the checkout's list.
 */
public class PromoCodesEntity {

    private String id;
    /**
     * Kept as given, with no trimming or case change here.
     */
    private String code;
    private String description;

    public void setId(String id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
