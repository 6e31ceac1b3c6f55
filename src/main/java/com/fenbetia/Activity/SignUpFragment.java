/*
 * Collects name, email, mobile, password, business category and company name for a new account. It
 * checks them in a fixed order, saves them locally, then posts them to the create-account
 * endpoint. onCreateView binds the views, fills the business-type spinner from AppUtils, and then
 * registers this fragment as the click listener for five controls. A successful reply asks the
 * host ActivitySignUp to show the OTP screen with TYPE "nextStepSkipped" and METHOD "NORMAL",
 * which ForgotOtpFragment turns into an empty request type. The terms and privacy links each open
 * a web page inside an alert dialog.
 */
package com.fenbetia.Activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.galla.app.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import app.network.ApiRequest;
import app.network.JsonCallback;
import app.util.AppUtils;
import app.util.PrefsStore;

public class SignUpFragment extends Fragment implements View.OnClickListener {
    private View rootView;
    private EditText firstNameField;
    private EditText emailField;
    private EditText mobileNumberField;
    private TextView alreadyUserText;
    private TextView readTermsText;
    private TextView readPrivacyText;
    private Button signUpButton;
    private EditText passwordField;
    private CheckBox termsCheckBox;
    private Spinner businessTypeSpinner;
    private EditText companyNameField;
    /**
     * Static, so it is shared by every instance of this fragment. Each valid submit writes all six
     * keys into it before handing it to PrefsStore.setUser.
     */
    private static JSONObject formJson = new JSONObject();
    ImageView showPasswordButton;
    private Context context;
    private FirebaseCrashlytics crashlytics;

    /**
     * Must run after initViews, because every view field is null until then.
     */
    private void setListeners() {
        signUpButton.setOnClickListener(this);
        alreadyUserText.setOnClickListener(this);
        readTermsText.setOnClickListener(this);
        readPrivacyText.setOnClickListener(this);
        showPasswordButton.setOnClickListener(this);
    }

    private void initViews() {
        companyNameField = rootView.findViewById(R.id.companyName);
        passwordField = rootView.findViewById(R.id.passwordText);
        // The spinner's entries come from AppUtils. The entry "None" is refused later by
        // validateAndSubmit, so it is expected to mean no choice made.
        List<String> categories = AppUtils.getBusinessCategories(context);
        businessTypeSpinner = rootView.findViewById(R.id.businessType);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, categories);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        businessTypeSpinner.setAdapter(dataAdapter);
        firstNameField = rootView.findViewById(R.id.firstName);
        emailField = rootView.findViewById(R.id.email);
        mobileNumberField = rootView.findViewById(R.id.mobileNumber);
        signUpButton = rootView.findViewById(R.id.signUpBtn);
        alreadyUserText = rootView.findViewById(R.id.already_user);
        SpannableString content = new SpannableString(getResources().getString(R.string.account_already_login));
        // The span covers the whole string, from index 0 to its length, so the entire label is
        // underlined. The terms and privacy labels below follow the same pattern.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        alreadyUserText.setText(content);

        // Terms and conditions
        termsCheckBox = rootView.findViewById(R.id.terms_conditions);
        readTermsText = rootView.findViewById(R.id.readTermsConditions);
        SpannableString termsText = new SpannableString(getResources().getString(R.string.read_terms_conditions));
        termsText.setSpan(new UnderlineSpan(), 0, termsText.length(), 0);
        readTermsText.setText(termsText);
        readPrivacyText = rootView.findViewById(R.id.readPrivacyPolicy);
        SpannableString privacyPolicy = new SpannableString(getResources().getString(R.string.privacy_policy_read));
        privacyPolicy.setSpan(new UnderlineSpan(), 0, privacyPolicy.length(), 0);
        readPrivacyText.setText(privacyPolicy);
        showPasswordButton = rootView.findViewById(R.id.show_pass_btn);
    }

    /**
     * Compares against the shared PasswordTransformationMethod instance. When the field is masked,
     * it switches to HideReturnsTransformationMethod, which shows the text; any other state puts
     * the mask back. Each tap on the eye button flips it once.
     */
    private void togglePasswordVisibility() {
        if (passwordField.getTransformationMethod().equals(PasswordTransformationMethod.getInstance()))
            passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        else
            passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    /**
     * Builds an alert dialog whose content is a WebView showing the terms page, with a single
     * cancel button that closes it.
     */
    private void showTermsAndConditions() {
        final AlertDialog.Builder termsDialogBuilder = new AlertDialog.Builder(context);
        WebView webView = new WebView(getActivity());
        webView.loadUrl("https://merchants.store.example/page/terms");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                final AlertDialog.Builder sslDialogBuilder = new AlertDialog.Builder(context);
                String message = "SSL Certificate error.";
                switch (error
                        .getPrimaryError()) {
                    case SslError.SSL_UNTRUSTED:
                        message = "The certificate authority is not trusted.";
                        break;
                    case SslError.SSL_EXPIRED:
                        message = "The certificate has expired.";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        message = "The certificate Hostname mismatch.";
                        break;
                    case SslError.SSL_NOTYETVALID:
                        message = "The certificate is not yet valid.";
                        break;
                }
                message += " Do you want to continue anyway?";
                sslDialogBuilder.setTitle("SSL Certificate Error");
                sslDialogBuilder.setMessage(message);
                sslDialogBuilder.setPositiveButton("continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.proceed();
                    }
                });
                sslDialogBuilder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                final AlertDialog sslDialog = sslDialogBuilder.create();
                sslDialog.show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String request) {
                view.loadUrl(request);
                return true;
            }
        });
        termsDialogBuilder.setView(webView);
        termsDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        termsDialogBuilder.show();
    }

    /**
     * Mirrors showTermsAndConditions for the privacy page, with the same certificate-error dialog
     * and link handling. A change to either behaviour has to be made in both methods.
     */
    private void showPrivacyPolicy() {
        final AlertDialog.Builder privacyDialogBuilder = new AlertDialog.Builder(context);
        WebView webView = new WebView(getActivity());
        webView.loadUrl("https://merchants.store.example/page/privacy");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                final AlertDialog.Builder sslDialogBuilder = new AlertDialog.Builder(context);
                String message = "SSL Certificate error.";
                switch (error
                        .getPrimaryError()) {
                    case SslError.SSL_UNTRUSTED:
                        message = "The certificate authority is not trusted.";
                        break;
                    case SslError.SSL_EXPIRED:
                        message = "The certificate has expired.";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        message = "The certificate Hostname mismatch.";
                        break;
                    case SslError.SSL_NOTYETVALID:
                        message = "The certificate is not yet valid.";
                        break;
                }
                message += " Do you want to continue anyway?";
                sslDialogBuilder.setTitle("SSL Certificate Error");
                sslDialogBuilder.setMessage(message);
                sslDialogBuilder.setPositiveButton("continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.proceed();
                    }
                });
                sslDialogBuilder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                final AlertDialog sslDialog = sslDialogBuilder.create();
                sslDialog.show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String request) {
                view.loadUrl(request);
                return true;
            }
        });
        privacyDialogBuilder.setView(webView);
        privacyDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        privacyDialogBuilder.show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for toasts, resources, dialogs and the request, including use inside network
        // callbacks.
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logs a start message and sets a fixed user id on the crash reporter before any view
        // exists.
        crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log("Start logging!");
        crashlytics.setUserId("id-99999");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.signuplayout, container, false);
        initViews();
        setListeners();
        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.already_user:
                // CLEAR_TOP removes activities above an existing login activity in the task. The
                // host activity is then finished so that back does not return to sign-up.
                Intent intent = new Intent(getActivity(), ActivityLogin.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getActivity().startActivity(intent);
                getActivity().finish();
                break;
            case R.id.signUpBtn:
                validateAndSubmit();
                break;
            case R.id.readTermsConditions:
                showTermsAndConditions();
                break;

            case R.id.readPrivacyPolicy:
                showPrivacyPolicy();
                break;
            case R.id.show_pass_btn:
                togglePasswordVisibility();
                break;
        }
    }

    /**
     * Runs the checks in order, and the first failure shows one toast and stops. Email comes
     * first: an empty email is allowed, but a non-empty one must contain a pattern match. Next
     * come non-empty name, company and mobile, the terms box, a 10-character mobile number
     * accepted by Patterns.PHONE, a non-empty password, and a business type other than "None".
     */
    private void validateAndSubmit() {
        String firstName = firstNameField.getText().toString();
        String email = emailField.getText().toString();
        String mobile = mobileNumberField.getText().toString();
        Pattern p = Pattern.compile("\\b[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}\\b");
        Matcher m = p.matcher(email);
        String password = passwordField.getText().toString();
        String business_type = String.valueOf(businessTypeSpinner.getSelectedItem());
        String company_name = companyNameField.getText().toString();
        boolean phoneVerify = Patterns.PHONE.matcher(mobileNumberField.getText().toString()).matches();
        int mobileLength = mobileNumberField.getText().length();
        if (!email.matches("") && !m.find()) {
            AppUtils.showStyledToast(context, getResources().getString(R.string.email_id_incorrect));
            return;
        }
        if (firstName.equals("") || firstName.length() == 0 ||
                company_name.equals("") || company_name.length() == 0 ||
                mobile.equals("") || mobile.length() == 0) {
            AppUtils.showStyledToast(context, "All Field are Required");
        } else if (!termsCheckBox.isChecked()) {
            AppUtils.showStyledToast(context, "Please Select terms and conditions");
        } else if (mobileLength != 10 || !phoneVerify) {
            AppUtils.showStyledToast(context, getResources().getString(R.string.invalid_mobile_number));
        } else if (password.equals("") || password.length() == 0) {
            AppUtils.showStyledToast(context, getResources().getString(R.string.all_field_required));
        } else if (business_type.equals("None")) {
            AppUtils.showStyledToast(context, getResources().getString(R.string.blank_business_type_msg));
        } else {

            try {
                formJson.put("name", firstName);
                formJson.put("email", email);
                formJson.put("phone", mobile);
                formJson.put("password", password);
                formJson.put("business_type", business_type);
                formJson.put("company_name", company_name);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            // The user is saved locally before anything is sent. ForgotOtpFragment later reads the
            // phone from this stored user. If saving returns false, no request is made.
            boolean result = PrefsStore.setUser(context, formJson);
            if (result) {
                // A fresh object carries the same six fields as the request body, kept apart from
                // the shared static formJson.
                JSONObject postJson = new JSONObject();
                try {
                    postJson.put("name", firstName);
                    postJson.put("email", email);
                    postJson.put("phone", mobile);
                    postJson.put("password", password);
                    postJson.put("business_type", business_type);
                    postJson.put("company_name", company_name);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                submitToServer(context, "https://retail.store.example/mystore/api/Customerapi/createNew", postJson);
            } else {
                AppUtils.showStyledToast(context, getResources().getString(R.string.something_went_wrong_error));
            }
        }

    }

    /**
     * Posts the form with ApiRequest. No button is disabled here, so each tap on sign-up that
     * passes validation sends its own request.
     */
    private void submitToServer(Context context, String url, JSONObject postJson) {
        try {
            // the request body holds the password, so only the target is logged
            Log.d("oncalled", "onSuccess: " + url);
            new ApiRequest(this.context, url, "POST", postJson, new JsonCallback() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d("oncalled", "onSuccess: " + response.toString());
                    try {
                        // A response without a success key, or a failed one without msg, throws
                        // JSONException. That exception is only printed, so the user sees no
                        // message.
                        if (response.getBoolean("success")) {
                            Bundle bundle = new Bundle();
                            bundle.putString("TYPE", "nextStepSkipped");
                            // ForgotOtpFragment reads METHOD into its otpType. Since "NORMAL" is
                            // not "PWD", its validate request goes out with an empty type and a
                            // successful reply leads to the store-code path.
                            bundle.putString("METHOD", "NORMAL");
                            if (getActivity() instanceof ActivitySignUp)
                                ((ActivitySignUp) getActivity()).showSubmitOtpFragment(bundle);
                        } else {
                            AppUtils.showStyledToast(context, response.getString("msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Exception error) {
                    Log.e("oncalled", "onFailure: ", error);
                    AppUtils.showStyledToast(context, context.getResources().getString(R.string.network_error_msg));
                }
            });
        } catch (Exception e) {
            Log.e("oncalled", "displayServer: error:", e);
            AppUtils.showStyledToast(context, getResources().getString(R.string.something_went_wrong_error));
        }
    }
}
