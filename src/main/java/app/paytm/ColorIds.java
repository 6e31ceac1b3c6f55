/*
 * Fixed integer constants naming two colours, shared as static class members.
 */
package app.paytm;

public final class ColorIds {
    public static final int primary = 2131099698;

    public static final int accent = 2131099804;
}
