package result;

import common.ApduResponse;

/**
 * The answer to one APDU: the card's response and the magnetic-stripe data read with it.
 */
public class ApduResult {
    public final ApduResponse response;
    public final ApduResponse magResponse;

    public ApduResult(ApduResponse response, ApduResponse magResponse) {
        this.response = response;
        this.magResponse = magResponse;
    }
}
