/*
 * Product variant with name, price and SKU, plus helpers that turn a variant into a JSON string
 * and back. Both helpers are instance methods that ignore the receiver's own fields.
 */
package app.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Variant {
    private String name;
    private Double price = 0.0;
    private String sku;

    public String getName() {
        return name;
    }

    public Double getPrice() {
        return price;
    }

    public Variant fromJson(String payload) {
        Variant val = new Variant();
        try {
            JSONObject jsonObject = new JSONObject(payload);
            // Only a present, non-null, non-empty name starts the copy. Otherwise, or when the
            // payload is not valid JSON, a blank variant comes back with null name and SKU and
            // price 0.0.
            if (jsonObject.has("name") && !jsonObject.isNull("name")
                    && jsonObject.getString("name").length() > 0) {
                val = new Variant();
                // A missing "sku" throws before anything is set, so the blank val is returned. A
                // missing "price" leaves sku and name set and price at 0.0.
                val.setSku(jsonObject.getString("sku"));
                val.setName(jsonObject.getString("name"));
                val.setPrice(Double.valueOf(jsonObject.getString("price")));


            }

        } catch (JSONException e) {
            Log.d("Error", e.toString());
        }
        return val;
    }

    public String toJson(Variant SelectedVariant) {
        String savedVariant = "";
        try {
            JSONObject jsonObject = new JSONObject();
            // A null argument yields "{}". org.json's put removes a key when its value is null, so
            // a variant with no SKU is written without an "sku" entry.
            if (SelectedVariant != null) {
                jsonObject.put("name", SelectedVariant.getName());
                jsonObject.put("price", SelectedVariant.getPrice());
                jsonObject.put("sku", SelectedVariant.getSku());
            }
            Log.d("saved", "getSelectedVariant: " + jsonObject.toString());
            savedVariant = jsonObject.toString();
        } catch (JSONException e) {
            Log.d("Error", e.toString());
        }
        return savedVariant;
    }

    public String getSku() {
        return sku;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }
}
