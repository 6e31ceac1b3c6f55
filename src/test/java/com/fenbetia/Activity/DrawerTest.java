/*
 * Opens the main shell ActivityContent, the printer-settings activity and the scanner activity
 * under Robolectric, with a signed-in, licensed Shop and a sale catalogue, and checks the drawer
 * they share. Drawer handlers from the SCREENS table are invoked by name through reflection. The
 * fragment then placed in R.id.frameLayout is compared with the expected class. Other tests empty
 * rights in the stored user to check which rows hide, log out, and switch language. For the
 * language switch, the app's process exit is caught with a SecurityManager, and the relaunch
 * through SplashScreen is followed back into the shell.
 */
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
import android.view.ViewGroup;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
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
        // SaleSetupTest.catalogue fills shop.context with a catalogue before any screen is opened.
        shop = new Shop().signedIn().licensed();
        SaleSetupTest.catalogue(shop.context);
    }

    @After
    public void close() throws Exception {
        shop.close();
    }

    static ActivityContent main(Intent intent) {
        ActivityContent main = Robolectric.buildActivity(ActivityContent.class, intent).setup().get();
        // One second of main-looper time runs work the activity posted while being set up, before
        // callers inspect it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return main;
    }

    private static Object screen(ActivityContent main) {
        Object fragment = main.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        // Returns the fragment's class, so it compares directly with the SCREENS values; null
        // means the frame is empty.
        return fragment == null ? null : fragment.getClass();
    }

    /** Each handler of the drawer and the screen it opens. */
    private static final Map<String, Class<?>> SCREENS = new LinkedHashMap<>();
    static {
        // LinkedHashMap keeps this order, so entries are checked top to bottom and the first
        // failure reported is the earliest one. Several handlers share BillingFragment, so only
        // the class is checked, not the billing mode opened.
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
        SCREENS.put("onMenuProfileDetailPressed", UserProfileFragment.class);
        SCREENS.put("onSalesPersonPressed", SalesPersonFragment.class);
        SCREENS.put("onAdminAccessPressed", AdminAccessFragment.class);
        SCREENS.put("onMenuHelpPressed", HelpFragment.class);
        SCREENS.put("onMenuContactUsPressed", ContactUsFragment.class);
    }

    private static Intent press(Activity screen, String handler) throws Exception {
        // getMethod finds only public methods taking a single View, and a missing handler fails
        // the test with NoSuchMethodException. The cast makes null one View argument; a bare null
        // would be passed as the whole varargs array.
        screen.getClass().getMethod(handler, View.class).invoke(screen, (View) null);
        // Each press reads only the intent it started, because reading consumes it from the
        // activity's queue.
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
        // For every entry, the printer and scanner screens must put the same value in the
        // "fragment" extra. The shell built from the printer's intent must then show the expected
        // fragment.
        for (Map.Entry<String, Class<?>> entry : SCREENS.entrySet()) {
            Intent fromPrinter = press(printer, entry.getKey());
            assertEquals(entry.getKey(), fromPrinter.getStringExtra("fragment"), press(scanner, entry.getKey()).getStringExtra("fragment"));
            assertEquals(entry.getKey(), entry.getValue(), screen(main(fromPrinter)));
        }
        // In the other direction, the shell's handlers start the printer and stock screens. A
        // second shell makes the stock press, and the last assert checks that the first shell
        // finished after opening printer settings.
        ActivityContent main = main(null);
        assertEquals(ActivityPrinterConfig.class.getName(), press(main, "onMenuPrinterSetting").getComponent().getClassName());
        assertEquals(ActivityScanner.class.getName(), press(main(null), "onStockUpdateBtnPressed").getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void entriesOutsideTheUsersRightsAreHidden() throws Exception {
        JSONObject user = PrefsStore.getUser(shop.context);
        // Each right named here becomes an empty array and the user is saved back, so every shell
        // built afterwards reads a user without them.
        JSONObject rights = user.getJSONObject("permission_array");
        for (String right : new String[]{"employees", "config", "sales", "creditnotes", "items"}) {
            rights.put(right, new JSONArray());
        }
        PrefsStore.setUser(shop.context, user);

        for (Class<? extends Activity> shell : new Class[]{ActivityContent.class, ActivityPrinterConfig.class, ActivityScanner.class}) {
            Activity screen = Robolectric.buildActivity(shell).setup().get();
            // The seven rows tied to the emptied rights must be GONE in all three shells. The four
            // rows after them must stay VISIBLE, which shows that hiding goes right by right
            // rather than hiding the whole drawer.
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

        // Logout removes the stored user, so getUser returns null, and it starts ActivityLogin.
        assertNull(PrefsStore.getUser(shop.context));
        assertEquals(ActivityLogin.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void choosingHindiShowsTheAppInHindiAndEnglishBringsItBack() throws Exception {
        // The default Locale is saved here and restored in finally, so later tests see the
        // original one whatever the language switch changed.
        Locale before = Locale.getDefault();
        try {
            // Entry 1 of the dialog is Hindi and entry 0 is English, as the stored codes "hi" and
            // "en" confirm after each choice.
            ActivityContent hindi = choose(main(null), 1);
            assertEquals("hi", PrefsStore.getUser(shop.context).getString("language"));
            // Dashboard, Sales, Profile details, Log out; The cart is empty, Dashboard
            assertTrue(drawer(hindi).containsAll(Arrays.asList("\u0921\u0948\u0936\u092c\u094b\u0930\u094d\u0921", "\u092c\u093f\u0915\u094d\u0930\u0940",
                    "\u092a\u094d\u0930\u094b\u092b\u093c\u093e\u0907\u0932 \u0935\u093f\u0935\u0930\u0923", "\u0932\u0949\u0917 \u0906\u0909\u091f")));
            assertEquals(Arrays.asList("\u0915\u093e\u0930\u094d\u091f \u0916\u093e\u0932\u0940 \u0939\u0948", "\u0921\u0948\u0936\u092c\u094b\u0930\u094d\u0921"), toastAndTitle(hindi));

            ActivityContent english = choose(hindi, 0);
            assertEquals("en", PrefsStore.getUser(shop.context).getString("language"));
            assertTrue(drawer(english).containsAll(Arrays.asList("Dashboard", "Sales", "Profile details", "Log out")));
            assertEquals(Arrays.asList("The cart is empty", "Dashboard"), toastAndTitle(english));
        } finally {
            Locale.setDefault(before);
        }
    }

    /** Chooses the language dialog's entry; the app keeps it and ends its process, and the relaunch opens the main screen. */
    private static ActivityContent choose(ActivityContent main, int entry) {
        main.onlanguageFragmentButtonPressed(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // performItemClick selects the entry in the dialog's list, and the positive button
        // confirms it.
        dialog.getListView().performItemClick(null, entry, entry);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // checkExit turns the app's System.exit into a SecurityException thrown out of idle().
        // checkPermission allows everything else, including clearing the manager in finally. If
        // idle() returns normally, fail() reports that no exit happened.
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
        } finally {
            System.setSecurityManager(null);
        }
        // The restart is started on the application, so it is read from the application's shadow,
        // and it must target SplashScreen.
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), restart.getComponent().getClassName());
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, restart).setup().get();
        // Two seconds of looper time let the splash screen start its next activity, which main
        // then builds and idles.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return main(shadowOf(splash).getNextStartedActivity());
    }

    /** The texts in the view, in order. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // TextView is tested before ViewGroup, and subclasses such as Button count as TextViews.
        // Every text-bearing view therefore adds its own text, and only the other containers are
        // descended into.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The texts of the drawer. */
    private static List<String> drawer(ActivityContent main) {
        // The dashboard row's parent holds the drawer rows, so its texts are every row label in
        // layout order.
        return texts((View) main.findViewById(R.id.dashboard_layout).getParent());
    }

    /** The toast of the bill paid with an empty cart, on the screen the app opens with, and the dashboard's title. */
    private static List<String> toastAndTitle(ActivityContent main) {
        // Pays by cash on the fragment the shell opened with; with an empty cart this gives a
        // toast in the chosen language. The dashboard is then opened and Shop.settle runs before
        // its title is read.
        main.getSupportFragmentManager().findFragmentById(R.id.frameLayout).getView().findViewById(R.id.pay_by_cash).performClick();
        String toast = Shop.toast();
        main.onDashboardPressed(null);
        Shop.settle();
        return Arrays.asList(toast, ((TextView) main.findViewById(R.id.navigation_header_title_text_view)).getText().toString());
    }
}
