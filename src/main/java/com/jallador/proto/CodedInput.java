package com.jallador.proto;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads protobuf wire format from a byte array. Malformed or truncated input throws
 * IllegalArgumentException (no checked exceptions).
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
        require(8);
        long bits = 0;
        for (int i = 0; i < 8; i++) {
            bits |= (buf[pos++] & 0xFFL) << (8 * i);
        }
        return Double.longBitsToDouble(bits);
    }

    public ByteString readBytes() {
        int length = readLength();
        if (length == 0) {
            return ByteString.EMPTY;
        }
        ByteString value = new ByteString(Arrays.copyOfRange(buf, pos, pos + length));
        pos += length;
        return value;
    }

    /** Reads a length-delimited message into (merging with) the given one. */
    public void readMessage(Message message) {
        int length = readLength();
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
                skip(8);
                break;
            case 2:
                skip(readLength());
                break;
            case 5:
                skip(4);
                break;
            default:
                throw malformed("invalid wire type in tag " + tag);
        }
    }

    private long readVarint() {
        long value = 0;
        for (int shift = 0; shift < 64; shift += 7) {
            require(1);
            byte b = buf[pos++];
            value |= (long) (b & 0x7F) << shift;
            if (b >= 0) {
                return value;
            }
        }
        throw malformed("varint longer than 10 bytes");
    }

    private int readLength() {
        long length = readVarint();
        if (length < 0 || length > limit - pos) {
            throw malformed("truncated input");
        }
        return (int) length;
    }

    private void skip(int n) {
        require(n);
        pos += n;
    }

    private void require(int n) {
        if (n > limit - pos) {
            throw malformed("truncated input");
        }
    }

    private static IllegalArgumentException malformed(String detail) {
        return new IllegalArgumentException("malformed protobuf input: " + detail);
    }
}
