/*
 * Shows the stored products in a RecyclerView, lets the user collect products into a bill and hand
 * it to BillingFragment, and creates or edits products through a full-screen popup. Nearly all
 * state lives in static fields: the context, root view, inflater, product list, bill list, adapter
 * and current popup. onAttach, then onCreateView, must fill these before any static method runs,
 * because the adapter calls those methods directly. Each product save writes through ProductStore,
 * sets the user's "isSynced" flag and starts SyncManager. Search text is debounced through a
 * Handler before it reaches the adapter's filter.
 */
package com.fenbetia.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AppCompatActivity;
import app.adapter.ProductListAdapter;
import app.database.CategoryDao;
import app.database.ProductStore;
import app.model.Attribute;
import app.model.Order;
import app.model.SalesOrder;
import app.network.ApiRequest;
import app.network.JsonCallback;
import sync.SyncManager;
import app.util.AppUtils;
import app.util.PrefsStore;

import com.galla.app.R;
import com.fenbetia.Activity.ActivityContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself with ProductListAdapter as its OnProductChangedListener, so each bill change
 * reported by a row comes back to onProductChanged, which recomputes the total item count.
 */
public class AllProductsFragment extends Fragment  implements ProductListAdapter.OnProductChangedListener {
    private RecyclerView recyclerView;
    /**
     * Static so that static methods such as refreshProducts can reach the adapter; it is replaced
     * on each onCreateView.
     */
    private static ProductListAdapter productAdapter;
    /**
     * The same list instance is handed to the adapter, so refreshProducts refills it in place
     * instead of assigning a new list.
     */
    private static List<Order> products;
    /**
     * Set in onAttach; every static method uses it for resources, toasts, stores and adapters.
     */
    private static Context context;
    private static View rootView;
    private static Button addInventoryButton;
    private static LinearLayout productSearchLayout, addProductLayout, deleteProductLayout;
    private static TextView itemCountText;
    private static Button addToBillButton,deleteProductButton;
    private com.google.firebase.crashlytics.FirebaseCrashlytics crashLogger;
    /**
     * Loader shown while a generated barcode is checked with the server; each click on the
     * generate button replaces it.
     */
    private static PopupWindow loaderPopup;
    /**
     * Created at the end of onCreateView; the TextWatcher reads this field only when a key is
     * pressed, so it sees the handler assigned later in the same method.
     */
    private Handler handler;
    /**
     * Products picked for the bill. Entries are matched by barcode (getNote), and each entry's
     * quantity is kept in its getMaxItems value.
     */
    private static List<Order> billProducts;
    private static LayoutInflater inflater;
    /**
     * At most one add/edit popup is tracked here; each show method dismisses the previous one
     * before creating its own.
     */
    private static PopupWindow popupWindow;
    private static View popupView;

    public AllProductsFragment() {
        // Required empty public constructor
    }

    /**
     * Binds the fragment's own views and wires the bill buttons. It needs rootView and context set
     * first, and it calls updateEmptyView, which also reloads the product list.
     */
    private static void setupViews(){
        ImageButton FloatingButton = rootView.findViewById(R.id.floatingActionButton);
        FloatingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        productSearchLayout = rootView.findViewById(R.id.ProductSearchLayout);
        addProductLayout = rootView.findViewById(R.id.AddProductLayout);

        // Runs only after productSearchLayout and addProductLayout are found just above, because
        // updateEmptyView toggles exactly those two views.
        updateEmptyView();
        addInventoryButton = rootView.findViewById(R.id.addInventory);
        addInventoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showAddProductPopup(view);
            }

        });
        deleteProductLayout = rootView.findViewById(R.id.deleteProductLayout);
        deleteProductLayout.setVisibility(View.GONE);

        itemCountText = rootView.findViewById(R.id.itemCount);
        addToBillButton = rootView.findViewById(R.id.addToBill);
        deleteProductButton = rootView.findViewById(R.id.deleteProduct);
        // Starts the count at " 0" because onCreateView has just replaced billProducts with an
        // empty list.
        itemCountText.setText(context.getResources().getString(R.string.total_items_count)+" 0");

        addToBillButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty bill shows a toast and does not navigate.
                if(billProducts.size()>0){
                    SalesOrder salesOrder = new SalesOrder();
                    for (int i=0; i < billProducts.size();i++){
                        // Each bill entry is added with its quantity converted to Double; for
                        // example, a maxItems of 3 becomes 3.0.
                        salesOrder.addProduct(billProducts.get(i),Double.valueOf(billProducts.get(i).getMaxItems()));
                    }
                    // The hosting context must be an AppCompatActivity, or this cast throws.
                    AppCompatActivity act = (AppCompatActivity) context;
                    // BillingFragment receives the order under the key "order" together with the
                    // type marker "Add_TO_CART". It replaces this fragment in frameLayout and is
                    // pushed on the back stack, so Back returns to the product list.
                    Bundle b = new Bundle();
                    b.putString("TYPE", "Add_TO_CART");
                    b.putSerializable("order", salesOrder);
                    Fragment fragment = new BillingFragment();
                    fragment.setArguments(b);
                    act.getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.frameLayout,fragment, "FragmentNewSale")
                            .addToBackStack(null)
                            .commit();
                }else {
                    AppUtils.showToast(context,context.getResources().getString(R.string.blank_bill_list));
                }
            }
        });
        deleteProductButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(billProducts.size()>0){
                    // Assigns a new empty list rather than clearing the old one, then resets the
                    // count text to 0 and hides the clear-bill layout.
                    billProducts = new ArrayList<>();
                    itemCountText.setText(context.getResources().getString(R.string.total_items_count)+" "+String.valueOf(billProducts.size()));
                    AppUtils.showToast(context,context.getResources().getString(R.string.bill_list_cleared_msg));
                    deleteProductLayout.setVisibility(View.GONE);
                    // Makes every row rebind against the emptied bill.
                    productAdapter.notifyDataSetChanged();
                }else {
                    AppUtils.showToast(context,context.getResources().getString(R.string.blank_bill_list));
                }

            }
        });



    }
    /**
     * Validates the popup's fields, rejects a barcode that already exists, builds an Order from
     * the field values and inserts it through ProductStore. On success it triggers a sync, clears
     * the form, refreshes the list and dismisses the popup. categoryId ends up in statusCode,
     * catId (the tax group id) in count, and tax (the group's rate) in the tax field.
     */
    private static void saveNewProduct(Context context,View popup,Spinner unitSpinner,EditText barcodeNumber,String addToBill,String categoryId,String catId,String tax){
        Random random = new Random();
        int randomId;
        int enum_input_min = 1000000;
        int enum_input_max = 9999999;
        // nextInt(8999999) yields 0 to 8999998, so randomId lies between 1000000 and 9999998 and
        // always has seven digits.
        randomId  = random.nextInt(enum_input_max - enum_input_min) + enum_input_min;


        EditText prdName= popup.findViewById(R.id.prdName);
        EditText costPrice  = popup.findViewById(R.id.prdCostPrice);
        EditText mrp  = popup.findViewById(R.id.prdMrp);
        EditText hsnCode  = popup.findViewById(R.id.prdHsnCode);
        EditText taxEdit  = popup.findViewById(R.id.prdTax);
        // The rate from the selected tax group overwrites whatever the user typed, before
        // validation runs. With no tax groups the caller passes "0".
        taxEdit.setText(tax);

        EditText inventory  = popup.findViewById(R.id.prdInventory);
        EditText promoPrice  = popup.findViewById(R.id.prdPromoPrice);
        String unitName = String.valueOf(unitSpinner.getSelectedItem());

        // Name, barcode, tax, cost price, MRP and inventory are mandatory; HSN code and promo
        // price may stay empty.
        if(prdName.getText().toString().isEmpty() || barcodeNumber.getText().toString().isEmpty() || taxEdit.getText().toString().isEmpty() ||
                costPrice.getText().toString().isEmpty() || mrp.getText().toString().isEmpty() || inventory.getText().toString().isEmpty()){
            AppUtils.showStyledToast(context,context.getResources().getString(R.string.product_field_mandatory_msg));

        }else{
            // A barcode already in the store stops the save and leaves the popup open, so the user
            // can change it.
            if(ProductStore.getProductByBarcode(context, barcodeNumber.getText().toString()) != null) {
                AppUtils.showStyledToast(context,context.getResources().getString(R.string.prdct_brcode_txt) + barcodeNumber.getText().toString() +context.getResources().getString(R.string.already_exsist_txt));
                return;
            }
            View loader = inflater.inflate(R.layout.loader, null);
            TextView msgText = loader.findViewById(R.id.loading_message);
            msgText.setText(context.getResources().getString(R.string.saving_product_msg));
            PopupWindow loaderWindow = new PopupWindow(loader, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, true);
            // Non-numeric field text, or a categoryId or catId that is not an integer, throws
            // inside this block and ends in the generic failure toast below.
            try
            {
                // Order serves as the product record: email holds the name, note the barcode,
                // discount the cost price, tax, shippingCost and total the MRP, customerName the
                // HSN code, grandTotal the tax rate and itemCount the inventory.
                // showEditProductPopup reads the fields back with the same mapping.
                Order order = new Order();
                order.setOrderId(randomId);
                order.setEmail(prdName.getText().toString());
                order.setNote(barcodeNumber.getText().toString());
                order.setDiscount(Double.valueOf(Double.parseDouble(costPrice.getText().toString())));
                order.setShippingCost(Double.parseDouble(mrp.getText().toString()));
                order.setTax(Double.parseDouble(mrp.getText().toString()));
                order.setCustomerName(hsnCode.getText().toString());
                order.setStatusCode(Integer.valueOf(categoryId));
                order.setCount(Integer.valueOf(catId));
                order.setGrandTotal(Double.parseDouble(taxEdit.getText().toString()));
                order.setItemCount(Integer.parseInt(inventory.getText().toString()));
                order.setTotal(Double.parseDouble(mrp.getText().toString()));
                double mrpPrice = Double.parseDouble(mrp.getText().toString());
                // Takes the tax out of the MRP: price = mrp / (1 + rate/100). For example, an MRP
                // of 118 at 18 gives 118 / 1.18 = 100.0.
                double priceBeforeTax = Double.parseDouble(mrp.getText().toString()) / (1 + (Double.parseDouble(taxEdit.getText().toString()) / 100));
                // Rounds to four decimals; for example, 100 at 5 percent gives 95.238095… and is
                // stored as 95.2381. Locale.US keeps the decimal point a '.', which parseDouble
                // needs; a locale that writes a comma would make the parse throw.
                order.setSubtotal(Double.parseDouble(String.format(Locale.US, "%.4f", priceBeforeTax)));
                order.setPriority(1);
                order.setChannel(unitName);
                order.setAttachments(new ArrayList<>());
                // The price details (MRP, pre-tax price and cost price) are stored as a JSON
                // string, which becomes the order's only attachment.
                JSONObject priceJson = new JSONObject();


                if (Double.compare(0, 0) == 0) {
                    Log.d("price","   mrpPrice:   "+mrpPrice+"   promoPrice:    "+0.0);
                    priceJson.put("mrp", mrp.getText().toString());
                    priceJson.put("pricebftx", priceBeforeTax);
                    priceJson.put("costprice", costPrice.getText().toString());

                } else {
                    Log.d("price","   return   mrpPrice:   "+mrpPrice+"   promoPrice:    "+0.0);
                    priceJson.put("mrp", 0.0);
                    priceJson.put("pricebftx", priceBeforeTax);
                    priceJson.put("costprice", costPrice.getText().toString());

                }
                Log.d("PRICES", priceJson.toString());
                order.getAttachments().add(priceJson.toString());
                order.setLabels(new ArrayList<>());
                order.setWeights(new ArrayList<>());
                // The labels become CGST and SGST, and each weight is half the rate. An 18 percent
                // rate gives 9.0 and 9.0; a rate of zero or less gives 0.0 and 0.0.
                JSONArray sgstcgst = new JSONArray();
                sgstcgst.put("CGST");
                sgstcgst.put("SGST");
                order.getLabels().add(sgstcgst.getString(0));
                order.getLabels().add(sgstcgst.getString(1));
                JSONArray sgstcgstprice = new JSONArray();
                if(Double.parseDouble(taxEdit.getText().toString()) > 0) {
                    sgstcgstprice.put(Double.parseDouble(taxEdit.getText().toString())/2);
                    sgstcgstprice.put(Double.parseDouble(taxEdit.getText().toString())/2);

                }else{
                    sgstcgstprice.put(0.0);
                    sgstcgstprice.put(0.0);

                }
                order.getWeights().add(sgstcgstprice.getDouble(0));
                order.getWeights().add(sgstcgstprice.getDouble(1));



                // Reads location_id and id from the stored user's "data" object. A missing key
                // throws JSONException, which the outer catch turns into the failure toast.
                String locationId = PrefsStore.getUser(context).getJSONObject("data").getString("location_id");
                String userId = PrefsStore.getUser(context).getJSONObject("data").getString("id");
                String costPriceStr;
                if(order.getDiscount() ==null) {costPriceStr = "1.00";
                }else {
                    costPriceStr = String.valueOf(order.getDiscount());
                }
                JSONObject item = new JSONObject();
                item.put("name",  order.getEmail());
                item.put("barcode", order.getNote());
                item.put("hsncode", order.getCustomerName());
                item.put("costprice", costPriceStr);
                item.put("mrp", order.getTax());
                item.put("unit",  order.getChannel());
                item.put("tax", order.getGrandTotal());
                item.put("inventory", order.getItemCount());
                item.put("location", locationId);
                item.put("user_id", userId);

                if(Double.compare(0, mrpPrice)>=0){
                    Log.d("price","   mrpPrice:   "+mrpPrice+"   promoPrice:    "+0.0);
                }else {
                    item.put("promo", 0.0);
                }
                // Only a successful insert leads on to the sync, the form reset and the dismissal;
                // a false result shows the failure toast and keeps the popup open.
                if (ProductStore.insertProduct(context, order)) {
                    JSONObject user = PrefsStore.getUser(context);
                    try {
                        // Sets the user's "isSynced" flag to true and reads it straight back; a
                        // true value starts SyncManager.triggerSync.
                        user.remove("isSynced");
                        user.put("isSynced", true);
                    } catch (JSONException e){
                        e.printStackTrace();
                        // If the flag cannot be written, the method returns after the insert
                        // without a toast, without clearing the form and without closing the
                        // popup.
                        return;
                    }
                    boolean triggerSync = false;
                    try {
                        triggerSync = user.getBoolean("isSynced");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if(triggerSync) {
                        SyncManager.triggerSync(context);
                    }
                    Log.d("product",order.getNote().toString());
                    AppUtils.showToast(context,context.getResources().getString(R.string.new_product_msg_success));

                    // The form is cleared before the popup closes, so the popup's views hold no
                    // old values.
                    prdName.setText("");
                    costPrice.setText("");
                    barcodeNumber.setText("");
                    hsnCode.setText("");
                    inventory.setText("");
                    mrp.setText("");
                    taxEdit.setText("");
                    mrp.setText("");
                    promoPrice.setText("");
                    // Product counts may have gone from zero to one, so this updates the
                    // empty-state layouts and reloads the list.
                    updateEmptyView();
                    if(popupWindow != null)
                        popupWindow.dismiss();

                }
                else
                AppUtils.showStyledToast(context,context.getResources().getString(R.string.create_product_failed_msg));

            } catch (Exception e)
            {   e.printStackTrace();
                AppUtils.showStyledToast(context,context.getResources().getString(R.string.create_product_failed_msg));
            }
        }

    }

    /**
     * Scans the whole bill and reports whether any entry has the same barcode. Each bill entry
     * must have a non-null note, because equals is called on it.
     */
    public static boolean containsProduct(Order selectedProduct) {
        boolean isExist = false;
        for (int i = 0; i < billProducts.size(); i++) {
            if (billProducts.get(i).getNote().equals(selectedProduct.getNote()))
                isExist = true;
        }
        return isExist;
    }
    /**
     * Builds the add-product popup. It fills the tax-group, category and unit spinners, wires
     * barcode generation, and makes both save buttons call saveNewProduct with the values of the
     * selected spinner entries.
     */
    private static void showAddProductPopup(View view){
        // Closes any popup that is already open, so only one is ever tracked in popupWindow.
        if(popupWindow != null)  popupWindow.dismiss();
        popupView = inflater.inflate(R.layout.popup_new_product, null,false);
        int width = WindowManager.LayoutParams.MATCH_PARENT;
        int height = WindowManager.LayoutParams.MATCH_PARENT;
        boolean focusable = true;
        popupWindow = new PopupWindow(popupView, width, height, focusable);
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
        popupView.findViewById(R.id.popup_cancel_btn_image_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                popupWindow = null;
                popupView = null;
            }
        });
        Button addProductButton  = popupView.findViewById(R.id.save_new_product);

        LinearLayout tpx  = popupView.findViewById(R.id.toolbar_tax_spinner_prdct_add_layout);
        Spinner taxSpinner = popupView.findViewById(R.id.toolbar_tax_spinner_prdct_add);
        // Three maps keyed by spinner position run in parallel: taxList holds the group id,
        // taxamount the rate, and the spinner shows group_name. Position i in the spinner
        // therefore looks up entry i in both maps.
        JSONArray taxGrp = new JSONArray();
        JSONObject json;
        HashMap taxList = new HashMap<>();
        HashMap taxamount = new HashMap<>();
        try {
            // A missing "tax_group" key throws, leaving taxGrp as the empty array created above,
            // so the tax row is hidden below.
            taxGrp = PrefsStore.getUser(context).getJSONArray("tax_group");

            String[] arraySpinner = new String[taxGrp.length()];
            for (int i = 0; i < taxGrp.length(); i++) {
                json = taxGrp.getJSONObject(i);
                taxList.put(i, json.getString("id"));
                arraySpinner[i] = json.getString("group_name");
                taxamount.put(i, json.getString("taxrate"));
            }
            ArrayAdapter<String> taxadapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, arraySpinner);
            taxadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            taxSpinner.setAdapter(taxadapter);
        }catch (Exception e){
            e.printStackTrace();
        }
        if(taxGrp.length() > 0){
            taxSpinner.setVisibility(View.VISIBLE);
            tpx.setVisibility(View.VISIBLE);
        }
        else {
            taxSpinner.setVisibility(View.GONE);
            tpx.setVisibility(View.GONE);
        }

        LinearLayout catL  = popupView.findViewById(R.id.toolbar_category_spinner_prdct_add_layout);
        Spinner categorySpinner = popupView.findViewById(R.id.toolbar_category_spinner_prdct_add);
        // In each category Attribute, getQuantity is used as the category id kept in catList, and
        // getKey as the name shown in the spinner.
        List<Attribute> categoryGrp = CategoryDao.queryCategories(context, null, null);
        HashMap catList = new HashMap<>();
        try {
            String[] arraySpinner1 = new String[categoryGrp.size()];
            for (int i = 0; i < categoryGrp.size(); i++) {
                catList.put(i, String.valueOf(categoryGrp.get(i).getQuantity()));
                arraySpinner1[i] = categoryGrp.get(i).getKey();
            }
            ArrayAdapter<String> catdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, arraySpinner1);
            catdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            categorySpinner.setAdapter(catdapter);
        }catch (Exception e){
            e.printStackTrace();
        }


        if(categoryGrp.size() > 0){
            categorySpinner.setVisibility(View.VISIBLE);
            catL.setVisibility(View.VISIBLE);
        }
        else {
            categorySpinner.setVisibility(View.GONE);
            catL.setVisibility(View.GONE);
        }

        EditText barcodeNumber  = popupView.findViewById(R.id.prdBarcode);
        Button generateBarcode  = popupView.findViewById(R.id.barcodeGenerateIcon);

        // The unit spinner lists AppUtils.getUnitTypes; whichever entry is selected is stored as
        // the product's channel.
        List unitOptions =  AppUtils.getUnitTypes(context);

        Spinner unitSpinner = popupView.findViewById(R.id.prdUnit);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, unitOptions);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unitSpinner.setAdapter(adapter);

        // Puts a random code in the barcode field, then asks the server whether the code already
        // exists. A reply with success true means it is taken, and the field is cleared again.
        generateBarcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String randomId = AppUtils.generateRandomCode();
                barcodeNumber.setText(randomId);
                try {
                    View loader = inflater.inflate(R.layout.loader, null);
                    TextView msgText = loader.findViewById(R.id.loading_message);
                    msgText.setText(context.getResources().getString(R.string.please_wait_msg));
                    loaderPopup = new PopupWindow(loader, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, true);
                    // The store URL from the store info is joined directly to "api/items/...", so
                    // the stored URL must end with a slash.
                    String server = PrefsStore.getStoreInfo(context).getJSONObject("data").getString("url");
                    String url = (server + "api/items/checkBarcode?barcode="+String.valueOf(randomId));
                    Log.d("GENERATE_BARCODE_URL", "GENERATE_BARCODE_URL: " + url);
                    loaderPopup.showAtLocation(rootView, Gravity.TOP, 0, 0);
                    // Every path of the callback, whether error, success or a parse failure,
                    // dismisses the loader; each path except a free code also clears the barcode
                    // field.
                    new ApiRequest(context, url, "GET", null, new JsonCallback() {
                        @Override
                        public void onError(Exception e) {
                            Log.e("oncalled", "onFailure: ", e);
                            loaderPopup.dismiss();
                            barcodeNumber.setText("");
                            AppUtils.showStyledToast(context,context.getResources().getString(R.string.network_error_msg));

                        }

                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("oncalled", "onSuccess: " + response.toString());
                            try {
                                Log.d("LOGINRES", response.toString());
                                Boolean isSuccess  = response.getBoolean("success");
                                // Here "success" true means the code is already in use; false
                                // means it is free and stays in the field.
                                if (isSuccess) {
                                    barcodeNumber.setText("");
                                    AppUtils.showStyledToast(context,context.getResources().getString(R.string.barcode_already_exsist_msg));

                                } else {
                                    AppUtils.showToast(context,context.getResources().getString(R.string.barcode_generated_msg));
                                }
                                loaderPopup.dismiss();

                            } catch (JSONException e) {
                                loaderPopup.dismiss();
                                e.printStackTrace();
                                barcodeNumber.setText("");
                                AppUtils.showStyledToast(context,context.getResources().getString(R.string.invalid_user_pwd_msg));
                            }
                        }
                    });


                }catch (Exception e){
                    // Catches failures before the request is sent, such as missing store info; the
                    // barcode field is cleared again.
                    Log.e("oncalled", "displayServer: error:",e);
                    loaderPopup.dismiss();
                    barcodeNumber.setText("");
                    AppUtils.showStyledToast(context,context.getResources().getString(R.string.something_went_wrong_error));
                }

            }
        });

        Button addButton  = popupView.findViewById(R.id.create_add_product);
        addButton.setVisibility(View.GONE);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public   void onClick(View v) {
                String categoryId;
                String catId;
                String taxes;
                // An empty spinner gives "0"; otherwise the selected position looks up the stored
                // id. For example, position 2 in the category spinner gives
                // String.valueOf(catList.get(2)). catId and taxes both come from the tax spinner's
                // position.
                categoryId = categorySpinner.getCount() == 0 ? "0" : String.valueOf(catList.get(categorySpinner.getSelectedItemPosition()));
                catId = taxSpinner.getCount() == 0 ? "0" : String.valueOf(taxList.get(taxSpinner.getSelectedItemPosition()));
                taxes = taxSpinner.getCount() == 0 ? "0" : String.valueOf(taxamount.get(taxSpinner.getSelectedItemPosition()));

                // The only difference between this button and the one below is the "add" or "save"
                // string passed as the fifth argument.
                saveNewProduct(context,popupView,unitSpinner,barcodeNumber,"add",categoryId,catId,taxes);

            }
        });

        addProductButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String  categoryId,catId,taxes;
                categoryId = categorySpinner.getCount() == 0 ? "0" : String.valueOf(catList.get(categorySpinner.getSelectedItemPosition()));
                catId = taxSpinner.getCount() == 0 ? "0" : String.valueOf(taxList.get(taxSpinner.getSelectedItemPosition()));
                taxes = taxSpinner.getCount() == 0 ? "0" : String.valueOf(taxamount.get(taxSpinner.getSelectedItemPosition()));

                saveNewProduct(context,popupView,unitSpinner,barcodeNumber,"save",categoryId,catId,taxes);
            }
        });

    }
    /**
     * Opens the same popup layout pre-filled from an existing product and saves it back with
     * updateProduct. The generator row and the create button are hidden, and the barcode field is
     * disabled, so the barcode cannot change.
     */
    public  static void showEditProductPopup(Order uid){
        Log.d("product_uid","product_uid");
        if(popupWindow != null)  popupWindow.dismiss();
        popupView = inflater.inflate(R.layout.popup_new_product, null);
        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.MATCH_PARENT;
        popupWindow = new PopupWindow(popupView, width, height, true);
        // Forces the soft keyboard to show while the edit popup is open.
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
        ImageView closePopupBtn  = popupView.findViewById(R.id.popup_cancel_btn_image_view);

        closePopupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                popupWindow = null;
                popupView = null;
            }
        });


        LinearLayout tpx  = popupView.findViewById(R.id.toolbar_tax_spinner_prdct_add_layout);
        Spinner taxSpinner = popupView.findViewById(R.id.toolbar_tax_spinner_prdct_add);
        JSONArray taxGrp = new JSONArray();
        JSONObject json;
        HashMap taxList = new HashMap<>();
        HashMap taxamount = new HashMap<>();
        try {
            taxGrp = PrefsStore.getUser(context).getJSONArray("tax_group");
            String[] arraySpinner = new String[taxGrp.length()];
            for (int i = 0; i < taxGrp.length(); i++) {
                json = taxGrp.getJSONObject(i);
                taxList.put(i, json.getString("id"));
                arraySpinner[i] = json.getString("group_name");
                taxamount.put(i, json.getString("taxrate"));
            }
            ArrayAdapter<String> taxadapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, arraySpinner);
            taxadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Tax group ids are parsed as integers and compared with getCount, where
            // saveNewProduct stored the tax group id. A non-numeric id throws and skips the rest
            // of this block.
            taxSpinner.setAdapter(taxadapter);

            // preselect the product's current tax group
            for (int i = 0; i < taxGrp.length(); i++) {
                json = taxGrp.getJSONObject(i);
                Integer id= Integer.valueOf(json.getString("id"));
               // If several groups match, the last match stays selected; a product with a null
               // count keeps the spinner's default first entry.
               if (uid.getCount() != null && id.equals(uid.getCount())){
                    taxSpinner.setSelection(i);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        if(taxGrp.length() > 0){
            taxSpinner.setVisibility(View.VISIBLE);
            tpx.setVisibility(View.VISIBLE);
        }
        else {
            taxSpinner.setVisibility(View.GONE);
            tpx.setVisibility(View.GONE);
        }

        LinearLayout catl  = popupView.findViewById(R.id.toolbar_category_spinner_prdct_add_layout);
        Spinner categorySpinner = popupView.findViewById(R.id.toolbar_category_spinner_prdct_add);


        List<Attribute> Cate_Json = CategoryDao.queryCategories(context, null, null);
        HashMap catList = new HashMap<>();
        try {
            String[] arraySpinner1 = new String[Cate_Json.size()];
            for (int i = 0; i < Cate_Json.size(); i++) {
                catList.put(i,String.valueOf(Cate_Json.get(i).getQuantity()));

                arraySpinner1[i] = Cate_Json.get(i).getKey();
            }
            ArrayAdapter<String> catadapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, arraySpinner1);
            catadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            categorySpinner.setAdapter(catadapter);
            for (int i = 0; i < Cate_Json.size(); i++) {
                // Categories are matched on getQuantity against statusCode, the category id stored
                // at creation; the last match wins.
                if (Cate_Json.get(i).getQuantity().equals(uid.getStatusCode())) categorySpinner.setSelection(i);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        if(Cate_Json.size() > 0){
            categorySpinner.setVisibility(View.VISIBLE);
            catl.setVisibility(View.VISIBLE);
        }
        else {
            categorySpinner.setVisibility(View.GONE);
            catl.setVisibility(View.GONE);
        }

        EditText prdName= popupView.findViewById(R.id.prdName);

        EditText barcodeNumber  = popupView.findViewById(R.id.prdBarcode);
        EditText costPrice  = popupView.findViewById(R.id.prdCostPrice);
        EditText mrp  = popupView.findViewById(R.id.prdMrp);
        EditText hsnCode  = popupView.findViewById(R.id.prdHsnCode);
        EditText taxEdit  = popupView.findViewById(R.id.prdTax);
        EditText inventory  = popupView.findViewById(R.id.prdInventory);
        Button addProductButton  = popupView.findViewById(R.id.create_add_product);
        Button saveProductButton = popupView.findViewById(R.id.save_new_product);
        // Hides the barcode generator, because an existing product keeps its barcode.
        LinearLayout bcode  = popupView.findViewById(R.id.barcodeGenerateIconLayout);
        bcode.setVisibility(View.GONE);
        addProductButton.setVisibility(View.GONE);
        saveProductButton.setText(context.getResources().getString(R.string.update_product_btn));
        prdName.setText(uid.getEmail());

        // A null note becomes an empty field.
        barcodeNumber.setText(uid.getNote() == null ?  "" : uid.getNote());
        barcodeNumber.setEnabled(false);
        // The MRP box is filled from getTax, because saveNewProduct stored the MRP there.
        mrp.setText(String.valueOf(uid.getTax()));
        costPrice.setText(uid.getDiscount() != null? String.valueOf(uid.getDiscount()) : "");
        hsnCode.setText(uid.getCustomerName());
        taxEdit.setText(String.valueOf(uid.getGrandTotal()));
        inventory.setText(String.valueOf(uid.getItemCount()));


        List unitOptions =  AppUtils.getUnitTypes(context);


        Spinner unitSpinner = popupView.findViewById(R.id.prdUnit);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(popupView.getContext(), android.R.layout.simple_spinner_dropdown_item, unitOptions);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unitSpinner.setAdapter(adapter);
        // indexOf returns -1 when the stored unit is not in the list, and Math.max clamps that to
        // 0, so the first unit is selected.
        unitSpinner.setSelection(Math.max(0, unitOptions.indexOf(uid.getChannel())));

        Button addProduct  = popupView.findViewById(R.id.save_new_product);

        addProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The unit is read when the button is pressed, so a change the user made in the
                // popup is used.
                String unitName = String.valueOf(unitSpinner.getSelectedItem());

                // The barcode is not checked here, because the field is disabled and filled from
                // the product.
                if(prdName.getText().toString().isEmpty() || taxEdit.getText().toString().isEmpty() || costPrice.getText().toString().isEmpty() || mrp.getText().toString().isEmpty() || inventory.getText().toString().isEmpty()){
                AppUtils.showStyledToast(context,context.getResources().getString(R.string.add_product_field_mandatory));
                }else{
                    try
                    {   String  categoryId,catId,taxes;
                        categoryId = categorySpinner.getCount() == 0 ? "0" : String.valueOf(catList.get(categorySpinner.getSelectedItemPosition()));
                        catId = taxSpinner.getCount() == 0 ? "0" : String.valueOf(taxList.get(taxSpinner.getSelectedItemPosition()));
                        taxes = taxSpinner.getCount() == 0 ? "0" : String.valueOf(taxamount.get(taxSpinner.getSelectedItemPosition()));
                        // As in saveNewProduct, the selected group's rate replaces the typed tax
                        // before the pre-tax price is computed. With no tax groups it becomes "0",
                        // and the pre-tax price then equals the MRP.
                        taxEdit.setText(taxes);

                        Log.d("iuds",categoryId+"      "+catId+"       "+taxes);
                        Order order = new Order();
                        // Keeps the original id, so updateProduct targets the same stored product.
                        order.setOrderId(uid.getOrderId());
                        order.setEmail(prdName.getText().toString());
                        order.setNote(barcodeNumber.getText().toString().isEmpty() ? "" :barcodeNumber.getText().toString());
                        // An empty cost price falls back to 1.0.
                        order.setDiscount(costPrice.getText().toString().isEmpty() ? Double.valueOf(Double.parseDouble("1")) : Double.valueOf(Double.parseDouble(costPrice.getText().toString())));
                        order.setCount(Integer.valueOf(catId));
                        order.setStatusCode(Integer.valueOf(categoryId));
                        order.setShippingCost(Double.parseDouble(mrp.getText().toString()));
                        order.setTax(Double.parseDouble(mrp.getText().toString()));
                        order.setCustomerName(hsnCode.getText().toString());
                        order.setGrandTotal(Double.parseDouble(taxes));
                        order.setItemCount(Integer.parseInt(inventory.getText().toString()));
                        // Same formula as for a new product: for example, an MRP of 112 at 12
                        // percent gives 100.0.
                        double priceBeforeTax = Double.parseDouble(mrp.getText().toString()) / (1 + (Double.parseDouble(taxEdit.getText().toString()) / 100));
                        order.setSubtotal(Double.parseDouble(String.format(Locale.US, "%.4f", priceBeforeTax)));
                        order.setPriority(1);
                        order.setChannel(unitName);
                        order.setAttachments(new ArrayList<>());
                        JSONObject priceJson = new JSONObject();

                            priceJson.put("mrp", mrp.getText().toString());
                            priceJson.put("pricebftx", priceBeforeTax);
                            priceJson.put("costprice", costPrice.getText().toString());

                        Log.d("PRICES", priceJson.toString());
                        order.getAttachments().add(priceJson.toString());
                        order.setLabels(new ArrayList<>());
                        order.setWeights(new ArrayList<>());
                        JSONArray sgstcgst = new JSONArray();
                        sgstcgst.put("CGST");
                        sgstcgst.put("SGST");
                        order.getLabels().add(sgstcgst.getString(0));
                        order.getLabels().add(sgstcgst.getString(1));
                        JSONArray sgstcgstprice = new JSONArray();
                        if(Double.parseDouble(taxEdit.getText().toString()) > 0) {
                            sgstcgstprice.put(Double.parseDouble(taxEdit.getText().toString())/2);
                            sgstcgstprice.put(Double.parseDouble(taxEdit.getText().toString())/2);

                        }else{
                            sgstcgstprice.put(0.0);
                            sgstcgstprice.put(0.0);
                        }
                        order.getWeights().add(sgstcgstprice.getDouble(0));
                        order.getWeights().add(sgstcgstprice.getDouble(1));
                        // On success the flag is set and a sync starts as in saveNewProduct, then
                        // the list is reloaded. The number of products does not change, so the
                        // empty-state layouts are left alone.
                        if (ProductStore.updateProduct(context, order)) {
                            JSONObject user = PrefsStore.getUser(context);
                            try {
                                user.remove("isSynced");
                                user.put("isSynced", true);
                            } catch (JSONException e){
                                e.printStackTrace();
                                return;
                            }
                            boolean triggerSync = false;
                            try {
                                triggerSync = user.getBoolean("isSynced");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if(triggerSync) {
                                SyncManager.triggerSync(context);
                            }
                            Log.d("product",order.getNote().toString());
                            AppUtils.showToast(context,context.getResources().getString(R.string.product_update_success));
                            refreshProducts();

                        }
                        else
                            AppUtils.showStyledToast(context,context.getResources().getString(R.string.product_update_failed));

                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        AppUtils.showStyledToast(context,context.getResources().getString(R.string.product_update_failed));
                    }
                    // Closes the popup after both success and failure of the update. A validation
                    // failure returns earlier and keeps the popup open, and so does the early
                    // return when the flag cannot be written.
                    popupWindow.dismiss();
                    popupWindow = null;
                    popupView = null;

                }
            }
        });  }



    /**
     * Reloads every product from ProductStore into the list shared with the adapter. It needs
     * context, products and productAdapter, which are set only in onAttach and onCreateView.
     */
    private static void refreshProducts() {
        List<Order> newProductList = ProductStore.getProducts(context);
        // Clearing and refilling the same instance keeps the adapter's reference valid.
        products.clear();
        products.addAll(newProductList);
        productAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the quantity of the bill entry with the same barcode, or null when the product is
     * not in the bill.
     */
    public static Integer getBillQuantity(Order selectedProduct) {
        for (int i = 0; i < billProducts.size(); i++) {
            if (billProducts.get(i).getNote().equals(selectedProduct.getNote()))
                return billProducts.get(i).getMaxItems();
        }
        return null;
    }

    /**
     * Adds a product to the bill with quantity 1 and returns true, or returns false without
     * changes when its barcode is already there. The passed Order itself is stored and its
     * maxItems is overwritten.
     */
    public static boolean addToBill(Order selectedProduct) {
        boolean isAdded = true;
        boolean isExist = false;
        for (int i = 0; i < billProducts.size(); i++) {
            if (billProducts.get(i).getNote().equals(selectedProduct.getNote()))
                isExist = true;
        }
        if (isExist) {
            isAdded = false;
        } else {
            // Sets the start quantity on the caller's object before storing it; updateBillQuantity
            // later counts up or down from 1.
            selectedProduct.setMaxItems(1);
            billProducts.add(selectedProduct);
        }
        // After either path the bill holds at least one entry, so the clear-bill layout is shown.
        if(billProducts.size() > 0 ){
            deleteProductLayout.setVisibility(View.VISIBLE);

        }else {
            deleteProductLayout.setVisibility(View.GONE);

        }
        return isAdded;

    }
    /**
     * Changes the quantity of the first bill entry whose barcode matches. "add" adds one; "remove"
     * subtracts one, and at quantity 1 it removes the entry (for example, 3 becomes 2, and 1
     * removes the product). Any other type, or a barcode not in the bill, returns false.
     */
    public static boolean updateBillQuantity(Order selectedProduct,String type) {
        boolean isSuccess = false;
        for (int i = 0; i < billProducts.size(); i++) {
            if (billProducts.get(i).getNote().equals(selectedProduct.getNote())) {
                if (type.equals("remove") ) {
                    Integer previousQuantity = billProducts.get(i).getMaxItems();

                    Log.d("ProductQuantityUpdated", "onClick: "  + previousQuantity.toString()  );
                    if (previousQuantity == 1) {
                        // Removes by List.remove(Object), so the entry removed is the one
                        // Order.equals matches, not position i.
                        billProducts.remove(selectedProduct);
                        isSuccess = true;
                    } else {
                        Integer updatedQuantity = previousQuantity -1;
                        billProducts.get(i).setMaxItems(updatedQuantity);
                        isSuccess = true;

                    }
                    break;

                } else if (type.equals("add")) {
                    // There is no upper limit; the quantity rises by one on each call.
                    Integer previousQuantity = billProducts.get(i).getMaxItems();
                    Log.d("ProductQuantityUpdated", "previous: "  + previousQuantity.toString()  );
                    Integer updatedQuantity = previousQuantity + 1;
                    billProducts.get(i).setMaxItems(updatedQuantity);
                    Log.d("ProductQuantityUpdated", "updated: "  + billProducts.get(i).getMaxItems().toString()  );
                    isSuccess = true;

                    break;
                }
            }

        }
        return isSuccess;

    }

    /**
     * Shows the search layout when the store has products and the add-product prompt when it has
     * none, then reloads the list.
     */
    private static void updateEmptyView() {
            if(ProductStore.getProducts(context).size() > 0 ){
                productSearchLayout.setVisibility(View.VISIBLE);
                addProductLayout.setVisibility(View.GONE);
            }
            else {
                productSearchLayout.setVisibility(View.GONE);
                addProductLayout.setVisibility(View.VISIBLE);

        }
        refreshProducts();
    }

    /**
     * Sums the quantities of all bill entries for the counter; for example, entries with 2 and 3
     * items show "5". An empty bill shows 0 and hides the clear-bill layout.
     */
    @Override
    public void onProductChanged(Order order) {
        if(billProducts.size() > 0 ){
            Integer count = 0;
            for (int i = 0; i < billProducts.size(); i++) {
                count = count + billProducts.get(i).getMaxItems();

            }
            itemCountText.setText(context.getResources().getString(R.string.total_items_count)+" "+count);
            deleteProductLayout.setVisibility(View.VISIBLE);

        }else {
            deleteProductLayout.setVisibility(View.GONE);
            itemCountText.setText(context.getResources().getString(R.string.total_items_count)+" "+String.valueOf(billProducts.size()));

        }
    }
    @Override
    public void onAttach(Context c) {
        super.onAttach(c);
        // Stored in the static field so the static popup and bill methods can use it after attach.
        this.context = c;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Writes a start message and a fixed user id to Crashlytics for this fragment's session.
        crashLogger = com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance();
        crashLogger.log("Start logging!");
        crashLogger.setUserId("id-99999");

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        this.inflater = inflater;
        // The inflater saved just above is reused later by the popups and loaders to inflate their
        // layouts.
        rootView = inflater.inflate(R.layout.fragment_all_products, container, false);
        ((ActivityContent)getActivity()).setHeaderTitle(getResources().getString(R.string.all_products_heading));
        ((ActivityContent) getActivity()).hidePosHeader();
        // New lists on each view creation: the bill starts empty whenever the view is rebuilt.
        this.products = new ArrayList<>();
        this.billProducts = new ArrayList<>();
        recyclerView = rootView.findViewById(R.id.recycler_view);

        // The adapter receives the shared products list and this fragment as its listener.
        productAdapter = new ProductListAdapter(context, products ,this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        recyclerView.setAdapter(productAdapter);
        setupViews();
        refreshProducts();
        AppCompatAutoCompleteTextView searchBar = rootView.findViewById(R.id.searchBar);

        // Suggestions start after one typed character.
        searchBar.setThreshold(1);
        // debounce: the filter runs 300 ms after the last keystroke
        searchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int end) {
                // Each keystroke drops the pending message 100 and posts a new one. Typing "ab"
                // quickly therefore filters once, 300 ms after the 'b'.
                handler.removeMessages(100);
                handler.sendEmptyMessageDelayed(100, 300);
            }
            @Override
            public void afterTextChanged(Editable e) {
            }
        });
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // Only message 100 comes from the search watcher; other codes are ignored.
                if (message.what == 100) {
                    if (!TextUtils.isEmpty(searchBar.getText())) {
                        //search on productAdapter
                        productAdapter.getFilter().filter(searchBar.getText());
                    }else {
                        // An empty search box passes an empty string to the filter, so the adapter
                        // receives the cleared query.
                        productAdapter.getFilter().filter("");
                    }
                }
                // Returning false lets Handler.handleMessage run as well; a plain Handler's
                // handleMessage does nothing.
                return false;
            }
        });
        return rootView ;
    }
}
