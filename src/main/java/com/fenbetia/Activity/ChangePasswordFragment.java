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
    private static View rootView;
    private static EditText newPwdField;
    private static Button submitButton;
    private static String newPassword;
    String phone;

    String otpMethod = "";
    private com.google.firebase.crashlytics.c_2 mFirebaseAnalytics;


    private void submitNewPassword(){
        newPassword = newPwdField.getText().toString();
        try {
            JSONObject userDetail = PrefsStore.getUser(hostContext);
            this.phone = userDetail.getString("phone");
        } catch (Exception e){
            this.phone = " ";
        }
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
            AppUtils.showErrorMessage(hostContext, P().getString(R.string.blank_pwd_msg));
        }
    }

    private void updatePassword(final Context context, final String url, final JSONObject content) {
        submitButton.setEnabled(false);
        Log.d("oncalled", "updatePassword: request sent");
        try {
            new ApiRequest(hostContext, url, "POST", content, new JsonCallback() {
                @Override
                public void onResponse(JSONObject response) {


                    Log.d("oncalled", "onSuccess: " + response.toString());
                    try {
                        Boolean success = response.getBoolean("success");
                        if (success == true) {
                            if (PrefsStore.setUser(context, content)) {
                                AppUtils.showSuccessMessage(context, P().getString(R.string.pwd_updated_successfully));
                                Intent intent = new Intent(v(), ActivityLogin.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                v().startActivity(intent);
                                v().finish();
                            } else {
                                AppUtils.showErrorMessage(context, P().getString(R.string.something_went_wrong_error));
                            }
                        } else {
                           AppUtils.showErrorMessage(context, response.getString("msg"));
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
                    AppUtils.showErrorMessage(context, P().getString(R.string.network_error_msg));
                    submitButton.setEnabled(true);
                }
            });
        } catch (Exception e) {
            Log.e("oncalled", "displayServer: error:", e);
            AppUtils.showErrorMessage(context, P().getString(R.string.something_went_wrong_error));
            submitButton.setEnabled(true);

        }
    }

    private void bindViews() {

        v().s();

        newPwdField = (EditText) rootView.findViewById(R.id.enterNewPwd);
        submitButton = (Button) rootView.findViewById(R.id.submitBtn);


    }
    private void bindListeners(){
        submitButton.setOnClickListener(this);
    }

    @Override
    public void l0(Context context) {
        super.l0(context);
        this.hostContext =context;

    }

    @Override
    public void o0(Bundle savedInstanceState) {
        super.o0(savedInstanceState);
        mFirebaseAnalytics = com.google.firebase.crashlytics.c_2.a();

        mFirebaseAnalytics.c("Start logging!");
        mFirebaseAnalytics.e("id-99999");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id){
            case R.id.submitBtn:
                submitNewPassword();
                break;
        }
    }

    @Override
    public View s0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.change_pwd_layout, container, false);
        if(A() != null) {
            if (A().containsKey("TYPE")) {
                if (A().getString("TYPE", null) != null && A().getString("TYPE").equals("nextStepSkipped")) {
                    Log.d("oncalled", A().getString("TYPE"));
                    Log.d("oncalled", A().getString("METHOD"));
                    otpMethod = A().getString("METHOD");
                }
            }
        }

        bindViews();
        bindListeners();

        return rootView;
    }
}
