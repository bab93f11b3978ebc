package com.jallador.proto;

import java.util.Vector;

/** Helpers for repeated fields, which are held in a java.util.Vector. */
public final class VectorUtil {
    /**
     * Shared empty list that every repeated field starts with. Messages compare against it by
     * reference and replace it before adding, so it must stay empty.
     */
    @SuppressWarnings("rawtypes")
    public static final Vector EMPTY = new Vector(0);

    private VectorUtil() {
    }

    /** Appends all elements of src to dst (dst == src doubles the list). */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void appendAll(Vector dst, Vector src) {
        // dst must never be EMPTY: adding to the shared list would put the elements into every
        // field that still holds it.
        dst.addAll(src);
    }
}
