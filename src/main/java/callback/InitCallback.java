package callback;

/**
 * Told when the device services are ready.
 */
public interface InitCallback {
    void onInitDone();
}
