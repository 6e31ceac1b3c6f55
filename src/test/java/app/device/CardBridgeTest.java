/*
 * Drives the card bridge from the started device layer through detection and two command
 * exchanges. Detection reports through a callback that runs only once the paused main looper is
 * idled, so the events buffer is checked after that. The same bridge then carries raw command
 * bytes to the card and returns the reply with its status bytes.
 */
package app.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pos.service.CardHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import beldelio.HexUtil;
import callback.CardDetectCallback;
import result.ApduResult;

@RunWith(RobolectricTestRunner.class)
public class CardBridgeTest {

    @Test
    public void cardIsDetectedAndAnswersApdus() throws Exception {
        CardBridge card = Devices.start().getCard();
        final StringBuilder events = new StringBuilder();
        // The callback records both outcomes in one string, so a lone "card <type>;" proves
        // exactly one detection and no error.
        card.openCPUAndDetect(30, new CardDetectCallback() {
            @Override
            public void onCardDetected(int cardType) {
                events.append("card ").append(cardType).append(';');
            }

            @Override
            public void onError(int error, String message) {
                events.append("error ").append(error).append(';');
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("card " + CardHost.CHIP_CARD + ";", events.toString());

        String selectPse = "00A404000E315041592E5359532E4444463031";
        ApduResult select = card.transmitApduToCard(HexUtil.hexToBytes(selectPse, selectPse.length()));
        // The select reply is only the two status bytes 90 00, with no data before them.
        assertArrayEquals(new byte[]{(byte) 0x90, 0x00}, select.response.data);
        // The last byte asks for 8 bytes, so the 10-byte reply is 8 data bytes plus the two status
        // bytes, whose first, 0x90, sits at index 8.
        ApduResult challenge = card.transmitApduToCard(new byte[]{0x00, (byte) 0x84, 0x00, 0x00, 0x08});
        assertEquals(10, challenge.response.length);
        assertEquals((byte) 0x90, challenge.response.data[8]);
    }
}
