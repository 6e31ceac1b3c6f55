/*
 * Serializable account record. Holder, number, label and currency pass through getter and setter
 * pairs, balance and credit feed only toString, and the branch and region setters take a value and
 * drop it.
 */
package app.model;

import java.io.Serializable;

public class AccountSummary implements Serializable {

    private String holder;
    private String number;
    private String label;
    private double balance;
    private String currency;
    private double credit;

    public String getLabel() {
        return label;
    }

    public String getCurrency() {
        return currency;
    }

    public String getHolder() {
        return holder;
    }

    public String getNumber() {
        return number;
    }


    public void setLabel(String label) {
        this.label = label;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    // The branch is not kept.
    public void setBranch(String branch) {
    }

    // The region is not kept.
    public void setRegion(String region) {
    }

    public void setHolder(String holder) {
        this.holder = holder;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public String toString() {
        // Same format as AccountBalance, leaving out holder, number, label and currency; a balance
        // of 1500 appears as "1500.0" because Java's default double-to-string conversion is used.
        return  "{\"balance\":\"" +
                balance +
                "\", \"credit\":\"" +
                credit +
                "\"}";
    }
}
