package com.jallador.proto;

/**
 * Base of the hand-written messages (b/messages/Messages.java). Encoding is the standard
 * protobuf wire format; no method throws a checked exception.
 */
public abstract class Message {
    /** Writes the fields; the output must have room for exactly getSerializedSize() bytes. */
    public abstract void writeTo(CodedOutput output);

    /** Encoded size in bytes (subclasses cache it). */
    public abstract int getSerializedSize();

    /** Reads fields until tag 0 (end of input or of the enclosing message). */
    public abstract void mergeFrom(CodedInput input);

    /** The encoded message. */
    public byte[] toBytes() {
        // The array has exactly the computed size, so writeTo must fill it precisely; writing less
        // leaves trailing zero bytes, writing more throws.
        byte[] result = new byte[getSerializedSize()];
        CodedOutput output = new CodedOutput(result);
        writeTo(output);
        return result;
    }
}
