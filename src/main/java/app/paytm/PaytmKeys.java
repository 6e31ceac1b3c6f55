/*
 * Two static string keys naming a URL entry and an order entry.
 */
package app.paytm;

public class PaytmKeys {
    public static String urlKey = "Url_String";
    public static String orderKey = "Paytm_Order";
}
