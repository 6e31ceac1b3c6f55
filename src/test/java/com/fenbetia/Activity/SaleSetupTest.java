/*
 * Robolectric tests of the main sale screen, ActivityContent, as DrawerTest.main opens it: a user
 * without a store creates one on the server, a user with locations picks one, a customer is
 * attached to the order, a multi-price product found by search asks for its price, and the
 * category spinner filters the products. Each test starts from a Shop logged in against its local
 * server with the licence check passed, and closes it afterwards. Popups are taken through
 * popup(), and the order is read from a private field by reflection.
 */
package com.fenbetia.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galla.app.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import app.database.CategoryDao;
import app.database.ProductStore;
import app.model.Attribute;
import app.model.Order;
import app.model.SalesOrder;
import app.util.PrefsStore;

/** What the main shell sets up for a sale: the store, the customer, the product by search or category. */
@RunWith(RobolectricTestRunner.class)
public class SaleSetupTest {

    private Shop shop;

    @Before
    public void open() throws Exception {
        // signedIn must run before licensed, because licensed reads the user JSON that the login
        // saved and adds today's date and the verified flag to it.
        shop = new Shop().signedIn().licensed();
    }

    @After
    public void close() throws Exception {
        // Closing lets replies still in flight reach the app, looping until the server's answered
        // count stops growing, and only then stops the server.
        shop.close();
    }

    /** The catalogue a sync leaves on the device: the stand-in's tea (category 1) and chips (category 2). */
    static void catalogue(Context context) {
        // Replaces any products already stored, so only these two are listed.
        ProductStore.replaceProducts(context, Arrays.asList(product(1, "Tea 250g", "8901000000017", 1), product(4, "Salted Chips 90g", "8901000000048", 2)));
    }

    /**
     * An Order serves as the product record: the name goes into setEmail, the barcode into setNote
     * and the category id into setStatusCode, with count 1 and a single blank tag.
     */
    private static Order product(int id, String name, String barcode, int category) {
        Order product = new Order();
        product.setOrderId(id);
        product.setEmail(name);
        product.setNote(barcode);
        product.setStatusCode(category);
        product.setCount(1);
        product.setTags(Arrays.asList(" "));
        return product;
    }

    private static PopupWindow popup() {
        // Advancing 300 ms of the main looper's clock lets a popup that opens after a delay appear
        // before the latest one is taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The user's data as a login to a store with no locations yet leaves it. */
    private void storeWithoutLocations() throws Exception {
        JSONObject user = PrefsStore.getUser(shop.context);
        // A location id of "0" with an empty location list is what makes the main screen open the
        // create-store form that the tests below fill.
        user.getJSONObject("data").put("location_id", "0").put("storeLocs", new JSONArray());
        PrefsStore.setUser(shop.context, user);
    }

    /**
     * Pairs ids and texts by index; texts needs at least as many entries as ids, and each id must
     * name an EditText or the cast throws.
     */
    private static void fill(View form, int[] ids, String... texts) {
        for (int i = 0; i < ids.length; i++) {
            ((EditText) form.findViewById(ids[i])).setText(texts[i]);
        }
    }

    private static final int[] STORE_FIELDS = {R.id.storeName, R.id.storeAddress, R.id.gst, R.id.brandName};

    @Test
    public void aNewStoreIsCreatedOnTheServerAndTheShellReopensOnIt() throws Exception {
        storeWithoutLocations();
        ActivityContent main = DrawerTest.main(null);
        View form = popup().getContentView();
        fill(form, STORE_FIELDS, "Lake Road", "7 Lake Road, Pune", "27AAAPL1234C1Z5", "Fresh Mart");
        form.findViewById(R.id.create_store).performClick();
        // Creating the store ends by finishing the screen; idleUntil gives up after about 10 s
        // without failing, so a screen that never finishes shows up as failed assertions below.
        Shop.idleUntil(main::isFinishing);

        JSONObject data = PrefsStore.getUser(shop.context).getJSONObject("data");
        // The server's reply makes the new store the third location, id "3", and saves it as the
        // current one before the screen restarts itself.
        assertEquals("3", data.getString("location_id"));
        assertEquals("Lake Road", data.getJSONArray("storeLocs").getJSONObject(2).getString("loc_name"));
        assertEquals(ActivityContent.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aStoreWithAnEmptyFieldOrThatTheServerRefusesIsNotCreated() throws Exception {
        storeWithoutLocations();
        ActivityContent main = DrawerTest.main(null);
        View form = popup().getContentView();
        // A brand of two spaces counts as empty, so the request is never sent and no createstore
        // answer is recorded.
        fill(form, STORE_FIELDS, "Lake Road", "7 Lake Road, Pune", "27AAAPL1234C1Z5", "  ");
        form.findViewById(R.id.create_store).performClick();
        assertEquals("Please fill in this field", Shop.toast());
        assertNull(GateTest.answer(shop, "retailerapi/createstore"));

        JSONObject user = PrefsStore.getUser(shop.context);
        // Replacing the apikey makes the server refuse the next createstore call.
        PrefsStore.setUser(shop.context, user.put("data", user.getJSONObject("data").put("apikey", "an-ended-session")));
        fill(form, STORE_FIELDS, "Lake Road", "7 Lake Road, Pune", "27AAAPL1234C1Z5", "Fresh Mart");
        form.findViewById(R.id.create_store).performClick();
        assertFalse(GateTest.answer(shop, "retailerapi/createstore").getBoolean("success"));
        // The refusal toast comes after the asynchronous reply; the earlier "Please fill in this
        // field" toast keeps toast() from returning null while waiting.
        Shop.idleUntil(() -> Shop.toast().startsWith("Invalid"));
        assertEquals("Invalid username or password", Shop.toast());
        assertFalse(main.isFinishing());
        assertEquals("0", PrefsStore.getUser(shop.context).getJSONObject("data").getString("location_id"));
    }

    @Test
    public void aStoreIsSelectedFromTheUsersLocations() throws Exception {
        JSONObject user = PrefsStore.getUser(shop.context);
        // Unlike storeWithoutLocations this keeps the location list, so the popup offers a spinner
        // of existing stores instead of the form.
        user.getJSONObject("data").put("location_id", "0");
        PrefsStore.setUser(shop.context, user);
        DrawerTest.main(null);
        PopupWindow popup = popup();
        ((Spinner) popup.getContentView().findViewById(R.id.selectStore)).setSelection(1);
        // Position 1 is the location with id "2"; saving stores it, sets store_selected and
        // dismisses the popup.
        popup.getContentView().findViewById(R.id.save_store_locs).performClick();

        user = PrefsStore.getUser(shop.context);
        assertEquals("2", user.getJSONObject("data").getString("location_id"));
        assertTrue(user.getBoolean("store_selected"));
        assertFalse(popup.isShowing());
    }

    /**
     * Reads the private orderData field by reflection; renaming that field makes these tests throw
     * NoSuchFieldException.
     */
    private static SalesOrder order(ActivityContent main) throws Exception {
        Field order = ActivityContent.class.getDeclaredField("orderData");
        order.setAccessible(true);
        return (SalesOrder) order.get(main);
    }

    /**
     * Each call clicks the add-user button anew, so a second call opens a fresh popup; the popup
     * is returned so callers can check whether saving closed it.
     */
    private static PopupWindow customer(ActivityContent main, String name, String mobile, String email) {
        main.findViewById(R.id.add_user_btn_image_view).performClick();
        PopupWindow popup = popup();
        fill(popup.getContentView(), new int[]{R.id.customer_name, R.id.customer_mobile, R.id.customer_email}, name, mobile, email);
        popup.getContentView().findViewById(R.id.add_customer_save_btn).performClick();
        return popup;
    }

    @Test
    public void aCustomerIsAttachedToTheSale() throws Exception {
        ActivityContent main = DrawerTest.main(null);
        PopupWindow popup = customer(main, "Asha", "9876543210", "asha@mail.example");

        SalesOrder order = order(main);
        assertEquals("Asha", order.getCustomerName());
        assertEquals("9876543210", order.getCustomerPhone());
        // The email is kept as the order's customer id, and the mobile is also copied into the
        // main screen's customer field.
        assertEquals("asha@mail.example", order.getCustomerId());
        assertEquals("9876543210", ((EditText) main.findViewById(R.id.add_user_mobile_number_edit_text)).getText().toString());
        assertFalse(popup.isShowing());
    }

    @Test
    public void aMobileThatIsNotTenDigitsIsRefused() throws Exception {
        ActivityContent main = DrawerTest.main(null);
        // Nine digits: no phone is stored and the popup stays open.
        PopupWindow popup = customer(main, "Asha", "987654321", "asha@mail.example");
        assertNull(order(main).getCustomerPhone());
        assertTrue(popup.isShowing());

        // Ten characters with a hyphen is refused too, so the check is on digits, not on length
        // alone.
        customer(main, "Asha", "98765-4321", "asha@mail.example");
        assertNull(order(main).getCustomerPhone());
        assertEquals("Please enter valid info.", Shop.toast());
    }

    @Test
    public void aProductWithSeveralPricesFoundBySearchAsksForItsPrice() throws Exception {
        Order tea = product(1, "Tea 250g", "8901000000017", 1);
        // Two price entries, each a JSON string of MRP, pre-tax price and cost price, are what
        // make selecting the product ask for a price.
        tea.setAttachments(Arrays.asList("{\"mrp\":\"120\",\"pricebftx\":\"105\",\"costprice\":\"90\"}",
                "{\"mrp\":\"130\",\"pricebftx\":\"114\",\"costprice\":\"95\"}"));
        ProductStore.replaceProducts(shop.context, Arrays.asList(tea));
        ActivityContent main = DrawerTest.main(null);
        AutoCompleteTextView search = main.findViewById(R.id.toolbar_product_search_suggestion);
        search.setText("Tea");
        // Suggestions are filled asynchronously; showing the dropdown before the adapter has
        // entries would leave no row to click, and the dropdown itself is then the latest popup.
        Shop.idleUntil(() -> search.getAdapter().getCount() > 0);
        search.showDropDown();
        ListView suggestions = (ListView) popup().getContentView();
        suggestions.performItemClick(suggestions.getChildAt(0), 0, 0);

        View prices = popup().getContentView();
        // The title is built as name followed by barcode in brackets, and the radio group holds
        // one button per price entry.
        assertEquals("Select price for Tea 250g(8901000000017)", ((TextView) prices.findViewById(R.id.multi_price_popup_title)).getText().toString());
        assertEquals(2, ((RadioGroup) prices.findViewById(R.id.radiog_multiprices)).getChildCount());
    }

    @Test
    public void theCategorySpinnerRefillsTheProductList() throws Exception {
        catalogue(shop.context);
        // An Attribute serves as a category: quantity is its id and key its name, so Grocery is 1
        // and Snacks is 2.
        Attribute snacks = new Attribute();
        snacks.setQuantity(2);
        snacks.setKey("Snacks");
        Attribute grocery = new Attribute();
        grocery.setQuantity(1);
        grocery.setKey("Grocery");
        CategoryDao.replaceAll(shop.context, Arrays.asList(grocery, snacks));
        ActivityContent main = DrawerTest.main(null);
        ((Spinner) main.findViewById(R.id.toolbar_category_spinner)).setSelection(2);
        // Spinner position 2 turns out to be Snacks, category 2; idling the looper lets the
        // selection handler refill the list.
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView products = main.findViewById(R.id.product_recycler_view);
        // The list binds no rows until it is measured and laid out, so getChildCount would be 0
        // without these calls.
        products.measure(0, 0);
        products.layout(0, 0, 1000, 400);
        assertEquals(1, products.getChildCount());
        assertEquals("Salted Chips 90g", ((TextView) products.getChildAt(0).findViewById(R.id.product_name_text_view)).getText().toString());
        // With only one product in the category, the row's second product slot is hidden.
        assertEquals(View.GONE, products.getChildAt(0).findViewById(R.id.product2_container).getVisibility());
    }
}
