package printer.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers of the message streams.
 */
final class StreamUtils {
    private StreamUtils() {
    }

    /** Copies the rest of from into to and returns the byte count. */
    static long copy(InputStream from, OutputStream to) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0;
        int n;
        while ((n = from.read(buffer)) != -1) {
            to.write(buffer, 0, n);
            total += n;
        }
        return total;
    }
}
