package callback;

/**
 * Told when a detection finds a card or ends in an error (1: timed out).
 */
public interface CardDetectCallback {
    void onCardDetected(int cardType);

    void onError(int error, String message);
}
