/*
 * Plain holder for one affiliate sale row: the order, channel, item summary, date, amount and
 * status describe the sale, and userName, userPhone and profilePicUrl describe the buyer; every
 * field is a String with no parsing.
 */
package com.galridex.reader.entities;

/**
 * One sale made through the affiliate's links or codes, with its buyer.
 */
public class TransactionEntity {

    private String orderId;
    private String channel;
    /**
     * A single String rather than a list, so several items must already be combined into one
     * display value.
     */
    private String items;
    private String date;
    /**
     * The amount stays text, so symbols and decimals are kept exactly as given; any sum needs
     * parsing by the caller.
     */
    private String amount;
    private String status;
    private String userName;
    private String userPhone;
    private String profilePicUrl;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getItems() {
        return items;
    }

    public void setItems(String items) {
        this.items = items;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    /**
     * TXN_SUCCESS, TXN_FAILURE, or any other value for a payment still in progress.
     */
    public String getStatus() {
        return status;
    }

    /**
     * Accepts any string; values other than the two codes named on the getter fall into the
     * in-progress case.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public void setUserPhone(String userPhone) {
        this.userPhone = userPhone;
    }

    public String getProfilePicUrl() {
        return profilePicUrl;
    }

    public void setProfilePicUrl(String profilePicUrl) {
        this.profilePicUrl = profilePicUrl;
    }
}
