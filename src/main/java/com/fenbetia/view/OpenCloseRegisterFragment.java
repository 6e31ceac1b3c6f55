/*
 * Lets the user count the cash in the till by denomination when opening or closing the register,
 * then saves the counts to the server. The "TYPE" argument chooses the mode: "CLOSE_REGISTER"
 * means closing, and anything else, including no arguments, means opening. onViewCreated builds
 * one input row per denomination from the user's stored config. Each row's text watcher keeps
 * denominationCounts and the running denominationsTotal up to date, and onViewCreated then picks
 * the total view and mode before calling fetchOpeningTill. The fetch fills in the saved opening
 * and closing totals and writes the saved counts into the matching rows. This fires their
 * watchers, so the total updates as if typed. Save posts one entry per denomination and runs only
 * when the total is above zero.
 */
package com.fenbetia.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import request.VolleySingleton;
import com.galla.app.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.fenbetia.Activity.ActivityContent;

import app.adapter.SimpleTextWatcher;
import app.network.ApiRequest;
import app.network.JsonCallback;
import app.util.AppUtils;
import app.util.PrefsStore;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenCloseRegisterFragment extends Fragment {

    public Context context;
    /**
     * Maps each denomination value to the count typed for it; the keys are fixed when the rows are
     * built, and HashMap order decides the order of the saved array.
     */
    private Map<Integer, Integer> denominationCounts = new HashMap<>();
    /**
     * Lets fetched "denomination:count" entries be written into the matching row; a denomination
     * listed twice in the config keeps only its last row here.
     */
    private Map<Integer, EditText> denominationInputs = new HashMap<>();
    private LinearLayout denominationContainer;
    /**
     * The running sum of denomination × count over all rows, kept by the watchers; saving needs it
     * above zero.
     */
    private int denominationsTotal = 0;
    /**
     * totalView is not a separate widget: it is set to the opening or the closing till view,
     * depending on the mode.
     */
    private TextView totalView, openingTillTotalView, closingTillTotalView;
    private LayoutInflater inflater;
    private TextView registerTypeLabel;
    private Button saveButton;
    /**
     * Holds "OPEN_TYPE" or "CLOSE_TYPE" once onViewCreated has run; both the fetch response and
     * save read it.
     */
    private String registerType;
    /**
     * Built once from the root view's context and reused for every save-response dialog.
     */
    private AlertDialog.Builder dialogBuilder;
    private View rootView;

    private FirebaseCrashlytics crashlytics;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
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
        this.inflater = inflater;
        rootView = inflater.inflate(R.layout.fragment_open_close_register, container, false);
        // Only an exact "CLOSE_REGISTER" selects closing; the same test is repeated in
        // onViewCreated and must stay in step with this one.
        if (getArguments() != null && getArguments().containsKey("TYPE") && getArguments().getString("TYPE", null) != null && getArguments().getString("TYPE").equals("CLOSE_REGISTER")) {
            ((ActivityContent)getActivity()).setHeaderTitle(getResources().getString(R.string.close_register_fragment_heading));
        } else {
            ((ActivityContent)getActivity()).setHeaderTitle(getResources().getString(R.string.open_register_fragment_heading));
        }
        ((ActivityContent)getActivity()).hidePosHeader();
        denominationContainer = rootView.findViewById(R.id.denomination_container);
        registerTypeLabel = rootView.findViewById(R.id.register_type_label);
        openingTillTotalView = rootView.findViewById(R.id.opening_till_total_view);
        closingTillTotalView = rootView.findViewById(R.id.closing_till_total_view);
        saveButton = rootView.findViewById(R.id.btn_save);
        dialogBuilder = new AlertDialog.Builder(rootView.getContext());

        return rootView;
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        try {
            // throws when no API key is stored, which skips building the denomination rows
            PrefsStore.getUser(view.getContext()).getJSONObject("data").getString("apikey");
            JSONObject configs = PrefsStore.getUser(view.getContext()).getJSONObject("configs");
            // The config holds a comma-separated list such as "10,20,50"; an entry that does not
            // parse, such as " 20" with a leading space, throws at that row and leaves only the
            // rows built before it.
            String[] denominations = configs.getString("denominations").split(",");
            // Starts from zero because every row begins with a count of 0.
            denominationsTotal = 0;
            for (String denom : denominations) {
                Integer denomination = Integer.parseInt(denom);
                denominationCounts.put(denomination, 0);
                // Inflated without a parent and then added to the container by hand below.
                View denominationRowView = inflater.inflate(R.layout.open_close_register_denomination_row, null, false);
                TextView denominationTextView = denominationRowView.findViewById(R.id.denomination_value);
                TextView denominationTotalTextView = denominationRowView.findViewById(R.id.denomination_total);
                EditText denominationQuantityinputView = denominationRowView.findViewById(R.id.denomination_qty);
                denominationTextView.setText(denom);
                // Set before the watcher is attached, so these initial zeros do not fire it.
                denominationQuantityinputView.setText("0");
                denominationTotalTextView.setText("0");
                // The rows share one view id, so a restored state would give every row the last row's count.
                denominationQuantityinputView.setSaveEnabled(false);
                denominationContainer.addView(denominationRowView);
                denominationInputs.put(denomination, denominationQuantityinputView);
                denominationQuantityinputView.addTextChangedListener(new SimpleTextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                        // Holds the previous count, not a money total; it is needed to take the
                        // row's old share out of the running sum.
                        int previousTotal = denominationCounts.get(denomination);
                        try {
                            // An empty field counts as 0; text that does not parse clears the
                            // field and sets the count to 0.
                            denominationCounts.put(denomination, denominationQuantityinputView.getText().length() > 0 ? Integer.parseInt(denominationQuantityinputView.getText().toString()) : 0);
                        } catch (Exception exception) {
                            denominationQuantityinputView.setText("");
                            denominationCounts.put(denomination, 0);
                        }
                        denominationTotalTextView.setText(String.format(AppUtils.getLocale(), "%s", denomination * denominationCounts.get(denomination)));
                        // Takes out the old contribution and adds the new one: for denomination 50
                        // going from count 2 to count 5, the total changes by −100 + 250 = +150.
                        denominationsTotal = denominationsTotal - (previousTotal * denomination) + (denominationCounts.get(denomination) * denomination );
                        // totalView is assigned after this loop, and the first text change can
                        // only come from the user or from the fetch, both of which run after that
                        // assignment.
                        totalView.setText(String.format(AppUtils.getLocale(), "%s", denominationsTotal));
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Sets the label, the view that shows the running total and registerType for the chosen
        // mode.
        if (getArguments() != null && getArguments().containsKey("TYPE") && getArguments().getString("TYPE", null) != null && getArguments().getString("TYPE").equals("CLOSE_REGISTER")) {
            registerTypeLabel.setText(getResources().getString(R.string.closing_till_text));
            totalView = closingTillTotalView;
            registerType = "CLOSE_TYPE";
        } else {
            registerTypeLabel.setText(getResources().getString(R.string.opening_till_text));
            totalView = openingTillTotalView;
            registerType = "OPEN_TYPE";
        }

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All-zero counts, or no rows at all, give a total of 0, which shows a toast
                // instead of saving.
                if (denominationsTotal > 0) {
                    saveRegister();
                } else {
                    AppUtils.showStyledToast(context, getResources().getString(R.string.invalid_denomiation_text));
                }
            }
        });
        // Runs last, because its response reads registerType and writes into the rows built above.
        fetchOpeningTill();
    }

    private void fetchOpeningTill() {
        try {
            String url = PrefsStore.getStoreInfo(context).getJSONObject("data").getString("url") + "api/salesregisterapi/fetchopeningtill";
            ((ActivityContent)getActivity()).showLoader(rootView);
            // With a null request body, Volley's JsonObjectRequest sends a GET.
            JsonObjectRequest apiRequest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    ((ActivityContent)context).hideLoader();
                    try {
                        Log.d("oncalled", response.toString());
                        if (response.getBoolean("success")) {
                            // Both totals are read with getInt; a missing or non-numeric value
                            // throws, and the catch shows a generic error toast.
                            openingTillTotalView.setText(String.format(AppUtils.getLocale(), "%s", response.getJSONObject("info").getInt("opening_till")));
                            closingTillTotalView.setText(String.format(AppUtils.getLocale(), "%s", response.getJSONObject("info").getInt("closing_till")));
                            String[] denominations = new String[0];
                            // Opening mode prefills from opening_till_denom and closing mode from
                            // closing_till_denom; a null list leaves every row at 0.
                            if (registerType.equals("OPEN_TYPE") && !response.getJSONObject("info").isNull("opening_till_denom")) {
                                denominations = response.getJSONObject("info").getString("opening_till_denom").split(";");
                            } else if (registerType.equals("CLOSE_TYPE") && !response.getJSONObject("info").isNull("closing_till_denom")) {
                                denominations = response.getJSONObject("info").getString("closing_till_denom").split(";");
                            }

                            // entries are "denomination:count"
                            for (String denomination : denominations) {
                                // An entry such as "50:3" sets the 50 row to "3", which fires its
                                // watcher; denominations with no local row are skipped, and an
                                // entry without a colon throws, which ends in the error toast.
                                String[] values = denomination.split(":");
                                Integer denom = Integer.parseInt(values[0]);
                                if (denominationInputs.containsKey(denom)) {
                                    denominationInputs.get(denom).setText(values[1]);
                                }
                            }
                        } else {
                            AppUtils.showStyledToast(context, response.getString("msg"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppUtils.showStyledToast(context, context.getResources().getString(R.string.something_went_wrong_error));
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    AppUtils.showStyledToast(rootView.getContext(), rootView.getContext().getResources().getString(R.string.network_error_msg));
                    ((ActivityContent)context).hideLoader();
                }
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headerParams = new HashMap<>();
                    String api_key = null, lang = null, rid = null;
                    JSONObject userObj = PrefsStore.getUser(context);
                    if (userObj != null) {
                        try {
                            api_key = userObj.getJSONObject("data").getString("apikey");
                            rid = userObj.getJSONObject("data").getString("rid");
                            lang = userObj.getString("language");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    lang = lang == null ? "" : lang;
                    rid = rid == null ? "" : rid;
                    api_key = api_key == null ? "" : api_key;
                    headerParams.put("API-KEY", api_key);
                    headerParams.put("LANG", lang);
                    headerParams.put("RID", rid);
                    return headerParams;
                }
            };
            ((ActivityContent)getActivity()).showLoader(rootView);
            // The request goes through the app's shared Volley queue, and its result arrives in
            // the listeners above.
            VolleySingleton.getInstance(rootView.getContext()).addToRequestQueue(apiRequest);
        } catch (Exception e) {
            ((ActivityContent)getActivity()).hideLoader();
            e.printStackTrace();
            AppUtils.showStyledToast(rootView.getContext(), getResources().getString(R.string.something_went_wrong_error));
        }
    }

    private void saveRegister() {
        try {
            JSONArray denominations = new JSONArray();
            // Every configured denomination is sent, including those with a count of 0; for
            // example, denomination 20 with count 4 gives total 80.
            for (Map.Entry<Integer, Integer> entry : denominationCounts.entrySet()) {
                JSONObject denomination = new JSONObject();
                denomination.put("total", entry.getKey() * entry.getValue());
                denomination.put("denom", entry.getKey());
                denomination.put("count", entry.getValue());
                denominations.put(denomination);
            }
            JSONObject params = new JSONObject();
            // The server key is "demon_data", spelled as written here.
            params.put("demon_data", denominations);
            // The employee and location ids are read with getInt; a missing or non-numeric value
            // throws before any request, and the outer catch hides the loader and shows a toast.
            params.put("emp_id", PrefsStore.getUser(context).getJSONObject("data").getInt("id"));
            params.put("location_id", PrefsStore.getUser(context).getJSONObject("data").getInt("location_id"));

            String url = PrefsStore.getStoreInfo(context).getJSONObject("data").getString("url");
            // Closing mode posts to savecloseregister, and any other mode to saveopenregister.
            url = registerType.equals("CLOSE_TYPE") ? url + "api/salesregisterapi/savecloseregister" : url + "api/salesregisterapi/saveopenregister";
            ((ActivityContent)getActivity()).showLoader(rootView);
            Log.d("oncalled", "onSuccess: " + params.toString());
            new ApiRequest(context, url, "POST", params, new JsonCallback() {
                @Override
                public void onError(Exception e) {
                    Log.e("oncalled", "onFailure: ", e);
                    ((ActivityContent)context).hideLoader();
                    AppUtils.showStyledToast(context, context.getResources().getString(R.string.network_error_msg));
                }

                @Override
                public void onResponse(JSONObject response) {
                    Log.d("oncalled", "onSuccess: " + response.toString());
                    ((ActivityContent)context).hideLoader();
                    try {
                        // The server's msg is shown in a dialog that can only be closed with OK;
                        // the typed counts stay in place afterwards.
                        dialogBuilder.setMessage(response.getString("msg")).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }).create().show();
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppUtils.showStyledToast(context, context.getResources().getString(R.string.something_went_wrong_error));
                    }
                }
            });

        } catch (Exception e) {
            ((ActivityContent)getActivity()).hideLoader();
            e.printStackTrace();
            AppUtils.showStyledToast(context, getResources().getString(R.string.something_went_wrong_error));
        }
    }
}
