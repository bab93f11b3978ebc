package com.jallador.proto;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads protobuf wire format from a byte array.
 */
public final class CodedInput {
    private final byte[] buf;
    private int pos;
    /** End of the current message: the array end, or the end of a nested message being read. */
    private int limit;

    public CodedInput(byte[] buf) {
        this.buf = buf;
        this.limit = buf.length;
    }

    /** The next tag, or 0 at the end of the input or of the message being read. */
    public int readTag() {
        if (pos == limit) {
            return 0;
        }
        return (int) readVarint();
    }

    public boolean readBool() {
        return readVarint() != 0;
    }

    public String readString() {
        int length = readLength();
        String value = new String(buf, pos, length, StandardCharsets.UTF_8);
        pos += length;
        return value;
    }

    public double readDouble() {
        long bits = 0;
        for (int i = 0; i < 8; i++) {
            // Little-endian: the first byte read is the lowest.
            bits |= (buf[pos++] & 0xFFL) << (8 * i);
        }
        return Double.longBitsToDouble(bits);
    }

    public ByteString readBytes() {
        int length = readLength();
        if (length == 0) {
            return ByteString.EMPTY;
        }
        // Copies, so the value stays valid whatever later happens to buf.
        ByteString value = new ByteString(Arrays.copyOfRange(buf, pos, pos + length));
        pos += length;
        return value;
    }

    /** Reads a length-delimited message into (merging with) the given one. */
    public void readMessage(Message message) {
        int length = readLength();
        // Narrows the limit to the nested message so its mergeFrom sees tag 0 at that end, then
        // restores the outer limit.
        int outerLimit = limit;
        limit = pos + length;
        message.mergeFrom(this);
        limit = outerLimit;
    }

    /** Skips the value of a field whose tag was just read. */
    public void skipField(int tag) {
        switch (tag & 7) {
            case 0:
                readVarint();
                break;
            case 1:
                pos += 8;
                break;
            case 2:
                int length = readLength();
                pos += length;
                break;
            case 5:
                pos += 4;
                break;
        }
    }

    /**
     * Seven bits per byte, low group first; a byte with its top bit clear (non-negative as a Java
     * byte) ends it. Example: 0xAC 0x02 gives 44 + (2 << 7) = 300.
     */
    private long readVarint() {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            byte b = buf[pos++];
            value |= (long) (b & 0x7F) << shift;
            if (b >= 0) {
                return value;
            }
        }
    }

    private int readLength() {
        return (int) readVarint();
    }
}
