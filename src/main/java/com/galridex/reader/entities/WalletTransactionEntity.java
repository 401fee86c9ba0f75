/*
 * Wallet row whose amounts are whole longs and whose dates become display text when they are set:
 * the long setters format a millisecond timestamp with Utility.getDate and store only the
 * resulting string.
 */
package com.galridex.reader.entities;

import com.galridex.reader.utility.Utility;

/**
 * One credit (positive amount) or debit of the user's wallet, with the balance after it.
 */
public class WalletTransactionEntity {

    private static final String DATE_FORMAT = "dd MMM yyyy";

    private String title;
    private long amount;
    private long closingBalance;
    private String date;
    private String expiryDate;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public long getClosingBalance() {
        return closingBalance;
    }

    public void setClosingBalance(long closingBalance) {
        this.closingBalance = closingBalance;
    }

    public String getDate() {
        return date;
    }

    /**
     * Stores only the formatted text, so the timestamp cannot be read back; getDate returns the dd
     * MMM yyyy string.
     */
    public void setDate(long timeInMillis) {
        this.date = Utility.getDate(timeInMillis, DATE_FORMAT);
    }

    /**
     * The date until which the credits can be used, or "" when they do not expire.
     */
    public String getExpiryDate() {
        return expiryDate;
    }

    /**
     * This overload stores the string as given, with no formatting; the long overload below
     * formats a timestamp instead.
     */
    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public void setExpiryDate(long timeInMillis) {
        this.expiryDate = Utility.getDate(timeInMillis, DATE_FORMAT);
    }
}
