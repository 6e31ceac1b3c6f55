/*
 * Mutable key/value pair with an optional Integer quantity; each of the three fields starts null
 * and is set on its own.
 */
package app.model;

public class Attribute implements Cloneable {
    private String key;
    private String value;
    /**
     * Boxed so that a missing quantity stays null instead of reading as 0.
     */
    private Integer quantity;

    public Integer getQuantity() {
        return quantity;
    }

    public String getValue() {
        return value;
    }

    public String getKey() {
        return key;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setKey(String key) {
        this.key = key;
    }


}
