/*
 * Encodes text into a 200x200 QR matrix and decodes it twice, once letting the reader locate the
 * code and once with PURE_BARCODE, which takes the image as nothing but an unrotated code; both
 * must return the text unchanged.
 */
package app.qrcode;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;

import org.junit.Test;

import java.util.Map;

import barcode.TestBitmaps;

public class QRCodeTest {

    @Test
    public void writtenCodeReadsBackWithAndWithoutPureBarcode() throws Exception {
        String text = "INV-2024-0042 Rs 1,250.00";
        BinaryBitmap image = TestBitmaps.of(new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200));

        assertEquals(text, new QRCodeReader().decode(image).getText());
        assertEquals(text, new QRCodeReader().decode(image,
                Map.of(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText());
    }
}
