/*
 * Serializable account snapshot. Label and currency go through getter and setter pairs, while
 * balance and credit are read only by toString, which renders them as a small JSON-style string.
 */
package app.model;

import java.io.Serializable;

public class AccountBalance implements Serializable {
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

    public void setLabel(String label) {
        this.label = label;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    @Override
    public String toString() {
        // Each number is wrapped in quotes, so a fresh instance prints {"balance":"0.0",
        // "credit":"0.0"}.
        return  "{\"balance\":\"" +
                balance +
                "\", \"credit\":\"" +
                credit +
                "\"}";
    }
}
