package callback;

import common.ApduResponse;

/**
 * Told how an APDU sent to a card ended.
 */
public interface ApduTransmitCallback {
    void onSuccess(ApduResponse response, byte[] magData);

    void onFailure();
}
