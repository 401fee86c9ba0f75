/*
 * Plain holder for a subscription's display fields, all strings as given, with the dates kept
 * unformatted and no validation.
 */
package com.galridex.reader.entities;

/**
 * One recurring subscription of the user; a status of "Running" means it is active.
 */
public class SubscriptionEntity {

    private String title;
    private String date;
    private String plan;
    private String nextBillingDate;
    /**
     * Free text; nothing in this class limits it to the values the list understands.
     */
    private String status;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getPlan() {
        return plan;
    }

    public void setPlan(String plan) {
        this.plan = plan;
    }

    public String getNextBillingDate() {
        return nextBillingDate;
    }

    public void setNextBillingDate(String nextBillingDate) {
        this.nextBillingDate = nextBillingDate;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
