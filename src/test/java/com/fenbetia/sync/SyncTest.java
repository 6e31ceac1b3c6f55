/*
 * Tests the background sync. ActivityContent registers one account of type com.galla.app, makes it
 * syncable for AUTHORITY with automatic sync on, and requests one sync. The adapter that
 * SyncService returns from onBind is started through its binder interface and uploads a product
 * and a two-unit sale stored through ProductStore and SaleDao. Afterwards the tests check the
 * local pending lists and query the server through ApiRequest or GateTest.answer. Every test
 * starts with the Shop signed in and licensed.
 */
package com.fenbetia.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Process;

import com.fenbetia.Activity.ActivityContent;
import com.fenbetia.Activity.GateTest;
import com.fenbetia.Activity.Shop;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.database.ProductStore;
import app.database.SaleDao;
import app.model.Order;
import app.model.SalesOrder;
import app.network.ApiRequest;
import app.network.JsonCallback;
import app.util.PrefsStore;

/** The background sync: the shell starts it, and the adapter uploads what the device holds. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * Must match both the authority that ActivityContent registers and the one the adapter is
     * started with.
     */
    private static final String AUTHORITY = "com.galla.app.provider";
    private Shop shop;

    @Before
    public void open() throws Exception {
        shop = new Shop().signedIn().licensed();
    }

    @After
    public void close() throws Exception {
        shop.close();
    }

    @Test
    public void theShellAddsTheSyncAccountAndAsksForASync() {
        ActivityContent main = Robolectric.buildActivity(ActivityContent.class).setup().get();

        Account[] accounts = AccountManager.get(main).getAccountsByType("com.galla.app");
        assertEquals(1, accounts.length);
        assertEquals(1, ContentResolver.getIsSyncable(accounts[0], AUTHORITY));
        assertTrue(ContentResolver.getSyncAutomatically(accounts[0], AUTHORITY));
        // Setting up the screen alone must have requested exactly one sync.
        assertEquals(1, ShadowContentResolver.getStatus(accounts[0], AUTHORITY).syncRequests);
    }

    private static Order newProduct() {
        Order product = new Order();
        // Order id 0 with setters used as they stand; the value passed to setNote is the barcode
        // that the upload test later finds through checkbarcode.
        product.setOrderId(0);
        product.setEmail("Green Tea 100g");
        product.setNote("8901000000099");
        product.setAddress("GTEA100");
        product.setTax(150.0);
        product.setShippingCost(140.0);
        product.setSubtotal(133.33);
        product.setStatusCode(1);
        product.setCount(1);
        product.setShipmentCount(1);
        product.setGrandTotal(5.0);
        product.setAmountPaid(0.0);
        product.setWeights(Arrays.asList(5.0));
        product.setLabels(Arrays.asList("GST 5%"));
        return product;
    }

    /** A new product kept on the device, and a sale of two of it. */
    private SalesOrder productAndSaleOnTheDevice() {
        Order product = newProduct();
        ProductStore.insertProduct(shop.context, product);
        SalesOrder sale = new SalesOrder();
        // The quantity 2.0 is what loadorder later reports as qty 2.
        sale.addProduct(product, 2.0);
        SaleDao.saveSale(shop.context, sale);
        return sale;
    }

    /** Runs a sync as the framework does: it binds SyncService and starts the adapter as the system. */
    private static void sync() throws Exception {
        // The service is created and bound with the SyncAdapter action, and its binder is wrapped
        // as ISyncAdapter, so the call goes through the same interface the framework uses.
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.buildService(SyncService.class).create().get()
                .onBind(new Intent("android.content.SyncAdapter")));
        CountDownLatch finished = new CountDownLatch(1);
        // The call is made as the system uid, as a framework call would be.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                // The sync finishes on another thread, so the latch is released here and the test
                // waits up to 20 seconds, failing if it never finishes.
                finished.countDown();
            }
        }, AUTHORITY, new Account("POS", "com.galla.app"), new Bundle());
        assertTrue(finished.await(20, TimeUnit.SECONDS));
    }

    @Test
    public void theSyncAdapterUploadsNewProductsAndSalesAndMarksThemSynced() throws Exception {
        SalesOrder sale = productAndSaleOnTheDevice();
        sync();

        assertTrue(ProductStore.getPendingProducts(shop.context).isEmpty());
        assertTrue(SaleDao.getUnsyncedSales(shop.context).isEmpty());
        // A sale that has been uploaded has its sale type set to Y.
        assertEquals("Y", SaleDao.getSaleById(shop.context, sale.getOrderNumber()).getSaleType());
        assertTrue(ask("api/items/checkbarcode", new JSONObject().put("barcode", "8901000000099")).getBoolean("success"));
        // The server's answer to sales/create carries the invoice number, which then loads the
        // uploaded order lines.
        String invoice = GateTest.answer(shop, "sales/create").getString("invoice_num");
        JSONObject line = ask("api/sales/loadorder", new JSONObject().put("orderno", invoice)).getJSONArray("data").getJSONObject(0);
        assertEquals("8901000000099", line.getString("barcode"));
        assertEquals(2, line.getInt("qty"));
    }

    @Test
    public void uploadsTheStandInRefusesStayOnTheDevice() throws Exception {
        JSONObject user = PrefsStore.getUser(shop.context);
        // With the stored apikey replaced, the server refuses the uploads: items/create answers
        // success false, and the product and the sale both stay pending.
        user.getJSONObject("data").put("apikey", "an-ended-session");
        PrefsStore.setUser(shop.context, user);
        productAndSaleOnTheDevice();
        sync();

        assertFalse(GateTest.answer(shop, "items/create").getBoolean("success"));
        assertEquals(1, ProductStore.getPendingProducts(shop.context).size());
        assertEquals(1, SaleDao.getUnsyncedSales(shop.context).size());
    }

    /** The stand-in's answer to a call of the app's own network layer. */
    private JSONObject ask(String path, JSONObject body) {
        // The one-element array carries the callback's answer out, and idleUntil runs the looper
        // until it arrives.
        JSONObject[] answer = new JSONObject[1];
        new ApiRequest(shop.context, path, "POST", body, new JsonCallback() {
            @Override
            public void onResponse(JSONObject result) {
                answer[0] = result;
            }
        });
        Shop.idleUntil(() -> answer[0] != null);
        return answer[0];
    }
}
