/*
 * Runs a stock-taking screen. Barcodes come from typed entry, from entry with a Q quantity suffix
 * or from the camera; each is checked against ProductStore, kept in the barcodes list and in
 * BarcodeDao, and shown as a row in barcodeContainer with the server stock that StockCheckTask
 * fetched. Rows can be edited one at a time, all deleted, exported to a CSV file once storage
 * permissions are granted, or synced to the server as an INWARD or OUTWARD adjustment, after which
 * the stored barcodes are deleted and the list reloaded. onCreate sets the call order: the
 * inflater and loaderPopup must exist before the store popup, row loading and sync use them, and
 * barcodes is filled only when the runnable posted by loadBarcodesAsync runs. supplierName and
 * supplierId hold the supplier choice, which both the CSV and the sync request read, while the
 * drawer handlers hand navigation to ActivityContent by a fragment name.
 */
package com.fenbetia.Activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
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

import com.galla.app.R;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.database.BarcodeDao;
import app.database.ProductStore;
import app.model.Order;
import app.model.StockItem;
import app.network.ApiRequest;
import app.network.JsonCallback;
import app.network.StockCheckTask;
import app.util.AppUtils;
import app.util.CsvWriter;
import app.util.PrefsStore;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import request.VolleySingleton;

import com.fenbetia.view.ScanDialogFragment;

/**
 * Implements the scan-dialog listener so camera results arrive in onBarcodeScanned, and
 * View.OnClickListener so the three buttons wired in bindButtons share one onClick that dispatches
 * on view id.
 */
public class ActivityScanner extends BaseActivity implements ScanDialogFragment.OnBarcodeScannedListener, View.OnClickListener {
    Button syncButton;
    Button exportButton;
    Button deleteAllButton;
    private DrawerLayout drawerLayout;
    LayoutInflater inflater;
    LinearLayout barcodeContainer;
    private LinearLayout supplierLayout;
    private EditText barcodeEdit;
    private ImageView logoView;
    /**
     * Current supplier choice; supplierName is empty when "none" is picked. writeCsvFile writes
     * supplierName as a leading row only when it is non-empty, and sendStockUpdate sends
     * supplierId only when it is non-empty.
     */
    private String supplierId, supplierName;
    private View storeView;
    /**
     * Store picker popup; showStoreSelectionPopup dismisses any earlier instance before building a
     * new one, so at most one of them stays open.
     */
    private PopupWindow storePopup;
    private Spinner supplierSpinner;
    public AutoCompleteTextView barcodeAutoComplete;
    /**
     * Loader popup built in onCreate and replaced by fetchSuppliersFromServer; sendStockUpdate
     * shows and dismisses whichever instance the field holds at that moment.
     */
    private PopupWindow loaderPopup;
    /**
     * Entries currently shown as rows; each row view carries its entry as its tag, which lets
     * addBarcodeRow find the view of an entry it drops. loadBarcodesAsync replaces the whole list,
     * so this field is unset until that posted runnable first runs.
     */
    List<StockItem> barcodes;
    private com.google.firebase.crashlytics.FirebaseCrashlytics crashlytics;
    /**
     * Full path of the file writeCsvFile most recently tried to write. It is set before any
     * writing happens, and the success toast in showExportNameDialog reads it.
     */
    private static String lastExportPath;


    /**
     * Shown when a permission is permanently denied, because asking again would bring up no system
     * prompt. The positive button opens the app's system settings page, and the dialog cannot be
     * dismissed by tapping outside it.
     */
    private void showPermissionRationale() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityScanner.this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.dialog_permission_title));
        builder.setMessage(getString(R.string.dialog_permission_message));
        builder.setPositiveButton(getString(R.string.go_to_settings), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        openAppSettings();
                    }
                })
                .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    /**
     * Hands navigation to ActivityContent, passing the screen name in the "fragment" extra, and
     * finishes this activity so that back does not return here.
     */
    private void openScreen(String screen) {
        Intent i = new Intent(this, ActivityContent.class);
        i.putExtra("fragment", screen);
        startActivity(i);
        this.finish();
    }

    /**
     * Writes the export into a "galla" folder in external storage, creating the folder when it is
     * missing, and returns false only when an IOException occurs. The file holds an optional
     * supplier row, a header, then one line per item with barcode, quantity and sync status. For
     * the name report1 the file is report1.csv in that folder.
     */
    private Boolean writeCsvFile(String name, List<StockItem> barcodes) {
        String outputFile;
        File exportDirectory = new File(Environment.getExternalStorageDirectory(), "galla");
        if (!exportDirectory.exists()) {
            exportDirectory.mkdirs();
        }

        outputFile = name + ".csv";
        File outputFileNotExported = new File(exportDirectory, outputFile);
        Log.d("exportDir", "saveToInternalStorage:  " + exportDirectory.getAbsolutePath());
        lastExportPath = exportDirectory.getAbsolutePath() + "/" + outputFile;
        try {
            // createNewFile returns false for a file that already exists rather than failing, and
            // FileWriter then truncates it, so exporting twice under one name overwrites the first
            // file.
            outputFileNotExported.createNewFile();
            // this is the Writer
            CsvWriter csvWriter = new CsvWriter(new FileWriter(outputFileNotExported));
            // The supplier row is written only for a non-null, non-empty name, so after choosing
            // "none" the header is the first line of the file.
            if (supplierName != null) {
                if (!supplierName.equals("")) {
                    String[] supName = {"Suppliers", supplierName};
                    csvWriter.writeNext(supName);
                }
            }
            // The header follows the optional supplier row, so anything reading the file must
            // allow for one extra leading line when a supplier was chosen.
            String[] headerRecord = {"Barcode", "Qty", "sync status"};
            csvWriter.writeNext(headerRecord);

            for (StockItem barcode : barcodes) {
                csvWriter.writeNext(new String[]{barcode.getBarcode(), barcode.getQuantity().toString(), barcode.getSyncStatus()});
            }

            csvWriter.close();
            return true;
        } catch (IOException iOException) {
            return false;
        }
    }

    /**
     * Asks for both storage permissions through Dexter and, once all are granted, opens the file
     * name dialog for the given items; a permanent denial shows the settings rationale instead.
     * When a rationale is due the request simply continues, so the system prompt appears again
     * without any explanation first.
     */
    private void requestExportPermission(ActivityScanner barcodeList, List<StockItem> barcodes) {
        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        token.continuePermissionRequest();
                    }

                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted()) {
                            showExportNameDialog(ActivityScanner.this, barcodes);
                        }

                        if (report.isAnyPermissionPermanentlyDenied()) {
                            showPermissionRationale();
                        }
                    }
                }).check();
    }

    /**
     * Builds a dialog with a styled title and a single-line field prefilled by generateReportName.
     * Create writes the CSV only when the field is non-empty and then toasts either the saved path
     * or a failure; an empty name closes the dialog and writes nothing.
     */
    private void showExportNameDialog(Context context, List<StockItem> itemList) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        String name = generateReportName();
        Log.d("file", name);
        final TextView title = new TextView(context);
        // You Can Customise your Title here
        title.setText(getResources().getString(R.string.file_name_enter));
        title.setBackgroundColor(Color.DKGRAY);
        title.setPadding(10, 20, 10, 20);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Color.WHITE);
        title.setTextSize(20);
        alert.setCustomTitle(title);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(30, 20, 30, 20);

        final EditText editText = new EditText(context);
        // The prefill looks like 123_stock_report_ followed by today's date in dd-MM-yyyy form,
        // and the user may keep it or replace it.
        editText.setText(name);
        editText.setLayoutParams(params);
        editText.setGravity(Gravity.TOP | Gravity.LEFT);
        editText.setBackgroundResource(R.drawable.border_grey_body_transparent);
        editText.setLines(1);
        editText.setMaxLines(1);
        layout.addView(editText, params);

        alert.setView(layout);

        // Add the buttons
        alert.setPositiveButton(getResources().getString(R.string.file_create_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                String newProductType = editText.getText().toString();
                // Empty input is ignored without a message; the dialog still closes, because a
                // positive button dismisses its dialog after the listener runs.
                if (!newProductType.equals("")) {
                    if (writeCsvFile(newProductType, itemList)) {
                        AppUtils.showToast(context, getResources().getString(R.string.file_saved) + " at " + lastExportPath);
                    } else {
                        AppUtils.showStyledToast(context, getResources().getString(R.string.file_not_saved));
                    }
                }

            }
        });
        alert.setNegativeButton(getResources().getString(R.string.file_cancel_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
                dialog.cancel();
            }
        });
        alert.show();
    }

    /**
     * Opens a full-screen popup for changing one row's quantity. A positive quantity is prefilled
     * and the button reads Apply; zero or a negative value leaves the field empty and the button
     * reads Clear, which only logs and closes without changing the item. anchorView must be the
     * row view, because Apply writes the new value into its qty_text_view.
     */
    final void showEditQtyPopup(final View anchorView, final StockItem item) {
        View getOrderView = inflater.inflate(R.layout.edit_qty_popup, null);
        // create the popup window
        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.MATCH_PARENT;
        boolean focusable = true;
        final PopupWindow popupWindow = new PopupWindow(getOrderView, width, height, focusable);
        final EditText editText = getOrderView.findViewById(R.id.editQty);
        final Button popupbtn = getOrderView.findViewById(R.id.save_edited_qty);

        // The quantity goes through String and back to Double, so an integer 2 becomes 2.0, which
        // is what the field then shows.
        Double deliverycharge = Double.parseDouble(String.valueOf(item.getQuantity()));

        Log.d("deliveryCharges", "deliveryCharges: " + deliverycharge);

        // For example, quantity 0 takes the Clear branch, while quantity 4 prefills 4.0 and shows
        // Apply.
        if (Double.compare(deliverycharge, Double.valueOf(0)) > 0) {
            editText.setText(deliverycharge.toString());
            popupbtn.setText("Apply");
        } else {
            popupbtn.setText("Clear");
        }

        // show the popup window
        // which view you pass in doesn't matter, it is only used for the window tolken
        popupWindow.showAtLocation(anchorView, Gravity.TOP, 0, 0);
        getOrderView.findViewById(R.id.save_edited_qty).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupbtn.getText().equals("Apply")) {
                    // An empty or non-numeric entry applies nothing and keeps the popup open.
                    Double editedQty;
                    try {
                        editedQty = Double.parseDouble(editText.getText().toString());
                    } catch (NumberFormatException e) {
                        return;
                    }
                    Log.d("deliveryCharges", "deliveryCharges: " + editedQty);
                    // Rounds half up to an int: 2.5 becomes 3 and 2.4 becomes 2. The rounded value
                    // is both the one saved and the one displayed.
                    int editedQtys = (int) Math.round(editedQty);
                    item.setQuantity(editedQtys);
                    // Saved straight to BarcodeDao. The barcodes list holds this same item object,
                    // so it already sees the new quantity without any other update.
                    BarcodeDao.saveBarcode(ActivityScanner.this, item);
                    TextView qtyTextView = anchorView.findViewById(R.id.qty_text_view);
                    String qtyPrefix = getResources().getString(R.string.qty_txt);
                    // The label shows the int as a Double string, so a saved 3 reads 3.0.
                    String qtyValue = String.format("%s", Double.valueOf(editedQtys).toString());
                    SpannableStringBuilder itemCodeSpan = AppUtils.buildStyledLabel(qtyPrefix, qtyValue);
                    qtyTextView.setText(itemCodeSpan, TextView.BufferType.SPANNABLE);
                } else {
                    Log.d("deliveryCharges", "deliveryCharges: " + Double.valueOf(0).toString());
                }
                // Reached by both the Apply and the Clear branch once a value was applied or
                // skipped.
                popupWindow.dismiss();
            }
        });

        // dismiss the popup window when touched
        getOrderView.findViewById(R.id.close_edit_qty_popup_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
    }

    /**
     * Shows a store picker unless the saved user has store_selected set to true; a missing user, a
     * missing flag or a JSON error all count as not selected. Store names and ids come from
     * data.storeLocs in the saved user, and spinner positions are mapped to loc_id values so that
     * the chosen position yields the id to save.
     */
    private void showStoreSelectionPopup() {
        JSONObject user = PrefsStore.getUser(getApplicationContext());
        boolean isStoreSelected = false;
        try {
            if (user != null)
                if (user.has("store_selected")) {
                    isStoreSelected = user.getBoolean("store_selected");
                }


        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (!isStoreSelected) {
            if (this.storePopup != null) {
                this.storePopup.dismiss();
            }
            this.storeView = this.inflater.inflate(R.layout.select_store_popup, null, false);
            this.storePopup = new PopupWindow(this.storeView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, true);
            // Showing is posted 200 ms later rather than done at once, because this method runs
            // from onCreate, when the window's decor view may not yet be ready to host a popup.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    storePopup.showAtLocation(ActivityScanner.this.getWindow().getDecorView(), 17, 0, 0);
                }
            }, 200);
            JSONArray storelocs = new JSONArray();
            try {
                storelocs = PrefsStore.getUser(this).getJSONObject("data").getJSONArray("storeLocs");
                String[] locNames = new String[storelocs.length()];
                // Maps spinner position to loc_id. Positions match the locNames indexes because
                // one pass over storelocs fills both.
                HashMap<Integer, String> locIds = new HashMap<>();//Creating HashMap
                for (int k = 0; k < storelocs.length(); k++) {
                    JSONObject loobj = storelocs.getJSONObject(k);
                    locIds.put(k, loobj.getString("loc_id"));
                    locNames[k] = loobj.getString("loc_name");
                }

                Spinner storeSpinner = storeView.findViewById(R.id.selectStore);
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, locNames);
                arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                storeSpinner.setAdapter(arrayAdapter);
                ((Button) this.storeView.findViewById(R.id.save_store_locs)).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        storeSpinner.getSelectedItem().toString();
                        // For example, with two storeLocs entries, picking the second gives
                        // position 1 and that entry's loc_id.
                        String locId = locIds.get(storeSpinner.getSelectedItemPosition());
                        JSONObject selectedUser = PrefsStore.getUser(getApplicationContext());
                        try {
                            // location_id is replaced and location_code removed, so afterwards
                            // only the chosen id describes the store. Setting store_selected to
                            // true stops the picker from being offered again.
                            selectedUser.getJSONObject("data").remove("location_id");
                            selectedUser.getJSONObject("data").put("location_id", locId);
                            selectedUser.getJSONObject("data").remove("location_code");
                            if (user.has("store_selected")) {
                                selectedUser.remove("store_selected");
                            }
                            selectedUser.put("store_selected", true);
                            // The popup closes only when the user is saved; on failure it stays
                            // open so the user can try again.
                            if (PrefsStore.setUser(ActivityScanner.this, selectedUser)) {
                                AppUtils.showToast(ActivityScanner.this, getResources().getString(R.string.store_updated));
                                storePopup.dismiss();
                            } else {
                                AppUtils.showStyledToast(ActivityScanner.this, getResources().getString(R.string.store_not_updated));
                            }
                        } catch (JSONException e) {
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
     * Asks before deleting: OK runs deleteAllBarcodes and Cancel just closes the dialog.
     */
    private void confirmDeleteAll() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.delete_all_heading));
        builder.setMessage(getResources().getString(R.string.delete_all_msg_txt));
        builder.setPositiveButton(getResources().getString(R.string.ok_button),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        deleteAllBarcodes();
                        dialog.cancel();
                    }
                });

        builder.setNegativeButton(getResources().getString(R.string.cancel_button),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Needs a non-empty list; otherwise it reports that there are no items and leaves storage
     * alone. After a successful DAO delete the rows are cleared before reloading, because
     * loadBarcodesAsync only appends rows and would otherwise duplicate them.
     */
    private void deleteAllBarcodes() {
        if (barcodes.size() > 0) {
            if (BarcodeDao.deleteAll(this)) {
                barcodeContainer.removeAllViews();
                loadBarcodesAsync();
                AppUtils.showToast(this, getResources().getString(R.string.all_barcode_delete_msg));
            } else {
                AppUtils.showStyledToast(this, getResources().getString(R.string.something_went_wrong_error));
            }
        } else {
            AppUtils.showStyledToast(this, getResources().getString(R.string.no_items_found));
        }
    }

    /**
     * Builds a default export name from a random number and today's date. nextInt(900) gives 0 to
     * 899, so the prefix is always three digits from 100 to 999; a draw of 23 gives 123, followed
     * by _stock_report_ and the date in dd-MM-yyyy form.
     */
    public static String generateReportName() {
        Date myDate = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        Random rnd = new Random();
        int i = 100 + rnd.nextInt(900);
        return String.valueOf(i) + "_stock_report_" + sdf.format(myDate);
    }

    /**
     * Asks the server for one barcode's stock and returns the first stocks entry's quantity,
     * trimmed, or "0" on any failure or when stocks is missing or empty. The call blocks the
     * calling thread until StockCheckTask's result arrives, and every failure path shows a toast,
     * so each call can both wait on the network and show a message.
     */
    final String fetchStockQuantity(String barcode) {
        String stockQty = "0";
        try {
            String serverResponse = new StockCheckTask(this, barcode).execute().get();
            Log.d("serverResponse", "verifyCustomer: " + serverResponse);
            if (serverResponse != null) {
                if (!serverResponse.isEmpty()) {
                    // A literal "null" body is treated like no response at all and reported as a
                    // network error.
                    if (serverResponse.equals("null")) {
                        AppUtils.showStyledToast(this, getResources().getString(R.string.network_error_msg));
                    } else {
                        try {
                            JSONObject jSONObject = new JSONObject(serverResponse);
                            if (jSONObject.getBoolean("success")) {
                                if (jSONObject.getBoolean("success")) {
                                    if (jSONObject.has("stocks") && jSONObject.getJSONArray("stocks").length() > 0) {
                                        // Only the first stocks element is read; for stocks
                                        // [{"quantity":" 12 "}, ...] the result is "12".
                                        stockQty = jSONObject.getJSONArray("stocks").getJSONObject(0).getString("quantity");
                                        stockQty = stockQty.trim();
                                    }

                                } else {
                                    AppUtils.showStyledToast(this, getResources().getString(R.string.something_went_wrong_error));
                                }

                            } else {
                                Log.d("oncalled", "no prescription");
                                AppUtils.showStyledToast(this, getResources().getString(R.string.something_went_wrong_error));
                            }
                        } catch (JSONException e) {
                            Log.d("Error", e.toString());
                            AppUtils.showStyledToast(this, getResources().getString(R.string.something_went_wrong_error));
                        }
                    }
                } else {
                    AppUtils.showStyledToast(this, getResources().getString(R.string.network_error_msg));
                }

            } else {
                AppUtils.showStyledToast(this, getResources().getString(R.string.network_error_msg));
            }

        } catch (ExecutionException e) {
            e.printStackTrace();
            AppUtils.showStyledToast(this, getResources().getString(R.string.something_went_wrong_error));
        } catch (InterruptedException e) {
            e.printStackTrace();
            AppUtils.showStyledToast(this, getResources().getString(R.string.something_went_wrong_error));
        }
        return stockQty;
    }

    /**
     * All three buttons share this activity's onClick, which dispatches on the view id.
     */
    private void bindButtons() {
        this.syncButton = findViewById(R.id.sync_stock);
        this.exportButton = findViewById(R.id.export_to_csv);
        this.deleteAllButton = findViewById(R.id.delete_all_data);
        this.deleteAllButton.setOnClickListener(this);
        this.syncButton.setOnClickListener(this);
        this.exportButton.setOnClickListener(this);
    }

    /**
     * Posts the reload to a Handler, so it runs after the current call returns rather than inside
     * it. The runnable replaces barcodes with BarcodeDao's list for argument 1, fetches each
     * item's server stock one at a time, and appends one row per item with delete and edit
     * handlers. Callers that reload must clear barcodeContainer first, as deleteAllBarcodes and
     * sendStockUpdate do, because rows are only ever added here.
     */
    private void loadBarcodesAsync() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                barcodes = new ArrayList();
                barcodes = BarcodeDao.listBarcodes(ActivityScanner.this, 1);
                Log.d("BarSize", "" + barcodes.size());
                for (final StockItem item : barcodes) {
                    // Makes one blocking stock request per stored barcode, so loading time grows
                    // with the list; the result is kept as the item's quantity in hand.
                    String url = fetchStockQuantity(item.getBarcode());
                    Log.d("bcodeUrl", "Url: " + url);
                    item.setQuantityInHand(url);
                    final View rowView = inflater.inflate(R.layout.barcode_table_row, null, false);
                    rowView.findViewById(R.id.del_barcode).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityScanner.this);
                            builder.setTitle(getResources().getString(R.string.remove_barcode_heading));
                            builder.setMessage(getResources().getString(R.string.remove_barcode_txt) + "  #" + item.getBarcode());
                            builder.setPositiveButton(getResources().getString(R.string.ok_button),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                            // Delete removes the item from three places, storage,
                                            // the barcodes list and the container, so the three
                                            // stay in step.
                                            BarcodeDao.deleteBarcode(ActivityScanner.this, item);
                                            barcodes.remove(item);
                                            barcodeContainer.removeView(rowView);
                                        }
                                    });

                            builder.setNegativeButton(getResources().getString(R.string.cancel_button),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    });

                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    });
                    rowView.findViewById(R.id.editqtyButton).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityScanner.this);
                            builder.setTitle(getResources().getString(R.string.upd_qty_heading));
                            builder.setMessage(getResources().getString(R.string.update_prd_code_txt) + "  #" + item.getBarcode());
                            builder.setPositiveButton(getResources().getString(R.string.ok_button),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                            // The confirm dialog leads to the quantity popup,
                                            // anchored on this row so that the popup can update
                                            // the row's label.
                                            showEditQtyPopup(rowView, item);

                                            dialog.cancel();
                                        }
                                    });

                            builder.setNegativeButton(getResources().getString(R.string.cancel_button),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    });

                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    });

                    // The item holds its row and the row holds the item as its tag; the 100-entry
                    // trim in addBarcodeRow finds the row through that tag.
                    item.setItemView(rowView);
                    rowView.setTag(item);
                    item.bindView(ActivityScanner.this);
                    ActivityScanner.this.barcodeContainer.addView(rowView);
                }

            }
        });
    }

    /**
     * Adds one scan of qty to the list. The new item is saved with status "N" and quantity qty
     * before the duplicate check. If an equal entry is already in the list, that entry is updated
     * instead and no new row is added.
     */
    private void addBarcodeRow(String barcode, int qty) {
        // An empty barcode does nothing at all: no request, no save and no row.
        if (!barcode.isEmpty()) {
            final StockItem item = new StockItem();
            item.setQuantityInHand("0");
            // The server stock is fetched before the duplicate check, so a repeat scan still makes
            // one blocking request.
            String url = fetchStockQuantity(barcode);
            Log.d("bcodeUrl", "Url: " + url);
            item.setQuantityInHand(url);
            item.setSyncStatus("N");
            item.setQuantity(qty);
            item.setBarcode(barcode);
            BarcodeDao.saveBarcode(this, item);
            // Clears barcodeEdit even when the entry came from barcodeAutoComplete, whose own
            // listener clears that field after this method returns.
            barcodeEdit.setText("");
            // A row is inflated on every call, but only the new-entry branch adds it to the
            // container.
            final View rowView = inflater.inflate(R.layout.barcode_table_row, null, false);
            item.setItemView(rowView);
            rowView.setTag(item);
            // indexOf depends on StockItem.equals to match an earlier entry; on a match the fresh
            // item is not added to the list.
            int index = barcodes.indexOf(item);
            if (index >= 0) {
                StockItem finalItem = barcodes.get(index);
                String finalSyncStatus = finalItem.getSyncStatus();

                // Only for an existing entry: a pending ("N") entry counts up by qty, for example
                // 2 to 3 on a plain scan, or 2 to 5 on Q3. An entry with any other status restarts
                // at qty and becomes pending again, so quantities already synced are not counted
                // twice. getSyncStatus must not return null here.
                if (finalSyncStatus.equals("N")) {
                    finalItem.setQuantity(finalItem.getQuantity() + qty);
                } else {
                    finalItem.setQuantity(qty);
                    finalItem.setSyncStatus("N");
                }
                BarcodeDao.saveBarcode(this, finalItem);
                // The matched entry is rebound through its own existing view, since the newly
                // inflated row is never attached in this branch.
                finalItem.bindView(this);
            } else {
                barcodes.add(item);
                item.bindView(this);
                // New rows go at the top of the container while the entry goes at the end of the
                // list, so for added rows the list order is the reverse of the order on screen.
                barcodeContainer.addView(rowView, 0);
                rowView.findViewById(R.id.del_barcode).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityScanner.this);
                        builder.setTitle(getResources().getString(R.string.remove_barcode_heading));
                        builder.setMessage(getResources().getString(R.string.remove_barcode_txt) + "  #" + item.getBarcode());
                        builder.setPositiveButton(getResources().getString(R.string.ok_button),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        BarcodeDao.deleteBarcode(ActivityScanner.this, item);
                                        barcodes.remove(item);
                                        barcodeContainer.removeView(rowView);
                                    }
                                });

                        builder.setNegativeButton(getResources().getString(R.string.cancel_button),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });

                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });
                rowView.findViewById(R.id.editqtyButton).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityScanner.this);
                        builder.setTitle(getResources().getString(R.string.upd_qty_heading));
                        builder.setMessage(getResources().getString(R.string.update_prd_code_txt) + "  #" + item.getBarcode());
                        builder.setPositiveButton(getResources().getString(R.string.ok_button),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        showEditQtyPopup(rowView, item);
                                        dialog.cancel();
                                    }
                                });

                        builder.setNegativeButton(getResources().getString(R.string.cancel_button),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });

                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });
            }

            // Caps the list at 100 entries: adding the 101st drops barcodes.get(0), the earliest
            // in list order, and removes the view tagged with it. Only the list and the container
            // shrink here; the dropped entry stays in BarcodeDao.
            if (barcodes.size() > 100) {
                StockItem oldest = barcodes.remove(0);
                barcodeContainer.removeView(barcodeContainer.findViewWithTag(oldest));
            }
        }
    }

    /**
     * More than one cached supplier name means the spinner can be built from the cache. Otherwise
     * the list is fetched from the server, and that fetch calls setupSupplierSpinner itself on
     * success.
     */
    private void loadSuppliers(String status) {
        List<String> supplierNames = AppUtils.getSupplierNames(this);
        if (supplierNames.size() > 1) {
            setupSupplierSpinner(status);
        } else {
            fetchSuppliersFromServer();
        }
    }

    /**
     * Loads the supplier list from the store's api/user/suppliers endpoint with a POST through
     * ApiRequest. The loader is only scheduled to appear after 200 ms, and every outcome removes
     * that pending show before dismissing, so a fast reply never flashes it. A non-empty data
     * array is saved through PrefsStore and the spinner rebuilt with "nodata"; an empty or missing
     * array, a false success or a failure each end in a toast.
     */
    private void fetchSuppliersFromServer() {
        // Any earlier loader, including the one built in onCreate, is dismissed before this field
        // is replaced by a new instance.
        if (this.loaderPopup != null) {
            this.loaderPopup.dismiss();
        }
        View loaderView = this.inflater.inflate(R.layout.loader, null);
        ((TextView) loaderView.findViewById(R.id.loading_message)).setText(getResources().getString(R.string.loading));
        this.loaderPopup = new PopupWindow(loaderView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, true);
        final Handler loaderHandler = new Handler();
        final Runnable showLoader = new Runnable() {
            public void run() {
                loaderPopup.showAtLocation(ActivityScanner.this.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            }
        };
        loaderHandler.postDelayed(showLoader, 200);
        try {
            JSONObject configs = PrefsStore.getStoreInfo(this);
            // The endpoint path is appended directly to the stored base url, so that url must end
            // with a slash for the request to reach the right path.
            String url = configs.getJSONObject("data").getString("url") + "api/user/suppliers";

            new ApiRequest(this, url, "POST", null, new JsonCallback() {


                @Override
                public void onResponse(JSONObject response) {
                    Log.d("oncalled", "onSuccess: " + response.toString());
                    try {
                        loaderHandler.removeCallbacks(showLoader);
                        loaderPopup.dismiss();
                        if (response.getBoolean("success")) {
                            if (response.has("data") && !response.isNull("data")) {
                                if (response.getJSONArray("data").length() > 0) {
                                    if (PrefsStore.setSupplierList(response.getJSONArray("data"), ActivityScanner.this)) {
                                        setupSupplierSpinner("nodata");
                                    } else {
                                        AppUtils.showStyledToast(ActivityScanner.this, getResources().getString(R.string.something_went_wrong_error));
                                    }
                                } else {
                                    AppUtils.showStyledToast(ActivityScanner.this, getResources().getString(R.string.blank_data_msg));
                                }
                            } else {
                                AppUtils.showStyledToast(ActivityScanner.this, getResources().getString(R.string.blank_data_msg));
                            }
                        } else {
                            // When success is false, the server's msg text is shown as it is.
                            AppUtils.showStyledToast(ActivityScanner.this, response.getString("msg"));
                        }
                    } catch (JSONException e) {
                        loaderHandler.removeCallbacks(showLoader);
                        loaderPopup.dismiss();
                        e.printStackTrace();
                        AppUtils.showStyledToast(ActivityScanner.this, getResources().getString(R.string.something_went_wrong_error));
                    }
                }

                @Override
                public void onError(Exception e) {
                    loaderHandler.removeCallbacks(showLoader);
                    loaderPopup.dismiss();
                    Log.e("oncalled", "onFailure: ", e);
                    AppUtils.showStyledToast(ActivityScanner.this, getResources().getString(R.string.network_error_msg));
                }
            });


        } catch (Exception e) {
            loaderHandler.removeCallbacks(showLoader);
            this.loaderPopup.dismiss();
            Log.e("oncalled", "displayServer: error:", e);
            AppUtils.showStyledToast(this, getResources().getString(R.string.something_went_wrong_error));
        }
    }

    /**
     * Fills the supplier spinner from AppUtils.getSupplierNames and shows its layout on the first
     * run or when more than one name exists. Selecting "none" clears supplierName and supplierId;
     * any other name is looked up by supplier_name in the saved user's suppliers array, and its
     * name and id are saved as the current supplier. A stored supplier and id are restored at the
     * end when both are non-empty.
     */
    private void setupSupplierSpinner(String statusnoData) {
        List<String> categories;
        String selectedSupplier;
        String selectedSupplierId;
        categories = AppUtils.getSupplierNames(this);
        // For example, with a single name and status "nodata" the layout is hidden; with the same
        // single name and "firstTime" it is shown.
        if (statusnoData.equals("firstTime") || categories.size() > 1) {
            this.supplierLayout.setVisibility(View.VISIBLE);
        } else {
            this.supplierLayout.setVisibility(View.GONE);
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.supplier_spinner_dropdown_item, categories);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.supplierSpinner.setAdapter(dataAdapter);
        this.supplierSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedSupplier = parent.getItemAtPosition(position).toString();
                // supplierName becomes empty for "none", which later keeps the supplier row out of
                // the CSV.
                supplierName = selectedSupplier.equals("none") ? "" : selectedSupplier;

                if (!selectedSupplier.equals("none")) {
                    try {
                        if (PrefsStore.getUser(ActivityScanner.this).getJSONArray("suppliers").length() > 0) {
                            // Every entry with a matching name is saved in turn, so when names
                            // repeat the last match wins.
                            for (int i = 0; i < PrefsStore.getUser(ActivityScanner.this).getJSONArray("suppliers").length(); i++) {
                                JSONObject object = PrefsStore.getUser(ActivityScanner.this).getJSONArray("suppliers").getJSONObject(i);
                                if (object.getString("supplier_name").equals(selectedSupplier)) {
                                    // Saved as a supplier and supplier_id pair, the same keys this
                                    // method reads back through getSupplierValue when restoring.
                                    supplierId = object.getString("supplier_id");
                                    JSONObject modobj = new JSONObject();
                                    modobj.put("supplier", supplierName);
                                    modobj.put("supplier_id", supplierId);
                                    PrefsStore.setSuppliers(ActivityScanner.this, modobj);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    supplierId = "";
                }
                Log.d("customerType", " company_type  : " + supplierName + "   company_id  " + supplierId);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        selectedSupplier = PrefsStore.getSupplierValue(this, "supplier");
        selectedSupplierId = PrefsStore.getSupplierValue(this, "supplier_id");
        // Both stored values must be non-empty. The fields are then set directly as well as the
        // spinner position, so they hold the stored supplier even before any selection callback
        // runs.
        if (!selectedSupplier.equals("") && !selectedSupplierId.equals("")) {
            int spinnerPosition = categories.indexOf(selectedSupplier);
            this.supplierSpinner.setSelection(spinnerPosition);
            this.supplierName = selectedSupplier;
            this.supplierId = selectedSupplierId;
        }
    }

    /**
     * Opens the camera scan dialog; scanned values come back through onBarcodeScanned, since this
     * activity implements the dialog's listener.
     */
    private void openCameraScanner() {
        androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
        ScanDialogFragment scan = new ScanDialogFragment();
        scan.show(fm, "cameraScanner");
    }

    /**
     * Fills the drawer header with the company name, the user name and the company logo, then
     * shows or hides each menu section according to the permission checks in AppUtils and wires
     * the arrow toggles of the collapsible sections. A failed name lookup leaves the names unset
     * but does not stop the rest, and a missing logo url leaves logoUrl null when Glide loads it.
     */
    private void setupHeader() {

        TextView customerName = findViewById(R.id.navigation_header_company_name_text_view);
        TextView barcodeName = findViewById(R.id.navigation_header_user_name_text_view);
        try {
            customerName.setText(PrefsStore.getUser(ActivityScanner.this).getJSONObject("configs").getString("company"));
            barcodeName.setText(PrefsStore.getUser(ActivityScanner.this).getJSONObject("data").getString("name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        logoView = findViewById(R.id.retailer_logo);
        String logoUrl = null;
        try {
            logoUrl = PrefsStore.getUser(ActivityScanner.this).getJSONObject("configs").getString("company_logo");
        } catch (Exception e) {

        }
        ((com.bumptech.glide.RequestBuilder) ((com.bumptech.glide.RequestBuilder) com.bumptech.glide.Glide.with(ActivityScanner.this)
                .load(logoUrl)
                .placeholder(R.drawable.fete_logo_v6))
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL))
                .into(this.logoView);
        LinearLayout stockLayout = findViewById(R.id.stock_main_layout);
        // The stock section shows when either stock request or stock taking is allowed; its two
        // entries are filtered separately further down.
        if ((AppUtils.hasStockRequest(this)) || (AppUtils.hasStockTaking(this))) {
            stockLayout.setVisibility(View.VISIBLE);
        } else {
            stockLayout.setVisibility(View.GONE);
        }
        // The plan notice is hidden first and shown only by the branches below. A nonzero days
        // value on a Trial package always shows the trial notice. On any other package, a value
        // other than "0" that is 5 or less shows the package notice, for example days "3"; "0" or
        // a value above 5 keeps the notice hidden.
        Button dueLy = findViewById(R.id.plan_expire);
        dueLy.setVisibility(View.GONE);
        try {
            JSONObject configs = PrefsStore.getUser(this);
            if (configs.has("todays_due_data")) {
                if (!configs.getJSONObject("todays_due_data").getString("days").equals("0") && configs.getJSONObject("todays_due_data").getString("pkg_type").equals("Trial")) {
                    dueLy.setText(getResources().getString(R.string.trial_version_expires) + "  " + configs.getJSONObject("todays_due_data").getString("days") + "  " + getResources().getString(R.string.days_txt));
                    dueLy.setVisibility(View.VISIBLE);
                } else if (configs.getJSONObject("todays_due_data").getString("days").equals("0")) {
                    Log.d("TAG", "openCloseHeading: ");
                } else if (Integer.valueOf(configs.getJSONObject("todays_due_data").getString("days")) <= 5) {
                    dueLy.setText(getResources().getString(R.string.package_expires) + "  " + configs.getJSONObject("todays_due_data").getString("days") + "  " + getResources().getString(R.string.days_txt));
                    dueLy.setVisibility(View.VISIBLE);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RelativeLayout dashboardLayout = findViewById(R.id.dashboard_layout);
        if (AppUtils.hasHomePermission(this)) {
            dashboardLayout.setVisibility(View.VISIBLE);
        } else {
            dashboardLayout.setVisibility(View.GONE);
        }

        RelativeLayout productLayout = findViewById(R.id.product_layout);
        if (AppUtils.hasItems(this)) {
            productLayout.setVisibility(View.VISIBLE);
        } else {
            productLayout.setVisibility(View.GONE);
        }
        RelativeLayout customerhistoryLayout = findViewById(R.id.customer_history_layout);
        if (AppUtils.hasCustomers(this)) {
            customerhistoryLayout.setVisibility(View.VISIBLE);
        } else {
            customerhistoryLayout.setVisibility(View.GONE);
        }
        RelativeLayout salePersonLayout = findViewById(R.id.sales_person_layout);
        if (AppUtils.hasEmployees(this)) {
            salePersonLayout.setVisibility(View.VISIBLE);
        } else {
            salePersonLayout.setVisibility(View.GONE);
        }
        LinearLayout openCloseheading = findViewById(R.id.layout_open_close_register);
        if (AppUtils.hasSalesRegister(this)) {
            openCloseheading.setVisibility(View.VISIBLE);
        } else {
            openCloseheading.setVisibility(View.GONE);
        }
        // Each arrow switches its container between visible and gone and flips its own icon to
        // match. The register and sales sections can also be toggled from their heading rows,
        // which drive the same container and arrow.
        ImageView openCloseImage = findViewById(R.id.open_close_settings);
        LinearLayout settingContainer = findViewById(R.id.settings_container);
        openCloseImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (settingContainer.getVisibility() == View.VISIBLE) {
                    settingContainer.setVisibility(View.GONE);
                    openCloseImage.setImageResource(R.drawable.ic_baseline_keyboard_arrow_down_24);
                } else {
                    settingContainer.setVisibility(View.VISIBLE);
                    openCloseImage.setImageResource(R.drawable.ic_baseline_keyboard_arrow_up_24);
                }
            }
        });
        ImageView imageSwitcherReport = findViewById(R.id.open_close_reports);
        LinearLayout reportContainer = findViewById(R.id.reports_container);
        imageSwitcherReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (reportContainer.getVisibility() == View.VISIBLE) {
                    reportContainer.setVisibility(View.GONE);
                    imageSwitcherReport.setImageResource(R.drawable.ic_baseline_keyboard_arrow_down_24);
                } else {
                    reportContainer.setVisibility(View.VISIBLE);
                    imageSwitcherReport.setImageResource(R.drawable.ic_baseline_keyboard_arrow_up_24);
                }
            }
        });
        ImageView stockImageSwitcher = findViewById(R.id.stock_view);
        LinearLayout stockContainer = findViewById(R.id.stock_container);
        stockImageSwitcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (stockContainer.getVisibility() == View.VISIBLE) {
                    stockContainer.setVisibility(View.GONE);
                    stockImageSwitcher.setImageResource(R.drawable.ic_baseline_keyboard_arrow_down_24);
                } else {
                    stockContainer.setVisibility(View.VISIBLE);
                    stockImageSwitcher.setImageResource(R.drawable.ic_baseline_keyboard_arrow_up_24);
                }
            }
        });
        ImageView registerImageSwitcher = findViewById(R.id.open_close_register);
        LinearLayout registerContainer = findViewById(R.id.register_container);
        registerImageSwitcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (registerContainer.getVisibility() == View.VISIBLE) {
                    registerContainer.setVisibility(View.GONE);
                    registerImageSwitcher.setImageResource(R.drawable.ic_baseline_keyboard_arrow_down_24);
                } else {
                    registerContainer.setVisibility(View.VISIBLE);
                    registerImageSwitcher.setImageResource(R.drawable.ic_baseline_keyboard_arrow_up_24);
                }
            }
        });
        // Runs the same toggle as the register arrow, so the heading and the arrow always agree on
        // the section's state.
        openCloseheading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (registerContainer.getVisibility() == View.VISIBLE) {
                    registerContainer.setVisibility(View.GONE);
                    registerImageSwitcher.setImageResource(R.drawable.ic_baseline_keyboard_arrow_down_24);
                } else {
                    registerContainer.setVisibility(View.VISIBLE);
                    registerImageSwitcher.setImageResource(R.drawable.ic_baseline_keyboard_arrow_up_24);
                }
            }
        });
        ImageView salesImageSwitcher = findViewById(R.id.open_close_sales);
        LinearLayout saleContainer = findViewById(R.id.sale_container);
        salesImageSwitcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (saleContainer.getVisibility() == View.VISIBLE) {
                    saleContainer.setVisibility(View.GONE);
                    salesImageSwitcher.setImageResource(R.drawable.ic_baseline_keyboard_arrow_down_24);
                } else {
                    saleContainer.setVisibility(View.VISIBLE);
                    salesImageSwitcher.setImageResource(R.drawable.ic_baseline_keyboard_arrow_up_24);
                }
            }
        });

        // The sales heading row toggles the same container and arrow as the sales arrow above.
        LinearLayout salesLayout = findViewById(R.id.layout_open_close_sales);
        salesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (saleContainer.getVisibility() == View.VISIBLE) {
                    saleContainer.setVisibility(View.GONE);
                    salesImageSwitcher.setImageResource(R.drawable.ic_baseline_keyboard_arrow_down_24);
                } else {
                    saleContainer.setVisibility(View.VISIBLE);
                    salesImageSwitcher.setImageResource(R.drawable.ic_baseline_keyboard_arrow_up_24);
                }
            }
        });
        // The stock request and stock taking entries are filtered individually inside the stock
        // section shown above.
        RelativeLayout stockRequestLayout = findViewById(R.id.stock_request_layout);
        if (AppUtils.hasStockRequest(this)) {
            stockRequestLayout.setVisibility(View.VISIBLE);
        } else {
            stockRequestLayout.setVisibility(View.GONE);
        }
        RelativeLayout stockUpdateLayout = findViewById(R.id.stock_update_layout);
        if (AppUtils.hasStockTaking(this)) {
            stockUpdateLayout.setVisibility(View.VISIBLE);
        } else {
            stockUpdateLayout.setVisibility(View.GONE);
        }
        RelativeLayout editSaleLayout = findViewById(R.id.edit_sale_layout);
        if (AppUtils.canEditSales(this)) {
            editSaleLayout.setVisibility(View.VISIBLE);
        } else {
            editSaleLayout.setVisibility(View.GONE);
        }
        RelativeLayout returnSale = findViewById(R.id.return_sale_layout);
        if (AppUtils.canModifySales(this)) {
            returnSale.setVisibility(View.VISIBLE);
        } else {
            returnSale.setVisibility(View.GONE);
        }
        RelativeLayout creditNote = findViewById(R.id.menu_icon_credit_note_layout);
        if (AppUtils.hasCreditNotes(this)) {
            creditNote.setVisibility(View.VISIBLE);
        } else {
            creditNote.setVisibility(View.GONE);
        }
        RelativeLayout cancelSales = findViewById(R.id.cancel_sales_layout);
        if (AppUtils.canDeleteSales(this)) {
            cancelSales.setVisibility(View.VISIBLE);
        } else {
            cancelSales.setVisibility(View.GONE);
        }
        RelativeLayout showstoreConfig = findViewById(R.id.showstoreConfig_layout);
        if (AppUtils.hasConfigPermission(this)) {
            showstoreConfig.setVisibility(View.VISIBLE);
        } else {
            showstoreConfig.setVisibility(View.GONE);
        }
    }

    /**
     * Opens this app's details page in system settings, passing request code 101 for the result.
     */
    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, 101);
    }

    /**
     * Sends every unsynced stored barcode to the store's api/stockupdate endpoint as one stock
     * adjustment of the given type. The body holds the barcodes as code and qty pairs,
     * adjust_type, the saved location and user ids, and supplierid only when a supplier is chosen.
     * Nothing is sent when BarcodeDao has no unsynced items; on success the items are marked
     * synced, then all stored barcodes are deleted, the supplier data cleared and the list
     * reloaded.
     */
    public void sendStockUpdate(final View anchorView, String adjustment) {
        try {

            JSONArray barcodeJsonArray = new JSONArray();
            // The items come from BarcodeDao, not from barcodes, so they cover the unsynced stored
            // items whether or not they are on screen.
            List<StockItem> items = BarcodeDao.listUnsynced(this);
            for (StockItem item : items) {
                JSONObject barcodeDetail = new JSONObject();
                barcodeDetail.put("code", item.getBarcode());
                barcodeDetail.put("qty", item.getQuantity());
                barcodeJsonArray.put(barcodeDetail);
            }
            JSONObject entity = new JSONObject();
            // A null or empty supplierId leaves supplierid out of the body entirely rather than
            // sending an empty value.
            if (supplierId != null && !supplierId.equals("")) {
                entity.put("supplierid", supplierId);
            }
            entity.put("barcodes", barcodeJsonArray);
            entity.put("adjust_type", adjustment);
            // location_id is read as an int, so the value saved by the store picker must be
            // numeric; otherwise the JSONException goes to the outer catch and nothing is sent.
            entity.put("stock_location", PrefsStore.getUser(this).getJSONObject("data").getInt("location_id"));
            entity.put("userid", PrefsStore.getUser(this).getJSONObject("data").getInt("id"));
            Log.d("json", entity.toString());
            String url = PrefsStore.getStoreInfo(this).getJSONObject("data").getString("url") + "api/stockupdate";
            // Passing a body makes Volley's JsonObjectRequest a POST.
            JsonObjectRequest updateStockRequest = new JsonObjectRequest(url, entity, new Response.Listener<JSONObject>() {


                @Override
                public void onResponse(JSONObject response) {
                    Log.d("oncalled", "onSuccess: " + response.toString());
                    try {
                        if (response.getBoolean("success")) {
                            AppUtils.showToast(ActivityScanner.this, response.getString("msg"));
                            ActivityScanner.this.loaderPopup.dismiss();
                            // The steps run in order: mark the items synced, delete all stored
                            // barcodes, clear the supplier prefs and reset the spinner, then clear
                            // the container and reload the rows.
                            BarcodeDao.markSynced(ActivityScanner.this, items);
                            BarcodeDao.deleteAll(ActivityScanner.this);
                            PrefsStore.clearCorporate(ActivityScanner.this);
                            setupSupplierSpinner("nodata");
                            barcodeContainer.removeAllViews();
                            loadBarcodesAsync();

                        } else {
                            // A false success keeps the stored items and shows the server's msg in
                            // a dialog that must be acknowledged.
                            ActivityScanner.this.loaderPopup.dismiss();
                            new AlertDialog.Builder(anchorView.getContext()).setMessage(response.getString("msg")).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();

                                }
                            }).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppUtils.showStyledToast(ActivityScanner.this, getResources().getString(R.string.something_went_wrong_error));
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    AppUtils.showStyledToast(ActivityScanner.this, getResources().getString(R.string.network_error_msg));
                    ActivityScanner.this.loaderPopup.dismiss();
                }
            }) {
                // request headers
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap();
                    String apiKey = null;
                    String lang = null;
                    String goid = null;
                    JSONObject user = PrefsStore.getUser(ActivityScanner.this);
                    if (user != null) {
                        try {
                            apiKey = user.getJSONObject("data").getString("apikey");
                            goid = user.getJSONObject("data").getString("rid");
                            lang = user.getString("language");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if (apiKey == null) {
                        apiKey = "";
                    }
                    if (lang == null) {
                        lang = "";
                    }
                    if (goid == null) {
                        goid = "";
                    }
                    params.put("Content-Type", "application/form-data");
                    params.put("API-KEY", apiKey);
                    params.put("LANG", lang);
                    params.put("RID", goid);
                    return params;
                }
            };
            // The loader appears at the anchor only when there is something to send. With an empty
            // list, a loader that is still showing is closed and no message appears.
            if (items.size() > 0) {
                this.loaderPopup.showAtLocation(anchorView, Gravity.TOP, 0, 0);
                VolleySingleton.getInstance(this).addToRequestQueue(updateStockRequest);
            } else if (this.loaderPopup.isShowing()) {
                this.loaderPopup.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showStyledToast(this, getResources().getString(R.string.something_went_wrong_error));
        }
    }

    /**
     * Handles a camera scan: a null value shows a toast, an unknown barcode is dropped without a
     * message after the field is cleared, and a known one is added with quantity 1.
     */
    @Override
    public void onBarcodeScanned(String barcode) {
        if (barcode != null) {
            Log.d("barcode", "barcode  ====>  " + barcode);
            barcodeEdit.setText("");
            Order product = ProductStore.getProductByBarcode(this, barcode);
            if (product != null) {
                Log.d("UniqueId", "Name  ==    onKey: " + barcode + product.getEmail() + "    barcode  ==  " + product.getNote());
                addBarcodeRow(barcode, 1);
            } else {
                barcodeEdit.setText("");
            }
        } else {
            AppUtils.showStyledToast(this, "The product with barcode no exist");
        }
    }

    public void onAdminAccessPressed(View view) {
        openScreen("onAdminAccessPressed");
    }

    /**
     * Back always goes to ActivityContent with no fragment extra and finishes this activity,
     * rather than returning to whatever opened it.
     */
    @Override
    public void onBackPressed() {
        Log.d("CDA", "onBackPressed Called");
        Intent setIntent = new Intent(this, ActivityContent.class);
        startActivity(setIntent);
        finish();
    }

    public void onCancelSalesPressed(View view) {
        openScreen("onCancelSalesPressed");
    }

    /**
     * Export and sync need at least one row in barcodes; delete-all runs its own checks after
     * confirmation.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.delete_all_data:
                confirmDeleteAll();
                return;
            case R.id.export_to_csv:
                if (this.barcodes.size() > 0) {
                    requestExportPermission(this, this.barcodes);
                    return;
                } else {
                    AppUtils.showStyledToast(this, getResources().getString(R.string.no_items_found));
                    return;
                }
            case R.id.sync_stock:
                if (this.barcodes.size() > 0) {
                    // Sync goes through the adjust-type dialog rather than sending directly.
                    onSyncPressed(null);
                    return;
                } else {
                    AppUtils.showStyledToast(this, getResources().getString(R.string.no_items_found));
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Order matters here: the layout is set before any findViewById, the inflater is set before
     * the store picker, the loader and loadBarcodesAsync inflate views, and supplierLayout and
     * supplierSpinner are found before loadSuppliers uses them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);
        this.crashlytics=com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance();
        this.crashlytics.log("Start logging!");
        this.crashlytics.setUserId("id-99999");
        this.crashlytics.setCustomKey("Email", "user@mail.example");
        setupHeader();
        ((TextView) findViewById(R.id.navigation_header_title_text_view)).setText(getResources().getString(R.string.activity_scanner_heading));
        LinearLayout heLay = findViewById(R.id.pos_header_container);
        heLay.setVisibility(View.GONE);
        this.drawerLayout = findViewById(R.id.activity_drawer);
        bindButtons();
        this.inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        String locationId = null;
        JSONObject user = PrefsStore.getUser(getApplicationContext());
        if (user != null) {
            try {
                // getString returns the location id as text, so an id saved as a number still
                // compares with "0" below.
                locationId = user.getJSONObject("data").getString("location_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // A missing or "0" location id means no store is chosen yet, so the picker is offered;
        // showStoreSelectionPopup still checks the store_selected flag itself.
        if (locationId == null || locationId.equals("0")) {
            showStoreSelectionPopup();
        }
        this.barcodeContainer = findViewById(R.id.barcode_view_container);
        // sendStockUpdate uses this loader unless fetchSuppliersFromServer has replaced it since.
        View getOrderView = this.inflater.inflate(R.layout.loader, null);
        this.loaderPopup = new PopupWindow(getOrderView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, true);
        // Only posts the load, so barcodes stays unset until the posted runnable runs after
        // onCreate returns.
        loadBarcodesAsync();
        this.barcodeEdit = findViewById(R.id.scanned_text_edit_text);
        // Only key code 66 submits; other keys pass through. A known barcode is added with
        // quantity 1 and the event consumed, while an unknown one shows a toast, clears the field
        // and leaves the event unconsumed.
        this.barcodeEdit.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == 66) {
                    String barcode = barcodeEdit.getText().toString().trim();
                    if (!barcode.equals("")) {
                        Order product = ProductStore.getProductByBarcode(ActivityScanner.this, barcode);
                        if (product != null) {
                            Log.d("UniqueId", "Name  ==    onKey: " + barcode + product.getEmail() + "    barcode  ==  " + product.getNote());
                            addBarcodeRow(barcode, 1);
                            return true;
                        }
                        AppUtils.showStyledToast(ActivityScanner.this, getResources().getString(R.string.barcode_not_exsists_msg));
                        barcodeEdit.setText("");
                    }
                }
                return false;
            }
        });
        this.supplierLayout = findViewById(R.id.suppliers_name_spinner_layout);
        this.supplierSpinner = findViewById(R.id.suppliers_name_spinner);
        // "firstTime" forces the supplier layout to show when the spinner is built from the cache.
        loadSuppliers("firstTime");
        this.barcodeAutoComplete = findViewById(R.id.text_input_barcode_scanner);
        // Key code 66 submits this field, which also accepts a Q quantity suffix. A known barcode
        // is added with the parsed quantity and the field cleared; an unknown one only clears the
        // field, with no toast.
        this.barcodeAutoComplete.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == 66) {
                    int qty = 1;
                    String barcode = barcodeAutoComplete.getText().toString().trim();
                    // Splits input of the form barcode-Q-quantity, so "12345Q3" gives barcode
                    // "12345" and qty 3, and "1Q2Q3" gives "1" and 2. The split runs only when
                    // Q sits after the first character, so a leading Q stays part of the barcode.
                    // A trailing Q counts 1. Text after Q that is not a number adds nothing and
                    // stays in the field; a number rounds half up, as in showEditQtyPopup.
                    if (barcode.indexOf('Q') > 0) {
                        String[] arr = barcode.split("Q");
                        barcode = arr[0];
                        try {
                            if (arr.length > 1) qty = (int) Math.round(Double.parseDouble(arr[1]));
                        } catch (NumberFormatException e) {
                            barcode = "";
                        }
                    }
                    // Blank input falls through here unconsumed as well.
                    if (!barcode.equals("")) {
                        if (ProductStore.getProductByBarcode(ActivityScanner.this, barcode) != null) {
                            addBarcodeRow(barcode, qty);
                            barcodeAutoComplete.setText("");
                            return true;
                        }
                        barcodeAutoComplete.setText("");
                    }
                }
                return false;
            }
        });
    }

    public void onCreditNotePressed(View view) {
        openScreen("creditNote");
    }

    public void onCustomerHistoryPressed(View view) {
        openScreen("customerhistory");
    }

    public void onDashboardPressed(View view) {
        openScreen("dashboard");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes BarcodeDao when the activity is destroyed.
        BarcodeDao.close();
    }

    /**
     * Runs the same permission flow as requestExportPermission but without the empty-list check,
     * so with no rows it can still open the name dialog and write a file that holds only the
     * leading rows.
     */
    public void onExportPressed(View view) {
        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                )
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        token.continuePermissionRequest();
                    }

                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted()) {
                            showExportNameDialog(ActivityScanner.this, barcodes);
                        }

                        if (report.isAnyPermissionPermanentlyDenied()) {
                            showPermissionRationale();
                        }
                    }
                }).check();
    }

    public void onGrnButtonPressed(View view) {
        openScreen("grnButton");
    }

    public void onKhataPressed(View view) {
        openScreen("onKhataPressed");
    }

    /**
     * User data is cleared on a background thread while the login screen starts with flags
     * 268468224; nothing orders the two, so login may open before the clearing finishes.
     */
    public void onLogoutPressed(View view) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                PrefsStore.clearUser(ActivityScanner.this);
            }
        }).start();
        Intent setIntent = new Intent(this, ActivityLogin.class);
        setIntent.addFlags(268468224);
        startActivity(setIntent);
    }

    public void onMenuCloseRegister(View view) {
        openScreen("closeRegister");
    }

    public void onMenuContactUsPressed(View view) {
        openScreen("contactUs");
    }

    public void onMenuEditSalePressed(View view) {
        openScreen("editSale");
    }

    public void onMenuHelpPressed(View view) {
        openScreen("help");
    }

    public void onMenuNewSalePressed(View view) {
        openScreen("newActivity");
    }

    public void onMenuOpenRegister(View view) {
        openScreen("openRegister");
    }

    public void onMenuPaymentPressed(View view) {
        openScreen("payment");
    }

    public void onMenuPrinterSetting(View view) {
        openScreen("printerSetting");
    }

    public void onMenuProfileDetailPressed(View view) {
        openScreen("profileDetail");
    }

    public void onMenuReturnPressed(View view) {
        openScreen("return");
    }

    public void onMenuSalesRecordPressed(View view) {
        openScreen("salesRecord");
    }

    public void onMenuSuspendedSalesPressed(View view) {
        openScreen("suspendedSales");
    }

    public void onOnlineOrdersPressed(View view) {
        openScreen("onlineOrders");
    }

    public void onPaymentHistoryPressed(View view) {
        openScreen("onPaymentHistoryPressed");
    }

    public void onPosSettingButtonPressed(View view) {
        openScreen("onPosSettingButtonPressed");
    }

    public void onProductButtonPressed(View view) {
        openScreen("productButton");
    }

    public void onSalesPersonPressed(View view) {
        openScreen("onSalesPersonPressed");
    }

    /**
     * Camera permission gates the scanner: a grant opens it, and a permanent denial leads to the
     * settings rationale.
     */
    public void onScanBtnByCameraPressed(View view) {
        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.CAMERA
                )
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions,
                                                                   PermissionToken token) {
                        token.continuePermissionRequest();
                    }

                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted()) {
                            openCameraScanner();
                        }

                        if (report.isAnyPermissionPermanentlyDenied()) {
                            showPermissionRationale();
                        }
                    }
                }).check();
    }


    public void onSelfCheckOutPressed(View view) {
        openScreen("onSelfCheckOutPressed");
    }

    public void onSettingButtonPressed(View view) {
        openScreen("Settings");
    }

    public void onStockRequestBtnPressed(View view) {
        openScreen("StockRequest");
    }

    public void onStockUpdateBtnPressed(View view) {
        openScreen("StockUpdate");
    }

    /**
     * Inward and Outward both dismiss the dialog and send, with the decor view as the anchor for
     * the loader; cancelling the dialog sends nothing.
     */
    public void onSyncPressed(final View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Please choose adjust type:").setCancelable(true).setPositiveButton("Inward", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                sendStockUpdate(ActivityScanner.this.getWindow().getDecorView(), "INWARD");
            }
        }).setNegativeButton("Outward", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                sendStockUpdate(ActivityScanner.this.getWindow().getDecorView(), "OUTWARD");
            }
        }).show();
    }

    public void onUserSettingButtonPressed(View view) {
        openScreen("onUserSettingButtonPressed");
    }

    public void onlanguageFragmentButtonPressed(View view) {
        openScreen("Language");
    }

    /**
     * Toggles the drawer at gravity 8388611: when it is open all drawers close, otherwise it
     * opens.
     */
    public void openNavigationDrawer(View view) {
        if (this.drawerLayout.isDrawerOpen(8388611)) {
            this.drawerLayout.closeDrawers();
        } else {
            this.drawerLayout.openDrawer(8388611);
        }
    }
}
