/*
 * Serializable data holder for a cart line, so a whole line can be put in a Bundle or Intent
 * extra; every field is a String with a plain getter and setter and no checks or conversion.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * One line of the shopping cart, or the single item of a one-click checkout. Money values are
 * kept as the strings the store sent; itemJsonObject is the item's JSON as sent with the order.
 */
public class ShoppingCartOrderEntity implements Serializable {

    /**
     * Keeps the serialized form's version fixed, so copies written before a field was added still
     * read back, with that field left null; changing a field's type breaks them.
     */
    private static final long serialVersionUID = 1L;
    private String itemId;
    private String itemType;
    private String itemName;
    /**
     * Raw JSON text, not a parsed object, so it serializes as a plain String along with the rest
     * of the line.
     */
    private String itemJsonObject;
    private String imageSrc;
    /**
     * The price fields stay strings: any arithmetic on them needs parsing by the caller, and null
     * or non-numeric values are not guarded here.
     */
    private String mrp;
    private String discount;
    private String subTotal;
    private String priceWithoutTax;

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getItemJsonObject() {
        return itemJsonObject;
    }

    public void setItemJsonObject(String itemJsonObject) {
        this.itemJsonObject = itemJsonObject;
    }

    public String getImageSrc() {
        return imageSrc;
    }

    public void setImageSrc(String imageSrc) {
        this.imageSrc = imageSrc;
    }

    public String getMrp() {
        return mrp;
    }

    public void setMrp(String mrp) {
        this.mrp = mrp;
    }

    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public String getSubTotal() {
        return subTotal;
    }

    public void setSubTotal(String subTotal) {
        this.subTotal = subTotal;
    }

    public String getPriceWithoutTax() {
        return priceWithoutTax;
    }

    public void setPriceWithoutTax(String priceWithoutTax) {
        this.priceWithoutTax = priceWithoutTax;
    }
}
