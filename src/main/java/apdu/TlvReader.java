/*
 * Reads one element ahead: the constructor parses the first element, and each next() replaces tag
 * and value with the following one. A caller loops while hasNext, reading getTag and getValue
 * before calling next.
 */
package apdu;

/**
 * Walks a BER-TLV list: one- or two-byte tags, lengths in one byte or 0x81/0x82 forms.
 */
public class TlvReader {
    private final byte[] data;
    private int pos = 0;
    private int tag;
    private byte[] value;

    public TlvReader(byte[] data) {
        // A null input is read as an empty list, so hasNext is false from the start.
        this.data = data != null ? data : new byte[0];
        read();
    }

    private void read() {
        // A null value marks the end; tag keeps the last element's tag.
        value = null;
        if (pos >= data.length) {
            return;
        }
        int p = pos;
        tag = data[p++] & 0xFF;
        if ((tag & 0x1F) == 0x1F) {
            // Low five bits all set means a second tag byte follows, so bytes 9F 02 give tag
            // 0x9F02.
            tag = (tag << 8) | (data[p++] & 0xFF);
        }
        int len = data[p++] & 0xFF;
        if (len == 0x81) {
            len = data[p++] & 0xFF;
        } else if (len == 0x82) {
            // Length 0x82 is followed by two big-endian bytes, so 82 01 00 gives 256.
            len = ((data[p] & 0xFF) << 8) | (data[p + 1] & 0xFF);
            p += 2;
        }
        value = new byte[len];
        System.arraycopy(data, p, value, 0, len);
        pos = p + len;
    }

    public boolean hasNext() {
        return value != null;
    }

    public int getTag() {
        return tag;
    }

    public byte[] getValue() {
        return value;
    }

    public void next() {
        read();
    }
}
