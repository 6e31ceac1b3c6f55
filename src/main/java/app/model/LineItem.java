/*
 * Serializable bean describing one product line: identity (product id, SKU, barcode), display text
 * (title, product name, variant label, brand), images, size, packaging and quantity unit, and
 * fulfilment details such as status, shipping, warehouse and notes. It holds no logic of its own;
 * Order and Product keep instances in lists and in a single primary or selected slot.
 */
package app.model;

import java.io.Serializable;

/**
 * Every field is a reference with no initializer, so each getter returns null until its setter
 * runs. Product is Serializable and holds LineItems, so a Product can only be written out while
 * this class and its fields stay serializable.
 */
public class LineItem implements Serializable {
    private String title;
    private String size;
    private String productId;
    private String barcode;
    private String imageUrl;
    private String status;
    private String shipping;
    private String notes;
    private String quantityUnit;
    private String sku;
    private String productName;
    private String thumbnail;
    private String packaging;
    private String variantLabel;
    private String brand;
    private String warehouse;
    /**
     * Boxed Boolean: null when never set, otherwise true or false; using it directly in an if
     * unboxes it and throws NullPointerException when it is null.
     */
    private Boolean active;

    public String getTitle() {
        return title;
    }

    public String getSize() {
        return size;
    }

    public String getBarcode() {
        return barcode;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getVariantLabel() {
        return variantLabel;
    }

    public String getBrand() {
        return brand;
    }

    public String getShipping() {
        return shipping;
    }

    public String getNotes() {
        return notes;
    }

    public String getPackaging() {
        return packaging;
    }

    public String getQuantityUnit() {
        return quantityUnit;
    }

    public String getSku() {
        return sku;

    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getWarehouse() {
        return warehouse;
    }

    public Boolean getActive() {
        return active;
    }

    public String getProductId() {
        return productId;
    }

    public String getStatus() {
        return status;
    }

    public String getProductName() {
        return productName;
    }

    /**
     * Setters store values as given, with no trimming or validation. Order and Product hold
     * LineItem references, so a change made here shows through every holder.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setVariantLabel(String variantLabel) {
        this.variantLabel = variantLabel;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setShipping(String shipping) {
        this.shipping = shipping;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setPackaging(String packaging) {
        this.packaging = packaging;
    }

    public void setQuantityUnit(String quantityUnit) {
        this.quantityUnit = quantityUnit;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setWarehouse(String warehouse) {
        this.warehouse = warehouse;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }



}
