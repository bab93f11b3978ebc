package com.jallador.proto;

/** Immutable bytes for a "bytes" field. */
public final class ByteString {
    public static final ByteString EMPTY = new ByteString(new byte[0]);

    /** Never modified after construction. */
    final byte[] bytes;

    ByteString(byte[] bytes) {
        this.bytes = bytes;
    }
}
