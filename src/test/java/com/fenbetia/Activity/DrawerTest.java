package com.fenbetia.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.galla.app.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.security.Permission;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import app.util.PrefsStore;
import com.fenbetia.view.*;

/** The main shell's drawer: each entry opens its screen, the rights hide entries, logout. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    private Shop shop;

    @Before
    public void open() throws Exception {
        shop = new Shop().signedIn().licensed();
        SaleSetupTest.catalogue(shop.context);
    }

    @After
    public void close() throws Exception {
        shop.close();
    }

    static ActivityContent main(Intent intent) {
        ActivityContent main = Robolectric.buildActivity(ActivityContent.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return main;
    }

    private static Object screen(ActivityContent main) {
        Object fragment = main.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        return fragment == null ? null : fragment.getClass();
    }

    /** Each handler of the drawer and the screen it opens. */
    private static final Map<String, Class<?>> SCREENS = new LinkedHashMap<>();
    static {
        SCREENS.put("onDashboardPressed", DashboardFragment.class);
        SCREENS.put("onProductButtonPressed", AllProductsFragment.class);
        SCREENS.put("onCustomerHistoryPressed", CustomerFragment.class);
        SCREENS.put("onMenuNewSalePressed", BillingFragment.class);
        SCREENS.put("onMenuReturnPressed", BillingFragment.class);
        SCREENS.put("onCreditNotePressed", BillingFragment.class);
        SCREENS.put("onMenuEditSalePressed", BillingFragment.class);
        SCREENS.put("onCancelSalesPressed", BillingFragment.class);
        SCREENS.put("onMenuSuspendedSalesPressed", SuspendedSalesFragment.class);
        SCREENS.put("onOnlineOrdersPressed", OnlineOrdersFragment.class);
        SCREENS.put("onSelfCheckOutPressed", BillingFragment.class);
        SCREENS.put("onMenuSalesRecordPressed", SalesReportFragment.class);
        SCREENS.put("onKhataPressed", PendingSalesFragment.class);
        SCREENS.put("onMenuPaymentPressed", PaymentHistoryFragment.class);
        SCREENS.put("onPaymentHistoryPressed", PaymentHistoryListFragment.class);
        SCREENS.put("onStockRequestBtnPressed", StockRequestFragment.class);
        SCREENS.put("onGrnButtonPressed", GrnFragment.class);
        SCREENS.put("onMenuOpenRegister", OpenCloseRegisterFragment.class);
        SCREENS.put("onMenuCloseRegister", OpenCloseRegisterFragment.class);
        SCREENS.put("onSettingButtonPressed", SettingsFragment.class);
        SCREENS.put("onPosSettingButtonPressed", PosSettingFragment.class);
        SCREENS.put("onUserSettingButtonPressed", UserProfileFragment.class);
        SCREENS.put("onSalesPersonPressed", SalesPersonFragment.class);
        SCREENS.put("onAdminAccessPressed", AdminAccessFragment.class);
        SCREENS.put("onMenuHelpPressed", HelpFragment.class);
        SCREENS.put("onMenuContactUsPressed", ContactUsFragment.class);
    }

    private static Intent press(Activity screen, String handler) throws Exception {
        screen.getClass().getMethod(handler, View.class).invoke(screen, (View) null);
        return shadowOf(screen).getNextStartedActivity();
    }

    /**
     * The printer and scanner screens repeat the drawer: each entry starts the shell with the
     * screen's key, and the shell calls its own drawer handler for it.
     */
    @Test
    public void eachDrawerEntryOpensItsScreenAlsoFromThePrinterAndScannerScreens() throws Exception {
        Activity printer = Robolectric.buildActivity(ActivityPrinterConfig.class).setup().get();
        Activity scanner = Robolectric.buildActivity(ActivityScanner.class).setup().get();
        for (Map.Entry<String, Class<?>> entry : SCREENS.entrySet()) {
            Intent fromPrinter = press(printer, entry.getKey());
            assertEquals(entry.getKey(), fromPrinter.getStringExtra("fragment"), press(scanner, entry.getKey()).getStringExtra("fragment"));
            assertEquals(entry.getKey(), entry.getValue(), screen(main(fromPrinter)));
        }
        ActivityContent main = main(null);
        assertEquals(ActivityPrinterConfig.class.getName(), press(main, "onMenuPrinterSetting").getComponent().getClassName());
        assertEquals(ActivityScanner.class.getName(), press(main(null), "onStockUpdateBtnPressed").getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void entriesOutsideTheUsersRightsAreHidden() throws Exception {
        JSONObject user = PrefsStore.getUser(shop.context);
        JSONObject rights = user.getJSONObject("permission_array");
        for (String right : new String[]{"employees", "config", "sales", "creditnotes", "items"}) {
            rights.put(right, new JSONArray());
        }
        PrefsStore.setUser(shop.context, user);

        for (Class<? extends Activity> shell : new Class[]{ActivityContent.class, ActivityPrinterConfig.class, ActivityScanner.class}) {
            Activity screen = Robolectric.buildActivity(shell).setup().get();
            for (int row : new int[]{R.id.sales_person_layout, R.id.showstoreConfig_layout, R.id.edit_sale_layout, R.id.return_sale_layout,
                    R.id.cancel_sales_layout, R.id.menu_icon_credit_note_layout, R.id.product_layout}) {
                assertEquals(shell.getSimpleName(), View.GONE, screen.findViewById(row).getVisibility());
            }
            for (int row : new int[]{R.id.dashboard_layout, R.id.customer_history_layout, R.id.stock_main_layout, R.id.layout_open_close_register}) {
                assertEquals(shell.getSimpleName(), View.VISIBLE, screen.findViewById(row).getVisibility());
            }
        }
    }

    @Test
    public void logoutClearsTheUserAndOpensTheLogin() {
        ActivityContent main = main(null);
        main.onLogoutPressed(null);

        assertNull(PrefsStore.getUser(shop.context));
        assertEquals(ActivityLogin.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void choosingHindiKeepsItAndRestartsInHindi() throws Exception {
        ActivityContent main = main(null);
        main.onlanguageFragmentButtonPressed(null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Locale before = Locale.getDefault();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("The app ends its process to restart.");
            }
        });
        try {
            shadowOf(Looper.getMainLooper()).idle();
            fail();
        } catch (SecurityException restarted) {
            assertEquals("hi", PrefsStore.getUser(shop.context).getString("language"));
        } finally {
            System.setSecurityManager(null);
        }
        try {
            Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(SplashScreen.class.getName(), restart.getComponent().getClassName());
            SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, restart).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            ActivityContent hindi = main(shadowOf(splash).getNextStartedActivity());
            hindi.onMenuHelpPressed(null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

            assertEquals("\u0938\u0939\u093e\u092f\u0924\u093e", ((TextView) hindi.findViewById(R.id.navigation_header_title_text_view)).getText().toString());
        } finally {
            Locale.setDefault(before);
        }
    }
}
