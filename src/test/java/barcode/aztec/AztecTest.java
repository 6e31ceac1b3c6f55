/*
 * Encodes a short text as a 120x120 Aztec code and decodes it, checking that the reader returns
 * the same text and reports the format as AZTEC.
 */
package barcode.aztec;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;

import barcode.TestBitmaps;

public class AztecTest {

    @Test
    public void writtenCodeReadsBack() throws Exception {
        String text = "8901234567890 x 3";
        Result result = new AztecReader().decode(
                TestBitmaps.of(new AztecWriter().encode(text, BarcodeFormat.AZTEC, 120, 120)));

        assertEquals(text, result.getText());
        assertEquals(BarcodeFormat.AZTEC, result.getBarcodeFormat());
    }
}
