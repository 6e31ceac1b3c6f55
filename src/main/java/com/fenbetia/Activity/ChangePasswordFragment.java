/*
 * Collects a new password and POSTs it with the stored user's phone and the OTP method argument;
 * on success it passes the request body to PrefsStore.setUser and returns to the login screen.
 * onAttach saves the host context used for preferences, toasts and the request. onCreateView reads
 * the optional METHOD argument and then binds the views and the click listener, so a click can
 * reach submitNewPassword only after the view exists. The submit button is disabled while a
 * request is pending and re-enabled on every path that stays on this screen.
 */
package com.fenbetia.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.galla.app.R;

import app.network.ApiRequest;
import app.network.JsonCallback;
import app.util.AppUtils;
import app.util.PrefsStore;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordFragment extends Fragment implements View.OnClickListener {

    private Context hostContext;
    /**
     * These are static, so the view, field, button and password are shared by every instance of
     * this fragment; each onCreateView and bindViews call overwrites them.
     */
    private static View rootView;
    private static EditText newPwdField;
    private static Button submitButton;
    private static String newPassword;
    String phone;

    /**
     * Stays empty unless the arguments carry TYPE equal to nextStepSkipped; the value is sent as
     * the otp field.
     */
    String otpMethod = "";
    private com.google.firebase.crashlytics.FirebaseCrashlytics mFirebaseAnalytics;


    private void submitNewPassword(){
        newPassword = newPwdField.getText().toString();
        // Any failure reading the stored user, such as a null user or a missing phone key, falls
        // back to a single space as the phone.
        try {
            JSONObject userDetail = PrefsStore.getUser(hostContext);
            this.phone = userDetail.getString("phone");
        } catch (Exception e){
            this.phone = " ";
        }
        // An empty field shows the blank-password toast and sends nothing; input made only of
        // spaces is not rejected here.
        if(!newPassword.equals("") && newPassword.length() != 0){
            try {
                JSONObject content = new JSONObject();
                content.put("pwd", newPassword);
                content.put("phone", this.phone);
                content.put("otp", otpMethod);

                updatePassword(hostContext, "https://retail.shop.example/mystore/api/Customerapi/updatePwd", content);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            AppUtils.showStyledToast(hostContext, getResources().getString(R.string.blank_pwd_msg));
        }
    }

    private void updatePassword(final Context context, final String url, final JSONObject content) {
        // Disabled before sending so repeated taps cannot start a second update.
        submitButton.setEnabled(false);
        Log.d("oncalled", "updatePassword: request sent");
        try {
            // The request is built with hostContext, and the callback uses the captured context
            // parameter; both come from the same onAttach value.
            new ApiRequest(hostContext, url, "POST", content, new JsonCallback() {
                @Override
                public void onResponse(JSONObject response) {


                    Log.d("oncalled", "onSuccess: " + response.toString());
                    try {
                        Boolean success = response.getBoolean("success");
                        if (success == true) {
                            // A true success alone is not enough: if PrefsStore.setUser returns
                            // false, the user sees the generic error and the button comes back.
                            if (PrefsStore.setUser(context, content)) {
                                AppUtils.showToast(context, context.getResources().getString(R.string.pwd_updated_successfully));
                                Intent intent = new Intent(getActivity(), ActivityLogin.class);
                                // CLEAR_TOP together with finish() removes this screen, so
                                // pressing back does not return to the password form.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                getActivity().startActivity(intent);
                                getActivity().finish();
                            } else {
                                AppUtils.showStyledToast(context, context.getResources().getString(R.string.something_went_wrong_error));
                                submitButton.setEnabled(true);
                            }
                        } else {
                           // A false success shows the server's msg text; if msg is missing, a
                           // JSONException is thrown and the catch below re-enables the button.
                           AppUtils.showStyledToast(context, response.getString("msg"));
                           submitButton.setEnabled(true);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        submitButton.setEnabled(true);
                    }

                }

                @Override
                public void onError(Exception e) {
                    Log.e("oncalled", "onFailure: ", e);
                    AppUtils.showStyledToast(context, context.getResources().getString(R.string.network_error_msg));
                    submitButton.setEnabled(true);
                }
            });
        } catch (Exception e) {
            // Handles exceptions thrown while the ApiRequest is constructed, as distinct from
            // onError, which reports failures through the callback.
            Log.e("oncalled", "displayServer: error:", e);
            AppUtils.showStyledToast(context, getResources().getString(R.string.something_went_wrong_error));
            submitButton.setEnabled(true);

        }
    }

    private void bindViews() {

        getActivity().getSupportFragmentManager();

        newPwdField = rootView.findViewById(R.id.enterNewPwd);
        submitButton = rootView.findViewById(R.id.submitBtn);


    }
    private void bindListeners(){
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Saved before onCreateView runs, so submitNewPassword and updatePassword can rely on it.
        this.hostContext =context;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance();

        mFirebaseAnalytics.log("Start logging!");
        mFirebaseAnalytics.setUserId("id-99999");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only submitBtn is handled; any other id does nothing.
        switch (id){
            case R.id.submitBtn:
                submitNewPassword();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.change_pwd_layout, container, false);
        if(getArguments() != null) {
            if (getArguments().containsKey("TYPE")) {
                // Only a TYPE of nextStepSkipped copies METHOD into otpMethod; no arguments or any
                // other TYPE leaves it empty.
                if (getArguments().getString("TYPE", null) != null && getArguments().getString("TYPE").equals("nextStepSkipped")) {
                    Log.d("oncalled", getArguments().getString("TYPE"));
                    Log.d("oncalled", getArguments().getString("METHOD"));
                    otpMethod = getArguments().getString("METHOD");
                }
            }
        }

        // Views must be bound before listeners, because bindListeners uses submitButton.
        bindViews();
        bindListeners();

        return rootView;
    }
}
