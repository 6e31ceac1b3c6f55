package app.qrcode;

import d9.g_2;

import java.util.List;
import java.util.Map;

import w9.e_2;
import w9.i_2;

import y8.c_2;
import y8.h_2;
import y8.l_2;
import y8.n_2;
import y8.p_2;
import y8.q_2;
import y8.r_2;

/**
 * This implementation can detect and decode QR Codes in an image.
 */
public class QRCodeReader implements n_2 {

  /**
   * Shared empty array for the pure-barcode path, where no detector runs and so no points exist.
   */
  private static final r_2[] NO_POINTS = new r_2[0];

  private final e_2 decoder = new e_2();


  /**
   * Locates and decodes a QR code in an image.
   *
   * @return the decoded result together with its metadata
   * @throws l_2 if a QR code cannot be found
   * @throws h_2 if a QR code cannot be decoded
   */
  @Override
  public final p_2 a(c_2 image, Map<y8.e_2,?> hints)
          throws h_2, l_2 {
    d9.e_2 decoderResult;
    r_2[] points;
    // A PURE_BARCODE hint skips the detector and samples the whole image directly; only the key's
    // presence counts, not its value.
    if (hints != null && hints.containsKey(y8.e_2.PURE_BARCODE)) {
      d9.b_2 bits = extractPureBits(image.a());
      decoderResult = decoder.b(bits, hints);
      points = NO_POINTS;
    } else {
      g_2 detectorResult = new x9.c_2(image.a()).e(hints);
      decoderResult = decoder.b(detectorResult.a(), hints);
      points = detectorResult.b();
    }
    // This runs before the result is built, and the result takes the same points array.
    if (decoderResult.c() instanceof i_2) {
      ((i_2) decoderResult.c()).a(points);
    }
    p_2 result = new p_2(decoderResult.g(),
            decoderResult.d(),
            points,
            y8.a_2.QR_CODE);
    List<byte[]> byteSegments = decoderResult.a();
    if (byteSegments != null) {
      result.h(q_2.BYTE_SEGMENTS, byteSegments);
    }
    String ecLevel = decoderResult.b();
    if (ecLevel != null) {
      result.h(q_2.ERROR_CORRECTION_LEVEL, ecLevel);
    }
    if (decoderResult.h()) {
      result.h(q_2.STRUCTURED_APPEND_SEQUENCE, decoderResult.f());
      result.h(q_2.STRUCTURED_APPEND_PARITY, decoderResult.e());
    }
    return result;
  }

  /**
   * Reads the modules of a pure, unrotated and unskewed QR code that fills the image
   * apart from a white border, without running the detector.
   */
  private static d9.b_2 extractPureBits(d9.b_2 image) throws l_2 {

    int[] leftTopBlack = image.n();
    int[] rightBottomBlack = image.g();
    // An image with no black pixel has no code in it.
    if (leftTopBlack == null || rightBottomBlack == null) {
      throw l_2.a();
    }

    float moduleSize = moduleSize(leftTopBlack, image);

    int top = leftTopBlack[1];
    int bottom = rightBottomBlack[1];
    int left = leftTopBlack[0];
    int right = rightBottomBlack[0];

    // Sanity check!
    if (left >= right || top >= bottom) {
      throw l_2.a();
    }

    // Height is kept and width is forced to match it, so a non-square black area is read as a
    // square of its height.
    if (bottom - top != right - left) {
      // Assume it's a square, so use height as the width
      right = left + (bottom - top);
    }

    // Example: a region 210 px wide with 10.0 px modules gives round(21.0) = 21 modules.
    int matrixWidth = Math.round((right - left + 1) / moduleSize);
    int matrixHeight = Math.round((bottom - top + 1) / moduleSize);
    // A module wider than the whole region rounds to zero modules.
    if (matrixWidth <= 0 || matrixHeight <= 0) {
      throw l_2.a();
    }
    if (matrixHeight != matrixWidth) {
      // Only possibly decode square regions
      throw l_2.a();
    }

    // Push in the "border" by half the module width so that we start
    // sampling in the middle of the module. Just in case the image is a
    // little off, this will help recover.
    int nudge = (int) (moduleSize / 2.0f);
    top += nudge;
    left += nudge;

    // But careful that this does not sample off the edge
    // "right" is the farthest-right valid pixel location -- right+1 is not necessarily
    // This is positive by how much the inner x loop below would be too large
    int nudgedTooFarRight = left + (int) ((matrixWidth - 1) * moduleSize) - right;
    // Example: 21 modules of 10.0 px with nudge 5 end at left+5+200, within right = left+209, so
    // no shift is needed.
    if (nudgedTooFarRight > 0) {
      if (nudgedTooFarRight > nudge) {
        // Neither way fits; abort
        throw l_2.a();
      }
      left -= nudgedTooFarRight;
    }
    // See logic above
    int nudgedTooFarDown = top + (int) ((matrixHeight - 1) * moduleSize) - bottom;
    if (nudgedTooFarDown > 0) {
      if (nudgedTooFarDown > nudge) {
        // Neither way fits; abort
        throw l_2.a();
      }
      top -= nudgedTooFarDown;
    }

    // Now just read off the bits
    d9.b_2 bits = new d9.b_2(matrixWidth, matrixHeight);
    for (int y = 0; y < matrixHeight; y++) {
      // Sample positions are truncated multiples of the float module size, so rounding errors
      // never build up across a row.
      int iOffset = top + (int) (y * moduleSize);
      for (int x = 0; x < matrixWidth; x++) {
        if (image.f(left + (int) (x * moduleSize), iOffset)) {
          bits.q(x, y);
        }
      }
    }
    return bits;
  }

  // Walks the diagonal from the top-left black pixel across five colour changes,
  // which span seven modules.
  private static float moduleSize(int[] leftTopBlack, d9.b_2 image) throws l_2 {
    int height = image.k();
    int width = image.o();
    int x = leftTopBlack[0];
    int y = leftTopBlack[1];
    boolean inBlack = true;
    int transitions = 0;
    // The walk goes down and right one pixel at a time, so it can leave the image on either axis.
    while (x < width && y < height) {
      if (inBlack != image.f(x, y)) {
        if (++transitions == 5) {
          break;
        }
        inBlack = !inBlack;
      }
      x++;
      y++;
    }
    // A break always leaves both coordinates inside the image, so reaching the edge means fewer
    // than five changes were found.
    if (x == width || y == height) {
      throw l_2.a();
    }
    // Example: the fifth change found 70 px along the diagonal gives 70 / 7 = 10.0 px per module.
    return (x - leftTopBlack[0]) / 7.0f;
  }

  @Override
  public void b() {
    // do nothing
  }

}
