/*
 * Shows the store's online orders in a list and lets the user share the store's online URL.
 * onCreateView binds a RecyclerView to an adapter over a fresh order list, wires the share button
 * and then posts fetchOnlineOrders. That method covers the screen with a loader popup, sends the
 * user's location to the store's fetch endpoint and turns each returned entry into a SalesOrder.
 * Each order's cart lines are resolved against the local product store, and all orders are added
 * to the adapter in one batch. The views, inflater, adapter and context sit in static fields, so
 * the static openOrderDetail works only after onAttach has run.
 */
package com.fenbetia.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galla.app.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.fenbetia.Activity.ActivityContent;

import app.adapter.OnlineSalesAdapter;
import app.database.ProductStore;
import app.model.Order;
import app.model.SalesOrder;
import app.network.ApiRequest;
import app.network.JsonCallback;
import app.util.AppUtils;
import app.util.PrefsStore;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives order-change callbacks from its adapter, which passes this fragment in as the listener.
 */
public class OnlineOrdersFragment extends Fragment implements OnlineSalesAdapter.OnOrdersChangedListener {

    /**
     * Set in onAttach and read by the static openOrderDetail and by the request callbacks, so the
     * most recently attached instance wins.
     */
    public static Context context;
    /**
     * These static view fields are overwritten on every onCreateView and so always point at the
     * most recently created view.
     */
    private static View rootView;
    private static LayoutInflater inflater;
    private static RecyclerView recyclerView;
    private static OnlineSalesAdapter adapter;
    private static List<SalesOrder> orders;
    private static TextView sharingUrlView;
    private static Button shareButton;

    /**
     * Opens BillingFragment in R.id.frameLayout with TYPE "ONLINE" and the serialized order, and
     * adds it to the back stack so that back returns here; context must be an AppCompatActivity
     * whose layout has that frame.
     */
    public static void openOrderDetail(SalesOrder salesOrder) {
        AppCompatActivity host = (AppCompatActivity) context;
        Bundle args = new Bundle();
        args.putString("TYPE", "ONLINE");
        args.putSerializable("order", salesOrder);
        Fragment fragment = new BillingFragment();
        fragment.setArguments(args);
        host.getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, fragment).addToBackStack(null).commit();
    }

    private FirebaseCrashlytics crashlytics;

    /**
     * Reassigned on each fetch; every exit path of the request dismisses it.
     */
    private PopupWindow loaderPopup;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        OnlineOrdersFragment.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log("Start logging!");
        crashlytics.setUserId("id-99999");
        crashlytics.setCustomKey("Email", "user@shop.example");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Kept so that fetchOnlineOrders, which runs later from a posted Runnable, can inflate the
        // loader.
        OnlineOrdersFragment.inflater = inflater;
        rootView = inflater.inflate(R.layout.online_orders_layout, container, false);
        ((ActivityContent) getActivity()).setHeaderTitle(getResources().getString(R.string.online_orders_drawer_heading));
        ((ActivityContent) getActivity()).hidePosHeader();

        // A fresh list per view creation; the adapter built below gets this same list.
        orders = new ArrayList<>();
        recyclerView = rootView.findViewById(R.id.online_orders_recycler_view);

        recyclerView.setHasFixedSize(true);

        // Must come after rootView is inflated, because it looks up the URL text and the button
        // inside it.
        setupShareButton();

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new OnlineSalesAdapter(context, orders, this);
        recyclerView.setAdapter(adapter);

        // Fetched once the view is in its window: the loader popup needs the window's token, which
        // a view that its activity restores (after a rotation) has not yet got in onCreateView.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                fetchOnlineOrders();
            }
        });

        return rootView;
    }

    private void fetchOnlineOrders() {
        View loaderView = inflater.inflate(R.layout.loader, null);
        TextView loaderMsgView = loaderView.findViewById(R.id.loading_message);
        loaderMsgView.setText(getResources().getString(R.string.loading));

        // The focusable full-screen popup takes every touch until one of the callbacks or catch
        // blocks dismisses it.
        loaderPopup = new PopupWindow(loaderView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        loaderPopup.showAtLocation(rootView, Gravity.TOP, 0, 0);
        try {
            JSONObject params = new JSONObject();
            // The location id comes from the stored user JSON; a missing key throws here, before
            // any request, and the outer catch dismisses the loader.
            params.put("location", PrefsStore.getUser(context).getJSONObject("data").getString("location_id"));

            // The path is appended directly, so the stored base URL must end with a slash.
            String url = PrefsStore.getStoreInfo(context).getJSONObject("data").getString("url") + "api/OnlineOrdersapi/fetch";
            Log.d("oncalled", "onSuccess: " + params.toString());
            // Cleared before the request, so a failed or empty fetch leaves the list empty rather
            // than stale.
            adapter.clearOrders();
            new ApiRequest(context, url, "POST", params, new JsonCallback() {
                @Override
                public void onError(Exception e) {
                    loaderPopup.dismiss();
                    Log.e("oncalled", "onFailure: ", e);
                    AppUtils.showStyledToast(context, context.getResources().getString(R.string.network_error_msg));
                }

                @Override
                public void onResponse(JSONObject response) {
                    Log.d("oncalled", "onSuccess: " + response.toString());
                    try {
                        loaderPopup.dismiss();
                        // Both a false success flag and an empty data array show the server's msg
                        // text.
                        if (response.getBoolean("success")) {
                            if (response.getJSONArray("data").length() > 0) {

                                List<SalesOrder> onlineOrders = new ArrayList<>();
                                for (int i = 0; i < response.getJSONArray("data").length(); i++) {
                                    Log.d("JSONReponse", String.valueOf(response.getJSONArray("data").getJSONObject(i)));
                                    JSONObject data = response.getJSONArray("data").getJSONObject(i);

                                    SalesOrder currentOrder = new SalesOrder();

                                    // Defaults to the current time when sale_time does not parse,
                                    // so an unparsable date still yields an order.
                                    Date convertedDate = new Date();
                                    try {
                                        convertedDate = AppUtils.parseShortDate(data.getString("sale_time"));
                                        Log.d("newDateString", "convertedDate" + convertedDate.toString());
                                    } catch (ParseException e) {
                                        Log.d("newDateString", "convertedDate");
                                        e.printStackTrace();
                                    }
                                    // delivery_charges is read as a string and parsed; text that
                                    // is not a number throws NumberFormatException, which the
                                    // catch below handles.
                                    currentOrder.setDeliveryCharges(Double.parseDouble(data.getString("delivery_charges")));
                                    currentOrder.setOnlineDeliveryNote(data.getString("address"));
                                    currentOrder.setOnlineOrderId(data.getString("sale_id"));
                                    currentOrder.setCustomerAddress(data.getString("first_name"));
                                    currentOrder.setCustomerPhone(data.getString("phone_number"));
                                    currentOrder.setOrderDate(convertedDate);

                                    if (data.has("cart_items")){
                                        // cart_items holds a JSON array encoded as a string, so it
                                        // is parsed a second time here.
                                        String cart = data.getString("cart_items");
                                        JSONArray cartItems = new JSONArray(cart);
                                        for (int j = 0; j < cartItems.length(); j++) {
                                            JSONObject product = cartItems.getJSONObject(j);
                                            // The id is sent as a string; a non-numeric id throws
                                            // NumberFormatException and drops the whole batch.
                                            Order productToBeInserted = ProductStore.getProductById(context, Integer.valueOf(product.getString("id")));
                                            // fall back to the barcode when the id is not known locally
                                            if (productToBeInserted == null){
                                                productToBeInserted = ProductStore.getProductByBarcode(context, product.getString("barcode"));
                                            }
                                            // qty is parsed as a Double, so fractional quantities
                                            // such as "1.5" are kept.
                                            currentOrder.addProduct(productToBeInserted, Double.valueOf(product.getString("qty")));
                                        }
                                    }


                                    onlineOrders.add(currentOrder);
                                }

                                // Orders are added in one batch after the loop. A JSONException, or
                                // a number that does not parse, in any order drops the whole batch.
                                adapter.addOrders(onlineOrders);
                            }else{
                                AppUtils.showStyledToast(context, response.getString("msg"));
                            }
                        } else {
                            AppUtils.showStyledToast(context, response.getString("msg"));
                        }
                    } catch (JSONException | NumberFormatException e) {
                        // Dismissing a popup that is no longer showing does nothing, so this
                        // repeat call is harmless.
                        loaderPopup.dismiss();
                        e.printStackTrace();
                        AppUtils.showStyledToast(context, context.getResources().getString(R.string.something_went_wrong_error));
                    }
                }
            });

        } catch (Exception e) {
            // Reached for errors raised while building the params or URL; the popup is already
            // showing at this point, so it is dismissed here.
            loaderPopup.dismiss();
            Log.e("oncalled", "displayServer: error:", e);
            AppUtils.showStyledToast(context, context.getResources().getString(R.string.something_went_wrong_error));
        }
    }

    @Override
    public void onOrdersChanged(List<SalesOrder> unsyncedOrders) {

    }

    private void setupShareButton() {
        // Read once per view creation; the click listener captures this value, so a URL that
        // changes later is not picked up until the view is rebuilt.
        String url = AppUtils.getOnlineUrl(context);
        sharingUrlView = rootView.findViewById(R.id.sharing_url);
        sharingUrlView.setText(url);
        shareButton = rootView.findViewById(R.id.Share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rejects null, the literal text "null" and the empty string.
                if(url!=null&&!url.equals("null")&& !url.equals("")) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, url);
                    sendIntent.setType("text/plain");
                    // createChooser always shows the app picker under the "Share with" title, even
                    // when a default share target exists.
                    startActivity(Intent.createChooser(sendIntent, "Share with"));
                }else{
                    AppUtils.showStyledToast(context, context.getResources().getString(R.string.invalid_url_msg));
                }
            }
        });
    }
}
