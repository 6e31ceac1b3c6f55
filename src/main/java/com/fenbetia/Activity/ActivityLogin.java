/*
 * Signs in through two chained asynchronous requests: a store-code lookup on the panel, then a
 * login sent to the relative path api/user/login. The login runs only after the lookup succeeds
 * and the store info is saved in PrefsStore. A successful login saves the server's user object,
 * extended with what was typed, and replaces this screen with ActivityContent. Any failure shows a
 * toast and leaves the form as it was. The handlers that take a View also open the sign-up,
 * password-reset and account-request screens.
 */
package com.fenbetia.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.galla.app.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.network.ApiRequest;
import app.network.JsonCallback;
import app.util.AppUtils;
import app.util.PrefsStore;

/**
 * Signs a user in with store code, user name and password. The store code is looked up on the
 * central panel, whose answer gives the store's url (kept with the code as the store info); the
 * login then goes to that url and the answer is kept as the user.
 */
public class ActivityLogin extends BaseActivity {

    /**
     * The constant ends in "/" so that an endpoint name can be appended directly, as "getStoreUrl"
     * is below.
     */
    private static final String PANEL_URL = "https://api.shop.example/mcpanel/api/";

    private EditText storeCodeEdit, usernameEdit, passwordEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        storeCodeEdit = findViewById(R.id.login_store_code);
        usernameEdit = findViewById(R.id.login_username);
        passwordEdit = findViewById(R.id.login_password);
    }

    public void onLoginPressed(View view) {
        // The store code and user name are trimmed, but the password is not, so spaces typed in it
        // are sent as part of it.
        final String storeCode = storeCodeEdit.getText().toString().trim();
        final String username = usernameEdit.getText().toString().trim();
        final String password = passwordEdit.getText().toString();
        // If any field is empty, no request is made.
        if (storeCode.isEmpty() || username.isEmpty() || password.isEmpty()) {
            AppUtils.showStyledToast(this, getResources().getString(R.string.blank_login_msg));
            return;
        }
        try {
            JSONObject lookup = new JSONObject();
            lookup.put("store_code", storeCode);
            new ApiRequest(this, PANEL_URL + "getStoreUrl", "POST", lookup, new JsonCallback() {
                @Override
                public void onError(Exception e) {
                    Log.e("login", "store lookup", e);
                    AppUtils.showStyledToast(ActivityLogin.this, getResources().getString(R.string.network_error_msg));
                }

                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // When the server answers with success false, its own "msg" text is shown
                        // and login is not attempted.
                        if (!response.getBoolean("success")) {
                            AppUtils.showStyledToast(ActivityLogin.this, response.getString("msg"));
                            return;
                        }
                        JSONObject storeInfo = new JSONObject();
                        storeInfo.put("store_code", storeCode);
                        storeInfo.put("data", response.getJSONObject("data"));
                        // The store info is saved before login is called, so it is already stored
                        // when the second request is built.
                        PrefsStore.setStoreInfo(ActivityLogin.this, storeInfo);
                        // A JSONException thrown while login builds its credentials lands in the
                        // catch below and shows the generic error.
                        login(storeCode, username, password);
                    } catch (JSONException e) {
                        AppUtils.showStyledToast(ActivityLogin.this, getResources().getString(R.string.something_went_wrong_error));
                    }
                }
            });
        } catch (JSONException e) {
            // This is reached only if putting the store code into the lookup object fails; no
            // request has been sent at that point.
            e.printStackTrace();
        }
    }

    /**
     * Declared to throw instead of catching, so that any failure is reported by the lookup
     * callback that calls it.
     */
    private void login(final String storeCode, final String username, final String password) throws JSONException {
        JSONObject credentials = new JSONObject();
        credentials.put("username", username);
        credentials.put("pwd", password);
        credentials.put("storecode", storeCode);
        // No panel prefix is added to this path, unlike the store lookup.
        new ApiRequest(this, "api/user/login", "POST", credentials, new JsonCallback() {
            @Override
            public void onError(Exception e) {
                Log.e("login", "login", e);
                AppUtils.showStyledToast(ActivityLogin.this, getResources().getString(R.string.network_error_msg));
            }

            @Override
            public void onResponse(JSONObject user) {
                try {
                    if (!user.getBoolean("success")) {
                        AppUtils.showStyledToast(ActivityLogin.this, user.getString("msg"));
                        return;
                    }
                    // The entered credentials and store code are added to the server's answer
                    // before it is saved. Language "en" is the value LocaleHelper later reads from
                    // the stored user, and isLoggedIn is set to true.
                    user.put("username", username);
                    user.put("pwd", password);
                    user.put("store_code", storeCode);
                    user.put("language", "en");
                    user.put("isLoggedIn", true);
                    PrefsStore.setUser(ActivityLogin.this, user);
                    startActivity(new Intent(ActivityLogin.this, ActivityContent.class));
                    // finish removes the login screen, so going back from ActivityContent does not
                    // return to it.
                    finish();
                } catch (JSONException e) {
                    AppUtils.showStyledToast(ActivityLogin.this, getResources().getString(R.string.something_went_wrong_error));
                }
            }
        });
    }

    public void onForgotPasswordPressed(View view) {
        Intent intent = new Intent(this, ActivitySignUp.class);
        // Password reset reuses the sign-up screen, told by these two extras which flow to run.
        intent.putExtra("TYPE", "nextStepSkipped");
        intent.putExtra("METHOD", "PWD");
        startActivity(intent);
    }

    public void onSignUpPressed(View view) {
        startActivity(new Intent(this, ActivitySignUp.class));
    }

    public void onAccountRequestPressed(View view) {
        startActivity(new Intent(this, ActivityAccountRequest.class));
    }
}
