/*
 * Renders a sales order as a fixed-width text tax invoice and prints it on the printer obtained
 * from ServiceManager2. printReceipt calls printBill. printBill sums a tax amount per key over the
 * cart items and builds the receipt text in one StringBuilder from the stored user's "configs"
 * JSON and the order. It then wraps the text in a JSON print request and passes a fresh
 * PrintCallback to the printer. padLeft, padRight, wrapAndCenter and wrapWords do all layout
 * against the shared lineWidth. The order is reset only when the callback holds no error message;
 * otherwise printBill returns false and printReceipt passes that on.
 */
package app.database;

import android.content.Context;
import android.util.Log;

import app.device.ServiceManager2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.Product;
import app.model.SalesOrder;
import app.util.AppUtils;
import app.util.PrefsStore;

public class ThermalBillPrinter {
    /**
     * Width of one receipt line in characters; dash rules, centering and the column sets in
     * printBill (20+5+11+11, 11+12+12+12 and 13+34) are all sized to it.
     */
    private static int lineWidth = 47;

    /**
     * Right-justifies txt to the given width, e.g. "42" at width 5 becomes "   42". Longer txt is
     * split into width-sized pieces on separate lines and returned unpadded, since its length
     * already exceeds the width.
     */
    private static String padLeft(String txt, int spaces) {
        StringBuilder finalTxt = new StringBuilder();
        //append newline character to the multiple lines
        if (txt.length() > spaces) {
            // E.g. "abcdefgh" at width 3 becomes "abc\ndef\ngh".
            String[] chunks = chunk(txt, spaces);
            for (int i = 0; i < chunks.length; i++) {
                finalTxt.append(chunks[i]).append("\n");
            }
            txt = finalTxt.substring(0, finalTxt.length() - 1);
        }
        return String.format("%1$" + spaces + "s", txt);
    }

    /**
     * Left-justifies txt with trailing spaces, splitting over-long text like padLeft; an empty txt
     * at width 47 yields 47 spaces, which printBill turns into dashes.
     */
    private static String padRight(String txt, int spaces) {
        StringBuilder finalTxt = new StringBuilder();
        if (txt.length() > spaces) {
            String[] chunks = chunk(txt, spaces);
            for (int i = 0; i < chunks.length; i++) {
                finalTxt.append(chunks[i]).append("\n");
            }
            txt = finalTxt.substring(0, finalTxt.length() - 1);
        }
        return String.format("%1$-" + spaces + "s", txt);
    }

    /**
     * Cuts text into size-character pieces in order, the last holding the remainder; empty text
     * yields no pieces.
     */
    private static String[] chunk(String text, int size) {
        List<String> parts = new ArrayList<>();

        int len = text.length();
        for (int i=0; i<len; i+=size) {
            parts.add(text.substring(i, Math.min(len, i + size)));
        }
        return parts.toArray(new String[0]);
    }
    /**
     * Centers a heading within lineWidth, word-wrapping any line over 47 characters and
     * left-indenting each shorter line by half the free space; no trailing spaces are added.
     */
    private static String wrapAndCenter(String txt) {
        StringBuilder text = new StringBuilder();
        List<String> lines = new ArrayList<>();
        // split drops trailing empty lines but keeps blank ones in between, which come out as
        // indentation only.
        if (txt.contains("\n")) {
            String[] descSlip = txt.split("\n");
            for (String descs : descSlip ){
                if(descs.length() > lineWidth){
                    lines.addAll(Arrays.asList(wrapWords(descs, lineWidth)));
                } else {
                    lines.add(descs);
                }

            }
        } else {
            if(txt.length() > lineWidth){
                lines.addAll(Arrays.asList(wrapWords(txt, lineWidth)));
            } else {
                lines.add(txt);
            }
        }

        for (int i = 0; i < lines.size(); i++) {
            if(lines.get(i).length() < lineWidth){
                int left_indent = ( lineWidth - lines.get(i).length() ) / 2;
                // Logs the padded width of each centered line under the tag "len".
                Log.d("len",""+(left_indent+lines.get(i).length()));
                // A 20-char line gets (47 - 20) / 2 = 13 spaces, via padLeft to width 33.
                lines.set(i, padLeft(lines.get(i), left_indent + lines.get(i).length()));
            }


            text.append("\n").append(lines.get(i));
        }
        return text.substring(1);
    }
    /**
     * Breaks txt into lines no longer than length, ending each at the last space in reach or, when
     * none follows the line start, cutting exactly at length. With length 4, "ab cdefgh" gives
     * "ab", "cdef", "gh".
     */
    private static String[] wrapWords(String txt, int length) {
        List<String> words = new ArrayList<>();
        int lastIndex = txt.length();
        int wordEnd;
        // Skipping exactly one space separates wrapped words; after a mid-word cut the next line
        // resumes at the cut.
        for (int wordStart = 0; wordStart < lastIndex; wordStart = wordEnd < lastIndex && txt.charAt(wordEnd) == ' ' ? wordEnd + 1 : wordEnd) {
            // A line ends at the last space within length, or is cut at length when it has none.
            int eom = Math.min(wordStart + length, lastIndex);
            // Once the remainder fits it becomes the last line whole; otherwise the search starts
            // at eom, so a space directly after length characters still allows a full line.
            wordEnd = eom == lastIndex ? eom : txt.lastIndexOf(" ", eom);
            if (wordEnd <= wordStart) {
                wordEnd = eom;
            }
            words.add(txt.substring(wordStart, wordEnd));
        }
        return words.toArray(new String[0]);
    }
    /**
     * Builds the receipt, prints it and resets the order, returning false without reset when the
     * callback holds an error message. Throws JSONException if the stored user lacks "configs" or
     * its company, address, phone, gst or return_policy.
     */
    private static boolean printBill(Context ctx, SalesOrder order) throws JSONException {
        Map<String,Double> sgst_calc_dict= new HashMap<>();
        //calculate gst
        for(Product item : order.getCartItems()) {
            // Items sharing getCost() and their first two getPriceHistory() values are summed
            // under one "-"-joined key, whose parts later fill the Tax%, CGST and SGST columns;
            // getPriceHistory() must hold at least two entries.
            if (sgst_calc_dict.containsKey(item.getCost() + "-" + item.getPriceHistory().get(0) + "-" +item.getPriceHistory().get(1) )) {
                Double mappedvalue = sgst_calc_dict.get(item.getCost() + "-" + item.getPriceHistory().get(0) + "-" +item.getPriceHistory().get(1));
                // Adds this item's ((getWeight() - getMargin()) / 100) * getCost(), rounded to two
                // decimals before summing: weight 120, margin 20 and cost 9 add 1.0 * 9 = 9.0.
                mappedvalue += AppUtils.roundToTwoDecimals(((item.getWeight() - item.getMargin()) / 100.0) * item.getCost());
                sgst_calc_dict.put(item.getCost() + "-" + item.getPriceHistory().get(0) + "-" +item.getPriceHistory().get(1), mappedvalue);
            } else {
                sgst_calc_dict.put(item.getCost() + "-" + item.getPriceHistory().get(0) + "-" +item.getPriceHistory().get(1), AppUtils.roundToTwoDecimals(((item.getWeight() - item.getMargin()) / 100.0) * item.getCost()));
            }
        }

        StringBuilder builder = new StringBuilder();
        StringBuilder formatted_string = new StringBuilder();

        builder.append("\n");
        builder.append(wrapAndCenter("TAX INVOICE"));
        builder.append("\n\n");

        // Each config read goes back to PrefsStore.getUser; empty address or phone strings are
        // left out, while company and gst print even when empty.
        builder.append(wrapAndCenter(PrefsStore.getUser(ctx).getJSONObject("configs").getString("company")));
        builder.append("\n");
        String address = PrefsStore.getUser(ctx).getJSONObject("configs").getString("address");
        if(!address.isEmpty()) {
            builder.append(wrapAndCenter(address));
            builder.append("\n");
        }
        String phone = PrefsStore.getUser(ctx).getJSONObject("configs").getString("phone");
        if(!phone.isEmpty()) {
            formatted_string.setLength(0);
            formatted_string.append("Phone: ").append(phone);
            builder.append(wrapAndCenter(formatted_string.toString()));
            builder.append("\n");
        }

        formatted_string.setLength(0);
        formatted_string.append("Gst no: ").append(PrefsStore.getUser(ctx).getJSONObject("configs").getString("gst"));
        builder.append(wrapAndCenter(formatted_string.toString()));
        builder.append("\n");
        // 47 padding spaces replaced by dashes form a full-width rule.
        builder.append(padRight("", lineWidth).replace(" ", "-"));
        builder.append("\n");

        formatted_string.setLength(0);
        // The order number stands in for a null invoice number; the 12-char label plus the 25-char
        // value, right-aligned to 47, leaves 10 leading spaces.
        formatted_string.append("Invoice No: ").append(padLeft(order.getInvoiceNumber() == null ? String.valueOf(order.getOrderNumber()) : order.getInvoiceNumber(), 25));
        builder.append(padLeft(formatted_string.toString(),47));
        builder.append("\n");

        formatted_string.setLength(0);
        formatted_string.append("Date: ").append(padLeft(AppUtils.formatPrintDate(order.getOrderDate()),25));
        builder.append(padLeft(formatted_string.toString(),lineWidth));
        builder.append("\n\n");

        // Name, Qty, Rate and Total headers take 20 + 5 + 11 + 11 = 47 characters.
        builder.append(padRight("Name", 20));
        builder.append(padLeft("Qty",5));
        builder.append(padLeft("Rate (Rs)",11));
        builder.append(padLeft("Total (Rs)",11));
        builder.append("\n");
        builder.append(padRight("", lineWidth).replace(" ", "-"));
        builder.append("\n");

        for(Product item : order.getCartItems()) {
            // The slug is not shortened here: one longer than 20 characters is broken by padRight
            // into 20-character pieces on separate lines.
            builder.append(padRight(item.getSlug(), 20));
            // Qty shows getDiscount(), Rate shows getTaxRate(), and Total is their product.
            builder.append(padLeft(Double.toString(item.getDiscount()),5));
            builder.append(padLeft(AppUtils.formatDecimal(item.getTaxRate()),11));
            builder.append(padLeft(AppUtils.formatDecimal(item.getDiscount() * item.getTaxRate()),11));
            builder.append("\n");
        }
        builder.append(padRight("", lineWidth).replace(" ", "-"));
        builder.append("\n");

        boolean payment_mode_printed = false;

        //total
        if(order.getDiscountTotal() > 0){
            formatted_string.setLength(0);
            formatted_string.append("Discount: ").append(padLeft("Rs " + AppUtils.formatDecimal(order.getDiscountTotal()), 25));
            builder.append(padLeft(formatted_string.toString(),lineWidth));
            builder.append("\n");
            builder.append(padRight("", lineWidth).replace(" ", "-"));
            builder.append("\n");
        }

        formatted_string.setLength(0);
        // The grand total is rounded to the nearest whole number first, e.g. 249.5 prints as 250.
        formatted_string.append("Total (Round off): ").append(padLeft("Rs " + AppUtils.formatDecimal(Math.round(order.getGrandTotal())), 25));
        builder.append(padLeft(formatted_string.toString(),lineWidth));
        builder.append("\n");



        // Print payment info
        //if cash is paid

        if(order.getCashAmount()!=null && order.getCashAmount() > 0) {
            // A payment kind appears only with a non-null, positive amount; the first one printed
            // gets the 13-char "Payment mode:" prefix and sets the flag so the others are indented
            // to line up.
            formatted_string.setLength(0);
            formatted_string.append(padRight("CASH:",12)).append(padLeft("Rs " + AppUtils.formatDecimal(order.getCashAmount()), 12));
            builder.append("\n");
            builder.append("Payment mode:");
            // 12 + 12 characters of label and amount, right-aligned in the 34 that remain after
            // the prefix.
            builder.append(padLeft(formatted_string.toString(),lineWidth-13));
            payment_mode_printed = true;
        }
        if(order.getCardAmount() != null && order.getCardAmount() > 0) {
            formatted_string.setLength(0);
            // A card label longer than 12 characters, including the transaction id, widens its
            // field instead of wrapping.
            String card_label = "CARD (" + order.getTransactionId() + "):";
            formatted_string.append(padRight(card_label, Math.max(12, card_label.length()))).append(padLeft("Rs " + AppUtils.formatDecimal(order.getCardAmount()), 12));
            builder.append("\n");
            // Padding to the full 47 puts this line's amount at the same right edge as the
            // prefixed line.
            if(payment_mode_printed)
                builder.append(padLeft(formatted_string.toString(),lineWidth));
            else {
                builder.append("Payment mode:");
                builder.append(padLeft(formatted_string.toString(),lineWidth-13));
                payment_mode_printed = true;
            }

        }

        if(order.getOtherAmount() != null && order.getOtherAmount() > 0) {
            formatted_string.setLength(0);
            formatted_string.append(padRight("OTHER:",12)).append(padLeft("Rs " + AppUtils.formatDecimal(order.getOtherAmount()), 12));
            builder.append("\n");
            if(payment_mode_printed)
                builder.append(padLeft(formatted_string.toString(),lineWidth));
            else {
                builder.append("Payment mode:");
                builder.append(padLeft(formatted_string.toString(),lineWidth-13));
            }
        }

        builder.append("\n\n");
        builder.append(padRight("Tax%",11));
        builder.append(padRight("Amt (Rs)",12));
        builder.append(padLeft("CGST",12));
        builder.append(padLeft("SGST",12));
        builder.append("\n");
        builder.append(padRight("", lineWidth).replace(" ", "-"));
        // Rows follow HashMap order, not cart order; split("-") recovers the three key parts, and
        // the summed amount fills the Amt column.
        for(String key : sgst_calc_dict.keySet()) {
            builder.append("\n");
            builder.append(padRight(key.split("-")[0]+"%",11));
            builder.append(padRight(AppUtils.formatDecimal(sgst_calc_dict.get(key)),12));
            builder.append(padLeft(key.split("-")[1]+"%",12));
            builder.append(padLeft(key.split("-")[2]+"%",12));
        }
        // A return policy longer than 47 characters is split into 47-character lines.
        builder.append("\n\n")
                .append(padRight(PrefsStore.getUser(ctx).getJSONObject("configs").getString("return_policy"),lineWidth))
                .append("\n");

        // A new callback per bill, so an error message from an earlier print cannot affect this
        // one.
        PrintCallback printListener = new PrintCallback();
        // The built-in printer takes its print units as JSON: one text unit holds the receipt.
        ServiceManager2.getInstence().getPrinter().print(new JSONObject().put("spos", new JSONArray().put(new JSONObject().put("content", builder.toString()))).toString(), null, printListener);

        // The message is read as soon as print returns, so only an error the callback recorded by
        // then makes this bill fail.
        String errorMessage = printListener.getErrorMessage();
        if(errorMessage != null && !errorMessage.isEmpty()){
            return false;
        }
        // Reached only without an error message; the order is cleared for the next sale.
        order.reset();
        return true;
    }

    /**
     * Returns false when printBill throws or reports a printer error; an exception is printed and
     * swallowed.
     */
    public static boolean printReceipt(Context ctx, SalesOrder order) {

        try {
            if (!printBill(ctx, order)) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;

        }
        return true;
    }
    /**
     * Collects the printer's error report; it shares its simple name with the interface it
     * implements, which is therefore written with its package, callback.
     */
    static class PrintCallback implements callback.PrintCallback{
        /**
         * Stays null until onError sees one of the three known codes.
         */
        protected String errorMessage= null;

        @Override
        public void onStart() {

        }

        @Override
        public void onFinish() {

        }


        // Keeps a readable message for the known printer error codes
        @Override
        public void onError(int code, String msg) {
            // Any other code leaves errorMessage as it was, so printBill treats such a print as
            // successful.
            if(code == -40002){
                errorMessage="paper runs out during printing";
            }
            if(code == -40003){
                errorMessage="over heat during printing";
            }
            if(code == -40005){
                errorMessage="other error happen during printing";
            }
        }

        /**
         * Returns null when no known error was reported.
         */
        public String getErrorMessage(){
            return this.errorMessage;
        }


    }
}
