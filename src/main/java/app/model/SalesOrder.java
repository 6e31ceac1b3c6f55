/*
 * Holds a point-of-sale cart and its running totals, applies price rules or a manual discount to
 * the lines, and converts the order to and from JSON. Items enter through addItem or addProduct,
 * which either copy fields into a new cart line or change the quantity of a matching one, adjust
 * subtotal, and call refresh. calculateAndUpdate then rebuilds the discount, tax, grand and coupon
 * totals from the lines and pushes them to whichever views are attached through updateViews.
 * Subtotal is kept only by the add, decrease, edit-price and remove methods, never by
 * calculateAndUpdate. The view references are transient, so a deserialized order updates no views
 * until they are set again.
 */
package app.model;

import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import app.adapter.CartAdapter;
import com.galla.app.R;
import app.util.AppUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Because it implements Serializable, every non-transient field must itself be serializable for
 * writing to succeed, including the cart lines and the nested returnOrder. The Android views and
 * the adapter are transient and come back null after reading.
 */
public class SalesOrder implements Serializable {
    private String cardHolderName;
    /**
     * Compared with "OTHER" in toJson to decide whether the cash, card and other split amounts are
     * exported.
     */
    private String paymentType;
    private Double cashAmount;
    private Double cardAmount;
    private Double otherAmount;
    /**
     * toJson sends this only when it is a four-digit value, 1000 to 9999.
     */
    private Short transactionId;
    private String ruleName;
    private String location;
    private String customerPhone;
    private String customerName;
    private String customerId;
    private String customerAddress;
    private String orderNote;
    private Double commission;
    private Double deliveryCommission;
    /**
     * calculateAndUpdate sets this to 1 once any coupon amount appears, and only reset clears it,
     * to null. toJson sends 1 only for the value 1, and 0 otherwise.
     */
    private Integer applyAsCouponDiscount;
    private String userName;
    private String invoiceNumber;
    private String referenceNumber;
    private String salesPerson;
    /**
     * The cart line with the lowest getWeight() value seen by the add and remove methods. reset
     * clears it.
     */
    private Product minPriceItem;
    /**
     * This and the other transient view fields are set by the screen and skipped by serialization,
     * so each use in updateViews checks for null first.
     */
    private transient CartAdapter adapter;
    /**
     * The original order in a return. Together with returnMode RETURN it stops rule re-evaluation
     * and makes the total view show the difference against its grand total.
     */
    private SalesOrder returnOrder;
    private transient TextView totalView;
    private transient TextView balanceView;
    private Integer saleId;
    private transient CardView returnCard;
    private String onlineOrderId;
    private transient TextView returnInvoiceView;
    private String onlineDeliveryNote;
    private transient Button addButton;
    private transient Button returnButton;
    private transient EditText customerPhoneField;
    private transient ImageView customerImage;
    private transient RelativeLayout discountLayout;
    private String customerNote;
    private transient TextView couponTextView;
    private transient CheckBox redeemCheckBox;
    private transient TextView deliveryChargesView;
    private Integer orderNumber;
    private Double changeAmount;
    String printHeader;
    private Integer holdOrderId = null;
    /**
     * Sum of getWeight() times quantity over the cart, before discounts and tax. It is maintained
     * by the add, decrease, edit-price and remove methods, not by calculateAndUpdate.
     */
    private Double subtotal = 0.0;
    /**
     * discountTotal, taxTotal and grandTotal are reassigned from the cart lines on every
     * calculateAndUpdate pass, whichever branch runs.
     */
    private Double discountTotal = 0.0;
    private Double taxTotal = 0.0;
    /**
     * After calculateAndUpdate this includes the additional discount and delivery charges.
     * loadFromJson and setGrandTotal can overwrite it until the next refresh.
     */
    private Double grandTotal = 0.0;
    /**
     * The manual discount. With discountType PERCENT, in any letter case, it is a percentage. With
     * any other type except NONE it is an amount, spread as a percentage of the tax-inclusive
     * total.
     */
    private Double discountAmount = 0.0;
    /**
     * Only the exact text NONE selects the price-rule path in calculateAndUpdate.
     */
    private String discountType = "NONE";
    /**
     * Sum of each line's coupon percent of its undiscounted pre-tax value. It becomes null after
     * reset rather than zero.
     */
    private Double couponAmount = 0.0;
    /**
     * Drives the redeem checkbox and the visibility of the discount layout in updateViews.
     */
    private Boolean receiptRequired = true;
    /**
     * Replaces payment_amount in toJson when returnSaleId is set.
     */
    private Double paidAmount = null;
    private Double advanceAmount = null;
    private Date orderDate = new Date();
    private String status = "SUCCESS";
    private String saleType = "N";
    /**
     * A non-null value marks the toJson output as a return. loadFromJson fills it from sale_id.
     */
    private Integer returnSaleId = null;
    /**
     * Only the manual-discount and no-discount paths of calculateAndUpdate read this. The rule
     * path always works from the pre-tax price.
     */
    private boolean taxInclusive = false;
    /**
     * Ordered cart lines. addItem appends, addProduct prepends, and the buy-get rule cases re-sort
     * the list by getWeight().
     */
    private LinkedList<Product> cartItems = new LinkedList<>();
    /**
     * RETURN, compared exactly, together with a returnOrder freezes the rule margins and switches
     * the total display.
     */
    private String returnMode = "NONE";
    /**
     * Normally an amount off the total. For a percentoff type it holds a percent until
     * calculateAndUpdate turns it into an amount.
     */
    private Double additionalDiscount = 0.0;
    private String additionalDiscountType = "NONE";
    /**
     * For percentoff, the literal text percentoff marks that the percent still sits in
     * additionalDiscount. Once converted, this field holds that percent as text.
     */
    private String additionalDiscountRef = "NONE";
    private String couponType = "NONE";
    private Double manualDiscount;
    private Double discountValue;
    private String customer;
    private String returnNote;
    /**
     * toJson compares this as a primitive, so it must not be null there. A positive value marks
     * the order as redeemed.
     */
    private Double pointsUsed = 0.0;
    private Double pointsLeft = 0.0;
    private String couponCode = null;
    private Double creditAmount = 0.0;
    /**
     * Added to grandTotal at the end of every calculateAndUpdate pass.
     */
    private Double deliveryCharges = 0.0;

    /**
     * Adds a product or changes the quantity of its existing line. A null qty adds one unit, a
     * positive qty sets the line to that quantity, and a zero or negative qty changes nothing but
     * still refreshes. A matching line whose getTaxRate() differs is kept separate, and a new line
     * is appended instead. Example: a line with quantity 2 and getWeight() 100 called with null
     * goes to 3, so subtotal loses 200 and gains 300.
     */
    public void addItem(Product product, Double qty) {
        boolean insert = true;
        Product rp = null;
        double prevQty = 0;
        if (qty == null || qty > 0) {
            rp = new Product();
            // contains and indexOf rely on Product equality. The argument itself is never stored;
            // only the copy built below enters the cart.
            if (cartItems.contains(product)) {
                rp = cartItems.get(cartItems.indexOf(product));
                // With the same getTaxRate() the existing line is reused. Its old quantity is kept
                // in prevQty so its share of the totals can be backed out.
                if (rp.getTaxRate() == product.getTaxRate()) {
                    insert = false;
                    prevQty = rp.getDiscount();
                    if (qty == null) {
                        rp.setDiscount(rp.getDiscount() + 1);
                    } else {
                        rp.setDiscount(qty);
                    }
                } else {
                    // A different getTaxRate() drops the match, so a second line for the same
                    // product is built.
                    rp = new Product();
                }
            }
            // Builds a copy rather than storing the caller's product, so rule margins set later on
            // the line don't land on the source object. priceHistory and tags get their own lists,
            // while lineItems and selectedItem are shared with the source.
            if (insert) {
                rp.setProductId(product.getProductId());
                rp.setSku(product.getSku());
                rp.setSlug(product.getSlug());
                rp.setName(product.getName());
                rp.setWeight(product.getWeight());
                rp.setPrice(product.getPrice());
                rp.setTaxRate(product.getTaxRate());
                rp.setCost(product.getCost());
                rp.setMinQuantity(product.getMinQuantity());
                rp.setMaxQuantity(product.getMaxQuantity());
                rp.setSelectedItem(product.getSelectedItem());
                rp.setLineItems(product.getLineItems());
                rp.setMargin(product.getMargin());
                rp.setStock(product.getStock());
                rp.setCategoryName(product.getCategoryName());

                if (product.getPriceHistory() != null) {
                    rp.setPriceHistory(new ArrayList<>());
                    rp.getPriceHistory().addAll(product.getPriceHistory());
                }

                if (product.getTags() != null) {
                    rp.setTags(new ArrayList<>());
                    rp.getTags().addAll(product.getTags());
                }
                // getDiscount() holds the line quantity throughout this class. A null qty starts
                // the line at one.
                rp.setDiscount(qty == null ? 1 : qty);
                rp.setDescription(product.getDescription());

                cartItems.add(rp);
            }
            // Backs out the old quantity's share before adding the new one, so a quantity
            // replacement moves the totals by the difference only.
            if (prevQty > 0) {

                this.subtotal -= (rp.getWeight() * prevQty);
                this.taxTotal -= (rp.getWeight() / 100 * rp.getCost()) * prevQty;
                this.grandTotal -= rp.getTaxRate() * prevQty;
            }

            // Of these three adjustments only subtotal lasts, because refresh reassigns taxTotal
            // and grandTotal from the cart. Tax per unit is getWeight() times getCost() percent,
            // so 100 at 5 gives 5.
            this.subtotal += (rp.getWeight() * rp.getDiscount());
            this.taxTotal += (rp.getWeight() / 100 * rp.getCost()) * rp.getDiscount();
            this.grandTotal += rp.getTaxRate() * rp.getDiscount();

            // Keeps the reference to the lowest getWeight() line. Reused lines are compared as
            // well as new ones.
            if (minPriceItem == null || minPriceItem.getWeight() > rp.getWeight()) {
                minPriceItem = rp;
            }
        }
        // Runs even when qty was zero or negative and nothing changed.
        refresh();

    }

    /**
     * Same flow as addItem, but the line is built from an Order and new lines go to the front of
     * the cart. An existing line is found by findItem on the order's note and tax, so both the
     * description and the getTaxRate() value must agree.
     */
    public void addProduct(Order order, Double qty) {
        boolean insert = true;
        Product rp = null;
        double prevQty = 0;
        if (qty == null || qty > 0) {
            rp = new Product();
            // The cart is checked with the Order itself, so this depends on equality between an
            // Order and the stored lines. When this passes but findItem finds nothing, a new line
            // is built.
            if (cartItems.contains(order)) {
                rp = findItem(order.getNote(), order.getTax());
                if (rp != null) {
                    insert = false;
                    prevQty = rp.getDiscount();
                    if (qty == null) {
                        rp.setDiscount(rp.getDiscount() + 1);
                    } else {
                        rp.setDiscount(qty);
                    }
                } else {
                    rp = new Product();
                }

            }
            if (insert) {
                rp.setBatchId(order.getBatchId());
                rp.setProductId(order.getOrderId());
                rp.setSku(order.getCustomerName());
                rp.setSlug(order.getEmail());
                rp.setName(order.getAddress());
                rp.setDescription(order.getAddress());
                rp.setWeight(order.getSubtotal());
                rp.setPrice(order.getShippingCost());
                rp.setUnitName(order.getChannel());
                rp.setTaxRate(order.getTax());
                rp.setCost(order.getGrandTotal());
                rp.setSelectedItem(order.getPrimaryItem());
                rp.setLineItems(order.getLineItems());
                rp.setMargin(order.getAmountPaid());
                rp.setStock(order.getShipmentCount());
                rp.setCategoryName(order.getCategoryName());
                rp.setCouponPercent(order.getCouponPercent());

                if (order.getWeights() != null) {
                    rp.setPriceHistory(new ArrayList<>());
                    rp.getPriceHistory().addAll(order.getWeights());
                }

                if (order.getLabels() != null) {
                    rp.setTags(new ArrayList<>());
                    rp.getTags().addAll(order.getLabels());
                }
                rp.setDiscount(qty == null ? 1 : qty);
                // Overwrites the description set from the address above. findItem matches lines on
                // this value later.
                rp.setDescription(order.getNote());

                // Inserting at the head puts the newest line at index 0, which shifts the indexes
                // that removeItem uses.
                cartItems.addFirst(rp);
            }
            // Reversing the previous quantity keeps subtotal in step when an existing line's
            // quantity is replaced, exactly as in addItem.
            if (prevQty > 0) {

                this.subtotal -= (rp.getWeight() * prevQty);
                this.taxTotal -= (rp.getWeight() / 100 * rp.getCost()) * prevQty;
                this.grandTotal -= rp.getTaxRate() * prevQty;
            }

            this.subtotal += (rp.getWeight() * rp.getDiscount());
            this.taxTotal += (rp.getWeight() / 100 * rp.getCost()) * rp.getDiscount();
            this.grandTotal += rp.getTaxRate() * rp.getDiscount();

            if (minPriceItem == null || minPriceItem.getWeight() > rp.getWeight()) {
                minPriceItem = rp;
            }
        }
        refresh();
    }

    /**
     * Returns the first cart line whose description equals barcode and whose getTaxRate() equals
     * mrp. It returns null for an empty cart or no match. barcode must not be null, because equals
     * is called on it.
     */
    public Product findItem(String barcode, double mrp) {
        if (cartItems.size() > 0) {

            for (Product myItem : cartItems) {
                if (barcode.equals(myItem.getDescription()) && myItem.getTaxRate() == mrp) {
                    return myItem;
                }
            }
        } else {
            return null;
        }
        return null;
    }


    /**
     * Quantity of the cart line equal to the order, or 0.0 when none matches.
     */
    public Double getQuantity(Order order) {
        if (cartItems.contains(order)) {
            return cartItems.get(cartItems.indexOf(order)).getDiscount();
        }
        return 0.0;
    }

    /**
     * Removes one unit only while the line has more than one, so a single unit never reaches zero
     * here; removing a line goes through removeItem. Each step takes one unit's pre-tax price off
     * subtotal.
     */
    public void decreaseItemQuantity(Product product) {
        if (cartItems.contains(product)) {
            Product rp = cartItems.get(cartItems.indexOf(product));
            if (rp.getDiscount() > 1) {
                rp.setDiscount(rp.getDiscount() - 1);
                this.subtotal -= rp.getWeight();
                this.taxTotal -= (rp.getWeight() / 100 * rp.getCost());
                this.grandTotal -= rp.getTaxRate();
                refresh();
            }
        }
    }

    /**
     * Treats newPrice as tax-inclusive. Example: 118 with getCost() 18 gives a pre-tax getWeight()
     * of 100, while getPrice() and getTaxRate() both become 118. Nothing changes if the product is
     * not in the cart.
     */
    public void editItemPrice(Product product, Double newPrice) {
        if (cartItems.contains(product)) {
            Product rp = cartItems.get(cartItems.indexOf(product));
            // price without tax, derived from the tax-inclusive price
            double oldTaxableAmount = newPrice / (1 + (rp.getCost() / 100));
            rp.setPrice(newPrice);
            rp.setTaxRate(newPrice);
            rp.setWeight(oldTaxableAmount);

            // Subtotal is rebuilt over the whole cart rather than adjusted by a difference,
            // because the old per-unit value has already been overwritten.
            this.subtotal = 0.0;
            for (Product tp : cartItems) {
                this.subtotal += (tp.getWeight() * tp.getDiscount());
            }
            refresh();
        }
    }

    /**
     * Sets the line's quantity, or adds one when qty is null, without addItem's zero check.
     * Subtotal keeps its previous value; refresh rebuilds the discount, tax, grand and coupon
     * totals from the new quantity.
     */
    public void updateItemQuantity(Product product, Double qty) {
        Product rp = new Product();
        if (cartItems.contains(product)) {
            rp = cartItems.get(cartItems.indexOf(product));
            double prevQty = rp.getDiscount();
            if (qty == null) {
                rp.setDiscount(rp.getDiscount() + 1);
            } else {
                rp.setDiscount(qty);
            }
            refresh();
        }
    }

    /**
     * Removes the line at index i and backs its whole contribution out of subtotal before the list
     * shifts. Only the upper bound is checked. Any exception inside, including one from a negative
     * index, is printed and swallowed, and refresh then does not run.
     */
    public void removeItem(int i) {
        if (cartItems.size() > i) {
            Product rp = null;
            try {

                rp = cartItems.get(i);
                this.subtotal -= (rp.getWeight() * rp.getDiscount());
                this.taxTotal -= (rp.getWeight() / 100 * rp.getCost()) * rp.getDiscount();
                this.grandTotal -= rp.getTaxRate() * rp.getDiscount();

                cartItems.remove(i);

                // This scan can only lower minPriceItem. It switches to a remaining line only when
                // that line is cheaper than the current reference.
                for (Product tProduct : cartItems) {
                    if (this.minPriceItem.getWeight() > tProduct.getWeight()) {
                        this.minPriceItem = tProduct;
                    }
                }
                refresh();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * The single entry point the other methods use to recalculate. It delegates entirely to
     * calculateAndUpdate.
     */
    public void refresh() {
        calculateAndUpdate();
    }

    /**
     * Rebuilds the discount, tax, grand and coupon totals from the cart lines. With discountType
     * NONE, price rules set each line's getMargin() percentage. A positive manual discount instead
     * sets one percentage on every line. Otherwise every margin goes to zero. The additional
     * discount and delivery charges are applied last, then updateViews runs.
     */
    public void calculateAndUpdate() {
        if (this.grandTotal <= 0) {
            this.discountTotal = 0.0;
            this.taxTotal = 0.0;
            this.grandTotal = 0.0;
            this.couponAmount = 0.0;
        }

        // First pass over the cart. stotal is the tax-inclusive total of all lines and feeds the
        // manual-discount percentage. aggregatedTotal and itemsInCart cover only lines whose
        // selected rule has a type, and feed the quantity and spend rules.
        List<Product> itemsWithDiscount = new ArrayList<>();
        double stotal = 0.0;
        double aggregatedTotal = 0.0;
        int itemsInCart = 0;
        for (Product tp : cartItems) {
            stotal += tp.getTaxRate() * tp.getDiscount();
            if (tp.getSelectedItem() != null && tp.getSelectedItem().getProductName() != null) {
                itemsWithDiscount.add(tp);
                double ppval = tp.getWeight() * tp.getDiscount();
                aggregatedTotal += ppval;
                double ptotal = tp.getTaxRate() * tp.getDiscount();
                double qty = tp.getDiscount();
                // The compound add casts the running sum back to int, so quantities 1.5 and 1.5
                // count as 2.
                itemsInCart += qty;
            }
        }
        Log.d("ORDER", "Percent " + discountType + " --- " + itemsWithDiscount.size());
        // The rule path is taken only with items in the cart and discountType exactly NONE.
        if (cartItems.size() > 0 && discountType.equals("NONE")) {
            // In return mode with a returnOrder, rules are not re-evaluated, and each line keeps
            // the margin it already has for the totals below.
            if (returnOrder == null || !returnMode.equals("RETURN")) {
                // Loops over a snapshot because the buy-get cases re-sort cartItems. The snapshot
                // keeps the visiting order fixed.
                for (Product product : new ArrayList<>(cartItems)) {

                    // Chooses one rule per product. Each line item that qualifies now goes into
                    // hmap, keyed by getProductId() with getStatus() as value. Type text 1 is
                    // percent or flat off, 2 is buy-get, 4 is quantity range and 5 is spend range.
                    // Type 3 never qualifies here.
                    if (product.getLineItems() != null && product.getLineItems().size() > 0) {
                        Map<String, String> hmap = new HashMap<>();


                        boolean percentRuleBeApplied = false;
                        boolean bogoCertainProductRule = false;
                        boolean hasSpentXRule = false;
                        boolean hasMultipleQtyRule = false;

                        for (LineItem lineItem : product.getLineItems()) {
                            // Qualifies when either getQuantityUnit(), sent as percentoff, or
                            // getBrand(), sent as flatoff, is positive.
                            if (lineItem.getProductName().equals("1")) {
                                double per = Double.parseDouble(lineItem.getQuantityUnit());
                                double amt = Double.parseDouble(lineItem.getBrand());
                                if (per > 0 || amt > 0) {
                                    percentRuleBeApplied = true;
                                    hmap.put(lineItem.getProductId(), lineItem.getStatus());
                                }

                            } else if (lineItem.getProductName().equals("2")) {

                                // Cart-wide buy-get. productQty sums the rounded quantity of every
                                // cart line that has any rules, once for each entry in this
                                // product's own list that shares this rule id and is marked cart.
                                // The rule qualifies when that sum exceeds getSku(), the value
                                // sent as qty_buy.
                                if (lineItem.getThumbnail().equals("cart")) {
                                    double nbq = Double.parseDouble(lineItem.getImageUrl());
                                    double bogo = Double.parseDouble(lineItem.getSku());
                                    double productQty = 0.0;
                                    for (Product pp : cartItems) {
                                        if (pp.getLineItems() != null && pp.getLineItems().size() > 0) {

                                            for (LineItem tt : product.getLineItems()) {
                                                if (lineItem.getProductId().equals(tt.getProductId()) && tt.getThumbnail().equals("cart")) {
                                                    if (lineItem.getThumbnail().equals("cart")) {
                                                        double qt = (int) Math.round(pp.getDiscount());
                                                        productQty += qt;
                                                    }
                                                }
                                            }


                                        }
                                    }
                                    if (productQty > bogo) {
                                        bogoCertainProductRule = true;
                                        hmap.put(lineItem.getProductId(), lineItem.getStatus());
                                    }
                                } else {
                                    // Per-product buy-get: qualifies when this line alone holds
                                    // more units than getSku().
                                    double bogoQty = Double.parseDouble(lineItem.getImageUrl());
                                    double requiredQty = Double.parseDouble(lineItem.getSku());
                                    if (product.getDiscount() > requiredQty) {
                                        bogoCertainProductRule = true;
                                        hmap.put(lineItem.getProductId(), lineItem.getStatus());
                                    }
                                }
                            } else if (lineItem.getProductName().equals("4")) {
                                // Qualifies when getShipping(), sent as is_multiple_qty, parses to
                                // a positive integer.
                                int mq = Integer.parseInt(lineItem.getShipping());
                                if (mq > 0) {
                                    hasMultipleQtyRule = true;
                                    hmap.put(lineItem.getProductId(), lineItem.getStatus());
                                }
                            } else if (lineItem.getProductName().equals("5")) {
                                // Qualifies when getNotes(), sent as is_multiple_range, parses to
                                // a positive integer.
                                int msp = Integer.parseInt(lineItem.getNotes());
                                if (msp > 0) {
                                    hasSpentXRule = true;
                                    hmap.put(lineItem.getProductId(), lineItem.getStatus());
                                }
                            }
                        }


                        Log.d("appliedDiscount", "name " + product.getSlug() + "   percentRuleBeApplied  " + percentRuleBeApplied
                                + "  bogoCertainProductRule   " + bogoCertainProductRule
                                + "   hasSpentXRule  " + hasSpentXRule
                                + "  hasMultipleQtyRule  " + hasMultipleQtyRule);
                        Log.d("appliedDiscount", "name " + hmap.toString());
                        // If hmap is empty, ruleId stays empty. Unless some rule id is itself
                        // empty, the loop below then changes nothing and any earlier selection
                        // stays. HashMap iteration order is unspecified, so the fallback key is
                        // arbitrary when several rules qualify.
                        String ruleId = "";

                        // a rule marked "1" wins, otherwise the last one iterated is used
                        for (Map.Entry<String, String> hmapEntry : hmap.entrySet()) {
                            if (hmapEntry.getValue().equals("1")) {
                                ruleId = hmapEntry.getKey();
                                break;
                            } else {
                                ruleId = hmapEntry.getKey();
                            }
                        }

                        Log.d("appliedDiscount", "finalRule " + ruleId);


                        // Marks the chosen line item as the product's selected rule, which the
                        // switch below acts on.
                        for (LineItem lineItem : product.getLineItems()) {
                            if (lineItem.getProductId().equals(ruleId)) {
                                product.setSelectedItem(lineItem);
                            }
                        }


                    }


                    // Applies the selected rule, whether it was chosen now or carried over from
                    // addItem's copy or an earlier pass. getProductName() must be integer text, or
                    // parsing throws out of this method.
                    if (product.getSelectedItem() != null) {
                        int ruleType = Integer.parseInt(product.getSelectedItem().getProductName());

                        switch (ruleType) {
                            case 1:
                                Log.d("SwCase", "case 1");

                                // Percent off wins over flat off. A flat amount becomes a
                                // percentage of the pre-tax unit price: flat 20 on getWeight() 200
                                // gives margin 10, which the totals loop turns back into 20 off
                                // per unit. With both values zero the margin is left unchanged.
                                double ppercent = Double.parseDouble(product.getSelectedItem().getQuantityUnit());
                                double pprice = Double.parseDouble(product.getSelectedItem().getBrand());

                                if (ppercent > 0 || pprice > 0) {
                                    if (ppercent > 0) {
                                        product.setMargin(ppercent);

                                    } else {
                                        product.setMargin((pprice / product.getWeight()) * 100);

                                    }
                                }

                                break;
                            case 2:
                                Log.d("SwCase", "case 2");


                                // Cart-wide buy-get. Here bogo is getImageUrl(), sent as qty_get,
                                // and nbq is getSku(), sent as qty_buy. The qualifying scan above
                                // compared against getSku() as well.
                                if (product.getSelectedItem().getThumbnail().equals("cart")) {
                                    Log.d("SwCase", "case 2 where apply rule is on cart");
                                    double bogo = Double.parseDouble(product.getSelectedItem().getImageUrl());
                                    double nbq = Double.parseDouble(product.getSelectedItem().getSku());
                                    List<Product> bogoProducts = new ArrayList<>();
                                    // Resets the shared itemsInCart counter. Cases 3 and 4 for
                                    // products visited later in this loop then use this rule's
                                    // count instead of the first-pass total.
                                    itemsInCart = 0;
                                    // Collects every cart line whose selected rule is typed and
                                    // which carries a cart-marked line item with this rule id. Its
                                    // rounded quantity is added once for each such line item.
                                    for (Product pp : cartItems) {
                                        if (pp.getSelectedItem() != null) {
                                            if (pp.getSelectedItem().getProductName() != null) {
                                                for (LineItem lineItem : pp.getLineItems()) {

                                                    if (lineItem.getProductId().equals(product.getSelectedItem().getProductId())) {

                                                        if (lineItem.getThumbnail().equals("cart")) {
                                                            bogoProducts.add(pp);
                                                            itemsInCart += (int) Math.round(pp.getDiscount());
                                                        }
                                                    }
                                                }

                                            }
                                        }
                                    }
                                    double productQty = itemsInCart;

                                    if (productQty > nbq) {
                                        double totalRequired = nbq + bogo;
                                        // Free units are the get count for each whole cycle of
                                        // buy plus get, plus any leftover above the buy count. Buy
                                        // 2 get 2 with 7 units: cycle 4, applyTimes 2, remainder
                                        // 3, which is 1 above 2, so 3 units end up free. Buy 2 get
                                        // 1 with 8 units: 2 cycles, remainder 2 is not above 2, so
                                        // 2 units are free.
                                        int applyTimes = (int) ((int) (productQty / totalRequired) * bogo);
                                        double rem = productQty % totalRequired;
                                        if (rem > 0 && rem > nbq) {
                                            double extraQty = (int) rem - nbq;
                                            applyTimes = (int) (applyTimes + extraQty);
                                        }

                                        // Orders the cart by ascending getWeight(). The comparator
                                        // truncates the difference to int, so prices less than one
                                        // apart compare as equal and keep their relative order.
                                        Collections.sort(cartItems, new Comparator<Product>() {
                                            @Override
                                            public int compare(Product product1, Product product2) {

                                                return (int) (product1.getWeight() - product2.getWeight());
                                            }
                                        });

                                        // Hands out the free units cheapest line first. A line
                                        // whose whole quantity fits gets margin 100, and the first
                                        // line that doesn't fit gets the remaining share. Example
                                        // with 3 free units: a cheapest line of 2 goes to 100 and
                                        // leaves 1, then a next line of 5 gets 1 of 5, margin 20.
                                        int i = -1;
                                        while (applyTimes > 0) {
                                            Product fPproduct = new Product();
                                            Collections.sort(bogoProducts, new Comparator<Product>() {
                                                @Override
                                                public int compare(Product product1, Product product2) {

                                                    return (int) (product1.getWeight() - product2.getWeight());
                                                }
                                            });
                                            i++;
                                            fPproduct = bogoProducts.get(i);


                                            Log.d("fPproduct", "calculateAndUpdate: " + fPproduct.getSlug() + "calculateAndUpdate: " + fPproduct.getWeight());
                                            if (applyTimes >= fPproduct.getDiscount()) {
                                                applyTimes -= fPproduct.getDiscount();

                                                fPproduct.setMargin(100.0);
                                            } else {
                                                fPproduct.setMargin((applyTimes / fPproduct.getDiscount()) * 100);
                                                applyTimes = 0;
                                            }

                                        }
                                    }
                                } else {

                                    // Per-product buy-get: the same free-unit formula applied to
                                    // this line's rounded quantity alone. Buy 2 get 1 with 7
                                    // units: 2 whole cycles give 2 free, and remainder 1 is not
                                    // above 2, so the margin is 2 of 7 times 100, about 28.57.
                                    double bogo = Double.parseDouble(product.getSelectedItem().getImageUrl());
                                    double nbq = Double.parseDouble(product.getSelectedItem().getSku());
                                    itemsInCart = (int) Math.round(product.getDiscount());
                                    double productQty = itemsInCart;
                                    Log.d("SwCase", "case 2 where apply rule is on product");

                                    double totalRequired = nbq + bogo;
                                    int applyTimes = (int) ((int) (productQty / totalRequired) * bogo);
                                    double rem = productQty % totalRequired;
                                    if (rem > 0 && rem > nbq) {
                                        double extraQty = (int) rem - nbq;
                                        applyTimes = (int) (applyTimes + extraQty);
                                    }

                                    Collections.sort(cartItems, new Comparator<Product>() {
                                        @Override
                                        public int compare(Product product1, Product product2) {

                                            return (int) (product1.getWeight() - product2.getWeight());
                                        }
                                    });
                                    // Sets margin 100 when every unit is free, or the free share
                                    // of the quantity otherwise, then stops.
                                    while (applyTimes > 0) {
                                        if (applyTimes >= product.getDiscount()) {
                                            applyTimes -= product.getDiscount();

                                            product.setMargin(100.0);
                                        } else {
                                            product.setMargin((applyTimes / product.getDiscount()) * 100);
                                            applyTimes = 0;
                                        }
                                    }
                                }
                                break;
                            case 3:
                                Log.d("SwCase", "case 3");
                                // Reached only when a line already carries a type 3 rule, since
                                // the scan above never picks it. It uses itemsInCart, which a
                                // cart-wide buy-get case earlier in the loop may have changed. The
                                // free-unit formula is the same as case 2, and the margin is set
                                // on this product alone.
                                double bogoById = Double.parseDouble(product.getSelectedItem().getImageUrl());
                                double nbqById = Double.parseDouble(product.getSelectedItem().getSku());
                                double productQtyById = itemsInCart;

                                if (productQtyById > nbqById) {
                                    double totalRequired = nbqById + bogoById;
                                    int applyTimes = (int) ((int) (productQtyById / totalRequired) * bogoById);
                                    double rem = productQtyById % totalRequired;

                                    if (rem > 0 && rem > nbqById) {
                                        double extraQty = (int) rem - nbqById;
                                        applyTimes = (int) (applyTimes + extraQty);
                                    }
                                    Collections.sort(itemsWithDiscount, new Comparator<Product>() {
                                        @Override
                                        public int compare(Product product1, Product product2) {

                                            return (int) (product1.getWeight() - product2.getWeight());
                                        }
                                    });

                                    while (applyTimes > 0) {
                                        if (applyTimes >= product.getDiscount()) {

                                            applyTimes -= product.getDiscount();
                                            product.setMargin(100.000);
                                        } else {
                                            product.setMargin((applyTimes / product.getDiscount()) * (100.000));
                                            applyTimes = 0;
                                        }
                                    }
                                }
                                break;
                            case 4:
                                Log.d("SwCase", "case 4");
                                // Quantity ranges, used when getShipping() is positive.
                                // getWarehouse() holds ranges such as 1-5;6-10, getPackaging() the
                                // matching percents and getVariantLabel() the matching flat
                                // amounts, matched by position. Each range containing itemsInCart,
                                // both ends inclusive, sets the margin of every line with a typed
                                // rule. If ranges overlap, the last match wins.
                                int isMqr = Integer.parseInt(product.getSelectedItem().getShipping());
                                if (isMqr > 0) {
                                    String qtyRange = product.getSelectedItem().getWarehouse();
                                    String percentRange = product.getSelectedItem().getPackaging();
                                    String pricRange = product.getSelectedItem().getVariantLabel();
                                    String[] arr = qtyRange.split(";");
                                    String[] pArr = percentRange.split(";");
                                    String[] prArr = pricRange.split(";");
                                    int i = 0;
                                    for (String s : arr) {
                                        String[] qtyArr = s.split("-");

                                        if (itemsInCart >= Integer.parseInt(qtyArr[0]) && itemsInCart <= Integer.parseInt(qtyArr[1])) {
                                            double ppercentV = 0.0;
                                            if (pArr[i] != null && Double.parseDouble(pArr[i]) > 0) {
                                                ppercentV = Double.parseDouble(pArr[i]);
                                            } else {
                                                // A flat amount becomes a percentage of
                                                // aggregatedTotal. Example: 300 off a rule-covered
                                                // pre-tax total of 3000 gives margin 10 on every
                                                // covered line.
                                                ppercentV = (Double.parseDouble(prArr[i]) / aggregatedTotal) * 100;
                                            }
                                            for (Product rProduct : itemsWithDiscount) {
                                                rProduct.setMargin(ppercentV);
                                            }
                                        }
                                        i++;
                                    }

                                } else {

                                    // Single threshold. With at least getSku() units, every cart
                                    // line takes its own rule's percent, or its flat amount as a
                                    // share of aggregatedTotal, so each cart line needs a selected
                                    // rule here.
                                    if (itemsInCart >= Integer.parseInt(product.getSelectedItem().getSku())) {
                                        for (Product rProduct : cartItems) {
                                            double ppercentR = 0;
                                            if (rProduct.getSelectedItem().getQuantityUnit() != null && Double.parseDouble(rProduct.getSelectedItem().getQuantityUnit()) > 0) {
                                                ppercentR = Double.parseDouble(rProduct.getSelectedItem().getQuantityUnit());
                                            } else {
                                                ppercentR = (Double.parseDouble(rProduct.getSelectedItem().getBrand()) / aggregatedTotal) * 100;
                                            }
                                            rProduct.setMargin(ppercentR);
                                        }
                                    }
                                }
                                break;
                            case 5:
                                Log.d("SwCase", "case 5");
                                // Spend ranges, laid out as in case 4. Here the ranges come from
                                // getTitle(), sent as amt_range, and are compared with
                                // aggregatedTotal. The result goes to every cart line, not only
                                // those with a rule. Range ends are parsed as integers.
                                int isMsp = Integer.parseInt(product.getSelectedItem().getNotes());
                                if (isMsp > 0) {
                                    String qtyRange = product.getSelectedItem().getTitle();
                                    String percentRange = product.getSelectedItem().getPackaging();
                                    String pricRange = product.getSelectedItem().getVariantLabel();
                                    String[] arr = qtyRange.split(";");
                                    String[] pArr = percentRange.split(";");
                                    String[] prArr = pricRange.split(";");
                                    int i = 0;
                                    for (String s : arr) {
                                        String[] qtyArr = s.split("-");

                                        if (aggregatedTotal >= Integer.parseInt(qtyArr[0]) && aggregatedTotal <= Integer.parseInt(qtyArr[1])) {
                                            double ppercentV = 0.0;
                                            if (pArr.length > 0 && pArr[i] != null && Double.parseDouble(pArr[i]) > 0) {
                                                ppercentV = Double.parseDouble(pArr[i]);
                                            } else {
                                                ppercentV = (Double.parseDouble(prArr[i]) / aggregatedTotal) * 100;
                                            }
                                            for (Product rProduct : cartItems) {
                                                rProduct.setMargin(ppercentV);
                                            }
                                        }
                                        i++;
                                    }

                                } else {
                                    // Single spend threshold taken from getSize(), sent as
                                    // amt_spend. Each cart line then uses its own rule values, as
                                    // in case 4.
                                    if (aggregatedTotal >= Double.parseDouble(product.getSelectedItem().getSize())) {
                                        for (Product rProduct : cartItems) {
                                            double ppercentSP = 0.0;
                                            if (rProduct.getSelectedItem().getQuantityUnit() != null && Double.parseDouble(rProduct.getSelectedItem().getQuantityUnit()) > 0) {
                                                ppercentSP = Double.parseDouble(rProduct.getSelectedItem().getQuantityUnit());
                                            } else {
                                                ppercentSP = (Double.parseDouble(rProduct.getSelectedItem().getBrand()) / aggregatedTotal) * 100;
                                            }
                                            rProduct.setMargin(ppercentSP);
                                        }

                                    }
                                }
                                break;
                        }
                    }
                }
            }
            // Totals for the rule path. Per unit, hval is the margin's share of the pre-tax price
            // and aval is the tax on what remains. Example: getWeight() 100, margin 10, getCost()
            // 5 and quantity 2 give discount 20, tax 9 and grand 189. The coupon amount is the
            // line's coupon percent of its undiscounted pre-tax value.
            discountTotal = 0.0;
            taxTotal = 0.0;
            grandTotal = 0.0;
            couponAmount = 0.0;
            for (Product product : cartItems) {
                double hval = product.getWeight() / 100 * (product.getMargin() == null ? 0 : product.getMargin());
                double aval = (product.getWeight() - hval) / 100 * product.getCost();
                discountTotal += product.getDiscount() * hval;
                taxTotal += product.getDiscount() * aval;
                grandTotal += ((product.getWeight() - hval + aval) * product.getDiscount());
                double pdpercent = (product.getCouponPercent() == null ? 0 : product.getCouponPercent());
                double pdpercentProfitAmt = (product.getWeight() / 100 * pdpercent) * product.getDiscount();
                couponAmount += pdpercentProfitAmt;
            }

        } else if (!discountType.equals("NONE") && discountAmount > 0) {
            // Manual discount. PERCENT, in any letter case, uses discountAmount directly. Any
            // other type treats it as an amount and turns it into a percentage of the
            // tax-inclusive total; 50 off 500 gives 10. That percentage is then set on every line,
            // replacing any rule margins.
            double percent = 0.0;
            if (discountType.equalsIgnoreCase("PERCENT")) {
                percent = discountAmount;
            } else if (taxInclusive) {
                double amt = (discountAmount / stotal);
                percent = (amt) * 100;
            } else {
                double amt = (discountAmount / stotal);
                percent = (amt) * 100;
            }
            // The coupon amount stays zero on this path, so applyAsCouponDiscount is not set
            // below.
            discountTotal = 0.0;
            taxTotal = 0.0;
            grandTotal = 0.0;
            couponAmount = 0.0;
            for (Product product : cartItems) {
                product.setMargin(percent);
                // Tax-inclusive: the percentage comes off getTaxRate(), while tax is still taken
                // on the undiscounted pre-tax price. Example: 118 inclusive, 100 pre-tax, 18
                // percent tax and margin 10 give 11.8 discount, 18 tax and 106.2 grand per unit.
                if (taxInclusive) {
                    double uval = product.getTaxRate() / 100 * product.getMargin();
                    discountTotal += product.getDiscount() * uval;
                    taxTotal += product.getDiscount() * (product.getWeight() / 100 * product.getCost());
                    grandTotal = grandTotal + ((product.getTaxRate() - uval) * product.getDiscount());
                } else {
                    double hval = product.getWeight() / 100 * product.getMargin();
                    double aval = (product.getWeight() - hval) / 100 * product.getCost();
                    discountTotal += product.getDiscount() * hval;
                    taxTotal += product.getDiscount() * aval;
                    grandTotal = grandTotal + ((product.getWeight() - hval + aval) * product.getDiscount());
                }
            }

        } else {
            // Neither rules nor a positive manual discount apply, for instance with an empty cart
            // or a discount type set with a zero amount. Every margin is cleared, so rule
            // discounts from earlier passes disappear. taxInclusive only changes whether
            // grandTotal sums getTaxRate() or getWeight() plus tax.
            discountTotal = 0.0;
            taxTotal = 0.0;
            grandTotal = 0.0;
            couponAmount = 0.0;
            for (Product product : cartItems) {
                product.setMargin(0.0);
                if (taxInclusive) {
                    double uval = product.getTaxRate() / 100 * product.getMargin();
                    discountTotal += product.getDiscount() * uval;
                    taxTotal += product.getDiscount() * (product.getWeight() / 100 * product.getCost());
                    grandTotal = grandTotal + ((product.getTaxRate() - uval) * product.getDiscount());
                } else {
                    double hval = product.getWeight() / 100 * product.getMargin();
                    double aval = (product.getWeight() - hval) / 100 * product.getCost();
                    discountTotal += product.getDiscount() * hval;
                    taxTotal += product.getDiscount() * aval;
                    grandTotal = grandTotal + ((product.getWeight() - hval + aval) * product.getDiscount());
                }
            }

        }

        // Never sets the flag back. Once set it stays 1 until reset or setApplyAsCouponDiscount.
        if (couponAmount != null && couponAmount > 0) {
            applyAsCouponDiscount = 1;
        }
        // Applied after all line discounts, on the total including tax but before delivery. For
        // percentoff, additionalDiscountRef must be the literal percentoff or numeric text, or
        // parsing fails. Example: 10 percent with grandTotal 1000 stores ref 10.0 and takes 100
        // off; a later total of 1200 takes 120 off.
        if (grandTotal != null && additionalDiscount > 0 && grandTotal > 0) {
            // a percentage additional discount is turned into an amount; the percent, kept as
            // reference once it is first given, makes the amount of each new total
            if (additionalDiscountType.equalsIgnoreCase("percentoff")) {
                if (additionalDiscountRef.equalsIgnoreCase("percentoff")) {
                    additionalDiscountRef = String.valueOf(additionalDiscount);
                }
                additionalDiscount = (Double.parseDouble(additionalDiscountRef) / 100) * grandTotal;
            }
            grandTotal = grandTotal - additionalDiscount;
        }

        // Delivery charges are added on every pass. Between passes, setDeliveryCharges adjusts
        // grandTotal directly.
        grandTotal = grandTotal + deliveryCharges;
        updateViews();
    }

    /**
     * Returns the order to a fresh sale. It clears the cart, totals, customer, discounts, return
     * link and payment split, then refreshes the views. Fields not touched here, such as
     * paymentType, location, userName, referenceNumber, paidAmount and saleId, and every view
     * reference, carry over. couponAmount ends as null until the next calculateAndUpdate.
     */
    public void reset() {
        this.orderNumber = null;

        this.pointsUsed = 0.0;
        this.couponCode = null;
        this.pointsLeft = 0.0;

        this.subtotal = 0.0;
        this.discountTotal = 0.0;
        this.taxTotal = 0.0;
        this.creditAmount = 0.0;
        this.additionalDiscountRef = "NONE";
        this.couponType = "NONE";
        grandTotal = 0.0;
        this.orderDate = new Date();
        this.cardHolderName = null;
        customerNote = null;
        this.status = "SUCCESS";
        this.saleType = "N";
        this.cashAmount = null;
        this.cardAmount = null;
        this.otherAmount = null;
        this.transactionId = null;
        this.minPriceItem = null;
        applyAsCouponDiscount = null;
        this.deliveryCommission = null;
        this.commission = null;
        this.orderNote = null;
        this.customerName = null;
        customerPhone = null;
        this.customerId = null;
        this.customerAddress = null;
        returnOrder = null;
        returnSaleId = null;
        onlineDeliveryNote = null;
        onlineOrderId = null;
        this.additionalDiscount = 0.0;
        this.additionalDiscountType = "NONE";
        this.discountAmount = 0.0;
        this.discountType = "NONE";
        taxInclusive = false;
        this.cartItems.clear();
        this.returnMode = "NONE";
        this.holdOrderId = null;
        deliveryCharges = 0.0;
        onlineDeliveryNote = null;
        onlineOrderId = null;
        invoiceNumber = null;
        salesPerson = null;
        receiptRequired = true;
        couponAmount = null;
        updateViews();
    }

    /**
     * Rebuilds a cart from a stored sale. Each entry of data becomes a line through addItem,
     * returnSaleId comes from sale_id, and grandTotal is overwritten by customer.amount once the
     * lines are in. The customer and sales_data objects must be present, or a JSONException is
     * thrown.
     */
    public void loadFromJson(JSONObject object) throws JSONException {
        JSONArray items = object.getJSONArray("data");
        for (int index = 0; index < items.length(); index++) {
            Product product = new Product();
            product.setProductId(items.getJSONObject(index).getInt("id"));
            product.setSku(items.getJSONObject(index).getString("hsn_code"));
            product.setMinQuantity(items.getJSONObject(index).getInt("pricerule_id"));
            // qty feeds the addItem call below, so an entry with zero or negative qty is not
            // added.
            product.setDiscount(items.getJSONObject(index).getDouble("qty"));
            product.setWeight(items.getJSONObject(index).getDouble("price"));
            // The tax percent is fixed at 0, so loaded lines add no tax to taxTotal.
            product.setCost(0.0);
            product.setMaxQuantity(items.getJSONObject(index).getInt("category_id"));
            product.setPrice(items.getJSONObject(index).getDouble("finalprice"));
            // The stored discount percent becomes the margin. With no line items or selected rule,
            // the rule pass leaves it alone, so it feeds the totals while discountType is NONE.
            product.setMargin(items.getJSONObject(index).getDouble("discount"));
            product.setSlug(items.getJSONObject(index).getString("name"));
            product.setName(items.getJSONObject(index).getString("sku"));
            product.setTaxRate(items.getJSONObject(index).getDouble("mrp"));
            product.setDescription(items.getJSONObject(index).getString("barcode"));
            addItem(product, product.getDiscount());
        }
        returnSaleId = object.getInt("sale_id");
        // Replaces the total computed by the addItem refreshes. The next refresh recomputes it
        // from the lines.
        grandTotal = object.getJSONObject("customer").getDouble("amount");
        // A percentoff additional discount loads its percent from reference and sets the ref to
        // the literal percentoff, which tells calculateAndUpdate to convert it on the next pass.
        // Other types keep the stored amount, with reference as the ref.
        if (object.getJSONObject("sales_data").has("additional_disc")
                && !object.getJSONObject("sales_data").isNull("additional_disc")) {
            Double additionalDisc = object.getJSONObject("sales_data").getDouble("additional_disc");
            additionalDiscount = additionalDisc;
            if (additionalDisc != null && additionalDisc > 0) {
                String discountDetail = object.getJSONObject("sales_data").getString("discount_detail");
                // discount_detail holds a JSON array encoded as a string, so it is parsed a second
                // time.
                JSONArray details = new JSONArray(discountDetail);
                for (int i = 0; i < details.length(); i++) {
                    JSONObject detail = details.getJSONObject(i);
                    if (detail.getString("group").equals("additional")) {
                        additionalDiscountType = detail.getString("type");
                        if (additionalDiscountType.equalsIgnoreCase("percentoff")) {
                            additionalDiscountRef = detail.getString("type");
                            additionalDiscount = Double.valueOf(detail.getString("reference"));
                        } else {
                            additionalDiscountRef = detail.getString("reference");
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the payload for a sale. It holds the cart lines, a payments map, customer and coupon
     * details, rule and additional discount entries, and return markers when returnSaleId is set.
     * Everything is gathered in maps and wrapped in one JSONObject at the end.
     */
    public JSONObject toJson() {
        // products is a HashMap, so the string keys 0, 1, 2, not their order in the output, carry
        // the cart order.
        Map<String, Object> products = new HashMap<>();
        int i = 0;
        for (Product prd : getCartItems()) {
            Map<String, Object> pval = new HashMap<>();
            pval.put("id", prd.getProductId());
            pval.put("hsn_code", prd.getSku());
            pval.put("name", prd.getSlug());
            pval.put("sku", prd.getName());
            pval.put("price", prd.getWeight());
            pval.put("finalprice", prd.getPrice());
            pval.put("mrp", prd.getTaxRate());
            // qty and quantity both carry the line quantity.
            pval.put("qty", prd.getDiscount());
            pval.put("barcode", prd.getDescription());
            pval.put("tax", prd.getCost());
            pval.put("discount", prd.getMargin());
            pval.put("item_type", prd.getStock());
            pval.put("pricerule_id", prd.getMinQuantity());
            pval.put("category_id", prd.getMaxQuantity());
            pval.put("quantity", prd.getDiscount());
            pval.put("disType", "");

            if (prd.getSelectedItem() != null) {
                pval.put("rule_applied", prd.getSelectedItem().getProductId());
            }

            if (prd.getTags() != null) {
                if (prd.getTags().size() > 0) {
                    pval.put("tax_names", prd.getTags());
                }
            }

            if (prd.getPriceHistory() != null) {
                if (prd.getPriceHistory().size() > 0) {
                    pval.put("tax_rates", prd.getPriceHistory());
                }
            }
            // The selected rule's getters go out under these keys, for example getSku() as
            // qty_buy, getImageUrl() as qty_get and getSize() as amt_spend. calculateAndUpdate
            // reads the same getters.
            if (prd.getSelectedItem() != null) {
                Map<String, Object> ruleS = new HashMap<>();
                ruleS.put("rule_id", prd.getSelectedItem().getProductId());
                ruleS.put("type_id", prd.getSelectedItem().getProductName());
                ruleS.put("qty_buy", prd.getSelectedItem().getSku());
                ruleS.put("qty_get", prd.getSelectedItem().getImageUrl());
                ruleS.put("amt_spend", prd.getSelectedItem().getSize());
                ruleS.put("percentoff", prd.getSelectedItem().getQuantityUnit());
                ruleS.put("flatoff", prd.getSelectedItem().getBrand());
                ruleS.put("is_multiple_range", prd.getSelectedItem().getNotes());
                ruleS.put("amt_range", prd.getSelectedItem().getTitle());
                ruleS.put("flat_off_range", prd.getSelectedItem().getVariantLabel());
                ruleS.put("percent_off_range", prd.getSelectedItem().getPackaging());
                ruleS.put("apply_as_coupon", prd.getSelectedItem().getBarcode());
                ruleS.put("is_multiple_qty", prd.getSelectedItem().getShipping());
                ruleS.put("qty_range", prd.getSelectedItem().getWarehouse());

                pval.put("rules", ruleS);
            }

            products.put(Integer.toString(i), pval);
            i++;
        }


        Map<String, Object> payments = new HashMap<>();
        // The discount key combines the rule or manual discount with the additional discount.
        // payment_amount is grandTotal rounded to a whole number, so 189.5 becomes 190.
        payments.put("discount", AppUtils.roundToTwoDecimals(this.discountTotal + this.additionalDiscount));
        payments.put("payment_amount", Math.round(this.grandTotal));
        payments.put("payment_type", this.paymentType);
        payments.put("subtotal", AppUtils.roundToTwoDecimals(this.subtotal));

        payments.put("totaltax", AppUtils.roundToTwoDecimals(this.taxTotal));
        payments.put("credit_amt", creditAmount);
        // Only four-digit ids are sent.
        if (transactionId != null && transactionId > 999 && transactionId < 10000) {
            payments.put("transactionid", transactionId);
        }


        // Return orders send the rounded total under its own key and replace payment_amount with
        // paidAmount.
        if (returnSaleId != null) {
            payments.put("total_order_amount", Math.round(this.grandTotal));
            payments.put("payment_amount", paidAmount);
        }


        Map<String, Object> result = new HashMap<>();
        result.put("cart", products);
        // Sends 1 only for the value 1; null and any other value send 0.
        if (applyAsCouponDiscount != null) {
            if (applyAsCouponDiscount == 1) {
                result.put("apply_as_coupon_disc", 1);
            } else {
                result.put("apply_as_coupon_disc", 0);
            }
        } else {
            result.put("apply_as_coupon_disc", 0);
        }
        result.put("couponBal", 0);
        result.put("couponRedeemedAmt", 0);
        if (customerPhone != null) {
            result.put("cphone", customerPhone);
        } else {
            result.put("cphone", "");
        }
        if (customerName != null) {
            result.put("customer", customerName);
        } else {
            result.put("customer", "");
        }

        if (this.couponCode != null) {
            result.put("coupon_code", this.couponCode);
        }

        // pointsUsed must be non-null here. points_left is sent only with a positive redemption.
        if (Double.compare(pointsUsed, 0.0) > 0) {
            result.put("is_redeemd", true);
            result.put("points_left", pointsLeft);
        } else {
            result.put("is_redeemd", false);
        }

        result.put("location", location);
        result.put("delivery_charges", deliveryCharges);
        result.put("online_order_id", onlineOrderId);
        result.put("pendingAmountByCredMethod", creditAmount);

        // Discount entries are keyed by position. The rule entry, present when discountTotal is
        // positive, takes key 0. The additional entry takes the next free key, 1 or 0.
        Map<String, Object> discounts = new HashMap<>();
        if (discountTotal > 0) {
            Map<String, Object> rsale = new HashMap<>();

            Map<String, Object> discountCustom = new HashMap<>();
            discountCustom.put("discount", AppUtils.roundToTwoDecimals(discountTotal));
            discountCustom.put("type", "rule");
            discountCustom.put("group", "rule");
            discountCustom.put("reference", "");

            discounts.put(String.valueOf(0), discountCustom);
        }
        Map<String, Object> discountAdditional = new HashMap<>();
        discountAdditional.put("discount", AppUtils.roundToTwoDecimals(this.additionalDiscount));
        discountAdditional.put("type", this.additionalDiscountType);
        discountAdditional.put("group", "additional");
        discountAdditional.put("reference", this.additionalDiscountRef);
        if (Double.compare(additionalDiscount, 0.0) > 0) {
            discounts.put((discounts.size() > 0 ? String.valueOf(1) : String.valueOf(0)), discountAdditional);
        }


        if (!discounts.isEmpty()) {
            result.put("additional_discount", discounts);
        }


        result.put("payments", payments);
        // salescounter and status are fixed values in every payload.
        result.put("salescounter", "counter 2");
        result.put("status", 0);
        result.put("user", this.userName);
        result.put("off_ref_no", this.referenceNumber);
        result.put("points_used", pointsUsed);
        result.put("order_date", AppUtils.formatUsDateTime(this.orderDate));
        if (returnSaleId != null) {
            result.put("returnOrder", 1);
            result.put("barcode_return", 0);

        }
        if (returnSaleId != null) {
            result.put("sale_id", returnSaleId);
        }
        if (salesPerson != null) {
            result.put("sales_person", salesPerson);
        }

        // other_payments is always present. It stays empty unless paymentType is exactly OTHER,
        // and then the card, cash and other amounts must be set.
        Map<String, Object> other_payment = new HashMap<>();
        if (paymentType != null && paymentType.equals("OTHER")) {
            other_payment.put("CARD", AppUtils.roundToTwoDecimals(this.cardAmount));
            other_payment.put("CASH", AppUtils.roundToTwoDecimals(this.cashAmount));
            other_payment.put("OTHER", AppUtils.roundToTwoDecimals(this.otherAmount));
            result.put("other_payments", other_payment);

        } else {
            result.put("other_payments", other_payment);
        }

        JSONObject jsonObject = new JSONObject(result);
        return jsonObject;
    }

    /**
     * Pushes current state into whichever views are attached; each view is optional. It reads the
     * totals without recalculating them, and it may zero deliveryCharges.
     */
    public void updateViews() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (totalView != null) {
            String amountDue;
            // Return mode shows the rounded difference from the original order. Example: 450
            // against an original 600 gives Refund: 150, and 650 gives Extra: 50. A difference
            // that rounds to 0 shows zero.
            if (returnOrder != null && returnMode.equals("RETURN")) {
                double due;
                if (grandTotal == null) {
                    due = 0.0;
                } else {
                    due = grandTotal - returnOrder.getGrandTotal();
                }
                if (Math.round(due) == 0) {
                    amountDue = AppUtils.formatCurrencyAmount(0);
                } else if (Math.round(due) > 0) {
                    //extra
                    amountDue = "Extra: " + AppUtils.formatCurrencyAmount(Long.valueOf(Math.round(due)));
                } else {
                    //refund
                    amountDue = "Refund: " + AppUtils.formatCurrencyAmount(Long.valueOf(Math.round(Math.abs(due))));
                }
                totalView.setText(amountDue);
            } else {
                if (grandTotal == null) {
                    amountDue = "0.0";
                } else {
                    amountDue = AppUtils.formatRoundedAmount(Math.round(grandTotal));
                }
                totalView.setText(amountDue);
            }

        }
        // With an empty cart the charges are zeroed here, but only when this view is attached.
        // grandTotal picks up the change on the next calculateAndUpdate.
        if (deliveryChargesView != null) {
            if (getTotalQuantity() > 0) {
                deliveryChargesView.setText(AppUtils.formatWithLocale(AppUtils.roundToTwoDecimals(Math.round(deliveryCharges))));
            } else {
                deliveryCharges = 0.0;
                deliveryChargesView.setText(AppUtils.formatWithLocale(AppUtils.roundToTwoDecimals(Math.round(deliveryCharges))));
            }
        }

        if (balanceView != null) {

            // This view shows the total item quantity, not a money amount.
            balanceView.setText(AppUtils.formatWithLocale(getTotalQuantity()));
        }
        // Return order UI handling
        if (returnOrder != null) {
            if (returnCard != null && returnInvoiceView != null) {
                returnCard.setVisibility(View.VISIBLE);
                returnInvoiceView.setText(returnOrder.getInvoiceNumber());
            }
            if (addButton != null) {
                addButton.setVisibility(View.GONE);
            }
        } else {
            if (addButton != null) {
                addButton.setVisibility(View.VISIBLE);
            }
            if (returnCard != null) {
                returnCard.setVisibility(View.GONE);
            }
        }

        // This method only hides the return button, when no returnOrder is set; nothing here shows
        // it.
        if (returnOrder == null) {
            if (returnButton != null) {
                returnButton.setVisibility(View.GONE);
            }
        }

        // Clears the customer display once customerPhone is null, as after reset.
        if (customerPhoneField != null && customerPhone == null) {
            customerPhoneField.setText("");
        }
        if (customerImage != null && customerPhone == null) {
            customerImage.setImageResource(R.drawable.add_user_icon);
        }

        if (couponTextView != null && couponAmount != null) couponTextView.setText(AppUtils.formatCurrencyAmount(couponAmount));

        // The checkbox shows the inverse of receiptRequired.
        if (redeemCheckBox != null) {
            redeemCheckBox.setChecked(!receiptRequired);
        }
        if (discountLayout != null) {
            // The discount area stays visible while a receipt is not required or the coupon amount
            // is positive.
            if (receiptRequired && (couponAmount == null || !(couponAmount > 0))) {
                discountLayout.setVisibility(View.GONE);
            } else {
                discountLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Replaces the charges. When the delivery view is attached and the value changed, grandTotal
     * moves by the difference: old 40 and new 60 on 540 gives 560. A new value of zero or less
     * only removes the old 40. Without the view only the field changes. Neither value may be null,
     * since both are logged through toString.
     */
    public void setDeliveryCharges(Double deliveryCharges) {
        Double oldCharges = this.deliveryCharges;
        this.deliveryCharges = deliveryCharges;
        Log.d("deliveryCharges", "old Charges: " + oldCharges.toString() + "new Charges: " + this.deliveryCharges.toString());
        if (deliveryChargesView != null) {
            if (Double.compare(this.deliveryCharges, oldCharges) != 0) {
                if (Double.compare(this.deliveryCharges, 0.0) > 0) {
                    grandTotal = grandTotal - oldCharges + deliveryCharges;
                } else {
                    grandTotal = grandTotal - oldCharges;
                }
            }
            updateViews();
        }
    }

    /**
     * Sum of the line quantities, 0.0 for an empty cart. Fractional quantities are kept as they
     * are.
     */
    public Double getTotalQuantity() {
        double quantity = 0.0;
        for (Product rp : cartItems) {
            quantity += rp.getDiscount();
        }
        return quantity;
    }

    @Override
    public String toString() {
        return "ID " + orderNumber + "  invoice number " + invoiceNumber + "  ref num " + referenceNumber + " Hold Order Id " + getHoldOrderId();
    }

    public String getCustomerNote() {
        return customerNote;
    }

    public void setCustomerNote(String customerNote) {
        this.customerNote = customerNote;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setSalesPerson(String salesPerson) {
        this.salesPerson = salesPerson;
    }

    public String getSalesPerson() {
        return salesPerson;
    }

    public Double getPaidAmount() {
        return paidAmount;
    }

    public void setPaidAmount(Double paidAmount) {
        this.paidAmount = paidAmount;
    }

    public void setApplyAsCouponDiscount(Integer applyAsCouponDiscount) {
        this.applyAsCouponDiscount = applyAsCouponDiscount;
    }

    public Integer getApplyAsCouponDiscount() {
        return applyAsCouponDiscount;
    }

    public void setPrintHeader(String printHeader) {
        this.printHeader = printHeader;
    }

    public String getPrintHeader() {
        return printHeader;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    /**
     * Read by updateViews for the redeem checkbox and the discount layout. toJson does not send
     * it.
     */
    public void setReceiptRequired(Boolean receiptRequired) {
        this.receiptRequired = receiptRequired;
    }

    public Boolean getReceiptRequired() {
        return receiptRequired;
    }

    public void setOrderNote(String orderNote) {
        this.orderNote = orderNote;
    }

    public String getOrderNote() {
        return orderNote;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public void setReturnButton(Button returnButton) {
        this.returnButton = returnButton;
    }

    /**
     * Bypasses the running updates. calculateAndUpdate never recomputes subtotal, so this value
     * stays until an add, edit-price or remove method changes it.
     */
    public void setSubtotal(Double subtotal) {
        this.subtotal = subtotal;
    }

    public Double getSubtotal() {
        return subtotal;
    }

    public String getCustomerAddress() {
        return customerAddress;
    }

    public void setCustomerAddress(String customerAddress) {
        this.customerAddress = customerAddress;
    }

    public void setCardAmount(Double cardAmount) {
        this.cardAmount = cardAmount;
    }

    public Double getCardAmount() {
        return cardAmount;
    }

    public void setSaleType(String saleType) {
        this.saleType = saleType;
    }

    public String getSaleType() {
        return saleType;
    }

    public Double getChangeAmount() {
        return changeAmount;
    }

    public void setChangeAmount(Double changeAmount) {
        this.changeAmount = changeAmount;
    }

    public void setTransactionId(Short transactionId) {
        this.transactionId = transactionId;
    }

    public Short getTransactionId() {
        return transactionId;
    }

    public void setTotalView(TextView totalView) {
        this.totalView = totalView;
    }

    /**
     * notifyDataSetChanged is called on this adapter from every updateViews.
     */
    public void setAdapter(CartAdapter adapter) {
        this.adapter = adapter;
    }

    public void setBalanceView(TextView balanceView) {
        this.balanceView = balanceView;
    }

    public Double getDeliveryCharges() {
        return deliveryCharges;
    }

    public void setRedeemCheckBox(CheckBox redeemCheckBox) {
        this.redeemCheckBox = redeemCheckBox;
    }

    /**
     * Any value set here is replaced on the next calculateAndUpdate.
     */
    public void setTaxTotal(Double taxTotal) {
        this.taxTotal = taxTotal;
    }

    public Double getTaxTotal() {
        return taxTotal;
    }

    public Double getDiscountAmount() {
        return discountAmount;
    }

    /**
     * Used only when positive and discountType is not NONE.
     */
    public void setDiscountAmount(Double discountAmount) {
        this.discountAmount = discountAmount;
    }

    public void setDiscountLayout(RelativeLayout discountLayout) {
        this.discountLayout = discountLayout;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    public String getDiscountType() {
        return discountType;
    }

    /**
     * Only the exact text NONE selects the rule path. PERCENT, in any letter case, makes
     * discountAmount a percentage, and any other text treats it as an amount. The change takes
     * effect on the next refresh.
     */
    public void setDiscountType(String discountType) {
        this.discountType = discountType;
    }

    public void setCashAmount(Double cashAmount) {
        this.cashAmount = cashAmount;
    }

    public Double getCashAmount() {
        return cashAmount;
    }

    public void setCouponTextView(TextView couponTextView) {
        this.couponTextView = couponTextView;
    }

    public Double getDiscountTotal() {
        return discountTotal;
    }

    /**
     * Any value set here is replaced on the next calculateAndUpdate.
     */
    public void setDiscountTotal(Double discountTotal) {
        this.discountTotal = discountTotal;
    }

    public void setDeliveryCommission(Double deliveryCommission) {
        this.deliveryCommission = deliveryCommission;
    }

    public Double getDeliveryCommission() {
        return deliveryCommission;
    }

    public Integer getHoldOrderId() {
        return holdOrderId;
    }

    public void setHoldOrderId(Integer holdOrderId) {
        this.holdOrderId = holdOrderId;
    }

    public void setCouponCode(String couponCode) {
        this.couponCode = couponCode;
    }

    public String getCouponCode() {
        return couponCode;
    }

    public Integer getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(Integer orderNumber) {
        this.orderNumber = orderNumber;
    }

    public void setCommission(Double commission) {
        this.commission = commission;
    }

    public Double getCommission() {
        return commission;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    /**
     * A null value makes updateViews clear the phone field and reset the customer image.
     */
    public void setCustomerPhone(String customerPhone) {
        this.customerPhone = customerPhone;
    }

    public String getCustomerPhone() {
        return customerPhone;
    }

    public Integer getSaleId() {
        return saleId;
    }

    public void setSaleId(Integer saleId) {
        this.saleId = saleId;
    }

    public Double getPointsLeft() {
        return pointsLeft;
    }

    public void setPointsLeft(Double pointsLeft) {
        this.pointsLeft = pointsLeft;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getReferenceNumber() {
        return referenceNumber;
    }

    public void setReferenceNumber(String referenceNumber) {
        this.referenceNumber = referenceNumber;
    }

    public void setCustomerImage(ImageView customerImage) {
        this.customerImage = customerImage;
    }

    public void setCustomerPhoneField(EditText customerPhoneField) {
        this.customerPhoneField = customerPhoneField;
    }

    public String getOnlineOrderId() {
        return onlineOrderId;
    }

    public void setOnlineOrderId(String onlineOrderId) {
        this.onlineOrderId = onlineOrderId;
    }

    public String getOnlineDeliveryNote() {
        return onlineDeliveryNote;
    }

    public void setOnlineDeliveryNote(String onlineDeliveryNote) {
        this.onlineDeliveryNote = onlineDeliveryNote;
    }

    public Date getOrderDate() {
        return orderDate;
    }

    /**
     * Sent formatted as order_date. reset sets it to the current time.
     */
    public void setOrderDate(Date orderDate) {
        this.orderDate = orderDate;
    }

    /**
     * Attaching this view also enables the grandTotal adjustment in setDeliveryCharges and the
     * empty-cart zeroing in updateViews.
     */
    public void setDeliveryChargesView(TextView deliveryChargesView) {
        this.deliveryChargesView = deliveryChargesView;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    /**
     * From the next refresh, changes how the manual-discount and no-discount paths compute totals.
     */
    public void setTaxInclusive(boolean taxInclusive) {
        this.taxInclusive = taxInclusive;
    }

    public Double getOtherAmount() {
        return otherAmount;
    }

    public void setOtherAmount(Double otherAmount) {
        this.otherAmount = otherAmount;
    }

    public void setAddButton(Button addButton) {
        this.addButton = addButton;
    }

    public Double getGrandTotal() {
        return grandTotal;
    }

    /**
     * Replaced on the next calculateAndUpdate, which rebuilds grandTotal from the lines.
     */
    public void setGrandTotal(Double grandTotal) {
        this.grandTotal = grandTotal;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public Double getCreditAmount() {
        return creditAmount;
    }

    public void setCreditAmount(Double creditAmount) {
        this.creditAmount = creditAmount;
    }

    public Double getAdvanceAmount() {
        return advanceAmount;
    }

    public void setAdvanceAmount(Double advanceAmount) {
        this.advanceAmount = advanceAmount;
    }

    public Double getPointsUsed() {
        return pointsUsed;
    }

    /**
     * Must not be null when toJson runs.
     */
    public void setPointsUsed(Double pointsUsed) {
        this.pointsUsed = pointsUsed;
    }

    public Double getAdditionalDiscount() {
        return additionalDiscount;
    }

    /**
     * With additionalDiscountType percentoff, this is read as a percent only while
     * additionalDiscountRef is the literal percentoff. Otherwise it is an amount taken off the
     * total.
     */
    public void setAdditionalDiscount(Double additionalDiscount) {
        this.additionalDiscount = additionalDiscount;
    }

    public SalesOrder getReturnOrder() {
        return returnOrder;
    }

    /**
     * With returnMode RETURN this also stops rule re-evaluation and switches the total view to the
     * difference display.
     */
    public void setReturnOrder(SalesOrder returnOrder) {
        this.returnOrder = returnOrder;
    }

    public String getAdditionalDiscountRef() {
        return additionalDiscountRef;
    }

    public void setAdditionalDiscountRef(String additionalDiscountRef) {
        this.additionalDiscountRef = additionalDiscountRef;
    }

    public String getReturnMode() {
        return returnMode;
    }

    /**
     * Compared with RETURN exactly.
     */
    public void setReturnMode(String returnMode) {
        this.returnMode = returnMode;
    }

    public Integer getReturnSaleId() {
        return returnSaleId;
    }

    /**
     * A non-null value turns the toJson output into a return payload.
     */
    public void setReturnSaleId(Integer returnSaleId) {
        this.returnSaleId = returnSaleId;
    }

    public String getCouponType() {
        return couponType;
    }

    public void setCouponType(String couponType) {
        this.couponType = couponType;
    }

    public String getAdditionalDiscountType() {
        return additionalDiscountType;
    }

    public void setAdditionalDiscountType(String additionalDiscountType) {
        this.additionalDiscountType = additionalDiscountType;
    }

    public void setReturnCard(CardView returnCard) {
        this.returnCard = returnCard;
    }

    public void setReturnInvoiceView(TextView returnInvoiceView) {
        this.returnInvoiceView = returnInvoiceView;
    }

    /**
     * Null after reset until the next calculateAndUpdate.
     */
    public Double getCouponAmount() {
        return couponAmount;
    }

    /**
     * Returns the live list. Changes made through it skip the running subtotal and need a refresh
     * to update the other totals.
     */
    public LinkedList<Product> getCartItems() {
        return cartItems;
    }

    public Double getManualDiscount() {
        return manualDiscount;
    }

    public void setManualDiscount(Double manualDiscount) {
        this.manualDiscount = manualDiscount;
    }

    public Double getDiscountValue() {
        return discountValue;
    }

    public void setDiscountValue(Double discountValue) {
        this.discountValue = discountValue;
    }

    public String getCustomer() {
        return customer;
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }

    public String getReturnNote() {
        return returnNote;
    }

    public void setReturnNote(String returnNote) {
        this.returnNote = returnNote;
    }
}
