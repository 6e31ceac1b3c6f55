/*
 * Lets the user look up a goods received note by number, edit each item's received quantity and
 * post the result back. A search posts the number to the fetch endpoint. showGrnData then builds
 * one row per returned item and keeps the ids, HSN code and EAN in view hints, so saveGrnData can
 * rebuild each item from the rows alone before submitGRNData posts them to the update endpoint.
 * Both requests share one loader popup field and need the inflater and root view set in
 * onCreateView and the static appContext set in onAttach. A null argument to showGrnData hides the
 * details panel.
 */
package com.fenbetia.view;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galla.app.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.fenbetia.Activity.ActivityContent;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.network.ApiRequest;
import app.network.JsonCallback;
import app.util.AppUtils;

/**
 * Looks up a GRN by number, lists its items with an editable received quantity, and posts the
 * edited rows back. The inflater and root view belong to each instance, and the shared static
 * context holds the application context.
 */
public class GrnFragment extends Fragment {

    /**
     * Holds whichever loader is current; each request replaces it, and every callback path
     * dismisses it.
     */
    private PopupWindow popupView;


    private LayoutInflater inflater;
    /**
     * Static and set from onAttach; the callbacks use it for toasts and resource strings instead
     * of the fragment's own context.
     */
    public static Context appContext;
    private View parentView;

    private Button searchBtn,saveBtn;
    private EditText grnNumberTxt,commentsEditText;
    private TextView grnNoTextView;
    private LinearLayout grniInfoContainer,productContentContainer;

    private FirebaseCrashlytics mCrashlytics;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // set app context
        appContext = context.getApplicationContext();

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // add crashlytics feedback
        mCrashlytics = FirebaseCrashlytics.getInstance();
        // Tags crash reports from this screen with a fixed user id and one custom key.
        mCrashlytics.log("Start logging!");
        mCrashlytics.setUserId("id-99999");
        mCrashlytics.setCustomKey("Email", "user@mail.example");

    }


    /**
     * Stores the inflater for later loader and row inflation; fetchGRN, showGrnData and
     * submitGRNData depend on it being set here first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {


        // set inflator
        this.inflater = inflater;

        // Inflate the layout for this fragment
        parentView = inflater.inflate(R.layout.grn_fragment, container, false);

        //set header
        ((ActivityContent) getActivity()).setHeaderTitle( getResources().getString(R.string.grn_fragment_heading) );
        ((ActivityContent) getActivity()).hidePosHeader();


        grnNumberTxt = parentView.findViewById(R.id.grnNumber);
        searchBtn = parentView.findViewById(R.id.btnSearch);

        grniInfoContainer =  parentView.findViewById(R.id.grnDataContainer);
        grnNoTextView = parentView.findViewById(R.id.grnNoTextView);
        commentsEditText = parentView.findViewById(R.id.grnComments);
        saveBtn = parentView.findViewById(R.id.saveGrnButton);
        productContentContainer = parentView.findViewById(R.id.product_content_container);

        // set buuton click
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSearchClicked(v);
            }
        });
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveGrnData();
            }
        });
        // Starts with the details panel hidden until a search succeeds.
        showGrnData(null);

        return parentView;
    }

    private void onSearchClicked(View view) {

        String grnNumber = grnNumberTxt.getText().toString();
        //check nill validations
        if (!grnNumber.equals("") && grnNumber.length() != 0 ) {
            fetchGRN( grnNumber);
        } else {
            AppUtils.showStyledToast(appContext,  getResources().getString(R.string.grn_field_blank) );
        }

    }

    /**
     * Shows the loader, then posts the number; the response callback either fills the panel or
     * hides it.
     */
    private void fetchGRN(String grn_number) {
        //show loader popup
        View loaderView = inflater.inflate(R.layout.loader, null);
        TextView loadingTextView = loaderView.findViewById(R.id.loading_message);
        loadingTextView.setText(getResources().getString(R.string.loading));
        // A focusable full-screen popup over the root view, so taps behind it are blocked until a
        // callback dismisses it.
        popupView = new PopupWindow(
                loaderView,
                LinearLayout.LayoutParams.MATCH_PARENT,  LinearLayout.LayoutParams.MATCH_PARENT,true
        );

        popupView.showAtLocation( parentView, Gravity.TOP, 0,0 );

        try {
            // we pass to api constructor the post method name and the parameters
            JSONObject uploadeData = new JSONObject();
            // The request body is {"grn_num": <entered number>}. The response must carry a boolean
            // success, plus data on success or message on failure.
            uploadeData.put("grn_num", grn_number);

            new ApiRequest(appContext, "api/Grnapi/fetch", "POST", uploadeData, new JsonCallback() {

                @Override
                public void onError(Exception e) {
                    // A network failure leaves any previously shown GRN on screen.
                    popupView.dismiss();
                    Log.e("oncalled", "onFailure: ", e);
                    AppUtils.showStyledToast(appContext, appContext.getResources().getString(R.string.network_error_msg));
                }

                @Override
                public void onResponse(JSONObject result) {
                    Log.d("oncalled", "onSuccess: " + result.toString());

                    try {


                        popupView.dismiss();
                        // A false success shows the server's message and hides the panel; a
                        // missing key lands in the JSONException branch.
                        if (result.getBoolean("success")) {

                            showGrnData(result.getJSONObject("data"));

                        } else {
                            AppUtils.showStyledToast(appContext, result.getString("message"));
                            showGrnData(null);

                        }
                    }
                    catch( JSONException e) {
                        popupView.dismiss();
                        showGrnData(null);
                        e.printStackTrace();
                        AppUtils.showStyledToast(appContext, appContext.getResources().getString(R.string.something_went_wrong_error));
                    }
                }
            });
        } catch (Exception e) {
            popupView.dismiss();
            showGrnData(null);
            Log.e("oncalled", "displayServer: error:", e);
            AppUtils.showStyledToast(appContext, appContext.getResources().getString(R.string.something_went_wrong_error));
        }




    }

    /**
     * Given a JSON object, shows the panel and rebuilds the rows; given null, it only hides the
     * panel and leaves any existing rows in place.
     */
    private void showGrnData(JSONObject grnDetails) {
        if (grnDetails != null) {
            try {
                grniInfoContainer.setVisibility(View.VISIBLE);
                // grn_no is shown as text while grn_id is kept as the hint, which saveGrnData
                // reads back for every item and for the top-level payload.
                grnNoTextView.setText(grnDetails.getString("grn_no"));
                grnNoTextView.setHint(grnDetails.getString("grn_id"));

                commentsEditText.setText(grnDetails.getString("comment"));

                // Clears earlier rows so that a second search replaces them rather than appending
                // to them.
                productContentContainer.removeAllViews();

                for (int i = 0;i < grnDetails.getJSONArray("items").length();i++) {
                    JSONObject item = grnDetails.getJSONArray("items").getJSONObject(i);

                    // Each row is wrapped in its own LinearLayout; saveGrnData finds the row views
                    // by searching inside each wrapper.
                    LinearLayout productCardLayout = new LinearLayout(appContext);
                    View productView = inflater.inflate(R.layout.product_row_grn_info,null);

                    TextView productName = productView.findViewById(R.id.product_name_text_view);
                    productName.setText(item.getString("item_name"));
                    // The hints of the three row views carry item_id, hsn_code and ean, so
                    // saveGrnData can send them back without another lookup.
                    productName.setHint(item.getString("item_id"));

                    TextView productActualQty = productView.findViewById(R.id.product_actual_qty_text_view);
                    productActualQty.setText(item.getString("actual_qty"));
                    productActualQty.setHint(item.getString("hsn_code"));

                    EditText productRcvdQty = productView.findViewById(R.id.product_recieve_qty_text_view);
                    productRcvdQty.setText(item.getString("received_qty"));
                    productRcvdQty.setHint(item.getString("ean"));

                    // When is_approved is "1", every row's received quantity field is disabled, so
                    // its server value is what gets saved.
                    if (grnDetails.getString("is_approved").equals("1")) {
                        productRcvdQty.setEnabled(false);
                    }

                    productCardLayout.addView(productView);
                    productContentContainer.addView(productCardLayout);
                }

            } catch (JSONException e) {
                grniInfoContainer.setVisibility(View.GONE);
                AppUtils.showStyledToast(appContext, appContext.getResources().getString(R.string.something_went_wrong_error));
            }
        } else {
            grniInfoContainer.setVisibility(View.GONE);
        }

    }

    /**
     * Reads the current rows back into a JSON payload and hands it to submitGRNData; the entered
     * quantities are not validated.
     */
    private void saveGrnData() {

        try {

            JSONObject dataToSend =  new JSONObject();
            HashMap<String,String> hashmap = new HashMap<>();
            JSONArray itemsArr = new JSONArray();


            String[] childViews = new String[productContentContainer.getChildCount()];
            // Walks the rows in display order; with no rows, the request goes out with an empty
            // items array.
            for (int i=0;i<productContentContainer.getChildCount();i++) {
                JSONObject itemParams = new JSONObject();

                TextView productName = productContentContainer.getChildAt(i).findViewById(R.id.product_name_text_view);
                TextView productActualQty = productContentContainer.getChildAt(i).findViewById(R.id.product_actual_qty_text_view);
                EditText productRcvdQty = productContentContainer.getChildAt(i).findViewById(R.id.product_recieve_qty_text_view);

                // Rebuilds one item from the row's text and hints plus the GRN's grn_id; only
                // received_qty can differ from what the fetch returned.
                itemParams.put("item_id", productName.getHint().toString());
                itemParams.put("item_name", productName.getText().toString());
                itemParams.put("hsn_code", productActualQty.getHint().toString());
                itemParams.put("actual_qty", productActualQty.getText().toString());
                itemParams.put("ean", productRcvdQty.getHint().toString());
                itemParams.put("grn_id", grnNoTextView.getHint().toString());
                itemParams.put("received_qty", productRcvdQty.getText().toString());
                itemsArr.put(itemParams);

            }

            // The final payload is {"items": [...], "grn_id": <hint of grnNoTextView>, "comment":
            // <comments field>}.
            dataToSend.put("items", itemsArr);
            dataToSend.put("grn_id", grnNoTextView.getHint().toString());
            dataToSend.put("comment", commentsEditText.getText().toString());
            Log.d("saveGRNData", "saveGRNData: " + dataToSend.toString());
            submitGRNData(dataToSend);

        }
        catch (Exception e) {
            e.printStackTrace();
            AppUtils.showStyledToast(appContext, appContext.getResources().getString(R.string.something_went_wrong_error));
        }

    }
    /**
     * Posts the payload to the update endpoint behind a loader.
     */
    private void submitGRNData(JSONObject dataToSend) {


        //show loader popup
        View loaderView = inflater.inflate(R.layout.loader, null);
        TextView loadingTextView = loaderView.findViewById(R.id.loading_message);
        loadingTextView.setText(getResources().getString(R.string.loading));
        // Same loader as fetchGRN, stored in the same field, so only the latest popup can be
        // reached for dismissal.
        popupView = new PopupWindow(
                loaderView,
                LinearLayout.LayoutParams.MATCH_PARENT,  LinearLayout.LayoutParams.MATCH_PARENT,true
        );

        popupView.showAtLocation( parentView, Gravity.TOP, 0,0 );

        try {
            // we pass to api constructor the post method name and the parameters

            new ApiRequest(appContext, "api/Grnapi/update", "POST", dataToSend, new JsonCallback() {

                @Override
                public void onError(Exception e) {
                    popupView.dismiss();
                    Log.e("oncalled", "onFailure: ", e);
                    AppUtils.showStyledToast(appContext, appContext.getResources().getString(R.string.network_error_msg));
                }

                @Override
                public void onResponse(JSONObject result) {
                    Log.d("oncalled", "onSuccess: " + result.toString());

                    try {


                        popupView.dismiss();
                        // On success the panel is hidden, and the rows stay in the container until
                        // the next successful search replaces them.
                        if (result.getBoolean("success")) {

                            AppUtils.showToast(appContext, result.getString("message"));
                            showGrnData(null);

                        } else {
                            // On a rejected update the rows stay visible and editable, so the user
                            // can change them and save again.
                            AppUtils.showStyledToast(appContext, result.getString("message"));

                        }
                    }
                    catch( JSONException e) {
                        popupView.dismiss();

                        e.printStackTrace();
                        AppUtils.showStyledToast(appContext, appContext.getResources().getString(R.string.something_went_wrong_error));
                    }
                }
            });
        } catch (Exception e) {
            popupView.dismiss();

            Log.e("oncalled", "displayServer: error:", e);
            AppUtils.showStyledToast(appContext, appContext.getResources().getString(R.string.something_went_wrong_error));
        }

    }
}
