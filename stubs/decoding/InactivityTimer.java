package decoding;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the capture screen's inactivity timer (decoding.InactivityTimer): it closes the
 * screen after five minutes in the foreground without a scan.
 */
public final class InactivityTimer {

    private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable finish;

    public InactivityTimer(Activity activity) {
        finish = activity::finish;
    }

    public void onActivity() {
        handler.removeCallbacks(finish);
        handler.postDelayed(finish, INACTIVITY_DELAY_MS);
    }

    public void onResume() {
        onActivity();
    }

    public void onPause() {
        handler.removeCallbacks(finish);
    }

    public void shutdown() {
        handler.removeCallbacks(finish);
    }
}
