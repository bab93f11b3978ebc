/*
 * Writes protobuf wire-format fields into a fixed byte array, one field at a time, while a
 * matching set of static compute methods gives the byte count of each write ahead of time. The
 * encoder sums those counts into getSerializedSize, which sizes the array. writeTo then calls the
 * write methods, which advance a single cursor over the array. Each compute method must agree with
 * its write method byte for byte. If they disagree, the writes either leave unused bytes at the
 * end or run past the array and throw ArrayIndexOutOfBoundsException.
 */
package com.jallador.proto;

import java.nio.charset.StandardCharsets;

/**
 * Writes protobuf wire format into a byte array of the message's size (see
 * Message.toBytes). Tags are (field number << 3) | wire type.
 */
public final class CodedOutput {
    /**
     * Wire types occupy the low 3 bits of every tag. Wire type 5 (32-bit) is never written here.
     */
    private static final int VARINT = 0, FIXED64 = 1, LENGTH_DELIMITED = 2;

    /**
     * Sized by the caller to the exact encoded length. pos is the next free index and only grows.
     */
    private final byte[] buf;
    private int pos;

    /**
     * Package-private, so only code in this package can create an output over its own array.
     */
    CodedOutput(byte[] buf) {
        this.buf = buf;
    }

    /**
     * The length prefix is taken from getSerializedSize before the nested fields are written. That
     * number must equal the bytes that writeTo then produces.
     */
    public void writeMessage(int field, Message value) {
        writeTag(field, LENGTH_DELIMITED);
        writeVarint(value.getSerializedSize());
        value.writeTo(this);
    }

    public void writeBool(int field, boolean value) {
        writeTag(field, VARINT);
        writeRaw(value ? 1 : 0);
    }

    public void writeString(int field, String value) {
        writeTag(field, LENGTH_DELIMITED);
        writeLengthDelimited(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The 8 bytes go least significant first, the order readDouble in CodedInput reassembles. Raw
     * bits keep a NaN's payload unchanged.
     */
    public void writeDouble(int field, double value) {
        writeTag(field, FIXED64);
        long bits = Double.doubleToRawLongBits(value);
        for (int i = 0; i < 8; i++) {
            writeRaw((int) (bits >>> (8 * i)));
        }
    }

    public void writeBytes(int field, ByteString value) {
        writeTag(field, LENGTH_DELIMITED);
        writeLengthDelimited(value.bytes);
    }

    /**
     * The nested size appears twice: once in the varint length prefix and once as the payload. For
     * example, a 300-byte message in field 1 takes 1 + 2 + 300 = 303 bytes.
     */
    public static int computeMessageSize(int field, Message value) {
        int size = value.getSerializedSize();
        return tagSize(field) + varintSize(size) + size;
    }

    /**
     * The value is always 1 or 0, so the varint is always one byte.
     */
    public static int computeBoolSize(int field, boolean value) {
        return tagSize(field) + 1;
    }

    public static int computeStringSize(int field, String value) {
        int length = value.getBytes(StandardCharsets.UTF_8).length;
        return tagSize(field) + varintSize(length) + length;
    }

    public static int computeDoubleSize(int field, double value) {
        return tagSize(field) + 8;
    }

    public static int computeBytesSize(int field, ByteString value) {
        int length = value.bytes.length;
        return tagSize(field) + varintSize(length) + length;
    }

    private void writeTag(int field, int wireType) {
        writeVarint((field << 3) | wireType);
    }

    private void writeLengthDelimited(byte[] bytes) {
        writeVarint(bytes.length);
        System.arraycopy(bytes, 0, buf, pos, bytes.length);
        pos += bytes.length;
    }

    /**
     * The value is treated as an unsigned 32-bit number, seven bits per byte, low bits first, with
     * the high bit set on every byte except the last. For example, 300 becomes 0xAC 0x02. A
     * negative int takes 5 bytes.
     */
    private void writeVarint(int value) {
        long v = value & 0xFFFFFFFFL;
        while (v >= 0x80) {
            writeRaw((int) (v & 0x7F) | 0x80);
            v >>>= 7;
        }
        writeRaw((int) v);
    }

    private void writeRaw(int b) {
        buf[pos++] = (byte) b;
    }

    /**
     * The wire type fills only bits below the field number, so it never changes the varint length.
     * Field 15 gives 120 (1 byte), while field 16 gives 128 (2 bytes).
     */
    private static int tagSize(int field) {
        return varintSize(field << 3);
    }

    /**
     * Counts the same 7-bit groups that writeVarint emits. For example, 300 → 2 after one shift,
     * so size 2.
     */
    private static int varintSize(int value) {
        long v = value & 0xFFFFFFFFL;
        int size = 1;
        while (v >= 0x80) {
            v >>>= 7;
            size++;
        }
        return size;
    }
}
