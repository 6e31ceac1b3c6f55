/*
 * Decodes an Aztec symbol from a binary bitmap with ZXing's Detector and Decoder, trying detection
 * up to twice: detect(false) first, then detect(true) only if the first pass produced no decoded
 * result. The returned Result carries the text, the raw bytes, the points of the successful pass
 * and any byte segments or error-correction level. Detection here yields ZXing's own
 * AztecDetectorResult, not the class in this package.
 */
package barcode.aztec;

import java.util.List;
import java.util.Map;

import com.google.zxing.aztec.decoder.Decoder;
import com.google.zxing.aztec.detector.Detector;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.aztec.AztecDetectorResult;

public final class AztecReader implements Reader {

  @Override
  public Result decode(BinaryBitmap image) throws NotFoundException, FormatException {
    return decode(image, null);
  }

  @Override
  public Result decode(BinaryBitmap image, Map<DecodeHintType,?> hints) throws NotFoundException, FormatException {

    // getBlackMatrix is computed once, and both passes share the same detector.
    Detector detector = new Detector(image.getBlackMatrix());
    AztecDetectorResult detectorResult = null;
    DecoderResult decoderResult = null;
    // Exceptions from the first pass are kept so that, when both passes fail, the first pass's
    // error is the one reported.
    FormatException formatReaderException = null;
    NotFoundException notFoundReaderException = null;
    ResultPoint[] points = null;
    try {
      detectorResult = detector.detect(false);
      points = detectorResult.getPoints();
      decoderResult = new Decoder().decode(detectorResult);
    } catch (FormatException e) {
      formatReaderException = e;
    } catch (NotFoundException e) {
      notFoundReaderException = e;
    }

    if (decoderResult == null) {
      try {
        detectorResult = detector.detect(true);
        points = detectorResult.getPoints();
        decoderResult = new Decoder().decode(detectorResult);
      } catch (FormatException | NotFoundException e) {
        // Precedence: a first-pass FormatException wins, then a first-pass NotFoundException, and
        // the second pass's own exception is rethrown only when the first pass threw neither.
        if (formatReaderException != null) {
          throw formatReaderException;
        }
        if (notFoundReaderException != null) {
          throw notFoundReaderException;
        }
        throw e;
      }
    }

    if (hints != null) {
      // The callback is told every point from the pass that succeeded, before the Result is built.
      ResultPointCallback rpcb = (ResultPointCallback) hints.get(DecodeHintType.NEED_RESULT_POINT_CALLBACK);
      if (rpcb != null) {
        for (ResultPoint point : points) {
          rpcb.foundPossibleResultPoint(point);
        }
      }
    }

    Result result = new Result(decoderResult.getText(),
                               decoderResult.getRawBytes(),
                               points,
                               BarcodeFormat.AZTEC);

    List<byte[]> byteSegments = decoderResult.getByteSegments();
    if (byteSegments != null) {
      result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
    }
    String ecLevel = decoderResult.getECLevel();
    if (ecLevel != null) {
      result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
    }
    return result;
  }

  /**
   * No state survives between decode calls, so there is nothing to clear.
   */
  @Override
  public void reset() {
    // do nothing
  }

}
