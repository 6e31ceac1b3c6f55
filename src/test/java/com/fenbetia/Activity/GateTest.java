/*
 * Opens the main shell with a signed-in, licensed Shop and checks the plan-expiry banner and the
 * licence calls the shell makes. banner writes a todays_due_data object into the stored user
 * before building the shell. answer searches the server's list of answered calls for what a route
 * returned.
 */
package com.fenbetia.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.Button;

import com.galla.app.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.PrefsStore;

/** Behind the licence gate: the plan banner, and the trial and store checks that the stand-in refuses. */
@RunWith(RobolectricTestRunner.class)
public class GateTest {

    private Shop shop;

    @Before
    public void open() throws Exception {
        shop = new Shop().signedIn().licensed();
    }

    @After
    public void close() throws Exception {
        shop.close();
    }

    /** The stand-in's answer to the route, once it has answered it (null if it never does). */
    public static JSONObject answer(Shop shop, String route) throws Exception {
        // A one-element array lets the lambda hand back its result, and the scan is repeated on
        // each idle pass until a match turns up.
        String[] found = new String[1];
        Shop.idleUntil(() -> {
            // The list is locked while it is streamed, so the scan does not overlap changes made
            // under the same lock.
            synchronized (shop.server.answered) {
                // Entries read "route body", and matching the route plus a space keeps a route
                // from matching a longer one it prefixes. For "retailerapi/isactive
                // {\"success\":false}", the text after the route and space is parsed as the
                // answer.
                shop.server.answered.stream().filter(call -> call.startsWith(route + " ")).findFirst().ifPresent(call -> found[0] = call);
            }
            return found[0] != null;
        });
        return found[0] == null ? null : new JSONObject(found[0].substring(route.length() + 1));
    }

    private Button banner(String days, String plan) throws Exception {
        JSONObject user = PrefsStore.getUser(shop.context);
        // The due data is saved before the shell is built, so the new shell reads it.
        PrefsStore.setUser(shop.context, user.put("todays_due_data", new JSONObject().put("success", true).put("days", days).put("pkg_type", plan)));
        return DrawerTest.main(null).findViewById(R.id.plan_expire);
    }

    @Test
    public void theBannerShowsTheTrialOrTheLastFiveDaysOfAPlan() throws Exception {
        // A trial shows the banner with 12 days left. A plan shows it with 4 days left but not
        // with 12. The expected texts keep two spaces on each side of the number.
        Button trial = banner("12", "Trial");
        assertEquals(View.VISIBLE, trial.getVisibility());
        assertEquals("Your trial expires in  12  days", trial.getText().toString());

        Button ending = banner("4", "Gold");
        assertEquals(View.VISIBLE, ending.getVisibility());
        assertEquals("Your plan expires in  4  days", ending.getText().toString());

        assertEquals(View.GONE, banner("12", "Gold").getVisibility());
    }

    @Test
    public void theBillingScreenAsksForTheTrialAndTheStoreAndTheStandInRefuses() throws Exception {
        ActivityContent main = DrawerTest.main(null);

        // Both calls are answered with success false, yet the shell does not finish.
        assertFalse(answer(shop, "retailerapi/trialcheck").getBoolean("success"));
        assertFalse(answer(shop, "retailerapi/isactive").getBoolean("success"));
        assertFalse(main.isFinishing());
    }
}
