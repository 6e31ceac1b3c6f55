/*
 * Serializable checkout cart holding customer, shipping, payment and delivery choices, money
 * totals and a JSONArray of items. Nothing here computes totals: subtotal, discount, tax, shipping
 * cost and grand total are independent values that callers set and read, each starting at 0.0.
 */
package app.model;

import java.io.Serializable;

import org.json.JSONArray;

public class Cart implements Serializable {

    private String cartId;
    /**
     * Kept as a String starting at "0", so it can be shown directly; callers must parse it before
     * doing arithmetic.
     */
    private String itemCount = "0";
    private String customerEmail;
    private String shippingMethod;
    private String paymentMethod;
    private String deliveryDate;
    /**
     * notes, currency and status start as "" rather than null, so their getters return "" on a
     * fresh cart, while cartId, customerEmail, shippingMethod, paymentMethod, deliveryDate and
     * reference start null.
     */
    private String notes = "";
    private String currency = "";
    private String status = "";
    private Double subtotal = 0.00;
    private Double discountAmount = 0.00;
    private Double taxAmount = 0.00;
    private Double shippingCost = 0.00;
    private Double grandTotal = 0.00;
    private String reference;
    /**
     * Starts as an empty array. The getter returns this same object, so adding to getItems()
     * changes the cart's contents in place, and setItems swaps the reference rather than copying.
     */
    private JSONArray items = new JSONArray();

    public void setCustomerEmail(String email) {this.customerEmail = email;}
    public void setCurrency(String currency) {this.currency = currency;}
    public void setDeliveryDate(String deliveryDate) {this.deliveryDate = deliveryDate;}
    public void setItems(JSONArray items) {this.items = items;}
    public void setStatus(String status) {this.status = status;}
    public void setGrandTotal(Double grandTotal) {this.grandTotal = grandTotal;}
    public void setShippingCost(Double shippingCost) {this.shippingCost = shippingCost;}
    public void setCartId(String cartId) {this.cartId = cartId;}
    public void setNotes(String notes) {this.notes = notes;}

    public String getReference() {return this.reference;}
    public Double getDiscountAmount() {return this.discountAmount;}
    public Double getTaxAmount() {return this.taxAmount;}
    public String getPaymentMethod() {return this.paymentMethod;}
    public Double getSubtotal() {return this.subtotal;}
    public String getShippingMethod() {return this.shippingMethod;}
    public String getItemCount() {return this.itemCount;}
    public String getCustomerEmail() {return this.customerEmail;}
    public String getCurrency() {return this.currency;}
    public String getDeliveryDate() {return this.deliveryDate;}
    public JSONArray getItems() {return this.items;}
    public String getStatus() {return this.status;}
    public Double getGrandTotal() {return this.grandTotal;}
    public Double getShippingCost() {return this.shippingCost;}
    public String getCartId() {return this.cartId;}
    public String getNotes() {return this.notes;}


    public void setReference(String reference) {this.reference = reference;}
    public void setDiscountAmount(Double discountAmount) {this.discountAmount = discountAmount;}
    public void setTaxAmount(Double taxAmount) {this.taxAmount = taxAmount;}
    public void setPaymentMethod(String paymentMethod) {this.paymentMethod = paymentMethod;}
    public void setSubtotal(Double subtotal) {this.subtotal = subtotal;}
    public void setShippingMethod(String shippingMethod) {this.shippingMethod = shippingMethod;}
    public void setItemCount(String itemCount) {this.itemCount = itemCount;}


}
