/*
 * Answers the app's JSON calls from one JSON tree that is kept in memory and changed in place.
 * `answer` first serves the calls that need no login. For the rest it looks up the store and user
 * pair that `login` saved under a random api key, works against that store, and returns null for a
 * route it does not know. Most answers carry `success` and `msg`, built by `ok` or `fail`. Stock
 * is a per-store, per-location map from barcode to quantity: sales take goods out, returns,
 * cancels and approved GRNs put them back, and stock updates move them either way. All non-private
 * methods except the constructor are synchronized, so they run one at a time on the shared tree
 * and on the session, OTP and sign-up maps.
 */
package server;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * The calls of the store stand-in (see StoreServer): login, catalogue, stock, sales, customers
 * and credit, GRN, registers, sign-up, payments. Each works on the data seeded from store.json and
 * kept while the server runs. The licence calls always refuse; payment orders stay unpaid until
 * markPaid is called.
 */
class StoreApi {

    private static final int PAGE = 10;
    private static final int LOAD_PAGE = 50;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    private final JSONObject data;
    private final Map<String, JSONObject[]> sessions = new HashMap<>();
    private final Map<String, String> otps = new HashMap<>();
    private final Map<String, JSONObject> signUps = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    StoreApi(String seed) throws JSONException {
        data = new JSONObject(seed);
    }

    /** The central panel's answer to a store code: the url of the store's server, this one. */
    synchronized JSONObject storeUrl(String storeCode, String url) throws JSONException {
        if (find(list(data, "stores"), "store_code", storeCode) == null) {
            return fail("No store with code " + storeCode + ".");
        }
        return ok("").put("data", new JSONObject().put("url", url));
    }

    /** The answer to one call, or null when there is no such call. */
    synchronized JSONObject answer(String route, JSONObject in, String apiKey) throws JSONException {
        switch (route) {
            case "paymentapi/duedays":
                return fail("Your subscription has ended. Renew it to go on billing.");
            case "retailerapi/trialcheck":
                return fail("The trial period of this store has ended.");
            case "retailerapi/isactive":
                return fail("This store is not active.");
            case "user/login":
                return login(in);
            case "customerapi/createnew":
                return signUp(in);
            case "customerapi/resendotp":
                return sendOtp(in.optString("phone"), "verifyPWD".equals(in.optString("type")));
            case "customerapi/validateotp":
                return checkOtp(in);
            case "customerapi/updatepwd":
                return changePassword(in);
            case "reqtoreg":
                list(data, "requests").put(in);
                return ok("Thank you, " + in.optString("name") + ". We will call you on " + in.optString("phone") + ".");
            case "getpage":
                String page = page(in.optString("pagename"));
                return page == null ? fail("No such page.") : ok("").put("data", new JSONObject().put("content", page));
            case "customerapi/contactus":
                list(data, "messages").put(in);
                return ok("Thank you, " + in.optString("name") + ". We will write to you at " + in.optString("email") + ".");
            case "paymentapi/plans":
                return ok("").put("data", list(data, "plans"));
            case "paymentapi/pretransaction":
                return preTransaction(in);
            case "paymentapi/verifytransaction":
                return verifyTransaction(in);
            case "paymentapi/history":
                return paymentHistory(in);
        }
        JSONObject[] session = sessions.get(apiKey);
        if (session == null) {
            return fail("Please log in again.");
        }
        JSONObject store = session[0];
        JSONObject user = session[1];
        String location = user.optString("location_id");
        switch (route) {
            case "retailerapi/createstore":
                return createStore(store, user, in);
            case "retailerapi/fetchsalesregister":
                return salesPersons(store);
            case "retailerapi/createsalesregister":
                return addSalesPerson(store, in);
            case "retailerapi/updatedevicetoken":
                user.put("device_token", in.optString("token")).put("installation_id", in.optString("installation_id"));
                return ok("Token saved.");
            case "customerapi/saveconfig":
                if (in.optString("configkey").isEmpty()) {
                    return fail("No setting given.");
                }
                store.getJSONObject("configs").put(in.getString("configkey"), in.optString("configvalue"));
                return ok("Saved.");
            case "user/suppliers":
                return ok("").put("data", list(store, "suppliers"));
            case "items/load":
                return loadItems(store, location, in.optInt("page", 1));
            case "items/create":
                return saveItem(store, in);
            case "items/checkbarcode":
                boolean taken = find(list(store, "products"), "barcode", in.optString("barcode")) != null;
                return new JSONObject().put("success", taken).put("msg", taken ? "Barcode in use." : "Barcode free.");
            case "items/stockcheck":
                if (find(list(store, "products"), "barcode", in.optString("bcode")) == null) {
                    return fail("No product with barcode " + in.optString("bcode") + ".");
                }
                return ok("").put("stocks", new JSONArray().put(new JSONObject().put("location_id", in.optString("locid"))
                        .put("quantity", stock(store, in.optString("locid")).optDouble(in.optString("bcode"), 0))));
            case "stockupdate":
                return updateStock(store, in);
            case "sales/create":
                return createSale(store, user, in);
            case "sales/salesreturn":
                return returnSale(store, user, in);
            case "sales/returnorder":
                return closeSale(store, in.optString("sale_id"), in.optString("sale_status", "RETURN"));
            case "sales/cancel":
                return message(closeSale(store, in.optString("sale_id"), "CANCELLED"));
            case "sales/editinvoice":
                return editSale(store, in);
            case "sales/loadorder":
                return loadSale(store, in.optString("orderno"));
            case "sales/fetchorders":
                return sales(store, in);
            case "customerapi/searchbycustomer":
                return searchCustomers(store, in.optString("searchterm"), in.optString("searchby"));
            case "customerapi/loadcustomer":
                return loadCustomer(store, in.optString("phone"));
            case "customerapi/create":
                return addMembership(store, in);
            case "customerapi/history":
                return customerHistory(store, in.optString("phone"));
            case "customerapi/applycoupon":
                JSONObject coupon = find(list(store, "coupons"), "code", in.optString("coupon"));
                if (coupon == null || !coupon.optBoolean("active")) {
                    return fail("This coupon is not valid.");
                }
                return ok("Coupon applied.").put("data", new JSONObject().put("discount", coupon.optDouble("discount"))
                        .put("type", coupon.optString("type")));
            case "customerapi/notifycustomer":
                return sendBill(store, in.optString("phone"), in.optString("email"));
            case "customerapi/creditpayments":
                return creditPayments(store, in);
            case "customerapi/updatecredit":
                return payCredit(store, in);
            case "creditnoteapi/create":
                return createCreditNote(store, in);
            case "creditnoteapi/apply":
                JSONObject note = find(list(store, "credit_notes"), "creditnote_no", in.optString("crdnoteno"));
                if (note == null || note.has("used_in") || !note.optString("invoice").equals(in.optString("invoiceno"))) {
                    return fail("This credit note is not valid for invoice " + in.optString("invoiceno") + ".");
                }
                return ok("Credit note applied.").put("credit_amt", note.optDouble("amount"));
            case "onlineordersapi/fetch":
                return onlineOrders(store, in.optString("location"));
            case "salesregisterapi/fetchopeningtill":
                return till(store, location);
            case "salesregisterapi/saveopenregister":
            case "salesregisterapi/savecloseregister":
                return saveTill(store, in, route.endsWith("closeregister"));
            case "salesregisterapi/create":
                return requestStock(store, in);
            case "grnapi/fetch":
                JSONObject grn = find(list(store, "grns"), "grn_no", in.optString("grn_num"));
                return message(grn == null ? fail("No GRN " + in.optString("grn_num") + ".") : ok("").put("data", grn));
            case "grnapi/update":
                return message(updateGrn(store, in));
            case "paymentapi/fetchhistory":
                return subscriptionOrders(store);
            case "paymentapi/generateordertoken":
                return orderToken(store, in);
            case "paymentapi/verifyorder":
                JSONObject order = find(list(data, "orders"), "order_no", in.optString("order_id"));
                return order != null && order.optBoolean("paid") ? ok("Payment received.") : fail("Payment not received yet.");
        }
        return null;
    }

    /** Sets a payment order paid, as the payment gateway would. */
    synchronized void markPaid(String orderNo) throws JSONException {
        JSONObject order = find(list(data, "orders"), "order_no", orderNo);
        if (order != null) {
            order.put("paid", true).put("paid_time", now());
        }
    }

    synchronized String otpSentTo(String phone) {
        return otps.get(phone);
    }

    synchronized String lastOrder() throws JSONException {
        JSONArray orders = list(data, "orders");
        return orders.length() == 0 ? null : orders.getJSONObject(orders.length() - 1).getString("order_no");
    }

    /** The HTML page whose name starts with the given name, or null. */
    synchronized String page(String name) {
        Iterator<String> names = data.optJSONObject("pages").keys();
        while (!name.isEmpty() && names.hasNext()) {
            String key = names.next();
            if (key.startsWith(name)) {
                return data.optJSONObject("pages").optString(key);
            }
        }
        return null;
    }

    private JSONObject login(JSONObject in) throws JSONException {
        JSONObject store = find(list(data, "stores"), "store_code", in.optString("storecode"));
        if (store == null) {
            return fail("No store with code " + in.optString("storecode") + ".");
        }
        JSONObject user = find(list(store, "users"), "username", in.optString("username"));
        if (user == null || !user.optString("pwd").equals(in.optString("pwd"))) {
            return fail("Wrong username or password.");
        }
        String apiKey = UUID.randomUUID().toString().replace("-", "");
        sessions.put(apiKey, new JSONObject[] {store, user});
        JSONObject account = new JSONObject(user.toString());
        account.remove("pwd");
        account.put("apikey", apiKey).put("storeLocs", list(store, "locations"));
        JSONObject location = find(list(store, "locations"), "loc_id", user.optString("location_id"));
        account.put("location_code", location == null ? "" : location.optString("location_code"))
                .put("online_url", location == null ? "null" : location.optString("online_url"));
        JSONObject configs = new JSONObject(data.getJSONObject("configs").toString());
        JSONObject own = store.optJSONObject("configs");
        for (Iterator<String> keys = own == null ? new JSONObject().keys() : own.keys(); keys.hasNext(); ) {
            String key = keys.next();
            configs.put(key, own.get(key));
        }
        return ok("Welcome, " + user.optString("name") + ".").put("data", account).put("configs", configs)
                .put("permission_array", data.getJSONObject("roles").optJSONObject(user.optString("rid")))
                .put("contact_us", data.getJSONObject("contact_us"))
                .put("customer_rewards", list(store, "customer_rewards")).put("salesexes", list(store, "salesexes"));
    }

    private JSONObject createStore(JSONObject store, JSONObject user, JSONObject in) throws JSONException {
        if (in.optString("location_name").isEmpty()) {
            return fail("Give the store a name.");
        }
        JSONArray locations = list(store, "locations");
        int id = nextId(locations, "loc_id");
        locations.put(new JSONObject().put("loc_id", id).put("loc_name", in.getString("location_name"))
                .put("location_code", "L" + id).put("online_url", "").put("address", in.optString("address"))
                .put("gst_no", in.optString("gst_no")).put("brand", in.optString("brand")));
        user.put("location_id", id);
        return ok("Store " + in.getString("location_name") + " is ready.");
    }

    private JSONObject salesPersons(JSONObject store) throws JSONException {
        JSONArray rows = new JSONArray();
        for (JSONObject user : items(list(store, "users"))) {
            JSONObject location = find(list(store, "locations"), "loc_id", user.optString("location_id"));
            rows.put(new JSONObject().put("username", user.optString("username"))
                    .put("location_name", location == null ? "" : location.optString("loc_name")));
        }
        return ok(rows.length() + " sales persons.").put("data", rows);
    }

    private JSONObject addSalesPerson(JSONObject store, JSONObject in) throws JSONException {
        String name = in.optString("name");
        if (name.isEmpty() || in.optString("password").isEmpty()) {
            return fail("Give a name and a password.");
        }
        if (find(list(store, "users"), "username", name) != null) {
            return fail("The name " + name + " is taken.");
        }
        list(store, "users").put(new JSONObject().put("id", nextId(list(store, "users"), "id")).put("username", name)
                .put("pwd", in.getString("password")).put("name", name).put("rid", 2)
                .put("location_id", in.optString("loc_id")));
        return ok("Sales person " + name + " added.");
    }

    /** A product added or edited on a device: kept under its barcode, a new one gets the next id. */
    private JSONObject saveItem(JSONObject store, JSONObject in) throws JSONException {
        if (in.optString("barcode").isEmpty() || in.optString("name").isEmpty()) {
            return fail("A product needs a name and a barcode.");
        }
        JSONArray products = list(store, "products");
        JSONObject item = find(products, "barcode", in.getString("barcode"));
        if (item == null) {
            int id = 0;
            for (int i = 0; i < products.length(); i++) {
                id = Math.max(id, products.getJSONObject(i).optInt("id"));
            }
            item = new JSONObject().put("id", id + 1);
            products.put(item);
        }
        for (String key : new String[]{"name", "sku", "hsn_code", "barcode", "mrp", "finalprice", "costprice", "discount", "tax_group_id",
                "category_id", "item_type", "pricerule_id"}) {
            if (in.has(key)) {
                item.put(key, in.get(key));
            }
        }
        return ok("Product " + item.getString("name") + " saved.").put("id", item.getInt("id"));
    }

    private JSONObject loadItems(JSONObject store, String location, int page) throws JSONException {
        JSONArray products = list(store, "products");
        JSONArray rows = new JSONArray();
        for (int i = Math.max(0, (page - 1) * LOAD_PAGE); i < Math.min(products.length(), page * LOAD_PAGE); i++) {
            JSONObject item = new JSONObject(products.getJSONObject(i).toString());
            JSONObject group = find(list(store, "tax_group"), "id", item.optString("tax_group_id"));
            double rate = group == null ? 0 : group.optDouble("taxrate", 0);
            item.put("tax", rate).put("price", round(item.optDouble("finalprice", 0) / (1 + rate / 100)))
                    .put("tax_names", new JSONArray().put("CGST").put("SGST"))
                    .put("tax_rates", new JSONArray().put(rate / 2).put(rate / 2))
                    .put("qty", stock(store, location).optDouble(item.optString("barcode"), 0));
            // The product's own price, then those of its other batches, each as the app reads it, and its
            // variants (none unless it has some).
            List<JSONObject> batches = items(item.optJSONArray("batches"));
            batches.add(0, item);
            JSONArray prices = new JSONArray();
            for (JSONObject batch : batches) {
                prices.put(new JSONObject().put("mrp", batch.optDouble("finalprice", 0)).put("actualMrp", batch.optDouble("mrp", 0))
                        .put("pricebftx", round(batch.optDouble("finalprice", 0) / (1 + rate / 100)))
                        .put("costprice", batch.optDouble("costprice", 0)));
            }
            item.put("prices", prices);
            list(item, "variants_info");
            rows.put(item);
        }
        return ok("").put("data", rows).put("total_pages", pages(products.length(), LOAD_PAGE))
                .put("rules", list(store, "rules")).put("categories", list(store, "categories"))
                .put("tax_group", list(store, "tax_group"));
    }

    private JSONObject updateStock(JSONObject store, JSONObject in) throws JSONException {
        int sign = "OUTWARD".equalsIgnoreCase(in.optString("adjust_type")) ? -1 : 1;
        JSONObject stock = stock(store, in.optString("stock_location"));
        int done = 0;
        int unknown = 0;
        for (JSONObject code : items(in.optJSONArray("barcodes"))) {
            if (find(list(store, "products"), "barcode", code.optString("code")) == null) {
                unknown++;
            } else {
                stock.put(code.getString("code"), stock.optDouble(code.getString("code"), 0) + sign * code.optDouble("qty", 0));
                done++;
            }
        }
        if (done == 0) {
            return fail("None of the barcodes is a product of this store.");
        }
        JSONObject supplier = find(list(store, "suppliers"), "supplier_id", in.optString("supplierid"));
        return ok(done + " items updated" + (supplier == null ? "" : " with " + supplier.optString("supplier_name"))
                + (unknown > 0 ? ", " + unknown + " unknown barcodes left out." : "."));
    }

    private JSONObject createSale(JSONObject store, JSONObject user, JSONObject in) throws JSONException {
        JSONArray sales = list(store, "sales");
        int id = sales.length() + 1;
        String invoice = optConfig(store, "sales_invoice_format") + String.format(Locale.ROOT, "%05d", id);
        JSONObject sale = new JSONObject().put("sale_id", id).put("invoice_num", invoice).put("sale_time", now())
                .put("location", in.optString("location", user.optString("location_id"))).put("status", "COMPLETED")
                .put("order", in);
        sales.put(sale);
        move(store, sale, -1);
        if (!in.optString("cphone").isEmpty()) {
            JSONObject customer = customer(store, in.getString("cphone"), in.optString("customer"));
            customer.put("reward_points", customer.optInt("reward_points") - in.optInt("points_used")
                    + (int) (amount(in) / 100));
            if (in.optDouble("pendingAmountByCredMethod", 0) > 0) {
                ledger(customer, "Invoice " + invoice, in.getDouble("pendingAmountByCredMethod"), 0);
            }
        }
        JSONObject online = find(list(store, "online_orders"), "sale_id", in.optString("online_order_id"));
        if (online != null) {
            online.put("billed_in", invoice);
        }
        JSONObject discounts = in.optJSONObject("additional_discount");
        for (Iterator<String> keys = discounts == null ? new JSONObject().keys() : discounts.keys(); keys.hasNext(); ) {
            JSONObject discount = discounts.getJSONObject(keys.next());
            JSONObject note = find(list(store, "credit_notes"), "creditnote_no", discount.optString("reference"));
            if ("creditnote".equals(discount.optString("type")) && note != null) {
                note.put("used_in", invoice);
            }
        }
        return ok("Invoice " + invoice + " saved.").put("invoice_num", invoice).put("sale_id", id);
    }

    private JSONObject returnSale(JSONObject store, JSONObject user, JSONObject in) throws JSONException {
        JSONObject returned = closeSale(store, in.optString("sale_id"), "RETURNED");
        return returned.getBoolean("success") ? createSale(store, user, in) : returned;
    }

    /** Ends a completed sale as returned or cancelled, and puts its goods back in stock. */
    private JSONObject closeSale(JSONObject store, String saleId, String status) throws JSONException {
        JSONObject sale = find(list(store, "sales"), "sale_id", saleId);
        if (sale == null) {
            return fail("No sale " + saleId + ".");
        }
        if (!"COMPLETED".equals(sale.optString("status"))) {
            return fail("Invoice " + sale.optString("invoice_num") + " is already " + sale.optString("status") + ".");
        }
        sale.put("status", status);
        move(store, sale, 1);
        return ok("Invoice " + sale.optString("invoice_num") + " is now " + status + ".");
    }

    private JSONObject editSale(JSONObject store, JSONObject in) throws JSONException {
        JSONObject sale = find(list(store, "sales"), "sale_id", in.optString("sale_id"));
        if (sale == null || !"COMPLETED".equals(sale.optString("status"))) {
            return fail("This invoice can't be edited.");
        }
        move(store, sale, 1);
        sale.put("order", in);
        move(store, sale, -1);
        return ok("Invoice " + sale.optString("invoice_num") + " updated.").put("invoice_num", sale.optString("invoice_num"));
    }

    private JSONObject loadSale(JSONObject store, String invoice) throws JSONException {
        JSONObject sale = find(list(store, "sales"), "invoice_num", invoice.replace("#", "").trim());
        if (sale == null) {
            return fail("No invoice " + invoice + ".");
        }
        JSONObject order = sale.getJSONObject("order");
        JSONArray rows = new JSONArray();
        JSONObject rule = null;
        for (JSONObject line : lines(order)) {
            JSONObject row = new JSONObject(line.toString());
            for (String key : new String[] {"id", "pricerule_id", "category_id"}) {
                row.put(key, line.optInt(key));
            }
            for (String key : new String[] {"qty", "price", "finalprice", "discount", "mrp"}) {
                row.put(key, line.optDouble(key, 0));
            }
            rows.put(row);
            if (rule == null && line.has("rule_applied")) {
                rule = find(list(store, "rules"), "rule_id", line.optString("rule_applied"));
            }
        }
        JSONArray details = new JSONArray();
        double additional = 0;
        JSONObject discounts = order.optJSONObject("additional_discount");
        for (Iterator<String> keys = discounts == null ? new JSONObject().keys() : discounts.keys(); keys.hasNext(); ) {
            JSONObject discount = discounts.getJSONObject(keys.next());
            details.put(discount);
            additional += "additional".equals(discount.optString("group")) ? discount.optDouble("discount", 0) : 0;
        }
        JSONObject customer = find(list(store, "customers"), "phone", order.optString("cphone"));
        return ok("").put("data", rows).put("sale_id", sale.getInt("sale_id")).put("rules", rule)
                .put("customer", new JSONObject().put("amount", amount(order)).put("phone_number", order.optString("cphone"))
                        .put("person_id", customer == null ? "" : customer.optString("person_id")))
                .put("sales_data", new JSONObject().put("additional_disc", additional)
                        .put("discount_detail", details.toString()));
    }

    private JSONObject sales(JSONObject store, JSONObject in) throws JSONException {
        LocalDate from = day(in.optString("from_date"), LocalDate.MIN);
        LocalDate to = day(in.optString("to_date"), LocalDate.MAX);
        String type = in.optString("salestype", "all");
        List<JSONObject> rows = new ArrayList<>();
        List<JSONObject> sales = items(list(store, "sales"));
        for (int i = sales.size() - 1; i >= 0; i--) {
            JSONObject sale = sales.get(i);
            JSONObject payments = sale.getJSONObject("order").optJSONObject("payments");
            String paidBy = payments == null ? "" : payments.optString("payment_type");
            LocalDate date = LocalDateTime.parse(sale.getString("sale_time"), TIME).toLocalDate();
            if (sale.optString("location").equals(in.optString("location")) && !date.isBefore(from) && !date.isAfter(to)
                    && ("all".equalsIgnoreCase(type) || type.equalsIgnoreCase(paidBy))) {
                rows.add(new JSONObject().put("payment_amount", amount(sale.getJSONObject("order")))
                        .put("payment_type", paidBy).put("invoice_date", date.format(DAY))
                        .put("invoice_no", sale.getString("invoice_num")).put("transaction_status", sale.getString("status"))
                        .put("bill_amount", payments == null ? 0 : payments.optDouble("subtotal", 0)));
            }
        }
        return ok(rows.size() + " sales.").put("sales_count", pages(rows.size(), PAGE))
                .put("data", in.has("pageseq") ? page(rows, in.optInt("pageseq", 1)) : new JSONArray(rows));
    }

    private JSONObject searchCustomers(JSONObject store, String term, String by) throws JSONException {
        JSONArray suggestions = new JSONArray();
        for (JSONObject customer : items(list(store, "customers"))) {
            boolean match = "name".equals(by)
                    ? customer.optString("name").toLowerCase(Locale.ROOT).contains(term.toLowerCase(Locale.ROOT))
                    : customer.optString("phone").startsWith(term);
            if (match && !term.isEmpty() && suggestions.length() < 8) {
                suggestions.put(new JSONObject().put("name", customer.optString("name")).put("phone", customer.optString("phone")));
            }
        }
        return ok(suggestions.length() + " customers.").put("suggestions", suggestions);
    }

    private JSONObject loadCustomer(JSONObject store, String phone) throws JSONException {
        JSONObject customer = find(list(store, "customers"), "phone", phone);
        if (customer == null) {
            return fail("No customer with phone " + phone + ".");
        }
        double total = 0;
        for (JSONObject sale : customerSales(store, phone)) {
            total += amount(sale.getJSONObject("order"));
        }
        JSONObject plan = find(list(store, "customer_rewards"), "pkg_id", customer.optString("pkg_id"));
        return ok("").put("data", new JSONObject().put("total", round(total))
                .put("reward_points", customer.optInt("reward_points")).put("reward_amt", customer.optInt("reward_points"))
                .put("pkgName", plan == null ? "" : plan.optString("pkg_name")).put("membcard_no", customer.optString("membcard_no")));
    }

    private JSONObject addMembership(JSONObject store, JSONObject in) throws JSONException {
        String number = in.optString("membership_no");
        JSONObject holder = find(list(store, "customers"), "membcard_no", number);
        if (number.isEmpty() || in.optString("phone").isEmpty()) {
            return fail("Give the membership number and the phone.");
        }
        if (holder != null && !holder.optString("phone").equals(in.optString("phone"))) {
            return fail("Membership " + number + " belongs to another customer.");
        }
        customer(store, in.getString("phone"), in.optString("name")).put("membcard_no", number)
                .put("pkg_id", in.optString("reward_pkg_id"));
        return ok("Membership " + number + " saved for " + in.optString("phone") + ".");
    }

    private JSONObject customerHistory(JSONObject store, String phone) throws JSONException {
        JSONObject customer = find(list(store, "customers"), "phone", phone);
        if (customer == null) {
            return fail("No customer with phone " + phone + ".");
        }
        double balance = 0;
        for (JSONObject card : items(list(customer, "giftcards"))) {
            balance += card.optDouble("value", 0);
        }
        JSONArray sales = new JSONArray();
        for (JSONObject sale : customerSales(store, phone)) {
            JSONObject location = find(list(store, "locations"), "loc_id", sale.optString("location"));
            JSONObject payments = sale.getJSONObject("order").optJSONObject("payments");
            sales.put(new JSONObject().put("sale_time", sale.getString("sale_time")).put("invoice_number", sale.getString("invoice_num"))
                    .put("net_total", amount(sale.getJSONObject("order")))
                    .put("location_name", location == null ? "" : location.optString("loc_name"))
                    .put("payment_type", payments == null ? "" : payments.optString("payment_type")));
        }
        return ok("").put("totalBalance", round(balance)).put("giftcards", list(customer, "giftcards")).put("sales", sales);
    }

    private JSONObject sendBill(JSONObject store, String phone, String email) throws JSONException {
        List<JSONObject> sales = customerSales(store, phone);
        if (sales.isEmpty()) {
            return fail("No bill for " + phone + ".");
        }
        String invoice = sales.get(sales.size() - 1).getString("invoice_num");
        System.out.println("Store stand-in: bill " + invoice + " sent to " + phone + ", " + email);
        return ok("Bill " + invoice + " sent to " + phone + ", " + email + ".");
    }

    private JSONObject creditPayments(JSONObject store, JSONObject in) throws JSONException {
        LocalDate from = day(in.optString("from_date"), LocalDate.MIN);
        LocalDate to = day(in.optString("to_date"), LocalDate.MAX);
        String phone = in.optString("phone");
        List<JSONObject> rows = new ArrayList<>();
        double balance = 0;
        for (JSONObject customer : items(list(store, "customers"))) {
            if (!phone.isEmpty() && !phone.equals(customer.optString("phone"))) {
                continue;
            }
            for (JSONObject entry : items(list(customer, "ledger"))) {
                LocalDate date = LocalDateTime.parse(entry.getString("time"), TIME).toLocalDate();
                balance += entry.optDouble("credit_amt", 0) - entry.optDouble("debit_amt", 0);
                if (!date.isBefore(from) && !date.isAfter(to)) {
                    rows.add(new JSONObject(entry.toString()).put("cdate", date.format(DAY)));
                }
            }
        }
        return ok(rows.size() + " entries.").put("recordscount", pages(rows.size(), PAGE)).put("balance", round(balance))
                .put("data", page(rows, in.optInt("pageseq", 1)));
    }

    private JSONObject payCredit(JSONObject store, JSONObject in) throws JSONException {
        JSONObject customer = find(list(store, "customers"), "phone", in.optString("phone"));
        double paid = in.optDouble("paid_amt", 0);
        double balance = customer == null ? 0 : balance(customer);
        if (paid <= 0 || paid > balance + 0.005) {
            return fail("Enter an amount up to the balance of " + round(balance) + ".");
        }
        ledger(customer, "Payment received", 0, paid);
        return ok("Received " + round(paid) + ". Balance " + round(balance - paid) + ".");
    }

    private JSONObject createCreditNote(JSONObject store, JSONObject in) throws JSONException {
        double total = 0;
        for (JSONObject line : lines(in)) {
            total += line.optDouble("finalprice", 0) * line.optDouble("qty", 0);
        }
        if (total <= 0) {
            return fail("Add the returned items first.");
        }
        JSONArray notes = list(store, "credit_notes");
        String number = "CN" + (notes.length() + 1);
        notes.put(new JSONObject().put("creditnote_no", number).put("amount", round(total))
                .put("invoice", in.optString("refinvno")).put("sale_id", in.optString("sale_id")).put("order", in));
        return ok("Credit note " + number + " of " + round(total) + " made.").put("creditnote_no", number);
    }

    private JSONObject onlineOrders(JSONObject store, String location) throws JSONException {
        JSONArray rows = new JSONArray();
        for (JSONObject order : items(list(store, "online_orders"))) {
            if (order.optString("location_id").equals(location) && !order.has("billed_in")) {
                rows.put(order);
            }
        }
        return ok(rows.length() == 0 ? "No online orders." : rows.length() + " online orders.").put("data", rows);
    }

    private JSONObject till(JSONObject store, String location) throws JSONException {
        JSONObject till = find(list(store, "registers"), "key", location + "/" + LocalDate.now());
        JSONObject info = new JSONObject().put("opening_till", 0).put("closing_till", 0)
                .put("opening_till_denom", JSONObject.NULL).put("closing_till_denom", JSONObject.NULL);
        for (Iterator<String> keys = till == null ? new JSONObject().keys() : till.keys(); keys.hasNext(); ) {
            String key = keys.next();
            info.put(key, till.get(key));
        }
        return ok("").put("info", info);
    }

    private JSONObject saveTill(JSONObject store, JSONObject in, boolean closing) throws JSONException {
        String key = in.optString("location_id") + "/" + LocalDate.now();
        JSONObject till = find(list(store, "registers"), "key", key);
        if (closing && till == null) {
            return fail("Open the register first.");
        }
        if (till == null) {
            list(store, "registers").put(till = new JSONObject().put("key", key));
        }
        int total = 0;
        StringBuilder counts = new StringBuilder();
        for (JSONObject denomination : items(in.optJSONArray("demon_data"))) {
            total += denomination.optInt("denom") * denomination.optInt("count");
            if (denomination.optInt("count") > 0) {
                counts.append(counts.length() > 0 ? ";" : "").append(denomination.optInt("denom")).append(':')
                        .append(denomination.optInt("count"));
            }
        }
        String side = closing ? "closing_till" : "opening_till";
        till.put(side, total).put(side + "_denom", counts.toString()).put(side + "_by", in.optString("emp_id"));
        return ok((closing ? "Closing" : "Opening") + " till of " + total + " saved.");
    }

    private JSONObject requestStock(JSONObject store, JSONObject in) throws JSONException {
        List<JSONObject> lines = lines(in);
        if (lines.isEmpty()) {
            return fail("Add items to the request.");
        }
        JSONArray requests = list(store, "stock_requests");
        requests.put(new JSONObject().put("id", requests.length() + 1).put("time", now()).put("request", in));
        return ok("Stock request " + requests.length() + " sent with " + lines.size() + " items.");
    }

    private JSONObject updateGrn(JSONObject store, JSONObject in) throws JSONException {
        JSONObject grn = find(list(store, "grns"), "grn_id", in.optString("grn_id"));
        if (grn == null) {
            return fail("No GRN " + in.optString("grn_id") + ".");
        }
        if ("1".equals(grn.optString("is_approved"))) {
            return fail("GRN " + grn.optString("grn_no") + " is already approved.");
        }
        JSONObject stock = stock(store, grn.optString("location_id"));
        for (JSONObject item : items(in.optJSONArray("items"))) {
            JSONObject line = find(list(grn, "items"), "item_id", item.optString("item_id"));
            if (line != null) {
                line.put("received_qty", item.optDouble("received_qty", 0));
                stock.put(line.optString("ean"), stock.optDouble(line.optString("ean"), 0) + item.optDouble("received_qty", 0));
            }
        }
        grn.put("comment", in.optString("comment")).put("is_approved", "1");
        return ok("GRN " + grn.optString("grn_no") + " saved.");
    }

    private JSONObject preTransaction(JSONObject in) throws JSONException {
        JSONObject store = find(list(data, "stores"), "store_code", in.optString("unqstorecode"));
        if (store == null) {
            return fail("No store with code " + in.optString("unqstorecode") + ".");
        }
        JSONObject plan = store.optJSONObject("plan");
        JSONObject order = newOrder(store, "plan", in.has("amount") ? in.getDouble("amount") : plan == null ? 0 : plan.optDouble("amount", 0))
                .put("days", in.optInt("days", 30));
        String amount = String.format(Locale.ROOT, "%.2f", order.getDouble("amount"));
        String merchant = "STANDIN" + store.getString("store_code");
        return ok("").put("MID", merchant).put("ORDER_ID", order.getString("order_no")).put("CHANNEL_ID", "WAP")
                .put("TXN_AMOUNT", amount).put("WEBSITE", "DEFAULT").put("INDUSTRY_TYPE_ID", "Retail")
                .put("CALLBACK_URL", "api/paymentapi/verifytransaction").put("CUST_ID", store.getString("store_code"))
                .put("FETE_ORDER_NO", order.getString("order_no"))
                .put("CHECKSUMHASH", sha256(merchant + "|" + order.getString("order_no") + "|" + amount));
    }

    private JSONObject verifyTransaction(JSONObject in) throws JSONException {
        JSONObject order = find(list(data, "orders"), "order_no", in.optString("FETE_ORDER_NO"));
        boolean paid = order != null && order.optBoolean("paid");
        JSONObject answer = new JSONObject().put("IS_CHECKSUM_VALID", paid ? "Y" : "N").put("msg", paid
                ? "Payment for order " + order.getString("order_no") + " received." : "This payment was not received.");
        if (paid) {
            LocalDate from = LocalDateTime.parse(order.getString("time"), TIME).toLocalDate();
            int days = order.optInt("days", 30);
            answer.put("days", String.valueOf(days)).put("order_date", from.format(DAY)).put("last_date", from.plusDays(days).format(DAY));
        }
        return answer;
    }

    private JSONObject paymentHistory(JSONObject in) throws JSONException {
        JSONObject store = find(list(data, "stores"), "store_code", in.optString("store_code"));
        if (store == null) {
            return fail("No store with code " + in.optString("store_code") + ".");
        }
        LocalDate from = day(in.optString("start_date"), LocalDate.MIN);
        LocalDate to = day(in.optString("end_date"), LocalDate.MAX);
        JSONArray rows = new JSONArray();
        boolean paid = false;
        for (JSONObject order : plans(store)) {
            paid |= order.optBoolean("paid");
            LocalDate date = LocalDateTime.parse(order.getString("time"), TIME).toLocalDate();
            if (!date.isBefore(from) && !date.isAfter(to)) {
                rows.put(new JSONObject().put("order_no", order.getString("order_no")).put("payment_date", order.getString("time"))
                        .put("total_amt", order.getDouble("amount")).put("payment_status", order.optBoolean("paid") ? 1 : 0));
            }
        }
        JSONObject plan = store.optJSONObject("plan");
        JSONObject answer = ok("").put("due_amount", paid || plan == null ? 0 : plan.optDouble("amount", 0));
        return rows.length() > 0 ? answer.put("data", rows) : answer;
    }

    private JSONObject subscriptionOrders(JSONObject store) throws JSONException {
        JSONArray rows = new JSONArray();
        JSONObject plan = store.optJSONObject("plan");
        for (JSONObject order : plans(store)) {
            boolean paid = order.optBoolean("paid");
            rows.put(new JSONObject().put("order_no", order.getString("order_no")).put("amt_paid", paid ? order.getDouble("amount") : 0)
                    .put("order_status", paid ? "SUCCESS" : "PENDING").put("pkg_type", plan == null ? "" : plan.optString("pkg_type"))
                    .put("pg_payment_id", paid ? "PG" + order.getString("order_no") : "")
                    .put("order_date", LocalDateTime.parse(order.getString("time"), TIME)
                            .format(DateTimeFormatter.ofPattern("yyyy-dd-MM hh:mm:ss "))));
        }
        return ok(rows.length() + " orders.").put("data", rows);
    }

    private JSONObject orderToken(JSONObject store, JSONObject in) throws JSONException {
        double amount;
        try {
            amount = Double.parseDouble(in.optString("order_amount").replaceAll("[^0-9.]", ""));
        } catch (NumberFormatException e) {
            return fail("No amount given.");
        }
        JSONObject order = newOrder(store, "upi", amount);
        String upi = "upi://pay?pa=" + optConfig(store, "upi_id") + "&pn=" + optConfig(store, "company").replace(' ', '+')
                + "&am=" + String.format(Locale.ROOT, "%.2f", amount) + "&cu=" + in.optString("order_currency", "INR")
                + "&tr=" + order.getString("order_no");
        try {
            BitMatrix matrix = new QRCodeWriter().encode(upi, BarcodeFormat.QR_CODE, 240, 240);
            BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
            for (int x = 0; x < matrix.getWidth(); x++) {
                for (int y = 0; y < matrix.getHeight(); y++) {
                    image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            return ok("").put("order_id", order.getString("order_no"))
                    .put("qrcode", "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray()));
        } catch (WriterException | IOException e) {
            return fail("The QR code could not be made.");
        }
    }

    private JSONObject signUp(JSONObject in) throws JSONException {
        String phone = in.optString("phone");
        if (phone.isEmpty() || in.optString("password").isEmpty()) {
            return fail("Give a phone number and a password.");
        }
        if (!usersWithPhone(phone).isEmpty()) {
            return fail("The phone " + phone + " is already registered.");
        }
        signUps.put(phone, in);
        return sendOtp(phone, false);
    }

    /** Makes a new OTP for the phone; the text message it stands for goes to the console. */
    private JSONObject sendOtp(String phone, boolean forPassword) throws JSONException {
        if (forPassword ? usersWithPhone(phone).isEmpty() : !signUps.containsKey(phone)) {
            return fail("No account is waiting for the phone " + phone + ".");
        }
        String otp = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        otps.put(phone, otp);
        System.out.println("Store stand-in: OTP " + otp + " sent to " + phone);
        return ok("The OTP was sent to " + phone + ".");
    }

    private JSONObject checkOtp(JSONObject in) throws JSONException {
        String phone = in.optString("phone");
        if (!in.optString("otp").equals(otps.get(phone))) {
            return fail("Wrong OTP.");
        }
        if ("verifyPWD".equals(in.optString("type"))) {
            return ok("OTP verified.");
        }
        otps.remove(phone);
        JSONObject form = signUps.remove(phone);
        if (form == null) {
            return fail("No sign-up for the phone " + phone + ".");
        }
        JSONArray stores = list(data, "stores");
        String code = (form.optString("company_name").replaceAll("[^A-Za-z]", "") + "XX").substring(0, 2)
                .toUpperCase(Locale.ROOT) + (1001 + stores.length());
        JSONObject owner = new JSONObject().put("id", 1).put("username", phone).put("pwd", form.getString("password"))
                .put("name", form.optString("name")).put("rid", 1).put("location_id", 0).put("phone", phone)
                .put("email", form.optString("email")).put("canCancelInvoice", 1);
        stores.put(new JSONObject().put("store_code", code).put("users", new JSONArray().put(owner))
                .put("configs", new JSONObject().put("company", form.optString("company_name")).put("phone", phone)
                        .put("business_type", form.optString("business_type"))));
        return ok("Your store " + code + " is ready.").put("store_code", code);
    }

    private JSONObject changePassword(JSONObject in) throws JSONException {
        String phone = in.optString("phone");
        List<JSONObject> users = usersWithPhone(phone);
        if (!in.optString("otp").equals(otps.get(phone)) || users.isEmpty()) {
            return fail("Wrong OTP.");
        }
        if (in.optString("pwd").isEmpty()) {
            return fail("Give a new password.");
        }
        otps.remove(phone);
        for (JSONObject user : users) {
            user.put("pwd", in.getString("pwd"));
        }
        return ok("Password changed.");
    }

    private List<JSONObject> usersWithPhone(String phone) throws JSONException {
        List<JSONObject> users = new ArrayList<>();
        for (JSONObject store : items(list(data, "stores"))) {
            for (JSONObject user : items(list(store, "users"))) {
                if (!phone.isEmpty() && phone.equals(user.optString("phone"))) {
                    users.add(user);
                }
            }
        }
        return users;
    }

    private List<JSONObject> customerSales(JSONObject store, String phone) throws JSONException {
        List<JSONObject> sales = new ArrayList<>();
        for (JSONObject sale : items(list(store, "sales"))) {
            if (!phone.isEmpty() && phone.equals(sale.getJSONObject("order").optString("cphone"))) {
                sales.add(sale);
            }
        }
        return sales;
    }

    private List<JSONObject> plans(JSONObject store) throws JSONException {
        List<JSONObject> orders = new ArrayList<>();
        for (JSONObject order : items(list(data, "orders"))) {
            if ("plan".equals(order.optString("kind")) && order.optString("store_code").equals(store.getString("store_code"))) {
                orders.add(order);
            }
        }
        return orders;
    }

    private JSONObject newOrder(JSONObject store, String kind, double amount) throws JSONException {
        JSONArray orders = list(data, "orders");
        JSONObject order = new JSONObject().put("order_no", "ORD" + (5001 + orders.length())).put("kind", kind)
                .put("store_code", store.getString("store_code")).put("amount", round(amount)).put("paid", false)
                .put("time", now());
        orders.put(order);
        return order;
    }

    private JSONObject customer(JSONObject store, String phone, String name) throws JSONException {
        JSONArray customers = list(store, "customers");
        JSONObject customer = find(customers, "phone", phone);
        if (customer == null) {
            customers.put(customer = new JSONObject().put("person_id", nextId(customers, "person_id")).put("phone", phone)
                    .put("name", name).put("reward_points", 0));
        }
        return customer;
    }

    private static double balance(JSONObject customer) throws JSONException {
        JSONArray ledger = list(customer, "ledger");
        return ledger.length() == 0 ? 0 : ledger.getJSONObject(ledger.length() - 1).optDouble("closing_bal", 0);
    }

    private static void ledger(JSONObject customer, String comment, double credit, double debit) throws JSONException {
        double closing = balance(customer) + credit - debit;
        list(customer, "ledger").put(new JSONObject().put("time", now()).put("comment", comment)
                .put("credit_amt", round(credit)).put("debit_amt", round(debit)).put("closing_bal", round(closing)));
    }

    /** Moves the goods of a sale into (1) or out of (-1) the stock of its location. */
    private static void move(JSONObject store, JSONObject sale, int sign) throws JSONException {
        JSONObject stock = stock(store, sale.optString("location"));
        for (JSONObject line : lines(sale.getJSONObject("order"))) {
            String barcode = line.optString("barcode");
            if (!barcode.isEmpty()) {
                stock.put(barcode, stock.optDouble(barcode, 0) + sign * line.optDouble("qty", 0));
            }
        }
    }

    private static JSONObject stock(JSONObject store, String location) throws JSONException {
        JSONObject stock = store.optJSONObject("stock");
        if (stock == null) {
            store.put("stock", stock = new JSONObject());
        }
        if (!stock.has(location)) {
            stock.put(location, new JSONObject());
        }
        return stock.getJSONObject(location);
    }

    /** The lines of a cart that the app sends as {"0": {...}, "1": {...}}. */
    private static List<JSONObject> lines(JSONObject order) {
        List<JSONObject> lines = new ArrayList<>();
        JSONObject cart = order.optJSONObject("cart");
        for (int i = 0; cart != null && cart.optJSONObject(String.valueOf(i)) != null; i++) {
            lines.add(cart.optJSONObject(String.valueOf(i)));
        }
        return lines;
    }

    /** The amount billed: the order total of a return, else the payment amount. */
    private static double amount(JSONObject order) {
        JSONObject payments = order.optJSONObject("payments");
        return payments == null ? 0 : payments.optDouble("total_order_amount", payments.optDouble("payment_amount", 0));
    }

    private static String optConfig(JSONObject store, String key) {
        JSONObject configs = store.optJSONObject("configs");
        return configs == null ? "" : configs.optString(key);
    }

    private static JSONObject find(JSONArray list, String key, String value) {
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item != null && item.has(key) && item.optString(key).equalsIgnoreCase(value)) {
                return item;
            }
        }
        return null;
    }

    private static List<JSONObject> items(JSONArray list) {
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; list != null && i < list.length(); i++) {
            if (list.optJSONObject(i) != null) {
                items.add(list.optJSONObject(i));
            }
        }
        return items;
    }

    private static JSONArray list(JSONObject owner, String name) throws JSONException {
        if (owner.optJSONArray(name) == null) {
            owner.put(name, new JSONArray());
        }
        return owner.getJSONArray(name);
    }

    private static int nextId(JSONArray list, String key) {
        int id = 0;
        for (JSONObject item : items(list)) {
            id = Math.max(id, item.optInt(key));
        }
        return id + 1;
    }

    private static JSONArray page(List<JSONObject> rows, int page) {
        JSONArray part = new JSONArray();
        for (int i = Math.max(0, (page - 1) * PAGE); i < Math.min(rows.size(), page * PAGE); i++) {
            part.put(rows.get(i));
        }
        return part;
    }

    private static int pages(int count, int size) {
        return Math.max(1, (count + size - 1) / size);
    }

    private static LocalDate day(String text, LocalDate otherwise) {
        try {
            return LocalDate.parse(text, DAY);
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    private static String now() {
        return LocalDateTime.now().format(TIME);
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format(Locale.ROOT, "%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject ok(String msg) throws JSONException {
        return new JSONObject().put("success", true).put("msg", msg);
    }

    private static JSONObject fail(String msg) throws JSONException {
        return new JSONObject().put("success", false).put("msg", msg);
    }

    /** GRN and cancel callers read the text under "message". */
    private static JSONObject message(JSONObject answer) throws JSONException {
        return answer.put("message", answer.getString("msg"));
    }
}
