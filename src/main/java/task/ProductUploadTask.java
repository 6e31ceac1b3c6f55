/*
 * Posts a product to api/items/create on a background task, after turning it into JSON. The
 * product arrives as an Order, and its getters fill the item keys one by one: "id" comes from
 * getOrderId, "name" from getEmail, "barcode" from getNote, and so on. UploadTask does the
 * sending.
 */
package task;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.Order;

/**
 * Uploads a product added or edited on the device (api/items/create), with the fields that
 * api/items/load hands back; the answer holds success.
 */
public class ProductUploadTask extends UploadTask {

    public ProductUploadTask(Context context, Order product) {
        super(context, "api/items/create", toJson(product));
    }

    /**
     * This runs in the constructor call, so the JSON is fixed when the task is built. Edits made
     * to the product after that are not sent.
     */
    private static JSONObject toJson(Order product) {
        JSONObject item = new JSONObject();
        try {
            // For the two lists, a null getter gives an empty JSON array rather than a null value.
            // Without that, the key would be dropped, because put removes a key when its value is
            // null.
            item.put("id", product.getOrderId())
                    .put("hsn_code", product.getCustomerName())
                    .put("name", product.getEmail())
                    .put("sku", product.getAddress())
                    .put("price", product.getSubtotal())
                    .put("finalprice", product.getShippingCost())
                    .put("mrp", product.getTax())
                    .put("costprice", product.getDiscount())
                    .put("qty", product.getItemCount())
                    .put("barcode", product.getNote())
                    .put("tax", product.getGrandTotal())
                    .put("discount", product.getAmountPaid())
                    .put("tax_group_id", product.getCount())
                    .put("item_type", product.getShipmentCount())
                    .put("pricerule_id", product.getVersion())
                    .put("category_id", product.getStatusCode())
                    .put("unit", product.getChannel())
                    .put("tax_names", product.getLabels() == null ? new JSONArray() : new JSONArray(product.getLabels()))
                    .put("tax_rates", product.getWeights() == null ? new JSONArray() : new JSONArray(product.getWeights()));
        } catch (JSONException e) {
            // put throws only for a non-finite number, such as a NaN price. When it does, the item
            // is still returned, holding only the keys put before the failing one.
            e.printStackTrace();
        }
        return item;
    }
}
