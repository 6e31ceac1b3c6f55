/*
 * Stores point-of-sale orders, their line items and a customer list in local SQLite tables,
 * through static methods that each get the database from PosDbHelper.getInstance. saveSale fills
 * some header fields from the stored user JSON and deletes any earlier copy of the order. It then
 * takes the highest stored order_id plus one as the new id and inserts one SALE row and one
 * SALE_PRODUCT row per cart item. getSaleById, getHoldSales and getUnsyncedSales rebuild
 * SalesOrder and Product objects by reading each column into the same setter whose getter saveSale
 * wrote it from, and attach a LineItem when a DISCOUNT_RULE row matches the item's rule_id. The
 * sync flag passes through three methods: getUnsyncedSales reads rows marked 'N', markSaleSynced
 * sets 'Y' and stores the invoice number, and deleteOldSyncedSales removes 'Y' rows about two days
 * old or older. Most failures are logged or ignored rather than rethrown, so callers see an empty,
 * null, partial or false result.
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
import java.util.Random;

import org.json.JSONException;

import app.model.LineItem;
import app.model.Order;
import app.model.Product;
import app.model.SalesOrder;
import app.model.ShippingAddress;
import app.model.Variant;
import app.util.AppUtils;
import app.util.PrefsStore;

/**
 * Holds only static methods, so callers pass a Context and each method reaches the shared
 * PosDbHelper instance itself; the column-to-setter pairings in the readers must stay in step with
 * the puts in saveSale, or values come back in the wrong fields.
 */
public class SaleDao {
    private static final Random RANDOM = new Random();

    /** Create SALE, SALE_PRODUCT and ORDER_CUST_TABLE_NAME tables. */
    public static void createTables(SQLiteDatabase db) {
        // Main sales table
        db.execSQL("CREATE TABLE IF NOT EXISTS SALE("
                + "order_id INTEGER PRIMARY KEY, "
                + "subtotal DOUBLE, "
                + "discount DOUBLE, "
                + "redeem_points DOUBLE, "
                + "left_redeem_points DOUBLE, "
                + "totaltax DOUBLE, "
                + "order_date DATETIME, "
                + "order_type VARCHAR(6), "
                + "order_status VARCHAR(8), "
                + "payment_type CHAR(5), "
                + "cash_amount DOUBLE, "
                + "card_amount DOUBLE, "
                + "other_amount DOUBLE, "
                + "card_number SMALLINT, "
                + "sync_status CHAR(1), "
                + "apply_as_coupon_disc INTEGER, "
                + "couponBal DOUBLE, "
                + "couponRedeemedAmt DOUBLE, "
                + "cphone VARCHAR(15), "
                + "customer VARCHAR(64), "
                + "couponCode VARCHAR(64), "
                + "customer_email VARCHAR(128), "
                + "customer_name VARCHAR(64), "
                + "salescounter VARCHAR(32), "
                + "api_key VARCHAR(128), "
                + "user_id VARCHAR(10), "
                + "location_id VARCHAR(10), "
                + "invoice_num VARCHAR(32), "
                + "off_ref_no VARCHAR(32), "
                + "sale_id INTEGER, "
                + "sales_person VARCHAR(128), "
                + "add_disc_amount DOUBLE, "
                + "add_disc_type  VARCHAR(32), "
                + "add_disc_reference  VARCHAR(64), "
                + "current_amount_paid DOUBLE, "
                + "previous_amount DOUBLE, "
                + "delivery_charges DOUBLE, "
                + "bal_cred_amount DOUBLE, "
                + "order_address TEXT, "
                + "online_order_id VARCHAR(12), "
                + "bill_offline INTEGER , "
                + "payment_amount DOUBLE"
                + ");");

        // Sale line items
        db.execSQL("CREATE TABLE IF NOT EXISTS SALE_PRODUCT("
                + "id INTEGER, "
                + " order_id INTEGER, "
                + "hsn_code VARCHAR(32), "
                + "name VARCHAR(128), "
                + "sku VARCHAR(32), "
                + "price DOUBLE, "
                + "finalprice DOUBLE, "
                + "mrp DOUBLE, "
                + "qty INTEGER, "
                + "barcode VARCHAR(32), "
                + "tax DOUBLE, "
                + "tax_rates VARCHAR(128), "
                + "tax_names VARCHAR(128), "
                + "discount DOUBLE, "
                + "item_type INTEGER, "
                + "pricerule_id INTEGER, "
                + "rule_id VARCHAR(10), "
                + "item_image VARCHAR(1000), "
                + "cat_image VARCHAR(1000), "
                + "selected_variant TEXT , "   // stores Variant JSON
                + "category_id INTEGER"
                + ");");

        // Customers table
        db.execSQL("CREATE TABLE IF NOT EXISTS ORDER_CUST_TABLE_NAME("
                + "CUST_ID INTEGER PRIMARY KEY, "
                + "CUST_PHONE VARCHAR(32), "
                + "CUST_NAME VARCHAR(128)"
                + ");");
    }

    /** Delete sale and its items by order ID (no sync check). */
    public static void deleteSaleAndItems(Context ctx,int orderId) {
        // Any exception is caught below and only logged, so a caller cannot tell whether the rows
        // were removed; deleteSaleById is the variant that reports the outcome.
        try {
            PosDbHelper helper = PosDbHelper.getInstance(ctx);
            // The try-with-resources closes the database handle when the block ends, so each call
            // opens and closes its own handle.
            try (SQLiteDatabase db = helper.getWritableDatabase()) {
                // Both deletes run in one transaction so that the header and its items are
                // committed together.
                db.beginTransaction();
                // The order id is an int, so concatenating it into the statement yields a plain
                // numeric comparison that matches every item row of that order.
                db.execSQL("DELETE FROM SALE_PRODUCT WHERE order_id = " + orderId);
                db.execSQL("DELETE FROM SALE WHERE order_id = " + orderId);
                // Marking the transaction successful before endTransaction is what makes
                // endTransaction commit the two deletes instead of rolling them back.
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        } catch (Exception e) {
            // saveSale calls this method before re-inserting an order, and a failure here is only
            // logged, so saveSale carries on with the insert.
            Log.e("exception", e.getMessage());
        }
    }

    /** Delete old synced sales and their items. */
    public static void deleteOldSyncedSales(Context ctx) {
        try {
            PosDbHelper helper = PosDbHelper.getInstance(ctx);
            try (SQLiteDatabase db = helper.getWritableDatabase()) {
                db.beginTransaction();
                // Items must be deleted first because this subquery finds their order ids in SALE;
                // if the SALE rows were removed first, the subquery would return nothing and the
                // items would stay.
                db.execSQL("DELETE FROM SALE_PRODUCT WHERE order_id IN (SELECT order_id FROM SALE WHERE ORDER_DATE  <= date('now','-2 day') AND sync_status = 'Y')");
                // The age test compares the stored order_date text with SQLite's date('now','-2
                // day') text, so a row counts as old only when the text AppUtils.formatDateTime
                // stored sorts at or before that date string.
                db.execSQL("DELETE FROM SALE WHERE order_date <= date('now','-2 day') AND sync_status = 'Y'");
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        } catch (Exception e) {
            // silent
        }
    }

    /** Delete sale and its items by order ID; returns whether it succeeded. */
    public static boolean deleteSaleById(Context ctx, int orderId) {
        // Stays false unless every step below finishes without throwing.
        boolean deleted = false;
        try {
            PosDbHelper helper = PosDbHelper.getInstance(ctx);
            try (SQLiteDatabase db = helper.getWritableDatabase()) {
                db.beginTransaction();
                db.execSQL("DELETE FROM SALE_PRODUCT WHERE order_id = " + orderId);
                db.execSQL("DELETE FROM SALE WHERE order_id = " + orderId);
                db.setTransactionSuccessful();
                db.endTransaction();
            }
            // Reached only after the database opened, both deletes ran and the commit ended
            // without an exception; deleting an id that has no rows also gets here and returns
            // true.
            deleted = true;
        } catch (Exception e) {
            Log.e("exception", e.getMessage());
        }
        return deleted;
    }

    /** Get sale by order ID — returns full SalesOrder with cart items. */
    public static SalesOrder getSaleById(Context ctx, int orderId) {
        // Returned as null when no SALE row has this id or when the header query fails before a
        // row is read.
        SalesOrder salesOrder = null;
        Cursor cursor = null;
        try (SQLiteDatabase db = PosDbHelper.getInstance(ctx).getReadableDatabase()) {
            // order_id is the primary key, so the loop below runs at most once; if it ran twice,
            // the later row would replace the earlier SalesOrder.
            cursor = db.rawQuery("SELECT * FROM SALE WHERE order_id = " + orderId, null);
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    salesOrder = new SalesOrder();
                    salesOrder.setOrderNumber(cursor.getInt(cursor.getColumnIndex("order_id")));
                    salesOrder.setSubtotal(cursor.getDouble(cursor.getColumnIndex("subtotal")));
                    salesOrder.setTaxTotal(cursor.getDouble(cursor.getColumnIndex("totaltax")));
                    salesOrder.setGrandTotal(cursor.getDouble(cursor.getColumnIndex("payment_amount")));
                    // order_type is read into the customer name because saveSale writes
                    // getCustomerName into order_type; markSaleAsCompleteReturn also overwrites
                    // this column.
                    salesOrder.setCustomerName(cursor.getString(cursor.getColumnIndex("order_type")));
                    salesOrder.setCashAmount(cursor.getDouble(cursor.getColumnIndex("cash_amount")));
                    salesOrder.setCardAmount(cursor.getDouble(cursor.getColumnIndex("card_amount")));
                    salesOrder.setOtherAmount(cursor.getDouble(cursor.getColumnIndex("other_amount")));
                    // sync_status comes back as the sale type, mirroring saveSale, which writes
                    // getSaleType into sync_status.
                    salesOrder.setSaleType(cursor.getString(cursor.getColumnIndex("sync_status")));
                    salesOrder.setDiscountTotal(cursor.getDouble(cursor.getColumnIndex("discount")));
                    salesOrder.setApplyAsCouponDiscount(cursor.getInt(cursor.getColumnIndex("apply_as_coupon_disc")));
                    // couponBal pairs with the manual discount and couponRedeemedAmt with the
                    // discount value, matching how saveSale stores them.
                    salesOrder.setManualDiscount(cursor.getDouble(cursor.getColumnIndex("couponBal")));
                    salesOrder.setDiscountValue(cursor.getDouble(cursor.getColumnIndex("couponRedeemedAmt")));
                    salesOrder.setCustomerPhone(cursor.getString(cursor.getColumnIndex("cphone")));
                    salesOrder.setCustomer(cursor.getString(cursor.getColumnIndex("customer")));
                    salesOrder.setOrderNote(cursor.getString(cursor.getColumnIndex("salescounter")));
                    salesOrder.setRuleName(cursor.getString(cursor.getColumnIndex("api_key")));
                    salesOrder.setUserName(cursor.getString(cursor.getColumnIndex("user_id")));
                    salesOrder.setLocation(cursor.getString(cursor.getColumnIndex("location_id")));
                    salesOrder.setReferenceNumber(cursor.getString(cursor.getColumnIndex("off_ref_no")));
                    // card_number is a SMALLINT column read with getShort into the transaction id,
                    // so it keeps only values that fit in a Java short.
                    salesOrder.setTransactionId(cursor.getShort(cursor.getColumnIndex("card_number")));
                    salesOrder.setPaymentType(cursor.getString(cursor.getColumnIndex("payment_type")));
                    // The text stored by AppUtils.formatDateTime is parsed back into a date by its
                    // counterpart AppUtils.parseDateTime.
                    salesOrder.setOrderDate(AppUtils.parseDateTime(cursor.getString(cursor.getColumnIndex("order_date"))));

                    // getInt returns 0 for a NULL column, so the column is first tested through
                    // getString; only sales stored with a return sale id get setReturnSaleId.
                    if (cursor.getString(cursor.getColumnIndex("sale_id")) != null) {
                        salesOrder.setReturnSaleId(cursor.getInt(cursor.getColumnIndex("sale_id")));
                    }

                    // Load cart items
                    Cursor itemCursor = db.rawQuery("SELECT * FROM SALE_PRODUCT WHERE order_id = " + orderId, null);
                    try {
                        if (itemCursor.getCount() > 0) {
                            while (itemCursor.moveToNext()) {
                                Product item = new Product();
                                // Each column goes back to the setter that saveSale read it from:
                                // for example hsn_code to setSku, name to setSlug, qty to
                                // setDiscount and category_id to setMaxQuantity.
                                item.setProductId(itemCursor.getInt(itemCursor.getColumnIndex("id")));
                                item.setSku(itemCursor.getString(itemCursor.getColumnIndex("hsn_code")));
                                item.setSlug(itemCursor.getString(itemCursor.getColumnIndex("name")));
                                item.setName(itemCursor.getString(itemCursor.getColumnIndex("sku")));
                                item.setWeight(itemCursor.getDouble(itemCursor.getColumnIndex("price")));
                                item.setPrice(itemCursor.getDouble(itemCursor.getColumnIndex("finalprice")));
                                item.setTaxRate(itemCursor.getDouble(itemCursor.getColumnIndex("mrp")));
                                item.setDiscount(itemCursor.getDouble(itemCursor.getColumnIndex("qty")));
                                item.setDescription(itemCursor.getString(itemCursor.getColumnIndex("barcode")));
                                item.setCost(itemCursor.getDouble(itemCursor.getColumnIndex("tax")));
                                item.setMargin(itemCursor.getDouble(itemCursor.getColumnIndex("discount")));
                                item.setStock(itemCursor.getInt(itemCursor.getColumnIndex("item_type")));
                                item.setMinQuantity(itemCursor.getInt(itemCursor.getColumnIndex("pricerule_id")));
                                item.setMaxQuantity(itemCursor.getInt(itemCursor.getColumnIndex("category_id")));
                                // Unlike getUnsyncedSales, this reader fills the image columns but
                                // does not restore the variant JSON or the tax name and rate
                                // lists.
                                item.setCategory(itemCursor.getString(itemCursor.getColumnIndex("item_image")));
                                item.setBrand(itemCursor.getString(itemCursor.getColumnIndex("cat_image")));

                                // rule_id is bound as a parameter. A line saved without a
                                // selected rule has NULL there, which is bound as the text
                                // "null"; no rule has that id, so no rule is attached and the
                                // item is still kept.
                                Cursor ruleCursor = db.rawQuery("SELECT * FROM DISCOUNT_RULE WHERE rule_id = ?", new String[]{String.valueOf(itemCursor.getString(itemCursor.getColumnIndex("rule_id")))});
                                try {
                                    // Only the first matching DISCOUNT_RULE row is used, even if
                                    // several share the same rule_id.
                                    if (ruleCursor.getCount() > 0 && ruleCursor.moveToFirst()) {
                                        LineItem selectedItem = new LineItem();
                                        // The rule's columns are copied as strings into LineItem
                                        // fields; the column named rule_id becomes the product id,
                                        // which saveSale later writes back into
                                        // SALE_PRODUCT.rule_id.
                                        selectedItem.setProductId(ruleCursor.getString(ruleCursor.getColumnIndex("rule_id")));
                                        selectedItem.setProductName(ruleCursor.getString(ruleCursor.getColumnIndex("type_id")));
                                        selectedItem.setSku(ruleCursor.getString(ruleCursor.getColumnIndex("qty_buy")));
                                        selectedItem.setImageUrl(ruleCursor.getString(ruleCursor.getColumnIndex("qty_get")));
                                        selectedItem.setSize(ruleCursor.getString(ruleCursor.getColumnIndex("amt_spend")));
                                        selectedItem.setQuantityUnit(ruleCursor.getString(ruleCursor.getColumnIndex("percentoff")));
                                        selectedItem.setBrand(ruleCursor.getString(ruleCursor.getColumnIndex("flatoff")));
                                        selectedItem.setNotes(ruleCursor.getString(ruleCursor.getColumnIndex("isMultipleRange")));
                                        selectedItem.setTitle(ruleCursor.getString(ruleCursor.getColumnIndex("amt_range")));
                                        selectedItem.setVariantLabel(ruleCursor.getString(ruleCursor.getColumnIndex("flat_off_range")));
                                        selectedItem.setPackaging(ruleCursor.getString(ruleCursor.getColumnIndex("percent_off_range")));
                                        selectedItem.setBarcode(ruleCursor.getString(ruleCursor.getColumnIndex("apply_as_coupon")));
                                        selectedItem.setShipping(ruleCursor.getString(ruleCursor.getColumnIndex("is_multiple_qty")));
                                        selectedItem.setWarehouse(ruleCursor.getString(ruleCursor.getColumnIndex("qty_range")));
                                        selectedItem.setPackaging(ruleCursor.getString(ruleCursor.getColumnIndex("percent_off_range")));
                                        item.setSelectedItem(selectedItem);
                                        ruleCursor.close();
                                    }
                                } catch (Exception e) {
                                    // item is kept without a discount rule
                                } finally {
                                    ruleCursor.close();
                                }

                                // The item is added whether or not a rule was found or the rule
                                // read failed, so a cart keeps every item row that was read.
                                salesOrder.getCartItems().add(item);
                            }
                        }
                    } catch (Exception e) {
                        // silent
                    } finally {
                        itemCursor.close();
                    }
                }
            }
        } catch (Exception e) {
            // silent
        } finally {
            // The header cursor is closed here, after the database handle has already been closed
            // by the try-with-resources.
            if (cursor != null) cursor.close();
        }
        return salesOrder;
    }

    /** Search customers by name or phone. */
    public static List<ShippingAddress> searchCustomers(Context ctx, String query, Integer limit) {
        // An empty list is returned when nothing matches or when the query fails.
        List<ShippingAddress> customers = new ArrayList<>();
        // A null limit means at most 1000 rows.
        if (limit == null) limit = 1000;
        Cursor cursor = null;
        try (SQLiteDatabase db = PosDbHelper.getInstance(ctx).getReadableDatabase()) {
            String sql;
            String[] args;
            if (query == null) {
                // A null query returns the first rows of the table with no filter.
                sql = "SELECT CUST_NAME,CUST_PHONE FROM ORDER_CUST_TABLE_NAME LIMIT " + limit;
                args = null;
            } else {
                // The name must begin with the query, while the phone may contain it anywhere; for
                // example, "98" matches names starting with "98" and phones with "98" at any
                // position.
                sql = "SELECT CUST_NAME,CUST_PHONE FROM ORDER_CUST_TABLE_NAME WHERE CUST_NAME LIKE ? OR CUST_PHONE LIKE ? LIMIT " + limit;
                // The query is passed as a bound argument, but any % or _ inside it keeps its LIKE
                // meaning because it is not escaped.
                args = new String[]{query + "%", "%" + query + "%"};
            }
            cursor = db.rawQuery(sql, args);
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    ShippingAddress customer = new ShippingAddress();
                    // CUST_NAME is read into the first name and CUST_PHONE into the country field,
                    // the same pairing saveCustomers writes.
                    customer.setFirstName(cursor.getString(cursor.getColumnIndex("CUST_NAME")));
                    customer.setCountry(cursor.getString(cursor.getColumnIndex("CUST_PHONE")));
                    customers.add(customer);
                }
            }
        } catch (Exception e) {
            // After logging, the method returns whatever customers were collected before the
            // failure.
            Log.d("err", e.getMessage());
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return customers;
    }

    /** Get all HOLD sales. */
    public static List<SalesOrder> getHoldSales(Context ctx) {
        // Holds summary objects only, meant for listing held orders rather than restoring them
        // fully.
        List<SalesOrder> holdSales = new ArrayList<>();
        Cursor cursor = null;
        try (SQLiteDatabase db = PosDbHelper.getInstance(ctx).getReadableDatabase()) {
            // Matches rows whose order_status was saved as exactly 'HOLD' from
            // SalesOrder.getStatus in saveSale.
            String sql = "SELECT * FROM SALE WHERE order_status = 'HOLD'";
            cursor = db.rawQuery(sql, null);
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    SalesOrder salesOrder = new SalesOrder();
                    // Only the id, invoice number, rounded grand total and date are filled in on
                    // each held order.
                    salesOrder.setOrderNumber(cursor.getInt(cursor.getColumnIndex("order_id")));
                    salesOrder.setInvoiceNumber(cursor.getString(cursor.getColumnIndex("invoice_num")));
                    salesOrder.setGrandTotal(cursor.getDouble(cursor.getColumnIndex("payment_amount")));
                    salesOrder.setOrderDate(AppUtils.parseDateTime(cursor.getString(cursor.getColumnIndex("order_date"))));
                    // The order is added before its items are loaded; because the list holds the
                    // same object, the items added below still show up in the list.
                    holdSales.add(salesOrder);

                    // Load only the item names
                    Cursor itemCursor = db.rawQuery("SELECT * FROM SALE_PRODUCT WHERE order_id = " + salesOrder.getOrderNumber(), null);
                    try {
                        if (itemCursor.getCount() > 0) {
                            while (itemCursor.moveToNext()) {
                                Product item = new Product();
                                item.setSlug(itemCursor.getString(itemCursor.getColumnIndex("name")));
                                salesOrder.getCartItems().add(item);
                            }
                        }
                    } catch (Exception e) {
                        // silent
                    } finally {
                        itemCursor.close();
                    }
                }
            }
        } catch (Exception e) {
            // silent
        } finally {
            // The outer cursor is closed after the database handle, which the try-with-resources
            // has already closed.
            if (cursor != null) cursor.close();
        }
        return holdSales;
    }

    /** Get next available order ID. */
    public static Integer getNextOrderId(Context ctx) {
        // Stays 0 when the SALE table is empty, so the first order saved gets id 0.
        Integer nextId = 0;
        try (SQLiteDatabase db = PosDbHelper.getInstance(ctx).getReadableDatabase()) {
            // Sorting descending and taking one row gives the highest stored order_id.
            String sql = "SELECT * FROM SALE ORDER BY order_id DESC LIMIT 1;";
            try (Cursor cursor = db.rawQuery(sql, null)) {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        // The next id is the highest plus one; with orders 0 to 41 stored, this
                        // returns 42. Because saveSale deletes an order's old copy before calling
                        // this, re-saving order 41 gets id 41 again.
                        nextId = cursor.getInt(cursor.getColumnIndex("order_id")) + 1;
                    }
                }
            }
        } catch (Exception e) {
            // On any error the id falls back to 0, so a later insert may reuse an id that already
            // exists.
            e.printStackTrace();
            Log.d("db error", e.getMessage());
            nextId = 0;
        }
        return nextId;
    }

    /** Get unsynced sales (sync_status = 'N'). */
    public static List<SalesOrder> getUnsyncedSales(Context ctx) {
        // Each returned sale is fully loaded with its header, line items, variants, tax lists and
        // discount rules.
        List<SalesOrder> sales = new ArrayList<>();
        Cursor cursor = null;
        try (SQLiteDatabase db = PosDbHelper.getInstance(ctx).getReadableDatabase()) {
            // Rows whose order_status is NULL are left out as well as held ones, because in SQL a
            // != comparison with NULL is never true.
            String sql = "SELECT * FROM SALE WHERE sync_status = 'N' AND order_status!= '"
                    + "HOLD" + "'";
            cursor = db.rawQuery(sql, null);
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    SalesOrder salesOrder = new SalesOrder();
                    salesOrder.setOrderNumber(cursor.getInt(cursor.getColumnIndex("order_id")));
                    salesOrder.setOrderDate(AppUtils.parseDateTime(cursor.getString(cursor.getColumnIndex("order_date"))));
                    salesOrder.setSubtotal(cursor.getDouble(cursor.getColumnIndex("subtotal")));
                    // bal_cred_amount is read into the credit amount, matching the column saveSale
                    // fills from getCreditAmount.
                    salesOrder.setCreditAmount(cursor.getDouble(cursor.getColumnIndex("bal_cred_amount")));
                    salesOrder.setTaxTotal(cursor.getDouble(cursor.getColumnIndex("totaltax")));
                    salesOrder.setGrandTotal(cursor.getDouble(cursor.getColumnIndex("payment_amount")));
                    salesOrder.setCustomerName(cursor.getString(cursor.getColumnIndex("order_type")));
                    salesOrder.setCashAmount(cursor.getDouble(cursor.getColumnIndex("cash_amount")));
                    salesOrder.setCardAmount(cursor.getDouble(cursor.getColumnIndex("card_amount")));
                    salesOrder.setOtherAmount(cursor.getDouble(cursor.getColumnIndex("other_amount")));
                    salesOrder.setSaleType(cursor.getString(cursor.getColumnIndex("sync_status")));
                    salesOrder.setDiscountTotal(cursor.getDouble(cursor.getColumnIndex("discount")));
                    // Redeemed and remaining points come from redeem_points and
                    // left_redeem_points; saveSale stores 0.0 as the remaining points unless the
                    // value is above zero.
                    salesOrder.setPointsUsed(cursor.getDouble(cursor.getColumnIndex("redeem_points")));
                    salesOrder.setPointsLeft(cursor.getDouble(cursor.getColumnIndex("left_redeem_points")));
                    salesOrder.setApplyAsCouponDiscount(cursor.getInt(cursor.getColumnIndex("apply_as_coupon_disc")));
                    salesOrder.setManualDiscount(cursor.getDouble(cursor.getColumnIndex("couponBal")));
                    // The three additional-discount columns are written only when a discount type
                    // other than "NONE" was saved; otherwise they are NULL, and this reads 0 for
                    // the amount and null for the type and reference.
                    salesOrder.setAdditionalDiscount(cursor.getDouble(cursor.getColumnIndex("add_disc_amount")));
                    salesOrder.setAdditionalDiscountType(cursor.getString(cursor.getColumnIndex("add_disc_type")));
                    salesOrder.setAdditionalDiscountRef(cursor.getString(cursor.getColumnIndex("add_disc_reference")));
                    salesOrder.setDiscountValue(cursor.getDouble(cursor.getColumnIndex("couponRedeemedAmt")));
                    salesOrder.setCustomerPhone(cursor.getString(cursor.getColumnIndex("cphone")));
                    salesOrder.setCustomer(cursor.getString(cursor.getColumnIndex("customer")));
                    salesOrder.setCouponCode(cursor.getString(cursor.getColumnIndex("couponCode")));
                    // customer_name is read into the customer address and customer_email into the
                    // customer id, the reverse of how saveSale fills them.
                    salesOrder.setCustomerAddress(cursor.getString(cursor.getColumnIndex("customer_name")));
                    salesOrder.setCustomerId(cursor.getString(cursor.getColumnIndex("customer_email")));

                    salesOrder.setOrderNote(cursor.getString(cursor.getColumnIndex("salescounter")));
                    salesOrder.setRuleName(cursor.getString(cursor.getColumnIndex("api_key")));
                    salesOrder.setUserName(cursor.getString(cursor.getColumnIndex("user_id")));
                    salesOrder.setLocation(cursor.getString(cursor.getColumnIndex("location_id")));
                    salesOrder.setReferenceNumber(cursor.getString(cursor.getColumnIndex("off_ref_no")));
                    salesOrder.setTransactionId(cursor.getShort(cursor.getColumnIndex("card_number")));
                    salesOrder.setPaymentType(cursor.getString(cursor.getColumnIndex("payment_type")));
                    salesOrder.setOrderDate(AppUtils.parseDateTime(cursor.getString(cursor.getColumnIndex("order_date"))));
                    // sales_person is set only when not NULL, so a sale saved without one keeps
                    // the SalesOrder default.
                    if(!cursor.isNull(cursor.getColumnIndex("sales_person"))){
                        salesOrder.setSalesPerson(cursor.getString(cursor.getColumnIndex("sales_person")));
                    }
                    // saveSale stores an empty string rather than NULL when the delivery note or
                    // online order id is missing, so these come back as "" for such sales.
                    salesOrder.setOnlineDeliveryNote(cursor.getString(cursor.getColumnIndex("order_address")));
                    salesOrder.setOnlineOrderId(cursor.getString(cursor.getColumnIndex("online_order_id")));
                    salesOrder.setDeliveryCharges(cursor.getDouble(cursor.getColumnIndex("delivery_charges")));
                    // bill_offline is read into the sale id, mirroring saveSale's put of
                    // getSaleId.
                    salesOrder.setSaleId(cursor.getInt(cursor.getColumnIndex("bill_offline")));
                    // The paid amount is read only for sales that carry a return sale id, the same
                    // NULL test used in getSaleById.
                    if (cursor.getString(cursor.getColumnIndex("sale_id")) != null) {
                        salesOrder.setReturnSaleId(cursor.getInt(cursor.getColumnIndex("sale_id")));
                        salesOrder.setPaidAmount(cursor.getDouble(cursor.getColumnIndex("current_amount_paid")));
                    }

                    // Load line items
                    Cursor itemCursor = db.rawQuery("SELECT * FROM SALE_PRODUCT WHERE order_id = " + salesOrder.getOrderNumber(), null);
                    try {
                        if (itemCursor.getCount() > 0) {
                            while (itemCursor.moveToNext()) {
                                Product item = new Product();
                                item.setProductId(itemCursor.getInt(itemCursor.getColumnIndex("id")));
                                item.setSku(itemCursor.getString(itemCursor.getColumnIndex("hsn_code")));
                                item.setSlug(itemCursor.getString(itemCursor.getColumnIndex("name")));
                                item.setName(itemCursor.getString(itemCursor.getColumnIndex("sku")));
                                item.setWeight(itemCursor.getDouble(itemCursor.getColumnIndex("price")));
                                item.setPrice(itemCursor.getDouble(itemCursor.getColumnIndex("finalprice")));
                                item.setTaxRate(itemCursor.getDouble(itemCursor.getColumnIndex("mrp")));
                                item.setDiscount(itemCursor.getDouble(itemCursor.getColumnIndex("qty")));
                                item.setDescription(itemCursor.getString(itemCursor.getColumnIndex("barcode")));
                                item.setCost(itemCursor.getDouble(itemCursor.getColumnIndex("tax")));
                                item.setMargin(itemCursor.getDouble(itemCursor.getColumnIndex("discount")));
                                item.setStock(itemCursor.getInt(itemCursor.getColumnIndex("item_type")));
                                item.setMinQuantity(itemCursor.getInt(itemCursor.getColumnIndex("pricerule_id")));
                                item.setMaxQuantity(itemCursor.getInt(itemCursor.getColumnIndex("category_id")));

                                // Deserialize selected Variant from JSON
                                Variant variant = new Variant();
                                // The variant is rebuilt from the JSON that saveSale produced with
                                // Variant.toJson for the same item.
                                item.setDefaultVariant(variant.fromJson(itemCursor.getString(itemCursor.getColumnIndex("selected_variant"))));
                                if (!itemCursor.isNull(itemCursor.getColumnIndex("tax_names"))) {
                                    // Tax names are split on commas into the tags list; saveSale
                                    // trims each name before joining, so "A,B" becomes ["A", "B"].
                                    item.setTags(Arrays.asList(itemCursor.getString(itemCursor.getColumnIndex("tax_names")).split(",")));
                                }
                                // The rate text from saveSale is Double values joined by commas,
                                // such as "9.0,2.5", which is parsed back into [9.0, 2.5] and
                                // stored as the price history.
                                if (!itemCursor.isNull(itemCursor.getColumnIndex("tax_rates"))) {
                                    String taxRatesStr = itemCursor.getString(itemCursor.getColumnIndex("tax_rates"));
                                    String[] ratesStr = taxRatesStr.split(",");
                                    List<Double> taxRates = new ArrayList<>();
                                    for (int i = 0; i < ratesStr.length; i++) {
                                        // A part that is not a number makes parseDouble throw,
                                        // which is caught after the item loop, so this item and
                                        // the later items of the sale are dropped while the sale
                                        // itself is still returned.
                                        taxRates.add(Double.parseDouble(ratesStr[i]));
                                    }
                                    item.setPriceHistory(taxRates);
                                }

                                // rule_id is stored only when the item had a selected rule; the
                                // lookup works the same way as in getSaleById.
                                Cursor ruleCursor = db.rawQuery("SELECT * FROM DISCOUNT_RULE WHERE rule_id = ?", new String[]{String.valueOf(itemCursor.getString(itemCursor.getColumnIndex("rule_id")))});
                                try {
                                    if (ruleCursor.getCount() > 0 && ruleCursor.moveToFirst()) {
                                        LineItem selectedItem = new LineItem();
                                        selectedItem.setProductId(ruleCursor.getString(ruleCursor.getColumnIndex("rule_id")));
                                        selectedItem.setProductName(ruleCursor.getString(ruleCursor.getColumnIndex("type_id")));
                                        selectedItem.setSku(ruleCursor.getString(ruleCursor.getColumnIndex("qty_buy")));
                                        selectedItem.setImageUrl(ruleCursor.getString(ruleCursor.getColumnIndex("qty_get")));
                                        selectedItem.setSize(ruleCursor.getString(ruleCursor.getColumnIndex("amt_spend")));
                                        selectedItem.setQuantityUnit(ruleCursor.getString(ruleCursor.getColumnIndex("percentoff")));
                                        selectedItem.setBrand(ruleCursor.getString(ruleCursor.getColumnIndex("flatoff")));
                                        selectedItem.setNotes(ruleCursor.getString(ruleCursor.getColumnIndex("isMultipleRange")));
                                        selectedItem.setTitle(ruleCursor.getString(ruleCursor.getColumnIndex("amt_range")));
                                        selectedItem.setVariantLabel(ruleCursor.getString(ruleCursor.getColumnIndex("flat_off_range")));
                                        selectedItem.setPackaging(ruleCursor.getString(ruleCursor.getColumnIndex("percent_off_range")));
                                        selectedItem.setBarcode(ruleCursor.getString(ruleCursor.getColumnIndex("apply_as_coupon")));
                                        selectedItem.setShipping(ruleCursor.getString(ruleCursor.getColumnIndex("is_multiple_qty")));
                                        selectedItem.setWarehouse(ruleCursor.getString(ruleCursor.getColumnIndex("qty_range")));
                                        selectedItem.setPackaging(ruleCursor.getString(ruleCursor.getColumnIndex("percent_off_range")));
                                        item.setSelectedItem(selectedItem);
                                        ruleCursor.close();
                                    }
                                } catch (Exception e) {
                                    // item is kept without a discount rule
                                } finally {
                                    ruleCursor.close();
                                }

                                // Every item that gets this far is added, with or without a
                                // matching discount rule.
                                salesOrder.getCartItems().add(item);
                            }
                        }
                    } catch (Exception e) {
                        // remaining items of this sale are skipped
                    } finally {
                        itemCursor.close();
                    }

                    // The sale is added after its item loop ends, even when that loop stopped
                    // early because of an error.
                    sales.add(salesOrder);
                }
            }
        } catch (Exception e) {
            // On a header-level failure the list holds the sales completed before it.
            Log.e("db error", e.getMessage());
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return sales;
    }

    /** Get top-selling products (raw SQL join). */
    public static List<Order> getTopSellingProducts(Context ctx, Integer limit) {
        // Joins each item row to a SUCCESS sale, groups the rows by barcode and ranks each barcode
        // by how many item rows it has, not by summed qty. A barcode found in 3 sold lines of qty
        // 1 ranks above one found in 2 lines of qty 10. With SELECT * and GROUP BY, SQLite takes
        // the other columns from one row of each group.
        String sql = "SELECT * FROM SALE_PRODUCT p INNER JOIN SALE o ON p.order_id = o.order_id WHERE o.order_status = '"
                + "SUCCESS"
                + "' GROUP BY barcode ORDER BY COUNT(barcode) DESC LIMIT " + ((limit == null) ? 1000 : limit);
        List<Order> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            // This handle is not in a try-with-resources; the inner finally closes it instead.
            SQLiteDatabase db = PosDbHelper.getInstance(ctx).getReadableDatabase();
            try {
                cursor = db.rawQuery(sql, null);
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        Order order = new Order();
                        // Item columns are read into Order fields: id as the order id, name as
                        // email, barcode as note, category_id as status code, item_image as
                        // tracking number and mrp as tax.
                        order.setOrderId(cursor.getInt(cursor.getColumnIndex("id")));
                        order.setEmail(cursor.getString(cursor.getColumnIndex("name")));
                        order.setNote(cursor.getString(cursor.getColumnIndex("barcode")));
                        order.setStatusCode(cursor.getInt(cursor.getColumnIndex("category_id")));
                        order.setTrackingNumber(cursor.getString(cursor.getColumnIndex("item_image")));
                        order.setTax(cursor.getDouble(cursor.getColumnIndex("mrp")));
                        list.add(order);
                    }
                }
            } finally {
                // The database is closed even if the query throws; the cursor is closed afterwards
                // in the outer finally.
                db.close();
            }
        } catch (Exception e) {
            // The log line carries fixed text only, and the list gathered so far is returned.
            Log.e("error", "db");
        } finally {
            if (cursor != null) cursor.close();
        }
        return list;
    }

    /** Save a sale: replaces any earlier copy, then inserts the sale and all line items. */
    public static boolean saveSale(Context ctx, SalesOrder salesOrder) {
        // A non-null order number means this order was stored before, so its header and items are
        // removed and it is saved again as a fresh row.
        if (salesOrder.getOrderNumber() != null) {
            deleteSaleAndItems(ctx,salesOrder.getOrderNumber());
        }
        // A new id is always assigned, even for an order that already had one; see getNextOrderId
        // for how deleting first lets the same id come back.
        salesOrder.setOrderNumber(getNextOrderId(ctx));

        try {
            // The api key, user id and location id come from the "data" object of the user JSON
            // held by PrefsStore, which is fetched again for each read.
            salesOrder.setRuleName(PrefsStore.getUser(ctx).getJSONObject("data").getString("apikey"));
            salesOrder.setUserName(PrefsStore.getUser(ctx).getJSONObject("data").getString("id"));
            salesOrder.setLocation(PrefsStore.getUser(ctx).getJSONObject("data").getString("location_id"));
            // The "invprefix" value is read and not used, but if the key is missing the
            // JSONException skips the reference number and return-order steps below.
            PrefsStore.getUser(ctx).getJSONObject("data").getString("invprefix");
            // The offline reference number is the user id followed by AppUtils' timestamp string.
            salesOrder.setReferenceNumber(salesOrder.getUserName() + AppUtils.getTimestampString());

            if (salesOrder.getReturnOrder() != null) {
                // For an exchange or return, the returned order's grand total becomes the advance
                // amount.
                salesOrder.setAdvanceAmount(salesOrder.getReturnOrder().getGrandTotal());
                // The rounded grand total minus the return total is rounded again; a grand total
                // of 105.6 becomes 106, less a return of 40.25 gives 65.75, stored as 66.0. A
                // return of 120 gives -14, so the paid amount is 0.0.
                double netDue = Math.round(Math.round(salesOrder.getGrandTotal()) - salesOrder.getReturnOrder().getGrandTotal());
                salesOrder.setPaidAmount(netDue > 0 ? netDue : 0.0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ContentValues values = new ContentValues();
        values.put("order_id", salesOrder.getOrderNumber());
        values.put("bal_cred_amount", salesOrder.getCreditAmount());
        values.put("subtotal", salesOrder.getSubtotal());
        values.put("discount", salesOrder.getDiscountTotal());
        values.put("totaltax", salesOrder.getTaxTotal());
        // The date is stored as the text from AppUtils.formatDateTime, which the readers parse
        // back and deleteOldSyncedSales compares as a string.
        values.put("order_date", AppUtils.formatDateTime(salesOrder.getOrderDate()));
        values.put("order_type", salesOrder.getCustomerName());
        values.put("order_status", salesOrder.getStatus());
        // payment_amount holds the grand total rounded to a whole number, so 105.6 is stored as
        // 106, and every reader's grand total comes back whole.
        values.put("payment_amount", Math.round(salesOrder.getGrandTotal()));
        values.put("cash_amount", salesOrder.getCashAmount());
        values.put("card_amount", salesOrder.getCardAmount());
        values.put("other_amount", salesOrder.getOtherAmount());
        // The sale type is stored as sync_status, which getUnsyncedSales filters on 'N' and
        // markSaleSynced later sets to 'Y'.
        values.put("sync_status", salesOrder.getSaleType());
        values.put("redeem_points", salesOrder.getPointsUsed());
        values.put("delivery_charges", salesOrder.getDeliveryCharges());
        // A missing delivery note is stored as an empty string rather than NULL.
        if(salesOrder.getOnlineDeliveryNote() != null){
            values.put("order_address", salesOrder.getOnlineDeliveryNote());
        }else{
            values.put("order_address", "");
        }
        if(salesOrder.getOnlineOrderId() != null){
            values.put("online_order_id", salesOrder.getOnlineOrderId());
        }else{
            values.put("online_order_id", "");
        }
        // Only a remaining-points value above zero is kept; zero or a negative value is stored as
        // 0.0.
        values.put("left_redeem_points", (Double.compare(salesOrder.getPointsLeft(), Double.valueOf(0)) > 0) ? salesOrder.getPointsLeft() : 0.0);
        values.put("api_key", salesOrder.getRuleName());
        values.put("user_id", salesOrder.getUserName());
        values.put("location_id", salesOrder.getLocation());
        values.put("apply_as_coupon_disc", salesOrder.getApplyAsCouponDiscount());
        values.put("couponBal", salesOrder.getManualDiscount());
        values.put("couponRedeemedAmt", salesOrder.getDiscountValue());
        values.put("cphone", salesOrder.getCustomerPhone());
        values.put("customer", salesOrder.getCustomer());
        values.put("salescounter", salesOrder.getOrderNote());
        values.put("off_ref_no", salesOrder.getReferenceNumber());
        values.put("card_number", salesOrder.getTransactionId());
        values.put("payment_type", salesOrder.getPaymentType());
        values.put("sale_id", salesOrder.getReturnSaleId());
        values.put("current_amount_paid", salesOrder.getPaidAmount());
        values.put("previous_amount", salesOrder.getAdvanceAmount());
        values.put("customer_email", salesOrder.getCustomerId());
        values.put("customer_name", salesOrder.getCustomerAddress());
        values.put("sales_person", salesOrder.getSalesPerson());
        values.put("bill_offline", salesOrder.getSaleId());
        // A missing coupon code is stored as an empty string.
        if(salesOrder.getCouponCode() != null){
            values.put("couponCode", salesOrder.getCouponCode());
        }else{
            values.put("couponCode", "");
        }
        // With a null type or the type "NONE", the additional-discount columns are left NULL in
        // the row.
        if (salesOrder.getAdditionalDiscountType() != null && !salesOrder.getAdditionalDiscountType().equals("NONE")) {
            values.put("add_disc_amount", salesOrder.getAdditionalDiscount());
            values.put("add_disc_type", salesOrder.getAdditionalDiscountType());
            values.put("add_disc_reference", salesOrder.getAdditionalDiscountRef());
        }

        // The header and the item rows are inserted without a transaction, so rows inserted before
        // a failure stay in the tables.
        try (SQLiteDatabase db = PosDbHelper.getInstance(ctx).getWritableDatabase()) {
            // SQLiteDatabase.insert reports a failed row by returning -1 instead of throwing, so
            // such a row does not reach the catch below.
            db.insert("SALE", null, values);
            for (Product item : salesOrder.getCartItems()) {
                ContentValues itemValues = new ContentValues();
                // Each item field is written into the column that the readers read back into the
                // same setter, such as getSlug into name and getDiscount into qty.
                itemValues.put("id", item.getProductId());
                itemValues.put("order_id", salesOrder.getOrderNumber());
                itemValues.put("hsn_code", item.getSku());
                itemValues.put("name", item.getSlug());
                itemValues.put("sku", item.getName());
                itemValues.put("price", item.getWeight());
                itemValues.put("finalprice", item.getPrice());
                itemValues.put("mrp", item.getTaxRate());
                itemValues.put("qty", item.getDiscount());
                itemValues.put("barcode", item.getDescription());
                itemValues.put("tax", item.getCost());
                itemValues.put("discount", item.getMargin());
                itemValues.put("item_type", item.getStock());
                itemValues.put("pricerule_id", item.getMinQuantity());
                itemValues.put("category_id", item.getMaxQuantity());
                // Items with no selected rule get no rule_id, so the column stays NULL.
                if(item.getSelectedItem() != null){
                    itemValues.put("rule_id", item.getSelectedItem().getProductId());
                }
                itemValues.put("item_image", item.getCategory());
                itemValues.put("cat_image", item.getBrand());
                // The default variant is stored as JSON so getUnsyncedSales can rebuild it with
                // Variant.fromJson.
                itemValues.put("selected_variant", new Variant().toJson(item.getDefaultVariant()));

                if (item.getTags() != null && item.getTags().size() > 0) {
                    // Join tax names with comma
                    StringBuilder data = new StringBuilder();
                    for (String g : item.getTags()) {
                        // Each name is trimmed and prefixed with a comma, and substring(1) then
                        // drops the first comma, so [" A", "B "] is stored as "A,B".
                        data.append(",").append(g.trim());
                    }
                    itemValues.put("tax_names", data.substring(1));
                }
                if (item.getPriceHistory() != null && item.getPriceHistory().size() > 0) {
                    // Join tax rates with comma
                    StringBuilder data = new StringBuilder();
                    for (Double g : item.getPriceHistory()) {
                        // Rates are joined with Double's string form, so [9.0, 2.5] becomes
                        // "9.0,2.5" after the leading comma is dropped.
                        data.append(",").append(g);
                    }
                    itemValues.put("tax_rates", data.substring(1));
                }
                // Items are inserted in cart order under the order id assigned above.
                db.insert("SALE_PRODUCT", null, itemValues);
            }
        } catch (Exception e) {
            Log.e("db error", e.getMessage());
            e.printStackTrace();
            // False is returned on a failure, but a header already inserted is not removed.
            return false;
        }

        return true;
    }

    /** Bulk-save customer names and phones. */
    public static void saveCustomers(Context ctx, List<ShippingAddress> customers) {
        // This handle is not closed here, unlike in the other write methods.
        SQLiteDatabase db = PosDbHelper.getInstance(ctx).getWritableDatabase();
        try {
            // All customers are inserted in one transaction, so either every row is kept or none
            // is.
            db.beginTransaction();
            // CUST_ID is left unset, so SQLite assigns each new row a key; there is no duplicate
            // check, so the same name and phone saved twice become two rows.
            for (ShippingAddress c : customers) {
                ContentValues values = new ContentValues();
                values.put("CUST_NAME", c.getFirstName());
                values.put("CUST_PHONE", c.getCountry());
                db.insert("ORDER_CUST_TABLE_NAME", null, values);
            }
            // Skipped if any insert throws, in which case endTransaction in the finally rolls back
            // every row of this batch.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /** Mark the sale with the given invoice number as a complete return. */
    public static void markSaleAsCompleteReturn(Context ctx, String invoice) {
        // Any failure is printed and not passed on, so the caller cannot tell whether a row
        // changed.
        try {
            PosDbHelper helper = PosDbHelper.getInstance(ctx);
            try (SQLiteDatabase db = helper.getWritableDatabase()) {
                // Overwrites order_type, which the readers expose as the customer name. The match
                // is on invoice_num, which only markSaleSynced fills, so unsynced sales and a null
                // invoice match no row.
                db.execSQL("UPDATE SALE SET order_type = 'COMPLETERETURN' "
                        + " WHERE invoice_num = ?", new Object[]{invoice});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Update sync status and invoice number after sync. */
    public static void markSaleSynced(Context ctx, Integer orderId, String invoice) {
        // Failures are printed only, so a sale that failed to update stays 'N' and is returned
        // again by getUnsyncedSales.
        try {
            PosDbHelper helper = PosDbHelper.getInstance(ctx);
            try (SQLiteDatabase db = helper.getWritableDatabase()) {
                // Setting 'Y' removes the sale from getUnsyncedSales and makes it eligible for
                // deleteOldSyncedSales. The invoice is bound as a parameter, while the order id is
                // concatenated, so a null orderId becomes "order_id = null" and updates nothing.
                db.execSQL("UPDATE SALE SET sync_status = 'Y', invoice_num = ? "
                        + " WHERE order_id = " + orderId, new Object[]{invoice});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
