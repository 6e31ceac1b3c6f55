package com.fenbetia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fenbetia.Activity.ActivityContent;
import com.fenbetia.Activity.Counter;
import com.fenbetia.Activity.Shop;
import com.galla.app.R;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieDataSet;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import me.dm7.barcodescanner.zbar.ZBarScannerView;

@RunWith(RobolectricTestRunner.class)
public class StoreJobsTest {

    private Shop shop;
    private ActivityContent main;

    @Before
    public void open() throws Exception {
        shop = new Shop().signedIn().licensed();
        main = Drawer.catalogue();
    }

    @After
    public void close() throws Exception {
        // A popup a test left showing, such as an item list or an auto-complete drop-down, is
        // dismissed before the shop is closed.
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null) {
            popup.dismiss();
        }
        shop.close();
    }

    private Fragment screen() {
        return main.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
    }

    /** A sale billed earlier at the counter, as the stand-in keeps it. */
    private static JSONObject sell(String paidBy, double amount, String phone, String barcode, String name, int qty) throws Exception {
        // finalprice is the unit price, the amount split over the quantity: 220 over 2 gives 110.
        // The cart holds this single line under key "0".
        JSONObject line = new JSONObject().put("name", name).put("barcode", barcode).put("qty", qty).put("finalprice", amount / qty);
        return Counter.call("api/sales/create", new JSONObject().put("location", "1").put("cphone", phone)
                .put("payments", new JSONObject().put("payment_type", paidBy).put("payment_amount", amount))
                .put("cart", new JSONObject().put("0", line)));
    }

    /**
     * Robolectric doesn't lay the list out by itself, so it is measured and laid out at a fixed
     * 1080 by 4000 pixels, tall enough for the few rows here, before the holder at position is
     * looked up.
     */
    private static View laidOut(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void theDashboardCountsProductsAndChartsTheWeeksSales() throws Exception {
        // Cash comes to 150 plus eleven of 48 (528), 678 in all, and card to 90.4.
        sell("CASH", 150, "", "8901000000017", "Tea 250g", 1);
        sell("CARD", 90.4, "", "8901000000048", "Salted Chips 90g", 3);
        for (int i = 0; i < 11; i++) {
            sell("CASH", 48, "", "8901000000024", "Sugar 1kg", 1);
        }
        main.onDashboardPressed(null);
        Shop.settle();
        View view = screen().getView();
        Shop.idleUntil(() -> ((PieChart) view.findViewById(R.id.chart1)).getData() != null);

        assertEquals("5", ((TextView) view.findViewById(R.id.total_products)).getText().toString());
        BarChart bars = view.findViewById(R.id.barChartOne);
        // The sales are all made at once, so the week's bar chart holds a single bar.
        assertEquals(1, bars.getData().getDataSets().get(0).getEntryCount());
        assertEquals(768f, bars.getData().getDataSets().get(0).getEntryForIndex(0).getY(), 0.01);
        PieDataSet slices = ((PieChart) view.findViewById(R.id.chart1)).getData().getDataSet();
        Map<String, Float> byType = new HashMap<>();
        for (int i = 0; i < slices.getEntryCount(); i++) {
            byType.put(slices.getEntryForIndex(i).getLabel(), slices.getEntryForIndex(i).getY());
        }
        assertEquals(2, byType.size());
        // The pie has one slice per payment type, keyed here by its label.
        assertEquals(678f, byType.get("CASH"), 0.01);
        assertEquals(90.4f, byType.get("CARD"), 0.01);

        // The dashboard's new-sale button swaps in the billing screen with TYPE set to NEW_SALE.
        view.findViewById(R.id.createNewSale).performClick();
        Shop.settle();
        assertEquals("NEW_SALE", screen().getArguments().getString("TYPE"));
        assertTrue(screen() instanceof BillingFragment);
    }

    @Test
    public void aDayPaidInSevenWaysChartsEachWayInItsOwnColour() throws Exception {
        for (String paidBy : new String[]{"CASH", "CARD", "UPI", "WALLET", "PHONEPE", "PAYTM", "OTHER"}) {
            sell(paidBy, 40, "", "8901000000017", "Tea 250g", 1);
        }
        main.onDashboardPressed(null);
        Shop.settle();
        PieChart pie = screen().getView().findViewById(R.id.chart1);
        Shop.idleUntil(() -> pie.getData() != null);

        assertEquals(7, pie.getData().getDataSet().getEntryCount());
        // The seventh way's legend entry takes the same colour as its slice.
        assertEquals(pie.getData().getDataSet().getColor(6), pie.getLegend().getEntries().get(6).formColor);
    }

    @Test
    public void theSalesAnsweringADashboardAlreadyLeftAreTakenWithoutACrash() throws Exception {
        sell("CASH", 150, "", "8901000000017", "Tea 250g", 1);
        // Added directly and then removed before the sales it asked for arrive, so the answer
        // lands on a detached fragment; the test passes if that answer still fills the chart
        // without throwing.
        Fragment dashboard = new DashboardFragment();
        main.getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, dashboard).commitNow();
        PieChart chart = dashboard.getView().findViewById(R.id.chart1);
        main.getSupportFragmentManager().beginTransaction().remove(dashboard).commitNow();
        Shop.idleUntil(() -> chart.getData() != null);

        assertEquals(1, chart.getData().getDataSet().getEntryCount());
    }

    @Test
    public void aCustomersSalesShowTheirItemsAndTheGiftCardsTheirBalance() throws Exception {
        // A UPI sale of two Tea 250g for 220 to this phone; its invoice number is checked in the
        // history row.
        JSONObject sale = sell("UPI", 220, "9811111111", "8901000000017", "Tea 250g", 2);
        main.onCustomerHistoryPressed(null);
        Shop.settle();
        View view = screen().getView();
        RecyclerView list = view.findViewById(R.id.cust_history_recycler_view);
        ((EditText) view.findViewById(R.id.customerMobileNumber)).setText("9811111111");
        ((Spinner) view.findViewById(R.id.record_type_spinner)).setSelection(2);
        // Record type 2 lists the phone's sales.
        view.findViewById(R.id.btnSearch).performClick();
        Shop.idleUntil(() -> list.getAdapter().getItemCount() > 0);

        View row = laidOut(list, 0);
        assertTrue(((TextView) row.findViewById(R.id.textbox_two)).getText().toString().endsWith(sale.getString("invoice_num")));
        row.findViewById(R.id.viewItems).performClick();
        // The view-items button opens a popup whose container holds one row per item of the
        // invoice.
        Shop.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lens_content_container) != null);
        LinearLayout items = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lens_content_container);
        assertEquals(1, items.getChildCount());
        assertEquals("Tea 250g", ((TextView) items.getChildAt(0).findViewById(R.id.items_name_text_view)).getText().toString());
        assertEquals("2", ((TextView) items.getChildAt(0).findViewById(R.id.items_qty_text_view)).getText().toString().trim());

        ((Spinner) view.findViewById(R.id.record_type_spinner)).setSelection(1);
        view.findViewById(R.id.btnSearch).performClick();
        Shop.idleUntil(() -> ((TextView) view.findViewById(R.id.total)).getText().toString().endsWith("500"));
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(((TextView) laidOut(list, 0).findViewById(R.id.textbox_two)).getText().toString().endsWith("GC-5001"));
    }

    @Test
    public void aPhoneThatIsNotTenDigitsIsRefused() {
        main.onCustomerHistoryPressed(null);
        Shop.settle();
        View view = screen().getView();
        ((EditText) view.findViewById(R.id.customerMobileNumber)).setText("981111111");
        ((Spinner) view.findViewById(R.id.record_type_spinner)).setSelection(2);
        // Taken before the search so the check below proves the refused search opened no popup.
        PopupWindow before = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The typed number has nine digits, so the search stops at the toast.
        view.findViewById(R.id.btnSearch).performClick();

        assertEquals(shop.context.getString(R.string.invalid_mobile_number), Shop.toast());
        assertSame(before, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }

    @Test
    public void aGrnIsFetchedItsReceivedQuantitiesEditedAndSaved() throws Exception {
        main.onGrnButtonPressed(null);
        Shop.settle();
        View view = screen().getView();
        ((EditText) view.findViewById(R.id.grnNumber)).setText("GRN-301");
        view.findViewById(R.id.btnSearch).performClick();
        LinearLayout rows = view.findViewById(R.id.product_content_container);
        Shop.idleUntil(() -> rows.getChildCount() == 2);

        assertEquals("Tea 250g", ((TextView) rows.getChildAt(0).findViewById(R.id.product_name_text_view)).getText().toString());
        ((EditText) rows.getChildAt(0).findViewById(R.id.product_recieve_qty_text_view)).setText("24");
        ((EditText) rows.getChildAt(1).findViewById(R.id.product_recieve_qty_text_view)).setText("40");
        ((EditText) view.findViewById(R.id.grnComments)).setText("Chips short by 8");
        // Saving hides the GRN form once the server has taken it.
        view.findViewById(R.id.saveGrnButton).performClick();
        Shop.idleUntil(() -> view.findViewById(R.id.grnDataContainer).getVisibility() == View.GONE);

        assertEquals("GRN GRN-301 saved.", Shop.toast());
        JSONObject grn = Counter.call("api/Grnapi/fetch", new JSONObject().put("grn_num", "GRN-301")).getJSONObject("data");
        assertEquals("1", grn.getString("is_approved"));
        assertEquals("Chips short by 8", grn.getString("comment"));
        assertEquals(24, grn.getJSONArray("items").getJSONObject(0).getInt("received_qty"));
        assertEquals(40, grn.getJSONArray("items").getJSONObject(1).getInt("received_qty"));
    }

    @Test
    public void aStockRequestTakesTypedPickedAndScannedItemsAndIsSent() throws Exception {
        // Granted so the scan button can open the scanner.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        main.onStockRequestBtnPressed(null);
        Shop.settle();
        View view = screen().getView();
        RecyclerView list = view.findViewById(R.id.stock_recycler_view);
        AutoCompleteTextView search = view.findViewById(R.id.searchPrdByBrd);

        search.setText("8901000000017");
        // A full barcode ended with Enter adds that product straight away.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(1, list.getAdapter().getItemCount());
        search.requestFocus();
        search.setText("Rice");
        // Typing a name fills the field's suggestions asynchronously; the first one is then picked
        // from the drop-down popup, adding a second product.
        Shop.idleUntil(() -> search.getAdapter().getCount() > 0);
        search.showDropDown();
        ListView suggestions = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        suggestions.performItemClick(suggestions.getAdapter().getView(0, null, suggestions), 0, 0);
        assertEquals(2, list.getAdapter().getItemCount());
        view.findViewById(R.id.scan_by_camera).performClick();
        Shop.settle();
        ZBarScannerView.showCode("8901000000048", "EAN13");
        Shop.settle();
        assertEquals(3, list.getAdapter().getItemCount());
        EditText quantity = laidOut(list, 0).findViewById(R.id.cart_product_qty_text_view);
        // The first row's quantity is cleared and confirmed with Enter; the request below still
        // counts three items.
        quantity.setText("");
        quantity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));

        view.findViewById(R.id.sendRequest).performClick();
        Shop.idleUntil(() -> list.getAdapter().getItemCount() == 0);
        assertTrue(Shop.toast(), Shop.toast().endsWith("sent with 3 items."));
    }
}
