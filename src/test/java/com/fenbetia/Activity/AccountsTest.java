/*
 * Drives the account screens that ActivityLogin's links start, under Robolectric. Each test types
 * into fields and clicks buttons as a user would, then asserts on the fragment, toast, dialog or
 * next activity that results. Each test opens its own Shop before it runs and closes it
 * afterwards; that Shop's server reports the one-time password sent to a mobile number, and the
 * tests type it back in. Screens are reached through follow, which reads the intent the current
 * activity started and builds that activity. Each step is awaited by checking shown, which reports
 * the fragment in R.id.frameContainer.
 */
package com.fenbetia.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galla.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

/** The account jobs that ActivityLogin's links start: sign-up, forgot password, account request. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * One number serves three roles: the sign-up mobile, the key for reading the OTP the server
     * sent, and the username of the login that follows.
     */
    private static final String PHONE = "9811122233";

    private Shop shop;

    @Before
    public void open() throws Exception {
        shop = new Shop();
    }

    @After
    public void close() throws Exception {
        shop.close();
    }

    /** Follows the link of the login screen to the screen it starts. */
    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        // Robolectric hands out each started intent once. If nothing was started, next is null and
        // the next line fails with a NullPointerException rather than an assertion message.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static Fragment shown(FragmentActivity activity) {
        // Returns null while no fragment is attached to the container, so the instanceof checks in
        // the wait conditions stay false until one is.
        return activity.getSupportFragmentManager().findFragmentById(R.id.frameContainer);
    }

    /** Types into a field as a user does: the field takes the focus (Robolectric's activity keeps it apart). */
    private static void type(Activity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        shadowOf(activity).setCurrentFocus(field);
        field.setText(text);
    }

    private static ActivitySignUp openSignUp() {
        // The link handler is called directly, with a null view in place of the clicked one.
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        login.onSignUpPressed(null);
        return follow(login, ActivitySignUp.class);
    }

    /**
     * Fills every sign-up field with valid values, picks business type position 4, ticks the terms
     * box and submits. Only the company varies, so an empty name tests the required-field check on
     * its own.
     */
    private static ActivitySignUp signUpForm(String company) {
        ActivitySignUp signUp = openSignUp();
        type(signUp, R.id.firstName, "Meena Shah");
        type(signUp, R.id.email, "meena@shop.in");
        type(signUp, R.id.mobileNumber, PHONE);
        type(signUp, R.id.passwordText, "meena123");
        type(signUp, R.id.companyName, company);
        ((Spinner) signUp.findViewById(R.id.businessType)).setSelection(4);
        ((CheckBox) signUp.findViewById(R.id.terms_conditions)).setChecked(true);
        signUp.findViewById(R.id.signUpBtn).performClick();
        return signUp;
    }

    private static String wrong(String otp) {
        // Gives a different six-digit code by adding one and wrapping. For example, 123456 gives
        // 123457, and 999999 gives 1000000 % 1000000 = 0, formatted as 000000. Locale.ROOT keeps
        // the digits ASCII whatever the default locale is.
        return String.format(Locale.ROOT, "%06d", (Integer.parseInt(otp) + 1) % 1000000);
    }

    @Test
    public void aSignUpShowsTheNewStoreCodeWhichLogsIn() {
        ActivitySignUp signUp = signUpForm("Meena Stores");
        // The OTP is read from shop.server only once the screen has reached ForgotOtpFragment,
        // after the form has been submitted.
        Shop.idleUntil(() -> shown(signUp) instanceof ForgotOtpFragment);
        type(signUp, R.id.forgotPasswordOtp, shop.server.otpSentTo(PHONE));
        signUp.findViewById(R.id.forgot_button).performClick();
        Shop.idleUntil(() -> shown(signUp) instanceof StoreCodeFragment);

        String shownCode = ((TextView) signUp.findViewById(R.id.store_code_text_msg)).getText().toString();
        // Takes the text after the last space as the store code, so a message ending in " ME0001"
        // yields "ME0001". A message with no space yields the whole text.
        String code = shownCode.substring(shownCode.lastIndexOf(' ') + 1);
        assertTrue(shownCode, code.startsWith("ME"));
        signUp.findViewById(R.id.login_page).performClick();
        ActivityLogin login = follow(signUp, ActivityLogin.class);
        // Logs in with the shown code and the signed-up mobile and password. Success is judged by
        // the login finishing and starting ActivityContent.
        type(login, R.id.login_store_code, code);
        type(login, R.id.login_username, PHONE);
        type(login, R.id.login_password, "meena123");
        login.findViewById(R.id.login_button).performClick();
        Shop.idleUntil(login::isFinishing);
        assertEquals(ActivityContent.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSignUpWithoutItsCompanyIsRefused() {
        ActivitySignUp signUp = signUpForm("");

        // A refused form stays on SignUpFragment and shows the required-fields toast, and the
        // server holds no OTP for the number.
        assertEquals("All Field are Required", Shop.toast());
        assertTrue(shown(signUp) instanceof SignUpFragment);
        assertNull(shop.server.otpSentTo(PHONE));
    }

    @Test
    public void aWrongOtpShowsTheServersMessage() {
        ActivitySignUp signUp = signUpForm("Meena Stores");
        Shop.idleUntil(() -> shown(signUp) instanceof ForgotOtpFragment);
        // Sends a code one off from the real OTP, so it is wrong but still six digits.
        type(signUp, R.id.forgotPasswordOtp, wrong(shop.server.otpSentTo(PHONE)));
        signUp.findViewById(R.id.forgot_button).performClick();
        // The refusal appears as a toast, not as a fragment change, so the wait is on the toast
        // count.
        Shop.idleUntil(() -> ShadowToast.shownToastCount() > 0);

        assertEquals("Wrong OTP.", Shop.toast());
        assertTrue(shown(signUp) instanceof ForgotOtpFragment);
    }

    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        // Depth-first search. The loop runs only while the view is a ViewGroup, so a leaf that is
        // not a WebView falls through to null. The first WebView in child order is returned.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void theTermsAndPrivacyPagesOpen() {
        ActivitySignUp signUp = openSignUp();
        signUp.findViewById(R.id.readTermsConditions).performClick();
        // Each read link opens a dialog that holds a WebView. The latest dialog's decor view is
        // searched for it, and its last loaded URL is checked.
        WebView terms = webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertEquals("https://merchants.store.example/page/terms", shadowOf(terms).getLastLoadedUrl());
        // The second click opens a new dialog, so the latest dialog is fetched again instead of
        // reusing the first WebView.
        signUp.findViewById(R.id.readPrivacyPolicy).performClick();
        WebView privacy = webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertEquals("https://merchants.store.example/page/privacy", shadowOf(privacy).getLastLoadedUrl());
    }

    @Test
    public void aForgottenPasswordIsChangedAndTheNewOneLogsIn() {
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        // The forgot-password link also starts ActivitySignUp, but it opens on
        // VerifyMobileFragment instead of the sign-up form.
        login.onForgotPasswordPressed(null);
        ActivitySignUp signUp = follow(login, ActivitySignUp.class);
        Shop.idleUntil(() -> shown(signUp) instanceof VerifyMobileFragment);
        type(signUp, R.id.loginMobileNumber, "9800000001");
        signUp.findViewById(R.id.loginBtn).performClick();
        Shop.idleUntil(() -> shown(signUp) instanceof ForgotOtpFragment);
        type(signUp, R.id.forgotPasswordOtp, shop.server.otpSentTo("9800000001"));
        signUp.findViewById(R.id.forgot_button).performClick();
        Shop.idleUntil(() -> shown(signUp) instanceof ChangePasswordFragment);
        type(signUp, R.id.enterNewPwd, "asha2024");
        signUp.findViewById(R.id.submitBtn).performClick();
        // Submitting the new password finishes the screen and starts ActivityLogin, which follow
        // then builds.
        Shop.idleUntil(signUp::isFinishing);

        ActivityLogin again = follow(signUp, ActivityLogin.class);
        // Logging in with the new password shows that the change reached the server.
        type(again, R.id.login_store_code, "CM1001");
        type(again, R.id.login_username, "owner");
        type(again, R.id.login_password, "asha2024");
        again.findViewById(R.id.login_button).performClick();
        Shop.idleUntil(again::isFinishing);
        assertTrue(again.isFinishing());
    }

    @Test
    public void anAccountRequestIsSentAndItsPagesLoad() {
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        login.onAccountRequestPressed(null);
        ActivityAccountRequest request = follow(login, ActivityAccountRequest.class);
        type(request, R.id.account_request_user_name, "Kiran");
        type(request, R.id.account_request_user_email, "kiran@shop.example");
        type(request, R.id.account_request_user_mobile, "9822233344");
        type(request, R.id.account_request_store_name, "Kiran Mart");
        type(request, R.id.account_request_city, "Pune");
        type(request, R.id.account_request_pin, "411001");
        ((Spinner) request.findViewById(R.id.account_request_business_type)).setSelection(1);
        ((Spinner) request.findViewById(R.id.account_request_state)).setSelection(2);
        ((Spinner) request.findViewById(R.id.account_request_request_for)).setSelection(1);
        // After the spinners are moved off their first entries, the request handler is called
        // directly with a null view.
        request.onRequestPressed(null);
        // The answer is an AlertDialog whose message repeats the name and mobile typed above.
        Shop.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Thank you, Kiran. We will call you on 9822233344.", shadowOf(answer).getMessage().toString());

        // The user-name field is passed as the view the popup opens from.
        request.onPrivacyNoticePressed(request.findViewById(R.id.account_request_user_name));
        PopupWindow page = shadowOf(request.getApplication()).getLatestPopupWindow();
        TextView body = page.getContentView().findViewById(R.id.message_body);
        // The body shows the loading string until the page text arrives. The wait is therefore for
        // any other text, and the check after it only requires that text to be non-empty.
        Shop.idleUntil(() -> !body.getText().toString().equals(request.getString(R.string.loading)));
        assertFalse(body.getText().toString().isEmpty());
    }
}
