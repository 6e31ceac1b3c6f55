/*
 * Presents a protobuf message as an InputStream for gRPC's KnownLength and Drainable interfaces,
 * serializing it lazily. The stream holds either the message, a byte buffer of it, or nothing once
 * exhausted. drainTo and large enough bulk reads write the message without an intermediate array.
 */
package printer.stream;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;

import io.grpc.Drainable;
import io.grpc.KnownLength;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class ProtoInputStream extends InputStream implements KnownLength, Drainable {
    private MessageLite message;
    private ByteArrayInputStream bufferStream;
    private final Parser<?> schema;

    ProtoInputStream(MessageLite message, Parser<?> schema) {
        this.message = message;
        this.schema = schema;
    }

    @Override
    public int drainTo(OutputStream output) throws IOException {
        int written;
        if (message != null) {
            written = message.getSerializedSize();
            message.writeTo(output);
            message = null;
        } else if (bufferStream != null) {
            written = (int) StreamUtils.copy(bufferStream, output);
            bufferStream = null;
        } else {
            written = 0;
        }
        return written;
    }

    @Override
    public int available() {
        if (message != null) {
            return message.getSerializedSize();
        }
        if (bufferStream != null) {
            return bufferStream.available();
        }
        return 0;
    }

    /**
     * Throws once any read or drain has released the message.
     */
    MessageLite getMessage() {
        if (message != null) {
            return message;
        }
        throw new IllegalStateException("message not available");
    }

    Parser<?> getSchema() {
        return schema;
    }

    @Override
    public int read() {
        if (message != null) {
            bufferStream = new ByteArrayInputStream(message.toByteArray());
            message = null;
        }
        if (bufferStream != null) {
            return bufferStream.read();
        }
        return -1;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (message != null) {
            int size = message.getSerializedSize();
            // An empty message ends the stream at once: size 0 returns -1 without touching b.
            if (size == 0) {
                message = null;
                bufferStream = null;
                return -1;
            }
            if (len >= size) {
                // Serialize straight into the caller's buffer
                CodedOutputStream codedOutput = CodedOutputStream.newInstance(b, off, size);
                message.writeTo(codedOutput);
                codedOutput.flush();
                // Confirms exactly size bytes were written, so the returned count matches what
                // landed in b.
                codedOutput.checkNoSpaceLeft();
                message = null;
                bufferStream = null;
                return size;
            }
            // Buffer too small, e.g. size 10 with len 4: the bytes are buffered, 4 are returned,
            // and later reads continue from the buffer.
            bufferStream = new ByteArrayInputStream(message.toByteArray());
            message = null;
        }
        if (bufferStream != null) {
            return bufferStream.read(b, off, len);
        }
        return -1;
    }
}
