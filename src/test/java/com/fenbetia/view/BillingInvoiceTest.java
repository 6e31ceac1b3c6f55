/*
 * Robolectric tests for the billing flows that start from an earlier invoice or a special entry:
 * returns, exchanges, edits, cancellations, credit notes, self checkout, online orders, quick
 * bills and the new-product form. invoice() posts a two-tea sale to the server and returns its
 * number. load() types that number into the open popup and waits until the cart holds a return
 * order. status() then reads the invoice's state back from the server's sales list. Printer tests
 * read the text captured by the printer services. Each test opens its own Shop and Till and starts
 * with an empty cart.
 */
package com.fenbetia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import com.fenbetia.Activity.ActivityContent;
import com.fenbetia.Activity.Shop;
import com.galla.app.R;
import com.pos.service.PrinterHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;

import app.database.ProductStore;
import app.database.SaleDao;
import app.device.Devices;
import app.model.Order;
import app.model.SalesOrder;
import app.util.AppUtils;
import app.util.PrefsStore;

@RunWith(RobolectricTestRunner.class)
public class BillingInvoiceTest {

    private Shop shop;
    private Till till;

    @Before
    public void open() throws Exception {
        shop = new Shop();
        // No product is scanned here; each test builds the cart or invoice it needs.
        till = new Till(shop);
    }

    @After
    public void close() throws Exception {
        shop.close();
    }

    private SalesOrder cart() {
        return till.billing().cart;
    }

    /** An earlier bill on the stand-in: two teas for a regular customer. */
    private String invoice() throws Exception {
        SalesOrder sale = new SalesOrder();
        sale.addProduct(ProductStore.getProductByBarcode(shop.context, Till.TEA), 2.0);
        sale.setCustomerPhone("9822222222");
        sale.setPaymentType("CASH");
        sale.setLocation("1");
        // Posts the sale to api/sales/create and returns the invoice number the server assigned.
        return till.ask("api/sales/create", sale.toJson()).getString("invoice_num");
    }

    /** The stand-in's state of the invoice, as its sales list gives it. */
    private String status(String invoice) throws Exception {
        // Walks the location-1 sales list for a matching invoice_no. It returns null when the
        // invoice is absent, which the self-checkout test relies on before payment.
        JSONArray sales = till.ask("api/sales/fetchorders", new JSONObject().put("location", "1")).getJSONArray("data");
        for (int i = 0; i < sales.length(); i++) {
            if (sales.getJSONObject(i).getString("invoice_no").equals(invoice)) {
                return sales.getJSONObject(i).getString("transaction_status");
            }
        }
        return null;
    }

    private void load(String invoice, int field) {
        // The field id is a parameter so the same helper serves both the return screen and the
        // credit-note screen.
        Till.enter(BillingFragment.popupView, field, invoice);
        // Callers may use the cart right after this returns, because it blocks until the invoice
        // has been loaded as a return order.
        Shop.idleUntil(() -> cart().getReturnOrder() != null);
    }

    @Test
    public void aWholeInvoiceIsReturned() throws Exception {
        String invoice = invoice();
        till.main.onMenuReturnPressed(null);
        // Lets the looper run so the invoice popup is shown before it is used.
        Shop.settle();
        ((Switch) BillingFragment.popupView.findViewById(R.id.returnSwitch)).setChecked(true);
        load(invoice, R.id.order_return_invoice_id_edit_text);
        // The loaded line's getDiscount equals the 2 teas billed on the invoice.
        assertEquals(2.0, cart().getCartItems().get(0).getDiscount(), 0.001);
        Till.click(till.screen(), R.id.order_checkout_btn);
        // An empty cart marks the return as finished; the server then reports COMPLETERETURN.
        Shop.idleUntil(() -> cart().getCartItems().isEmpty());

        assertEquals("COMPLETERETURN", status(invoice));
    }

    @Test
    public void aProductBilledAtTwoPricesComesBackAsTwoLines() throws Exception {
        SalesOrder sale = new SalesOrder();
        for (double mrp : new double[]{45, 48}) {
            // A fresh product object on each pass keeps the two price lines separate instead of
            // changing one shared object.
            Order sugar = ProductStore.getProductByBarcode(shop.context, Till.SUGAR);
            sugar.setTax(mrp);
            sale.addProduct(sugar, mrp == 45 ? 2.0 : 1.0);
        }
        sale.setPaymentType("CASH");
        sale.setLocation("1");
        String invoice = till.ask("api/sales/create", sale.toJson()).getString("invoice_num");
        till.main.onMenuReturnPressed(null);
        Shop.settle();
        load(invoice, R.id.order_return_invoice_id_edit_text);

        // 2 at the first price plus 1 at the second gives 3, so both lines come back.
        assertEquals(3.0, cart().getReturnOrder().getTotalQuantity(), 0.001);
    }

    @Test
    public void anExchangePaysTheDifferenceToTheReturnedInvoice() throws Exception {
        String invoice = invoice();
        till.main.onMenuReturnPressed(null);
        Shop.settle();
        load(invoice, R.id.order_return_invoice_id_edit_text);
        till.scan(Till.CHIPS);
        // After the two-tea invoice is loaded, scanning chips shows the amount owed beyond the
        // returned value as "Extra:", here 30.
        assertEquals("Extra: " + AppUtils.formatCurrencyAmount(30L),
                ((TextView) till.screen().findViewById(R.id.total_cart_price_text_view)).getText().toString());
        Till.click(till.screen(), R.id.order_checkout_btn);
        Shop.idleUntil(() -> BillingFragment.popupView != null && BillingFragment.popupView.findViewById(R.id.pay_by_cash_btn) != null);
        Till.click(BillingFragment.popupView, R.id.pay_by_cash_btn);
        Till.click(BillingFragment.popupView, R.id.btn_bill_generate_by_cash_text_view);

        SalesOrder exchange = SaleDao.getUnsyncedSales(shop.context).get(0);
        assertEquals(1, exchange.getReturnSaleId().intValue());
        // The exchange is saved locally against the returned sale (id 1) and records only the 30
        // difference as paid.
        assertEquals(30.0, exchange.getPaidAmount(), 0.01);
    }

    @Test
    public void anInvoiceTheStandInLacksOrCannotGiveIsAskedForAgain() throws Exception {
        till.main.onMenuReturnPressed(null);
        Shop.settle();
        Till.enter(BillingFragment.popupView, R.id.order_return_invoice_id_edit_text, "CM09999");
        Shop.idleUntil(() -> BillingFragment.popupView != null);
        // An invoice number the server does not know gives the invalid-invoice toast.
        assertEquals(shop.context.getString(R.string.invalid_invoice_number_msg), Shop.toast());

        // With the server stopped, the same lookup gives the network-error toast instead.
        shop.server.stop();
        Till.enter(BillingFragment.popupView, R.id.order_return_invoice_id_edit_text, "CM00001");
        Shop.idleUntil(() -> BillingFragment.popupView != null);
        assertEquals(shop.context.getString(R.string.network_error_msg), Shop.toast());
        // Reads the activity's private loaderPopup by reflection to check the loader is dismissed
        // after the failure, while the invoice field stays on screen for a retry.
        Field loader = ActivityContent.class.getDeclaredField("loaderPopup");
        loader.setAccessible(true);
        assertFalse(((PopupWindow) loader.get(till.main)).isShowing());
        assertTrue(BillingFragment.popupView.findViewById(R.id.order_return_invoice_id_edit_text).isShown());
    }

    /** A credit note made from the drawer for the invoice, and printed once. */
    private void creditNote(String invoice) {
        till.main.onCreditNotePressed(null);
        Shop.settle();
        load(invoice, R.id.credit_invoice_id_edit_text);
        Till.click(till.screen(), R.id.order_checkout_btn);
        // Waits until the single print button exists in the popup, because it appears only after
        // checkout finishes.
        Shop.idleUntil(() -> BillingFragment.popupView != null && BillingFragment.popupView.findViewById(R.id.single_btn_print) != null);
        Till.click(BillingFragment.popupView, R.id.single_btn_print);
    }

    @Test
    public void aCreditNoteIsMadeForAnInvoiceAndPrinted() throws Exception {
        String invoice = invoice();
        Drawer.printer(shop.context, "usb");
        // Connects a shadow USB device so the USB printer service can print.
        usbprinter.PrinterService.connect(shop.context, Shadow.newInstanceOf(UsbDevice.class));
        creditNote(invoice);

        assertTrue(usbprinter.PrinterService.printed.toString().contains("Credit Note No:"));
        // Applying note CN1 to the invoice on the server succeeds for 220, the full two-tea bill
        // at 2 × 110.
        JSONObject note = till.ask("api/creditnoteapi/apply", new JSONObject().put("crdnoteno", "CN1").put("invoiceno", invoice));
        assertTrue(note.toString(), note.getBoolean("success"));
        assertEquals(220.0, note.getDouble("credit_amt"), 0.01);
    }

    @Test
    public void aCreditNotePrintsOnTheBuiltInPrinter() throws Exception {
        String invoice = invoice();
        Drawer.printer(shop.context, "3");
        creditNote(invoice);

        String printed = qa.PrinterServiceManager.printed.toString();
        // The built-in printer's captured text must carry the invoice number, the product name and
        // the 220.00 amount.
        assertTrue(printed, printed.contains(invoice) && printed.contains("Tea 250g") && printed.contains("220.00"));
    }

    @Test
    public void anInvoiceIsEditedAndReprinted() throws Exception {
        String invoice = invoice();
        PrefsStore.setPrinter(shop.context, new JSONObject().put("brand", "4"));
        Devices.start();
        // Records how many printouts exist first, so the wait below counts only new ones.
        int printed = PrinterHost.printed().size();
        till.main.onMenuEditSalePressed(null);
        Shop.settle();
        load(invoice, R.id.order_return_invoice_id_edit_text);
        till.scan(Till.CHIPS);
        Till.click(till.screen(), R.id.order_checkout_btn);
        Shop.idleUntil(() -> BillingFragment.popupView != null && BillingFragment.popupView.findViewById(R.id.pay_by_cash_btn) != null);
        Till.click(BillingFragment.popupView, R.id.pay_by_cash_btn);
        Till.click(BillingFragment.popupView, R.id.btn_bill_generate_by_cash_text_view);
        Shop.idleUntil(() -> BillingFragment.popupView != null && BillingFragment.popupView.findViewById(R.id.btn_print) != null);
        Till.click(BillingFragment.popupView, R.id.btn_print);
        // Polls with real sleeps, up to 500 × 10 ms, until two printouts beyond the baseline
        // exist. The loop ends early once they arrive, and the assertion below fails if they never
        // do.
        for (int i = 0; i < 500 && PrinterHost.printed().size() < printed + 2; i++) {
            Thread.sleep(10);
        }

        assertTrue(String.join("\n", PrinterHost.printed()).contains("Salted Chips"));
        JSONObject edited = till.ask("api/sales/loadorder", new JSONObject().put("orderno", invoice));
        // The edited order on the server now has two lines: the teas and the added chips.
        assertEquals(2, edited.getJSONArray("data").length());
    }

    @Test
    public void anInvoiceIsCancelledOnceConfirmed() throws Exception {
        String invoice = invoice();
        till.main.onCancelSalesPressed(null);
        Shop.settle();
        load(invoice, R.id.order_return_invoice_id_edit_text);
        Till.click(till.screen(), R.id.order_checkout_btn);
        // Cancelling asks for confirmation first; only the positive button goes on to cancel the
        // sale.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shop.idleUntil(() -> cart().getCartItems().isEmpty());

        assertEquals("CANCELLED", status(invoice));
    }

    @Test
    public void selfCheckoutIsPaidByUpiQrOnceThePaymentArrives() throws Exception {
        till.main.onSelfCheckOutPressed(null);
        Shop.settle();
        till.scan(Till.TEA);
        View dialog = till.customerDialog();
        Till.type(dialog, R.id.customer_mobile, "9822222222");
        Till.click(dialog, R.id.sales_person_continue_btn);
        // Waits until the dialog fragment tagged "qrCode" has been added.
        Shop.idleUntil(() -> till.main.getSupportFragmentManager().findFragmentByTag("qrCode") != null);
        QrCodeDialogFragment qr = (QrCodeDialogFragment) till.main.getSupportFragmentManager().findFragmentByTag("qrCode");
        // Moves the looper clock 5 s ahead. The QR dialog stays open and no sale CM00001 exists,
        // so nothing is billed before payment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(qr.isAdded());
        assertEquals(null, status("CM00001"));

        // Marks the order id carried in the dialog's arguments as paid on the server.
        shop.server.markPaid(qr.getArguments().getString("orderId"));
        // Payment closes the dialog and brings up the print button; the sale is then COMPLETED and
        // paid by UPI.
        Shop.idleUntil(() -> !qr.isAdded() && BillingFragment.popupView != null && BillingFragment.popupView.findViewById(R.id.btn_print) != null);

        assertEquals("COMPLETED", status("CM00001"));
        assertEquals("UPI", cart().getPaymentType());
    }

    @Test
    public void anOnlineOrderIsBilledWithItsDelivery() throws Exception {
        SalesOrder order = new SalesOrder();
        order.setDeliveryCharges(20.0);
        order.setOnlineDeliveryNote("5 Lake View, Pune");
        order.setOnlineOrderId("W-9001");
        order.setCustomerAddress("Farhan");
        order.setCustomerPhone("9822222222");
        order.addProduct(ProductStore.getProductById(shop.context, 1), 2.0);
        order.addProduct(ProductStore.getProductById(shop.context, 4), 3.0);
        Bundle args = new Bundle();
        args.putString("TYPE", "ONLINE");
        args.putSerializable("order", order);
        // The ONLINE type opens the billing screen with the order's products and delivery already
        // in the cart.
        till.open(args);
        assertEquals(2, cart().getCartItems().size());
        // 2 x 110, 3 x 30 less the Snacks rule's 10%, and the delivery
        assertEquals(321.0, cart().getGrandTotal(), 0.05);
        Till.click(till.screen(), R.id.pay_by_cash);
        Till.click(BillingFragment.popupView, R.id.btn_bill_generate_by_cash_text_view);
        till.sync();

        JSONArray waiting = till.ask("api/onlineordersapi/fetch", new JSONObject().put("location", "1")).getJSONArray("data");
        // After sync, the server has no online orders left waiting for location 1, so billing the
        // order cleared it.
        assertEquals(0, waiting.length());
    }

    @Test
    public void aQuickBillFromTheProductListIsLoaded() {
        SalesOrder order = new SalesOrder();
        order.addProduct(ProductStore.getProductById(shop.context, 2), 4.0);
        Bundle args = new Bundle();
        args.putString("TYPE", "Add_TO_CART");
        args.putSerializable("order", order);
        till.open(args);

        // An Add_TO_CART order lands in the cart directly, its line carrying the 4 as getDiscount.
        assertEquals("Sugar 1kg", cart().getCartItems().get(0).getSlug());
        assertEquals(4.0, cart().getCartItems().get(0).getDiscount(), 0.001);
    }

    @Test
    public void aNewProductNeedsItsFieldsAndABarcodeOfItsOwn() {
        Till.click(till.screen(), R.id.addNewProduct);
        View form = BillingFragment.popupView;
        Till.type(form, R.id.prdName, "Tea 250g");
        Till.type(form, R.id.prdBarcode, Till.TEA);
        Till.type(form, R.id.prdMrp, "90");
        Till.click(form, R.id.create_add_product);
        // Without cost price and inventory, the form is refused with the mandatory-fields message.
        assertEquals(shop.context.getString(R.string.product_field_mandatory_msg), Shop.toast());

        Till.type(form, R.id.prdCostPrice, "60");
        Till.type(form, R.id.prdInventory, "12");
        Till.click(form, R.id.create_add_product);
        // With every field filled but the tea's existing barcode, the toast names that barcode.
        // The stored tea keeps 110, not the typed 90, and nothing is added to the cart.
        assertTrue(Shop.toast().contains(Till.TEA));
        assertEquals(110.0, ProductStore.getProductByBarcode(shop.context, Till.TEA).getShippingCost(), 0.01);
        assertTrue(cart().getCartItems().isEmpty());
    }

    @Test
    public void anUnknownBarcodeBecomesANewProductInTheCart() {
        Till.click(till.screen(), R.id.addNewProduct);
        View form = BillingFragment.popupView;
        Till.click(form, R.id.barcodeGenerateIcon);
        // The generated barcode is announced by a toast, so the test waits for it before reading
        // the field.
        Shop.idleUntil(() -> shop.context.getString(R.string.barcode_generated_msg).equals(Shop.toast()));
        String barcode = ((android.widget.TextView) form.findViewById(R.id.prdBarcode)).getText().toString();
        assertTrue(barcode.length() > 0);
        Till.type(form, R.id.prdName, "Green Tea 100g");
        Till.type(form, R.id.prdCostPrice, "60");
        Till.type(form, R.id.prdMrp, "90");
        Till.type(form, R.id.prdInventory, "12");
        Till.click(form, R.id.create_add_product);

        Order saved = ProductStore.getProductByBarcode(shop.context, barcode);
        // The product name is stored in the field getEmail returns.
        assertEquals("Green Tea 100g", saved.getEmail());
        assertEquals("Green Tea 100g", cart().getCartItems().get(0).getSlug());
        assertEquals(90.0, cart().getGrandTotal(), 0.01);
        till.scan(barcode);
        // Scanning the new barcode adds a second unit: 2 × 90 = 180.
        assertEquals(180.0, cart().getGrandTotal(), 0.01);
    }
}
