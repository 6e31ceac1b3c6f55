package base;

import android.app.Activity;

/**
 * Base of the device layer's own screens: a style chosen by the caller, and one back handler for
 * the back key.
 */
public class BaseActivity extends Activity {
    /** Applies the theme style resource over the screen's theme; 0 keeps it. */
    protected void applyStyle(int theme) {
        if (theme != 0) {
            getTheme().applyStyle(theme, true);
        }
    }

    protected void onBackClicked() {
        finish();
    }

    @Override
    public void onBackPressed() {
        onBackClicked();
    }
}
