/*
 * Hosts the point-of-sale screen. Startup is gated on a package check that runs at most once per
 * calendar day; after it passes, the activity builds the navigation drawer, toolbar product
 * search, category spinner and customer entry, and swaps fragments into R.id.frameLayout as drawer
 * items are chosen. The current sale lives in orderData and reaches each BillingFragment through
 * its arguments, with a mode string under "TYPE". Several fields are static, so the product list
 * and adapter that callers register through setProductList and setProductAdapter can be refiltered
 * by the static filterProductsByCategory. The store popups, the language dialog and the account
 * checks all read and write the user JSON kept by PrefsStore.
 */
package com.fenbetia.Activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galla.app.R;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.fenbetia.view.AdminAccessFragment;
import com.fenbetia.view.AllProductsFragment;
import com.fenbetia.view.BillingFragment;
import com.fenbetia.view.ContactUsFragment;
import com.fenbetia.view.CustomerFragment;
import com.fenbetia.view.DashboardFragment;
import com.fenbetia.view.GrnFragment;
import com.fenbetia.view.HelpFragment;
import com.fenbetia.view.OnlineOrdersFragment;
import com.fenbetia.view.OpenCloseRegisterFragment;
import com.fenbetia.view.PaymentHistoryFragment;
import com.fenbetia.view.PaymentHistoryListFragment;
import com.fenbetia.view.PosSettingFragment;
import com.fenbetia.view.SalesReportFragment;
import com.fenbetia.view.SettingsFragment;
import com.fenbetia.view.StockRequestFragment;
import com.fenbetia.view.SuspendedSalesFragment;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.CategorySpinnerAdapter;
import app.adapter.DuoProductAdapter;
import app.adapter.SearchSuggestionAdapter;
import app.adapter.SimpleTextWatcher;

import app.database.CategoryDao;
import app.database.ProductStore;
import app.database.SaleDao;

import app.model.Attribute;
import app.model.Order;
import app.model.SalesOrder;

import app.network.ApiRequest;
import app.network.DueDaysTask;
import app.network.JsonCallback;

import app.util.AppUtils;
import app.util.PrefsStore;
import app.util.PriceSelectionPopup;
import app.util.PrinterConnector;

import locale.LocaleHelper;
import sync.SyncManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

/*
 * -----------------------------------------------------------------------------------------------------------------
 * File Description:
 * This Activity keeps room for fragment View and handles NavigationDrawer interaction
 * -----------------------------------------------------------------------------------------------------------------
 */
public class ActivityContent extends BaseActivity implements View.OnClickListener {

    private FirebaseCrashlytics fcr;
    /**
     * The sale being built. initNewOrder replaces it with a fresh SalesOrder. The fragment loaders
     * read this field only when their posted Runnable runs, so a replacement made before then is
     * what the fragment receives.
     */
    private SalesOrder          orderData = new SalesOrder();
    private DrawerLayout                drawerLayout;

    private CategorySpinnerAdapter        categoryAdapter;
    /**
     * Backing list for categoryAdapter. initCategorySpinner puts a "--- Select ---" placeholder at
     * index 0 before the stored categories, so each spinner position is one higher than its index
     * in the database list.
     */
    private List<Attribute>       categoryList = new ArrayList<>();
    private Spinner                       categorySpinner;
    /**
     * Static so the static filterProductsByCategory can refresh it. It is set through
     * setProductAdapter and stays null until then; while it is null, filtering does nothing.
     */
    private static DuoProductAdapter      productAdapter;
    private LayoutInflater                inflater;
    /**
     * Static reference to the list a caller hands to setProductList. filterProductsByCategory and
     * setProductAdapter clear and refill this same object in place rather than replacing it, so
     * whatever adapter displays it keeps pointing at the refreshed contents.
     */
    private static  List<Order>            productList;
    private View                          rootView;
    /**
     * Taken from getSupportFragmentManager in onCreate and used by every posted fragment
     * transaction below.
     */
    private static  FragmentManager        fragmentManager;
    private EditText                      customerMobileEditText;
    private ImageView                     addUserButton;
    private ImageView                     retailerLogo;
    private Order                         selectedProduct;
    /**
     * Full-screen loader, created once in initViews and shown or dismissed through showLoader and
     * hideLoader.
     */
    private PopupWindow                   loaderPopup;
    /**
     * The current store popup, from either showSelectStorePopup or showCreateStorePopup; each of
     * them dismisses the previous popup before building its own.
     */
    private PopupWindow                   storePopup;
    private static SearchSuggestionAdapter           searchSuggestionAdapter;
    private static AutoCompleteTextView              productSearchView;
    private static ImageView                         notificationButton;
    private static RelativeLayout addUserContainer;
    private View                          storePopupView;
    /**
     * Language code read from the stored user when the language dialog opens. It is static, so it
     * keeps its last value across dialog openings and activity instances.
     */
    private static String currentLanguage = "";
    /**
     * Code picked in the language dialog. It starts equal to currentLanguage, so pressing OK
     * without picking a new entry changes nothing.
     */
    private static  String  selectedLanguage = "";

    /**
     * Order passed in through an ADDTOCARTVOICE intent. While it has cart items, loadFragment
     * forwards it to BillingFragment as PRESCDATA; closePaymentSettingFragment resets it.
     */
    private static SalesOrder prescriptionOrder          = new SalesOrder();
    /**
     * Shared list given to the toolbar SearchSuggestionAdapter. It is static, so it outlives a
     * single activity instance.
     */
    private static List<Order>  suggestionList = new ArrayList<>();


    /**
     * Startup order matters: layout and locale come first, then the package gate. Only when the
     * package is valid do the views, listeners, first fragment, drawer sections and category
     * spinner get set up, followed by the store prompt. initViews must run before
     * setClickListeners, openRequestedFragment and the popups, because they use the drawerLayout,
     * inflater and buttons it looks up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        fcr = FirebaseCrashlytics.getInstance();
        fcr.log("Start logging!");
        // Crash reports are tagged with a fixed user id and an Email custom key after a start log
        // line.
        fcr.setUserId("id-99999");
        fcr.setCustomKey("Email", "user@store.example");

        setContentView(R.layout.activity_content);
        // An intent whose TYPE extra is ADDTOCARTVOICE carries a serialized SalesOrder under
        // orderData. It becomes prescriptionOrder, which loadFragment later hands to
        // BillingFragment.
        if (getIntent() != null && this.getIntent().hasExtra("TYPE") && this.getIntent().getExtras().getString("TYPE")!=null && getIntent().getExtras().getString("TYPE").equals("ADDTOCARTVOICE")) {
            String orderType = getIntent().getExtras().getString("TYPE");
            prescriptionOrder = (SalesOrder) getIntent().getExtras().getSerializable("orderData");

        }
        Log.d("configData", "checkStoreLocation: "+PrefsStore.getUser(this).toString());
        //Setting Language from Settings
        setLanguage();
        //Fragment Manager using support library
        fragmentManager = getSupportFragmentManager();
        super.onCreate(savedInstanceState);

        // If the package was verified earlier on the same calendar day, the network check is
        // skipped and value is "1". Otherwise validate_package asks the server and returns the
        // remaining days as a string. It returns "0" for an empty reply, an unsuccessful or
        // malformed response, or a task that fails or is interrupted.
        Boolean verifytime = isValidAppTimeDate();

        Log.d("fates", "verified"+verifytime);
        String value = verifytime ? "1" : validate_package();

        // shows if package is expired
        // if not verified then check or just show expired page
        if (value.equals("0")) {
            // An expired or unverifiable package opens PaymentActivity and finishes this activity,
            // so none of the screen setup below runs.
            Intent i = new Intent(this, PaymentActivity.class);
            startActivity(i);
            finish();
        } else {
            /**save date**/
            SimpleDateFormat formatter = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzzz yyyy", Locale.ENGLISH);
            try {
                // Round-trips the current time through Date.toString and the same English pattern
                // that isValidAppTimeDate uses to parse the saved value; the round trip drops
                // milliseconds.
                Date todayDate = formatter.parse(String.valueOf(new Date())); // get current Date and store it.
                AppUtils.saveSavedDate(this, todayDate );
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Together with the saved date, this flag lets the next launch on the same day skip
            // validate_package, because isValidAppTimeDate requires both.
            AppUtils.saveUserVerified(this,true);

            //Start sync manager
            SyncManager.start(this);
            //Delete old synced sales data
            SaleDao.deleteOldSyncedSales(this);
            //Initializing Printer Connector
            PrinterConnector.getInstance().connect(this);
            //Initialise views
            initViews();
            //Setting click listeners
            setClickListeners();
            //Check for fragment Intent and navigate to return desired fragment
            openRequestedFragment();
            //Setting up navigation menu sections
            setupNavigationMenu();
            //Adding category data from database to spinner adapters
            initCategorySpinner();
            //Prompt for Location
            JSONObject auth = PrefsStore.getUser(getApplicationContext());
            // storeID comes from data.location_id and storeLocCount from the length of
            // data.storeLocs. If location_id is missing, getString throws before the count is
            // read, so storeLocCount stays 0 and the create-store popup is chosen even when
            // locations exist.
            String storeID = null;
            Integer storeLocCount = 0;
            if (auth !=null)
            {
                try
                {
                    storeID = auth.getJSONObject("data").getString("location_id");
                    storeLocCount = PrefsStore.getUser(this).getJSONObject("data").getJSONArray("storeLocs").length();
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            // A missing or "0" location means no store is chosen. With a location count of 0 the
            // create-store popup opens; otherwise the select-store popup opens. An assigned
            // non-zero location opens neither.
            if (storeID == null || storeID.equals("0")) {
                if(storeLocCount == 0){
                    showCreateStorePopup();
                }else if(storeID == null || storeID.equals("0")){
                    showSelectStorePopup();
                }


            }
        }
    }



    // Restart the app
    public static void restartApp(final Context context) {
        // Restarts the task at the package's launcher activity, then ends the process with
        // exit(0). Ending the process drops every static field here, such as productList,
        // prescriptionOrder and currentLanguage. The new start runs setLanguage again, which is
        // how a language change takes effect.
        Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName cn = i.getComponent();
        Intent mainIntent = Intent.makeRestartActivityTask(cn);
        context.startActivity(mainIntent);
        Runtime.getRuntime().exit(0);
    }


    @Override
    public void onBackPressed() {
        // Back does not leave directly. A confirmation dialog appears, and only OK reaches
        // exitApp; Cancel just closes the dialog.
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.close_app_main_heading));
        builder.setMessage(getResources().getString(R.string.close_app_msg));
        builder.setPositiveButton(getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                dialog.cancel();
                exitApp();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }


    /**
     * Starts a new sale: replaces orderData with a SalesOrder bound to the customer phone field
     * and add-user image, shows the POS header and wires the toolbar product search. It returns
     * the new order so the caller holds the same object this activity later passes to fragments.
     */
    public  SalesOrder initNewOrder(){
        orderData = new SalesOrder();
        orderData.setCustomerPhoneField(customerMobileEditText);
        orderData.setCustomerImage(addUserButton);

        LinearLayout pos_header_container = findViewById(R.id.pos_header_container);
        pos_header_container.setVisibility(View.VISIBLE);

        // The suggestion adapter is built over the static suggestionList, so whatever is in that
        // list is offered as suggestions.
        productSearchView = findViewById(R.id.toolbar_product_search_suggestion);
        searchSuggestionAdapter = new SearchSuggestionAdapter(ActivityContent.this, R.layout.activity_content, R.id.lbl_name, suggestionList);
        productSearchView.setAdapter(searchSuggestionAdapter);
        productSearchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A picked suggestion is looked up in the product store first by its getOrderId
                // value through getProductById. If that finds nothing, its getNote value is tried
                // as a barcode. A found product opens PriceSelectionPopup with orderData; no match
                // shows a toast. Either way the search text is cleared and the keyboard hidden.
                selectedProduct = (Order) parent.getItemAtPosition(position);
                Log.d("selectedProduct", selectedProduct.getEmail());
                Order product = ProductStore.getProductById(view.getContext(), selectedProduct.getOrderId());
                if (product == null) {
                    product = ProductStore.getProductByBarcode(view.getContext(), selectedProduct.getNote());
                }
                if (product != null) {
                    rootView = getWindow().getDecorView().getRootView();
                    PriceSelectionPopup priceSelectionPopup = new PriceSelectionPopup();
                    priceSelectionPopup.showPriceOptions(ActivityContent.this, rootView,
                            product, orderData, null, ActivityContent.this);
                } else {
                    AppUtils.showStyledToast(ActivityContent.this, "Unable to add product");
                }
                productSearchView.setText("");
                InputMethodManager in = (InputMethodManager) ActivityContent.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                in.hideSoftInputFromWindow(productSearchView.getWindowToken(), 0);
            }
        });
        // The clear button empties the search field. The watcher below shows the button only while
        // the field has text, checking its length after each edit.
        final ImageView clearButton = findViewById(R.id.toolbar_product_search_suggestion_clear_btn_image_view);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                productSearchView.setText("");
            }
        });
        productSearchView.addTextChangedListener(new SimpleTextWatcher() {

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.GONE);
                }
            }
        });
        return orderData;

    }

    // Reload the product list for the given category
    public static void filterProductsByCategory(Attribute category, Context context) {
        // Refills the shared productList with up to 30 products. It uses the products of the
        // category whose getQuantity value serves as the category key, or a general search with a
        // null query when that value is null. It does nothing until setProductList and
        // setProductAdapter have supplied the list and adapter. The list is changed in place and
        // the adapter notified.
        if (productAdapter != null) {
            if (productList != null) {
                productList.clear();
                if (category.getQuantity() != null) {
                    productList.addAll(ProductStore.getProductsByCategory(context, category.getQuantity(), 30));
                }else{
                    productList.addAll(ProductStore.searchProducts(context, null, 30));
                }

                productAdapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * A launching intent may name a screen under the "fragment" extra. Each known name calls the
     * same handler as the matching drawer item, passing null, since no handler reads its View
     * argument. An unknown name opens the dashboard; no extra at all opens a BillingFragment with
     * no delay.
     */
    private  void openRequestedFragment() {
        if (getIntent().hasExtra("fragment")) {
            String fragment = this.getIntent().getStringExtra("fragment");
            switch (fragment) {
                case "profileDetail":
                    this.onMenuProfileDetailPressed(null);
                    break;
                case "help":
                    this.onMenuHelpPressed(null);
                    break;
                case "contactUs":
                    this.onMenuContactUsPressed(null);
                    break;
                case "newActivity":
                    this.onMenuNewSalePressed(null);
                    break;
                case "salesRecord":
                    this.onMenuSalesRecordPressed(null);
                    break;
                case "payment":
                    this.onMenuPaymentPressed(null);
                    break;
                case "onUserSettingButtonPressed":
                    this.onUserSettingButtonPressed(null);
                    break;
                case "customerhistory":
                    this.onCustomerHistoryPressed(null);
                    break;
                case "onKhataPressed":
                    this.onKhataPressed(null);
                    break;
                case "Settings":
                    this.onSettingButtonPressed(null);
                    break;
                case "onPosSettingButtonPressed":
                    this.onPosSettingButtonPressed(null);
                    break;
                case "suspendedSales":
                    this.onMenuSuspendedSalesPressed(null);
                    break;
                case "return":
                    this.onMenuReturnPressed(null);
                    break;
                case "editSale":
                    this.onMenuEditSalePressed(null);
                    break;
                case "onCancelSalesPressed":
                    this.onCancelSalesPressed(null);
                    break;
                case "openRegister":
                    this.onMenuOpenRegister(null);
                    break;
                case "closeRegister":
                    this.onMenuCloseRegister(null);
                    break;
                case "onPaymentHistoryPressed":
                    this.onPaymentHistoryPressed(null);
                    break;
                case "creditNote":
                    this.onCreditNotePressed(null);
                    break;
                case "StockRequest":
                    this.onStockRequestBtnPressed(null);
                    break;
                case "StockUpdate":
                    this.onStockUpdateBtnPressed(null);
                    break;
                case "grnButton":
                    this.onGrnButtonPressed(null);
                    break;
                case "onAdminAccessPressed":
                    this.onAdminAccessPressed(null);
                    break;
                case "onlineOrders":
                    this.onOnlineOrdersPressed(null);
                    break;
                case "productButton":
                    this.onProductButtonPressed(null);
                    break;
                case "onSelfCheckOutPressed":
                    this.onSelfCheckOutPressed(null);
                    break;
                case "printerSetting":
                    this.onMenuPrinterSetting(null);
                    break;
                case "onSalesPersonPressed":
                    this.onSalesPersonPressed(null);
                    break;
                case "Language":
                    this.onlanguageFragmentButtonPressed(null);
                    break;
                // Default Fragment
                default:
                    this.onDashboardPressed(null);
            }
            // Returning here keeps the default BillingFragment below from replacing the requested
            // screen.
            return;
        }
        // Default Fragment on App Launch
        loadFragment(new BillingFragment(), 0L);
    }

    /**
     * Applies the language code stored under "language" at the top level of the user JSON. It
     * falls back to "en" when there is no stored user or the key is missing. onCreate calls it
     * before super.onCreate.
     */
    private void setLanguage() {
        JSONObject auth = PrefsStore.getUser(getApplicationContext());
        String answer = "en";
        if (auth != null) {
            try {
                answer = auth.getString("language");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        LocaleHelper.setLocale(this, answer);
    }



    /**
     * Clears the shared prescriptionOrder, so later loadFragment calls stop attaching it to
     * BillingFragment as PRESCDATA.
     */
    public static void closePaymentSettingFragment(Context context) {
        prescriptionOrder.reset();
    }


    // Fragment Loader
    private  void loadFragment(final Fragment fragment, Long delay) {
        // A null delay means 300 ms. Even 0L goes through the main handler, so the transaction
        // runs after this method returns.
        if(delay == null){
            delay = 300L;
        }

        //Closing the Navigation Drawer for Better UX
        drawerLayout.closeDrawers();
        // The Runnable reads orderData and prescriptionOrder when it runs, not when loadFragment
        // was called. When categorySpinner exists, a BillingFragment gets the order under "order",
        // plus TYPE PRESCDATA and PrescOrder if the prescription order has cart items, and the POS
        // header is hidden. The fragment replaces frameLayout's content under the tag "fragment"
        // with the right-enter and left-out animations.
        AppUtils.getMainHandler().postDelayed(new Runnable() {
            public void run() {
                if(fragment instanceof BillingFragment){
                    if(categorySpinner!=null){
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("order", orderData);
                        if(prescriptionOrder.getCartItems().size()>0){
                            bundle.putString("TYPE", "PRESCDATA");
                            bundle.putSerializable("PrescOrder", prescriptionOrder);
                        }
                        fragment.setArguments(bundle);

                    }else{
                        categorySpinner.setSelection(0);
                    }
                    findViewById(R.id.pos_header_container).setVisibility(View.GONE);
                }

                fragmentManager.beginTransaction().setCustomAnimations(R.anim.right_enter, R.anim.left_out).replace(R.id.frameLayout, fragment, "fragment").commit();
            }
        }, delay);

    }

    public void setProductList(List<Order> inventoryList) {
        // Keeps the caller's list object itself. filterProductsByCategory and setProductAdapter
        // later clear and refill it, so it has to be a mutable list.
        productList = inventoryList;
    }


    // Packages Validation Check Method
    private String validate_package() {

        // Runs DueDaysTask and waits on get() for its string reply. A null or empty reply, or the
        // text "null", counts as expired. A reply with success true is stored whole under
        // todays_due_data in the user JSON and its days value is returned; setupNavigationMenu
        // reads days and pkg_type from that entry for the expiry banner. Anything else returns
        // "0".
        try {
            String result = new DueDaysTask(this, "0").execute().get();

            if (result == null || result.isEmpty() || result.equals("null")) {
                return "0";
            }

            try {
                JSONObject jsonObject = new JSONObject(result);

                if (jsonObject.getBoolean("success")) {
                    // For Saving todays_due_data
                    try {
                        JSONObject authinfo = PrefsStore.getUser(this);
                        if (authinfo.has("todays_due_data")) {
                            authinfo.remove("todays_due_data");
                        }
                        authinfo.put("todays_due_data", jsonObject);
                        PrefsStore.setUser(this, authinfo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    return jsonObject.getString("days");
                } else {
                    return "0";
                }
            } catch (JSONException e) {
                Log.d("Error", e.toString());
                return "0";
            }
        }catch (ExecutionException e) {
            e.printStackTrace();
        }catch (InterruptedException e) {
            e.printStackTrace();
        }
        return "0";
    }

    // Validate Time and Date
    private Boolean isValidAppTimeDate() {
        // Parses both the current time and the saved value with the English Date.toString pattern,
        // then reduces them to yyyy-MM-dd strings, so only the calendar day is compared. For
        // example, a value saved at 23:50 and a check at 00:10 the next day give different day
        // strings, so the package is checked again. A saved value that does not parse returns
        // false, which also sends onCreate to validate_package.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzzz yyyy", Locale.ENGLISH);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

        try {
            Date todayDate = dateFormat.parse(String.valueOf(new Date())); // get current Date
            Date savedDate = dateFormat.parse(AppUtils.getSavedDate(this));

            Log.d("fates", "todayDate: "+todayDate + "savedDate: "+savedDate);

            // true if the saved date is from the same day and the package is verified
            return simpleDateFormat.format(todayDate).equals(simpleDateFormat.format(savedDate)) && AppUtils.isUserVerified(this);
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Opens the start drawer, or closes every drawer when it is already open.
     */
    public void openNavigationDrawer(View view) {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers();
            return;
        }
        drawerLayout.openDrawer(Gravity.START);
    }


    /**
     * Works like loadFragment, but with a tag chosen by the caller, a null delay meaning 0 ms, no
     * drawer closing and no header change. A BillingFragment receives TYPE NEW_SALE and the order
     * as read when the Runnable runs. The tag lets a caller find the fragment later through the
     * fragment manager.
     */
    public void loadFragmentWithTag(final Fragment fragment, Long delay, final String tag) {

        if(delay == null){
            delay = 0L;
        }
        AppUtils.getMainHandler().postDelayed(new Runnable() {
            public void run() {
                if(fragment instanceof BillingFragment){

                    Bundle bundle = new Bundle();
                    bundle.putString("TYPE","NEW_SALE");
                    bundle.putSerializable("order", orderData);
                    fragment.setArguments(bundle);

                }

                fragmentManager.beginTransaction().setCustomAnimations(R.anim.right_enter, R.anim.left_out).replace(R.id.frameLayout, fragment, tag).commit();

            }
        }, delay);

    }

    @Override
    public void onClick(View view) {
        // Only the two views registered in setClickListeners arrive here: the add-user image goes
        // to handleAddUserClick and the notification image opens its popup. Any other id is
        // ignored.
        int id = view.getId();
        if (id != R.id.add_user_btn_image_view){
            if (id == R.id.notification_btn_image_view)
                showNotificationPopup(view);
        }
        else
            handleAddUserClick(view);
    }

    /*
    * Navigation drawer click handlers
    * */
    public void onUserSettingButtonPressed(View view) { loadFragment(new UserProfileFragment(), 0L); } // NAVIGATION DRAWER <> USER SETTING

    /**
     * The drawer handlers pass 0L unless noted. Each goes through loadFragment, which closes the
     * drawer and posts the replacement.
     */
    public void onDashboardPressed(View view) {
        loadFragment(new DashboardFragment(), 0L);
    }

    public void onKhataPressed(View view) { loadFragment(new PendingSalesFragment(), 0L); } // NAVIGATION DRAWER <> KHATA

    public void onCustomerHistoryPressed(View view) {
        loadFragment(new CustomerFragment(), 0L);
    } // NAVIGATION DRAWER <> CUSTOMER HISTORY

    public void onGrnButtonPressed(View view) { loadFragment(new GrnFragment(), 0L); } // NAVIGATION DRAWER <> GRN

    public void onPosSettingButtonPressed(View view) {
        loadFragment(new PosSettingFragment(), 0L);
    } // NAVIGATION DRAWER <> POS SETTING

    public void onProductButtonPressed(View view) {
        loadFragment(new AllProductsFragment(), 0L);
    } // NAVIGATION DRAWER <> PRODUCT FRAGMENT

    public void onSettingButtonPressed(View view) {
        loadFragment(new SettingsFragment(), 0L);
    } // NAVIGATION DRAWER <> SETTINGS

    public void onMenuHelpPressed(View view) {

        // Help and new sale wait 300 ms before replacing the fragment.
        loadFragment(new HelpFragment(), 300L);
    } // NAVIGATION DRAWER <> HELP


    public void onMenuContactUsPressed(View view) {
        loadFragment(new ContactUsFragment(), 0L);
    } // NAVIGATION DRAWER <> Contact Us

    /**
     * Profile detail and user setting both open a UserProfileFragment.
     */
    public void onMenuProfileDetailPressed(View view) { loadFragment(new UserProfileFragment(), 0L); } // NAVIGATION DRAWER <> PROFILE DETAIL

    public void onMenuNewSalePressed(View view) {

        loadFragment(new BillingFragment(), 300L);

    } // NAVIGATION DRAWER <> NEW SALE


    public void onMenuSalesRecordPressed(View view) {

        // Passing null selects loadFragment's default delay of 300 ms.
        loadFragment(new SalesReportFragment(), (Long) null);

    }// NAVIGATION DRAWER <>TXNS Record

    public void onMenuPaymentPressed(View view) {
        loadFragment(new PaymentHistoryFragment(), 0L); // PaymentHistoryFragment
    } // NAVIGATION DRAWER <> Payment Record

    public void onMenuSuspendedSalesPressed(View view) {

        loadFragment(new SuspendedSalesFragment(), 0L);

    } // NAVIGATION DRAWER <> SUSPENDED SALES FRAGMENT


    // RETURN BUTTON PRESSOR
    public void onMenuReturnPressed(View view) {
        // Return, credit note, edit, cancel and self-checkout build their own transaction instead
        // of calling loadFragment. Each gives BillingFragment a TYPE mode and the current order
        // after 300 ms. They use no custom animations and no fragment tag, do not attach the
        // prescription order and leave the POS header as it is.
        drawerLayout.closeDrawers();
        AppUtils.getMainHandler().postDelayed(new Runnable() {
            public void run() {
                // Initialize fragment properties
                Fragment fr = new BillingFragment();

                // Create type of the fragment
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                Bundle bundle = new Bundle();
                bundle.putString("TYPE","RETURN");
                bundle.putSerializable("order", orderData);
                fr.setArguments(bundle);
                fragmentTransaction.replace(R.id.frameLayout, fr);
                fragmentTransaction.commit();
            }
        }, 300L);

    } // NAVIGATION DRAWER <> RETURN FRAGMENT

    // Credit Note Button
    public void onCreditNotePressed(View view) {
        drawerLayout.closeDrawers();
        AppUtils.getMainHandler().postDelayed(new Runnable() {
            public void run() {
                // Initialize fragment properties
                Fragment fr = new BillingFragment();

                // Create type of the fragment
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                Bundle bundle = new Bundle();
                // Same flow as return, with mode CREDITNOTE.
                bundle.putString("TYPE","CREDITNOTE");
                bundle.putSerializable("order", orderData);
                fr.setArguments(bundle);
                fragmentTransaction.replace(R.id.frameLayout, fr);
                fragmentTransaction.commit();

            }
        }, 300L);
    } // NAVIGATION DRAWER <> CREDIT NOTE FRAGMENT

    // Edit Sale
    public void onMenuEditSalePressed(View view) {
        drawerLayout.closeDrawers();
        AppUtils.getMainHandler().postDelayed(new Runnable() {
            public void run() {
                // Initialize fragment properties
                Fragment fr = new BillingFragment();

                // Create type of the fragment
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                Bundle bundle = new Bundle();
                // Same flow as return, with mode EDIT_ORDER.
                bundle.putString("TYPE","EDIT_ORDER");
                bundle.putSerializable("order", orderData);
                fr.setArguments(bundle);
                fragmentTransaction.replace(R.id.frameLayout, fr);
                fragmentTransaction.commit();
            }
        }, 300L);

    } // NAVIGATION DRAWER <> EDIT SALES FRAGMENT

    // Cancel Sale
    public void onCancelSalesPressed(View view) {
        drawerLayout.closeDrawers();
        AppUtils.getMainHandler().postDelayed(new Runnable() {
            public void run() {
                // Initialize fragment properties
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                Bundle bundle = new Bundle();
                // Same flow as return, with mode CANCEL_ORDER.
                bundle.putString("TYPE","CANCEL_ORDER");
                bundle.putSerializable("order", orderData);
                Fragment fr = new BillingFragment();
                fr.setArguments(bundle);

                fragmentTransaction.replace(R.id.frameLayout, fr);
                fragmentTransaction.commit();
            }
        }, 300L);

    } // NAVIGATION DRAWER <> CANCEL SALES FRAGMENT


    // onOpenRegisterPressor
    public void onMenuOpenRegister(View view) {
        // The register screens get only a TYPE, OPEN_REGISTER or CLOSE_REGISTER, and no order,
        // after a 100 ms wait.
        drawerLayout.closeDrawers();
        AppUtils.getMainHandler().postDelayed(new Runnable() {
            public void run() {
                // Initialize fragment properties
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                Bundle bundle = new Bundle();
                bundle.putString("TYPE","OPEN_REGISTER");
                Fragment fr = new OpenCloseRegisterFragment();
                fr.setArguments(bundle);
                fragmentTransaction.replace(R.id.frameLayout, fr);
                fragmentTransaction.commit();
            }
        }, 100L);

    } // NAVIGATION DRAWER <> OPEN REGISTER FRAGMENT

    // onClose Register
    public void onMenuCloseRegister(View view) {
        drawerLayout.closeDrawers();
        AppUtils.getMainHandler().postDelayed(new Runnable() {
            public void run() {
                // Initialize fragment properties
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                Bundle bundle = new Bundle();
                bundle.putString("TYPE","CLOSE_REGISTER");
                Fragment fr = new OpenCloseRegisterFragment();
                fr.setArguments(bundle);
                fragmentTransaction.replace(R.id.frameLayout, fr);
                fragmentTransaction.commit();
            }
        }, 100L);
    } // NAVIGATION DRAWER <> CLOSE REGISTER FRAGMENT

    public void onPaymentHistoryPressed(View view) {
        // Opens the payment history list, a different fragment from the PaymentHistoryFragment
        // that onMenuPaymentPressed opens.
        loadFragment(new PaymentHistoryListFragment(), 0L);

    } // NAVIGATION DRAWER <> PAYMENT HISTORY FRAGMENT

    // Stock Request
    public void onStockRequestBtnPressed(View view) {
        loadFragment(new StockRequestFragment(), 0L);

    }// STOCK REQUEST FRAGMENT

    // Stock Update
    public void onStockUpdateBtnPressed(View view) {
        // Stock update and printer settings move to their own activities and finish this one, so
        // it is no longer on the back stack afterwards.
        Intent intent = new Intent(this, ActivityScanner.class);
        startActivity(intent);
        finish();

    }// STOCK UPDATE SCREEN

    //Printer Setting
    public void onMenuPrinterSetting(View view) {
        Intent intent = new Intent(this, ActivityPrinterConfig.class);
        startActivity(intent);
        finish();
    } // NAVIGATION DRAWER <> PRINTER SETTING SCREEN

    //Language
    public void onlanguageFragmentButtonPressed(View view) {

        // Opens a single-choice dialog preset to the stored language: "en" checks index 0, "kn"
        // index 2 and any other code index 1. With no stored user, currentLanguage keeps its
        // previous static value, empty at first, and that lands in the last branch.
        JSONObject auth = PrefsStore.getUser(getApplicationContext());

        // Display labels. The click handler below maps the first label to "en" and the second to
        // "hi".
        final String[] languages = {"ENGLISH", "\u0939\u093f\u0928\u094d\u0926\u0940"};

        int checkedItem = 0;
        if (auth != null) {
            try {
                currentLanguage = auth.getString("language");
            } catch (JSONException e) {
                e.printStackTrace();
                currentLanguage = "en";

            }
        }
        if (currentLanguage.equals("en")) {
            checkedItem = 0;
        } else if (currentLanguage.equals("kn")) {
            checkedItem = 2;
        } else {
            checkedItem = 1;
        }

        selectedLanguage = currentLanguage;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select a Language...")
                .setSingleChoiceItems(languages, checkedItem, new DialogInterface.OnClickListener() {
                    // Each tap only records the chosen code in selectedLanguage; nothing is saved
                    // until OK is pressed.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (languages[whichButton].equals("")) {
                            Log.d("selectedLangKey", "english");
                            selectedLanguage = currentLanguage;

                        }
                        if (languages[whichButton].equals("ENGLISH")) {
                            Log.d("selected", "english");
                            selectedLanguage = "en";
                        }
                        if (languages[whichButton].equals("\u0939\u093f\u0928\u094d\u0926\u0940")) {
                            Log.d("selected", "hindi");
                            selectedLanguage = "hi";
                        }
                        if (languages[whichButton].equals("kannada")) {
                            Log.d("selected", "kannada");
                            selectedLanguage = "kn";
                        }
                    }
                })
                .setPositiveButton(getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                    // OK with an unchanged code just closes the dialog. A new code is written into
                    // the stored user JSON and saved. If the save succeeds the locale is applied,
                    // and restartApp then runs in either case, ending the process.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Log.d("LangKey", "LangKey: " + selectedLanguage);
                        if (!selectedLanguage.equals(currentLanguage)) {
                            try {
                                auth.remove("language");
                                auth.put("language", selectedLanguage);

                            } catch (JSONException e) {
                                e.printStackTrace();
                                return;
                            }
                            if (PrefsStore.setUser(getApplicationContext(), auth)) {
                                Log.d("success", "lang Updated");
                                LocaleHelper.setLocale(getApplicationContext(), selectedLanguage);
                            } else {
                                Log.d("success", auth.toString());
                            }
                            Log.d("TAG", "onClick: ");
                            restartApp(getApplicationContext());

                        }
                        dialog.dismiss();
                    }
                });

        builder.setNegativeButton(getResources().getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

    }


    /**
     * super.onBackPressed bypasses this class's confirmation override. finishAffinity then also
     * finishes the activities below this one in the same task.
     */
    private void exitApp() {
        super.onBackPressed();//back to Android OS
        finishAffinity();
    }

    private void initViews() {
        // Looks up the drawer, spinner, header texts, logo, customer field and buttons, and builds
        // the shared loader popup. The company name comes from configs.company and the user name
        // from data.name. If either is missing, a toast reports it and setup continues.
        drawerLayout = findViewById(R.id.activity_drawer);
        categorySpinner = findViewById(R.id.toolbar_category_spinner);
        TextView companyNameTextView = findViewById(R.id.navigation_header_company_name_text_view);
        TextView userNameTextView    = findViewById(R.id.navigation_header_user_name_text_view);
        try {
            companyNameTextView.setText(PrefsStore.getUser(this).getJSONObject("configs").getString("company"));
            userNameTextView.setText(PrefsStore.getUser(this).getJSONObject("data").getString("name"));
        }catch (JSONException e) {
            e.printStackTrace();
            AppUtils.showStyledToast(this, "Error! Loading store info."); }
        retailerLogo = findViewById(R.id.retailer_logo);
        String logoUrl = null;
        try{
            // Any failure reading configs.company_logo leaves logoUrl null. Glide still runs, with
            // the placeholder drawable set and every disk cache strategy enabled.
            logoUrl = PrefsStore.getUser(this).getJSONObject("configs").getString("company_logo");
        }catch (Exception e) {
            // ignore and show default logo
        }
        com.bumptech.glide.Glide.with(this).load(logoUrl).placeholder(R.drawable.fete_logo_v6).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).into(retailerLogo);
        // The inflater is kept for the popups built later in handleAddUserClick,
        // showNotificationPopup and both store popups.
        this.inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View loaderView = inflater.inflate(R.layout.loader, null);
        // The loader is a full-screen, focusable popup created once and reused by
        // showLoader and hideLoader.
        loaderPopup = new PopupWindow(loaderView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        loaderView.bringToFront();
        customerMobileEditText = findViewById(R.id.add_user_mobile_number_edit_text);
        addUserButton = findViewById(R.id.add_user_btn_image_view);
        addUserContainer = findViewById(R.id.add_user_container_relative_view);
        notificationButton = findViewById(R.id.notification_btn_image_view);
    }


    /**
     * Fills the spinner with a "--- Select ---" entry followed by the categories CategoryDao
     * returns for null arguments. A selection takes the Attribute from the selected row view's tag
     * and refilters the shared product list. Android also reports the initial selection; that has
     * no effect until a product adapter is registered, because filtering does nothing before then.
     */
    private void initCategorySpinner() {
        /* FILLING CATEGORY DATA TO THE SPINNER ADAPTERS STARTS*/
        categoryAdapter = new CategorySpinnerAdapter(this, categoryList);
        Attribute ae = new Attribute();
        ae.setKey("--- Select ---");
        categoryList.add(ae);
        List<Attribute> list  = CategoryDao.queryCategories(this, null, null);
        categoryList.addAll(list);
        categoryAdapter.notifyDataSetChanged();
        /* FILLING CATEGORY DATA TO THE SPINNER ADAPTERS ENDS */
        categorySpinner.setAdapter(categoryAdapter);
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A null row view skips both the padding change and the filter.
                if (view != null) {
                    view.setPadding(0, 2, 0, 2);
                    Attribute category = (Attribute) view.getTag();
                    filterProductsByCategory(category, ActivityContent.this);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // When nothing is selected, the placeholder at index 0 is selected again.
                parent.setSelection(0);
            }
        });
    }



    // Store selection popup
    private void showSelectStorePopup() {
        // Shows a full-screen store picker unless the top-level store_selected flag in the user
        // JSON is true. The show is deferred 200 ms on a new Handler, which lets onCreate finish
        // first; showing a PopupWindow needs the decor view attached to a window.
        boolean storeSelected = false;
        JSONObject store = PrefsStore.getUser(getApplicationContext());
        if (store != null) {
            try {
                if(store.has("store_selected")){
                    storeSelected = store.getBoolean("store_selected");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if( !storeSelected){

            // An earlier store popup is dismissed so the popups do not stack.
            if(storePopup!= null){
                storePopup.dismiss();
            }
            storePopupView = inflater.inflate(R.layout.select_store_popup, null, false);
            storePopup = new PopupWindow(storePopupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    storePopup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                }
            }, 200);

            // The spinner lists the loc_name values, and ids maps each spinner position to its
            // loc_id. For example, with locations A (loc_id 7) and B (loc_id 9), picking B at
            // position 1 saves location_id "9".
            JSONArray storeLocs = new JSONArray();
            try {
                storeLocs = PrefsStore.getUser(this).getJSONObject("data").getJSONArray("storeLocs");
                final String[] stores =  new String[storeLocs.length()];
                final Map<Integer, String> ids = new HashMap<>();
                for(int i=0; i<storeLocs.length(); i++){
                    JSONObject json = storeLocs.getJSONObject(i);
                    ids.put(i, json.getString("loc_id"));
                    stores[i] = json.getString("loc_name");
                }
                final Spinner storeSpinner =  storePopupView.findViewById(R.id.selectStore);
                ArrayAdapter<String> adapter;
                adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, stores);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                storeSpinner.setAdapter(adapter);

                Button save_store_locs =  storePopupView.findViewById(R.id.save_store_locs);
                save_store_locs.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // Saving writes the chosen loc_id into data.location_id, sets
                        // store_selected to true and stores the user JSON. The popup closes only
                        // when PrefsStore.setUser reports success; otherwise a toast appears and
                        // the popup stays open.
                        String selected = storeSpinner.getSelectedItem().toString();
                        final String locId  = ids.get(storeSpinner.getSelectedItemPosition());
                        JSONObject newData = PrefsStore.getUser(getApplicationContext());
                        try{
                            newData.getJSONObject("data").remove("location_id");
                            newData.getJSONObject("data").put("location_id", locId);
                            if(store.has("store_selected")){
                                newData.remove("store_selected");
                            }
                            newData.put("store_selected", true);
                            if(PrefsStore.setUser(ActivityContent.this, newData)) {
                                AppUtils.showToast(ActivityContent.this, getResources().getString(R.string.store_updated));
                                storePopup.dismiss();
                            }else{
                                AppUtils.showStyledToast(ActivityContent.this, getResources().getString(R.string.store_not_updated));
                            }
                        }catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The add-user image toggles between attaching and removing a customer. With no phone on
     * orderData, a dropdown form opens under addUserContainer. With a phone already set, the
     * customer fields are cleared and the add icon is restored.
     */
    private void handleAddUserClick(View view) {
        if(orderData.getCustomerPhone()  == null || orderData.getCustomerPhone().isEmpty()){
            // The form is inflated with addUserContainer as parent for its layout params, without
            // being attached, and is sized to that container's current width.
            final View popupView = inflater.inflate(R.layout.dropdown_popup_add_user, addUserContainer, false);
            final PopupWindow add_user_popup = new PopupWindow(popupView, addUserContainer.getWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT, true);
            add_user_popup.showAsDropDown(addUserContainer, 0, 5);
            Button add_customer_save_btn =  popupView.findViewById(R.id.add_customer_save_btn);
            add_customer_save_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        final String bill_customer_name =  ((EditText) popupView.findViewById(R.id.customer_name)).getText().toString().trim();
                        // The mobile number is parsed as a long and must have ten digits: values
                        // from 1000000000 to 9999999998 pass. A nine-digit number such as
                        // 987654321 returns silently with the form still open. Empty or non-digit
                        // input throws NumberFormatException and lands in the catch below.
                        final long bill_customer_mobile =  Long.parseLong(((EditText) popupView.findViewById(R.id.customer_mobile)).getText().toString().trim());
                        final String bill_customer_email =  ((EditText) popupView.findViewById(R.id.customer_email)).getText().toString().trim();

                        if(bill_customer_mobile <= 999999999L || bill_customer_mobile >= 9999999999L){
                            return;
                        }
                        // Name and email are optional and left unchanged when blank; the email is
                        // stored through setCustomerId.
                        if(!bill_customer_name.isEmpty())
                            orderData.setCustomerName(bill_customer_name);
                        if(!bill_customer_email.isEmpty())
                            orderData.setCustomerId(bill_customer_email);
                        // On success the phone shows in the toolbar field and the icon becomes the
                        // red cancel image, so the next tap takes the clearing branch.
                        orderData.setCustomerPhone(Long.toString(bill_customer_mobile));
                        customerMobileEditText.setText(orderData.getCustomerPhone());
                        addUserButton.setImageResource(R.drawable.icon_cancel_red_fill);
                        add_user_popup.dismiss();
                    } catch (Exception e) {
                        // Any failure clears the customer id and phone, resets the icon and asks
                        // for valid input, and the form stays open.
                        e.printStackTrace();
                        orderData.setCustomerId(null);
                        orderData.setCustomerPhone(null);
                        orderData.setCustomerId(null);
                        customerMobileEditText.setText("");
                        addUserButton.setImageResource(R.drawable.add_user_icon);
                        AppUtils.showStyledToast(ActivityContent.this, "Please enter valid info.");
                    }
                }
            });
        } else {
            // A tap while a customer is attached opens no popup; it only clears phone and id and
            // restores the add icon.
            orderData.setCustomerId(null);
            orderData.setCustomerPhone(null);
            orderData.setCustomerId(null);
            customerMobileEditText.setText("");
            addUserButton.setImageResource(R.drawable.add_user_icon);
        }
    }

    private void showNotificationPopup(View view) {
        final View popupView = inflater.inflate(R.layout.dropdown_popup_notification, null, false);

        // The size is given in raw pixels, not dp, and the popup is anchored under
        // notificationButton.
        final PopupWindow gallaNotificationPopup = new PopupWindow(popupView, 450, 800, true);

        gallaNotificationPopup.showAsDropDown(notificationButton, 0, 0);
    }

    /**
     * Shows the shared full-screen loader in the given view's window; does nothing before
     * initViews has created it. hideLoader dismisses the same popup.
     */
    public void showLoader(View view){
        if(loaderPopup!= null){
            loaderPopup.showAtLocation(view, Gravity.TOP, 0, 0);
        }
    }



    /**
     * Clears the stored user and other stored data, then starts the login screen with NEW_TASK and
     * CLEAR_TASK. Clearing the task removes this activity without calling finish.
     */
    public void onLogoutPressed(View view) {
        PrefsStore.clearUser(this);
        PrefsStore.clearData(this);
        Intent intent = new Intent(this, ActivityLogin.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    public void onOnlineOrdersPressed(View view) {
        loadFragment(new OnlineOrdersFragment(), 0L);
    }

    /**
     * Lets other screens hide the POS header that initNewOrder shows.
     */
    public void hidePosHeader() {
        LinearLayout pos_header_container = findViewById(R.id.pos_header_container);
        pos_header_container.setVisibility(View.GONE);
    }

    public void setHeaderTitle(String title) {
        ((TextView) findViewById(R.id.navigation_header_title_text_view)).setText(title);
    }

    public void onAdminAccessPressed(View view) {
        loadFragment(new AdminAccessFragment(), 0L);
    }

    public void onSalesPersonPressed(View view) {
        loadFragment(new SalesPersonFragment(), 0L);
    }

    public void onSelfCheckOutPressed(View view) {

        drawerLayout.closeDrawers();
        AppUtils.getMainHandler().postDelayed(new Runnable() {
            public void run() {
                // Initialize fragment properties
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                Bundle bundle = new Bundle();
                bundle.putString("TYPE","SELFCHECKOUT");
                bundle.putSerializable("order", orderData);
                Fragment fr = new BillingFragment();
                fr.setArguments(bundle);
                fragmentTransaction.replace(R.id.frameLayout, fr);
                fragmentTransaction.commit();
            }
        }, 300L);
    }


    /**
     * Sends a POST (Volley method 1) with the store_code to the trialcheck endpoint under the
     * store URL, using a new request queue. The request is skipped entirely when PrefsStore
     * reports offline mode, or when reading store_code throws a JSONException. The response is
     * only checked for a readable success field, with a toast if it has none; the error listener
     * does nothing.
     */
    public void checkTrial(){
        JSONObject authinfo = new JSONObject();
        try{
            authinfo.put("store_code", PrefsStore.getStoreInfo(this).getString("store_code"));

            JsonObjectRequest verifyMobileReq = new JsonObjectRequest(1, PrefsStore.getStoreInfo(this).getJSONObject("data").getString("url")+"api/retailerapi/trialcheck", authinfo, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        response.getBoolean("success");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        AppUtils.showStyledToast(ActivityContent.this, "Something went wrong!");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });

            if(!PrefsStore.isOffline(this)){
                Volley.newRequestQueue(this).add(verifyMobileReq);
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void checkStoreActive() {
        try {
            // Formatting today's date and parsing it back in dd/MM/yyyy gives midnight at the
            // start of today.
            DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", new Locale("en", "IN"));
            Date today = dateFormat.parse(dateFormat.format(new Date()));
            // check only when the last check is missing or older than today
            if (PrefsStore.getLastOnlineVerifyDate(this) == null || PrefsStore.getLastOnlineVerifyDate(this).before(today)) {
                JsonObjectRequest activeReq = new JsonObjectRequest(0, PrefsStore.getStoreInfo(this).getJSONObject("data").getString("url")+"api/retailerapi/isactive", null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            response.getBoolean("success");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
                Volley.newRequestQueue(this).add(activeReq);
            }
        } catch (Exception e) {
            finish();
        }
    }

    private void setupNavigationMenu() {

        // Sets drawer items visible or gone according to the AppUtils permission checks, shows the
        // expiry banner from todays_due_data and wires the collapsible sections. The stock section
        // shows when either stock request or stock taking is allowed, and its two entries are then
        // filtered separately.
        LinearLayout stockMainLayout = findViewById(R.id.stock_main_layout);

        if(AppUtils.hasStockRequest(this) || AppUtils.hasStockTaking(this)){
            stockMainLayout.setVisibility(View.VISIBLE);
        }
        else {
            stockMainLayout.setVisibility(View.GONE);
        }

        // The plan banner starts hidden. With todays_due_data present, a Trial whose days is not
        // "0" shows the trial text and the days. Days "0" shows nothing. Any other plan type shows
        // the package text when days is 5 or less. For example, Trial with 12 days shows, a
        // non-Trial plan with 3 days shows and a non-Trial plan with 12 days stays hidden.
        Button plan_expire = (Button)findViewById(R.id.plan_expire);
        plan_expire.setVisibility(View.GONE);
        try {
            JSONObject auth = PrefsStore.getUser(this);
            if(auth.has("todays_due_data")){
                if( !auth.getJSONObject("todays_due_data").getString("days").equals("0") && auth.getJSONObject("todays_due_data").getString("pkg_type").equals("Trial")  ){

                    plan_expire.setText(getResources().getString(R.string.trial_version_expires)+"  "+auth.getJSONObject("todays_due_data").getString("days")+"  "+getResources().getString(R.string.days_txt));
                    plan_expire.setVisibility(View.VISIBLE);
                }else if(auth.getJSONObject("todays_due_data").getString("days").equals("0")){
                    Log.d("TAG", "openCloseHeading: ");
                }else if(Integer.valueOf(auth.getJSONObject("todays_due_data").getString("days")) <=5){
                    plan_expire.setText(getResources().getString(R.string.package_expires)+"  "+auth.getJSONObject("todays_due_data").getString("days")+"  "+getResources().getString(R.string.days_txt));
                    plan_expire.setVisibility(View.VISIBLE);
                }
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }

        RelativeLayout salesPersonLayout = findViewById(R.id.sales_person_layout);

        if(AppUtils.hasEmployees(this)){
            salesPersonLayout.setVisibility(View.VISIBLE);
        }else{
            salesPersonLayout.setVisibility(View.GONE);
        }

        RelativeLayout showStoreConfig = findViewById(R.id.showstoreConfig_layout);

        if(AppUtils.hasConfigPermission(this)){
            showStoreConfig.setVisibility(View.VISIBLE);
        }else{
            showStoreConfig.setVisibility(View.GONE);
        }

        RelativeLayout dashboardLayout = findViewById(R.id.dashboard_layout);

        if(AppUtils.hasHomePermission(this)){
            dashboardLayout.setVisibility(View.VISIBLE);
        }else{
            dashboardLayout.setVisibility(View.GONE);
        }

        RelativeLayout productLayout = findViewById(R.id.product_layout);

        if(AppUtils.hasItems(this)){
            productLayout.setVisibility(View.VISIBLE);
        }else{
            productLayout.setVisibility(View.GONE);
        }

        RelativeLayout customerHistoryLayout = findViewById(R.id.customer_history_layout);

        if(AppUtils.hasCustomers(this)){
            customerHistoryLayout.setVisibility(View.VISIBLE);
        }else{
            customerHistoryLayout.setVisibility(View.GONE);
        }

        LinearLayout openCloseRegisterLayout = findViewById(R.id.layout_open_close_register);

        if(AppUtils.hasSalesRegister(this)) {
            openCloseRegisterLayout.setVisibility(View.VISIBLE);
        }
        else {
            openCloseRegisterLayout.setVisibility(View.GONE);
        }

        // Each section arrow switches its container between VISIBLE and GONE and swaps the arrow
        // between the down and up icons, so the arrow tracks the container.
        final ImageView settingsToggle    = findViewById(R.id.open_close_settings);
        final LinearLayout settingsContainer = findViewById(R.id.settings_container);
        settingsToggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(settingsContainer.getVisibility() == View.VISIBLE) {
                    settingsContainer.setVisibility(View.GONE);
                    settingsToggle.setImageResource(R.drawable.ic_baseline_keyboard_arrow_down_24);
                }
                else {
                    settingsContainer.setVisibility(View.VISIBLE);
                    settingsToggle.setImageResource(R.drawable.ic_baseline_keyboard_arrow_up_24);
                }
            }
        });

        final ImageView reportsToggle = findViewById(R.id.open_close_reports);
        final LinearLayout reportsContainer = findViewById(R.id.reports_container);
        reportsToggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(reportsContainer.getVisibility() == View.VISIBLE) {
                    reportsContainer.setVisibility(View.GONE);
                    reportsToggle.setImageResource(R.drawable.ic_baseline_keyboard_arrow_down_24);
                }
                else {
                    reportsContainer.setVisibility(View.VISIBLE);
                    reportsToggle.setImageResource(R.drawable.ic_baseline_keyboard_arrow_up_24);
                }
            }
        });

        final ImageView stockToggle = findViewById(R.id.stock_view);
        final LinearLayout stockContainer = findViewById(R.id.stock_container);

        // Stock
        stockToggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(stockContainer.getVisibility() == View.VISIBLE) {
                    stockContainer.setVisibility(View.GONE);
                    stockToggle.setImageResource(R.drawable.ic_baseline_keyboard_arrow_down_24);
                }
                else {
                    stockContainer.setVisibility(View.VISIBLE);
                    stockToggle.setImageResource(R.drawable.ic_baseline_keyboard_arrow_up_24);
                }
            }
        });

        // Register
        final ImageView registerToggle    = findViewById(R.id.open_close_register);
        final LinearLayout registerContainer = findViewById(R.id.register_container);
        registerToggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(registerContainer.getVisibility() == View.VISIBLE) {
                    registerContainer.setVisibility(View.GONE);
                    registerToggle.setImageResource(R.drawable.ic_baseline_keyboard_arrow_down_24);
                }
                else {
                    registerContainer.setVisibility(View.VISIBLE);
                    registerToggle.setImageResource(R.drawable.ic_baseline_keyboard_arrow_up_24);
                }
            }
        });
        // The register and sale header rows toggle the same containers and arrows as their arrow
        // icons, so both controls keep one shared state.
        openCloseRegisterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (registerContainer.getVisibility() == View.VISIBLE) {
                    registerContainer.setVisibility(View.GONE);
                    registerToggle.setImageResource(R.drawable.ic_baseline_keyboard_arrow_down_24);
                } else {
                    registerContainer.setVisibility(View.VISIBLE);
                    registerToggle.setImageResource(R.drawable.ic_baseline_keyboard_arrow_up_24);
                }
            }
        });

        // Sale
        final ImageView salesToggle    = findViewById(R.id.open_close_sales);
        final LinearLayout saleContainer = findViewById(R.id.sale_container);
        salesToggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(saleContainer.getVisibility() == View.VISIBLE) {
                    saleContainer.setVisibility(View.GONE);
                    salesToggle.setImageResource(R.drawable.ic_baseline_keyboard_arrow_down_24);
                }
                else {
                    saleContainer.setVisibility(View.VISIBLE);
                    salesToggle.setImageResource(R.drawable.ic_baseline_keyboard_arrow_up_24);
                }
            }
        });
        LinearLayout openCloseSalesLayout = findViewById(R.id.layout_open_close_sales);
        openCloseSalesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (saleContainer.getVisibility() == View.VISIBLE) {
                    saleContainer.setVisibility(View.GONE);
                    salesToggle.setImageResource(R.drawable.ic_baseline_keyboard_arrow_down_24);
                } else {
                    saleContainer.setVisibility(View.VISIBLE);
                    salesToggle.setImageResource(R.drawable.ic_baseline_keyboard_arrow_up_24);
                }
            }
        });

        RelativeLayout stockRequestLayout = findViewById(R.id.stock_request_layout);

        // Each stock and sale entry below follows its own permission check, separate from its
        // section's visibility.
        if(AppUtils.hasStockRequest(this) )
            stockRequestLayout.setVisibility(View.VISIBLE);

        else
            stockRequestLayout.setVisibility(View.GONE);

        RelativeLayout stockUpdateLayout  = findViewById(R.id.stock_update_layout);

        if(AppUtils.hasStockTaking(this))
            stockUpdateLayout.setVisibility(View.VISIBLE);
        else
            stockUpdateLayout.setVisibility(View.GONE);

        RelativeLayout editSaleLayout  = findViewById(R.id.edit_sale_layout);

        if(AppUtils.canEditSales(this)){
            editSaleLayout.setVisibility(View.VISIBLE);
        }else{
            editSaleLayout.setVisibility(View.GONE);
        }

        RelativeLayout return_sale_layout  = findViewById(R.id.return_sale_layout);

        if(AppUtils.canModifySales(this))
            return_sale_layout.setVisibility(View.VISIBLE);
        else
            return_sale_layout.setVisibility(View.GONE);

        RelativeLayout creditNoteLayout  = findViewById(R.id.menu_icon_credit_note_layout);

        if(AppUtils.hasCreditNotes(this))
            creditNoteLayout.setVisibility(View.VISIBLE);
        else
            creditNoteLayout.setVisibility(View.GONE);

        RelativeLayout cancelSalesLayout  = findViewById(R.id.cancel_sales_layout);

        if(AppUtils.canDeleteSales(this))
            cancelSalesLayout.setVisibility(View.VISIBLE);
        else
            cancelSalesLayout.setVisibility(View.GONE);
    }

    public void hideLoader() {
        if (loaderPopup != null) {
            loaderPopup.dismiss();
        }
    }

    /**
     * Registers the adapter that filterProductsByCategory refreshes and fills the shared list with
     * up to 30 products from a null-query search. setProductList must have run first, because
     * productList is cleared here.
     */
    public void setProductAdapter(DuoProductAdapter data) {
        productAdapter = data;
        productList.clear();
        productList.addAll(ProductStore.searchProducts(getApplicationContext(), null, 30));
        productAdapter.notifyDataSetChanged();
    }

    private void setClickListeners() {
        // Must run after initViews, which looks up both buttons; their clicks land in onClick.
        addUserButton.setOnClickListener(this);
        notificationButton.setOnClickListener(this);
    }

    /**
     * Full-screen form for creating the first store: name, address, GST number and brand, all
     * required. Submitting posts to createStore, then logs in again with the stored username,
     * password and store code. On login success, the login reply's data and configs replace those
     * in the stored user JSON, and a fresh ActivityContent starts while this one finishes.
     */
    private void showCreateStorePopup() {
        if(storePopup!= null){
            storePopup.dismiss();
        }
        storePopupView = inflater.inflate(R.layout.set_store_popup, null, false);

        storePopup = new PopupWindow(storePopupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

        boolean tabcheck = AppUtils.isTablet(this);
        RelativeLayout createStoreLayout =  storePopupView.findViewById(R.id.create_store_layout);
        ViewGroup.LayoutParams params =  createStoreLayout.getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // fixed popup width on tablets, full width on phones
        int adjustWidth = (int) (600 * getResources().getDisplayMetrics().density + 0.5f);
        params.width = tabcheck ? adjustWidth : -1;
        createStoreLayout.setLayoutParams(params);

        final EditText storeName =  storePopupView.findViewById(R.id.storeName);
        final EditText storeAddress =  storePopupView.findViewById(R.id.storeAddress);
        final EditText gst_no =  storePopupView.findViewById(R.id.gst);
        final EditText brandName =  storePopupView.findViewById(R.id.brandName);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                storePopup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            }
        }, 200);
        storePopupView.findViewById(R.id.create_store).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                try {
                    final String storeStr = storeName.getText().toString().trim();
                    final String address = storeAddress.getText().toString().trim();
                    final String gst_no_txt = gst_no.getText().toString().trim();
                    final String brand = brandName.getText().toString().trim();
                    // A blank field stops with a toast and sends no request.
                    if (storeStr.isEmpty() || address.isEmpty() || gst_no_txt.isEmpty() || brand.isEmpty()) {
                        AppUtils.showStyledToast(ActivityContent.this,getResources().getString(R.string.blank_field_msg));
                        return;
                    }
                    //show loader
                    final View loaderView = inflater.inflate(R.layout.loader, null);
                    ((TextView)loaderView.findViewById(R.id.loading_message)).setText(getResources().getString(R.string.setting_up_store));
                    // A separate loader with the setting-up message, not the shared loaderPopup;
                    // each error path below dismisses this one.
                    final PopupWindow loader = new PopupWindow(loaderView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

                    Handler handler = new Handler();
                    // Posting with 0 delay shows the loader on a later pass of the main loop,
                    // after this click handler returns.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loader.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                        }
                    }, 0);

                    try {
                        JSONObject authinfo= new JSONObject();
                        authinfo.put("location_name", storeStr);
                        authinfo.put("address", address);
                        authinfo.put("gst_no", gst_no_txt);
                        authinfo.put("brand", brand);
                        Log.d("oncalled", "gst_no: "+authinfo.toString());
                        // Both endpoints are built from data.url in the store info, the same base
                        // that checkTrial and checkStoreActive use.
                        String SignInUrl = PrefsStore.getStoreInfo(ActivityContent.this).getJSONObject("data").getString("url")+"api/Retailerapi/createStore";
                        Log.d("SignInUrl", "onSignInPressed: "+SignInUrl);
                        try {
                            ApiRequest sendMessage = new ApiRequest(ActivityContent.this, SignInUrl, "POST", authinfo, new JsonCallback() {
                                @Override
                                public void onError(Exception e) {
                                    Log.e("oncalled", "onFailure: ", e);
                                    loader.dismiss();
                                    AppUtils.showStyledToast(ActivityContent.this, getResources().getString(R.string.network_error_msg));
                                }
                                @Override
                                public void onResponse(JSONObject responseJson) {
                                    Log.d("oncalled", "onSuccess: " + responseJson.toString());
                                    try {

                                        // Only a true success flag starts the follow-up login. A
                                        // false flag or an unreadable reply dismisses the loader
                                        // and shows the invalid_user_pwd_msg text.
                                        if (responseJson.getBoolean("success")) {
                                            try {
                                                JSONObject authinfo= new JSONObject();
                                                // The follow-up login reuses the username, password
                                                // and store code saved through AppUtils.
                                                authinfo.put("username", AppUtils.getUsername(ActivityContent.this));
                                                authinfo.put("pwd", AppUtils.getPassword(ActivityContent.this));
                                                authinfo.put("storecode", AppUtils.getStoreCode(ActivityContent.this));
                                                Log.d("oncalled", "onSuccess: sending login request");
                                                String SignInUrl = PrefsStore.getStoreInfo(ActivityContent.this).getJSONObject("data").getString("url")+ "api/user/login";
                                                Log.d("SignInUrl", "onSignInPressed: "+SignInUrl);
                                                ApiRequest sendMessage = new ApiRequest(ActivityContent.this, SignInUrl, "POST", authinfo, new JsonCallback() {
                                                    @Override
                                                    public void onError(Exception e) {
                                                        Log.e("oncalled", "onFailure: ", e);
                                                        loader.dismiss();
                                                        AppUtils.showStyledToast(ActivityContent.this, getResources().getString(R.string.network_error_msg));
                                                    }
                                                    @Override
                                                    public void onResponse(JSONObject newSignInResponseJSON) {
                                                        Log.d("oncalled", "onSuccess: " + newSignInResponseJSON.toString());
                                                        try {
                                                            if(newSignInResponseJSON.getBoolean("success")){
                                                                // The stored user keeps its other keys, such as
                                                                // language and store_selected; only data and configs
                                                                // are swapped for the login reply.
                                                                JSONObject oldAuthData = PrefsStore.getUser(ActivityContent.this);
                                                                oldAuthData.remove("data");
                                                                oldAuthData.put("data", newSignInResponseJSON.getJSONObject("data"));
                                                                oldAuthData.remove("configs");
                                                                oldAuthData.put("configs", newSignInResponseJSON.getJSONObject("configs"));
                                                                PrefsStore.setUser(ActivityContent.this, oldAuthData);
                                                                // Starting a fresh instance and finishing this one
                                                                // reruns onCreate, which then reads the new location
                                                                // data and store list for its store checks.
                                                                Intent intent = new Intent(ActivityContent.this, ActivityContent.class);
                                                                ActivityContent.this.startActivity(intent);
                                                                ActivityContent.this.finish();

                                                                return;
                                                            }
                                                            loader.dismiss();
                                                            AppUtils.showStyledToast(ActivityContent.this, getResources().getString(R.string.invalid_user_pwd_msg));
                                                        } catch (JSONException e) {
                                                            loader.dismiss();
                                                            e.printStackTrace();
                                                            AppUtils.showStyledToast(ActivityContent.this, getResources().getString(R.string.invalid_user_pwd_msg));
                                                        }
                                                    }
                                                });

                                            } catch (Exception e) {
                                                Log.e("oncalled", "displayServer: error:", e);
                                                loader.dismiss();
                                                AppUtils.showStyledToast(ActivityContent.this, getResources().getString(R.string.something_went_wrong_error));
                                            }

                                            // Returning here skips the failure handling below,
                                            // since the login request reports its own outcome
                                            // through its callbacks.
                                            return;
                                        }
                                        loader.dismiss();
                                        AppUtils.showStyledToast(ActivityContent.this, getResources().getString(R.string.invalid_user_pwd_msg));
                                    } catch (JSONException e) {
                                        loader.dismiss();
                                        e.printStackTrace();
                                        AppUtils.showStyledToast(ActivityContent.this, getResources().getString(R.string.invalid_user_pwd_msg));
                                    }
                                }
                            });
                        } catch (Exception e) {
                            Log.e("oncalled", "displayServer: error:", e);
                            loader.dismiss();
                            AppUtils.showStyledToast(ActivityContent.this, getResources().getString(R.string.something_went_wrong_error));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        loader.dismiss();
                        AppUtils.showStyledToast(ActivityContent.this, getResources().getString(R.string.something_went_wrong_error));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }});
    }





}
