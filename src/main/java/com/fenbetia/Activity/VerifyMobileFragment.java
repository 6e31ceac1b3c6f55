/*
 * Takes a 10-digit mobile number, asks the server to resend an OTP, and on success moves the
 * sign-up activity to its OTP step; a second link swaps in the sign-up form instead. onCreateView
 * reads optional TYPE and METHOD arguments into method. It then runs initViews, which finds the
 * views and stores the activity's fragment manager, and setListeners. A login tap runs resendOtp,
 * which validates the number, saves the request body as the user record and calls postToServer.
 * postToServer keeps the login button disabled while the request is open and passes TYPE
 * nextStepSkipped with the same METHOD to the OTP step.
 */
package com.fenbetia.Activity;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.galla.app.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.regex.Pattern;

import app.network.ApiRequest;
import app.network.JsonCallback;
import app.util.AppUtils;
import app.util.PrefsStore;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyMobileFragment extends Fragment implements View.OnClickListener {
    private View rootView;
    private EditText mobileInput;
    private TextView createAccountView;
    private Button loginButton;
    private static String mobileNumber;
    /**
     * Static, so it is shared by all instances and holds the manager stored by the most recently
     * created view.
     */
    private static FragmentManager fragmentManager;
    private static JSONObject response = new JSONObject();
    private FirebaseCrashlytics crashlytics;
    private Context context;
    /**
     * Empty unless a nextStepSkipped argument supplies a METHOD; the value PWD changes the request
     * type sent by resendOtp.
     */
    String method = "";

    public VerifyMobileFragment() {
    }

    private void postToServer(final Context ctx, String url, final JSONObject json) {
        // Blocks repeat taps while the request is open; every failure branch turns it back on,
        // while success leaves it off, even when the host is not ActivitySignUp and no navigation
        // happens.
        loginButton.setEnabled(false);
        try {
            new ApiRequest(context, url, "POST", json, new JsonCallback() {
                @Override
                public void onError(Exception error) {
                    Log.e("oncalled", "onFailure: ", error);
                    AppUtils.showStyledToast(ctx, ctx.getResources().getString(R.string.network_error_msg));
                    loginButton.setEnabled(true);
                }

                @Override
                public void onResponse(JSONObject response) {
                    Log.d("oncalled", "onSuccess: " + response.toString());
                    try {
                        if (response.getBoolean("success")) {
                            // The request body is saved again as the user record; a failed save
                            // counts as an error even though the server accepted the request.
                            if (PrefsStore.setUser(ctx, json)) {
                                Bundle bdl = new Bundle();
                                bdl.putString("TYPE", "nextStepSkipped");
                                bdl.putString("METHOD", method);
                                // Navigation happens only when the host is ActivitySignUp.
                                if (getActivity() instanceof ActivitySignUp)
                                    ((ActivitySignUp) getActivity()).showSubmitOtpFragment(bdl);
                            } else {
                                AppUtils.showStyledToast(ctx, ctx.getResources().getString(R.string.something_went_wrong_error));
                                loginButton.setEnabled(true);
                            }
                        } else {
                            AppUtils.showStyledToast(ctx, response.getString("msg"));
                            loginButton.setEnabled(true);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        loginButton.setEnabled(true);
                    }
                }

            });
        } catch (Exception e) {
            Log.e("oncalled", "displayServer: error:", e);
            AppUtils.showStyledToast(ctx, getResources().getString(R.string.something_went_wrong_error));
            loginButton.setEnabled(true);
        }
    }

    private void resendOtp() {

        mobileNumber = mobileInput.getText().toString();
        Pattern phone = Patterns.PHONE;
        // Both checks read the raw text, so the length counts characters; an entry such as
        // 9876543210 passes both.
        boolean resphone = phone.matcher(mobileInput.getText().toString()).matches();
        int mobnolength = mobileInput.getText().length();

        // An empty entry gets the blank-field message, and a non-empty one that fails either check
        // gets the invalid-number message.
        if (!mobileNumber.equals("") && mobileNumber.length() != 0) {
            if ((mobnolength == 10) && resphone) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("phone", mobileNumber);
                    // PWD sends type verifyPWD, and any other method sends an empty type.
                    if (method.equals("PWD")) {
                        json.put("type", "verifyPWD");
                    } else {
                        json.put("type", "");
                    }
                    // Saved before the request goes out; the result of this save is not checked.
                    PrefsStore.setUser(context, json);
                    String url = "https://retail.store.example/mystore/api/Customerapi/resendotp";
                    postToServer(context, url, json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            } else
                AppUtils.showStyledToast(context, getResources().getString(R.string.invalid_mobile_number));
        } else {
            AppUtils.showStyledToast(context, getResources().getString(R.string.mobile_field_blank));
        }
    }

    private void initViews() {

        // Requires the fragment to be attached to a FragmentActivity when the view is created.
        fragmentManager = getActivity().getSupportFragmentManager();
        LinearLayout registerLayout = rootView.findViewById(R.id.registerLayout);
        mobileInput = rootView.findViewById(R.id.loginMobileNumber);
        loginButton = rootView.findViewById(R.id.loginBtn);
        createAccountView = rootView.findViewById(R.id.createAccount);
        JSONObject userInfo = PrefsStore.getUser(context);

    }

    private void setListeners() {
        loginButton.setOnClickListener(this);
        createAccountView.setOnClickListener(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log("Start logging!");
        crashlytics.setUserId("id-99999");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.createAccount:

                // Replaces the container with the sign-up form without adding to the back stack.
                fragmentManager
                        .beginTransaction()
                        .setCustomAnimations(R.anim.right_enter, R.anim.left_out)
                        .replace(R.id.frameContainer, new SignUpFragment(), "SignUp_Fragment")
                        .commit();
                break;
            case R.id.loginBtn:
                resendOtp();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.verify_layout, container, false);
        if (getArguments() != null) {
            // method is set only when TYPE is nextStepSkipped; otherwise it stays empty.
            if (getArguments().containsKey("TYPE") && getArguments().getString("TYPE", null) != null) {


                if (getArguments().getString("TYPE").equals("nextStepSkipped")) {
                    Log.d("oncalled", getArguments().getString("TYPE"));
                    Log.d("oncalled", getArguments().getString("METHOD"));
                    method = getArguments().getString("METHOD");
                }
            }
        }
        // Views are found before setListeners attaches handlers to them.
        initViews();
        setListeners();
        return rootView;
    }
}
