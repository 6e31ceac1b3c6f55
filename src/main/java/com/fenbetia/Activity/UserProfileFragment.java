/*
 * Shows a store's profile settings in a fragment and lets the user edit them one field at a time.
 * onCreateView binds the views, fills them from the user JSON held by PrefsStore, and routes each
 * bound button and the store URL view to onClick, which opens a text popup, the image picker or a
 * URL menu. Saving a popup writes its text into a static field and calls saveConfig, which posts
 * one configkey/configvalue pair with Volley and, on success, updates the visible text, the cached
 * configs object and the stored user JSON. Views, values and the context live in static fields, so
 * onAttach must run first and the last attached instance owns them.
 */
package com.fenbetia.Activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galla.app.R;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.JsonObjectRequest;

import request.VolleySingleton;

import app.util.AppUtils;
import app.util.PrefsStore;

/**
 * Acts as the single click listener for all of its buttons; onClick tells them apart by view id.
 */
public class UserProfileFragment extends Fragment implements View.OnClickListener {
    /**
     * Kept from onCreateView because the edit and loader popups inflate their layouts later, when
     * a button is pressed.
     */
    private LayoutInflater layoutInflater;
    /**
     * Set only when the Copy Url option runs in showUrlOptions.
     */
    private ClipboardManager clipboardManager;
    private ClipData clipData;
    /**
     * Bound by bindViews and wired by setClickListeners; being static, they point at the views of
     * the most recently created view.
     */
    private static ImageButton
            storeNameButton,
            returnPolicyButton,
            phoneButton,
            gstButton,
            addressButton,
            invoicePrefixButton,
            uploadImageButton,
            openUserUpdateButton;

    /**
     * Shows the store URL and opens the copy/open menu when tapped.
     */
    private TextView onlineUrlView;

    /**
     * Logo URL read from configs in loadProfile and handed to Glide; it keeps its previous value,
     * first empty, when an earlier lookup in loadProfile throws.
     */
    private static String
            companyLogoUrl = "";
    private static TextView
            invoicePrefixText;
    private static ImageView
            storeImage;
    /**
     * Source of every findViewById in bindViews and the anchor for both popups' showAtLocation.
     */
    private static View rootView;
    /**
     * At most one edit popup is open, because showEditDialog dismisses the previous one before
     * building a new one.
     */
    private PopupWindow editPopupWindow;
    /**
     * Obtained in onCreate and used only there.
     */
    private com.google.firebase.crashlytics.FirebaseCrashlytics crashlytics;
    /**
     * Set in onAttach; used for prefs, toasts, requests and Glide, and cast to Activity in
     * hideKeyboard.
     */
    private static Context appContext;
    /**
     * Pending values: the save button stores the typed text here before saveConfig runs, and
     * saveConfig both sends it and, on success, copies it into the views and configs.
     */
    private static String
            companyName,
            phoneNumber,
            gstNumber,
            address,
            returnPolicy,
            invoicePrefix;
    /**
     * userData is the whole stored user JSON, and configs and data are its two child objects,
     * cached by loadProfile and written back under the same keys by saveConfig.
     */
    private static JSONObject userData, configs, data;
    private static TextView storeNameView, phoneView, gstView, addressView, returnPolicyView;
    /**
     * The loader popup covers the screen while a save request is in flight.
     */
    private View editPopupView, loaderView;
    private PopupWindow loaderWindow;

    /**
     * Sends one changed setting to the server; action picks which static field is sent and under
     * which key, e.g. "EditAddress" sends {"configkey":"address","configvalue":address}. Every
     * outcome (success, server refusal, bad response JSON, network error, request build failure)
     * dismisses the loader and shows a toast; only success changes views and storage.
     */
    private void saveConfig(final String action) {
        // A loader left from an earlier save is dismissed so only one covers the screen.
        if (this.loaderWindow != null) {
            this.loaderWindow.dismiss();
        }

        this.loaderView = this.layoutInflater.inflate(R.layout.loader, null);
        // The popup is focusable and fills the screen, so it takes touches until a callback
        // dismisses it.
        this.loaderWindow = new PopupWindow(this.loaderView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        this.loaderWindow.setSoftInputMode(5);
        this.loaderWindow.showAtLocation(rootView, 17, 0, 0);
        try {
            JSONObject configData = new JSONObject();
            // Each block matches one action name; the keys are the server's config names, which
            // are also the keys of the cached configs object.
            if (action.equals("EditName")) {
                configData.put("configkey", "company");
                configData.put("configvalue", companyName);
            }
            if (action.equals("EditPhoneNo")) {
                configData.put("configkey", "phone");
                configData.put("configvalue", phoneNumber);
            }
            if (action.equals("EditReturnPolicy")) {
                configData.put("configkey", "return_policy");
                configData.put("configvalue", returnPolicy);
            }
            if (action.equals("EditGst")) {
                configData.put("configkey", "gst");
                configData.put("configvalue", gstNumber);
            }
            if (action.equals("EditAddress")) {
                configData.put("configkey", "address");
                configData.put("configvalue", address);
            }
            if (action.equals("EditInvoicePrefix")) {
                configData.put("configkey", "sales_invoice_format");
                configData.put("configvalue", invoicePrefix);
            }

            Log.d("response", configData.toString());

            // The body is configData serialized as JSON; Volley delivers callbacks on the main
            // thread, which lets the listeners touch views directly.
            JsonObjectRequest orderCheckoutRequest = new JsonObjectRequest(1, "https://retail.shop.example/mystore/api/Customerapi/saveConfig", configData,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("response", response.toString());
                            try {
                                // A missing success key throws JSONException and ends in the catch
                                // below, which is treated as a failure.
                                if (response.getBoolean("success")) {
                                    // The new value goes into both the visible view and configs,
                                    // so a later showEditDialog pre-fills it without reloading
                                    // from storage.
                                    if (action.equals("EditName")) {
                                        storeNameView.setText(companyName);
                                        configs.remove("company");
                                        configs.put("company", companyName);
                                    }
                                    if (action.equals("EditPhoneNo")) {
                                        phoneView.setText(phoneNumber);
                                        configs.remove("phone");
                                        configs.put("phone", phoneNumber);
                                    }
                                    if (action.equals("EditGst")) {
                                        gstView.setText(gstNumber);
                                        if (configs.has("gst")) {
                                            configs.remove("gst");
                                        }
                                        configs.put("gst", gstNumber);
                                    }
                                    if (action.equals("EditAddress")) {
                                        addressView.setText(address);
                                        configs.remove("address");
                                        configs.put("address", address);
                                    }
                                    if (action.equals("EditReturnPolicy")) {
                                        returnPolicyView.setText(returnPolicy);
                                        if (configs.has("return_policy")) {
                                            configs.remove("return_policy");
                                        }
                                        configs.put("return_policy", returnPolicy);
                                    }
                                    if (action.equals("EditInvoicePrefix")) {
                                        invoicePrefixText.setText(invoicePrefix);
                                        configs.remove("sales_invoice_format");
                                        configs.put("sales_invoice_format", invoicePrefix);
                                    }

                                    // configs and data are put back into userData and the whole
                                    // object is persisted, so the next loadProfile or getHeaders
                                    // reads the saved value.
                                    userData.remove("configs");
                                    userData.remove("data");
                                    userData.put("configs", configs);
                                    userData.put("data", data);
                                    Boolean isUserPref;
                                    // setUser's boolean result is only logged; the success toast
                                    // below is shown either way.
                                    isUserPref = PrefsStore.setUser(appContext, userData);

                                    Log.d("UserData", (isUserPref) ? "sucess: " : "not saved in local");

                                    Log.d("UserData", "updated");
                                    // Dismissing and clearing the loader lets the next saveConfig
                                    // build a fresh one.
                                    loaderWindow.dismiss();
                                    loaderWindow = null;
                                    loaderWindow = null;
                                    AppUtils.showToast(appContext, appContext.getResources().getString(R.string.profile_data_updated_sucess));

                                } else {
                                    Log.e("error sync", response.toString());
                                    loaderWindow.dismiss();
                                    loaderWindow = null;
                                    loaderWindow = null;
                                    AppUtils.showStyledToast(appContext, appContext.getResources().getString(R.string.profile_data_updated_failed));
                                }
                            } catch (Exception e) {
                                Log.e("json sync", response.toString());
                                loaderWindow.dismiss();
                                loaderWindow = null;
                                loaderWindow = null;
                                AppUtils.showStyledToast(appContext, appContext.getResources().getString(R.string.profile_data_updated_failed));
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                            loaderWindow.dismiss();
                            loaderWindow = null;
                            loaderWindow = null;
                            AppUtils.showStyledToast(appContext, appContext.getResources().getString(R.string.network_error_msg));
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() {
                    String apiKey = null, authKey = null, rid = null;
                    JSONObject userInfo = PrefsStore.getUser(appContext);
                    if (userInfo != null) {
                        try {
                            apiKey = userInfo.getJSONObject("data").getString("apikey");
                            rid = userInfo.getJSONObject("data").getString("rid");
                            authKey = userInfo.getString("language");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if (apiKey == null) {
                        apiKey = "";
                    }
                    if (authKey == null) {
                        authKey = "";
                    }
                    if (rid == null) {
                        rid = "";
                    }
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/form-data");
                    headers.put("API-KEY", apiKey);
                    headers.put("LANG", authKey);
                    headers.put("RID", rid);
                    return headers;
                }
            };

            // The request goes on the shared Volley queue; this method returns at once and the
            // loader stays up until a listener runs.
            VolleySingleton.getInstance(appContext).addToRequestQueue(orderCheckoutRequest);
        } catch (Exception e) {
            // Reached when building the body or the request throws; the loader shown above is
            // dismissed here.
            e.printStackTrace();
            loaderWindow.dismiss();
            loaderWindow = null;
            loaderWindow = null;
            AppUtils.showStyledToast(appContext, getResources().getString(R.string.network_error_msg));
        }
    }

    private void showSelectedImage(Bitmap bitmap) {

    }

    /**
     * Fills the profile views from the stored user JSON. The optional gst key shows empty when it
     * is missing; getString throws on any other missing key, and that stops the remaining fields
     * from being filled. Fields set before the missing key keep their new text.
     */
    private void loadProfile() {
        // configs and data are cached in static fields here; showEditDialog and saveConfig read
        // them, so this must run before any edit popup opens.
        userData = PrefsStore.getUser(appContext);
        Log.d("UserData", "loaded");
        try {
            configs = userData.getJSONObject("configs");
            data = userData.getJSONObject("data");
            String apikey;
            if (data.getString("apikey") != null) {
                apikey = data.getString("apikey");
            }
            storeNameView.setText(configs.getString("company") != null ? configs.getString("company") : "");
            phoneView.setText(configs.getString("phone") != null ? configs.getString("phone") : "");
            gstView.setText(configs.optString("gst"));
            returnPolicyView.setText(configs.getString("return_policy") != null ? configs.getString("return_policy") : "");
            addressView.setText(configs.getString("address") != null ? configs.getString("address") : "");
            invoicePrefixText.setText(configs.getString("sales_invoice_format") != null ? configs.getString("sales_invoice_format") : "");
            companyLogoUrl = configs.getString("company_logo") != null ? configs.getString("company_logo") : "";
            // Glide loads the logo into storeImage asynchronously, after this method returns.
            com.bumptech.glide.Glide.with(appContext).load(companyLogoUrl).into(storeImage);
        } catch (JSONException e) {
            Log.d("Error", e.toString());
        }
    }

    /**
     * Opens the edit popup for one field; type is one of the strings onClick produces and picks
     * both the heading and the configs key used to pre-fill the box. The save handler maps type to
     * saveConfig's action, where "EditPhone" becomes "EditPhoneNo".
     */
    private void showEditDialog(final String type) {
        Log.d("EditType", type);
        if (this.editPopupWindow != null) {
            // Only one edit popup is kept; a previous one is closed before its fields are
            // replaced.
            this.editPopupWindow.dismiss();
        }
        this.editPopupView = this.layoutInflater.inflate(R.layout.popup_edit_profile, null);

        this.editPopupWindow = new PopupWindow(this.editPopupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        this.editPopupWindow.setSoftInputMode(5);
        TextView popupHeading = this.editPopupView.findViewById(R.id.popUpHeading);
        final EditText editPopUpBox = this.editPopupView.findViewById(R.id.editPopUpBox);
        Button cancelButton = this.editPopupView.findViewById(R.id.cancelButton);
        Button saveButton = this.editPopupView.findViewById(R.id.saveButton);

        // A missing key throws after its heading is set, so the popup still opens with the heading
        // and an empty box; with no gst in configs, the GST popup appears blank.
        try {
            if (type.equals("EditName")) {
                popupHeading.setText(getResources().getString(R.string.pop_up_name_heading));
                editPopUpBox.setText(configs.getString("company") != null ? configs.getString("company") : "");
            }
            if (type.equals("EditPhone")) {
                popupHeading.setText(getResources().getString(R.string.pop_up_mobile_number_heading));
                editPopUpBox.setText(configs.getString("phone") != null ? configs.getString("phone") : "");
            }
            if (type.equals("EditReturnPolicy")) {
                popupHeading.setText(getResources().getString(R.string.pop_up_return_policy_heading));
                editPopUpBox.setText(configs.getString("return_policy") != null ? configs.getString("return_policy") : "");
            }
            if (type.equals("EditGst")) {
                popupHeading.setText(getResources().getString(R.string.pop_up_edit_gst_heading));
                editPopUpBox.setText(configs.getString("gst") != null ? configs.getString("gst") : "");
            }
            if (type.equals("EditAddress")) {
                popupHeading.setText(getResources().getString(R.string.pop_up_edit_address_heading));
                editPopUpBox.setText(configs.getString("address") != null ? configs.getString("address") : "");
            }
            if (type.equals("EditInvoicePrefix")) {
                popupHeading.setText(getResources().getString(R.string.pop_up_edit_invoice_prefix_heading));
                editPopUpBox.setText(configs.getString("sales_invoice_format") != null ? configs.getString("sales_invoice_format") : "");
            }

        } catch (JSONException e) {
            Log.d("Error", e.toString());
        }

        // Listeners are attached after showing; both capture this popup's box, and the captured
        // type decides which branch of the save handler runs.
        this.editPopupWindow.showAtLocation(rootView, 17, 0, 0);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                editPopupWindow.dismiss();
                editPopupWindow = null;
                editPopupView = null;
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String emailId;
                if (type.equals("EditName")) {
                    emailId = editPopUpBox.getText().toString();
                    // Only an empty string is refused, and the return leaves the popup open;
                    // whitespace-only text passes and is sent.
                    if (emailId.equals("") || emailId.length() == 0) {
                        AppUtils.showStyledToast(appContext, getResources().getString(R.string.name_can_not_be_empty));
                        return;
                    } else {
                        companyName = editPopUpBox.getText().toString();
                        saveConfig("EditName");
                    }
                }
                if (type.equals("EditEmail")) {
                    emailId = editPopUpBox.getText().toString();
                    Pattern pattern = Pattern.compile("\\b[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}\\b");
                    Matcher mat = pattern.matcher(emailId);
                    if (emailId.equals("") || emailId.length() == 0) {
                        AppUtils.showStyledToast(appContext, getResources().getString(R.string.email_can_not_be_empty));
                        return;
                    } else if (mat.find()) {
                        emailId = editPopUpBox.getText().toString();
                        saveConfig("EditEmail");
                    } else {
                        AppUtils.showStyledToast(appContext, "Your Email Id is Invalid.");
                    }
                }
                if (type.equals("EditPhone")) {
                    emailId = editPopUpBox.getText().toString();
                    if (emailId.equals("") || emailId.length() == 0) {
                        AppUtils.showStyledToast(appContext, getResources().getString(R.string.mobile_number_can_not_be_empty));
                        return;
                    } else {
                        phoneNumber = editPopUpBox.getText().toString();
                        saveConfig("EditPhoneNo");
                    }
                }
                if (type.equals("EditReturnPolicy")) {
                    emailId = editPopUpBox.getText().toString();
                    if (emailId.equals("") || emailId.length() == 0) {
                        AppUtils.showStyledToast(appContext, getResources().getString(R.string.return_policy_can_not_be_empty));
                        return;
                    } else {
                        returnPolicy = editPopUpBox.getText().toString();
                        saveConfig("EditReturnPolicy");
                    }
                }
                if (type.equals("EditGst")) {
                    emailId = editPopUpBox.getText().toString();
                    if (emailId.equals("") || emailId.length() == 0) {
                        AppUtils.showStyledToast(appContext, getResources().getString(R.string.gst_can_not_be_empty));
                        return;
                    } else {
                        gstNumber = editPopUpBox.getText().toString();
                        saveConfig("EditGst");
                    }
                }
                if (type.equals("EditAddress")) {
                    emailId = editPopUpBox.getText().toString();
                    if (emailId.equals("") || emailId.length() == 0) {
                        AppUtils.showStyledToast(appContext, getResources().getString(R.string.address_can_not_be_empty));
                        return;
                    } else {
                        address = editPopUpBox.getText().toString();
                        saveConfig("EditAddress");
                    }
                }
                if (type.equals("EditInvoicePrefix")) {
                    emailId = editPopUpBox.getText().toString();
                    if (emailId.equals("") || emailId.length() == 0) {
                        AppUtils.showStyledToast(appContext, getResources().getString(R.string.invoice_prefix_can_not_be_empty));
                        return;
                    } else {
                        invoicePrefix = editPopUpBox.getText().toString();
                        saveConfig("EditInvoicePrefix");
                    }
                }
                // After a valid save the keyboard is hidden and the popup closed at once, while
                // the request is still running under the loader.
                hideKeyboard(UserProfileFragment.appContext);
                editPopupWindow.dismiss();
                editPopupWindow = null;
                editPopupView = null;
            }
        });
    }

    /**
     * Hides the soft keyboard for whichever view has focus; the context must be an Activity
     * because it is cast to one, and nothing happens when no view has focus.
     */
    public static void hideKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = ((Activity) context).getCurrentFocus();
        if (view == null) {
            return;
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Looks up the views this fragment uses from rootView; it must run after inflation and before
     * loadProfile and setClickListeners, which read these fields.
     */
    private void bindViews() {
        this.onlineUrlView = rootView.findViewById(R.id.online_url);
        // The URL view is bound before this try, so a missing store URL costs only its text and a
        // toast, and its click listener can still be set.
        try {
            JSONObject storeInfo = PrefsStore.getStoreInfo(appContext);
            String storeUrl = storeInfo.getJSONObject("data").getString("url");
            this.onlineUrlView.setText(storeUrl);
            // Adds the underline flag while keeping the paint flags already set.
            this.onlineUrlView.setPaintFlags(this.onlineUrlView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        } catch (JSONException e) {
            AppUtils.showStyledToast(appContext, getResources().getString(R.string.something_went_wrong_error));
            e.printStackTrace();
        }
        storeNameView = rootView.findViewById(R.id.storeName);
        phoneView = rootView.findViewById(R.id.editPhone);
        gstView = rootView.findViewById(R.id.editGst);
        addressView = rootView.findViewById(R.id.editAddress);
        returnPolicyView = rootView.findViewById(R.id.editReturnPolicy);
        invoicePrefixText = rootView.findViewById(R.id.editPrefix);
        storeImage = rootView.findViewById(R.id.store_image);

        storeNameButton = rootView.findViewById(R.id.editStoreNameButton);
        returnPolicyButton = rootView.findViewById(R.id.editReturnPolicyButton);
        phoneButton = rootView.findViewById(R.id.editPhoneButton);
        gstButton = rootView.findViewById(R.id.editGstButton);
        addressButton = rootView.findViewById(R.id.editAddressButton);
        invoicePrefixButton = rootView.findViewById(R.id.editPrefixButton);
        storeImage = rootView.findViewById(R.id.store_image);
        uploadImageButton = rootView.findViewById(R.id.uploadImage);
        openUserUpdateButton = rootView.findViewById(R.id.openUserUpdateButton);
    }

    /**
     * Opens this app's details page in system settings. onActivityResult only handles request codes
     * 0 and 1, so the result for 101 is ignored.
     */
    private void openAppSettings() {

        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI points the settings screen at this app's own details page.
        Uri uri = Uri.fromParts("package", appContext.getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, 101);
    }

    /**
     * Offers to copy or open the store URL; the URL is reread from PrefsStore on each choice
     * rather than taken from the text view. Items are matched by their label, so renaming an
     * option needs the same change in the comparisons.
     */
    private void showUrlOptions(final Context context) {
        final String[] options = {"Copy Url", "Open Url"};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.select_action_to_perform));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if ("Copy Url".equals(options[item])) {
                    Log.d("Error", "Copy Url");
                    dialog.cancel();
                    try {
                        UserProfileFragment.this.clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        JSONObject storeInfo = PrefsStore.getStoreInfo(context);
                        String storeUrl = storeInfo.getJSONObject("data").getString("url");
                        // The clip is plain text labelled "text"; a bad store JSON shows a generic
                        // error toast and copies nothing.
                        UserProfileFragment.this.clipData = ClipData.newPlainText("text", storeUrl);
                        UserProfileFragment.this.clipboardManager.setPrimaryClip(clipData);
                        AppUtils.showToast(context, getResources().getString(R.string.url_copied));
                    } catch (JSONException e) {
                        AppUtils.showStyledToast(context, getResources().getString(R.string.something_went_wrong_error));
                        e.printStackTrace();
                    }
                } else if ("Open Url".equals(options[item])) {
                    Log.d("Error", "Open Url");
                    dialog.cancel();
                    try {
                        JSONObject storeInfo = PrefsStore.getStoreInfo(context);
                        String storeUrl = storeInfo.getJSONObject("data").getString("url");
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl));
                        UserProfileFragment.this.startActivity(browserIntent);
                    } catch (ActivityNotFoundException | JSONException e) {
                        AppUtils.showStyledToast(context, "No application can handle this request. Please install a webbrowser");
                        e.printStackTrace();
                    }
                }
            }
        });

        builder.show();
    }

    private void openUserUpdate() {

    }

    /**
     * Both storage read and camera permission must be granted before the chooser appears. Request
     * codes 0 (camera) and 1 (gallery) must match the codes handled in onActivityResult.
     */
    private void pickImage(final Context context) {
        Dexter.withActivity(getActivity())
                .withPermissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // check if all permissions are granted
                        if (report.areAllPermissionsGranted()) {
                            final CharSequence[] options = {"Take Photo", "Choose from Gallery", "Cancel"};

                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle("Choose your method ");
                            builder.setItems(options, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int item) {
                                    // Choices are matched by label; Cancel only closes the dialog,
                                    // and the other two hand off to startActivityForResult, whose
                                    // outcome arrives in onActivityResult.
                                    if (options[item].equals("Take Photo")) {
                                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        startActivityForResult(intent, 0);
                                    } else if (options[item].equals("Choose from Gallery")) {
                                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                        startActivityForResult(intent, 1);
                                    } else if (options[item].equals("Cancel")) {
                                        dialog.dismiss();
                                    }
                                }
                            });
                            builder.show();
                        }

                        // check for permanent denial of any permission
                        if (report.isAnyPermissionPermanentlyDenied()) {
                            showPermissionDeniedDialog();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // Continues straight to the system prompt without showing an explanation
                        // first.
                        token.continuePermissionRequest();
                    }
                })
                .check();

    }

    /**
     * Routes each bound button and the URL view to this fragment's onClick; it relies on bindViews
     * having filled the fields, or a null view throws NullPointerException.
     */
    private void setClickListeners() {
        storeNameButton.setOnClickListener(this);
        returnPolicyButton.setOnClickListener(this);
        phoneButton.setOnClickListener(this);
        gstButton.setOnClickListener(this);
        addressButton.setOnClickListener(this);
        addressButton.setOnClickListener(this);
        invoicePrefixButton.setOnClickListener(this);
        uploadImageButton.setOnClickListener(this);
        openUserUpdateButton.setOnClickListener(this);
        onlineUrlView.setOnClickListener(this);
    }

    /**
     * Shown when a permission was permanently denied and the system prompt no longer appears;
     * setCancelable(false) keeps it open until one of its two buttons is pressed, and the positive
     * one leads to app settings.
     */
    private void showPermissionDeniedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Clearing after super means a recreated fragment receives none of the entries written
        // above, so it rebuilds its state from PrefsStore in onCreateView.
        outState.clear();
    }

    /**
     * Handles results from pickImage: request 0 is the camera and request 1 (SELECT_FILE_ID) the
     * gallery; other codes, including 101 from the settings page, do nothing. A cancelled result
     * returns before either branch.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        int SELECT_FILE_ID = 1;
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }

        // capture new image
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // Bundle contains the data (which in this case is a thumbnail)
                    Bitmap imgTaken = (Bitmap) data.getExtras().get("data");
                    // scaleBitmap() scales the Bitmap to an imageSize of 300 on its longest edge
                    Bitmap scaledBitmap = scaleBitmap(imgTaken, 300);
                    showSelectedImage(scaledBitmap);
                }
            }
        }

        // select image from gallery
        else if (requestCode == SELECT_FILE_ID) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                Uri selectedImageUri = data.getData();

                // query the MediaStore for the file path column of the picked image
                String[] filePathColumn = {MediaStore.MediaColumns.DATA};
                if (selectedImageUri != null) {
                    // Queries the picked URI for its DATA column; a null cursor skips the rest of
                    // the branch, decoding included.
                    Cursor cursor = appContext.getContentResolver().query(selectedImageUri, filePathColumn,
                            null, null, null);
                    if (cursor != null) {
                        boolean hasRow = cursor.moveToFirst();
                        // the path to the selected image is in the proper column
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        // An empty cursor or a provider without that column gives a null path
                        // instead of throwing.
                        String absoluteImagePath = hasRow && columnIndex >= 0 ? cursor.getString(columnIndex) : null;

                        Bitmap imageBitmap = null;
                        try {
                            // The bitmap is decoded from the content URI itself; an IOException
                            // leaves imageBitmap null.
                            imageBitmap = scaleBitmap(MediaStore.Images.Media.getBitmap(appContext.getContentResolver(), selectedImageUri), 300);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // The cursor is closed after decoding.
                        cursor.close();

                        showSelectedImage(imageBitmap);
                    }
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored in a static field that nearly every method reads; onAttach comes before onCreate
        // and onCreateView, so later callbacks find it set.
        appContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Gets the Crashlytics instance, logs a start message and tags reports with a fixed user
        // id.
        this.crashlytics = com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance();
        this.crashlytics.log("Start logging!");
        this.crashlytics.setUserId("id-99999");
    }

    @Override
    public void onClick(View v) {
        // The six edit buttons pick a type string and reach showEditDialog after the switch; the
        // image, update and URL cases run their own action and return, and an unknown id returns
        // with nothing shown.
        String editType = "";
        switch (v.getId()) {
            case R.id.editStoreNameButton:
                editType = "EditName";
                break;
            case R.id.editReturnPolicyButton:
                editType = "EditReturnPolicy";
                break;
            case R.id.editPhoneButton:
                editType = "EditPhone";
                break;
            case R.id.editGstButton:
                editType = "EditGst";
                break;
            case R.id.editAddressButton:
                editType = "EditAddress";
                break;
            case R.id.editPrefixButton:
                editType = "EditInvoicePrefix";
                break;
            case R.id.uploadImage:
                pickImage(appContext);
                return;
            case R.id.openUserUpdateButton:
                openUserUpdate();
                return;
            case R.id.online_url:
                showUrlOptions(appContext);
                return;
            default:
                return;
        }
        showEditDialog(editType);
    }

    /**
     * Fits the bitmap into a maxSize square keeping its aspect ratio, scaling up as well as down.
     * For 1200x800, aspectRatio is 1.5, width becomes 300 and height 300/1.5 = 200; for 600x900,
     * aspectRatio is about 0.667, giving 200x300. A square image takes the else branch and becomes
     * 300x300.
     */
    public Bitmap scaleBitmap(Bitmap bm, int maxSize) {
        int width = bm.getWidth();
        int height = bm.getHeight();

        float aspectRatio = (float) width / (float) height;
        int imgWidth = maxSize;
        int imgHeight = maxSize;
        if (aspectRatio > 1) {
            // The int cast truncates, so an edge can come out one pixel short: 1000x333 has
            // aspectRatio about 3.003, and the height becomes 99.
            imgHeight = (int) ((float) imgWidth / aspectRatio);
        } else {
            imgWidth = (int) ((float) imgHeight * aspectRatio);
        }
        return Bitmap.createScaledBitmap(bm, imgWidth, imgHeight, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be an ActivityContent, since it is cast to one to set the header. The
        // order below matters: bindViews fills the view fields, loadProfile writes into them and
        // caches configs, and setClickListeners needs the bound buttons.
        this.layoutInflater = inflater;
        ((ActivityContent) getActivity()).setHeaderTitle(getResources().getString(R.string.user_settings));
        ((ActivityContent) getActivity()).hidePosHeader();
        rootView = inflater.inflate(R.layout.fragmentuserprofile, container, false);
        bindViews();
        loadProfile();
        setClickListeners();
        return rootView;
    }
}
