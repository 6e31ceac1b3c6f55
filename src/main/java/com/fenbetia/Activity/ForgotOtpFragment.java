/*
 * Runs the OTP step of sign-up or password recovery. It shows the stored phone number, takes a
 * six-digit code and posts it for validation, and allows a resend only after a 60-second
 * countdown. onCreateView reads an optional TYPE/METHOD argument pair into otpType, then binds
 * views, attaches listeners and starts the countdown, in that order, because each later step uses
 * views found by initViews. A successful validation either opens the change-password screen or
 * passes the returned store code to the host ActivitySignUp. A resend goes through the Volley
 * queue and restarts the countdown when it succeeds.
 */
package com.fenbetia.Activity;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galla.app.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.VolleyError;
import com.android.volley.Response;
import app.network.ApiRequest;
import app.network.JsonCallback;
import com.android.volley.toolbox.JsonObjectRequest;
import request.VolleySingleton;
import app.util.AppUtils;
import app.util.PrefsStore;

public class ForgotOtpFragment extends Fragment implements View.OnClickListener {
    /**
     * Static, like the view fields below, so these hold the views of the instance whose
     * onCreateView ran last.
     */
    private static View rootView;
    private static EditText otpField;
    private static TextView registeredPhoneText;
    private static TextView verifyButton;
    private static TextView resendButton;
    /**
     * Stays empty unless the arguments carry TYPE "nextStepSkipped". Only the value "PWD" changes
     * the request type to verifyPWD; any other value sends an empty type.
     */
    String otpType = "";
    private Context context;
    private PopupWindow popupWindow;
    private FirebaseCrashlytics crashlytics;
    /**
     * Set in initViews from the stored user and sent as the phone field of both the validate and
     * the resend requests.
     */
    private static String phoneNumber;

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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.submit_otp, container, false);
        // The checks short-circuit, so a missing bundle, a missing TYPE key or a null TYPE leaves
        // otpType empty.
        if (getArguments() != null && getArguments().containsKey("TYPE") && getArguments().getString("TYPE", null) != null)
            if (getArguments().getString("TYPE").equals("nextStepSkipped")) {
                Log.d("oncalled", getArguments().getString("TYPE"));
                Log.d("oncalled", getArguments().getString("METHOD"));
                otpType = getArguments().getString("METHOD");
            }
        initViews();
        setListeners();
        startResendCountdown();
        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.forgot_button:
                verifyOtp();
                break;
            // Reachable only after the countdown's onFinish makes the button clickable again. This
            // works because startResendCountdown runs after setListeners, and setOnClickListener
            // would otherwise turn clicking back on.
            case R.id.resendOtp:
                // setPaintFlags replaces every paint flag with the underline. A successful resend
                // later sets ANTI_ALIAS_FLAG alone, which removes the underline again.
                resendButton.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
                resendOtp();
        }
    }

    /**
     * Disables the verify button while the request is in flight. Every failure path re-enables it:
     * success false, an unreadable response, a network error, or an exception while building the
     * request. The success paths leave it disabled because the screen changes.
     */
    private void submitOtpRequest(Context context, String url, JSONObject postJson) {
        verifyButton.setEnabled(false);
        try {
            // the request body holds the OTP, so only the target is logged
            Log.d("oncalled", "onSuccess: " + url);
            new ApiRequest(this.context, url, "POST", postJson, new JsonCallback() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d("oncalled", "onSuccess: " + response.toString());
                    try {
                        if (response.getBoolean("success")) {
                            // postJson is the body built in verifyOtp, so its type picks the
                            // branch. verifyPWD forwards the entered OTP as METHOD to the
                            // change-password screen. Any other type expects store_code in the
                            // response; if that key is absent, a JSONException re-enables the
                            // button.
                            if (postJson.getString("type").equals("verifyPWD")) {
                                Bundle bundle = new Bundle();
                                bundle.putString("TYPE", "nextStepSkipped");
                                bundle.putString("METHOD", postJson.getString("otp"));
                                Log.d("oncalled", "onSuccess: " + url);
                                // When the host is not ActivitySignUp, nothing navigates and the
                                // button stays disabled.
                                if (getActivity() instanceof ActivitySignUp)
                                    ((ActivitySignUp) getActivity()).showChangePasswordFragment(bundle);
                            } else {
                                proceedWithStoreCode(response.getString("store_code"));
                            }
                        } else {
                            AppUtils.showStyledToast(context, response.getString("msg"));
                            verifyButton.setEnabled(true);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        verifyButton.setEnabled(true);
                    }
                }

                @Override
                public void onError(Exception error) {
                    Log.e("oncalled", "onFailure: ", error);
                    AppUtils.showStyledToast(context, context.getResources().getString(R.string.network_error_msg));
                    verifyButton.setEnabled(true);
                }
            });
        } catch (Exception e) {
            Log.e("oncalled", "displayServer: error:", e);
            AppUtils.showStyledToast(context, getResources().getString(R.string.something_went_wrong_error));
            verifyButton.setEnabled(true);
        }
    }

    private void initViews() {
        otpField = rootView.findViewById(R.id.forgotPasswordOtp);
        registeredPhoneText = rootView.findViewById(R.id.registered_emailid_text);
        verifyButton = rootView.findViewById(R.id.forgot_button);
        resendButton = rootView.findViewById(R.id.resendOtp);
        PrefsStore.getUser(context);
        try {
            // Any exception while reading the stored user or its phone key falls back to a single
            // space. The label and the request bodies still get a value.
            phoneNumber = PrefsStore.getUser(context).getString("phone");
        } catch (Exception e) {
            phoneNumber = " ";
        }
        String number = getResources().getString(R.string.Otp_sent_to_number);
        String registeredNumber = number + " " + phoneNumber;
        registeredPhoneText.setText(registeredNumber);
    }

    private void startResendCountdown() {
        final TextView time = rootView.findViewById(R.id.counttime);
        resendButton.setClickable(false);
        // 60 seconds, ticking once per second
        new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
                // Integer division drops the fraction, so 42,500 ms remaining shows as 42.
                time.setText(context.getResources().getString(R.string.seconds_remaining) + millisUntilFinished / 1000);//set Countdown time to text view
            }

            public void onFinish() {//allow resending again once the countdown is over
                time.setText("");//when the time get finished clear the textview
                // Restores clicking that was switched off at the start of the countdown.
                resendButton.setClickable(true);
            }
        }.start();
    }

    private void proceedWithStoreCode(String user_id) {
        if (getActivity() instanceof ActivitySignUp)
            ((ActivitySignUp) getActivity()).showRegistrationSuccessFragment(user_id);
    }

    private void setListeners() {
        verifyButton.setOnClickListener(this);
        resendButton.setOnClickListener(this);
    }

    /**
     * Sends the phone and the same type rule as verifyOtp. Method 1 is Volley's POST constant. On
     * success it clears the underline and starts a fresh 60-second lock.
     */
    private void resendOtp() {
        JSONObject params = new JSONObject();
        try {
            params.put("phone", phoneNumber);
            params.put("type", otpType.equals("PWD") ? "verifyPWD" : "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(1, "https://retail.store.example/mystore/api/Customerapi/resendotp", params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getBoolean("success")) {
                                resendButton.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
                                startResendCountdown();
                            } else {
                                // On success false the failure is only logged. The button stays
                                // clickable and keeps its underline.
                                Log.e("error sync", response.toString());
                            }
                        } catch (Exception e) {
                            Log.e("json sync", response.toString());
                            AppUtils.showStyledToast(context, context.getResources().getString(R.string.something_went_wrong_error));
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
                AppUtils.showStyledToast(context, context.getResources().getString(R.string.network_error_msg));
            }
        });

        VolleySingleton.getInstance(context).addToRequestQueue(jsonObjectRequest);
    }

    private void verifyOtp() {
        String otp = otpField.getText().toString();
        // Empty input gets the blank-OTP message, exactly six characters are posted, and any other
        // length gets the incorrect-OTP message. For example, "12345" is refused and "123456" is
        // sent. Digits are not checked here.
        if (otp.equals("") || otp.length() == 0) {
            AppUtils.showStyledToast(context, getResources().getString(R.string.forgot_otp_blank_error));
        } else if (otp.length() == 6) {
            try {
                JSONObject jsonBody = new JSONObject();
                jsonBody.put("otp", otp);
                jsonBody.put("phone", phoneNumber);
                jsonBody.put("type", otpType.equals("PWD") ? "verifyPWD" : "");
                submitOtpRequest(context, "https://retail.store.example/mystore/api/Customerapi/validateotp", jsonBody);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            AppUtils.showStyledToast(context, getResources().getString(R.string.incorret_otp));
        }
    }

}
