/*
 * Shows a customer's pending credit ledger for a phone number and date range, fetched page by page
 * from the store's creditpayments endpoint, and lets the user record a payment against the
 * outstanding balance or export the loaded rows to CSV. The range controls (period spinner, two
 * date pickers and the search button) write startDate and endDate, then reset paging through
 * onRefresh. onRefresh calls loadPayments, which builds the POST body from stored user and store
 * info and hands it to fetchRecords, which parses the reply into SalesOrder rows for the adapter.
 * The adapter reports its list back through onListChanged, which keeps ledgerEntries and switches
 * between the data and empty layouts; the CSV export reads that list. totalCredit holds the last
 * balance sent by the server: the payment popup derives creditAmount from it, and postCreditUpdate
 * posts both values and reloads on success.
 */
package com.fenbetia.Activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.ButterKnife;

import com.galla.app.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import com.fenbetia.view.DatePickerFragment;

import app.adapter.StringSpinnerAdapter;
import app.model.SalesOrder;
import app.network.ApiRequest;
import app.network.JsonCallback;
import app.util.AppUtils;
import app.util.CsvWriter;
import app.util.PaginationScrollListener;
import app.util.PrefsStore;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as both the swipe-to-refresh listener and the adapter's list-change listener. Its fields
 * hold the current query (dates, phone, page) and the last server balance, which the network
 * callbacks and dialogs share.
 */
public class PendingSalesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, BahiKhataReportAdapter.OnListChangedListener {
    private Context appContext;
    private View rootView;

    /**
     * 1-based page number sent as "pageseq". onRefresh sets it back to 1, and the scroll listener
     * raises it by one before each extra load. fetchRecords treats the value 1 as "replace the
     * list" for the loading row and clearing.
     */
    private int pageSeq = 1;
    private boolean isLastPage = false;
    /**
     * Overwritten from the response's "recordscount" and compared with pageSeq to decide whether
     * another page may follow. It holds 10 until the first response that carries the field.
     */
    private int totalRecords = 10;
    /**
     * Set to true by the scroll listener before a page request. fetchRecords sets it back to false
     * on every outcome: error, empty data, server refusal or parse failure.
     */
    private boolean isLoading = false;
    /**
     * Strings produced by AppUtils.formatDate or returned by the date picker, and sent as
     * from_date and to_date. onActivityResult parses both as dd/MM/yyyy, so any other format makes
     * that parse throw, and the reload is skipped.
     */
    private String startDate, endDate;
    RecyclerView recyclerView;
    SwipeRefreshLayout swipeRefresh;
    private Spinner transactionSpinner;
    private BahiKhataReportAdapter adapter;
    private FirebaseCrashlytics crashReporter;
    TextView startDateView, endDateView;
    /**
     * Assigned only by searchByPhone. Until then it is null, and because JSONObject.put with a
     * null value removes the key, requests sent before a search carry no "phone" entry.
     */
    private String phoneNumber;
    private LinearLayout salesContainer, noRecordsLayout;
    private LinearLayout customerDataLayout, noCustomerLayout;
    private EditText mobileInput;
    private Button updatePaymentButton, searchButton;
    private TextView totalCreditView;
    /**
     * Outstanding balance from the last response's "balance", or 0.0 when the field is absent or
     * null. It is the starting point for the payment popup and the value in the CSV's first row.
     */
    private Double totalCredit = 0.0;
    /**
     * Balance remaining after the amount typed into the payment popup. It is reset to totalCredit
     * whenever the popup opens, and the popup's update button derives the paid amount as
     * totalCredit minus this value.
     */
    private Double creditAmount = 0.0;
    /**
     * Rows last reported by the adapter through onListChanged, replaced by an empty list when the
     * adapter reports none. It is the source for the CSV export.
     */
    private List<SalesOrder> ledgerEntries;
    private LayoutInflater layoutInflater;
    private View popupView;
    private PopupWindow balancePopup;
    /**
     * Absolute path of the most recent CSV target, set by writeCsv before it writes and shown in
     * the success toast.
     */
    private String exportFilePath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Crashlytics handle is used only by these startup calls in onCreate.
        crashReporter = FirebaseCrashlytics.getInstance();

        crashReporter.log("Start logging!");

        // Set the user ID
        crashReporter.setUserId("id-99999");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so showUpdatePaymentPopup can inflate the popup layout long after view creation.
        layoutInflater = inflater;
        rootView = inflater.inflate(R.layout.bahi_khata_sales_report, container, false);
        ((ActivityContent) getActivity()).setHeaderTitle(getResources().getString(R.string.pending_sales_heading));
        ((ActivityContent) getActivity()).hidePosHeader();
        ButterKnife.bind(getActivity());
        initViews();
        // Default range runs from one month ago to today. Calendar.add clamps the day, so on the
        // last day of a 31-day month the start falls on the last day of the previous month.
        endDate = AppUtils.formatDate(appContext, new Date());
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -1);
        Date previousMonth = cal.getTime();
        startDate = AppUtils.formatDate(appContext, previousMonth);
        initPeriodSpinner();
        initDatePickers();

        Button csvButton = rootView.findViewById(R.id.csv_converter);
        csvButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Export is offered only when the adapter has reported rows; otherwise a toast
                // explains there is nothing to write.
                if (ledgerEntries.size() > 0) {
                    // Requests both storage permissions together. The report handles full grant
                    // and permanent denial separately, so a denial that is not permanent opens
                    // neither the export dialog nor the settings dialog.
                    Dexter.withActivity(getActivity()).withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE).withListener(new MultiplePermissionsListener() {
                        @Override
                        public void onPermissionsChecked(MultiplePermissionsReport report) {
                            if (report.areAllPermissionsGranted()) {
                                showExportDialog(appContext);
                            }
                            if (report.isAnyPermissionPermanentlyDenied()) {
                                showPermissionDeniedDialog();
                            }
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
                            // Continues straight to the system prompt without showing an
                            // explanation first.
                            permissionToken.continuePermissionRequest();
                        }
                    }).check();
                } else {
                    AppUtils.showStyledToast(appContext, getResources().getString(R.string.no_record_found_to_create_csv));
                }
            }
        });
        salesContainer = rootView.findViewById(R.id.bahikhata_sales_container);
        noRecordsLayout = rootView.findViewById(R.id.bahikhata_no_records_exsists);
        swipeRefresh = rootView.findViewById(R.id.swipeRefresh);
        swipeRefresh.setOnRefreshListener(this);
        recyclerView = rootView.findViewById(R.id.pending_sales_recycler_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(appContext);

        recyclerView.setLayoutManager(mLayoutManager);
        // The adapter starts empty and is given this fragment, so it can report list changes
        // through onListChanged, which drives the layout visibility and the export data.
        adapter = new BahiKhataReportAdapter(appContext,
                new ArrayList<SalesOrder>(), this);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new PaginationScrollListener(mLayoutManager) {
            @Override
            public boolean isLoading() {
                return isLastPage;
            }

            @Override
            public boolean isLastPage() {
                return isLoading;
            }

            @Override
            protected void loadMoreItems() {
                isLoading = true;
                ++pageSeq;
                loadPayments(endDate, startDate, phoneNumber);
            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // appContext is set here; onAttach runs before onCreateView, so the view setup code can
        // already use it.
        appContext = context;
    }

    /**
     * Both pickers target this fragment with request code 11. onActivityResult tells them apart
     * only by which extra comes back, "selectedDate" or "selectedEndDate", while the "header"
     * argument tells the picker which field it edits.
     */
    private void initDatePickers() {
        startDateView = rootView.findViewById(R.id.startDate);
        endDateView = rootView.findViewById(R.id.endDate);
        startDateView.setText(startDate);
        endDateView.setText(endDate);

        // Requires an AppCompatActivity host, because the pickers are shown through its support
        // fragment manager.
        FragmentManager fragmentManager = ((AppCompatActivity) getActivity()).getSupportFragmentManager();

        startDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DatePickerFragment startDatePicker = new DatePickerFragment();
                Bundle args = new Bundle();
                args.putString("header", "startDate");
                startDatePicker.setArguments(args);

                startDatePicker.setTargetFragment(PendingSalesFragment.this, 11);

                startDatePicker.show(fragmentManager, "datePicker");
            }
        });

        endDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DatePickerFragment endDatePicker = new DatePickerFragment();
                Bundle args = new Bundle();
                args.putString("header", "endDate");
                endDatePicker.setArguments(args);

                endDatePicker.setTargetFragment(PendingSalesFragment.this, 11);

                endDatePicker.show(fragmentManager,
                        "endDatePicker");

            }
        });
    }

    /**
     * Maps the three period labels to a date range, writes the range into the labels and reloads
     * from page 1. The selection list handed to the spinner adapter starts empty.
     */
    private void initPeriodSpinner() {
        transactionSpinner = rootView.findViewById(R.id.transaction_type_spinner);
        final ArrayList<String> paymentPeriod = new ArrayList<String>();
        paymentPeriod.add("All");
        paymentPeriod.add("This Week");
        paymentPeriod.add("This Month");

        final ArrayList<String> selectedPeriodPositions = new ArrayList<String>();

        StringSpinnerAdapter spinnerArrayAdapter = new StringSpinnerAdapter(appContext, paymentPeriod, selectedPeriodPositions);
        transactionSpinner.setAdapter(spinnerArrayAdapter);
        transactionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String paymentType = null;
                // Matching is done on the display text, so renaming an entry in paymentPeriod
                // changes which branch it takes.
                if (paymentPeriod.get(position).equals("This Week")) {
                    paymentType = "Week";
                } else if (paymentPeriod.get(position).equals("This Month")) {
                    paymentType = "Month";
                } else {
                    paymentType = null;
                }

                // "All" falls back to the last month, like "This Month"
                if (paymentType == null) {
                    Log.d("paymentType", "blank");
                    endDate = AppUtils.formatDate(appContext, new Date());

                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.MONTH, -1);
                    Date previousMonth = cal.getTime();
                    startDate = AppUtils.formatDate(appContext, previousMonth);

                    startDateView.setText(startDate);
                    endDateView.setText(endDate);

                    onRefresh();
                    loadPayments(endDate, startDate, phoneNumber);
                } else {
                    if (paymentType.equals("Month")) {
                        endDate = AppUtils.formatDate(appContext, new Date());
                        Calendar cal = Calendar.getInstance();
                        cal.add(Calendar.MONTH, -1);
                        Date previousMonth = cal.getTime();
                        startDate = AppUtils.formatDate(appContext, previousMonth);
                        startDateView.setText(startDate);
                        endDateView.setText(endDate);

                        onRefresh();
                        loadPayments(endDate, startDate, phoneNumber);
                    }
                    // A week back uses DAY_OF_YEAR, which rolls across the year boundary; from the
                    // third day of a year the start lands in late December of the previous year.
                    if (paymentType.equals("Week")) {
                        endDate = AppUtils.formatDate(appContext, new Date());
                        Calendar c = Calendar.getInstance();
                        c.setTime(new Date());
                        c.add(Calendar.DAY_OF_YEAR, -7);
                        Date result = c.getTime();
                        startDate = AppUtils.formatDate(appContext, result);
                        startDateView.setText(startDate);
                        endDateView.setText(endDate);

                        onRefresh();
                        loadPayments(endDate, startDate, phoneNumber);
                    }
                    Log.d("paymentType", paymentType);
                }


            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    /**
     * Both customer layouts start hidden, and only onListChanged makes one of them visible.
     */
    private void initViews() {
        noCustomerLayout = rootView.findViewById(R.id.no_customer_records_exists);
        totalCreditView = rootView.findViewById(R.id.totalCreditAmount);
        customerDataLayout = rootView.findViewById(R.id.customerDataLayout);
        customerDataLayout.setVisibility(View.GONE);
        noCustomerLayout.setVisibility(View.GONE);

        mobileInput = rootView.findViewById(R.id.customerMobileNumber);
        searchButton = rootView.findViewById(R.id.btnSearch);
        ViewGroup.LayoutParams layoutParams = searchButton
                .getLayoutParams();
        // The search button takes its content width on tablets and the full row width on phones.
        layoutParams.width = AppUtils.isTablet(appContext) ? LinearLayout.LayoutParams.WRAP_CONTENT
                : LinearLayout.LayoutParams.MATCH_PARENT;
        searchButton.setLayoutParams(layoutParams);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A search always resets the range to the last month before the phone is validated
                // and the list reloaded.
                endDate = AppUtils.formatDate(appContext, new Date());
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.MONTH, -1);
                Date previousMonth = cal.getTime();
                startDate = AppUtils.formatDate(appContext, previousMonth);

                searchByPhone();
            }
        });

        updatePaymentButton = rootView.findViewById(R.id.updatePaymentButton);
        updatePaymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUpdatePaymentPopup();
            }
        });
    }


    /**
     * Posts the query and turns the reply into SalesOrder rows. On page 1 a loading row is shown
     * first and the list is cleared when the reply arrives; later pages append to what is already
     * shown. Every path through the callback clears isLoading, so the scroll listener can ask
     * again.
     */
    private void fetchRecords(final Context context, String url, JSONObject postBody) {
        Log.d("oncalled", postBody.toString());
        if (pageSeq == 1) {
            adapter.showLoadingItem();
        }
        try {
            new ApiRequest(appContext, url, "POST", postBody, new JsonCallback() {
                @Override
                public void onError(Exception e) {
                    Log.e("oncalled", "onFailure: ", e);
                    isLoading = false;
                    adapter.clearItems();

                    AppUtils.showStyledToast(context, context.getResources().getString(R.string.network_error_msg));

                    return;
                }

                @Override
                public void onResponse(JSONObject jsonObject) {
                    Log.d("oncalled", "onSuccess: " + jsonObject.toString());

                    if (pageSeq == 1) {
                        adapter.clearItems();
                    }

                    try {
                        if (jsonObject.getBoolean("success")) {

                            // JSONObject.getString turns a JSON null into the text "null", which
                            // is why that string is treated the same as a missing field.
                            if (jsonObject.has("recordscount") && !jsonObject.getString("recordscount").equals("null")) {
                                totalRecords = Integer.parseInt(jsonObject.getString("recordscount"));
                            }

                            // For example, "balance": "1500.5" sets totalCredit to 1500.5 and
                            // shows it with the pending-total heading; a missing or null balance
                            // shows 0 and resets totalCredit.
                            if (jsonObject.has("balance") && !jsonObject.getString("balance").equals("null")) {
                                totalCreditView.setText(context.getResources().getString(R.string.sales_record_pending_total_heading) + " " + AppUtils.formatCurrencyAmount(Double.valueOf(jsonObject.getString("balance"))));
                                totalCredit = Double.valueOf(jsonObject.getString("balance"));
                            } else {
                                totalCreditView.setText(context.getResources().getString(R.string.sales_record_pending_total_heading) + " " + AppUtils.formatCurrencyAmount(0.0));
                                totalCredit = 0.0;
                            }

                            if (jsonObject.getJSONArray("data").length() > 0) {
                                List<SalesOrder> salesOrders = new ArrayList<>();
                                for (int i = 0; i < jsonObject.getJSONArray("data").length(); i++) {
                                    Log.d("JSONReponse", String.valueOf(jsonObject.getJSONArray("data").getJSONObject(i)));
                                    JSONObject row = jsonObject.getJSONArray("data").getJSONObject(i);
                                    SalesOrder sale = new SalesOrder();
                                    // Defaults to the current time, so a row whose cdate fails to
                                    // parse still appears, dated now.
                                    Date convertedDate = new Date();
                                    try {
                                        convertedDate = AppUtils.parseShortDate(row.getString("cdate"));
                                        Log.d("newDateString", "convertedDate" + convertedDate.toString());
                                    } catch (ParseException e) {
                                        Log.d("newDateString", "convertedDate");
                                        e.printStackTrace();
                                    }
                                    // Field mapping: comment becomes the invoice number,
                                    // closing_bal the grand total, credit_amt the credit amount
                                    // and debit_amt the change amount. A missing or non-numeric
                                    // value throws out of the loop.
                                    sale.setInvoiceNumber(row.getString("comment"));
                                    sale.setOrderDate(convertedDate);
                                    sale.setGrandTotal(Double.valueOf(row.getString("closing_bal")));
                                    sale.setCreditAmount(Double.valueOf(row.getString("credit_amt")));
                                    sale.setChangeAmount(Double.valueOf(row.getString("debit_amt")));

                                    Log.d("JSONReponse", sale.toString());
                                    salesOrders.add(sale);
                                }
                                if (pageSeq != 1) {
                                    adapter.hideLoadingItem();
                                    adapter.appendItems(salesOrders);
                                    swipeRefresh.setRefreshing(false);
                                } else {
                                    adapter.hideLoadingItem();
                                    adapter.appendItems(salesOrders);
                                    swipeRefresh.setRefreshing(false);
                                }
                                // While pageSeq is below totalRecords a loading row is added for
                                // the next page; otherwise isLastPage is set. With recordscount 3,
                                // pages 1 and 2 end with a loading row and page 3 marks the end.
                                if (pageSeq < totalRecords) {
                                    adapter.showLoadingItem();
                                } else {
                                    isLastPage = true;
                                }
                                isLoading = false;
                            } else {
                                // An empty data array clears the whole list, on any page.
                                adapter.clearItems();
                                isLoading = false;
                            }
                        } else {
                            // When the server reports failure, its "msg" text is shown and the
                            // list is emptied.
                            AppUtils.showStyledToast(context, jsonObject.getString("msg"));
                            isLoading = false;
                            adapter.clearItems();
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        isLoading = false;
                        adapter.clearItems();
                    }
                }
            });
        } catch (Exception e) {
            // Reached only if constructing the request itself throws; callback failures arrive
            // through onError.
            Log.e("oncalled", "displayServer: error:", e);
            isLoading = false;
            adapter.clearItems();
            AppUtils.showStyledToast(context, getResources().getString(R.string.something_went_wrong_error));

            return;
        }
    }

    /**
     * phoneNumber is overwritten before validation, so a rejected entry still becomes the phone
     * that later refreshes and page loads send. A valid entry must match Patterns.PHONE and be
     * exactly 10 characters; "12345" fails the length check.
     */
    private void searchByPhone() {
        phoneNumber = mobileInput.getText().toString();
        Pattern pattern = Patterns.PHONE;
        boolean matches = pattern.matcher(mobileInput.getText().toString()).matches();

        int characterCount = mobileInput.getText().length();

        if (phoneNumber.equals("") || phoneNumber.length() == 0) {
            AppUtils.showStyledToast(appContext, getResources().getString(R.string.mobile_field_blank));
        } else if ((characterCount != 10) || !matches) {
            AppUtils.showStyledToast(appContext, getResources().getString(R.string.invalid_mobile_number));
        } else {
            onRefresh();
            loadPayments(endDate, startDate, phoneNumber);

        }
    }

    /**
     * Takes endDate before startDate, and every caller passes them in that order. A missing key in
     * the stored user or store info throws JSONException, which is only printed, so no request is
     * sent.
     */
    private void loadPayments(String endDate, String startDate, String phoneNumber) {

        JSONObject oStoreInfo = PrefsStore.getUser(appContext);
        JSONObject postBody = new JSONObject();
        try {
            // The location comes from the stored user's data.location_id.
            postBody.put("location", oStoreInfo.getJSONObject("data")
                    .getString("location_id"));
            postBody.put("from_date", startDate);
            postBody.put("to_date", endDate);
            postBody.put("phone", phoneNumber);
            postBody.put("pageseq", pageSeq);
            Log.d("doApiCall", postBody.toString());
            String store_url = PrefsStore.getStoreInfo(appContext).getJSONObject("data").getString("url");
            // The endpoint path is appended directly, so the stored store url needs its trailing
            // slash.
            String url = store_url + "api/customerapi/creditpayments";
            fetchRecords(appContext, url, postBody);
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Opens the system details page for this app's package. The result comes back under 101, which
     * onActivityResult does not act on because it only handles 11.
     */
    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", appContext.getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, 101);
    }

    private void showPermissionDeniedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
        // Not cancelable, so the user must choose either the settings button or cancel.
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.dialog_permission_title));
        builder.setMessage(getString(R.string.dialog_permission_message));
        builder.setPositiveButton(getString(R.string.go_to_settings), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                openAppSettings();
            }
        }).setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    @Override
    public void onRefresh() {
        pageSeq = 1;
        isLastPage = false;
        adapter.clearItems();
        loadPayments(endDate, startDate, phoneNumber);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the date pickers' request code 11 is handled; each picker returns just its own
        // date, so the other bound keeps its value.
        if (requestCode == 11) {
            if (resultCode == Activity.RESULT_OK) {
                if (data.getStringExtra("selectedDate") != null) {
                    startDate = data.getStringExtra("selectedDate");
                }
                if (data.getStringExtra("selectedEndDate") != null) {
                    endDate = data.getStringExtra("selectedEndDate");
                }
                // The labels are updated before the range is checked, so a rejected range still
                // shows on screen.
                startDateView.setText(startDate);
                endDateView.setText(endDate);
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                try {
                    Date sDate = sdf.parse(startDate);
                    Date eDate = sdf.parse(endDate);
                    // A start after the end shows the toast and skips the reload; for example, a
                    // start on the 10th with an end on the 1st of the same month. Equal or ordered
                    // dates reload from page 1. A parse failure falls into the empty catch, which
                    // also skips the reload.
                    boolean checkDateFlow = sDate.compareTo(eDate) > 0;
                    if (checkDateFlow) {
                        AppUtils.showStyledToast(appContext, getResources().getString(R.string.valid_end_date));
                        Log.d("datesMsg", "dates difference is false");
                    } else if (sDate.compareTo(eDate) < 0) {
                        Log.d("datesMsg", "dates difference is True");
                        onRefresh();
                        loadPayments(endDate, startDate, phoneNumber);
                    } else if (sDate.compareTo(eDate) == 0) {
                        Log.d("datesMsg", "Both dates are equal");
                        onRefresh();
                        loadPayments(endDate, startDate, phoneNumber);
                    }
                } catch (Exception e) {

                }

            }
        }
    }

    /**
     * Prefills the name from AppUtils.buildSalesReportName. Because AlertDialog buttons close the
     * dialog, an empty name shows its toast and the dialog is gone, so the user must start the
     * export again.
     */
    private void showExportDialog(Context context) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(context);
        String fileName = AppUtils.buildSalesReportName();
        Log.d("file", fileName);

        TextView title = new TextView(context);
        title.setText(getResources().getString(R.string.file_name_enter));
        title.setBackgroundColor(Color.DKGRAY);
        title.setPadding(10, 20, 10, 20);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Color.WHITE);
        title.setTextSize(20);

        alert.setCustomTitle(title);
        LinearLayout edittextFrame = new LinearLayout(context);
        edittextFrame.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(30, 20, 30, 20);

        EditText nameText = new EditText(context);
        nameText.setText(fileName);
        nameText.setLayoutParams(params);
        nameText.setGravity(Gravity.TOP | Gravity.LEFT);
        nameText.setBackgroundResource(R.drawable.border_grey_body_transparent);
        nameText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_insert_drive_file_24, 0, 0, 0);
        nameText.setLines(1);
        nameText.setMaxLines(1);

        edittextFrame.addView(nameText, params);
        alert.setView(edittextFrame);
        alert.setPositiveButton(getResources().getString(R.string.file_create_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String fileName = nameText.getText().toString();
                if (fileName.equals("")) {
                    AppUtils.showStyledToast(context, getResources().getString(R.string.file_name_can_not_be_empty));
                } else {
                    // Writes whatever ledgerEntries holds when the button is pressed.
                    Boolean isWriteSuccess = writeCsv(fileName, ledgerEntries);
                    if (isWriteSuccess) {
                        AppUtils.showToast(context, getResources().getString(R.string.file_saved) + " at " + exportFilePath);
                    } else {
                        AppUtils.showStyledToast(context, getResources().getString(R.string.file_not_saved));
                    }
                }
            }
        });

        alert.setNegativeButton(getResources().getString(R.string.file_cancel_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        alert.show();
    }

    /**
     * Writes under a "galla" folder in external storage. The first row carries the outstanding
     * total, the second holds the headers, and then each entry gets one row whose customer column
     * is the current phoneNumber. Only an IOException returns false.
     */
    private Boolean writeCsv(String fileName, List<SalesOrder> salesLedgerEntries) {
        File exportDir = new File(Environment.getExternalStorageDirectory(), "/galla/");
        if (!exportDir.exists()) {
            exportDir.mkdirs();
        }

        // ".csv" is always appended, so "report" becomes galla/report.csv. FileWriter truncates an
        // existing file, so a repeated name overwrites the earlier export.
        File file = new File(exportDir, fileName + ".csv");

        Log.d("exportDir", "saveToInternalStorage:  " + exportDir.getAbsolutePath());
        // Recorded before writing, so it points at the target even when the write fails.
        exportFilePath = exportDir.getAbsolutePath() + "/" + fileName + ".csv";
        try {
            file.createNewFile();
            CsvWriter csvWrite = new CsvWriter(new FileWriter(file));
            csvWrite.writeNext(new String[]{"Total_Credited_Amount_Left", " ", " ", totalCredit.toString()});
            csvWrite.writeNext(new String[]{"customer", "comments", "order_date", "credited", "debited", "Balance"});

            for (SalesOrder ledgerEntry : salesLedgerEntries) {
                String orderDate = AppUtils.formatDate(appContext, ledgerEntry.getOrderDate());
                // Amounts are rounded half up to whole numbers, so 99.5 becomes 100 and 99.4
                // becomes 99.
                long creditedAmount = Math.round(ledgerEntry.getCreditAmount());
                long debitedAmount = Math.round(ledgerEntry.getChangeAmount());
                long balanceAmount = Math.round(ledgerEntry.getGrandTotal());

                csvWrite.writeNext(new String[]{phoneNumber, ledgerEntry.getInvoiceNumber(), orderDate,
                        String.valueOf(creditedAmount), String.valueOf(debitedAmount), String.valueOf(balanceAmount)});
            }
            csvWrite.close();
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Shows a full-screen, focusable popup with the keyboard forced open. It keeps creditAmount in
     * step with the typed payment, and its update button posts the result through
     * postCreditUpdate.
     */
    private void showUpdatePaymentPopup() {
        // Only one balance popup exists at a time. A previous one is dismissed before the new one
        // replaces the reference.
        if (balancePopup != null) {
            balancePopup.dismiss();
        }
        popupView = layoutInflater.inflate(R.layout.update_credit_balance_popup, null);

        balancePopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

        balancePopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        balancePopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);

        TextView totalAmount = popupView.findViewById(R.id.totalCredAmount);
        TextView afterPayment = popupView.findViewById(R.id.balanceCredAmount);
        EditText paymentAmount = popupView.findViewById(R.id.paidCredAmount);

        totalAmount.setText(String.format(AppUtils.getLocale(), "Total: %s", AppUtils.formatRoundedAmount(totalCredit)));
        afterPayment.setText(String.format(AppUtils.getLocale(), "Balance: %s", AppUtils.formatRoundedAmount(totalCredit)));
        // Reset so that pressing update without typing anything posts a paid amount of 0.
        creditAmount = totalCredit;

        paymentAmount.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            // Recomputes the remaining balance on each keystroke. Text that does not parse as a
            // number returns early and leaves creditAmount at its previous value.
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                Double newValue = 0.0;

                // An empty field restores the full balance label and resets the remaining balance
                // to the full balance.
                if (s.toString().matches("")) {
                    afterPayment.setText(String.format(AppUtils.getLocale(), "Balance: %s", AppUtils.formatRoundedAmount(totalCredit)));
                    newValue = totalCredit;
                } else {
                    Double creditedAmount;
                    Double enteredValue;
                    try {
                        enteredValue = Double.parseDouble(s.toString());
                    } catch (NumberFormatException e) {
                        return;
                    }

                    // The paid amount is capped at the rounded outstanding balance
                    if (Double.compare(Math.round(totalCredit), enteredValue) < 0) {
                        Log.d("cred", "credGreater");

                        creditedAmount = (double) Math.round(totalCredit);

                        // Setting the text fires this watcher again, this time with the capped
                        // value.
                        paymentAmount.setText(AppUtils.formatRoundedAmount(Math.round(totalCredit)));
                    } else {
                        creditedAmount = Double.parseDouble(s.toString());

                    }

                    // With a capped payment this can dip just below zero; for example, 1234.6 -
                    // 1235 gives -0.4, which is shown as 0.
                    newValue = totalCredit - creditedAmount;


                    afterPayment.setText(String.format(AppUtils.getLocale(), "Balance: %s", AppUtils.formatRoundedAmount(Math.round(newValue))));

                }
                creditAmount = newValue;
            }

        });

        ImageButton closeButton = popupView.findViewById(R.id.cancelPopUpPayment);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing the references lets the next open start fresh and tells the request
                // callbacks there is nothing left to dismiss.
                balancePopup.dismiss();
                balancePopup = null;
                popupView = null;
            }
        });

        // This local button belongs to the popup and shadows the fragment field of the same name.
        Button updatePaymentButton = popupView.findViewById(R.id.updatePaymentButton);
        updatePaymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The paid amount is derived back from the remaining balance. With totalCredit
                // 1200 and 200 typed, creditAmount is 1000.0, so credit_amt is posted as "1000.0"
                // and paid_amt as "200.0".
                Double newValue = creditAmount;
                Double creditedAmount = totalCredit - creditAmount;
                Log.d("finalValue", " newValue " + newValue.toString() + " creditedAmount " + creditedAmount.toString() + " original " + totalCredit.toString());
                JSONObject postBody = new JSONObject();

                try {
                    postBody.put("credit_amt", creditAmount.toString());
                    postBody.put("paid_amt", creditedAmount.toString());
                    postBody.put("phone", phoneNumber);

                    String store_url = PrefsStore.getStoreInfo(appContext).getJSONObject("data").getString("url");
                    String url = store_url + "api/customerapi/updateCredit";
                    postCreditUpdate(appContext, url, postBody);

                    Log.d("doApiCall", postBody.toString());

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Posts the payment. Every response path dismisses the popup and clears its references,
     * whether the server accepts, refuses or sends unreadable JSON.
     */
    private void postCreditUpdate(Context context, String url, JSONObject postBody) {
        Log.d("oncalled", postBody.toString());

        try {
            new ApiRequest(appContext, url, "POST", postBody, new JsonCallback() {
                @Override
                public void onError(Exception e) {
                    Log.e("oncalled", "onFailure: ", e);
                    if (balancePopup != null) {
                        balancePopup.dismiss();
                    }
                    balancePopup = null;
                    popupView = null;
                    AppUtils.showStyledToast(context, context.getResources().getString(R.string.network_error_msg));
                }

                @Override
                public void onResponse(JSONObject jsonObject) {
                    Log.d("oncalled", "onSuccess: " + jsonObject.toString());

                    try {
                        if (jsonObject.getBoolean("success")) {
                            AppUtils.showStyledToast(context, context.getResources().getString(R.string.update_payment_success));
                            // Works out to creditAmount; for example, 1200 - (1200 - 1000) = 1000.
                            totalCredit = totalCredit - (totalCredit - creditAmount);
                            totalCreditView.setText(context.getResources().getString(R.string.sales_record_pending_total_heading) + " " + AppUtils.formatCurrencyAmount(totalCredit));
                            // The reload then replaces totalCredit with the balance the server
                            // returns.
                            onRefresh();
                            loadPayments(endDate, startDate, phoneNumber);
                        } else {

                            AppUtils.showStyledToast(context, jsonObject.getString("msg"));

                        }
                        if (balancePopup != null) {
                            balancePopup.dismiss();
                        }
                        balancePopup = null;
                        popupView = null;
                    } catch (JSONException e) {
                        if (balancePopup != null) {
                            balancePopup.dismiss();
                        }
                        balancePopup = null;
                        popupView = null;
                        e.printStackTrace();
                    }

                }
            });
        } catch (Exception e) {
            Log.e("oncalled", "displayServer: error:", e);
            // Covers a request that could not be constructed; the popup is closed after the error
            // toast.
            AppUtils.showStyledToast(context, getResources().getString(R.string.something_went_wrong_error));
            balancePopup.dismiss();
            balancePopup = null;
            popupView = null;
            return;
        }
    }


    @Override
    public void onListChanged(List<SalesOrder> SalesOrders) {
        if (SalesOrders.size() > 0) {
            ledgerEntries = SalesOrders;
            customerDataLayout.setVisibility(View.VISIBLE);
            noCustomerLayout.setVisibility(View.GONE);
            salesContainer.setVisibility(View.VISIBLE);
            noRecordsLayout.setVisibility(View.GONE);
        } else {
            ledgerEntries = new ArrayList<>();
            customerDataLayout.setVisibility(View.GONE);
            noCustomerLayout.setVisibility(View.VISIBLE);
            salesContainer.setVisibility(View.GONE);
            noRecordsLayout.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
