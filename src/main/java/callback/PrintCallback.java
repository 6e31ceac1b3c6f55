package callback;

/**
 * Told when a print job starts, finishes or fails.
 */
public interface PrintCallback {
    void onStart();

    void onFinish();

    void onError(int errorCode, String message);
}
