/*
 * Builds zxing BinaryBitmap inputs from an encoder's BitMatrix or from a classpath image, both
 * turned into ARGB pixels, then an RGBLuminanceSource and a HybridBinarizer.
 */
package barcode;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Turns a rendered code or a test image into the bitmap that the readers take. */
public final class TestBitmaps {

  public static BinaryBitmap of(BitMatrix matrix) {
    int width = matrix.getWidth();
    int height = matrix.getHeight();
    int[] pixels = new int[width * height];
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        // Set bits become opaque black and clear bits opaque white, the ARGB ints
        // RGBLuminanceSource reads.
        pixels[y * width + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
      }
    }
    return of(width, height, pixels);
  }

  public static BinaryBitmap read(String resource) throws IOException {
    BufferedImage image = ImageIO.read(TestBitmaps.class.getResource(resource));
    int width = image.getWidth();
    int height = image.getHeight();
    // getRGB with offset 0 and a scan width equal to the image width returns rows packed end to
    // end, the layout of(width, height, pixels) expects.
    return of(width, height, image.getRGB(0, 0, width, height, null, 0, width));
  }

  public static BinaryBitmap of(int width, int height, int[] pixels) {
    return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
  }
}
