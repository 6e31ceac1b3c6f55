/*
 * Decodes a MaxiCode image from the test resources with MaxiCodeReader under the pure-barcode hint
 * and checks its text. It then checks that a blank image raises NotFoundException.
 */
package barcode.maxicode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;

import org.junit.Test;

import java.util.Arrays;
import java.util.Map;

import barcode.TestBitmaps;

public class MaxiCodeReaderTest {

    /**
     * PURE_BARCODE tells a ZXing reader that the image holds only the barcode, with nothing around
     * it to search through.
     */
    private static final Map<DecodeHintType, ?> PURE = Map.of(DecodeHintType.PURE_BARCODE, Boolean.TRUE);

    @Test
    public void readsAMaxiCodeAndFindsNoneInABlankImage() throws Exception {
        // maxicode.png: made once with Debian's zint, `zint -b MAXICODE -d "Shop POS 1234" --scale=0.5`
        assertEquals("Shop POS 1234",
                new MaxiCodeReader().decode(TestBitmaps.read("/barcode/maxicode/maxicode.png"), PURE).getText());

        // 100 × 100 = 10,000 ARGB pixels, all opaque white, so the reader finds no dark modules.
        int[] white = new int[100 * 100];
        Arrays.fill(white, 0xFFFFFFFF);
        assertThrows(NotFoundException.class,
                () -> new MaxiCodeReader().decode(TestBitmaps.of(100, 100, white), PURE));
    }
}
