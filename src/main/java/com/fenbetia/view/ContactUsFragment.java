/*
 * Shows a contact-us screen: the store's phone numbers, email and address are read from the saved
 * user data, and a form collects a name, email and message. Tapping the phone text opens a chooser
 * of the two numbers that leads to the dialer. Tapping send checks the fields and the email
 * pattern, then builds a JSON body and posts it to the store's base URL. A full-screen loader
 * popup covers the screen until the response or error callback dismisses it. onAttach must run
 * before the other methods, and onCreateView before sendRequest, because they set the context,
 * inflater and root view those methods use.
 */
package com.fenbetia.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.network.ApiRequest;
import app.network.JsonCallback;
import app.util.AppUtils;
import app.util.PrefsStore;

import com.galla.app.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.fenbetia.Activity.ActivityContent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactUsFragment extends Fragment implements View.OnClickListener {
    View rootView;
    private Context context;
    TextView phoneTextView;
    /**
     * These fields are static, so every instance of this fragment shares them, and they point at
     * the views bound by the latest bindViews call.
     */
    private static EditText nameField,emailField,messageField;
    private static Button sendButton;
    /**
     * The loader overlay for a request in flight; sendRequest dismisses any earlier one before it
     * shows a new one, so at most one is open.
     */
    private PopupWindow popupWindow;
    /**
     * Set in onCreateView and used by sendRequest to inflate the loader layout.
     */
    private LayoutInflater layoutInflater;
    private View loaderView;
    private FirebaseCrashlytics analytics;
    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        // Kept for PrefsStore reads, resources and toasts in methods that run after attachment.
        this.context=context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sends a start log line and fixed user identification keys to Crashlytics when the
        // fragment is created.
        analytics = FirebaseCrashlytics.getInstance();
        analytics.log("Start logging!");
        analytics.setUserId("id-99999");
        analytics.setCustomKey("Email", "user@mail.example");
    }

    /**
     * Shows the loader, then posts postObject to url through ApiRequest; every outcome (error
     * callback, response, malformed response, or a failure while building the request) shows a
     * toast and closes the loader.
     */
    private void sendRequest(final Context parentContext, String url, JSONObject postObject) {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        loaderView = layoutInflater.inflate(R.layout.loader, null);
        // The popup fills the screen and is focusable, so it takes touches away from the form
        // while the request runs.
        popupWindow = new PopupWindow(loaderView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // It is anchored to rootView, so this only works once onCreateView has inflated the
        // layout.
        popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
        Log.d("oncalled", "onSuccess: " + postObject.toString());

        try {
            // The request uses the fragment's context field, while the toasts use parentContext;
            // submitForm passes the same context for both.
            new ApiRequest(context, url, "POST", postObject, new JsonCallback() {
                @Override
                public void onError(Exception error) {
                    Log.e("oncalled", "onFailure: ", error);

                    AppUtils.showStyledToast(parentContext, parentContext.getResources().getString(R.string.network_error_msg));
                    popupWindow.dismiss();
                    popupWindow = null;
                    popupWindow = null;
                }

                @Override
                public void onResponse(JSONObject data) {
                    Log.d("oncalled", "onSuccess: " + data.toString());
                    try {
                        // The server's "success" flag picks between a plain toast and a styled
                        // toast, and both show the server's "msg" text; a missing key throws
                        // JSONException, and the loader is still dismissed below.
                        if (data.getBoolean("success")) {
                            AppUtils.showToast(parentContext, data.getString("msg"));
                        } else {
                            AppUtils.showStyledToast(parentContext, data.getString("msg"));
                        }
                        popupWindow.dismiss();
                        popupWindow = null;
                        popupWindow = null;

                    } catch (JSONException e) {
                        e.printStackTrace();
                        popupWindow.dismiss();
                        popupWindow = null;
                        popupWindow = null;
                    }
                }
            });

        } catch (Exception e) {
            // Reached if building or starting the request throws; the user gets a generic error
            // and the loader is removed.
            Log.e("oncalled", "displayServer: error:", e);
            AppUtils.showStyledToast(parentContext, getResources().getString(R.string.something_went_wrong_error));
            popupWindow.dismiss();
            popupWindow = null;
            popupWindow = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored so that sendRequest can inflate the loader later.
        layoutInflater=inflater;
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_contact_us, container, false);
        ((ActivityContent)getActivity()).setHeaderTitle(getResources().getString(R.string.contact_us_fragment_heading));
        ((ActivityContent)getActivity()).hidePosHeader();
        // bindViews must come first, because setListeners uses the sendButton and phoneTextView it
        // looks up.
        bindViews();
        setListeners();
        return rootView;
    }
    /**
     * Reads the three fields, shows one "all fields required" toast if any is empty, then a "wrong
     * email" toast if the pattern finds no match, and otherwise builds the request body and sends
     * it.
     */
    private void submitForm() {
        String name = nameField.getText().toString();
        String email = emailField.getText().toString();
        String message = messageField.getText().toString();
        String emailPattern = "\\b[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}\\b";
        Pattern p = Pattern.compile(emailPattern);
        // find() searches for the pattern inside the text rather than matching the whole string,
        // so text around a valid address still passes.
        Matcher m = p.matcher(email);
        // Each pair of checks tests the same empty condition; a field holding only spaces is not
        // empty, so it passes.
        if(name.equals("")||name.length()==0||email.equals("") ||email.length()==0 ||message.equals("")||message.length()==0){
            AppUtils.showStyledToast(context,getResources().getString(R.string.all_field_required));
        }else{
            if (m.find()) {
                JSONObject postObject = new JSONObject();
                try {
                    postObject.put("name", name);
                    postObject.put("email", email);
                    postObject.put("msg", message);

                    // The endpoint path is joined straight onto the stored base "url", with no
                    // separator added.
                    JSONObject storeInfo = PrefsStore.getStoreInfo(context).getJSONObject("data");
                    String url=storeInfo.getString("url")+ "api/customerapi/contactus";

                    sendRequest(context,url,postObject);


                } catch (JSONException e) {

                    // If the store info or its "url" is missing, no request is sent and no toast
                    // is shown.
                    e.printStackTrace();
                }
            }else {
                AppUtils.showStyledToast(context,getResources().getString(R.string.email_id_incorrect));
            }
        }
    }

    /**
     * Fills the support texts from the user's "contact_us" object, then binds the form views; a
     * missing key stops the text filling but not the binding below.
     */
    private void bindViews() {
        phoneTextView= rootView.findViewById(R.id.phone_support);
        TextView emailTextView= rootView.findViewById(R.id.company_email);
        TextView companyAddress= rootView.findViewById(R.id.company_address);
        try {
            // Joins both numbers as "A / B" for display; showPhoneDialog offers the same two keys
            // as separate choices.
            String phone=PrefsStore.getUser(context).getJSONObject("contact_us").getString("phone1")+" / "+
                    PrefsStore.getUser(context).getJSONObject("contact_us").getString("phone2");
            phoneTextView.setText(phone);
            emailTextView.setText(PrefsStore.getUser(context).getJSONObject("contact_us").getString("email"));
            companyAddress.setText(PrefsStore.getUser(context).getJSONObject("contact_us").getString("company_address"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // These lookups sit after the try block, so the form still works when the contact data is
        // incomplete.
        nameField= rootView.findViewById(R.id.full_name);
        emailField= rootView.findViewById(R.id.email);
        messageField= rootView.findViewById(R.id.message);
        sendButton= rootView.findViewById(R.id.sendMessage);
    }

    /**
     * Passes the host activity to showPhoneDialog.
     */
    private void showCallDialog() {
            FragmentActivity parentContext = getActivity();
            showPhoneDialog(parentContext);
    }
    /**
     * Offers phone1 and phone2 as a two-item list; if either key is missing, the JSONException is
     * caught and no dialog appears.
     */
    private void showPhoneDialog(FragmentActivity parentContext) {
        final String[] phoneNumbers;
        try {
            phoneNumbers = new String[]{
                    PrefsStore.getUser(context).getJSONObject("contact_us").getString("phone1"),
                    PrefsStore.getUser(context).getJSONObject("contact_us").getString("phone2"),
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getResources().getString(R.string.contact_us_by));
            builder.setItems(phoneNumbers, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.d("Call", "mobile" + phoneNumbers[which]);
                    dialog.cancel();
                    // ACTION_DIAL opens the dialer with the number filled in but does not place
                    // the call, so no call permission is needed.
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    callIntent.setData(Uri.parse("tel:" + phoneNumbers[which]));
                    startActivity(callIntent);

                }
            });
            builder.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * To add listener
     */
    private void setListeners(){
        // Both views route to this fragment's onClick, which tells them apart by id.
        sendButton.setOnClickListener(this);
        phoneTextView.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        // The click target is chosen by view id: the phone text opens the number chooser, and the
        // send button submits the form.
        switch (v.getId()){
            case R.id.phone_support:
                showCallDialog();
                break;
            case R.id.sendMessage:
                submitForm();
                break;
        }
    }
}
