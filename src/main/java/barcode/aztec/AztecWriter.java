/*
 * Encodes text as an Aztec symbol. encode fills in the charset, the error-correction percentage
 * and the layer count from hints or defaults. encodeData turns the text into bytes and calls
 * ZXing's Encoder, and renderResult scales the encoder's module matrix into a bit matrix of at
 * least the requested size.
 */
package barcode.aztec;

import java.nio.charset.Charset;
import java.util.Map;

import com.google.zxing.aztec.encoder.AztecCode;
import com.google.zxing.aztec.encoder.Encoder;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;

public final class AztecWriter implements Writer {

  private static final Charset defaultCharset = Charset.forName("ISO-8859-1");

  private static BitMatrix encodeData(String contents,
            BarcodeFormat format, int width, int height, Charset charset, int ecPercent, int layers) {
    // The format is checked before any encoding work, so a wrong format fails at once with
    // IllegalArgumentException.
    if (format != BarcodeFormat.AZTEC) {
      throw new IllegalArgumentException("Can only encode AZTEC, but got " + format);
    }

    byte[] bytes;

    bytes = contents.getBytes(charset);

    AztecCode aztec = Encoder.encode(bytes, ecPercent, layers);
    return renderResult(aztec, width, height);
  }

  /**
   * Scales the code's matrix up to the requested size and centres it.
   */
  private static BitMatrix renderResult(AztecCode code, int width, int height) {
    BitMatrix input = code.getMatrix();
    if (input == null) {
      throw new IllegalStateException();
    }
    int inputWidth = input.getWidth();
    int inputHeight = input.getHeight();
    // The output is never smaller than the code itself: a request below the code's size yields the
    // code at one unit per module with no padding.
    int outputWidth = Math.max(width, inputWidth);
    int outputHeight = Math.max(height, inputHeight);

    // Example: a 23 by 23 code requested at 100 by 80 gets multiple min(4, 3) = 3, left padding
    // (100 - 69) / 2 = 15 and top padding (80 - 69) / 2 = 5, and the leftover pixels stay unset.
    int multiple = Math.min(outputWidth / inputWidth, outputHeight / inputHeight);
    int leftPadding = (outputWidth - (inputWidth * multiple)) / 2;
    int topPadding = (outputHeight - (inputHeight * multiple)) / 2;

    BitMatrix output = new BitMatrix(outputWidth, outputHeight);

    for (int inputY = 0, outputY = topPadding; inputY < inputHeight; inputY++, outputY += multiple) {
      // Write the contents of this row of the barcode
      for (int inputX = 0, outputX = leftPadding; inputX < inputWidth; inputX++, outputX += multiple) {
        if (input.get(inputX, inputY)) {
          // Each set module becomes a block that is multiple units on each side, so modules stay
          // square even when width and height differ.
          output.setRegion(outputX, outputY, multiple, multiple);
        }
      }
    }
    return output;
  }

  @Override
  public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) {
    return encode(contents, format, width, height, null);
  }

  @Override
  public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map<EncodeHintType, ?> hints) {
    Charset charset = defaultCharset;
    // defaults used when no hints are given
    int eccPercent = 33;
    // Zero leaves the choice of layer count to the encoder.
    int layers = 0;
    if (hints != null) {
      if (hints.containsKey(EncodeHintType.CHARACTER_SET)) {
        charset = Charset.forName(hints.get(EncodeHintType.CHARACTER_SET).toString());
      }
      if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
        // Hint values are read through toString, so they may be Strings or numbers, but a
        // non-numeric ERROR_CORRECTION or AZTEC_LAYERS value throws NumberFormatException.
        eccPercent = Integer.parseInt(hints.get(EncodeHintType.ERROR_CORRECTION).toString());
      }
      if (hints.containsKey(EncodeHintType.AZTEC_LAYERS)) {
        layers = Integer.parseInt(hints.get(EncodeHintType.AZTEC_LAYERS).toString());
      }
    }
    return encodeData(contents, format, width, height, charset, eccPercent, layers);
  }
}
