/*
 * Renders a sales order as a fixed-width plain-text tax invoice and sends it to the printer
 * reached through PrinterConnector. printReceipt is the entry point and calls printBill. printBill
 * first sums a tax amount per key over the cart items. It then builds the whole receipt in one
 * StringBuilder: a centered header read from the stored user's "configs" JSON, an item table,
 * totals, payment lines and a tax summary table. All layout goes through padLeft, padRight,
 * wrapAndCenter and wrapWords against the shared lineWidth. The text is sent only once it is fully
 * built, so an exception while building it leaves nothing printed and the order untouched.
 */
package app.database;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import app.model.Product;
import app.model.SalesOrder;
import app.util.AppUtils;
import app.util.PrefsStore;
import app.util.PrinterConnector;

public class TextBillPrinter {
    /**
     * Characters per printed line; the dash rules, centering and the column sets in printBill
     * (20+5+11+11, 11+12+12+12 and 13+34) all add up to this value.
     */
    private static int lineWidth = 47;

    /**
     * Right-aligns txt in a field of the given width, e.g. padLeft("abc", 5) gives "  abc". Text
     * longer than the field is first cut into width-sized pieces joined by newlines, and is then
     * returned without padding because it already exceeds the width.
     */
    private static String padLeft(String txt, int spaces) {
        StringBuilder finalTxt = new StringBuilder();
        //append newline character to the multiple lines
        if (txt.length() > spaces) {
            // For example padLeft("abcdefg", 3) yields "abc\ndef\ng"; the last piece stays short.
            String[] chunks = chunk(txt, spaces);
            for (int i = 0; i < chunks.length; i++) {
                finalTxt.append(chunks[i]).append("\n");
            }
            // Drops the newline appended after the last piece.
            txt = finalTxt.substring(0, finalTxt.length() - 1);
        }
        return String.format("%1$" + spaces + "s", txt);
    }

    /**
     * Left-aligns txt by padding with trailing spaces; over-long text is split into newline-joined
     * pieces as in padLeft. padRight("", 47) gives 47 spaces, which printBill turns into a dash
     * rule.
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
     * Splits text into consecutive pieces of size characters, with only the last possibly shorter;
     * "abcdefg" with 3 gives abc, def, g, and an empty string gives an empty array.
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
     * Centers text across lineWidth: each newline-separated line is kept or, when over 47
     * characters, word-wrapped, and each line shorter than 47 gets left indentation only, with no
     * trailing spaces.
     */
    private static String wrapAndCenter(String txt) {
        StringBuilder text = new StringBuilder();
        List<String> lines = new ArrayList<>();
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
                // Half the free space, rounded down: "TAX INVOICE" (11 chars) gets (47 - 11) / 2 =
                // 18 spaces, via padLeft to width 29.
                int left_indent = ( lineWidth - lines.get(i).length() ) / 2;
                lines.set(i, padLeft(lines.get(i), left_indent + lines.get(i).length()));
            }


            text.append("\n").append(lines.get(i));
        }
        // Removes the newline put before the first line.
        return text.substring(1);
    }
    /**
     * Greedily breaks txt into lines of at most length characters, ending each at the last space
     * that fits and cutting mid-word when no space follows the line start. With length 5, "aaa bbb
     * ccc" gives aaa, bbb, ccc.
     */
    private static String[] wrapWords(String txt, int length) {
        List<String> words = new ArrayList<>();
        int lastIndex = txt.length();
        int wordEnd;
        // The next line starts after the single space that ended the previous one; any further
        // spaces stay at the start of the next line, and after a mid-word cut it resumes at the
        // cut.
        for (int wordStart = 0; wordStart < lastIndex; wordStart = wordEnd < lastIndex && txt.charAt(wordEnd) == ' ' ? wordEnd + 1 : wordEnd) {
            // A line ends at the last space within length, or is cut at length when it has none.
            int eom = Math.min(wordStart + length, lastIndex);
            // lastIndexOf searches back from eom itself, so a space right after a full-length line
            // lets that line keep all length characters.
            wordEnd = eom == lastIndex ? eom : txt.lastIndexOf(" ", eom);
            if (wordEnd <= wordStart) {
                wordEnd = eom;
            }
            words.add(txt.substring(wordStart, wordEnd));
        }
        return words.toArray(new String[0]);
    }
    /**
     * Builds and prints the receipt, then resets the order, returning true once the text has been
     * handed over. Throws JSONException when the stored user lacks "configs" or any of its
     * company, address, phone, gst or return_policy strings.
     */
    private static boolean printBill(Context ctx, SalesOrder order) throws JSONException {
        Map<String,Double> calcMap= new HashMap<>();
        //calculate gst
        for(Product item : order.getCartItems()) {
            // Groups cart items by a string key of getCost() and the first two getPriceHistory()
            // entries, so each item needs at least two history entries; the three parts later fill
            // the Tax%, CGST and SGST columns.
            if (calcMap.containsKey(item.getCost() + "-" + item.getPriceHistory().get(0) + "-" +item.getPriceHistory().get(1) )) {
                Double mappedvalue = calcMap.get(item.getCost() + "-" + item.getPriceHistory().get(0) + "-" +item.getPriceHistory().get(1));
                // Each item adds ((getWeight() - getMargin()) / 100) * getCost(), rounded to two
                // decimals before summing; weight 250, margin 50 and cost 5 add 2.0 * 5 = 10.0 to
                // its key.
                mappedvalue += AppUtils.roundToTwoDecimals(((item.getWeight()-item.getMargin()) / 100.0) * item.getCost());
                calcMap.put(item.getCost() + "-" + item.getPriceHistory().get(0) + "-" +item.getPriceHistory().get(1), mappedvalue);
            } else {
                calcMap.put(item.getCost() + "-" + item.getPriceHistory().get(0) + "-" +item.getPriceHistory().get(1), AppUtils.roundToTwoDecimals(((item.getWeight()-item.getMargin()) / 100.0) * item.getCost()));
            }
        }

        StringBuilder builder = new StringBuilder();
        StringBuilder formatted_string = new StringBuilder();

        builder.append("\n");
        builder.append(wrapAndCenter("TAX INVOICE"));
        builder.append("\n\n");

        // Each config value comes from a fresh PrefsStore.getUser call; address and phone lines
        // are skipped when empty, while company and gst are always printed.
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
        // A rule of 47 dashes made from 47 padding spaces.
        builder.append(padRight("", lineWidth).replace(" ", "-"));
        builder.append("\n");

        formatted_string.setLength(0);
        // Falls back to the order number when there is no invoice number; the 12-char label plus
        // the 25-char value, right-aligned in 47 (equal to lineWidth), leaves 10 leading spaces.
        formatted_string.append("Invoice No: ").append(padLeft(order.getInvoiceNumber() == null ? String.valueOf(order.getOrderNumber()) : order.getInvoiceNumber(), 25));
        builder.append(padLeft(formatted_string.toString(),47));
        builder.append("\n");

        formatted_string.setLength(0);
        formatted_string.append("Date: ").append(padLeft(AppUtils.formatPrintDate(order.getOrderDate()),25));
        builder.append(padLeft(formatted_string.toString(),lineWidth));
        builder.append("\n\n");

        // Header widths 20 + 5 + 11 + 11 = 47 match the item rows below.
        builder.append(padRight("Name", 20));
        builder.append(padLeft("Qty",5));
        builder.append(padLeft("Rate (Rs)",11));
        builder.append(padLeft("Total (Rs)",11));
        builder.append("\n");
        builder.append(padRight("", lineWidth).replace(" ", "-"));
        builder.append("\n");

        for(Product item : order.getCartItems()) {

            // Slugs over 18 characters are cut to 18 plus "..", exactly filling the 20-char name
            // column so it never wraps.
            String item_name = item.getSlug().length() > 18 ?  item.getSlug().substring(0, 18)+".." : item.getSlug();

            builder.append(padRight(item_name, 20));
            // The Qty column shows getDiscount() and the Rate column getTaxRate(); the line total
            // is their product.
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
        // Math.round rounds half up to a whole number, so a grand total of 99.5 prints as 100 and
        // 99.49 as 99.
        formatted_string.append("Total (Round off): ").append(padLeft("Rs " + AppUtils.formatDecimal(Math.round(order.getGrandTotal())), 25));
        builder.append(padLeft(formatted_string.toString(),lineWidth));
        builder.append("\n");



        // Print payment info
        //if cash is paid

        if(order.getCashAmount()!=null && order.getCashAmount() > 0) {
            // Each payment kind prints only with a non-null, positive amount; the first one
            // printed carries the 13-char "Payment mode:" label, and the flag makes later ones
            // align under it.
            formatted_string.setLength(0);
            formatted_string.append(padRight("CASH:",12)).append(padLeft("Rs " + AppUtils.formatDecimal(order.getCashAmount()), 12));
            builder.append("\n");
            builder.append("Payment mode:");
            // Label and amount take 12 + 12 = 24 characters, right-aligned in the 34 left after
            // the label, so the line is 47 wide.
            builder.append(padLeft(formatted_string.toString(),lineWidth-13));
            payment_mode_printed = true;
        }
        if(order.getCardAmount() != null && order.getCardAmount() > 0) {
            formatted_string.setLength(0);
            String card_label = "CARD (" + order.getTransactionId() + "):";
            // The card field grows past 12 when "CARD (id):" is longer; id 12345 gives 13
            // characters, so that line runs one character wider instead of wrapping.
            formatted_string.append(padRight(card_label, Math.max(12, card_label.length()))).append(padLeft("Rs " + AppUtils.formatDecimal(order.getCardAmount()), 12));
            builder.append("\n");
            // Without the label, padding to the full 47 puts the amount at the same right edge as
            // the first payment line.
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
        // HashMap iteration gives the tax rows in no fixed order; each key is split on "-" back
        // into its three parts.
        for(String key : calcMap.keySet()) {
            builder.append("\n");
            builder.append(padRight(key.split("-")[0]+"%",11));
            builder.append(padRight(AppUtils.formatDecimal(calcMap.get(key)),12));
            builder.append(padLeft(key.split("-")[1]+"%",12));
            builder.append(padLeft(key.split("-")[2]+"%",12));
        }

        // A return policy over 47 characters is cut by padRight into 47-char pieces on separate
        // lines.
        builder.append("\n\n")
                .append(padRight(PrefsStore.getUser(ctx).getJSONObject("configs").getString("return_policy"),lineWidth))
                .append("\n");


        // The whole receipt goes out in a single printText call, followed by requestCancel and
        // requestStatus on the same connector instance.
        PrinterConnector.getInstance().printText(builder.toString(),15,false, false);
        PrinterConnector.getInstance().requestCancel();
        PrinterConnector.getInstance().requestStatus();

        // Clears the order only after the text has been handed over; an exception earlier leaves
        // it intact.
        order.reset();
        return true;
    }

    public static boolean printReceipt(Context ctx, SalesOrder order) {

        // Any exception, including JSONException from missing config, ends here: the user sees a
        // toast, the trace is printed and false is returned.
        try {
            printBill(ctx, order);
        } catch (Exception e) {
            AppUtils.showStyledToast(ctx, "Error in printing the bill.Please contact admin ");
            e.printStackTrace();
            return false;

        }
        return true;
    }
}
