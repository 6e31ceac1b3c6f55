/*
 * Builds plain-text receipts for a sales order and sends each one to a USB printer as a single
 * string. print is the only public entry point: it checks the printer link, picks the invoice or
 * credit-note layout from the order's return mode, and reads the printer status afterwards. Both
 * layouts read shop details and the template choice from the stored user JSON. They build every
 * row from fixed-width cells with alignLeft, alignRight and centerText, and they send nothing
 * until the whole text is built, so an exception midway prints nothing. Every row is sized to the
 * shared lineWidth.
 */
package app.database;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import app.model.Product;
import app.model.SalesOrder;
import usbprinter.PrinterService;
import app.util.AppUtils;
import app.util.PrefsStore;

public class ReceiptPrinter {
    /**
     * Total character width of one printed row. The header, item and tax tables use hard-coded
     * cell widths that add up to 47 (15+9+5+9+9, 20+5+11+11 and 11+12+12+12), so changing this
     * value alone misaligns them.
     */
    private static int lineWidth = 47;

    /**
     * Returns true only when the printer reports connected, a layout runs without throwing, and
     * the status check that follows returns zero or more. Any exception from either layout, such
     * as a missing key in the stored configs, is caught here and yields false; the text is sent
     * only at the end of a layout, so in that case nothing has reached the printer.
     */
    public static boolean print(Context context, SalesOrder order) {
        try {
            if (PrinterService.isConnected()) {
                // Only the exact return mode CREDITNOTE selects the credit-note layout; null or
                // any other value prints an invoice.
                if (order.getReturnMode() != null && order.getReturnMode().equals("CREDITNOTE")) {
                    printCreditNote(context, order);
                }else {
                    printInvoice(context, order);
                }
                // The status is read after the text has been sent, so a negative result reports
                // failure even though the receipt was already passed to the printer.
                int result = PrinterService.checkStatus(1, 12);
                return result >= 0;
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Prints a sale in three steps: it groups taxable amounts per tax key, appends header, items,
     * totals, payments and tax table to one builder, then sends that builder in one call. The
     * invoice settings in AppUtils decide whether address, phone and GST number appear. The
     * boolean result is true whenever the method returns; failures surface as exceptions instead.
     */
    private static boolean printInvoice(Context context, SalesOrder order) throws UnsupportedEncodingException, JSONException {
        boolean isGrocery = false;

        // Maps each tax key to the summed taxable amount of its lines. Lines whose cost is zero or
        // less are left out, and an empty map suppresses the whole tax table.
        Map<String, Double> taxMap = new HashMap<>();
        for (Iterator<Product> i = order.getCartItems().iterator(); i.hasNext(); ) {
            Product product = i.next();

            //calculate tax summary
            if (Double.valueOf(product.getCost()).compareTo(0.0) > 0) {
                // Lines are grouped under the key "cost-priceHistory[0]-priceHistory[1]". The
                // tax table later splits this key on "-" and reads parts 0, 1 and 2, so none of
                // the three values may contain a hyphen. priceHistory needs at least two entries.
                if (taxMap.containsKey(product.getCost() + "-" + product.getPriceHistory().get(0) + "-" + product.getPriceHistory().get(1))) {
                    Double taxableAmount = taxMap.get(product.getCost() + "-" + product.getPriceHistory().get(0) + "-" + product.getPriceHistory().get(1));
                    // Each line adds ((weight - margin) / 100) * cost, rounded to two decimals.
                    // For example, weight 118, margin 18 and rate 18 give 18.00. Rounding each
                    // line before summing can differ from rounding the sum.
                    taxableAmount += AppUtils.roundToTwoDecimals(((product.getWeight() - product.getMargin()) / 100.0) * product.getCost());
                    // Putting the sum back is required because += on the Double local makes a new
                    // object and does not change the value held in the map.
                    taxMap.put(product.getCost() + "-" + product.getPriceHistory().get(0) + "-" + product.getPriceHistory().get(1), taxableAmount);
                } else {
                    taxMap.put(product.getCost() + "-" + product.getPriceHistory().get(0) + "-" + product.getPriceHistory().get(1), AppUtils.roundToTwoDecimals(((product.getWeight() - product.getMargin()) / 100.0) * product.getCost()));
                }
            }
        }

        // receipt holds the whole output; formattedText is a scratch builder cleared with
        // setLength(0) before each labelled line, so skipping a reset would carry text over from
        // the previous line.
        StringBuilder receipt = new StringBuilder();
        StringBuilder formattedText = new StringBuilder();

        receipt.append("\n");
        // centerText pads on the left only: INVOICE is 7 chars, so it gets (47 - 7) / 2 = 20
        // leading spaces.
        receipt.append(centerText("INVOICE"));
        receipt.append("\n\n");
        // getString throws JSONException when company is missing, which aborts the whole print
        // through the catch in print.
        receipt.append(centerText(PrefsStore.getUser(context).getJSONObject("configs").getString("company")));
        receipt.append("\n");
        String address = PrefsStore.getUser(context).getJSONObject("configs").getString("address");
        if (AppUtils.shouldShowAddressInInvoice(context) && !address.isEmpty()) {
            // The address is appended as it is, neither centred nor wrapped, so its own line
            // breaks and length decide how it prints.
            receipt.append(address);
            receipt.append("\n");
        }
        String phone = PrefsStore.getUser(context).getJSONObject("configs").getString("phone");
        if (AppUtils.shouldShowPhoneInInvoice(context) && !phone.isEmpty()) {
            formattedText.setLength(0);
            formattedText.append("Phone: ");
            formattedText.append(phone);
            receipt.append(centerText(formattedText.toString()));
            receipt.append("\n");
        }
        if (AppUtils.shouldShowGstNumber(context)) {
            formattedText.setLength(0);
            formattedText.append("Gst no: ");
            formattedText.append(PrefsStore.getUser(context).getJSONObject("configs").getString("gst"));
            receipt.append(centerText(formattedText.toString()));
            receipt.append("\n");
        }
        // alignLeft of an empty string gives 47 spaces, which become a rule of 47 hyphens.
        receipt.append(alignLeft("", ReceiptPrinter.lineWidth).replace(" ", "-"));

        receipt.append("\n");
        formattedText.setLength(0);
        formattedText.append("Invoice No: ");
        // Falls back to the order number when no invoice number is set. The 12-char label plus the
        // 25-wide value makes 37 chars, right-aligned in 47, which gives 10 leading spaces.
        formattedText.append(alignRight(order.getInvoiceNumber() == null ? String.valueOf(order.getOrderNumber()) : order.getInvoiceNumber(), 25));
        receipt.append(alignRight(formattedText.toString(), ReceiptPrinter.lineWidth));
        receipt.append("\n");
        formattedText.setLength(0);
        formattedText.append("Date: ");
        formattedText.append(alignRight(AppUtils.formatPrintDate(order.getOrderDate()), 25));
        receipt.append(alignRight(formattedText.toString(), ReceiptPrinter.lineWidth));
        receipt.append("\n\n");

        Log.d("config", "is_grocery " + PrefsStore.getUser(context));
        // Unlike the other config reads, a missing invtemplate is caught here, and the default
        // non-grocery layout stays in effect.
        try {
            String invTemplate = PrefsStore.getUser(context).getJSONObject("configs").getString("invtemplate");
            Log.d("invtemplate  ==>  ", invTemplate);
            isGrocery = invTemplate.equals("grocery");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Grocery cells are 15+9+5+9+9 and default cells are 20+5+11+11, each totalling lineWidth;
        // header and item rows must use the same widths to stay in column.
        if(isGrocery){
            receipt.append(alignLeft("Name", 15));
            receipt.append(alignRight("MRP ", 9));
            receipt.append(alignRight("Qty", 5));
            receipt.append(alignRight("Rate ", 9));
            receipt.append(alignRight("Total(Rs)", 9));
        }
        else{
            receipt.append(alignLeft("Name", 20));
            receipt.append(alignRight("Qty", 5));
            receipt.append(alignRight("Rate (Rs)", 11));
            receipt.append(alignRight("Total (Rs)", 11));
        }
        receipt.append("\n");
        receipt.append(alignLeft("", ReceiptPrinter.lineWidth).replace(" ", "-"));
        receipt.append("\n");

        // Sum of per-line savings, printed as You saved on grocery receipts.
        double totalDiscount = 0.0;
        for (Iterator<Product> i = order.getCartItems().iterator(); i.hasNext(); ) {
            Product product = i.next();

            // Savings for a line are (getTaxRate() - getPrice()) times getDiscount(), rounded to a
            // whole number per line before summing; for example 50.0, 45.0 and 3 give 15. Below,
            // getTaxRate() fills the MRP column and getDiscount() fills the quantity column.
            totalDiscount += Math.round((product.getTaxRate() - product.getPrice()) * product.getDiscount());//Saves upto Rs
            if (isGrocery) {
                // Names over 12 chars are broken into pieces. Only the first piece carries the
                // figures, and later pieces get blank cells of the same widths so every printed
                // line stays 47 wide. Names of 13 to 15 chars are split even though the cell is 15
                // wide.
                if (product.getSlug().length() > 12) {
                    String[] arrOfName = AppUtils.splitInto12Chars(product.getSlug());

                    for (int k = 0; k < arrOfName.length; k++) {
                        if (k == 0) {
                            receipt.append(alignLeft(arrOfName[k], 15));
                            receipt.append(alignRight(AppUtils.formatDecimal(product.getTaxRate()), 9));
                            receipt.append(alignRight(AppUtils.formatQuantity(product.getDiscount(), context), 5));
                            receipt.append(alignRight(AppUtils.formatDecimal(product.getPrice()), 9));
                            // The line total is getDiscount() times getPrice(), for example 3 at
                            // 45.0 gives 135.0; it is computed here and not read from the order.
                            receipt.append(alignRight(AppUtils.formatDecimal(product.getDiscount() * product.getPrice()), 9));
                        } else {
                            receipt.append(alignLeft(arrOfName[k], 15));
                            receipt.append(alignRight("", 9));
                            receipt.append(alignRight("", 5));
                            receipt.append(alignRight("", 9));
                            receipt.append(alignRight("", 9));
                        }
                        receipt.append("\n");
                    }
                } else {
                    receipt.append(alignLeft(product.getSlug(), 15));
                    receipt.append(alignRight(AppUtils.formatDecimal(product.getTaxRate()), 9));
                    receipt.append(alignRight(AppUtils.formatQuantity(product.getDiscount(), context), 5));
                    receipt.append(alignRight(AppUtils.formatDecimal(product.getPrice()), 9));
                    receipt.append(alignRight(AppUtils.formatDecimal(product.getDiscount() * product.getPrice()), 9));
                    receipt.append("\n");
                }
            } else {
                // The default layout splits only names over 16 chars, so a 16-char name fits on
                // one line in its 20-wide cell.
                if (product.getSlug().length() > 16) {
                    String[] arrOfName = AppUtils.splitInto15Chars(product.getSlug());
                    for (int k = 0; k < arrOfName.length; k++) {
                        if (k == 0) {
                            receipt.append(alignLeft(arrOfName[k], 20));
                            receipt.append(alignRight(AppUtils.formatQuantity(product.getDiscount(), context), 5));
                            receipt.append(alignRight(AppUtils.formatDecimal(product.getPrice()), 11));
                            receipt.append(alignRight(AppUtils.formatDecimal(product.getDiscount() * product.getPrice()), 11));
                        } else {
                            receipt.append(alignLeft(arrOfName[k], 20));
                            receipt.append(alignRight("", 5));
                            receipt.append(alignRight("", 11));
                            receipt.append(alignRight("", 11));
                        }
                        receipt.append("\n");
                    }
                } else {
                    receipt.append(alignLeft(product.getSlug(), 20));
                    receipt.append(alignRight(AppUtils.formatQuantity(product.getDiscount(), context), 5));
                    receipt.append(alignRight(AppUtils.formatDecimal(product.getPrice()), 11));
                    receipt.append(alignRight(AppUtils.formatDecimal(product.getDiscount() * product.getPrice()), 11));
                    receipt.append("\n");
                }
            }
        }
        receipt.append(alignLeft("", ReceiptPrinter.lineWidth).replace(" ", "-"));
        receipt.append("\n");

        // Each discount line is printed only for a positive amount; a null additional discount is
        // skipped as well.
        if (order.getDiscountTotal() > 0.0) {
            formattedText.setLength(0);
            formattedText.append("Discount: ");
            formattedText.append(alignRight("Rs " + AppUtils.formatDecimal(order.getDiscountTotal()), 25));
            receipt.append(alignRight(formattedText.toString(), ReceiptPrinter.lineWidth));
            receipt.append("\n");
            receipt.append(alignLeft("", ReceiptPrinter.lineWidth).replace(" ", "-"));
            receipt.append("\n");
        }

        if (order.getAdditionalDiscount() != null && order.getAdditionalDiscount() > 0.0) {
            formattedText.setLength(0);
            // The label grows with the discount type while the amount cell is fixed at 25. A type
            // longer than 10 chars therefore makes the row exceed 47, and alignRight then cuts it
            // into 47-char pieces on separate lines.
            formattedText.append("Add. Disc (" + order.getAdditionalDiscountType() + ")");
            formattedText.append(alignRight("Rs " + AppUtils.formatDecimal(order.getAdditionalDiscount()), 25));
            receipt.append(alignRight(formattedText.toString(), ReceiptPrinter.lineWidth));
            receipt.append("\n");
            receipt.append(alignLeft("", ReceiptPrinter.lineWidth).replace(" ", "-"));
            receipt.append("\n");
        }
        //total bill value
        formattedText.setLength(0);
        formattedText.append("Total (Round off): ");
        // The grand total is rounded to a whole number with Math.round, with halves going up, so
        // 249.50 prints as 250 while the line totals above keep their decimals.
        formattedText.append(alignRight("Rs " + AppUtils.formatDecimal(Math.round(order.getGrandTotal())), 25));
        receipt.append(alignRight(formattedText.toString(), ReceiptPrinter.lineWidth));

        receipt.append("\n");

        // Shown only for the grocery layout, and only when the summed per-line savings are
        // positive.
        if (isGrocery && Double.compare(totalDiscount, 0.0) > 0) {
            receipt.append("\n"); //1 empty line
            formattedText.setLength(0);
            formattedText.append("You saved : ");
            formattedText.append(alignRight("Rs " + AppUtils.formatDecimal(Math.round(totalDiscount)), 10));
            receipt.append(alignLeft(formattedText.toString(), ReceiptPrinter.lineWidth));
            receipt.append("\n");
        }

        //display the payment types
        boolean paymentMode = false;
        // Payments print in the fixed order cash, then card or UPI, then other. Each begins on a
        // new line, and null or zero amounts are skipped.
        if (order.getCashAmount() != null && order.getCashAmount() > 0.0) {
            formattedText.setLength(0);
            formattedText.append(alignLeft("CASH:", 12));
            formattedText.append(alignRight("Rs " + AppUtils.formatDecimal(order.getCashAmount()), 12));
            receipt.append("\n");
            receipt.append("Payment mode:");
            receipt.append(alignRight(formattedText.toString(), ReceiptPrinter.lineWidth - 13));
            paymentMode = true;
        }

        if (order.getCardAmount() != null && order.getCardAmount() > 0.0) {
            formattedText.setLength(0);
            // getPaymentType() must be non-null whenever a card amount is present. A label longer
            // than 12 characters, such as one with a long transaction id, widens its cell instead
            // of wrapping.
            String paymentCeil = order.getPaymentType().equals("UPI") ? "UPI" : "CARD (" + order.getTransactionId() + "):";
            formattedText.append(alignLeft(paymentCeil, Math.max(12, paymentCeil.length())));
            formattedText.append(alignRight("Rs " + AppUtils.formatDecimal(order.getCardAmount()), 12));
            receipt.append("\n");
            if (!paymentMode) {
                receipt.append("Payment mode:");
                receipt.append(alignRight(formattedText.toString(), ReceiptPrinter.lineWidth - 13));
                paymentMode = true;
            } else {
                receipt.append(alignRight(formattedText.toString(), ReceiptPrinter.lineWidth));
            }
        }
        if (order.getOtherAmount() != null && order.getOtherAmount() > 0.0) {
            formattedText.setLength(0);
            formattedText.append(alignLeft("OTHER:", 12));
            formattedText.append(alignRight("Rs " + AppUtils.formatDecimal(order.getOtherAmount()), 12));
            receipt.append("\n");
            if (!paymentMode) {
                receipt.append("Payment mode:");
                receipt.append(alignRight(formattedText.toString(), ReceiptPrinter.lineWidth - 13));
                paymentMode = true;
            } else {
                receipt.append(alignRight(formattedText.toString(), ReceiptPrinter.lineWidth));
            }
        }

        receipt.append("\n\n"); //2 empty line

        // Rows come from a HashMap, so their order is unspecified and may differ between receipts
        // with the same rates.
        if (!taxMap.isEmpty()) {
            receipt.append(alignLeft("Tax%", 11));
            receipt.append(alignLeft("Amt (Rs)", 12));
            receipt.append(alignRight("CGST", 12));
            receipt.append(alignRight("SGST", 12));
            receipt.append("\n");
            receipt.append(alignLeft("", ReceiptPrinter.lineWidth).replace(" ", "-"));

            for (String s : taxMap.keySet()) {
                receipt.append("\n");
                Double totalTaxableAmount = taxMap.get(s);
                // The key parts are printed as given: part 0 under Tax%, parts 1 and 2 under CGST
                // and SGST, so a key a-b-c prints a%, b% and c%.
                receipt.append(alignLeft(s.split("-")[0] + "%", 11));
                receipt.append(alignLeft(AppUtils.formatDecimal(totalTaxableAmount), 12));
                receipt.append(alignRight(s.split("-")[1] + "%", 12));
                receipt.append(alignRight(s.split("-")[2] + "%", 12));
            }
        }

        // A missing return_policy key throws here and aborts the print, while an empty value only
        // omits the section. Text longer than 47 is cut every 47 chars by alignLeft, even in
        // mid-word.
        String returnPolicy = PrefsStore.getUser(context).getJSONObject("configs").getString("return_policy");
        if (returnPolicy != null && !returnPolicy.isEmpty() && !returnPolicy.equals("")) {
            receipt.append("\n\n"); //2 empty line
            receipt.append(alignLeft(PrefsStore.getUser(context).getJSONObject("configs").getString("return_policy"), ReceiptPrinter.lineWidth));
        }

        receipt.append("\n");

        PrinterService.print(receipt.toString(),0,0,0);
        return true;
    }

    /**
     * Prints a return using the same item grid as the invoice but with a shorter header and
     * footer. Address and phone depend only on being non-empty, and the GST line is always
     * printed. There are no discount, savings, payment or tax sections.
     */
    private static boolean printCreditNote(Context context, SalesOrder order) throws UnsupportedEncodingException, JSONException {
        Map<String, Double> taxMap = new HashMap<>();
        for (Iterator<Product> i = order.getCartItems().iterator(); i.hasNext(); ) {
            Product product = i.next();
            //calculate tax summary
            if (Double.valueOf(product.getCost()).compareTo(0.0) > 0) {
                if (taxMap.containsKey(product.getCost() + "-" + product.getPriceHistory().get(0) + "-" + product.getPriceHistory().get(1))) {
                    Double taxableAmount = taxMap.get(product.getCost() + "-" + product.getPriceHistory().get(0) + "-" + product.getPriceHistory().get(1));
                    taxableAmount += AppUtils.roundToTwoDecimals(((product.getWeight() - product.getMargin()) / 100.0) * product.getCost());
                    taxMap.put(product.getCost() + "-" + product.getPriceHistory().get(0) + "-" + product.getPriceHistory().get(1), taxableAmount);
                } else {
                    taxMap.put(product.getCost() + "-" + product.getPriceHistory().get(0) + "-" + product.getPriceHistory().get(1), AppUtils.roundToTwoDecimals(((product.getWeight() - product.getMargin()) / 100.0) * product.getCost()));
                }
            }
        }

        StringBuilder receipt = new StringBuilder();
        StringBuilder formattedText = new StringBuilder();

        receipt.append("\n");
        receipt.append(centerText("Credit Note"));
        receipt.append("\n\n");
        receipt.append(centerText(PrefsStore.getUser(context).getJSONObject("configs").getString("company")));
        receipt.append("\n");
        String address = PrefsStore.getUser(context).getJSONObject("configs").getString("address");
        if (!address.isEmpty()) {
            receipt.append(address);
            receipt.append("\n");
        }
        String phone = PrefsStore.getUser(context).getJSONObject("configs").getString("phone");
        if (!phone.isEmpty()) {
            formattedText.setLength(0);
            formattedText.append("Phone: ");
            formattedText.append(phone);
            receipt.append(centerText(formattedText.toString()));
            receipt.append("\n");
        }
        formattedText.setLength(0);
        formattedText.append("Gst no: ");
        formattedText.append(PrefsStore.getUser(context).getJSONObject("configs").getString("gst"));
        receipt.append(centerText(formattedText.toString()));
        receipt.append("\n");
        receipt.append(alignLeft("", ReceiptPrinter.lineWidth).replace(" ", "-"));

        receipt.append("\n");
        formattedText.setLength(0);
        formattedText.append("Invoice No: ");
        // Unlike the invoice, there is no fallback here. getInvoiceNumber() and getReturnNote()
        // must be non-null because alignRight calls length() on them; a null ends in the catch in
        // print with nothing printed.
        formattedText.append(alignRight(order.getInvoiceNumber(), 25));
        receipt.append(alignRight(formattedText.toString(), ReceiptPrinter.lineWidth));
        receipt.append("\n");
        formattedText.setLength(0);
        formattedText.append("Credit Note No: ");
        formattedText.append(alignRight(order.getReturnNote(), 25));
        receipt.append(alignRight(formattedText.toString(), ReceiptPrinter.lineWidth));
        receipt.append("\n");
        formattedText.setLength(0);
        formattedText.append("Date: ");
        formattedText.append(alignRight(AppUtils.formatPrintDate(order.getOrderDate()), 25));
        receipt.append(alignRight(formattedText.toString(), ReceiptPrinter.lineWidth));
        receipt.append("\n\n");

        Log.d("config", "is_grocery " + PrefsStore.getUser(context));
        boolean isGrocery = false;
        try {
            String invTemplate = PrefsStore.getUser(context).getJSONObject("configs").getString("invtemplate");
            Log.d("invtemplate  ==>  ", invTemplate);
            isGrocery = invTemplate.equals("grocery");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(isGrocery){
            receipt.append(alignLeft("Name", 15));
            receipt.append(alignRight("MRP ", 9));
            receipt.append(alignRight("Qty", 5));
            receipt.append(alignRight("Rate ", 9));
            receipt.append(alignRight("Total(Rs)", 9));
        }
        else{
            receipt.append(alignLeft("Name", 20));
            receipt.append(alignRight("Qty", 5));
            receipt.append(alignRight("Rate (Rs)", 11));
            receipt.append(alignRight("Total (Rs)", 11));
        }
        receipt.append("\n");
        receipt.append(alignLeft("", ReceiptPrinter.lineWidth).replace(" ", "-"));
        receipt.append("\n");

        for (Iterator<Product> i = order.getCartItems().iterator(); i.hasNext(); ) {
            Product product = i.next();
            long discountAmt = Math.round((product.getTaxRate() - product.getPrice()) * product.getDiscount());//Saves upto Rs
            if(isGrocery){
                if (product.getSlug().length() > 12) {
                    String[] arrOfName = AppUtils.splitInto12Chars(product.getSlug());
                    for (int k = 0; k < arrOfName.length; k++) {
                        if (k == 0) {
                            receipt.append(alignLeft(arrOfName[k], 15));
                            receipt.append(alignRight(AppUtils.formatDecimal(product.getTaxRate()), 9));
                            receipt.append(alignRight(AppUtils.formatQuantity(product.getDiscount(), context), 5));
                            receipt.append(alignRight(AppUtils.formatDecimal(product.getPrice()), 9));
                            receipt.append(alignRight(AppUtils.formatDecimal(product.getDiscount() * product.getPrice()), 9));
                        } else {
                            receipt.append(alignLeft(arrOfName[k], 15));
                            receipt.append(alignRight("", 9));
                            receipt.append(alignRight("", 5));
                            receipt.append(alignRight("", 9));
                            receipt.append(alignRight("", 9));
                        }
                        receipt.append("\n");
                    }
                } else {
                    receipt.append(alignLeft(product.getSlug(), 15));
                    receipt.append(alignRight(AppUtils.formatDecimal(product.getTaxRate()), 9));
                    receipt.append(alignRight(AppUtils.formatQuantity(product.getDiscount(), context), 5));
                    receipt.append(alignRight(AppUtils.formatDecimal(product.getPrice()), 9));
                    receipt.append(alignRight(AppUtils.formatDecimal(product.getDiscount() * product.getPrice()), 9));
                    receipt.append("\n");
                }
            }
            else {
                if (product.getSlug().length() > 16) {
                    String[] arrOfName = AppUtils.splitInto15Chars(product.getSlug());
                    for (int k = 0; k < arrOfName.length; k++) {
                        if (k == 0) {
                            receipt.append(alignLeft(arrOfName[k], 20));
                            receipt.append(alignRight(AppUtils.formatQuantity(product.getDiscount(), context), 5));
                            receipt.append(alignRight(AppUtils.formatDecimal(product.getPrice()), 11));
                            receipt.append(alignRight(AppUtils.formatDecimal(product.getDiscount() * product.getPrice()), 11));
                        } else {
                            receipt.append(alignLeft(arrOfName[k], 20));
                            receipt.append(alignRight("", 5));
                            receipt.append(alignRight("", 11));
                            receipt.append(alignRight("", 11));
                        }
                        receipt.append("\n");
                    }
                } else {
                    receipt.append(alignLeft(product.getSlug(), 20));
                    receipt.append(alignRight(AppUtils.formatQuantity(product.getDiscount(), context), 5));
                    receipt.append(alignRight(AppUtils.formatDecimal(product.getPrice()), 11));
                    receipt.append(alignRight(AppUtils.formatDecimal(product.getDiscount() * product.getPrice()), 11));
                    receipt.append("\n");
                }
            }
        }
        //total bill value
        formattedText.setLength(0);
        formattedText.append("Total (Round off): ");
        formattedText.append(alignRight("Rs " + AppUtils.formatDecimal(Math.round(order.getGrandTotal())), 25));
        receipt.append(alignRight(formattedText.toString(), ReceiptPrinter.lineWidth));

        receipt.append("\n");
        receipt.append("\n\n"); //2 empty line
        // The return policy is fetched and printed without an emptiness check, and a missing key
        // throws and aborts the print.
        receipt.append(alignLeft(PrefsStore.getUser(context).getJSONObject("configs").getString("return_policy"), ReceiptPrinter.lineWidth));

        receipt.append("\n");

        PrinterService.print(receipt.toString(),0,0,0);

        return true;
    }

    /**
     * Left-justifies text in a cell of len chars by padding on the right. Longer text is cut into
     * len-char pieces joined by newlines; the joined string then exceeds len, so no padding is
     * added and the last piece stays short. For example alignLeft of an empty string at 47 gives
     * 47 spaces, and a 50-char text at 47 gives 47 chars, a newline, then 3 chars.
     */
    private static String alignLeft(String text, int len) {
        StringBuilder tmpStr = new StringBuilder();
        if (text.length() > len) {
            String[] nms = splitFixed(text, len);
            for (int j = 0; j < nms.length; j++) {
                tmpStr.append(nms[j]);
                tmpStr.append("\n");
            }
            // Drops the newline appended after the last piece.
            text = tmpStr.substring(0, tmpStr.length() - 1);
        }

        // len must be at least 1, since the format string becomes %1$-Ns and a width of zero is
        // rejected by the formatter.
        return String.format("%1$-" + len + "s", text);
    }

    /**
     * Cuts long text the same way as alignLeft but pads on the left, so alignRight of Qty at 5
     * gives two spaces then Qty. Text of len chars or more comes back without padding.
     */
    private static String alignRight(String text, int len) {
        StringBuilder tmpStr = new StringBuilder();
        if (text.length() > len) {
            String[] nms = splitFixed(text, len);
            for (int j = 0; j < nms.length; j++) {
                tmpStr.append(nms[j]);
                tmpStr.append("\n");
            }
            text = tmpStr.substring(0, tmpStr.length() - 1);
        }
        return String.format("%1$" + len + "s", text);
    }

    /**
     * Centres text within lineWidth. Existing line breaks are kept and pieces longer than 47 are
     * wrapped at spaces. Each shorter piece gets (47 - length) / 2 leading spaces and no trailing
     * ones, through alignRight with a width of padding plus length. Pieces of exactly 47 are left
     * unchanged.
     */
    private static String centerText(String text) {
        StringBuilder formattedText = new StringBuilder();
        List<String> nms = new ArrayList<>();
        if (text.contains("\n")) {
            String[] arrNm = text.split("\n");
            for (String cmp : arrNm) {
                if (cmp.length() > lineWidth) {
                    nms.addAll(Arrays.asList(splitAtSpaces(cmp, lineWidth)));
                } else {
                    nms.add(cmp);
                }
            }
        } else {
            if (text.length() > lineWidth) {
                nms.addAll(Arrays.asList(splitAtSpaces(text, lineWidth)));
            } else {
                nms.add(text);
            }
        }

        for (int i = 0; i < nms.size(); i++) {
            if (nms.get(i).length() < lineWidth) {
                // Integer division drops a half space: a 10-char piece gets 37 / 2 = 18 spaces,
                // not 18.5.
                int fill_spaces = (lineWidth - nms.get(i).length()) / 2;
                Log.d("len", fill_spaces + nms.get(i).length() + "");
                nms.set(i, alignRight(nms.get(i), fill_spaces + nms.get(i).length()));
            }
            formattedText.append("\n");
            formattedText.append(nms.get(i));
        }

        // Each piece was preceded by a newline, so substring(1) removes only the first and the
        // result has no trailing newline. An empty text without line breaks still yields one
        // piece, 23 spaces long.
        return formattedText.substring(1);
    }

    /**
     * Cuts text into consecutive size-char pieces, with a shorter last piece; abcdefg at 3 gives
     * abc, def and g. An empty text gives an empty array, and size must be positive or the loop
     * never advances.
     */
    private static String[] splitFixed(String text, int size) {
        List<String> nms = new ArrayList<>();
        int start = 0;
        int len = text.length();

        while (start < len) {
            nms.add(text.substring(start, Math.min(len, start + size)));
            start = start + size;
        }

        return nms.toArray(new String[0]);
    }

    /**
     * Wraps text into lines of at most size chars, breaking at spaces where possible and dropping
     * the space at each break.
     */
    private static String[] splitAtSpaces(String text, int size) {
        List<String> nms = new ArrayList<>();
        int len = text.length();
        int i = 0;

        while (i < len) {
            // A line ends at the last space within size, or is cut at size when it has none.
            int offset = Math.min(i + size, len);
            // lastIndexOf searches backwards from offset inclusive, so a space just past a
            // full-width piece still counts and that piece is exactly size chars long. The final
            // piece takes the rest of the text without a search.
            int lastspace = offset == len ? offset : text.lastIndexOf(" ", offset);
            if (lastspace <= i) lastspace = offset;
            nms.add(text.substring(i, lastspace));
            // Skips exactly one space after a break, since a hard cut has none to skip. With size
            // 10, hello world again gives hello, world and again: the spaces at 5 and 11 end the
            // first two pieces, and the rest fits.
            i = lastspace < len && text.charAt(lastspace) == ' ' ? lastspace + 1 : lastspace;
        }

        return nms.toArray(new String[0]);
    }
}
