/*
 * Robolectric tests open the online-orders, help, contact and admin screens through the catalogue
 * activity's drawer actions and check what each one shows and does. screen() reads the fragment
 * currently in frameLayout, so each test navigates first and then settles. close() dismisses any
 * popup window that is still open before the shop is closed.
 */
package com.fenbetia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenbetia.Activity.ActivityContent;
import com.fenbetia.Activity.Shop;
import com.galla.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.model.SalesOrder;

/** Online orders, help, contact us and the admin panel, each as the drawer opens it. */
@RunWith(RobolectricTestRunner.class)
public class OnlineHelpTest {

    private Shop shop;
    private ActivityContent main;

    @Before
    public void open() throws Exception {
        shop = new Shop().signedIn().licensed();
        main = Drawer.catalogue();
    }

    @After
    public void close() throws Exception {
        // The application shadow keeps the latest popup window. Dismissing it here keeps a popup
        // from outliving this test's activity.
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null) {
            popup.dismiss();
        }
        shop.close();
    }

    /**
     * Looked up afresh on each call because every navigation puts a new fragment in frameLayout.
     */
    private View screen() {
        return main.getSupportFragmentManager().findFragmentById(R.id.frameLayout).getView();
    }

    @Test
    public void onlineOrdersAreListedBilledAndTheStoreUrlShared() {
        main.onOnlineOrdersPressed(null);
        Shop.settle();
        RecyclerView list = screen().findViewById(R.id.online_orders_recycler_view);
        // The adapter is filled from the server, so this waits for a first item. The explicit
        // measure and layout at 1080×4000 then make the recycler bind holders for
        // findViewHolderForAdapterPosition.
        Shop.idleUntil(() -> list.getAdapter().getItemCount() > 0);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        // Checks the customer name shown on the first order row.
        assertTrue(((TextView) row.findViewById(R.id.cName)).getText().toString().contains("Farhan"));

        // Share starts a chooser. The intent it wraps carries the store link, built with store
        // code CM1001, as EXTRA_TEXT.
        screen().findViewById(R.id.Share).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://retail.shop.example/mystore/CM1001/MR", shared.getStringExtra(Intent.EXTRA_TEXT));

        // Continuing an online order opens BillingFragment with TYPE ONLINE and the order as a
        // serializable argument. The order carries online id W-9001 and two cart lines.
        row.findViewById(R.id.continueSale).performClick();
        Shop.settle();
        BillingFragment billing = (BillingFragment) main.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        assertEquals("ONLINE", billing.getArguments().getString("TYPE"));
        SalesOrder order = (SalesOrder) billing.getArguments().getSerializable("order");
        assertEquals("W-9001", order.getOnlineOrderId());
        assertEquals(2, order.getCartItems().size());
    }

    @Test
    public void helpSwitchesBetweenQuestionsAndContact() {
        main.onMenuHelpPressed(null);
        Shop.settle();
        // The contact and FAQ buttons switch which container is visible. One becomes VISIBLE while
        // the other is GONE.
        screen().findViewById(R.id.help_btn_contact_relative_layout).performClick();
        assertEquals(View.VISIBLE, screen().findViewById(R.id.container_contact_us).getVisibility());
        assertEquals(View.GONE, screen().findViewById(R.id.container_faq).getVisibility());
        screen().findViewById(R.id.help_btn_faq_relative_layout).performClick();
        assertEquals(View.VISIBLE, screen().findViewById(R.id.container_faq).getVisibility());
    }

    @Test
    public void aContactMessageReachesTheStandIn() {
        main.onMenuContactUsPressed(null);
        Shop.settle();
        // The screen shows the company email before any input is given.
        assertEquals("help@retail.shop.example", ((TextView) screen().findViewById(R.id.company_email)).getText().toString());
        ((EditText) screen().findViewById(R.id.full_name)).setText("Asha Rao");
        ((EditText) screen().findViewById(R.id.email)).setText("asha@corner.in");
        ((EditText) screen().findViewById(R.id.message)).setText("Please call me about the printer.");
        // Sending is asynchronous, so the test waits until a toast exists. That toast repeats the
        // sender's name and email.
        screen().findViewById(R.id.sendMessage).performClick();
        Shop.idleUntil(() -> ShadowToast.getLatestToast() != null);

        assertEquals("Thank you, Asha Rao. We will write to you at asha@corner.in.", Shop.toast());
    }

    @Test
    public void aContactMessageWithoutItsEmailIsRefused() {
        main.onMenuContactUsPressed(null);
        Shop.settle();
        ((EditText) screen().findViewById(R.id.full_name)).setText("Asha Rao");
        ((EditText) screen().findViewById(R.id.message)).setText("Hello");
        // With the email left empty, sending shows only the all_field_required toast.
        screen().findViewById(R.id.sendMessage).performClick();

        assertEquals(main.getString(R.string.all_field_required), Shop.toast());
    }

    @Test
    public void theAdminPanelOpensTheStoreUrlWithTheBridge() {
        main.onAdminAccessPressed(null);
        Shop.settle();
        WebView web = screen().findViewById(R.id.webView);

        // The admin WebView loads the server URL and registers a JsBridge under the name Android.
        assertEquals(shop.server.url(), shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getJavascriptInterface("Android") instanceof app.util.JsBridge);

        // A link under the server URL loads inside the WebView. A link elsewhere starts an
        // activity with that URL as its data, and the last loaded URL stays the help page.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, shop.server.url() + "page/help");
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://elsewhere.example/");
        assertEquals(shop.server.url() + "page/help", shadowOf(web).getLastLoadedUrl());
        assertEquals("https://elsewhere.example/", shadowOf(main).getNextStartedActivity().getDataString());
    }
}
