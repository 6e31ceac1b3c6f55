/*
 * A single fixed integer constant identifying the main layout.
 */
package app.paytm;

public final class LayoutIds {
    public static final int mainLayout = 2131492976;

}
