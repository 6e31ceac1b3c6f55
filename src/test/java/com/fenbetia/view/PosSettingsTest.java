/*
 * Robolectric tests for the POS settings screen: the speak-out and print-type toggles, sending
 * offline sales, paged catalogue loading, failed catalogue loads, reloading store settings, and
 * the settings menu's navigation. press() clicks a settings button and waits for the toast it
 * expects. backOffice() posts JSON straight to the server with the signed-in user's API key, which
 * seeds server-side data that a later sync fetches.
 */
package com.fenbetia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Switch;
import android.widget.TextView;

import com.fenbetia.Activity.ActivityContent;
import com.fenbetia.Activity.Shop;
import com.fenbetia.Activity.UserProfileFragment;
import com.galla.app.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.database.CategoryDao;
import app.database.ProductStore;
import app.database.SaleDao;
import app.model.LineItem;
import app.util.AppUtils;
import app.util.PrefsStore;

@RunWith(RobolectricTestRunner.class)
public class PosSettingsTest {

    private Shop shop;
    private ActivityContent main;
    /**
     * Set by openSettings(); press() reads its view, so openSettings() must run first.
     */
    private PosSettingFragment settings;

    @Before
    public void open() throws Exception {
        shop = new Shop().signedIn().licensed();
        main = Drawer.catalogue();
    }

    @After
    public void close() throws Exception {
        shop.close();
    }

    private void openSettings() {
        settings = Drawer.open(main, m -> m.onPosSettingButtonPressed(null));
    }

    /**
     * ShadowToast is reset first so an earlier toast with the same text cannot satisfy the wait.
     * The wait ends once the latest toast matches.
     */
    private void press(int id, String toast) {
        ShadowToast.reset();
        settings.getView().findViewById(id).performClick();
        Drawer.until(() -> toast.equals(Shop.toast()));
        assertEquals(toast, Shop.toast());
    }

    /** A call to the stand-in as the signed-in user, outside the app (the back office's side). */
    private void backOffice(String route, JSONObject body) throws Exception {
        // The URL is the server URL plus api/ and the route. The API-KEY header comes from the
        // stored user data, and the 200 check stops the test if seeding fails.
        HttpURLConnection call = (HttpURLConnection) new URL(shop.server.url() + "api/" + route).openConnection();
        call.setRequestMethod("POST");
        call.setDoOutput(true);
        call.setRequestProperty("API-KEY", PrefsStore.getUser(shop.context).getJSONObject("data").getString("apikey"));
        // try-with-resources closes the body stream before getResponseCode sends the request and
        // reads the answer.
        try (OutputStream out = call.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, call.getResponseCode());
    }

    @Test
    public void theSpeakOutAndPrintTypeTogglesAreKept() {
        openSettings();
        ((Switch) settings.getView().findViewById(R.id.speakOutSwitch)).setChecked(true);
        press(R.id.saveSpeakOut, "Speak-out setting saved");
        ((Switch) settings.getView().findViewById(R.id.printTypeSwitch)).setChecked(true);
        press(R.id.savePrintType, "Print type saved");

        assertEquals("soundOn", AppUtils.getSpeakOutValue(shop.context));
        assertEquals("Multiple Print", AppUtils.getPrintType(shop.context));
        openSettings();
        assertTrue(((Switch) settings.getView().findViewById(R.id.speakOutSwitch)).isChecked());
        assertTrue(((Switch) settings.getView().findViewById(R.id.printTypeSwitch)).isChecked());
    }

    @Test
    public void salesMadeOfflineAreSentToTheStore() throws Exception {
        // One cash sale and one card sale are saved unsynced, and the screen reports 2 waiting.
        SaleDao.saveSale(shop.context, Drawer.bill(shop.context, "CASH", "8901000000017", 1.0));
        SaleDao.saveSale(shop.context, Drawer.bill(shop.context, "CARD", "8901000000031", 2.0));
        openSettings();
        assertEquals("Sales waiting to sync: 2", ((TextView) settings.getView().findViewById(R.id.pending_syncing_sales_txt)).getText().toString());

        JSONObject user = PrefsStore.getUser(shop.context).getJSONObject("data");
        String key = user.getString("apikey");
        // The key on the object getUser returned is replaced with expired, so the first sync fails
        // and both sales stay unsynced. Restoring the key lets the second press succeed.
        user.put("apikey", "expired");
        press(R.id.syncSalesOnline, "Sales sync failed");
        assertEquals(2, SaleDao.getUnsyncedSales(shop.context).size());
        user.put("apikey", key);
        press(R.id.syncSalesOnline, "Sales synced");
        assertTrue(SaleDao.getUnsyncedSales(shop.context).isEmpty());
        SalesReportFragment report = Drawer.open(main, m -> m.onMenuSalesRecordPressed(null));
        // The report total covers both sales, while the card line covers only the CARD one: 798 of
        // 908.
        Drawer.until(() -> ((TextView) report.getView().findViewById(R.id.total_sale_price)).getText().toString().equals("Total: ₹ 908.00"));
        assertEquals("Card: ₹ 798.00", ((TextView) report.getView().findViewById(R.id.total_sale_card_price)).getText().toString());
    }

    @Test
    public void theCatalogueIsLoadedPageByPage() throws Exception {
        // Fifty items are created on the server, with barcodes 890200001000 to 890200001049 and
        // final price 25.
        for (int i = 0; i < 50; i++) {
            backOffice("items/create", new JSONObject().put("name", "Biscuit " + i).put("sku", "B" + i).put("hsn_code", "1905")
                    .put("barcode", "89020000" + (1000 + i)).put("mrp", 30).put("finalprice", 25).put("discount", 0)
                    .put("tax_group_id", 2).put("category_id", 2).put("item_type", 1).put("pricerule_id", 0));
        }
        openSettings();
        // Two presses load the catalogue page by page. Afterwards there are 55 products: the 5
        // already present plus 50 new ones.
        press(R.id.syncProductsOnline, "Products loaded");
        press(R.id.syncProductsOnline, "Products loaded");

        assertEquals(55, ProductStore.countProducts(shop.context));
        assertEquals(2, CategoryDao.queryCategories(shop.context, null, null).size());
        assertEquals(2, PrefsStore.getUser(shop.context).getJSONArray("tax_group").length());
        // getShippingCost holds the final price 25 that was sent for the item.
        assertEquals(25.0, ProductStore.getProductByBarcode(shop.context, "890200001049").getShippingCost(), 0.001);
        // Biscuits 44 and 49 are taken as the last of each page. Both get line item product id 7,
        // so the second page is processed like the first.
        for (String lastOfEachPage : new String[] {"890200001044", "890200001049"}) {
            LineItem rule = ProductStore.getProductByBarcode(shop.context, lastOfEachPage).getLineItems().get(0);
            assertEquals("7", rule.getProductId());
        }
    }

    @Test
    public void aCatalogueSyncThatFailsKeepsTheProducts() throws Exception {
        openSettings();
        // With an expired key the load reports Could not load data. An unreachable store URL then
        // gives the network-error toast.
        PrefsStore.getUser(shop.context).getJSONObject("data").put("apikey", "expired");
        press(R.id.syncProductsOnline, "Could not load data");
        PrefsStore.setStoreInfo(shop.context, new JSONObject().put("store_code", "CM1001").put("data", new JSONObject().put("url", "http://127.0.0.1:9/")));
        press(R.id.syncProductsOnline, "Network error, please try again");

        // Neither failure removes or changes products: 5 remain and the tea keeps its name.
        assertEquals(5, ProductStore.countProducts(shop.context));
        assertEquals("Tea 250g", ProductStore.getProductByBarcode(shop.context, "8901000000017").getEmail());
    }

    @Test
    public void theStoreSettingsAreLoadedAgain() throws Exception {
        // A config saved on the server side shows up under configs after a settings sync, while
        // username and location_id are kept.
        backOffice("customerapi/saveconfig", new JSONObject().put("configkey", "return_policy").put("configvalue", "No returns."));
        openSettings();
        press(R.id.syncConfigsOnline, "Settings synced");

        JSONObject user = PrefsStore.getUser(shop.context);
        assertEquals("No returns.", user.getJSONObject("configs").getString("return_policy"));
        assertEquals("owner", user.getString("username"));
        assertEquals("1", user.getJSONObject("data").getString("location_id"));
    }

    @Test
    public void theSettingsMenuOpensPosSettingsAndTheStoreProfile() {
        // The settings menu is reopened before the second click because the first click replaces
        // it with PosSettingFragment.
        SettingsFragment menu = Drawer.open(main, m -> m.onSettingButtonPressed(null));
        menu.getView().findViewById(R.id.posSettingsLayout).performClick();
        Shop.settle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frameLayout) instanceof PosSettingFragment);

        menu = Drawer.open(main, m -> m.onSettingButtonPressed(null));
        menu.getView().findViewById(R.id.userSettingsLayout).performClick();
        Shop.settle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frameLayout) instanceof UserProfileFragment);
    }
}
