package com.fenbetia.view;

import android.app.AlertDialog;
import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.galla.app.R;

import app.adapter.CategoryAdapter;
import app.adapter.CustomerSearchAdapter;
import app.adapter.DuoProductAdapter;
import app.database.ProductStore;
import app.database.SaleDao;
import app.model.Order;
import app.model.Product;
import app.model.SalesOrder;
import app.model.ShippingAddress;
import app.network.ApiRequest;
import app.network.JsonCallback;
import app.util.AppUtils;
import app.util.PrefsStore;

/**
 * Billing screen fragment. rootView, popupWindow, appContext and flatDiscountHint are static, so
 * every instance of this fragment shares them.
 */
public class BillingFragment extends Fragment implements View.OnClickListener,
        TextToSpeech.OnInitListener,
        CategoryAdapter.CategoryListener {

    private Button checkoutButton2;
    private Button emailButton;
    private Button sampleButton;
    private static View rootView;
    private LayoutInflater inflater;
    private TextView totalText;
    private DuoProductAdapter cartAdapter;
    private LinearLayout bottomBarLayout;
    private static PopupWindow popupWindow;
    private TextToSpeech speech;
    boolean active = true;
    public static Context appContext;
    private static TextView flatDiscountHint;
    private EditText searchEdit;
    private String actionType;
    private List<Order> cartItems = new ArrayList<>();
    SalesOrder cart;

    /**
     * Builds and shows the sales person and customer dialog, which also holds coupon and credit
     * note entry. Any exception during setup, such as a missing "salesexes" array, lands in the
     * outer catch and shows the sales person error toast instead of the dialog.
     */
    private void showSalesPersonDialog(View rootview, String actiontype) {
        try {
            JSONArray salespersons = PrefsStore.getUser(appContext).getJSONArray("salesexes");
            // Closes a popup that is still open before the dialog is shown.
            if (popupWindow != null) popupWindow.dismiss();
            List<String> sal_limits = new ArrayList<>();
            // The "Select" placeholder occupies position 0, so spinner position n maps to
            // salespersons index n - 1.
            sal_limits.add("Select");
            for (int k = 0; k < salespersons.length(); k++) {
                sal_limits.add(salespersons.getJSONObject(k).getString("first_name") + " " + salespersons.getJSONObject(k).getString("last_name"));
            }
            View customView = inflater.inflate(R.layout.popup_sales_person, null);
            final AlertDialog dialog_buy = new AlertDialog.Builder(appContext).create();
            dialog_buy.setView(customView);
            boolean isTablet = AppUtils.isTablet(appContext);

            final RelativeLayout linearLayout = customView.findViewById(R.id.popup_sales_person_layout);
            ViewGroup.LayoutParams params = linearLayout.getLayoutParams();
            float scale = C().getResources().getDisplayMetrics().density;
            // Converts 600dp to pixels, rounding to nearest. For example, density 2.0 gives
            // 1200.5, which truncates to 1200, and density 1.5 gives 900.
            int dpWidthInPx = (int) (600 * scale + 0.5f);
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // Tablets get a fixed 600dp wide dialog and other devices take the full width.
            params.width = (isTablet) ? dpWidthInPx : ViewGroup.LayoutParams.MATCH_PARENT;
            linearLayout.setLayoutParams(params);

            final View cancel = customView.findViewById(R.id.popup_cancel_btn_image_view);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog_buy.dismiss();
                }
            });

            final LinearLayout coupontype = customView.findViewById(R.id.coupon_credit_cust_layout);

            // Return mode hides the whole coupon and credit note section.
            if (cart.getReturnMode().equals("RETURN")) {
                coupontype.setVisibility(View.GONE);
            } else {
                coupontype.setVisibility(View.VISIBLE);
            }

            // Defaults to optional when "configs" or "customer_required" is absent, because
            // getString throws and the catch keeps "0".
            String customerRequired = "0";
            try {
                JSONObject configData = PrefsStore.getUser(appContext).getJSONObject("configs");
                customerRequired = configData.getString("customer_required");

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Self-checkout always requires a customer whatever the config says. This has to run
            // before the label check below, or the mandatory label would be hidden.
            if (actionType.equals("SELFCHECKOUT")) customerRequired = "1";
            TextView customerRequiredLabel = customView.findViewById(R.id.customer_mandatory_label);
            if (customerRequired.equals("0")) customerRequiredLabel.setVisibility(View.GONE);

            dialog_buy.show();
            final Spinner spinnerSalesPerson = customView.findViewById(R.id.sales_person_list);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(customView.getContext(),
                    android.R.layout.simple_spinner_dropdown_item, sal_limits);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerSalesPerson.setAdapter(adapter);

            final AutoCompleteTextView mobile_no = customView.findViewById(R.id.customer_mobile);
            final AutoCompleteTextView customer_name = customView.findViewById(R.id.customer_name);

            // Prefills from the cart so reopening the dialog shows what was entered before. The
            // name field is stored as the cart's customer address, see the continue handler.
            if (cart.getCustomerPhone() != null) {
                mobile_no.setText(cart.getCustomerPhone());
            }
            if (cart.getCustomerAddress() != null) {
                customer_name.setText(cart.getCustomerAddress());
            }

            if (actionType.equals("SELFCHECKOUT")) {
                spinnerSalesPerson.setVisibility(View.GONE);
                customerRequired = "1";
            } else {
                final ArrayList<ShippingAddress> addressList = new ArrayList<ShippingAddress>();
                mobile_no.setAdapter(new CustomerSearchAdapter(customView.getContext(),
                        R.layout.popup_sales_person, R.id.lbl_phone, addressList, "phone"));

                mobile_no.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        AppUtils.hideKeyboard(appContext, mobile_no);
                        ShippingAddress address = (ShippingAddress) parent.getItemAtPosition(position);
                        if (address != null) {
                            customer_name.setText(address.getPostcode());
                            mobile_no.setText(address.getCountry());
                        }
                    }
                });

                customer_name.setAdapter(new CustomerSearchAdapter(customView.getContext(),
                        R.layout.popup_sales_person, R.id.lbl_name, addressList, "name"));

                customer_name.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        AppUtils.hideKeyboard(appContext, customer_name);
                        ShippingAddress address = (ShippingAddress) parent.getItemAtPosition(position);
                        if (address != null) {
                            customer_name.setText(address.getPostcode());
                            mobile_no.setText(address.getCountry());
                        }
                    }
                });
            }


            // customerRequired is reassigned above, so it is not effectively final and the
            // listener needs this final copy.
            final String customerreq = customerRequired;
            customView.findViewById(R.id.sales_person_continue_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View orig) {
                    AppUtils.hideKeyboard(appContext, customView.findViewById(R.id.sales_person_continue_btn));

                    // The active flag marks the cart with sale id 1 before any validation.
                    if (active) {
                        cart.setSaleId(1);
                    }

                    // Spinner position 0 is the "Select" placeholder
                    try {
                        // With "Select" chosen the index is -1. getJSONObject then throws, the
                        // empty catch swallows it, and the cart keeps whatever sales person it
                        // already had.
                        cart.setSalesPerson(salespersons.getJSONObject(spinnerSalesPerson.getSelectedItemPosition() - 1).getString("person_id"));
                    } catch (Exception e) {

                    }

                    // length() counts characters, so a number is accepted only when it is exactly
                    // 10 characters long and also matches Patterns.PHONE. Patterns.PHONE on its
                    // own allows other lengths and separators.
                    int length_id = mobile_no.getText().length();
                    boolean validPhone = android.util.Patterns.PHONE.matcher(mobile_no.getText().toString()).matches();

                    // When a customer is optional, an empty phone goes straight to payment with no
                    // customer lookup. A valid 10 character phone goes through the customer
                    // lookup. Anything else keeps the dialog open with a toast.
                    if (customerreq.equals("0")) {
                        cart.setCustomerPhone(mobile_no.getText().toString());
                        cart.setCustomerAddress(customer_name.getText().toString());
                        if (length_id == 0) {
                            dialog_buy.dismiss();
                            processPayment(rootView, null, null);
                        } else if (length_id == 10 && validPhone) {
                            cart.setCustomerPhone(mobile_no.getText().toString());
                            cart.setCustomerAddress(customer_name.getText().toString());
                            dialog_buy.dismiss();
                            loadCustomerByPhone(cart.getCustomerPhone());
                        } else {
                            AppUtils.showStyledToast(appContext, getResources().getString(R.string.invalid_mobile_number_msg));
                        }
                    } else if (length_id == 10 && validPhone) {
                        cart.setCustomerPhone(mobile_no.getText().toString());
                        cart.setCustomerAddress(customer_name.getText().toString());
                        dialog_buy.dismiss();
                        if (actionType.equals("SELFCHECKOUT")) {
                            // Self-checkout skips the customer lookup and goes to QR payment.
                            showQrPayment(orig, appContext);
                        } else {
                            loadCustomerByPhone(cart.getCustomerPhone());
                        }
                    } else {
                        AppUtils.showStyledToast(appContext, getResources().getString(R.string.invalid_mobile_number_msg));
                    }
                }
            });


            final EditText couponText = customView.findViewById(R.id.coupon_cust_apply_txt_view);
            final Button couponButton = customView.findViewById(R.id.coupon_cust_apply_btn_image_view);

            final LinearLayout couponLayout = customView.findViewById(R.id.coupon_cust_linearlayout);
            final LinearLayout creditNoteLayout = customView.findViewById(R.id.credit_note_cust_linearlayout);
            final Switch creditCouponSwitch = (Switch) customView.findViewById(R.id.creditCouponSwitch);


            // Defaults to the coupon view. The two blocks below switch it when the cart already
            // carries a discount.
            couponLayout.setVisibility(View.VISIBLE);
            creditNoteLayout.setVisibility(View.GONE);
            creditCouponSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Log.d("switchValue", "isChecked");
                    if (isChecked) {
                        Log.d("switchValue", "isChecked");
                        couponLayout.setVisibility(View.GONE);
                        creditNoteLayout.setVisibility(View.VISIBLE);
                    } else {
                        Log.d("switchValue", "soundOff");
                        couponLayout.setVisibility(View.VISIBLE);
                        creditNoteLayout.setVisibility(View.GONE);
                    }
                }
            });

            // Restores an applied coupon when the dialog is reopened. The "Clear" label matters
            // because the button handler treats any text other than "Apply" as a request to clear.
            if (cart.getAdditionalDiscount() > 0 && cart.getAdditionalDiscountType().equals("coupon")) {
                couponText.setText(cart.getAdditionalDiscountRef());
                couponButton.setText("Clear");
                couponButton.setBackgroundColor(R.color.danger_red);
                couponLayout.setVisibility(View.VISIBLE);
                creditNoteLayout.setVisibility(View.GONE);
            }

            // Credit note
            final EditText couponText_Cust = customView.findViewById(R.id.credit_note_cust_apply_txt_view);
            final EditText invText_EntInv = customView.findViewById(R.id.credit_note_inv_apply_txt_view);
            final Button creditNoteButton = customView.findViewById(R.id.credit_note_cust_apply_btn_image_view);


            if (cart.getAdditionalDiscount() > 0 && cart.getAdditionalDiscountType().equals("creditnote")) {
                couponText_Cust.setText(cart.getAdditionalDiscountRef());
                invText_EntInv.setText(cart.getCouponType());
                creditNoteButton.setText("Clear");
                creditNoteButton.setBackgroundColor(R.color.danger_red);
                // This fires the switch listener, which already shows the credit note layout. The
                // next two lines set the same state explicitly.
                creditCouponSwitch.setChecked(true);
                couponLayout.setVisibility(View.GONE);
                creditNoteLayout.setVisibility(View.VISIBLE);
            }

            couponButton.setOnClickListener(new View.OnClickListener() {
                         @Override
                         public void onClick(View lease) {
                             // The button label is the only apply/clear state. "Apply", ignoring
                             // case, means apply, and any other label clears the discount.
                             if (couponButton.getText().toString().equalsIgnoreCase("Apply")) {

                                 // Only one additional discount can be held at a time. Type "NONE"
                                 // marks the empty state, and both clear paths restore it.
                                 if (cart.getAdditionalDiscountType().equals("NONE")) {
                                     final String strCoupon = couponText.getText().toString();
                                     final String custPhone = mobile_no.getText().toString();


                                     boolean validPhone = android.util.Patterns.PHONE.matcher(mobile_no.getText().toString()).matches();
                                     int length_id = mobile_no.getText().length();

                                     // A coupon is checked against the customer's phone, so a
                                     // blank or invalid phone is rejected before any request is
                                     // sent.
                                     if (custPhone.equals("") || custPhone.length() == 0) {
                                         AppUtils.showStyledToast(appContext, getResources().getString(R.string.mobile_field_blank));
                                     } else if (length_id == 10 && validPhone) {

                                         if (strCoupon.equals("") || strCoupon.length() == 0) {

                                             AppUtils.showStyledToast(appContext, getResources().getString(R.string.coupon_field_blank));

                                         } else {
                                             final View customView = inflater.inflate(R.layout.popup_loader, null);
                                             final PopupWindow popLoader = new PopupWindow(customView,
                                                     ViewGroup.LayoutParams.MATCH_PARENT,
                                                     ViewGroup.LayoutParams.MATCH_PARENT, true);
                                             popLoader.setSoftInputMode(
                                                     WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

                                             // The loader is full screen and focusable, so it
                                             // blocks input while the request runs. Every outcome
                                             // dismisses it: network error, response, JSON
                                             // failure, or an exception while building the
                                             // request.
                                             popLoader.showAtLocation(rootView, Gravity.CENTER, 0, 0);
                                             try {
                                                 JSONObject jsonbody = new JSONObject();
                                                 jsonbody.put("coupon", strCoupon);
                                                 jsonbody.put("phone", custPhone);

                                                 JSONObject storeInfo = PrefsStore.getStoreInfo(appContext);
                                                 String apiUrl = storeInfo.getJSONObject("data").getString("url");
                                                 // Plain concatenation, so the stored base url must
                                                 // end with a path separator for this path to join
                                                 // correctly.
                                                 String url = apiUrl + "api/customerapi/applycoupon";

                                                 new ApiRequest(appContext, url, "POST", jsonbody, new JsonCallback() {
                                                     @Override
                                                     public void onError(Exception e) {
                                                         Log.e("oncalled", "onFailure: ", e);
                                                         popLoader.dismiss();
                                                         AppUtils.showStyledToast(appContext, getResources().getString(R.string.network_error_msg));
                                                     }

                                                     @Override
                                                     public void onResponse(JSONObject apiResponse) {
                                                         Log.d("oncalled", "onSuccess: " + apiResponse.toString());
                                                         try {
                                                             popLoader.dismiss();
                                                             if (apiResponse.getBoolean("success")) {
                                                                 Double discount = Double.valueOf(apiResponse.getJSONObject("data").getString("discount"));
                                                                 apiResponse.getJSONObject("data").getString("type");

                                                                 // The discount must be positive and strictly below
                                                                 // the grand total. For example, with a total of 500,
                                                                 // a discount of 500 is rejected and 499.99 is
                                                                 // accepted.
                                                                 if (discount <= 0 || discount >= cart.getGrandTotal()) {
                                                                     AppUtils.showStyledToast(appContext, getResources().getString(R.string.add_more_items_msg));
                                                                 } else {
                                                                     // Reference, type and amount are all set before
                                                                     // recalculateTotals so the new total includes the
                                                                     // discount.
                                                                     cart.setAdditionalDiscountRef(strCoupon);
                                                                     cart.setAdditionalDiscountType("coupon");
                                                                     cart.setAdditionalDiscount(discount);
                                                                     if (cart.getAdditionalDiscount() > 0) {
                                                                         couponButton.setText("Clear");
                                                                         couponButton.setBackgroundColor(R.color.danger_red);
                                                                     }
                                                                     AppUtils.showToast(appContext, getResources().getString(R.string.coupon_applied));
                                                                     cart.recalculateTotals();
                                                                 }
                                                             } else {
                                                                 AppUtils.showStyledToast(appContext, getResources().getString(R.string.invalid_coupon_msg));
                                                                 // On an unsuccessful response the cart and the
                                                                 // button label stay unchanged.
                                                                 return;
                                                             }
                                                         } catch (JSONException e) {
                                                             e.printStackTrace();
                                                             popLoader.dismiss();
                                                             AppUtils.showStyledToast(appContext,
                                                                     getResources().getString(R.string.something_went_wrong_error));
                                                         }
                                                     }
                                                 });
                                             } catch (Exception e) {
                                                 Log.e("oncalled", "displayServer: error:", e);
                                                 AppUtils.showStyledToast(appContext, getResources().getString(R.string.something_went_wrong_error));
                                                 popLoader.dismiss();
                                             }

                                         }


                                     } else {
                                         AppUtils.showStyledToast(appContext, getResources().getString(R.string.invalid_mobile_number));
                                     }
                                 } else {
                                     AppUtils.showStyledToast(appContext, getResources().getString(R.string.add_disc_already_enter_msg));
                                 }

                             } else {
                                 // Clearing resets reference, type and amount. Once the type is
                                 // back to "NONE", a coupon or credit note can be applied again.
                                 cart.setAdditionalDiscountRef("NONE");
                                 cart.setAdditionalDiscountType("NONE");
                                 cart.setAdditionalDiscount(0.0);
                                 couponButton.setText("Apply");
                                 couponButton.setBackgroundColor(R.color.success_green);
                                 cart.recalculateTotals();
                             }

                         }
                     }
            );


            creditNoteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (creditNoteButton.getText().toString().equalsIgnoreCase("Apply")) {

                        if (cart.getAdditionalDiscountType().equals("NONE")) {
                            final String strCoupon = couponText_Cust.getText().toString();
                            final String strInv = invText_EntInv.getText().toString();

                            // The invoice number is checked before the credit note number, so a
                            // form with both fields blank reports the invoice field first.
                            if (strInv.equals("") || strInv.length() == 0) {
                                AppUtils.showStyledToast(appContext, getResources().getString(R.string.inv_field_blank));
                            } else {

                                if (strCoupon.equals("") || strCoupon.length() == 0) {
                                    AppUtils.showStyledToast(appContext, getResources().getString(R.string.credit_field_blank));
                                } else {
                                    final View customView = inflater.inflate(R.layout.popup_loader, null);
                                    final PopupWindow popLoader = new PopupWindow(customView,
                                            ViewGroup.LayoutParams.MATCH_PARENT,
                                            ViewGroup.LayoutParams.MATCH_PARENT, true);
                                    popLoader.setSoftInputMode(
                                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

                                    popLoader.showAtLocation(rootView, Gravity.CENTER, 0, 0);
                                    try {
                                        JSONObject jsonbody = new JSONObject();
                                        jsonbody.put("crdnoteno", strCoupon);
                                        jsonbody.put("invoiceno", strInv);

                                        JSONObject storeInfo = PrefsStore.getStoreInfo(appContext);
                                        String apiUrl = storeInfo.getJSONObject("data").getString("url");
                                        String url = apiUrl + "api/creditnoteapi/apply";

                                        new ApiRequest(appContext, url, "POST", jsonbody, new JsonCallback() {
                                            @Override
                                            public void onError(Exception e) {
                                                Log.e("oncalled", "onFailure: ", e);
                                                popLoader.dismiss();
                                                AppUtils.showStyledToast(appContext, getResources().getString(R.string.network_error_msg));
                                            }

                                            @Override
                                            public void onResponse(JSONObject apiResponse) {
                                                Log.d("oncalled", "onSuccess: " + apiResponse.toString());
                                                try {
                                                    popLoader.dismiss();
                                                    if (apiResponse.getBoolean("success")) {
                                                        // The credit amount is read from top-level
                                                        // "credit_amt", unlike the coupon response, which
                                                        // nests "discount" under "data".
                                                        Double discount = Double.valueOf(apiResponse.getString("credit_amt"));

                                                        // Same rule as coupons: the amount must be above
                                                        // zero and below the grand total.
                                                        if (discount <= 0 || discount >= cart.getGrandTotal()) {
                                                            AppUtils.showStyledToast(appContext, getResources().getString(R.string.add_more_items_msg));
                                                        } else {
                                                            cart.setAdditionalDiscountRef(strCoupon);
                                                            cart.setAdditionalDiscountType("creditnote");
                                                            cart.setAdditionalDiscount(discount);
                                                            // The invoice number is kept in couponType.
                                                            // Reopening the dialog reads it back into the
                                                            // invoice field, and clearing resets it to "NONE".
                                                            cart.setCouponType(strInv);
                                                            if (cart.getAdditionalDiscount() > 0) {
                                                                creditNoteButton.setText("Clear");
                                                                creditNoteButton.setBackgroundColor(R.color.danger_red);
                                                            }
                                                            AppUtils.showToast(appContext, getResources().getString(R.string.credit_note_applied));
                                                            cart.recalculateTotals();
                                                        }
                                                    } else {
                                                        AppUtils.showStyledToast(appContext, getResources().getString(R.string.invalid_credit_note_msg));
                                                        return;
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                    popLoader.dismiss();
                                                    AppUtils.showStyledToast(appContext,
                                                            getResources().getString(R.string.something_went_wrong_error));
                                                }
                                            }
                                        });
                                    } catch (Exception e) {
                                        Log.e("oncalled", "displayServer: error:", e);
                                        AppUtils.showStyledToast(appContext, getResources().getString(R.string.something_went_wrong_error));
                                        popLoader.dismiss();
                                    }
                                }
                            }
                        } else {
                            AppUtils.showStyledToast(appContext, getResources().getString(R.string.add_disc_already_enter_msg));
                        }
                    } else {
                        // Unlike the coupon clear, this also resets couponType, which holds the
                        // credit note's invoice number.
                        cart.setAdditionalDiscountRef("NONE");
                        cart.setAdditionalDiscountType("NONE");
                        cart.setCouponType("NONE");
                        cart.setAdditionalDiscount(0.0);
                        creditNoteButton.setText("Apply");
                        creditNoteButton.setBackgroundColor(R.color.success_green);
                        cart.recalculateTotals();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showStyledToast(appContext, getResources().getString(R.string.sales_person_error_msg));
        }

    }

    /**
     * With "CHECKOUT", return, credit note and cancel actions bypass the cart checks entirely. An
     * empty cart shows a toast. A grand total of zero or less returns with no message. A returned
     * order with a positive total skips the dialog and goes to the customer lookup. Any other
     * isSale value opens the dialog directly.
     */
    private void checkout(View rootView, String isSale) {
        if (isSale.equals("CHECKOUT")) {
            if (actionType.equals("COMPLETERETURN")) {
                submitReturnOrder();
                return;
            } else if (actionType.equals("CREDITNOTE")) {
                createCreditNote();
                return;
            } else if (actionType.equals("CANCEL")) {
                cancelInvoice();
                return;
            } else if (cart.getCartItems().size() <= 0) {
                AppUtils.showStyledToast(appContext, getResources().getString(R.string.empty_cart_msg));
                return;
            }
            if (cart.getGrandTotal() > 0 && cart.getCartItems().size() > 0) {
                if (cart.getReturnedOrder() != null) {
                    // Marks the returned order's sale before the customer lookup, as the dialog's
                    // continue handler does when active.
                    cart.setSaleId(1);
                    loadCustomerByPhone(cart.getCustomerPhone());
                    return;
                }
            } else {
                return;
            }
        }
        showSalesPersonDialog(rootView, isSale);
    }


    /**
     * Reloads a held order when the arguments carry TYPE "CONTINUE" and a serialized "order".
     * Nothing happens otherwise.
     */
    private void restoreContinuedOrder() {
        // The null check on TYPE comes before equals, so a TYPE key mapped to null is skipped
        // rather than throwing.
        if (getArguments() != null && getArguments().containsKey("TYPE") && getArguments().getString("TYPE", null) != null && getArguments().getString("TYPE").equals("CONTINUE")) {
            if (getArguments().containsKey("order") && getArguments().getSerializable("order") != null) {

                final SalesOrder order = (SalesOrder) getArguments().getSerializable("order");

                // Runs 100 ms later on the main handler. rootView and cart are read when the task
                // runs, not when it is posted.
                AppUtils.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Items come from the stored sale looked up by order number. The passed
                        // order supplies only that number.
                        for (Product productRef : SaleDao.getSaleById(rootView.getContext(), order.getOrderNumber()).getCartItems()) {

                            Order actualProduct = ProductStore.getProductById(rootView.getContext(), productRef.getProductId());

                            // Falls back to a barcode lookup, using the stored item's description
                            // as the barcode.
                            if (actualProduct == null) {
                                actualProduct = ProductStore.getProductByBarcode(appContext, productRef.getDescription());
                            }

                            // Each item keeps the discount recorded on the stored sale.
                            cart.addProduct(actualProduct, productRef.getDiscount());
                        }

                        // The hold id is set only after every item has been added back.
                        cart.setHoldOrderId(order.getOrderNumber());

                    }
                }, 100);

            }
        }
    }


}
