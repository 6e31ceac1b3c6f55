/*
 * Builds a stock request screen where products are looked up by barcode in a local product store,
 * gathered into a list and sent to the store's server. Products arrive three ways: picking a
 * search suggestion, pressing Enter in the search field, or a camera scan returned through
 * onActivityResult. Each way adds a product only if no cart item shares its barcode (getNote), and
 * starts its quantity (setMaxItems) at 1. The cart lists, views and adapter are static fields, so
 * the static cart methods work without an instance, but only after onCreateView has run
 * setupViews, which creates those lists. Sending turns each cart item into a map, adds the
 * location and user ids from stored preferences, and posts the result while a full-screen loader
 * popup is shown; a success response clears the cart.
 */
package com.fenbetia.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galla.app.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.fenbetia.Activity.ActivityContent;
import app.adapter.SearchSuggestionAdapter;
import app.adapter.StockRequestAdapter;
import app.database.ProductStore;
import androidx.appcompat.app.AppCompatActivity;
import app.model.Order;
import app.network.ApiRequest;
import app.network.JsonCallback;
import app.util.AppUtils;
import app.util.PrefsStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StockRequestFragment extends Fragment implements View.OnClickListener, StockRequestAdapter.CartListener {

    /**
     * Inflated layout; it is also the anchor that postAndShowLoader shows the loader popup over.
     */
    View rootView;
    private static RecyclerView stockRecyclerView;
    private static StockRequestAdapter stockAdapter;
    /**
     * Rows the adapter displays; the add paths in setupViews and onActivityResult append each
     * product to both this list and cartItems, while addToCart appends to cartItems only.
     */
    private static List<Order> adapterItems;
    /**
     * The list that is sent, and the list every duplicate check scans by barcode.
     */
    private static List<Order> cartItems;
    private static LinearLayout productListContainer;
    private LayoutInflater layoutInflater;
    /**
     * Fragment tag under which the scanner dialog is shown.
     */
    private static final String CAMERA_SCANNER_TAG = "cameraScanner";

    /**
     * Search field whose suggestion clicks and Enter key both resolve a barcode through
     * ProductStore.
     */
    private static AutoCompleteTextView serachField;
    private static ImageView scan;
    private View loaderView;
    private static Button clearButton;
    private static Button sendRequestButton;

    /**
     * Held in a field so the request callbacks can dismiss it; a new post first dismisses any
     * popup still showing.
     */
    private PopupWindow loaderPopup;
    /**
     * Context from onAttach, used for resources, toasts, product lookups and preferences; being
     * static it keeps the last attached context.
     */
    private static Context appContext;
    private FirebaseCrashlytics crashlytics;

    /**
     * Runs before onCreateView, so appContext is set by the time setupViews builds the adapter
     * with it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        appContext = context;
    }

    /**
     * Starts crash reporting for this screen with a log line, a fixed user id and a custom key.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log("Start logging!");
        crashlytics.setUserId("id-99999");
        crashlytics.setCustomKey("Email", "tester@company.example");

    }

    /**
     * The casts require the host activity to be an ActivityContent; setupViews must run before
     * bindClickListeners, which uses the buttons that setupViews finds.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        layoutInflater = inflater;
        rootView = inflater.inflate(R.layout.fragment_stock_request, container, false);
        ((ActivityContent) this.getActivity()).setHeaderTitle(this.getResources().getString(R.string.stock_request_fragment_heading));
        ((ActivityContent) this.getActivity()).hidePosHeader();
        setupViews();
        bindClickListeners();

        return rootView;
    }

    /**
     * Shared handler for the clear and send buttons; sending is refused with a toast while the
     * cart is empty.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.clearProductList:
                clearCart();
                break;
            case R.id.sendRequest:
                if (cartItems.size() > 0) {
                    sendStockRequest();
                } else {
                    AppUtils.showStyledToast(appContext, appContext.getResources().getString(R.string.blank_stock_list));
                }
                break;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onItemChanged(Order item) {

    }

    /**
     * Removes the first element equal to the given order from each list (a no-op where none
     * matches), then refreshes the list view.
     */
    public static void removeFromCart(Order order) {
        adapterItems.remove(order);
        cartItems.remove(order);
        stockAdapter.notifyDataSetChanged();
    }

    /**
     * Duplicates are found by barcode, not object identity; a new item gets setItemCount(1) and
     * the method returns true, while an order whose barcode is already in the cart returns false
     * and changes nothing. The loop dereferences getNote() on each cart item, so every cart item
     * needs a non-null barcode.
     */
    public static boolean addToCart(Order order) {
        int itemExists = 0;
        for (int i = 0; i < cartItems.size(); i++) {

            if (cartItems.get(i).getNote().equals(order.getNote())) {
                itemExists = 1;
            }
        }
        boolean adeq = true;
        if (itemExists == 0) {
            order.setItemCount(1);
            cartItems.add(order);
            adeq = true;
        } else {
            adeq = false;
        }

        if (cartItems.size() > 0) {
            productListContainer.setVisibility(View.VISIBLE);
        } else {
            productListContainer.setVisibility(View.GONE);
        }
        return adeq;
    }

    /**
     * True when any cart item has the same barcode as the given order, even if it is a different
     * object.
     */
    public static boolean isInCart(Order order) {
        boolean isExist = false;

        for (int i = 0; i < cartItems.size(); i++) {
            if (cartItems.get(i).getNote().equals(order.getNote())) {
                isExist = true;
            }
        }

        return isExist;
    }

    /**
     * With "remove", a quantity of 3 becomes 2 and a quantity of 1 removes the passed order from
     * both lists; with "add", 3 becomes 4. Returns true once a barcode match is handled and false
     * when nothing matches or sym is neither word. Unlike removeFromCart, it does not refresh the
     * adapter, so the caller must.
     */
    public static boolean changeCartQuantity(Order order, String sym) {
        for (int i = 0; i < cartItems.size(); i++) {
            if (cartItems.get(i).getNote().equals(order.getNote())) {
                if (sym.equals("remove")) {
                    Integer previous = cartItems.get(i).getMaxItems();
                    Log.d("ProductQuantityUpdated", "onClick: " + previous.toString());


                    // Unboxes the stored quantity, so a null quantity would throw here.
                    if (previous == 1) {
                        adapterItems.remove(order);
                        cartItems.remove(order);
                        return true;
                    } else {
                        previous--;
                        cartItems.get(i).setMaxItems(previous);
                        return true;
                    }
                } else if (sym.equals("add")) {

                    Integer previous = cartItems.get(i).getMaxItems();
                    Log.d("ProductQuantityUpdated", "previous: " + previous.toString());
                    previous++;
                    cartItems.get(i).setMaxItems(previous);
                    Log.d("ProductQuantityUpdated", "updated: " + cartItems.get(i).getMaxItems().toString());
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Converts density-independent pixels to whole pixels for the current screen; for example 5 dp
     * at a density of 2.0 gives 10 px.
     */
    private static int dpToPx(int dp, Context appContext) {
        Resources r = appContext.getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    /**
     * Wires the scan button and the search field, then creates fresh static lists and a fresh
     * adapter. Because the lists are replaced each time the view is built, a rebuilt view starts
     * with an empty cart.
     */
    private void setupViews() {
        scan = rootView.findViewById(R.id.scan_by_camera);
        scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onScanBtnByCameraPressed(view);
            }
        });
        ArrayList<Order> suggests = new ArrayList<>();
        serachField = rootView.findViewById(R.id.searchPrdByBrd);
        // Starts with an empty suggestion list; entries are added inside SearchSuggestionAdapter,
        // if at all.
        SearchSuggestionAdapter layoutAdapter = new SearchSuggestionAdapter(appContext, R.layout.fragment_stock_request, R.id.barcode_text_view, suggests);
        serachField.setAdapter(layoutAdapter);
        // Hides the keyboard, then reloads the full product from ProductStore by the suggestion's
        // barcode instead of adding the suggestion object itself. An empty barcode or an unknown
        // product shows an error toast, a barcode already in the cart is ignored silently, and the
        // field is cleared in every case.
        serachField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppUtils.hideKeyboard(appContext, serachField);
                Order selectedItem = (Order) parent.getItemAtPosition(position);
                String barcode = selectedItem.getNote();

                if (!barcode.equals("")) {
                    Order product = ProductStore.getProductByBarcode(appContext, barcode);

                    if (product != null) {


                        int cartItemExists = 0;

                        for (int i = 0; i < cartItems.size(); i++) {

                            if (cartItems.get(i).getNote().equals(product.getNote()))
                                cartItemExists = 1;
                        }
                        if (cartItemExists == 0) {
                            product.setMaxItems(1);
                            Log.d("UniqueId", "Name  ==  " + product.getEmail() + "    barcode  ==  " + product.getEmail());
                            adapterItems.add(product);
                            cartItems.add(product);
                            stockAdapter.notifyDataSetChanged();
                        }

                    } else {
                        AppUtils.showStyledToast(appContext, appContext.getResources().getString(R.string.something_went_wrong_error));
                    }
                } else {
                    AppUtils.showStyledToast(appContext, appContext.getResources().getString(R.string.something_went_wrong_error));
                }
                serachField.setText("");
            }
        });
        // Only the key code is checked, so both the down and up events of Enter arrive here; the
        // first one clears the field, and the second then sees an empty barcode and falls through
        // to return false. The event is consumed only when the product is found.
        serachField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    String barcode = serachField.getText().toString().trim();
                    if (!barcode.equals("")) {
                        Order order = ProductStore.getProductByBarcode(appContext, barcode);
                        if (order != null) {
                            int cartItemExists = 0;

                            for (int i = 0; i < cartItems.size(); i++) {

                                if (cartItems.get(i).getNote().equals(order.getNote()))
                                    cartItemExists = 1;
                            }
                            if (cartItemExists == 0) {
                                order.setMaxItems(1);
                                Log.d("UniqueId", "Name  ==  " + order.getEmail() + "    barcode  ==  " + order.getEmail());
                                adapterItems.add(order);
                                cartItems.add(order);
                                stockAdapter.notifyDataSetChanged();
                            }
                            serachField.setText("");


                            return true;
                        } else {
                            // An unknown barcode shows a toast and clears the field but lets the
                            // key event continue.
                            AppUtils.showStyledToast(appContext, appContext.getResources().getString(R.string.product_does_not_exsist));
                            serachField.setText("");
                            return false;
                        }
                    }
                }
                return false;
            }
        });
        clearButton = rootView.findViewById(R.id.clearProductList);
        sendRequestButton = rootView.findViewById(R.id.sendRequest);
        // The lists must exist before the adapter is built, since the adapter is given
        // adapterItems and shows later changes to it once notifyDataSetChanged is called.
        cartItems = new ArrayList<>();
        stockRecyclerView = rootView.findViewById(R.id.stock_recycler_view);
        adapterItems = new ArrayList<>();
        stockAdapter = new StockRequestAdapter(appContext, adapterItems, this);
        // A grid with one column lays rows out as a plain vertical list.
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(appContext, 1);
        stockRecyclerView.setLayoutManager(mLayoutManager);
        // Spacing is 5 dp on a 1-column layout with outer edges.
        stockRecyclerView.addItemDecoration(new GridSpacingItemDecoration(1, dpToPx(5, appContext), true));
        stockRecyclerView.setItemAnimator(new DefaultItemAnimator());
        stockRecyclerView.setAdapter(stockAdapter);

    }

    /**
     * Both buttons route to this fragment's onClick, which tells them apart by view id.
     */
    private void bindClickListeners() {
        clearButton.setOnClickListener(this);
        sendRequestButton.setOnClickListener(this);
    }

    /**
     * Each cart item becomes a map whose server keys take their values from Order getters: for
     * example qty comes from getMaxItems and quantity from getItemCount. A missing key in the
     * stored user or store JSON throws JSONException, which is only printed, so nothing is sent
     * and no toast appears.
     */
    private void sendStockRequest() {
        try {
            new JSONObject();

            Map<String, Object> finalRegister = new HashMap<>();

            Map<String, Object> regItems = new HashMap<>();
            int i = 0;
            for (Order order : cartItems) {
                Map<String, Object> regItem = new HashMap<>();
                regItem.put("id", order.getOrderId());
                regItem.put("hsn_code", order.getCustomerName());
                regItem.put("name", order.getEmail());
                regItem.put("sku", order.getAddress());
                regItem.put("price", order.getSubtotal());
                regItem.put("finalprice", order.getShippingCost());
                regItem.put("mrp", order.getTax());
                regItem.put("qty", order.getMaxItems());
                regItem.put("barcode", order.getNote());
                regItem.put("tax", order.getGrandTotal());
                regItem.put("discount", order.getAmountPaid());
                regItem.put("item_type", order.getShipmentCount());
                regItem.put("pricerule_id", order.getVersion());
                regItem.put("category_id", order.getStatusCode());
                regItem.put("quantity", order.getItemCount());
                regItem.put("disType", "");
                // rule_applied, tax_names, tax_rates and rules are sent only when their source is
                // non-null and, for the two lists, non-empty.
                if (order.getPrimaryItem() != null) {regItem.put("rule_applied", order.getPrimaryItem().getProductId());
                }

                if (order.getLabels() != null) {
                    if (order.getLabels().size() > 0) {
                        regItem.put("tax_names", order.getLabels());
                    }
                }

                if (order.getWeights() != null) {
                    if (order.getWeights().size() > 0) {
                        regItem.put("tax_rates", order.getWeights());
                    }
                }

                if (order.getPrimaryItem() != null) {
                    Map<String, Object> priceRule = new HashMap<>();
                    priceRule.put("rule_id", order.getPrimaryItem().getProductId());
                    priceRule.put("type_id", order.getPrimaryItem().getProductName());
                    priceRule.put("qty_buy", order.getPrimaryItem().getSku());
                    priceRule.put("qty_get", order.getPrimaryItem().getImageUrl());
                    priceRule.put("amt_spend", order.getPrimaryItem().getSize());
                    priceRule.put("percentoff", order.getPrimaryItem().getQuantityUnit());
                    priceRule.put("flatoff", order.getPrimaryItem().getBrand());
                    priceRule.put("is_multiple_range", order.getPrimaryItem().getNotes());
                    priceRule.put("amt_range", order.getPrimaryItem().getTitle());
                    priceRule.put("flat_off_range", order.getPrimaryItem().getVariantLabel());
                    priceRule.put("percent_off_range", order.getPrimaryItem().getPackaging());
                    priceRule.put("apply_as_coupon", order.getPrimaryItem().getBarcode());
                    priceRule.put("is_multiple_qty", order.getPrimaryItem().getShipping());
                    priceRule.put("qty_range", order.getPrimaryItem().getWarehouse());

                    regItem.put("rules", priceRule);
                }

                // Items are keyed "0", "1", "2" in cart order, so cart is serialized as a JSON
                // object, not a JSON array.
                regItems.put(Integer.toString(i), regItem);
                i++;

            }

            // Both ids come from the stored user JSON's data object as strings.
            finalRegister.put("location", PrefsStore.getUser(appContext).getJSONObject("data").getString("location_id"));
            finalRegister.put("user", PrefsStore.getUser(appContext).getJSONObject("data").getString("id"));
            finalRegister.put("cart", regItems);

            Log.d("sendStockRequest", "sendStockRequest: " + new JSONObject(finalRegister).toString());
            // The path is appended straight onto the stored store url, so that url is expected to
            // end with "/".
            String networkUrl = PrefsStore.getStoreInfo(appContext).getJSONObject("data").getString("url") + "api/salesregisterapi/create";

            postAndShowLoader(appContext, networkUrl, new JSONObject(finalRegister));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties both lists and refreshes the view; on an already empty cart it only shows a toast,
     * which can also happen when a success response arrives after the cart was cleared.
     */
    private void clearCart() {
        if (cartItems.size() > 0) {

            cartItems.clear();
            adapterItems.clear();
            stockAdapter.notifyDataSetChanged();

        } else {
            AppUtils.showStyledToast(appContext, appContext.getResources().getString(R.string.blank_stock_list));
        }
    }

    /**
     * Returns the quantity of the first cart item with the same barcode, or null when the barcode
     * is not in the cart, so callers must check for null before unboxing.
     */
    public static Integer getCartQuantity(Order order) {
        for (int i = 0; i < cartItems.size(); i++) {
            if (cartItems.get(i).getNote().equals(order.getNote())) return cartItems.get(i).getMaxItems();
        }
        return null;
    }

    /**
     * Stores the given quantity unchecked, so zero or negative values are kept; returns false when
     * no cart item has that barcode, and does not refresh the adapter.
     */
    public static boolean setProductQuantity(Order order, Integer quantity) {
        for (int i = 0; i < cartItems.size(); i++) {
            if (cartItems.get(i).getNote().equals(order.getNote())) {
                Log.d("ProductQuantityUpdated", "previous: " + cartItems.get(i).getMaxItems().toString());
                cartItems.get(i).setMaxItems(quantity);
                Log.d("ProductQuantityUpdated", "updated: " + cartItems.get(i).getMaxItems().toString());
                return true;
            }
        }

        return false;
    }

    /**
     * Asks for the camera permission through Dexter and continues straight past any rationale
     * prompt. The scanner opens only if every requested permission is granted, and the settings
     * dialog appears only when one is permanently denied; the two checks are independent.
     */
    public void onScanBtnByCameraPressed(View v) {
        Dexter.withActivity(this.getActivity()).withPermissions(new String[]{"android.permission.CAMERA"}).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                token.continuePermissionRequest();
            }

            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                if (report.areAllPermissionsGranted()) {
                    StockRequestFragment.this.openBarcodeScanner();
                }
                if (report.isAnyPermissionPermanentlyDenied()) {
                    StockRequestFragment.this.showPermissionDeniedDialog();
                }

            }
        }).check();
    }

    /**
     * The cast requires an AppCompatActivity host; the header argument is the extra name under
     * which onActivityResult reads the scanned barcode.
     */
    private void openBarcodeScanner() {
        FragmentManager fragmentManager = ((AppCompatActivity) this.getActivity()).getSupportFragmentManager();
        BarcodeScannerDialog dialogFragment = new BarcodeScannerDialog();
        Bundle args = new Bundle();
        args.putString("header", "scannedBarcode");
        dialogFragment.setArguments(args);
        // Request code 15 delivers the scanned barcode back to onActivityResult
        dialogFragment.setTargetFragment(this, 15);
        dialogFragment.show(fragmentManager, CAMERA_SCANNER_TAG);
    }

    /**
     * The positive button leads to the app's settings page so the user can grant the camera there,
     * and the negative button only closes the dialog.
     */
    private void showPermissionDeniedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
        builder.setTitle(this.getString(R.string.dialog_permission_title));
        builder.setMessage(this.getString(R.string.dialog_permission_message));
        builder.setPositiveButton(this.getString(R.string.go_to_settings), (dialog, which) -> this.onOpenSettingsConfirmed(dialog, which));
        builder.setNegativeButton(this.getString(17039360), (dialog, which) -> {
            onDialogCancelled(dialog, which);
        });
        builder.show();
    }

    private void onOpenSettingsConfirmed(DialogInterface dialog, int which) {
        dialog.cancel();
        this.openAppSettings();
    }

    private static void onDialogCancelled(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Opens the system details page for this app's package; onActivityResult reacts to request
     * code 15 only, so nothing happens when the user returns from settings.
     */
    private void openAppSettings() {
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        Uri uri = Uri.fromParts("package", appContext.getPackageName(), (String) null);
        intent.setData(uri);
        this.startActivityForResult(intent, 101);
    }

    /**
     * A focusable popup that fills the screen blocks input until a callback dismisses it, and
     * showAtLocation needs rootView to be attached to a window. The outer catch handles exceptions
     * thrown while the request is being set up, and each path that reaches a callback or that
     * catch dismisses the popup and clears the field.
     */
    private void postAndShowLoader(Context context, String url, JSONObject params) {
        if (loaderPopup != null) {
            loaderPopup.dismiss();
        }

        loaderView = layoutInflater.inflate(R.layout.loader, null);

        loaderPopup = new PopupWindow(loaderView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        loaderPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        loaderPopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);


        Log.d("oncalled", "onSuccess: " + params.toString());

        try {
            new ApiRequest(appContext, url, "POST", params, new JsonCallback() {
                @Override
                public void onError(Exception e) {
                    Log.e("oncalled", "onFailure: ", e);
                    AppUtils.showStyledToast(context, context.getResources().getString(R.string.network_error_msg));
                    loaderPopup.dismiss();
                    loaderPopup = null;
                    loaderPopup = null;
                }

                @Override
                public void onResponse(JSONObject response) {
                    Log.d("oncalled", "onSuccess: " + response.toString());

                    try {
                        // On success the cart is cleared before the server message is shown; on
                        // failure the cart is kept so the user can resend.
                        if (response.getBoolean("success")) {
                            clearCart();
                            AppUtils.showToast(context, response.getString("msg"));
                        } else {
                            AppUtils.showStyledToast(context, response.getString("msg"));
                        }
                        loaderPopup.dismiss();
                        loaderPopup = null;
                        loaderPopup = null;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        loaderPopup.dismiss();
                        loaderPopup = null;
                        loaderPopup = null;
                    }
                }
            });
        } catch (Exception e) {
            Log.e("oncalled", "displayServer: error:", e);
            AppUtils.showStyledToast(context, getResources().getString(R.string.something_went_wrong_error));
            loaderPopup.dismiss();
            loaderPopup = null;
            loaderPopup = null;
        }
    }

    /**
     * Assumes data is non-null whenever the scanner returns RESULT_OK with code 15. Unlike the
     * search paths, this one also confirms a successful add and reports duplicates with a toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results from the scanner's request code 15 are handled.
        if (requestCode == 15 && resultCode == Activity.RESULT_OK) {
            Log.d("scannedBarcode", "scannedBarcode====" + data.getStringExtra("scannedBarcode"));
            if (data.getStringExtra("scannedBarcode") != null) {
                String barcode = data.getStringExtra("scannedBarcode");
                Order order = ProductStore.getProductByBarcode(appContext, barcode);
                if (order != null) {
                    boolean cartItemExists = false;

                    for (int i = 0; i < cartItems.size(); i++) {

                        if (cartItems.get(i).getNote().equals(order.getNote()))

                            cartItemExists = true;
                    }
                    if (cartItemExists == false) {
                        order.setMaxItems(1);
                        Log.d("UniqueId", "Name  ==  " + order.getEmail() + "    barcode  ==  " + order.getEmail());
                        adapterItems.add(order);
                        cartItems.add(order);
                        AppUtils.showToast(appContext, appContext.getResources().getString(R.string.item_added_sucessfully));
                        stockAdapter.notifyDataSetChanged();
                    } else
                        AppUtils.showStyledToast(appContext, appContext.getResources().getString(R.string.item_already_added));
                } else
                    AppUtils.showStyledToast(appContext, appContext.getResources().getString(R.string.product_does_not_exsist));
            }
        }
    }

    /**
     * Sets item offsets so that columns get equal gaps. With includeEdge, outer edges also get the
     * full spacing; without it, gaps appear only between items.
     */
    private static class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

        private int spanCount;
        private int spacing;
        private boolean includeEdge;

        public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view); // item position
            // Columns are counted left to right from the adapter position; with one column every
            // item is in column 0.
            int column = position % spanCount; // item column

            if (includeEdge) {
                // Integer math: spanCount 3 and spacing 9 give left/right pairs of 9/3, 6/6 and
                // 3/9, so each inner gap is 3+6=9 and each edge is 9.
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                // Only the first row gets top spacing; every item gets bottom spacing, so rows end
                // up exactly one spacing apart.
                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                // Integer math: spanCount 3 and spacing 9 give left/right pairs of 0/6, 3/3 and
                // 6/0, so adjacent items are 6+3=9 apart with no outer margin.
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)
                // Every row except the first gets top spacing, which keeps the spacing between
                // rows and none above the first row.
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }
}
