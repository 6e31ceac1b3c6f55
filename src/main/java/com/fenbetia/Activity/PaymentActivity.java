/*
 * Lists the plans and pays for the chosen one through a chain of asynchronous calls, each started
 * from the previous one's success callback. The plans come from one GET in onCreate, and each
 * plan's JSON is mapped onto Cart fields: name goes to cartId, price to grandTotal and
 * shippingCost, edition to notes, the yearly flag to customerEmail, and the features to items.
 * Selecting a plan posts pretransaction with the stored store code. Its nine gateway fields start
 * the production payment service, and on a successful status every returned extra is posted to
 * verifytransaction with the server order number. Only a valid checksum opens the success
 * fragment; every other outcome ends in a toast, with nothing retried.
 */
package com.fenbetia.Activity;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galla.app.R;
import com.paytm.pgsdk.PaytmOrder;
import com.paytm.pgsdk.PaytmPGService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import app.adapter.PlanAdapter;
import app.model.Cart;
import app.network.ApiRequest;
import app.network.JsonCallback;
import app.paytm.PaytmCallback;
import app.util.AppUtils;
import app.util.PrefsStore;

/**
 * The plan screen that the licence gate and "make payment" open: it lists the subscription plans
 * (PlanAdapter) and pays for the chosen one in three steps, as PaymentHistoryFragment pays the
 * dues: pretransaction for the gateway fields, the Paytm SDK, then verifytransaction. A paid plan
 * is shown by PaymentSuccessFragment.
 */
public class PaymentActivity extends BaseActivity implements PlanAdapter.PlanListener {

    /**
     * The adapter is created empty and kept as a field so that the plan callback can fill it once
     * the response arrives.
     */
    private PlanAdapter planAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        RecyclerView planList = findViewById(R.id.plan_recycler_view);
        planList.setLayoutManager(new LinearLayoutManager(this));
        // The activity is passed both as the context and as the PlanListener that receives
        // onPlanSelected.
        planAdapter = new PlanAdapter(this, new ArrayList<Cart>(), this);
        planList.setAdapter(planAdapter);
        loadPlans();
    }

    private void loadPlans() {
        // A GET sends no body, so null is passed as the JSON.
        new ApiRequest(this, "api/paymentapi/plans", "GET", null, new JsonCallback() {
            @Override
            public void onError(Exception e) {
                AppUtils.showStyledToast(PaymentActivity.this, getResources().getString(R.string.network_error_msg));
            }

            @Override
            public void onResponse(JSONObject response) {
                try {
                    List<Cart> plans = new ArrayList<>();
                    // getString, getDouble and getJSONArray throw on a missing key, so one plan
                    // without name, price or features makes the whole list fail, and the adapter
                    // gets nothing.
                    JSONArray data = response.getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject item = data.getJSONObject(i);
                        Cart plan = new Cart();
                        plan.setCartId(item.getString("name"));
                        plan.setGrandTotal(item.getDouble("price"));
                        plan.setShippingCost(item.getDouble("price"));
                        plan.setNotes(item.optString("edition"));
                        // optString with "0" means a plan without a yearly field reads as "0".
                        plan.setCustomerEmail(item.optString("yearly", "0"));
                        plan.setItems(item.getJSONArray("features"));
                        plans.add(plan);
                    }
                    // The top-level features array is optional; when it is absent, an empty array
                    // is passed instead.
                    planAdapter.addPlans(plans, response.optJSONArray("features") == null ? new JSONArray() : response.getJSONArray("features"));
                } catch (JSONException e) {
                    AppUtils.showStyledToast(PaymentActivity.this, getResources().getString(R.string.something_went_wrong_error));
                }
            }
        });
    }

    @Override
    public void onPlanSelected(List<Cart> items, int position, Context context, double totalAmount, Double tax, double netTotal) {
        final Cart plan = items.get(position);
        try {
            JSONObject postData = new JSONObject();
            // The store info comes from login. If it has no store_code, getString throws, the
            // catch below prints the exception, and no request is sent.
            postData.put("unqstorecode", PrefsStore.getStoreInfo(this).getString("store_code"));
            postData.put("plan", plan.getCartId());
            // The amount is the total computed by the adapter, not the plan's listed price.
            postData.put("amount", totalAmount);
            // PlanAdapter's yearly switch sets "365"; a monthly plan has none
            postData.put("days", plan.getDeliveryDate());
            new ApiRequest(this, "api/paymentapi/pretransaction", "POST", postData, new JsonCallback() {
                @Override
                public void onError(Exception e) {
                    AppUtils.showStyledToast(PaymentActivity.this, getResources().getString(R.string.network_error_msg));
                }

                @Override
                public void onResponse(JSONObject response) {
                    try {
                        HashMap<String, String> params = new HashMap<>();
                        // All nine keys must be present. If any is missing, the generic error is
                        // shown and the payment screen never opens.
                        for (String key : new String[]{"CHECKSUMHASH", "MID", "ORDER_ID", "CHANNEL_ID", "TXN_AMOUNT", "WEBSITE",
                                "INDUSTRY_TYPE_ID", "CALLBACK_URL", "CUST_ID"}) {
                            params.put(key, response.getString(key));
                        }
                        // FETE_ORDER_NO is kept out of the gateway parameters and carried along
                        // for the verify step.
                        startPaytmTransaction(params, response.getString("FETE_ORDER_NO"), plan);
                    } catch (JSONException e) {
                        AppUtils.showStyledToast(PaymentActivity.this, getResources().getString(R.string.something_went_wrong_error));
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void startPaytmTransaction(HashMap<String, String> params, final String orderNo, final Cart plan) {
        PaytmPGService service = PaytmPGService.getProductionService();
        service.initialize(new PaytmOrder(params), null);
        service.startPaymentTransaction(this, true, true, new PaytmCallback() {
            @Override
            public void onTransactionSuccess(Bundle extras) {
                // Success here only means the gateway returned. Only a STATUS of TXN_SUCCESS goes
                // on to verification; any other status shows the gateway's RESPMSG.
                if ("TXN_SUCCESS".equals(extras.getString("STATUS"))) {
                    verifyTransaction(extras, orderNo, plan);
                } else {
                    AppUtils.showStyledToast(PaymentActivity.this, extras.getString("RESPMSG"));
                }
            }

            @Override
            public void onTransactionResponse(String inResponse, Bundle extras) {
            }

            @Override
            public void onTransactionCancelled() {
                AppUtils.showStyledToast(PaymentActivity.this, "Transaction Cancelled");
            }

            @Override
            public void onErrorLoadingPage(int iniErrorCode, String inErrorMessage, String inFailingUrl) {
                AppUtils.showStyledToast(PaymentActivity.this, inErrorMessage);
            }

            @Override
            public void onBackPressed() {
            }

            @Override
            public void onUiError(String errorMessage) {
                AppUtils.showStyledToast(PaymentActivity.this, errorMessage);
            }

            @Override
            public void onClientAuthenticationFailed(String errorMessage) {
                AppUtils.showStyledToast(PaymentActivity.this, errorMessage);
            }
        });
    }

    private void verifyTransaction(Bundle extras, final String orderNo, final Cart plan) {
        try {
            JSONObject result = new JSONObject();
            // Every extra is copied under its own key, so the server receives the whole gateway
            // response as a JSON object.
            for (Iterator<String> keys = extras.keySet().iterator(); keys.hasNext(); ) {
                String key = keys.next();
                result.put(key, extras.getString(key));
            }
            // The order number is put after the loop, so it replaces any extra with the same key.
            result.put("FETE_ORDER_NO", orderNo);
            new ApiRequest(this, "api/paymentapi/verifytransaction", "POST", result, new JsonCallback() {
                @Override
                public void onError(Exception e) {
                    AppUtils.showStyledToast(PaymentActivity.this, getResources().getString(R.string.network_error_msg));
                }

                @Override
                public void onResponse(JSONObject response) {
                    // optString turns a missing flag into "", so only an explicit "Y" counts as
                    // valid; otherwise the server's msg is shown, which may be empty.
                    if (!"Y".equals(response.optString("IS_CHECKSUM_VALID"))) {
                        AppUtils.showStyledToast(PaymentActivity.this, response.optString("msg"));
                        return;
                    }
                    showPaidPlan(response, orderNo, plan);
                }
            });
        } catch (JSONException e) {
            Log.e("payment", "verify", e);
        }
    }

    /**
     * Builds the detail for the success screen from the verify response, the order number and the
     * plan name.
     */
    private void showPaidPlan(JSONObject response, String orderNo, Cart plan) {
        try {
            JSONObject detail = new JSONObject();
            detail.put("order_no", orderNo);
            // optString leaves "" for any date or day count the response lacks instead of failing.
            detail.put("days", response.optString("days"));
            detail.put("order_date", response.optString("order_date"));
            detail.put("last_date", response.optString("last_date"));
            detail.put("PackageType", plan.getCartId());
            Bundle data = new Bundle();
            data.putString("TYPE", "UserDetail");
            // The detail travels to the fragment as a JSON string argument next to the TYPE
            // marker.
            data.putString("userDetailObj", detail.toString());
            Fragment fragment = new PaymentSuccessFragment();
            fragment.setArguments(data);
            // The plan list is hidden before the fragment replaces the content of payment_frame
            // under the tag "PaymentSuccess".
            findViewById(R.id.plan_recycler_view).setVisibility(View.GONE);
            getSupportFragmentManager().beginTransaction().replace(R.id.payment_frame, fragment, "PaymentSuccess").commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
