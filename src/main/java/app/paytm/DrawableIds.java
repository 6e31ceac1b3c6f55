/*
 * Fixed integer constants for four drawables, named card background, button background, icon and
 * overlay.
 */
package app.paytm;

public final class DrawableIds {
    public static final int cardBackground = 2131230997;

    public static final int buttonBackground = 2131230998;

    public static final int icon = 2131231004;

    public static final int overlay = 2131231028;

}
