package app.util;

import android.content.Context;

/**
 * The object the admin web page reaches as "Android" (AdminAccessFragment); it offers the page
 * nothing yet.
 */
public class JsBridge {

    public JsBridge(Context context) {
    }
}
