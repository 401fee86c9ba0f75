/*
 * Describes one purchasable validity option: its id, type, label, price strings, validity length
 * in days and hours, recurring period and interval, setup fee, free trial settings, credit label
 * and subscription type. Every accessor reads or overwrites one field with no checks or
 * conversion.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * Without a declared serialVersionUID, Java computes one from the class shape, so any field change
 * makes previously serialized variants unreadable.
 */
public class ValidityVariant implements Serializable{

    private String id;
    private String validityType;
    /**
     * All amount fields are strings, so no rounding or arithmetic happens here; the text is kept
     * exactly as set and is null until set.
     */
    private String price;
    private String mrp;
    /**
     * validityDays, validityHours, recurInterval and trialDays are ints that read 0 until set, so
     * within this class a 0 cannot be told apart from an unset value.
     */
    private int validityDays;
    private int validityHours;
    private String label;
    private String recurPeriod;
    private String setupFee;
    private int recurInterval;
    private boolean freeTrial;
    private int trialDays;
    private String courseCreditLabel;
    private String priceWithoutTax;
    private String subscriptionType;

    public String getSubscriptionType() {
        return subscriptionType;
    }

    public void setSubscriptionType(String subscriptionType) {
        this.subscriptionType = subscriptionType;
    }

    public String getCourseCreditLabel() {
        return courseCreditLabel;
    }

    public void setCourseCreditLabel(String courseCreditLabel) {
        this.courseCreditLabel = courseCreditLabel;
    }

    public String getPriceWithoutTax() {
        return priceWithoutTax;
    }

    public void setPriceWithoutTax(String priceWithoutTax) {
        this.priceWithoutTax = priceWithoutTax;
    }
    public int getValidityDays() {
        return validityDays;
    }

    public void setValidityDays(int validityDays) {
        this.validityDays = validityDays;
    }

    public int getValidityHours() {
        return validityHours;
    }

    public void setValidityHours(int validityHours) {
        this.validityHours = validityHours;
    }

    public String getLabel() {
        return label;
    }
    public void setLabel(String label) {
        this.label = label;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getValidityType() {
        return validityType;
    }

    public void setValidityType(String validityType) {
        this.validityType = validityType;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getMrp() {
        return mrp;
    }

    public void setMrp(String mrp) {
        this.mrp = mrp;
    }

    public String getRecurPeriod() {
        return recurPeriod;
    }

    public void setRecurPeriod(String recurPeriod) {
        this.recurPeriod = recurPeriod;
    }

    public String getSetupFee() {
        return setupFee;
    }

    public void setSetupFee(String setupFee) {
        this.setupFee = setupFee;
    }

    public int getRecurInterval() {
        return recurInterval;
    }

    public void setRecurInterval(int recurInterval) {
        this.recurInterval = recurInterval;
    }

    /**
     * freeTrial defaults to false, and trialDays is kept separately; nothing here ties the two
     * together, so callers decide how they combine.
     */
    public boolean isFreeTrial() {
        return freeTrial;
    }

    public void setFreeTrial(boolean freeTrial) {
        this.freeTrial = freeTrial;
    }

    public int getTrialDays() {
        return trialDays;
    }

    public void setTrialDays(int trialDays) {
        this.trialDays = trialDays;
    }
}
