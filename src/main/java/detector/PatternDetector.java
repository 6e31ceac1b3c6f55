/*
 * Scans a binarized image for barcode candidates, each a set of eight corner points bounding two
 * bar patterns. detect asks detectCandidates for regions and retries once on an inverted copy of
 * the matrix if it finds none. detectCandidates calls findCorners repeatedly. findCorners runs
 * scanEdge twice, first for the left pattern and then for the right one, starting where the first
 * ended. scanEdge finds the top and bottom rows in which findRunPattern matches, and
 * findRunPattern accepts a run of alternating bars when patternVariance scores it under the limit.
 */
package detector;

import com.google.zxing.ResultPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.detector.PDF417DetectorResult;

public final class PatternDetector {

  /**
   * Most set pixels findRunPattern steps back over before the start column, so a search that
   * begins inside a bar can still include that bar.
   */
  private static final int MAX_MODULES = 3;
  /**
   * Limit on patternVariance's average deviation per pixel; a run matches only when its score is
   * below this.
   */
  private static final float MAX_AVG_VARIANCE = 0.42f;
  /**
   * Per-bar deviation limit in units of the estimated module width; any single bar beyond it
   * rejects the run.
   */
  private static final float MAX_INDIVIDUAL_VARIANCE = 0.8f;

  /**
   * Slots in the eight-point corner array for the first scan's top start, top end, bottom start
   * and bottom end, which go to 0, 4, 1 and 5.
   */
  private static final int[] topIndices = {0, 4, 1, 5};
  /**
   * Same mapping for the second scan: its top start, top end, bottom start and bottom end go to 6,
   * 2, 7 and 3.
   */
  private static final int[] bottomIndices = {6, 2, 7, 3};
  /**
   * Relative bar widths of the first pattern, beginning with a set run; passed to scanEdge as the
   * pattern, so its length also sizes the counters.
   */
  private static final int[] leftIndices = {8, 1, 1, 1, 1, 1, 1, 3};
  /**
   * Relative widths of the second pattern, nine bars, also beginning with a set run.
   */
  private static final int[] rightIndices = {7, 1, 1, 3, 1, 1, 1, 2, 1};

  private static void copyPoints(ResultPoint[] dest,
                                 ResultPoint[] source,
                                 int[] indices) {
    for (int i = 0; i < indices.length; i++) {
      // source[i] lands in dest[indices[i]], so indices must be no longer than source.
      dest[indices[i]] = source[i];
    }
  }

  /**
   * With tryHarder false this returns at most one candidate. Otherwise it keeps scanning until a
   * pass restarted from column 0 finds nothing.
   */
  private static List<ResultPoint[]> detectCandidates(boolean tryHarder,
                                                      BitMatrix image) {
    int offset = 0;
    int column = 0;
    boolean nextPass = false;
    List candidates = new ArrayList<>();
    while (offset < image.getHeight()) {
      ResultPoint[] candidate =
          findCorners(image, offset, column);
      // scanEdge sets its four points together or not at all, so a non-null slot 0 means the first
      // pattern was found and a non-null slot 3 means the second was.
      if (candidate[0] != null || candidate[3] != null) {
        candidates.add(candidate);
        if (!tryHarder) {
          break;
        }
        // continue the search from the end point of the found candidate
        if (candidate[2] != null) {
          column = (int) candidate[2].getX();
          offset = (int) candidate[2].getY();
        } else {
          // Reached only when the first pattern alone was found, since slot 2 is null exactly when
          // the second scan failed; slot 4 is the first pattern's top end.
          column = (int) candidate[4].getX();
          offset = (int) candidate[4].getY();
        }
        nextPass = true;
      } else if (nextPass) {
        // continue below the lowest candidate found so far
        for (ResultPoint[] cand : (List<ResultPoint[]>) candidates) {
          if (cand[1] != null) {
            offset = Math.max(offset, (int) cand[1].getY());
          }
          if (cand[3] != null) {
            offset = Math.max(offset, (int) cand[3].getY());
          }
        }
        // Restarts 5 rows below the lowest bottom edge; for example, a bottom at row 120 restarts
        // the search at row 125 from column 0.
        offset += 5;
        column = 0;
        nextPass = false;
      } else {
        break;
      }
    }
    return candidates;
  }

  public static PDF417DetectorResult detect(BinaryBitmap image,
                                      Map<DecodeHintType, ?> hints,
                                      boolean tryHarder) throws NotFoundException {
    BitMatrix bits = image.getBlackMatrix();
    List candidates =
        detectCandidates(tryHarder, bits);
    if (candidates.isEmpty()) {
      // retry on a flipped copy of the image
      bits = bits.clone();
      // Inverting the clone leaves the matrix returned by getBlackMatrix() unchanged.
      bits.flip();
      candidates = detectCandidates(tryHarder, bits);
    }
    // The result carries the matrix that produced the candidates, which is the inverted copy after
    // a retry; the list is empty if both passes fail.
    return new PDF417DetectorResult(bits, candidates);
  }

  /**
   * Searches the given row from start to end for a run of bars matching the
   * pattern.
   *
   * @return start and end column of the match, or null if none was found
   */
  private static int[] findRunPattern(BitMatrix matrix,
                                      int start,
                                      int rowNumber,
                                      int end,
                                      boolean value,
                                      int[] pattern,
                                      int[] counters) {
    // The counters are scratch space shared with scanEdge, so they are zeroed on every call.
    Arrays.fill(counters, 0, counters.length, 0);
    int patternLength = pattern.length;
    int whiteStart = start;
    // step back over set pixels, at most MAX_MODULES of them
    int bleectCount = 0;
    // Steps back at most MAX_MODULES (3) columns while on set pixels, stopping at column 0.
    while (matrix.get(whiteStart, rowNumber) && whiteStart > 0) {
      if (bleectCount++ >= MAX_MODULES) {
        break;
      }
      whiteStart--;
    }
    int counterPosition = 0;
    int patternStart = whiteStart;
    // Passing false as value makes the first counter count set pixels, since get() ^ false is true
    // on a set pixel.
    boolean isWhite = value;

    int i = patternStart;
    for (; i < end; i++) {
      if (matrix.get(i, rowNumber) ^ isWhite) {
        counters[counterPosition]++;
      } else {
        // With all counters filled, a failed match slides the window by two bars. Counters
        // starting {4,2,...} move patternStart forward by 6, and the parity kept means the next
        // test still starts on a set bar.
        if (counterPosition == patternLength - 1) {
          if (patternVariance(counters, pattern, MAX_INDIVIDUAL_VARIANCE) <
              MAX_AVG_VARIANCE) {
            return new int[]{patternStart, i};
          }
          patternStart += counters[0] + counters[1];
          System.arraycopy(counters,
                           2,
                           counters,
                           0,
                           patternLength - 2);
          counters[patternLength - 2] = 0;
          counters[patternLength - 1] = 0;
          counterPosition--;
        } else {
          counterPosition++;
        }
        counters[counterPosition] = 1;
        isWhite = !isWhite;
      }
    }
    // A pattern that runs to the end of the row is tested once more; its end column is then i - 1,
    // the last pixel scanned.
    if (counterPosition == patternLength - 1) {
      if (patternVariance(counters, pattern, MAX_INDIVIDUAL_VARIANCE) <
          MAX_AVG_VARIANCE) {
        return new int[]{patternStart, i - 1};
      }
    }
    return null;
  }

  /**
   * altLoc is the row limit, altLocEnd the column where each row search stops, and initialLoc and
   * startLoc the first row and column. Returns top start, top end, bottom start and bottom end,
   * all null unless the match spans at least 10 rows.
   */
  private static ResultPoint[] scanEdge(BitMatrix matrix,
                                         int altLoc,
                                         int altLocEnd,
                                         int initialLoc,
                                         int startLoc,
                                         int[] indices) {
    ResultPoint[] points = new ResultPoint[4];
    int[] counters = new int[indices.length];

    int row = initialLoc;
    boolean foundTopEdge = false;

    // Rows are sampled every 5 to find a match quickly, and the walk back up then finds the
    // topmost matching row.
    for (; row < altLoc; row += 5) {
      int[] info = findRunPattern(matrix,
                                  startLoc,
                                  row,
                                  altLocEnd,
                                  false,
                                  indices,
                                  counters);
      if (info == null) {
        continue;
      }
      // move up while the pattern is still found
      while (row > 0) {
        row--;
        int[] previous = findRunPattern(matrix,
                                        startLoc,
                                        row,
                                        altLocEnd,
                                        false,
                                        indices,
                                        counters);
        if (previous == null) {
          row++;
          break;
        }
        info = previous;
      }

      points[0] = new ResultPoint(info[0], row);
      points[1] = new ResultPoint(info[1], row);
      foundTopEdge = true;
      break;
    }

    // Starting at row + 1 gives a failed top search a height of 1, which the final check below
    // clears.
    int stopRow = row + 1;
    if (foundTopEdge) {
      int bottomStart = (int) points[0].getX();
      int bottomEnd = (int) points[1].getX();

      int missedRowCount = 0;
      int[] bottomPattern = {bottomStart, bottomEnd};

      // Each row is searched from the last match's start column, and a match counts only if both
      // of its ends moved fewer than 5 pixels.
      for (; stopRow < altLoc; stopRow++) {
        int[] info = findRunPattern(matrix,
                                    bottomPattern[0],
                                    stopRow,
                                    altLocEnd,
                                    false,
                                    indices,
                                    counters);
        if (info != null &&
            Math.abs(bottomPattern[0] - info[0]) < 5 &&
            Math.abs(bottomPattern[1] - info[1]) < 5) {
          bottomPattern = info;
          missedRowCount = 0;
        } else {
          // Up to 26 consecutive misses are tolerated, and the 27th ends the scan.
          if (missedRowCount > 25) {
            break;
          }
          missedRowCount++;
        }
      }

      // Backs out the break row and the misses. If 26 misses are followed by a break at row 227,
      // 227 - 27 = 200, the last matched row; reaching altLoc resolves the same way.
      stopRow -= 1 + missedRowCount;
      points[2] = new ResultPoint(bottomPattern[0], stopRow);
      points[3] = new ResultPoint(bottomPattern[1], stopRow);

    }
    // Edges fewer than 10 rows apart are dropped; a top at 100 and a bottom at 108 give 8, so all
    // four points become null.
    if (stopRow - row < 10) {
      for (int i = 0; i < 4; i++) {
        points[i] = null;
      }
    }
    return points;
  }

  /**
   * Returns eight points laid out by topIndices and bottomIndices, with the slots of any pattern
   * not found left null.
   */
  private static ResultPoint[] findCorners(BitMatrix matrix,
                                            int startRow,
                                            int startColumn) {

    int height = matrix.getHeight();
    int width = matrix.getWidth();

    // search for the first pattern
    ResultPoint[] corners = new ResultPoint[8];
    copyPoints(corners,
               scanEdge(matrix,
                        height,
                        width,
                        startRow,
                        startColumn,
                        leftIndices),
               topIndices);

    // The second scan starts at the first pattern's top end, so it looks only to the right of it
    // and from its top row down. If the first pattern was not found, the original start is used.
    if (corners[4] != null) {
      startColumn = (int) corners[4].getX();
      startRow = (int) corners[4].getY();
    }
    // search for the second pattern, from where the first one ended
    copyPoints(corners,
               scanEdge(matrix,
                        height,
                        width,
                        startRow,
                        startColumn,
                        rightIndices),
               bottomIndices);

    return corners;
  }

  /**
   * Determines the variance between two patterns
   *
   * @param counters the line to compare
   * @param pattern  the pattern to compare
   * @param maxIndividualVariance individual variance
   * @return float indicating if pattern matches
   */
  private static float patternVariance(int[] counters,
                                       int[] pattern,
                                       float maxIndividualVariance) {
    // counters drives the loop, so pattern must be at least as long as counters.
    int numCounters = counters.length;
    int total = 0;
    int patternLength = 0;
    for (int i = 0; i < numCounters; i++) {
      total += counters[i];
      patternLength += pattern[i];
    }
    // Fewer pixels than modules would mean a bar narrower than one pixel per module, so the run is
    // rejected.
    if (total < patternLength) {
      return Float.POSITIVE_INFINITY;
    }
    // Example: pattern {8,1,1,1,1,1,1,3} sums to 17, and counters totalling 34 give a unit width
    // of 2 and a per-bar limit of 0.8 * 2 = 1.6. A 17-pixel first bar against the expected 16 then
    // adds 1 to the total deviation.
    float unitBarWidth = (float) total / patternLength;
    maxIndividualVariance *= unitBarWidth;

    float totalVariance = 0.0f;
    for (int x = 0; x < numCounters; x++) {
      int counter = counters[x];
      float scaledPattern = pattern[x] * unitBarWidth;
      float variance =
          ((float) counter > scaledPattern) ? (float) counter -
              scaledPattern : scaledPattern - (float) counter;
      if (variance > maxIndividualVariance) {
        return Float.POSITIVE_INFINITY;
      }
      totalVariance += variance;
    }
    // Dividing by the pixel total gives the average deviation per pixel, which findRunPattern
    // compares against MAX_AVG_VARIANCE.
    return totalVariance / total;
  }
}
