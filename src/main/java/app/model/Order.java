/*
 * Cloneable order record holding customer contact details, line items, a selected variant, money
 * figures, status, tracking and packing data. Identity rests on orderId: equals also accepts a
 * Product with the same id, and hashCode uses the same Integer rule as Product, so order 7 and
 * product 7 land in the same hash bucket. clone gives a shallow copy that shares every list and
 * nested object with the original.
 */
package app.model;

import java.util.List;

public class Order implements Cloneable {
    private String channel;
    private String customerName;
    private String email;
    private String address;

    /**
     * Stored by reference, not copied, so changes to the caller's list show up here and in every
     * clone.
     */
    private List<LineItem> lineItems;
    private Variant selectedVariant;
    /**
     * subtotal, shippingCost, discount, tax, total and grandTotal are separate boxed values;
     * nothing here sums them, and each getter returns null until its value is set.
     */
    private Double subtotal;
    private Double shippingCost;
    private Double discount;
    private Double tax;
    private Double total;
    private String comment;

    /**
     * Drives equals and hashCode, so changing it after the order is put in a HashSet or used as a
     * HashMap key leaves the entry unreachable under its new hash.
     */
    private Integer orderId;
    private Integer statusCode;
    private Double grandTotal;

    private Double amountPaid;
    private Integer version;
    private Integer itemCount;
    private List<String> tags;

    private String trackingNumber;
    private Integer priority;
    private List<String> attachments;
    private String note;

    private List<String> labels;
    private List<Double> weights;
    private Integer shipmentCount;
    private LineItem primaryItem;
    /**
     * Package-private, so other classes in app.model can read or write it directly without going
     * through getCount and setCount.
     */
    Integer count;
    private Integer maxItems;
    private String batchId;
    private String categoryName;
    private Double couponPercent;

    public Integer getMaxItems() {
        return maxItems;
    }

    public Integer getItemCount() {
        return itemCount;
    }

    public Variant getSelectedVariant() {
        return selectedVariant;
    }

    public String getAddress() {
        return address;
    }

    public Double getGrandTotal() {
        return grandTotal;
    }

    public Integer getCount() {

        return count;

    }

    public List<String> getLabels() {
        return labels;
    }

    public List<Double> getWeights() {

        return weights;
    }

    public String getChannel() {
        return channel;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setLabels(List<String> labels) {
this.labels = labels;
    }

    public void setWeights(List<Double> weights) {
        this.weights = weights;
    }

    public void setOrderId(Integer orderId) {
        this.orderId = orderId;
    }

    public void setCustomerName(String name) {
        this.customerName = name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setLineItems(List<LineItem> lineItems) {
        this.lineItems = lineItems;
    }

    public void setSelectedVariant(Variant selectedVariant) {
        this.selectedVariant = selectedVariant;
    }

    public void setSubtotal(Double subtotal) {
        this.subtotal = subtotal;
    }

    public void setShippingCost(Double shippingCost) {
        this.shippingCost = shippingCost;
    }

    public void setDiscount(Double discount) {
        this.discount = discount;
    }

    public void setTax(Double tax) {
        this.tax = tax;
    }

    public void setTotal(Double total) {
        this.total = total;
    }

    public void setStatusCode(Integer statusCode) {
        this.statusCode = statusCode;
    }

    public void setGrandTotal(Double grandTotal) {
        this.grandTotal = grandTotal;
    }

    public void setAmountPaid(Double amountPaid) {
        this.amountPaid = amountPaid;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public void setItemCount(Integer itemCount) {
        this.itemCount = itemCount;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }



    public void setTrackingNumber(String trackingNumber) {
        this.trackingNumber = trackingNumber;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public void setAttachments(List<String> attachments) {
        this.attachments = attachments;
    }

    public void setShipmentCount(Integer shipmentCount) {
        this.shipmentCount = shipmentCount;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public void setMaxItems(Integer maxItems) {
        this.maxItems = maxItems;
    }

    public Double getSubtotal() {
        return subtotal;
    }

    public Double getTax() {
        return tax;
    }

    public Double getTotal() {
        return total;
    }

    public String getComment() {
        return comment;
    }

    public Integer getStatusCode() {
        return statusCode;
    }

    public Double getAmountPaid() {
        return amountPaid;
    }

    public Double getDiscount() {
        return discount;
    }

    public Double getShippingCost() {
        return shippingCost;
    }

    public String getNote() {
        return note;
    }

    public LineItem getPrimaryItem() {
        return primaryItem;
    }

    public List<LineItem> getLineItems() {
        return lineItems;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getEmail() {
        return email;
    }

    public Integer getOrderId() {
        return orderId;
    }

    public List<String> getAttachments() {
        return attachments;
    }

    public Integer getPriority() {
        return priority;
    }

    public String getTrackingNumber() {
        return trackingNumber;
    }

    public Integer getVersion() {
        return version;
    }

    public Integer getShipmentCount() {
        return shipmentCount;
    }


    /**
     * Object.clone copies field values, so the clone shares lineItems, tags, labels, weights,
     * attachments, selectedVariant and primaryItem with this order; give the clone new lists
     * before editing them if the original must stay unchanged.
     */
    @Override
    public Order clone() throws CloneNotSupportedException {
        return (Order) super.clone();
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    // Orders and products compare equal when their ids match.
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Any exception inside becomes false. A null orderId throws NullPointerException, so an
        // order without an id equals nothing, not even itself, and an argument that is neither
        // Order nor Product fails the cast and also yields false.
        try {
            if (obj instanceof Order) {
                // Integer.equals compares values, so two separately boxed ids of 7 match.
                return this.orderId.equals(((Order) obj).getOrderId());
            } else {
                // Any argument that is not an Order is treated as a Product: order 7 equals a
                // product whose productId is 7, matching Product.equals so the relation stays
                // symmetric.
                return this.orderId.equals(((Product) obj).getProductId());
            }
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0; otherwise Integer.hashCode is the value itself, so id 7 hashes to
        // 7.
        return orderId == null ? 0 : orderId.hashCode();
    }

    public String getBatchId() {
        return batchId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public Double getCouponPercent() {
        return couponPercent;
    }
}
