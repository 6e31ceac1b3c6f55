/*
 * Lays out a sales order as a fixed-width text receipt and sends it to the printer. printReceipt
 * builds the text top to bottom: the store header from the user's saved configs, the invoice
 * number and date, the item table, any discount, the rounded total, the payment lines and a
 * per-rate tax table. It then prints, resets the order and cuts the paper. leftAlign, rightAlign
 * and centerLines pad text to column widths, hard-splitting or word-wrapping anything too long.
 * Every row's column widths add up to the 47-character lineWidth.
 */
package app.database;

import android.content.Context;
import android.util.Log;

import app.model.Product;
import app.model.SalesOrder;
import app.printer.PrinterController;
import app.util.AppUtils;
import app.util.PrefsStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class ReceiptBuilder {

    /**
     * Characters per printed line; each table row's column widths sum to it, e.g. 20+5+11+11 for
     * the item rows.
     */
    private static int lineWidth = 47;

    private static String centerLines(String string) {
        final StringBuilder finalString = new StringBuilder();
        final List<String> slugs = new ArrayList<>();

        // Each explicit line is centred separately, and only lines longer than lineWidth are
        // word-wrapped first.
        if (string.contains("\n")) {
            String[] lines = string.split("\n");
            for (String line : lines) {
                if (line.length() > lineWidth) {
                    slugs.addAll(Arrays.asList(splitWords(line, lineWidth)));
                } else {
                    slugs.add(line);
                }
            }
        } else if (string.length() > lineWidth) {
            slugs.addAll(Arrays.asList(splitWords(string, lineWidth)));
        } else {
            slugs.add(string);
        }

        for (int i = 0; i < slugs.size(); i++) {
            if (slugs.get(i).length() < lineWidth) {
                // Left padding is half the free space, rounded down: "Invoice" (7 chars) gets
                // (47-7)/2 = 20 spaces, produced by right-aligning it in a 27-wide field.
                int w = (lineWidth - slugs.get(i).length()) / 2;
                Log.d("len", (w + slugs.get(i).length()) + "");
                slugs.set(i, rightAlign(slugs.get(i), w + slugs.get(i).length()));
            }

            finalString.append("\n");
            finalString.append(slugs.get(i));
        }


        // Drops the newline added before the first line.
        return finalString.substring(1);
    }

    private static String rightAlign(String string, int width) {
        StringBuilder finalString = new StringBuilder();
        // When the text is too long for the field, it is cut into width-sized pieces joined by
        // newlines. Since the result is then longer than width, the format adds no padding.
        if (string.length() > width) {
            String[] substrings = splitFixed(string, width);
            for (int i = 0; i < substrings.length; i++) {
                finalString.append(substrings[i]);
                finalString.append("\n");
            }

            string = finalString.substring(0, finalString.length() - 1);
        }

        // %Ns pads on the left to N characters, e.g. "Qty" in width 5 becomes two spaces followed
        // by Qty.
        return String.format("%1$" + width + "s", string);
    }

    /**
     * @param printer Printer controller.
     * @param context Context of the app.
     * @param order   The order data.
     * @return Returns the result of feeding the paper after printing.
     */
    public static boolean printReceipt(PrinterController printer, Context context, final SalesOrder order) throws JSONException {
        // Tax amounts are grouped by the cost and the first two price-history entries, joined with
        // '-'. The key's three parts later fill the Tax%, CGST and SGST columns.
        final Map<String, Double> rateTotals = new HashMap<>();
        for (Product item : order.getCartItems()) {
            if (rateTotals.containsKey(item.getCost() + "-" + item.getPriceHistory().get(0) + "-" + item.getPriceHistory().get(1))) {
                // Each item adds (weight - margin) / 100 * cost, rounded to two decimals before
                // summing, e.g. weight 118, margin 100 and cost 18 give 3.24.
                double tax = (item.getWeight() - item.getMargin()) / 100.0 * item.getCost();
                double total = rateTotals.get(item.getCost() + "-" + item.getPriceHistory().get(0) + "-" + item.getPriceHistory().get(1));
                total += AppUtils.roundToTwoDecimals(tax);

                rateTotals.put(item.getCost() + "-" + item.getPriceHistory().get(0) + "-" + item.getPriceHistory().get(1), total);
            } else {
                rateTotals.put(item.getCost() + "-" + item.getPriceHistory().get(0) + "-" + item.getPriceHistory().get(1), AppUtils.roundToTwoDecimals((item.getWeight() - item.getMargin()) / 100.0 * item.getCost()));
            }
        }

        StringBuilder finalString = new StringBuilder();
        StringBuilder buffer = new StringBuilder();

        // HEADING
        finalString.append("\n");
        finalString.append(centerLines(("Invoice")));
        finalString.append("\n\n");
        // getJSONObject and getString throw JSONException when configs or a key is missing, and
        // that exception leaves printReceipt before anything is printed.
        finalString.append(centerLines((PrefsStore.getUser(context).getJSONObject("configs")).getString("company")));
        finalString.append("\n");

        final String address = (PrefsStore.getUser(context).getJSONObject("configs")).getString("address");
        // Empty address and phone lines are left out, but the GST line always prints.
        if (!address.isEmpty()) {
            finalString.append(centerLines(address));
            finalString.append("\n");
        }

        final String phone = (PrefsStore.getUser(context).getJSONObject("configs")).getString("phone");
        if (!phone.isEmpty()) {
            buffer.setLength(0);
            buffer.append("Phone: ");
            buffer.append(phone);
            finalString.append(centerLines(buffer.toString()));
            finalString.append("\n");
        }

        buffer.setLength(0);
        buffer.append("Gst no: ");
        buffer.append((PrefsStore.getUser(context).getJSONObject("configs")).getString("gst"));

        finalString.append(centerLines(buffer.toString()));
        finalString.append("\n");
        //Line
        finalString.append(leftAlign("", lineWidth).replace(" ", "-"));
        finalString.append("\n");


        //Date and Invoice
        buffer.setLength(0);
        buffer.append("Invoice No: ");
        // The value right-aligned in 25 after the 12-character label makes 37, which the outer
        // right-align pads by 10 to end at column 47. The order number is used when no invoice
        // number is set.
        buffer.append(rightAlign(order.getInvoiceNumber() == null ? String.valueOf(order.getOrderNumber()) : order.getInvoiceNumber(), 25));
        finalString.append(rightAlign(buffer.toString(), 47));

        finalString.append("\n");

        buffer.setLength(0);
        buffer.append("Date: ");
        buffer.append(rightAlign(AppUtils.formatPrintDate(order.getOrderDate()), 25));
        finalString.append(rightAlign(buffer.toString(), lineWidth));
        finalString.append("\n\n");

        // CART ITEMS
        finalString.append(leftAlign("Name", 20));
        finalString.append(rightAlign("Qty", 5));
        finalString.append(rightAlign("Rate (Rs)", 11));
        finalString.append(rightAlign("Total (Rs)", 11));
        finalString.append("\n");

        finalString.append(leftAlign("", lineWidth).replace(" ", "-"));
        finalString.append("\n");
        // The Qty column shows getDiscount, and the total column is getDiscount times getTaxRate.
        // A slug longer than 20 characters is cut into 20-character pieces on separate lines, and
        // the numbers follow the last piece without padding.
        for (Product item : order.getCartItems()) {
            finalString.append(leftAlign(item.getSlug(), 20));
            finalString.append(rightAlign(Double.toString(item.getDiscount()), 5));
            finalString.append(rightAlign(AppUtils.formatDecimal(item.getTaxRate()), 11));
            finalString.append(rightAlign(AppUtils.formatDecimal(item.getDiscount() * item.getTaxRate()), 11));
            finalString.append("\n");
        }
        finalString.append(leftAlign("", lineWidth).replace(" ", "-"));
        finalString.append("\n");

        // if order discount is not zero print the discount
        if (order.getDiscountTotal() > 0) {
            buffer.setLength(0);
            buffer.append("Discount: ");
            buffer.append(rightAlign("Rs " + AppUtils.formatDecimal(order.getDiscountTotal()), 25));
            finalString.append(rightAlign(buffer.toString(), lineWidth));
            finalString.append("\n");
            finalString.append(leftAlign("", lineWidth).replace(" ", "-"));
            finalString.append("\n");
        }


        // GRAND TOTAL
        buffer.setLength(0);
        buffer.append("Total (Round off): ");
        // Math.round rounds the grand total to a whole rupee before formatting.
        buffer.append(rightAlign("Rs " + AppUtils.formatDecimal(Math.round(order.getGrandTotal()) ), 25));
        finalString.append(rightAlign(buffer.toString(), lineWidth));
        finalString.append("\n");

        // Set once a payment line has printed the 'Payment mode:' label, so later payment lines
        // are right-aligned under it instead.
        boolean mark = false;

        // sale data
        if (order.getCashAmount() != null && order.getCashAmount() > 0) {
            buffer.setLength(0);
            buffer.append(leftAlign("CASH:", 12));
            buffer.append(rightAlign("Rs " + AppUtils.formatDecimal(order.getCashAmount()), 12));
            finalString.append("\n");

            finalString.append("Payment mode:");
            // The 13-character label plus a 34-wide field keeps the line at 47 characters.
            finalString.append(rightAlign(buffer.toString(), lineWidth - 13));
            mark = true;
        }

        if (order.getCardAmount() != null && order.getCardAmount() > 0) {
            buffer.setLength(0);
            String cardLabel = "CARD (" + order.getTransactionId() + "):";
            // The label grows past 12 when the transaction id is long, so leftAlign never splits
            // it.
            buffer.append(leftAlign(cardLabel, Math.max(12, cardLabel.length())));
            buffer.append(rightAlign("Rs " + AppUtils.formatDecimal(order.getCardAmount()), 12));
            finalString.append("\n");

            if (mark) {
                finalString.append(rightAlign(buffer.toString(), lineWidth));
            } else {
                finalString.append("Payment mode:");
                finalString.append(rightAlign(buffer.toString(), lineWidth - 13));
                mark = true;
            }
        }

        if (order.getOtherAmount() != null && order.getOtherAmount() > 0) {
            buffer.setLength(0);
            buffer.append(leftAlign("OTHER:", 12));
            buffer.append(rightAlign("Rs " + AppUtils.formatDecimal(order.getOtherAmount()), 12));
            finalString.append("\n");

            if (mark) {
                finalString.append(rightAlign(buffer.toString(), lineWidth));
            } else {
                finalString.append("Payment mode:");
                // OTHER is the last payment line, so mark is not updated here.
                finalString.append(rightAlign(buffer.toString(), lineWidth - 13));
            }
        }

        // HEADING
        finalString.append("\n\n");
        finalString.append(leftAlign("Tax%", 11));
        finalString.append(leftAlign("Amt (Rs)", 12));
        finalString.append(rightAlign("CGST", 12));
        finalString.append(rightAlign("SGST", 12));
        finalString.append("\n");
        finalString.append(leftAlign("", lineWidth).replace(" ", "-"));

        // HashMap order is unspecified, so the tax rows can appear in any order.
        for (String key : rateTotals.keySet()) {
            finalString.append("\n");

            // split("-") recovers the three key parts; the value is the summed tax for that
            // combination.
            finalString.append(leftAlign(key.split("-")[0] + "%", 11));
            finalString.append(leftAlign(AppUtils.formatDecimal(rateTotals.get(key)), 12));
            finalString.append(rightAlign(key.split("-")[1] + "%", 12));
            finalString.append(rightAlign(key.split("-")[2] + "%", 12));
        }

        finalString.append("\n\n");
        // A return policy over 47 characters is hard-cut every 47 characters, not at word
        // boundaries.
        finalString.append(leftAlign((PrefsStore.getUser(context).getJSONObject("configs")).getString("return_policy"), lineWidth));

        // PRINT TO PAPER
        finalString.append("\n\n\n");
        printer.printText(finalString.toString(), 1, PrinterController.DOUBLE_WIDTH, 1);
        // reset runs only after printText returns and before the paper is cut, so the order is
        // cleared even when the cut fails.
        order.reset();


        return printer.cutPaper();
    }

    /**
     * Uses the same splitting as rightAlign but pads on the right, e.g. "Name" in width 20 gets 16
     * trailing spaces.
     */
    private static String leftAlign(String string, int width) {
        StringBuilder finalString = new StringBuilder();
        if (string.length() > width) {
            String[] substrings = splitFixed(string, width);
            for (int i = 0; i < substrings.length; i++) {
                finalString.append(substrings[i]);
                finalString.append("\n");
            }

            string = finalString.substring(0, finalString.length() - 1);
        }

        return String.format("%1$-" + width + "s", string);
    }

    /**
     * Word-wraps str into lines of at most length characters, e.g. "hello world foo" at 8 gives
     * hello, world and foo; the space at each break is dropped.
     */
    private static String[] splitWords(String str, int length) {
        final List<String> substrings = new ArrayList<>();
        int beginIndex = 0;
        while (beginIndex < str.length()) {
            // A line ends at the last space within length, or is cut at length when it has none.
            int endIndex = Math.min(beginIndex + length, str.length());
            int index = endIndex == str.length() ? endIndex : str.lastIndexOf(" ", endIndex);
            if (index <= beginIndex)
                index = endIndex;
            substrings.add(str.substring(beginIndex, index));
            // Skips the space the line broke at, so the next line does not start with it.
            beginIndex = index < str.length() && str.charAt(index) == ' ' ? index + 1 : index;
        }

        return substrings.toArray(new String[substrings.size()]);
    }

    /**
     * Cuts s into consecutive partitionSize pieces, with a shorter last one: "abcdefg" by 3 gives
     * abc, def and g.
     */
    private static String[] splitFixed(String s, int partitionSize) {
        final List<String> substrings = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            substrings.add(s.substring(i,
                    Math.min(s.length(), i + partitionSize)));

            i += partitionSize;
        }

        return substrings.toArray(new String[substrings.size()]);
    }
}
