/*
 * Encodes a text as a PDF417 symbol with ZXing, runs PatternDetector over it as a bitmap and
 * checks that it finds exactly one symbol, whose corner points sit on the symbol's enclosing
 * rectangle and whose start and stop patterns give the same module width.
 */
package detector;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.PDF417Writer;

import org.junit.Test;

import java.util.List;

import barcode.TestBitmaps;

public class PatternDetectorTest {

    @Test
    public void findsStartAndStopPatternsOfAPdf417Code() throws Exception {
        BitMatrix code = new PDF417Writer().encode("GRN 20240115 4 items", BarcodeFormat.PDF_417, 400, 200);
        List<ResultPoint[]> found = PatternDetector.detect(TestBitmaps.of(code), null, false).getPoints();

        assertEquals(1, found.size());
        ResultPoint[] v = found.get(0);
        int[] box = code.getEnclosingRectangle();
        int left = box[0];
        int top = box[1];
        int right = box[0] + box[2];
        // Unlike right, one past the last column, bottom is the last row itself.
        int bottom = box[1] + box[3] - 1;
        // Corners 0 and 1 open the start pattern, 2 and 3 close the stop pattern.
        assertEquals(new ResultPoint(left, top), v[0]);
        assertEquals(new ResultPoint(left, bottom), v[1]);
        assertEquals(new ResultPoint(right, top), v[2]);
        assertEquals(new ResultPoint(right, bottom), v[3]);
        // The start pattern is 17 modules wide and the stop pattern 18.
        assertEquals((v[4].getX() - v[0].getX()) / 17, (v[2].getX() - v[6].getX()) / 18, 0f);
    }
}
