/*
 * Adapts Writer output to Android's debug log. Characters are buffered until a newline, and each
 * completed line is logged under the given tag. flush and close log any pending partial line.
 */
package logging;

import android.util.Log;

import java.io.Writer;

@Deprecated
public class LogWriter extends Writer {
    private StringBuilder buffer = new StringBuilder(128);
    private final String tag;

    public LogWriter(String tag) {
        this.tag = tag;
    }

    private void flushBuilder() {
        if (this.buffer.length() > 0) {
            Log.d(this.tag, this.buffer.toString());
            this.buffer.delete(0, this.buffer.length());
        }
    }

    @Override
    public void close() {
        flushBuilder();
    }

    @Override
    public void flush() {
        flushBuilder();
    }

    @Override
    public void write(char[] chars, int offset, int length) {
        for (int i = 0; i < length; i++) {
            char c = chars[offset + i];
            // Character 10 is the line feed. It is not buffered, so logged messages exclude it,
            // and consecutive newlines log nothing because an empty buffer is skipped.
            if (c == 10) {
                flushBuilder();
            } else {
                this.buffer.append(c);
            }
        }
    }
}
