/*
 * Robolectric tests for the payment popup's cash, card, wallet, split, credit and
 * reward-redemption paths. Before each test a new Shop and Till are opened and one tea is scanned,
 * giving a 110 total. Each test then opens a payment popup, works its keypad or fields, and checks
 * the sales saved on the device through SaleDao. When a payment is refused, the check is that none
 * was saved.
 */
package com.fenbetia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.fenbetia.Activity.Shop;
import com.galla.app.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.database.SaleDao;
import app.model.SalesOrder;

@RunWith(RobolectricTestRunner.class)
public class BillingPaymentTest {

    private Shop shop;
    private Till till;

    @Before
    public void open() throws Exception {
        shop = new Shop();
        till = new Till(shop);
        // One tea makes the 110 bill every test pays against.
        till.scan(Till.TEA);
    }

    @After
    public void close() throws Exception {
        shop.close();
    }

    private List<SalesOrder> saved() {
        // Reads the sales saved on the device that are still unsynced, so a bill is seen as saved
        // before any sync.
        return SaleDao.getUnsyncedSales(shop.context);
    }

    /** The payment popup as the cash shortcut on the billing screen opens it. */
    private View pay() {
        Till.click(till.screen(), R.id.pay_by_cash);
        // Returns the popup view the click put into BillingFragment.popupView.
        return BillingFragment.popupView;
    }

    @Test
    public void cashShowsTheChangeAndBillsTheTotal() {
        View pay = pay();
        // The cash keypad opens prefilled with the bill total.
        assertEquals("110.0", ((TextView) pay.findViewById(R.id.text_field_keypad)).getText().toString());
        Till.click(pay, R.id.btn_keypad_reset);
        Till.click(pay, R.id.btn_keypad_200);
        // After reset, the 200 key tenders 200, so the change shown is 200 − 110 = 90.
        assertTrue(((TextView) pay.findViewById(R.id.pay_by_cash_return_amount_text_view)).getText().toString().contains("90"));
        Till.click(pay, R.id.btn_bill_generate_by_cash_text_view);

        assertEquals(1, saved().size());
        assertEquals("CASH", saved().get(0).getPaymentType());
        // The sale records the 110 bill as the cash amount, not the 200 tendered.
        assertEquals(110.0, saved().get(0).getCashAmount(), 0.01);
        assertTrue(BillingFragment.popupView.findViewById(R.id.btn_print).isShown());
    }

    @Test
    public void cashBelowTheTotalBillsNothing() {
        View pay = pay();
        Till.type(pay, R.id.text_field_keypad, "100");
        Till.click(pay, R.id.btn_bill_generate_by_cash_text_view);

        // 100 is below the 110 total, so nothing is saved.
        assertEquals("Payment amount should be greater than or equal to total amount.", Shop.toast());
        assertTrue(saved().isEmpty());
    }

    @Test
    public void cardTakesTheLastFourDigits() {
        Till.click(till.screen(), R.id.pay_by_card);
        View pay = BillingFragment.popupView;
        Till.type(pay, R.id.pay_by_card_card_number_edit_text, "4321");
        Till.click(pay, R.id.btn_bill_generate_by_card_text_view);

        assertEquals("CARD", saved().get(0).getPaymentType());
        assertEquals(110.0, saved().get(0).getCardAmount(), 0.01);
        // The four typed digits are stored as the transaction id.
        assertEquals(4321, saved().get(0).getTransactionId().intValue());
    }

    @Test
    public void theKeypadTypesAndCorrectsTheCardNumber() {
        Till.click(till.screen(), R.id.pay_by_card);
        View pay = BillingFragment.popupView;
        for (int key : new int[]{R.id.btn_keypad_4, R.id.btn_keypad_3, R.id.btn_keypad_2, R.id.btn_keypad_1, R.id.btn_keypad_9}) {
            Till.click(pay, key);
        }
        // Five keys are pressed and then CE; the field ends at 4321, the first four digits.
        Till.click(pay, R.id.btn_keypad_ce);

        assertEquals("4321", ((TextView) pay.findViewById(R.id.pay_by_card_card_number_edit_text)).getText().toString());
    }

    @Test
    public void aCardNumberThatIsNotFourDigitsIsRefused() {
        Till.click(till.screen(), R.id.pay_by_card);
        View pay = BillingFragment.popupView;
        Till.type(pay, R.id.pay_by_card_card_number_edit_text, "123");
        Till.click(pay, R.id.btn_bill_generate_by_card_text_view);

        // Three digits are refused, so no sale is saved.
        assertEquals("Please enter a valid card number", Shop.toast());
        assertTrue(saved().isEmpty());
    }

    @Test
    public void aWalletPaysTheWholeBill() {
        View pay = pay();
        Till.click(pay, R.id.pay_by_wallet_btn);
        Till.click(pay, R.id.pay_tm_wallet);
        Till.click(pay, R.id.btn_bill_generate_by_wallet_text_view);

        assertEquals("PAYTM", saved().get(0).getPaymentType());
        // A wallet payment records the whole 110 in the card amount.
        assertEquals(110.0, saved().get(0).getCardAmount(), 0.01);
    }

    @Test
    public void aSplitPaymentMustCoverTheTotal() {
        View pay = pay();
        Till.click(pay, R.id.pay_by_other_btn);
        Till.type(pay, R.id.pay_by_other_cash_amount_edit_text, "50");
        Till.type(pay, R.id.pay_by_other_card_amount_edit_text, "40");
        Till.type(pay, R.id.pay_by_other_card_number_edit_text, "1234");
        Till.click(pay, R.id.btn_bill_generate_by_other_text_view);
        // 50 cash + 40 card = 90, short of 110, so the split is refused.
        assertEquals("Please check Amount", Shop.toast());
        assertTrue(saved().isEmpty());

        Till.type(pay, R.id.pay_by_other_other_amount_edit_text, "20");
        // Adding 20 other makes 50 + 40 + 20 = 110, which covers the total.
        Till.click(pay, R.id.btn_bill_generate_by_other_text_view);
        assertEquals("OTHER", saved().get(0).getPaymentType());
        assertEquals(20.0, saved().get(0).getOtherAmount(), 0.01);
    }

    @Test
    public void creditLeavesTheUnpaidRestOnTheCustomer() throws Exception {
        View pay = till.checkout("9811111111");
        Till.click(pay, R.id.creditBtn);
        Till.type(pay, R.id.paidCredAmount, "60");
        // 110 − 60 paid leaves a 50 balance.
        assertEquals("Balance: 50.0", ((TextView) pay.findViewById(R.id.balanceCredAmount)).getText().toString());
        Till.click(pay, R.id.btn_bill_generate_by_credit_method_text_view);

        assertEquals("Credit", saved().get(0).getPaymentType());
        assertEquals(50.0, saved().get(0).getCreditAmount(), 0.01);
        till.sync();
        // After sync, the customer's credit balance on the server is expected to be 350 plus this
        // bill's 50.
        assertEquals(350.0 + 50.0, till.ask("api/customerapi/creditpayments", new JSONObject().put("phone", "9811111111")).getDouble("balance"), 0.01);
    }

    @Test
    public void aMemberRedeemsRewardsUpToTheirAmount() {
        View pay = till.checkout("9811111111");
        Till.type(pay, R.id.redeemAmount, "50");
        Till.click(pay, R.id.applyRedeemButton);
        // A redemption of 50 is refused for this customer, while 30 below is accepted.
        assertEquals(shop.context.getString(R.string.invalid_amt), Shop.toast());

        Till.type(pay, R.id.redeemAmount, "30");
        Till.click(pay, R.id.applyRedeemButton);
        Till.click(pay, R.id.pay_by_cash_btn);
        Till.click(pay, R.id.btn_bill_generate_by_cash_text_view);

        // 110 − 30 redeemed = 80, with 30 points recorded as used.
        assertEquals(80.0, saved().get(0).getGrandTotal(), 0.01);
        assertEquals(30.0, saved().get(0).getPointsUsed(), 0.01);
    }

    @Test
    public void cancellingThePaymentGivesTheRewardsBack() {
        View pay = till.checkout("9811111111");
        Till.type(pay, R.id.redeemAmount, "30");
        Till.click(pay, R.id.applyRedeemButton);
        Till.click(pay, R.id.popup_cancel_btn_image_view);

        // Cancelling restores the 110 total, clears the points used and closes the popup, and no
        // sale is saved.
        assertEquals(110.0, till.billing().cart.getGrandTotal(), 0.01);
        assertEquals(0.0, till.billing().cart.getPointsUsed(), 0.01);
        assertEquals(null, BillingFragment.popupView);
        assertTrue(saved().isEmpty());
    }

    @Test
    public void creditPaidAboveTheBillIsCutToTheBill() {
        View pay = till.checkout("9811111111");
        Till.click(pay, R.id.creditBtn);
        Till.type(pay, R.id.paidCredAmount, "500");

        // A paid amount above the bill is cut back to the 110 total, which leaves a zero balance.
        assertEquals("110.0", ((TextView) pay.findViewById(R.id.paidCredAmount)).getText().toString());
        assertEquals("Balance: 0.0", ((TextView) pay.findViewById(R.id.balanceCredAmount)).getText().toString());
        assertEquals(0.0, BillingFragment.creditBalance, 0.01);

        Till.type(pay, R.id.paidCredAmount, "");
        // Clearing the paid field puts the whole 110 back as the credit balance.
        assertEquals(110.0, BillingFragment.creditBalance, 0.01);
    }
}
