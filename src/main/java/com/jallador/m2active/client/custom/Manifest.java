/*
 * Declares an empty permission holder class, with no constants inside.
 */
package com.jallador.m2active.client.custom;

public final class Manifest {
    public static final class permission {
    }
}
