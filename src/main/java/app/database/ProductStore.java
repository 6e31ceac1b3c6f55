/*
 * Keeps products and discount rules in a local SQLite database reached through PosDbHelper,
 * carrying product rows in Order objects and rule rows in LineItem objects, with each getter tied
 * to a fixed column. List fields are stored as comma-joined text in tax_rates, tax_names, prices,
 * variants_info and rule_id, and getProductsByIds splits them back. The isnew column records local
 * change: replaceProducts and clearNewFlag write 0, insertProduct writes 1, updateProduct writes
 * 2, and getPendingProducts returns the rows at 1 or 2. A product links to its discount rules
 * through the comma list in rule_id, which getProductsByIds resolves one id at a time against
 * DISCOUNT_RULE.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.model.LineItem;
import app.model.Order;

/**
 * Static helpers only, with no fields, so all state lives in the two tables defined by
 * createTables; each call asks PosDbHelper for its database.
 */
public class ProductStore {

    /**
     * Adds one product row built from the Order's getters, under the same getter-to-column pairing
     * that replaceProducts and getProductsByIds use. Returns true when no exception reached the
     * catch, and false otherwise.
     */
    public static boolean insertProduct(Context context, Order product) {

        try (SQLiteDatabase db = PosDbHelper.getInstance(context).getWritableDatabase()) {

            ContentValues vals = new ContentValues();
            vals.put("id", product.getOrderId());
            vals.put("hsn_code", product.getCustomerName());
            vals.put("name", product.getEmail());
            vals.put("sku", product.getAddress());
            vals.put("price", product.getSubtotal());
            vals.put("finalprice", product.getShippingCost());
            vals.put("cost_price", product.getDiscount());
            vals.put("mrp", product.getTax());
            vals.put("qty", product.getItemCount());
            vals.put("barcode", product.getNote());
            vals.put("tax", product.getGrandTotal());
            vals.put("discount", product.getAmountPaid());
            vals.put("item_type", product.getShipmentCount());
            vals.put("pricerule_id", product.getVersion());
            vals.put("category_id", product.getStatusCode());
            vals.put("item_image", product.getTrackingNumber());
            vals.put("cat_image", product.getComment());
            vals.put("tax_group_id", product.getCount());
            vals.put("isnew", product.getPriority());
            vals.put("actualprice", product.getTotal());
            vals.put("unit", product.getChannel());
            // A product made here has no variants, stored as replaceProducts stores an empty list.
            vals.put("variants_info", " ");

            // The three list fields are joined by putting a comma before each element and then
            // dropping the first character: weights [5.0, 12.0] build ",5.0,12.0" and store
            // "5.0,12.0". An empty list builds "", substring(1) then throws, and the catch returns
            // false with no row inserted. A null list leaves the column unwritten.
            if (product.getWeights() != null){
                StringBuilder str = new StringBuilder();
                for (Double ds : product.getWeights()) {
                    str.append(",").append(ds);
                }
                Log.d("FAILED", product.getAddress()+" "+product.getWeights().toString());
                vals.put("tax_rates", str.substring(1));
            }
            if (product.getLabels() != null){
                StringBuilder str = new StringBuilder();
                for (String ds : product.getLabels()) {
                    str.append(",").append(ds);
                }
                vals.put("tax_names", str.substring(1));
            }
            if (product.getAttachments() != null){
                StringBuilder str = new StringBuilder();
                for (String ds : product.getAttachments()) {
                    str.append(",").append(ds);
                }
                vals.put("prices", str.substring(1));
            }

            // This replaces the priority value put for isnew above, so a row added here always
            // starts at 1 and getPendingProducts picks it up.
            vals.put("isnew", 1);
            // The row id returned by insert is not checked, so true from this method only means no
            // exception was thrown.
            db.insert("PRODUCT", null, vals);


            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public static void createTables(SQLiteDatabase db) {

        // PRODUCT has no primary key or unique constraint, so several rows may share an id or
        // barcode. rule_id holds a comma list of DISCOUNT_RULE ids and is the only link between
        // the tables.
        db.execSQL("CREATE TABLE IF NOT EXISTS PRODUCT(id INTEGER, rule_id VARCHAR(10), hsn_code VARCHAR(32), name VARCHAR(128), sku VARCHAR(100), price DOUBLE, finalprice DOUBLE, cost_price DOUBLE, mrp DOUBLE, actualprice DOUBLE, qty INTEGER, barcode VARCHAR(100), tax DOUBLE, discount DOUBLE, item_type INTEGER, tax_rates VARCHAR(128), tax_names VARCHAR(128), pricerule_id INTEGER, item_image VARCHAR(1000), cat_image VARCHAR(1000), category_id INTEGER, tax_group_id INTEGER, isnew INTEGER, unit VARCHAR(50), variants_info TEXT, prices TEXT);");

        // Every DISCOUNT_RULE column is text, which matches the LineItem setters and getters,
        // since those are only ever given strings here.
        db.execSQL("CREATE TABLE IF NOT EXISTS DISCOUNT_RULE(rule_id VARCHAR(10), type_id VARCHAR(10), qty_buy VARCHAR(4), qty_get VARCHAR(4), amt_spend VARCHAR(7), percentoff VARCHAR(6), flatoff VARCHAR(7), isMultipleRange VARCHAR(7), amt_range VARCHAR(255), flat_off_range VARCHAR(255), percent_off_range VARCHAR(255), apply_as_coupon VARCHAR(7), is_multiple_qty VARCHAR(7), priority VARCHAR(7), apply_on VARCHAR(7), qty_range VARCHAR(7));");

        // Indexes barcode for the plain barcode = ? filters that clearNewFlag and updateProduct
        // run.
        db.execSQL("CREATE INDEX barcode_dx ON PRODUCT (barcode)");


    }

    /**
     * Empties both tables and keeps their schema. Returns false if either delete throws, and when
     * the first delete has already run, PRODUCT stays empty.
     */
    public static boolean clearAll(Context context){
        try (SQLiteDatabase db = PosDbHelper.getInstance(context).getWritableDatabase()) {
            db.execSQL("delete from PRODUCT");
            db.execSQL("delete from DISCOUNT_RULE");
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Reads every DISCOUNT_RULE row into a LineItem, using the same column-to-setter pairing as
     * the rule loop in getProductsByIds and the reverse of saveDiscountRules. On an exception the
     * rules read so far are returned.
     */
    public static List<LineItem> getDiscountRules(Context context){
        List<LineItem> rules = new ArrayList<>();
        try (SQLiteDatabase db = PosDbHelper.getInstance(context).getReadableDatabase()) {

            try (Cursor cursor = db.rawQuery("SELECT * FROM DISCOUNT_RULE",null)) {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        LineItem rule = new LineItem();

                        rule.setProductId((cursor.getString(cursor.getColumnIndex("rule_id"))));
                        rule.setProductName((cursor.getString(cursor.getColumnIndex("type_id"))));
                        rule.setSku((cursor.getString(cursor.getColumnIndex("qty_buy"))));
                        rule.setImageUrl((cursor.getString(cursor.getColumnIndex("qty_get"))));
                        rule.setSize((cursor.getString(cursor.getColumnIndex("amt_spend"))));
                        rule.setQuantityUnit((cursor.getString(cursor.getColumnIndex("percentoff"))));
                        rule.setBrand((cursor.getString(cursor.getColumnIndex("flatoff"))));
                        rule.setNotes((cursor.getString(cursor.getColumnIndex("isMultipleRange"))));
                        rule.setTitle((cursor.getString(cursor.getColumnIndex("amt_range"))));
                        rule.setVariantLabel((cursor.getString(cursor.getColumnIndex("flat_off_range"))));
                        rule.setPackaging((cursor.getString(cursor.getColumnIndex("percent_off_range"))));
                        rule.setBarcode((cursor.getString(cursor.getColumnIndex("apply_as_coupon"))));
                        rule.setShipping((cursor.getString(cursor.getColumnIndex("is_multiple_qty"))));
                        rule.setWarehouse((cursor.getString(cursor.getColumnIndex("qty_range"))));
                        rule.setPackaging((cursor.getString(cursor.getColumnIndex("percent_off_range"))));
                        rule.setStatus((cursor.getString(cursor.getColumnIndex("priority"))));
                        rule.setThumbnail((cursor.getString(cursor.getColumnIndex("apply_on"))));

                        rules.add(rule);
                    }
                }

            }


            return rules;
        } catch (Exception ex) {
            Log.d("err", ex.getMessage());
            ex.printStackTrace();
            return rules;
        }

    }

    /**
     * Loads every product with only the selected columns, so sku, finalprice, actualprice,
     * discount, item_type, pricerule_id, the list columns and rule_id stay at whatever an unfilled
     * Order holds. Returns the rows read before any exception.
     */
    public static List<Order> getProducts(Context context) {
        List<Order> products = new ArrayList<>();
        try (SQLiteDatabase db = PosDbHelper.getInstance(context).getReadableDatabase()) {

            try (Cursor cursor = db.rawQuery("SELECT id,tax_group_id,tax,name,qty,barcode,category_id,item_image,cat_image,mrp,price,hsn_code,price,cost_price,unit FROM PRODUCT"
                    , null)) {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        Order order = new Order();
                        order.setOrderId(cursor.getInt(cursor.getColumnIndex("id")));
                        order.setCount(cursor.getInt(cursor.getColumnIndex("tax_group_id")));
                        order.setEmail(cursor.getString(cursor.getColumnIndex("name")));

                        order.setGrandTotal(cursor.getDouble(cursor.getColumnIndex("tax")));
                        order.setSubtotal(cursor.getDouble(cursor.getColumnIndex("price")));
                        order.setTax(cursor.getDouble(cursor.getColumnIndex("mrp")));
                        order.setItemCount(cursor.getInt(cursor.getColumnIndex("qty")));
                        order.setNote(cursor.getString(cursor.getColumnIndex("barcode")));
                        order.setStatusCode(cursor.getInt(cursor.getColumnIndex("category_id")));
                        order.setCustomerName(cursor.getString(cursor.getColumnIndex("hsn_code")));
                        order.setDiscount(cursor.getDouble(cursor.getColumnIndex("cost_price")));
                        order.setChannel(cursor.getString(cursor.getColumnIndex("unit")));

                        // item_image is copied only when it is not SQL NULL, so a null image
                        // leaves the Order's own default in place.
                        if (!cursor.isNull(cursor.getColumnIndex("item_image"))) {
                            order.setTrackingNumber(cursor.getString(cursor.getColumnIndex("item_image")));
                        }

                        products.add(order);
                    }
                }

            }


            return products;
        } catch (Exception ex) {
            Log.d("err", ex.getMessage());
            ex.printStackTrace();
            return products;
        }
    }

    /**
     * Returns the rows that were inserted or updated locally since the last replaceProducts or
     * clearNewFlag. It copies isnew into priority so the caller can tell an insert (1) from an
     * update (2).
     */
    public static List<Order> getPendingProducts(Context context) {
        List<Order> products = new ArrayList<>();
        try (SQLiteDatabase db = PosDbHelper.getInstance(context).getReadableDatabase()) {

            try( Cursor cursor = db.rawQuery("SELECT id,tax_group_id,name,qty,barcode,category_id,tax,unit,cost_price,mrp,hsn_code,isnew FROM PRODUCT WHERE isnew= 1 OR isnew= 2"
                    , null)) {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        Order order = new Order();
                        order.setOrderId(cursor.getInt(cursor.getColumnIndex("id")));
                        order.setEmail(cursor.getString(cursor.getColumnIndex("name")));
                        order.setCount(cursor.getInt(cursor.getColumnIndex("tax_group_id")));
                        order.setDiscount(cursor.getDouble(cursor.getColumnIndex("cost_price")));

                        order.setGrandTotal(cursor.getDouble(cursor.getColumnIndex("tax")));
                        order.setTax(cursor.getDouble(cursor.getColumnIndex("mrp")));
                        order.setItemCount(cursor.getInt(cursor.getColumnIndex("qty")));
                        order.setNote(cursor.getString(cursor.getColumnIndex("barcode")));
                        order.setChannel(cursor.getString(cursor.getColumnIndex("unit")));
                        order.setCustomerName(cursor.getString(cursor.getColumnIndex("hsn_code")));
                        order.setPriority(cursor.getInt(cursor.getColumnIndex("isnew")));
                        order.setStatusCode(cursor.getInt(cursor.getColumnIndex("category_id")));

                        products.add(order);
                    }
                }

            }


            return products;
        } catch (Exception ex) {
            ex.printStackTrace();
            return products;
        }
    }

    /**
     * Finds one product by barcode and returns it fully loaded, or null when nothing matches, the
     * id lookup does not give exactly one row, or an exception occurs.
     */
    public static Order getProductByBarcode(Context context, String barcode) {
        Order product = null;
        Cursor cursor = null;

        try (SQLiteDatabase db = PosDbHelper.getInstance(context).getReadableDatabase()) {

            // Both sides are trimmed, so the input " 890 " matches a stored "890 ". A null barcode
            // throws on trim() inside the try, and the method returns null.
            cursor = db.rawQuery(
                    "SELECT * FROM PRODUCT WHERE TRIM(barcode) = ?", new String[]{barcode.trim()});

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Only the first matching row's id is used. The product is then reloaded through
                // getProductById so that its list fields and discount rules are filled, which this
                // query alone does not do.
                product = getProductById(context, cursor.getInt(cursor.getColumnIndex("id")));
            }

        } catch (Exception ex) {
            Log.d("err", ex.getMessage());
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return product;
    }

    /**
     * Returns a product only when exactly one row has this id. Zero rows, or duplicate rows that
     * share the id, give null. A null productId throws here, because toString is called outside
     * any try.
     */
    public static Order getProductById(Context context, Integer productId) {
        List<Order> products = getProductsByIds(context, productId.toString());

        if (products.size() == 1) {
            return products.get(0);
        } else {
            return null;
        }
    }

    /**
     * Takes a comma-separated id list and returns every matching row with all columns, the split
     * list fields and the resolved discount rules. Any exception ends the loop and keeps the rows
     * built so far.
     */
    public static List<Order> getProductsByIds(Context context, String productIds) {
        List<Order> products = new ArrayList<>();
        Cursor cursor = null;

        try (SQLiteDatabase db = PosDbHelper.getInstance(context).getReadableDatabase()) {

            // Each id is trimmed and bound to its own placeholder: "3, 7" gives ids ["3","7"] and
            // the clause IN ( ?,? ). An empty string gives one blank id.
            String[] ids = productIds.split(",");
            StringBuilder placeholders = new StringBuilder();
            for (int i = 0; i < ids.length; i++) {
                ids[i] = ids[i].trim();
                placeholders.append(i == 0 ? "?" : ",?");
            }

            cursor = db.rawQuery("SELECT * FROM PRODUCT WHERE id IN ( " + placeholders + " )", ids);

            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    Order order = new Order();
                    order.setOrderId((cursor.getInt(cursor.getColumnIndex("id"))));
                    order.setCustomerName(cursor.getString(cursor.getColumnIndex("hsn_code")));
                    order.setEmail(cursor.getString(cursor.getColumnIndex("name")));
                    order.setAddress(cursor.getString(cursor.getColumnIndex("sku")));
                    order.setSubtotal(cursor.getDouble(cursor.getColumnIndex("price")));
                    order.setShippingCost(cursor.getDouble(cursor.getColumnIndex("finalprice")));
                    order.setTotal(cursor.getDouble(cursor.getColumnIndex("actualprice")));
                    order.setTax(cursor.getDouble(cursor.getColumnIndex("mrp")));
                    order.setItemCount(cursor.getInt(cursor.getColumnIndex("qty")));
                    order.setNote(cursor.getString(cursor.getColumnIndex("barcode")));
                    order.setGrandTotal(cursor.getDouble(cursor.getColumnIndex("tax")));
                    order.setAmountPaid(cursor.getDouble(cursor.getColumnIndex("discount")));
                    order.setShipmentCount(cursor.getInt(cursor.getColumnIndex("item_type")));
                    order.setVersion(cursor.getInt(cursor.getColumnIndex("pricerule_id")));
                    order.setStatusCode(cursor.getInt(cursor.getColumnIndex("category_id")));
                    order.setTrackingNumber(cursor.getString(cursor.getColumnIndex("item_image")));
                    order.setComment(cursor.getString(cursor.getColumnIndex("cat_image")));
                    order.setComment(cursor.getString(cursor.getColumnIndex("cat_image")));
                    order.setDiscount(cursor.getDouble(cursor.getColumnIndex("cost_price")));
                    order.setCount(cursor.getInt(cursor.getColumnIndex("tax_group_id")));
                    order.setChannel(cursor.getString(cursor.getColumnIndex("unit")));

                    // A variants_info of " ", which replaceProducts and insertProduct store for no
                    // variants, comes back as the one-element list [" "], not an empty list. A
                    // NULL column leaves tags unset.
                    String ruleIds = (cursor.getString(cursor.getColumnIndex("variants_info")));
                    if (ruleIds != null)
                    order.setTags(Arrays.asList(ruleIds.split(",")));

                    // Weights are set only after every part parses, so one bad part drops the
                    // whole list. A stored " " fails Double.parseDouble after trimming to an empty
                    // string, and weights stay unset.
                    String taxRates = (cursor.getString(cursor.getColumnIndex("tax_rates")));
                    if (taxRates != null){
                        List<Double> rates = new ArrayList<>();
                        try {
                            String[] rateTexts = taxRates.split(",");
                            for (String rateText : rateTexts) {
                                rates.add(Double.parseDouble(rateText));
                            }
                            order.setWeights(rates);
                        }catch (Exception e){
                            Log.e("db tax rate parse", "error");
                        }
                    }

                    String taxNames = (cursor.getString(cursor.getColumnIndex("tax_names")));
                    if (taxNames != null)
                        order.setLabels(Arrays.asList(taxNames.split(",")));

                    String prices = (cursor.getString(cursor.getColumnIndex("prices")));
                    if (prices != null)
                        order.setAttachments(Arrays.asList(prices.split(",")));

                    // Rules are looked up only when rule_id is non-null and non-empty.
                    // replaceProducts writes "" for a product without line items, and
                    // insertProduct never writes the column, so both kinds of row get an empty
                    // rule list.
                    List<String> convertedruleId = new ArrayList<>();

                    if ( cursor.getString(cursor.getColumnIndex("rule_id")) != null &&
                            !cursor.getString(cursor.getColumnIndex("rule_id")).equals("")){
                        String ruleId = cursor.getString(cursor.getColumnIndex("rule_id"));
                        convertedruleId = new ArrayList<>(Arrays.asList(ruleId.split(",")));
                        Log.d("convertedruleId", convertedruleId.toString());
                    }

                    List<LineItem> discountRules = new ArrayList<>();
                    for ( String s : convertedruleId){

                        // Only letters and digits are kept, and the id is bound as a parameter.
                        // " 12" becomes "12".
                        s= s.replaceAll("[^a-zA-Z0-9]", "");

                        // Each id runs its own query. An id with no DISCOUNT_RULE row adds
                        // nothing, a repeated id adds its rules again, and a failing query drops
                        // only that id's rules.
                        try (Cursor ruleCursor = db.rawQuery("SELECT * FROM DISCOUNT_RULE  WHERE rule_id = ?", new String[]{s}))
                        {
                        if (ruleCursor.getCount() > 0) {
                            while (ruleCursor.moveToNext()) {
                                LineItem ruleItem = new LineItem();

                                ruleItem.setProductId((ruleCursor.getString(ruleCursor.getColumnIndex("rule_id"))));
                                ruleItem.setProductName((ruleCursor.getString(ruleCursor.getColumnIndex("type_id"))));
                                ruleItem.setSku((ruleCursor.getString(ruleCursor.getColumnIndex("qty_buy"))));
                                ruleItem.setImageUrl((ruleCursor.getString(ruleCursor.getColumnIndex("qty_get"))));
                                ruleItem.setSize((ruleCursor.getString(ruleCursor.getColumnIndex("amt_spend"))));
                                ruleItem.setQuantityUnit((ruleCursor.getString(ruleCursor.getColumnIndex("percentoff"))));
                                ruleItem.setBrand((ruleCursor.getString(ruleCursor.getColumnIndex("flatoff"))));
                                ruleItem.setNotes((ruleCursor.getString(ruleCursor.getColumnIndex("isMultipleRange"))));
                                ruleItem.setTitle((ruleCursor.getString(ruleCursor.getColumnIndex("amt_range"))));
                                ruleItem.setVariantLabel((ruleCursor.getString(ruleCursor.getColumnIndex("flat_off_range"))));
                                ruleItem.setPackaging((ruleCursor.getString(ruleCursor.getColumnIndex("percent_off_range"))));
                                ruleItem.setBarcode((ruleCursor.getString(ruleCursor.getColumnIndex("apply_as_coupon"))));
                                ruleItem.setShipping((ruleCursor.getString(ruleCursor.getColumnIndex("is_multiple_qty"))));
                                ruleItem.setWarehouse((ruleCursor.getString(ruleCursor.getColumnIndex("qty_range"))));
                                ruleItem.setPackaging((ruleCursor.getString(ruleCursor.getColumnIndex("percent_off_range"))));
                                ruleItem.setStatus((ruleCursor.getString(ruleCursor.getColumnIndex("priority"))));
                                ruleItem.setThumbnail((ruleCursor.getString(ruleCursor.getColumnIndex("apply_on"))));

                                discountRules.add(ruleItem);

                            }

                        }
                        }catch (Exception ex){
                            Log.d("err", ex.getMessage());
                            ex.printStackTrace();
                        }
                    }
                    // Always set, so callers get an empty list rather than null when a product has
                    // no rules.
                    order.setLineItems(discountRules);

                    products.add(order);

                }

            }

        } catch (Exception ex) {
            // failures end the lookup with the products read so far
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return products;
    }

    /**
     * Searches products by barcode prefix or name substring and returns a reduced set of columns,
     * up to limit rows. The rows read before any exception are kept.
     */
    public static List<Order> searchProducts(Context context, String code, Integer limit) {

        List<Order> products = new ArrayList<>();
        Cursor cursor = null;
        // A null limit means at most 1000 rows. limit is an Integer, so only a number is added to
        // the query text.
        if (limit == null) limit = 1000;
        try (SQLiteDatabase db = PosDbHelper.getInstance(context).getReadableDatabase()) {
            String query = "SELECT id,name,qty,barcode,actualprice,category_id,item_image,cat_image,mrp,price FROM PRODUCT"
                    + (code == null ? "" : " WHERE barcode LIKE ? OR name LIKE ?")
                    + " LIMIT " + limit;

            // With code "ab", barcode must start with "ab" or name must contain "ab". With a null
            // code there is no WHERE clause and no arguments, so the first limit rows come back.
            cursor = db.rawQuery(query, code == null ? null : new String[]{code + "%", "%" + code + "%"});

            if (cursor.getCount() > 0) {

                while (cursor.moveToNext()) {

                    Order product = new Order();
                    product.setOrderId((cursor.getInt(cursor.getColumnIndex("id"))));
                    product.setEmail(cursor.getString(cursor.getColumnIndex("name")));
                    product.setSubtotal(cursor.getDouble(cursor.getColumnIndex("price")));
                    product.setTax(cursor.getDouble(cursor.getColumnIndex("mrp")));
                    product.setItemCount(cursor.getInt(cursor.getColumnIndex("qty")));
                    product.setTotal(cursor.getDouble(cursor.getColumnIndex("actualprice")));
                    product.setNote(cursor.getString(cursor.getColumnIndex("barcode")));
                    product.setStatusCode(cursor.getInt(cursor.getColumnIndex("category_id")));

                    // The image fields are set only when not SQL NULL, which keeps the Order's
                    // defaults for missing images.
                    if (!cursor.isNull(cursor.getColumnIndex("item_image"))) {
                        product.setTrackingNumber(cursor.getString(cursor.getColumnIndex("item_image")));
                    }
                    if (!cursor.isNull(cursor.getColumnIndex("cat_image"))) {
                        product.setComment(cursor.getString(cursor.getColumnIndex("cat_image")));
                    }

                    products.add(product);
                }
            }

        } catch (Exception ex) {
            Log.d("err", ex.getMessage());
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return products;
    }

    /**
     * Returns up to limit products (1000 when null) in one category, with the same reduced columns
     * as searchProducts. A null categoryId becomes the text null, and category_id = null matches
     * no row, so the list comes back empty.
     */
    public static List<Order> getProductsByCategory(Context context, Integer categoryId, Integer limit) {
        List<Order> products = new ArrayList<>();
        if (limit == null) limit = 1000;
        try (SQLiteDatabase db = PosDbHelper.getInstance(context).getReadableDatabase()) {
            try (Cursor cursor = db.rawQuery("SELECT id,name,qty,barcode,category_id,item_image,actualprice,cat_image,mrp,price FROM PRODUCT WHERE category_id= "
                    + categoryId + " LIMIT " + limit, null)) {

                if (cursor.getCount() > 0) {

                    while (cursor.moveToNext()) {

                        Order order = new Order();
                        order.setOrderId(cursor.getInt(cursor.getColumnIndex("id")));
                        order.setEmail(cursor.getString(cursor.getColumnIndex("name")));
                        order.setSubtotal(cursor.getDouble(cursor.getColumnIndex("price")));
                        order.setTax(cursor.getDouble(cursor.getColumnIndex("mrp")));
                        order.setTotal(cursor.getDouble(cursor.getColumnIndex("actualprice")));
                        order.setItemCount(cursor.getInt(cursor.getColumnIndex("qty")));
                        order.setNote(cursor.getString(cursor.getColumnIndex("barcode")));
                        order.setStatusCode(cursor.getInt(cursor.getColumnIndex("category_id")));

                        if (!cursor.isNull(cursor.getColumnIndex("item_image"))) {
                            order.setTrackingNumber(cursor.getString(cursor.getColumnIndex("item_image")));
                        }
                        if (!cursor.isNull(cursor.getColumnIndex("cat_image"))) {
                            order.setComment(cursor.getString(cursor.getColumnIndex("cat_image")));
                        }

                        products.add(order);
                    }
                }

            }

        } catch (Exception ex) {
            Log.d("err", ex.getMessage());
            ex.printStackTrace();
        }
        return products;
    }

    /**
     * Counts products by fetching every row and reading the cursor's count. Nothing is caught
     * here, so a database error reaches the caller.
     */
    public static int countProducts(Context context) {
        int count;
        SQLiteDatabase db = PosDbHelper.getInstance(context).getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT  * FROM PRODUCT", null);
        count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Replaces all discount rules with the given list, using the reverse of the column pairing
     * that getDiscountRules reads.
     */
    public static void saveDiscountRules(Context context, List<LineItem> products){

        try (SQLiteDatabase db = PosDbHelper.getInstance(context).getWritableDatabase()) {

            // Runs before any insert, so an exception partway through, including a null list,
            // leaves the table empty or partly filled.
            db.execSQL("delete from DISCOUNT_RULE");

            for (LineItem t : products) {

                ContentValues vals = new ContentValues();

                vals.put("rule_id", t.getProductId());
                vals.put("type_id", t.getProductName());
                vals.put("qty_buy", t.getSku());
                vals.put("qty_get", t.getImageUrl());
                vals.put("amt_spend", t.getSize());
                vals.put("percentoff", t.getQuantityUnit());
                vals.put("flatoff", t.getBrand());
                vals.put("isMultipleRange", t.getNotes());
                vals.put("amt_range", t.getTitle());
                vals.put("flat_off_range", t.getVariantLabel());
                vals.put("percent_off_range", t.getPackaging());
                vals.put("apply_as_coupon", t.getBarcode());
                vals.put("is_multiple_qty", t.getShipping());
                vals.put("qty_range", t.getWarehouse());
                vals.put("priority", t.getStatus());
                vals.put("apply_on", t.getThumbnail());
                db.insert("DISCOUNT_RULE", null, vals);
            }

        } catch (Exception ex) {
            Log.d("ErrorName",ex.toString());
            ex.printStackTrace();
        }

    }

    /**
     * Matches the barcode exactly, without the trimming that getProductByBarcode does, and sets
     * isnew to 0 so the row drops out of getPendingProducts. Returns true even when no row
     * matches.
     */
    public static boolean clearNewFlag(Context context, String barcode) {
        try (SQLiteDatabase db = PosDbHelper.getInstance(context).getWritableDatabase()) {
            db.execSQL("UPDATE PRODUCT SET isnew = 0   WHERE barcode = ?", new Object[]{barcode});
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Replaces every product with the given list and marks each row isnew 0, so none of them is
     * pending. Unlike insertProduct, an empty list field is written as " " rather than failing,
     * and rule_id is built from the Order's line items.
     */
    public static void replaceProducts(Context context, List<Order> products) {
        try (SQLiteDatabase db = PosDbHelper.getInstance(context).getWritableDatabase()) {

            db.execSQL("DELETE FROM PRODUCT");

            for (Order t : products) {

                ContentValues vals = new ContentValues();
                vals.put("id", t.getOrderId());
                vals.put("hsn_code", t.getCustomerName());
                vals.put("name", t.getEmail());
                vals.put("tax_group_id", t.getCount());
                vals.put("sku", t.getAddress());
                vals.put("price", t.getSubtotal());
                vals.put("finalprice", t.getShippingCost());
                vals.put("cost_price", t.getDiscount());
                vals.put("mrp", t.getTax());
                vals.put("qty", t.getItemCount());
                vals.put("barcode", t.getNote());
                vals.put("tax", t.getGrandTotal());
                vals.put("discount", t.getAmountPaid());
                vals.put("item_type", t.getShipmentCount());
                vals.put("pricerule_id", t.getVersion());
                vals.put("category_id", t.getStatusCode());
                vals.put("item_image", t.getTrackingNumber());
                vals.put("cat_image", t.getComment());
                // Zero marks rows as matching the remote list; insertProduct and updateProduct
                // move them to 1 or 2.
                vals.put("isnew", 0);
                vals.put("actualprice", t.getTotal());
                vals.put("unit", t.getChannel());


                // An empty tags list gives "" after joining, which is stored as " " because
                // substring(1) would fail on it. getProductsByIds later reads " " as [" "] for
                // tags and labels, and as unset weights.
                if (t.getTags() != null){
                    StringBuilder sb = new StringBuilder();
                    for (String s : t.getTags()) {
                        sb.append(",").append(s);
                    }
                    vals.put("variants_info", sb.toString().equals("") ? " " : sb.substring(1));
                }
                if (t.getWeights() != null){
                    StringBuilder sb = new StringBuilder();
                    for (Double s : t.getWeights()) {
                        sb.append(",").append(s);
                    }
                    vals.put("tax_rates", sb.toString().equals("") ? " " : sb.substring(1));
                }
                if (t.getLabels() != null){
                    StringBuilder sb = new StringBuilder();
                    for (String s : t.getLabels()) {
                        sb.append(",").append(s);
                    }
                    vals.put("tax_names", sb.toString().equals("") ? " " : sb.substring(1));
                }
                if (t.getAttachments() != null){
                    StringBuilder sb = new StringBuilder();
                    for (String s : t.getAttachments()) {
                        sb.append(",").append(s);
                    }
                    vals.put("prices", sb.toString().equals("") ? " " : sb.substring(1));
                }

                // Stays "" unless line items are present. A null line-item list throws inside this
                // inner try, so the row is still inserted with an empty rule_id.
                String ruleIds = "";
                try {
                    // Collects each line item's product id and joins them with a trailing comma:
                    // ids "7" and "9" give "7,9,", and the trailing comma is then cut to leave
                    // "7,9".
                    if ( t.getLineItems().size() >0){
                        List<String> ruleId = new ArrayList<>();
                        for (LineItem s : t.getLineItems()) {
                            ruleId.add(s.getProductId());
                        }
                        StringBuilder sb = new StringBuilder();
                        for (String s : ruleId) {
                                sb.append(s).append(",");
                        }
                        sb.setLength(sb.length() - 1);
                        String convertedRuleId = sb.toString();
                            Log.d("convertedruleId", "ruleId: "+convertedRuleId+"   name "+t.getEmail());
                        ruleIds = convertedRuleId;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

                vals.put("rule_id", ruleIds);
                db.insert("PRODUCT", null, vals);
            }

        } catch (Exception ex) {
            Log.d("ErrorName",ex.toString());
            ex.printStackTrace();
        }

    }

    /**
     * Rewrites every row whose barcode equals the product's barcode, so the barcode itself cannot
     * be changed through this method. cat_image, actualprice, rule_id and variants_info are not
     * written, so they keep their stored values.
     */
    public static boolean updateProduct(Context context, Order product) {

        try (SQLiteDatabase db = PosDbHelper.getInstance(context).getWritableDatabase()) {

            // Uses the same getter-to-column pairing as insertProduct, but puts no cat_image,
            // actualprice, rule_id or variants_info.
            ContentValues vals = new ContentValues();
            vals.put("id", product.getOrderId());
            vals.put("hsn_code", product.getCustomerName());
            vals.put("name", product.getEmail());
            vals.put("sku", product.getAddress());
            vals.put("price", product.getSubtotal());
            vals.put("finalprice", product.getShippingCost());
            vals.put("cost_price", product.getDiscount());
            vals.put("mrp", product.getTax());
            vals.put("qty", product.getItemCount());
            vals.put("barcode", product.getNote());
            vals.put("tax", product.getGrandTotal());
            vals.put("tax_group_id", product.getCount());
            vals.put("category_id", product.getStatusCode());
            vals.put("discount", product.getAmountPaid());
            vals.put("item_type", product.getShipmentCount());
            vals.put("pricerule_id", product.getVersion());
            vals.put("item_image", product.getTrackingNumber());
            // This priority value is replaced below by 2, so the row becomes pending as an update
            // whatever priority held.
            vals.put("isnew", product.getPriority());
            vals.put("unit", product.getChannel());


            // Joined like insertProduct: an empty list makes substring(1) throw and the method
            // returns false with nothing updated, while a null list leaves the stored column
            // untouched.
            if (product.getWeights() != null){
                StringBuilder str = new StringBuilder();
                for (Double ds : product.getWeights()) {
                    str.append(",").append(ds);
                }
                Log.d("FAILED", product.getAddress()+" "+product.getWeights().toString());
                vals.put("tax_rates", str.substring(1));
            }
            if (product.getLabels() != null){
                StringBuilder str = new StringBuilder();
                for (String ds : product.getLabels()) {
                    str.append(",").append(ds);
                }
                vals.put("tax_names", str.substring(1));
            }
            if (product.getAttachments() != null){
                StringBuilder str = new StringBuilder();
                for (String ds : product.getAttachments()) {
                    str.append(",").append(ds);
                }
                vals.put("prices", str.substring(1));
            }

            vals.put("isnew", 2);
            // Every row sharing this barcode is rewritten, id included. The count of updated rows
            // is not checked, so true is returned even when no row matched.
            db.update("PRODUCT", vals, "barcode = ?", new String[]{product.getNote()});


            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

}
