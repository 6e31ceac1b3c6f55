/*
 * Serializable coupon with code, title, description, discount amount and discount type, plus a
 * parser that turns a JSONArray into a list of coupons. fromJsonArray is an instance method that
 * ignores the receiver's fields, so any Coupon, even a blank one, can act as the parser.
 */
package app.model;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Coupon implements Serializable {
    private String code;
    private String description;
    /**
     * Defaults to 0.0 so a coupon built without a discount still unboxes without error.
     */
    private Double discount = 0.0;
    private String title;
    private String discountType;

    public String getCode() {
        return code;
    }

    /**
     * Each element must be an object holding all six keys. The first non-object element or missing
     * key raises JSONException, which is logged, and the coupons parsed so far are returned: a
     * failure at index 2 yields coupons 0 and 1. Empty input gives an empty list.
     */
    public List<Coupon> fromJsonArray(JSONArray jsonArray) {
        List<Coupon> items = new ArrayList<>();
        try {
            items = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                if (jsonArray.length() > 0) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    Coupon val = new Coupon();
                    val.setCouponId(object.getString("coupon_id"));
                    val.setCode(object.getString("coupon_code"));
                    val.setTitle(object.getString("title"));
                    // The discount arrives as text and is converted, so "15" becomes 15.0;
                    // non-numeric text throws NumberFormatException, which the JSONException
                    // handler does not catch.
                    val.setDiscount(Double.valueOf(object.getString("discount")));
                    val.setDiscountType(object.getString("discount_type"));
                    val.setDescription(object.getString("description"));
                    items.add(val);
                }
            }
        } catch (JSONException e) {
            Log.d("Error", e.toString());
        }
        return items;
    }

    public String getDescription() {
        return description;
    }

    public String getDiscountType() {
        return discountType;
    }

    public Double getDiscount() {
        return discount;
    }

    public String getTitle() {
        return title;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDiscountType(String discountType) {
        this.discountType = discountType;
    }

    public void setDiscount(Double discount) {
        this.discount = discount;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    // The coupon id is not kept.
    public void setCouponId(String id) {
    }
}
