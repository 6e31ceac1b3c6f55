package callback;

import common.ApduResponse;

/**
 * Told how a detect-and-transmit call ended.
 */
public interface CardResultCallback {
    void onSuccess(ApduResponse response);

    void onFailure();
}
