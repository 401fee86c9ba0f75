/*
 * Serializable holder of one ordered item. PurchaseHistoryEntity keeps a list of these, so every
 * field must stay serializable for an order to travel whole.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * One item of an order in the purchase history.
 */
public class PurchaseItemEntity implements Serializable {

    private String type;
    private String id;
    private String title;
    /**
     * quantity, price and mrp are all strings as received; any arithmetic on them needs parsing
     * first.
     */
    private String quantity;
    private String price;
    /**
     * A boxed Double, so a missing discount can be null rather than 0. Unboxing a null returned
     * here into a double throws a NullPointerException.
     */
    private Double discount;
    private String mrp;
    private String pubProductId;
    private String eid;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public Double getDiscount() {
        return discount;
    }

    public void setDiscount(Double discount) {
        this.discount = discount;
    }

    public String getMrp() {
        return mrp;
    }

    public void setMrp(String mrp) {
        this.mrp = mrp;
    }

    public void setPubProductId(String pubProductId) {
        this.pubProductId = pubProductId;
    }

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }
}
