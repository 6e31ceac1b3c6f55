/*
 * Fixed integer constants for a title string and a message string.
 */
package app.paytm;

public final class StringIds {
    public static final int title = 2131755419;

    public static final int message = 2131755718;

}
