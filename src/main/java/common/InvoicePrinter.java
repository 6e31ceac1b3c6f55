package common;

/**
 * Numbers the transactions: each call gives the next six-digit trace number, 000001 to 999999.
 */
public class InvoicePrinter {
    private static int serial = 0;

    public static synchronized String nextSerial() {
        serial = serial % 999999 + 1;
        return String.format("%06d", serial);
    }
}
