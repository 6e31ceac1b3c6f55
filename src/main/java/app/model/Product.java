/*
 * Cloneable, Serializable catalog product carrying naming, pricing, stock limits, tax, category,
 * ratings, line items and a default variant. Values are stored as given: nothing here derives
 * price from cost and margin or applies discount, taxRate or couponPercent. Identity rests on
 * productId and mirrors Order, so a product equals an order with the same id and both hash that id
 * the same way.
 */
package app.model;

import java.io.Serializable;
import java.util.List;

public class Product implements Cloneable, Serializable {
    /**
     * Drives equals and hashCode, so it must not change while the product sits in a hash-based
     * collection.
     */
    private Integer productId;
    private String slug;
    private String name;
    private String sku;
    private String description;
    /**
     * price, cost, margin, discount, weight and taxRate are independent boxed doubles, each null
     * until set.
     */
    private Double price;
    private Double cost;
    private Double margin;
    private Double discount;
    private List<String> tags;
    private List<Double> priceHistory;
    private Integer stock;
    /**
     * minQuantity and maxQuantity are stored without checking that min is at most max or that
     * either fits within stock.
     */
    private Integer minQuantity;
    private Integer maxQuantity;
    private Double weight;
    private Double taxRate;
    /**
     * category and categoryName are separate fields with separate accessors; setting one leaves
     * the other unchanged.
     */
    private String category;
    /**
     * lineItems and selectedItem are held by reference, and nothing checks that selectedItem
     * belongs to lineItems.
     */
    private List<LineItem> lineItems;
    private LineItem selectedItem;
    private Integer sortOrder;
    private String brand;
    private Double rating;
    private Double reviewCount;
    private Variant defaultVariant;
    private String batchId;
    private String unitName;
    private String categoryName;
    private Double couponPercent;

    public Integer getProductId() {
        return productId;
    }

    public String getName() {
        return name;
    }

    public String getSku() {
        return sku;
    }

    public String getDescription() {
        return description;
    }

    public Double getPrice() {
        return price;
    }

    public Double getCost() {
        return cost;
    }

    public Double getMargin() {
        return margin;
    }

    public Double getDiscount() {
        return discount;
    }

    public List<String> getTags() {
        return tags;
    }

    public List<Double> getPriceHistory() {
        return priceHistory;
    }

    public Integer getStock() {
        return stock;
    }

    public Integer getMinQuantity() {
        return minQuantity;
    }

    public Integer getMaxQuantity() {
        return maxQuantity;
    }

    public Double getWeight() {
        return weight;
    }

    public Double getTaxRate() {
        return taxRate;
    }

    public String getCategory() {
        return category;
    }

    public List<LineItem> getLineItems() {
        return lineItems;
    }

    public LineItem getSelectedItem() {
        return selectedItem;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public String getBrand() {
        return brand;
    }

    public Double getRating() {
        return rating;
    }

    public Double getReviewCount() {
        return reviewCount;
    }

    public Variant getDefaultVariant() {
        return defaultVariant;
    }

    public void setProductId(Integer productId) {
        this.productId = productId;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public void setCost(Double cost) {
        this.cost = cost;
    }

    public void setMargin(Double margin) {
        this.margin = margin;
    }

    public void setDiscount(Double discount) {
        this.discount = discount;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public void setPriceHistory(List<Double> priceHistory) {
        this.priceHistory = priceHistory;
    }

    public void setStock(Integer stock) {
        this.stock = stock;
    }

    public void setMinQuantity(Integer minQuantity) {
        this.minQuantity = minQuantity;
    }

    public void setMaxQuantity(Integer maxQuantity) {
        this.maxQuantity = maxQuantity;
    }

    public void setWeight(Double weight) {
        this.weight = weight;
    }

    public void setTaxRate(Double taxRate) {
        this.taxRate = taxRate;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setLineItems(List<LineItem> lineItems) {
        this.lineItems = lineItems;
    }

    public void setSelectedItem(LineItem selectedItem) {
        this.selectedItem = selectedItem;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setReviewCount(Double reviewCount) {
        this.reviewCount = reviewCount;
    }

    public void setDefaultVariant(Variant defaultVariant) {
        this.defaultVariant = defaultVariant;
    }

    public String getSlug() {
        return slug;
    }

    // Products and orders compare equal when their ids match.
    @Override
    public boolean equals(Object obj) {
        // A null argument returns false at once. Any other failure inside the try also returns
        // false, such as a null productId or an argument of an unrelated type failing the Product
        // cast.
        if (obj == null) {
            return false;
        }
        try {
            if (obj instanceof Order) {
                // Cross-type match: product 12 equals an order whose orderId is 12, the mirror of
                // Order.equals.
                return this.productId.equals(((Order) obj).getOrderId());
            } else {
                // Integer.equals compares values, so two separately boxed ids of 12 are equal; an
                // argument with a null productId compares false.
                return this.productId.equals(((Product) obj).getProductId());
            }
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, otherwise to the int value itself, the same rule Order uses, so
        // an equal product and order share a bucket.
        return productId == null ? 0 : productId.hashCode();
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public Double getCouponPercent() {
        return couponPercent;
    }

    public void setCouponPercent(Double couponPercent) {
        this.couponPercent = couponPercent;
    }
}
