package decoding;

import android.app.Activity;
import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Stand-in for the capture screen's beeper (decoding.BeepManager): a short system beep on each
 * scan. It does not vibrate.
 */
public final class BeepManager {

    private ToneGenerator tone;

    public BeepManager(Activity activity) {
    }

    public synchronized void playBeepSoundAndVibrate() {
        if (tone == null) {
            tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        }
        tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
    }

    public synchronized void close() {
        if (tone != null) {
            tone.release();
            tone = null;
        }
    }
}
