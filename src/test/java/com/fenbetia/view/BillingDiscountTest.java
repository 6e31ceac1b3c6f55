/*
 * Robolectric tests that drive the billing screen by view id and check the discount, coupon,
 * delivery and membership values the cart and the server end up with. Before each test a new Shop
 * and Till are opened and one tea is scanned, which the assertions show as a 110 total. After each
 * test the shop is closed. cart() re-reads the cart after every action, so each assertion sees the
 * latest amounts.
 */
package com.fenbetia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;

import com.fenbetia.Activity.Shop;
import com.galla.app.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.model.SalesOrder;

@RunWith(RobolectricTestRunner.class)
public class BillingDiscountTest {

    private Shop shop;
    private Till till;

    @Before
    public void open() throws Exception {
        // A new shop and till for every test keep carts and saved data from leaking between tests.
        shop = new Shop();
        till = new Till(shop);
        till.scan(Till.TEA);
    }

    @After
    public void close() throws Exception {
        shop.close();
    }

    private SalesOrder cart() {
        // Looked up on each call rather than kept in a field, so assertions read whatever cart the
        // billing screen holds at that moment.
        return till.billing().cart;
    }

    @Test
    public void aPercentDiscountComesOffEachNewTotal() {
        Till.click(till.screen(), R.id.btn_return_image_view);
        Till.type(till.screen(), R.id.direct_discount_percent_edit_text, "10");
        Till.click(till.screen(), R.id.direct_discount_apply_btn_image_view);

        assertEquals("percentoff", cart().getAdditionalDiscountType());
        // 10% of the 110 total is 11, which leaves a grand total of 110 − 11 = 99.
        assertEquals(11.0, cart().getAdditionalDiscount(), 0.01);
        assertEquals(99.0, cart().getGrandTotal(), 0.01);

        // A second tea doubles the subtotal to 220. The discount follows it to 22 and the total to
        // 198, so the percentage is applied to each new total rather than kept as a fixed sum.
        till.scan(Till.TEA);
        assertEquals(22.0, cart().getAdditionalDiscount(), 0.01);
        assertEquals(198.0, cart().getGrandTotal(), 0.01);
    }

    @Test
    public void aFlatDiscountMustStayBelowTheTotal() {
        Till.click(till.screen(), R.id.btn_return_image_view);
        Till.click(till.screen(), R.id.discountSwitch);
        // A flat 110 equals the whole total and is refused, so the discount type stays "NONE".
        Till.type(till.screen(), R.id.direct_discount_fixed_edit_text, "110");
        Till.click(till.screen(), R.id.direct_discount_apply_btn_image_view);
        assertEquals(shop.context.getString(R.string.invalid_discount_entered_msg), Shop.toast());
        assertEquals("NONE", cart().getAdditionalDiscountType());

        Till.click(till.screen(), R.id.btn_return_image_view);
        // The switch is not pressed again before the second, valid entry.
        Till.type(till.screen(), R.id.direct_discount_fixed_edit_text, "20");
        Till.click(till.screen(), R.id.direct_discount_apply_btn_image_view);
        assertEquals("flatoff", cart().getAdditionalDiscountType());
        // 110 − 20 = 90.
        assertEquals(90.0, cart().getGrandTotal(), 0.01);
    }

    @Test
    public void theCustomersCouponComesOffTheTotal() {
        View dialog = till.customerDialog();
        Till.type(dialog, R.id.customer_mobile, "9822222222");
        Till.type(dialog, R.id.coupon_cust_apply_txt_view, "NOPE");
        Till.click(dialog, R.id.coupon_cust_apply_btn_image_view);
        // The coupon is checked asynchronously, so the test waits for the toast before asserting
        // on it.
        Shop.idleUntil(() -> shop.context.getString(R.string.invalid_coupon_msg).equals(Shop.toast()));
        assertEquals(shop.context.getString(R.string.invalid_coupon_msg), Shop.toast());

        Till.type(dialog, R.id.coupon_cust_apply_txt_view, "SAVE50");
        Till.click(dialog, R.id.coupon_cust_apply_btn_image_view);
        // Waits for any discount to appear; the coupon takes the 110 total down to 60.
        Shop.idleUntil(() -> cart().getAdditionalDiscount() > 0);

        assertEquals("coupon", cart().getAdditionalDiscountType());
        assertEquals("SAVE50", cart().getAdditionalDiscountRef());
        assertEquals(60.0, cart().getGrandTotal(), 0.01);
    }

    @Test
    public void deliveryChargesAreAddedToTheTotal() {
        Till.click(till.screen(), R.id.apply_delivery_charges_button);
        View popup = Till.popup();
        Till.type(popup, R.id.deliveryCharges, "20");
        Till.click(popup, R.id.save_delivery_charges);

        assertEquals(20.0, cart().getDeliveryCharges(), 0.01);
        // 110 + 20 delivery = 130.
        assertEquals(130.0, cart().getGrandTotal(), 0.01);

        Till.click(till.screen(), R.id.apply_delivery_charges_button);
        // Entering 30 gives 140, not 160, so the new charge replaces the earlier 20 rather than
        // adding to it.
        Till.type(Till.popup(), R.id.deliveryCharges, "30");
        Till.click(Till.popup(), R.id.save_delivery_charges);
        assertEquals(140.0, cart().getGrandTotal(), 0.01);
    }

    @Test
    public void aNewCustomerJoinsAMembershipAtCheckout() throws Exception {
        View pay = till.checkout("9833333333");
        Till.type(pay, R.id.membershipNumber, "M-200");
        Till.click(pay, R.id.saveCustMembership);
        // Saving a membership number with no plan chosen is refused with the blank-package
        // message.
        assertEquals(shop.context.getString(R.string.blank_package_type_msg), Shop.toast());

        Spinner plans = pay.findViewById(R.id.membershipType);
        // Calls the spinner's listener directly with position 1, which the saved customer record
        // later names "Silver".
        plans.getOnItemSelectedListener().onItemSelected(plans, null, 1, 1);
        Till.click(pay, R.id.saveCustMembership);
        Shop.idleUntil(() -> pay.findViewById(R.id.success_btn_image_view).getVisibility() == View.VISIBLE);

        // Reads the customer back from the server to confirm the membership was stored there, not
        // only on the screen.
        JSONObject customer = till.ask("api/customerapi/loadcustomer", new JSONObject().put("phone", "9833333333")).getJSONObject("data");
        assertEquals("M-200", customer.getString("membcard_no"));
        assertEquals("Silver", customer.getString("pkgName"));
    }
}
