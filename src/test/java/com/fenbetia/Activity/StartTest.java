/*
 * Checks the start of the app against a Shop that is opened before each test and closed after it.
 * A login as the seeded owner stores the store info and the user and opens ActivityContent, while
 * a wrong password shows the server's message and keeps the login open with no user saved.
 * ActivityContent sends a signed-in but unlicensed user to PaymentActivity and shows
 * BillingFragment to a licensed one. The splash screen opens the login when no user is stored.
 */
package com.fenbetia.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.galla.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.util.PrefsStore;
import com.fenbetia.view.BillingFragment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Shop shop;

    @Before
    public void open() throws Exception {
        shop = new Shop();
    }

    @After
    public void close() throws Exception {
        shop.close();
    }

    /**
     * Types the seeded store code and owner with the given password and presses the button,
     * returning without waiting so that each test chooses what to wait for.
     */
    private static ActivityLogin logIn(String password) {
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        ((EditText) login.findViewById(R.id.login_store_code)).setText("CM1001");
        ((EditText) login.findViewById(R.id.login_username)).setText("owner");
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    @Test
    public void aLoginKeepsTheUserAndOpensTheMainScreen() throws Exception {
        ActivityLogin login = logIn("owner123");
        // The login finishes only after the server answers, so waiting on isFinishing makes sure
        // the preferences are written before they are read.
        Shop.idleUntil(login::isFinishing);

        assertEquals("CM1001", PrefsStore.getStoreInfo(shop.context).getString("store_code"));
        // The stored URL must equal the Shop server's own, which shows the store data came from
        // the login answer.
        assertEquals(shop.server.url(), PrefsStore.getStoreInfo(shop.context).getJSONObject("data").getString("url"));
        assertTrue(PrefsStore.getUser(shop.context).getBoolean("isLoggedIn"));
        assertEquals(ActivityContent.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndStays() {
        ActivityLogin login = logIn("wrong");
        // A wrong password never finishes the activity, so the wait is for the first toast
        // instead.
        Shop.idleUntil(() -> ShadowToast.getLatestToast() != null);

        assertEquals("Wrong username or password.", Shop.toast());
        assertFalse(login.isFinishing());
        assertNull(PrefsStore.getUser(shop.context));
    }

    @Test
    public void theLicenceGateRefusesAndOpensThePlans() throws Exception {
        shop.signedIn();
        ActivityContent main = Robolectric.buildActivity(ActivityContent.class).setup().get();

        // The gate decides during setup, so the redirect is already recorded without idling the
        // looper.
        assertEquals(PaymentActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void behindAPassedCheckTheMainScreenShowsBilling() throws Exception {
        shop.signedIn().licensed();
        ActivityContent main = Robolectric.buildActivity(ActivityContent.class).setup().get();
        // Two seconds of looper time let posted work, such as the fragment transaction, run before
        // the fragment is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertFalse(main.isFinishing());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frameLayout) instanceof BillingFragment);
    }

    @Test
    public void theSplashScreenOpensTheLoginWithoutAUser() {
        Robolectric.buildActivity(SplashScreen.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // The splash screen's intent is read from the application's shadow, because the activity
        // itself was not kept.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivityLogin.class.getName(), next.getComponent().getClassName());
    }
}
