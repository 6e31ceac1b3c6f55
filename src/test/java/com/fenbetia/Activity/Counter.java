package com.fenbetia.Activity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.database.CategoryDao;
import app.database.ProductStore;
import app.model.Attribute;
import app.model.Order;
import app.network.ApiRequest;
import app.network.JsonCallback;
import app.util.PrefsStore;

/** The shop counter as the catalogue, stock and customer tests find it: signed in, licensed, the catalogue synced. */
public final class Counter {

    private Counter() {
    }

    /** The stand-in's answer to one call, sent as the app sends it. */
    public static JSONObject call(String path, JSONObject body) {
        final JSONObject[] answer = new JSONObject[1];
        new ApiRequest(org.robolectric.RuntimeEnvironment.getApplication(), path, "POST", body, new JsonCallback() {
            @Override
            public void onResponse(JSONObject result) {
                answer[0] = result;
            }
        });
        Shop.idleUntil(() -> answer[0] != null);
        return answer[0];
    }

    /** The state a catalogue sync leaves: the stand-in's products, categories and tax groups on the device. */
    public static void syncCatalogue(Shop shop) throws Exception {
        JSONObject loaded = call("api/items/load", new JSONObject().put("page", 1));
        List<Order> products = new ArrayList<>();
        for (int i = 0; i < loaded.getJSONArray("data").length(); i++) {
            JSONObject item = loaded.getJSONArray("data").getJSONObject(i);
            Order order = new Order();
            order.setOrderId(item.getInt("id"));
            order.setEmail(item.getString("name"));
            order.setNote(item.getString("barcode"));
            order.setCustomerName(item.getString("hsn_code"));
            order.setTax(item.getDouble("mrp"));
            order.setShippingCost(item.getDouble("finalprice"));
            order.setSubtotal(item.getDouble("price"));
            order.setGrandTotal(item.getDouble("tax"));
            order.setCount(item.getInt("tax_group_id"));
            order.setStatusCode(item.getInt("category_id"));
            order.setItemCount(item.getInt("qty"));
            order.setLabels(Collections.singletonList(item.getJSONArray("tax_names").getString(0)));
            order.setWeights(Collections.singletonList(item.getDouble("tax")));
            order.setAttachments(Collections.singletonList(new JSONObject().put("mrp", item.getDouble("mrp"))
                    .put("pricebftx", item.getDouble("price")).put("costprice", item.getDouble("price")).toString()));
            order.setLineItems(new ArrayList<>());
            products.add(order);
        }
        ProductStore.replaceProducts(shop.context, products);
        List<Attribute> categories = new ArrayList<>();
        JSONArray rows = loaded.getJSONArray("categories");
        for (int i = 0; i < rows.length(); i++) {
            Attribute category = new Attribute();
            category.setQuantity(rows.getJSONObject(i).getInt("category_id"));
            category.setKey(rows.getJSONObject(i).getString("category_name"));
            categories.add(category);
        }
        CategoryDao.replaceAll(shop.context, categories);
        PrefsStore.setUser(shop.context, PrefsStore.getUser(shop.context).put("tax_group", loaded.getJSONArray("tax_group")));
    }

}
