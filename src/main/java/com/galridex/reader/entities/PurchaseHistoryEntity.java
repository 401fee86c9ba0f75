/*
 * Serializable order holder. It keeps the order date as epoch milliseconds and formats it only
 * when read, while amounts and item fields stay as the text received. The purchased items list
 * holds PurchaseItemEntity objects, which are Serializable, so a whole order and its items
 * serialize as one object.
 */
package com.galridex.reader.entities;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One order of the user's purchase history; passed whole to PurchaseTransactionActivity as the
 * "Items" extra.
 */
public class PurchaseHistoryEntity implements Serializable {

    private String transactionId;
    private String orderId;
    private String paymentMode;
    private String amount;
    /**
     * Epoch milliseconds; 0 until set.
     */
    private long date;
    /**
     * A boxed Double, so it can be null for an order without a promo, where a primitive would read
     * 0.
     */
    private Double promoDiscount;
    private String promoCode;
    /**
     * A text form of the items kept beside purchasedItemsList. The two are set separately, and
     * nothing here keeps them in step.
     */
    private String items;
    private ArrayList<PurchaseItemEntity> purchasedItemsList;

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setPaymentMode(String paymentMode) {
        this.paymentMode = paymentMode;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    /**
     * The order date in the server's UTC form, e.g. "2020-01-05T10:00:00.000Z".
     */
    public String getDate() {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe. Locale.US keeps
        // the digits ASCII whatever the device language. The quoted 'Z' is only a literal letter;
        // it is correct because the zone is set to UTC on the next line, and without that line the
        // device's local time would be printed with a Z.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Example: a date of 0 gives "1970-01-01T00:00:00.000Z".
        return format.format(new Date(date));
    }

    public void setDate(long date) {
        this.date = date;
    }

    public Double getPromoDiscount() {
        return promoDiscount;
    }

    public void setPromoDiscount(Double promoDiscount) {
        this.promoDiscount = promoDiscount;
    }

    public String getPromoCode() {
        return promoCode;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public String getItems() {
        return items;
    }

    public void setItems(String items) {
        this.items = items;
    }

    public ArrayList<PurchaseItemEntity> getPurchasedItemsList() {
        return purchasedItemsList;
    }

    public void setPurchasedItemsList(ArrayList<PurchaseItemEntity> purchasedItemsList) {
        this.purchasedItemsList = purchasedItemsList;
    }
}
