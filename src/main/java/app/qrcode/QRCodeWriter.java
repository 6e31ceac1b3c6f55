package app.qrcode;

import java.util.Map;

import y8.g_2;
import y8.t_2;
import y8.u_2;

import y9.c_2;
import y9.f_2;

/**
 * This object renders a QR Code as a bit matrix.
 */
public final class QRCodeWriter implements t_2 {

  /**
   * @param contents The contents to encode in the QR Code
   * @param format The format to encode the contents as
   * @param width The preferred width in pixels
   * @param height The preferred height in pixels
   * @param hints Additional parameters to supply to the encoder
   */
  @Override
  public d9.b_2 a(String contents,
                                  y8.a_2 format,
                                  int width,
                                  int height,
                                  Map<g_2,?> hints)
      throws u_2 {

    // Null contents throw NullPointerException here, before any other check.
    if (contents.isEmpty()) {
      throw new IllegalArgumentException("Found empty contents");
    }

    if (format != y8.a_2.QR_CODE) {
      throw new IllegalArgumentException("Can only encode QR_CODE, but got " + format);
    }

    // Zero is allowed; the output then takes the code's own size plus the quiet zone.
    if (width < 0 || height < 0) {
      throw new IllegalArgumentException(
          "Requested dimensions are too small: " + width + 'x' + height);
    }

    w9.f_2 errorCorrectionLevel = w9.f_2.L;
    int quietZone = 4;
    if (hints != null) {
      if (hints.containsKey(g_2.ERROR_CORRECTION)) {
        // The hint's toString must exactly match an enum constant name, or valueOf throws
        // IllegalArgumentException.
        errorCorrectionLevel = w9.f_2.valueOf(hints.get(g_2.ERROR_CORRECTION).toString());
      }
      if (hints.containsKey(g_2.MARGIN)) {
        // A margin that is not an integer throws NumberFormatException.
        quietZone = Integer.parseInt(hints.get(g_2.MARGIN).toString());
      }
    }

    f_2 code = c_2.n(contents, errorCorrectionLevel, hints);
    return renderResult(code, width, height, quietZone);
  }

  // Scales the code's modules up to the requested size and centres them inside the quiet zone.
  private static d9.b_2 renderResult(f_2 code, int width, int height, int quietZone) {
    y9.b_2 input = code.a();
    // Rendering requires a matrix; a code without one is an illegal state, not a bad argument.
    if (input == null) {
      throw new IllegalStateException();
    }
    int inputWidth = input.e();
    int inputHeight = input.d();
    // The quiet zone is added on both sides: 21 modules with a margin of 4 need 29.
    int qrWidth = inputWidth + (quietZone << 1);
    int qrHeight = inputHeight + (quietZone << 1);
    int outputWidth = Math.max(width, qrWidth);
    int outputHeight = Math.max(height, qrHeight);

    // Example: 29 modules in a 200 px request give a scale of 200 / 29 = 6 px per module.
    int multiple = Math.min(outputWidth / qrWidth, outputHeight / qrHeight);
    // Padding includes both the quiet zone and any extra width resulting from the integer
    // division above:
    int leftPadding = (outputWidth - (inputWidth * multiple)) / 2;
    int topPadding = (outputHeight - (inputHeight * multiple)) / 2;

    d9.b_2 output = new d9.b_2(outputWidth, outputHeight);

    for (int inputY = 0, outputY = topPadding; inputY < inputHeight; inputY++, outputY += multiple) {
      // Write the contents of this row of the barcode
      for (int inputX = 0, outputX = leftPadding; inputX < inputWidth; inputX++, outputX += multiple) {
        if (input.b(inputX, inputY) == 1) {
          output.r(outputX, outputY, multiple, multiple);
        }
      }
    }
    return output;
  }

}
