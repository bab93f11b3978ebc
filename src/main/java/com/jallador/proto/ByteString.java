package com.jallador.proto;

/** Immutable bytes for a "bytes" field. */
public final class ByteString {
    public static final ByteString EMPTY = new ByteString(new byte[0]);

    /** Never modified after construction. */
    final byte[] bytes;

    /**
     * Keeps the array without copying, so callers in this package must hand over one that nobody
     * changes afterwards.
     */
    ByteString(byte[] bytes) {
        this.bytes = bytes;
    }

    /** A ByteString holding a copy of the bytes. */
    public static ByteString copyFrom(byte[] bytes) {
        return bytes.length == 0 ? EMPTY : new ByteString(bytes.clone());
    }

    /** A copy of the bytes. */
    public byte[] toByteArray() {
        return bytes.clone();
    }
}
